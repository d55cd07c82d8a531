/*
 * Models loyalty categories in three groups: active, changed, and available to choose. Each group
 * is held in a CategoryList that also implements ExpandableGroup. parse builds the groups from
 * JSON arrays and passes each one fixed flags: active only for the first group, canActivate only
 * for the last. An absent or empty group becomes null, so a null field means that group has no
 * entries. All three types are Parcelable, and each parcel constructor reads fields in the order
 * its writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.inner.expandablerecyclerview.models.ExpandableGroup;

public class LoyaltyCategories implements Parcelable {
	private String hint;
	private CategoryList activeCategories;
	private CategoryList changedCategories;
	private CategoryList forChooseCategories;

	/**
	 * A null object gives an instance with all groups null, for which isEnabled returns false.
	 */
	public static LoyaltyCategories parse(JSONObject json) {
		if (json == null) {
			return new LoyaltyCategories();
		}
		return new LoyaltyCategories(json);
	}

	private LoyaltyCategories(JSONObject json) {
		hint = JsonParser.getNullableString(json, "hint");
		activeCategories = CategoryList.parse(json.optJSONArray("activeCategories"), true, false);
		changedCategories = CategoryList.parse(json.optJSONArray("changedCategories"), false, false);
		forChooseCategories = CategoryList.parse(json.optJSONArray("forChooseCategories"), false, true);
	}

	public LoyaltyCategories() {
	}

	/**
	 * True when at least one group exists. parse sets empty groups to null, so after JSON parsing
	 * this means at least one group has categories.
	 */
	public boolean isEnabled() {
		return activeCategories != null || changedCategories != null || forChooseCategories != null;
	}

	public String getHint() {
		return hint;
	}

	public CategoryList getActiveCategories() {
		return activeCategories;
	}

	/**
	 * Checks for null first because an absent group is stored as null.
	 */
	public boolean hasActiveCategories() {
		return activeCategories != null && activeCategories.getChildCount() > 0;
	}

	public CategoryList getChangedCategories() {
		return changedCategories;
	}

	public CategoryList getForChooseCategories() {
		return forChooseCategories;
	}

	/**
	 * Reads the hint, then the three groups in writeToParcel order; a group written as null reads
	 * back as null.
	 */
	protected LoyaltyCategories(Parcel in) {
		hint = in.readString();
		activeCategories = in.readParcelable(CategoryList.class.getClassLoader());
		changedCategories = in.readParcelable(CategoryList.class.getClassLoader());
		forChooseCategories = in.readParcelable(CategoryList.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(hint);
		dest.writeParcelable(activeCategories, flags);
		dest.writeParcelable(changedCategories, flags);
		dest.writeParcelable(forChooseCategories, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<LoyaltyCategories> CREATOR = new Creator<LoyaltyCategories>() {
		@Override
		public LoyaltyCategories createFromParcel(Parcel in) {
			return new LoyaltyCategories(in);
		}

		@Override
		public LoyaltyCategories[] newArray(int size) {
			return new LoyaltyCategories[size];
		}
	};

	/**
	 * One group of categories, with flags for whether the group is active and whether its items
	 * can be activated. getChildCount counts the categories and treats a missing list as zero.
	 */
	public static class CategoryList implements Parcelable, ExpandableGroup {
		private boolean active;
		private boolean canActivate;
		private ArrayList<Category> categories;

		/**
		 * Returns null for a missing or empty result, so callers get either null or a group with
		 * at least one category. Example: [] gives null, and two object entries give a group of 2.
		 */
		public static CategoryList parse(JSONArray json, boolean active, boolean canActivate) {
			if (json == null) {
				return null;
			}
			CategoryList result = new CategoryList(json, active, canActivate);
			return result.getChildCount() == 0 ? null : result;
		}

		/**
		 * The list is created on the first parsed entry, sized to the array length. optJSONObject
		 * gives null for an entry that is not an object, and that null ends the constructor with
		 * only the entries read so far.
		 */
		private CategoryList(JSONArray json, boolean active, boolean canActivate) {
			Category category;
			int count = json.length();
			for (int i = 0; i < count; ++i) {
				category = Category.parse(json.optJSONObject(i));
				if (category == null) {
					return;
				}
				if (categories == null) {
					categories = new ArrayList<>(count);
				}
				categories.add(category);
			}
			this.active = active;
			this.canActivate = canActivate;
		}

		public boolean isActive() {
			return active;
		}

		public boolean isCanActivate() {
			return canActivate;
		}

		public ArrayList<Category> getCategories() {
			return categories;
		}

		public int getChildCount() {
			return categories == null ? 0 : categories.size();
		}

		protected CategoryList(Parcel in) {
			// Two flag bytes, where any nonzero byte means true, then the typed list.
			// createTypedArrayList returns null when a null list was written.
			active = in.readByte() != 0x00;
			canActivate = in.readByte() != 0x00;
			categories = in.createTypedArrayList(Category.CREATOR);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeByte((byte) (active ? 0x01 : 0x00));
			dest.writeByte((byte) (canActivate ? 0x01 : 0x00));
			dest.writeTypedList(categories);
		}

		public static final Creator<CategoryList> CREATOR = new Creator<CategoryList>() {
			@Override
			public CategoryList createFromParcel(Parcel in) {
				return new CategoryList(in);
			}

			@Override
			public CategoryList[] newArray(int size) {
				return new CategoryList[size];
			}
		};

	}

	/**
	 * One loyalty category: code, name, icon, description and its start and end dates, which are
	 * kept as strings.
	 */
	public static class Category implements Parcelable {
		private String code;
		private String name;
		private PfmIcon icon;
		private String description;
		private String startDate;
		private String endDate;

		/**
		 * A null object gives null, which the CategoryList constructor treats as the end of the
		 * list.
		 */
		public static Category parse(JSONObject json) {
			if (json == null) {
				return null;
			}
			return new Category(json);
		}

		private Category(JSONObject json) {
			code = JsonParser.getNullableString(json, "code");
			name = JsonParser.getNullableString(json, "name");
			icon = PfmIcon.parse(json.optJSONObject("icon"));
			description = JsonParser.getNullableString(json, "description");
			startDate = JsonParser.getNullableString(json, "startDate");
			endDate = JsonParser.getNullableString(json, "endDate");
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		public PfmIcon getIcon() {
			return icon;
		}

		public String getDescription() {
			return description;
		}

		public String getStartDate() {
			return startDate;
		}

		public String getEndDate() {
			return endDate;
		}

		/**
		 * Reads in the same order as writeToParcel: code, name, icon, description, startDate,
		 * endDate.
		 */
		protected Category(Parcel in) {
			code = in.readString();
			name = in.readString();
			icon = in.readParcelable(PfmIcon.class.getClassLoader());
			description = in.readString();
			startDate = in.readString();
			endDate = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(code);
			dest.writeString(name);
			dest.writeParcelable(icon, flags);
			dest.writeString(description);
			dest.writeString(startDate);
			dest.writeString(endDate);
		}

		public static final Creator<Category> CREATOR = new Creator<Category>() {
			@Override
			public Category createFromParcel(Parcel in) {
				return new Category(in);
			}

			@Override
			public Category[] newArray(int size) {
				return new Category[size];
			}
		};
	}

}
