/*
 * Holds the data of a card product, parsed from a JSON object and passed between Android
 * components as a Parcelable. The JSON constructor tolerates missing keys: numbers default to 0
 * and booleans to false, and absent or empty arrays leave the currency and card type lists null
 * rather than empty. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. The nested CardType supplies combobox entries, each with a code, a name and an
 * optional list of plastic types.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.ui.adapter.ComboboxAdapter;

public class CardProduct implements Parcelable {

	public static final Creator<CardProduct> CREATOR = new Creator<CardProduct>() {
		@Override
		public CardProduct createFromParcel(Parcel in) {
			return new CardProduct(in);
		}

		@Override
		public CardProduct[] newArray(int size) {
			return new CardProduct[size];
		}
	};

	private long id;
	private long bankId;
	private String name;
	private String logo;
	private String description;
	private String urlDescription;
	private List<Currency> currencies;
	private List<CardType> cardTypes;
	private String holderName;
	private String agreement;
	private String smsInforming;
	private boolean canEditHolderName;
	private boolean needCodeword;
	private boolean needOffice;
	private CreditProduct creditProduct;
	private boolean virtual;
	private boolean digitalCard;

	/**
	 * Expects a non-null object, since the first step calls optLong on it directly.
	 */
	public CardProduct(JSONObject json) {
		id = json.optLong("id");
		bankId = json.optLong("bankId");
		name = JsonParser.getNullableString(json, "name");
		logo = JsonParser.getNullableString(json, "logo");
		description = JsonParser.getNullableString(json, "description");
		urlDescription = JsonParser.getNullableString(json, "urlDescription");

		// The list is created only when the array has entries, so a missing key and an empty array
		// both leave currencies null, and callers must check for null, not just for emptiness.
		// Elements for which Currency.parseAllowNull returns null are dropped, so the list can be
		// shorter than the array: three entries with one unparsable give a list of two.
		JSONArray currArr = json.optJSONArray("currencies");
		int currCount = (currArr == null) ? 0 : currArr.length();
		if (currCount > 0) {
			currencies = new ArrayList<>(currCount);
			for (int i = 0; i < currCount; i++) {
				Currency currency = Currency.parseAllowNull(currArr.optJSONObject(i));
				if (currency != null) {
					currencies.add(currency);
				}
			}
		}

		// Same pattern as currencies: the list stays null for a missing or empty array. Elements
		// that are not JSON objects are skipped before CardType, which needs a non-null object, is
		// built.
		JSONArray cardTypesArr = json.optJSONArray("cardTypes");
		int cardTypesCount = (cardTypesArr == null) ? 0 : cardTypesArr.length();
		if (cardTypesCount > 0) {
			cardTypes = new ArrayList<>(cardTypesCount);
			for (int i = 0; i < cardTypesCount; i++) {
				JSONObject obj = cardTypesArr.optJSONObject(i);
				if (obj != null) {
					cardTypes.add(new CardType(obj));
				}
			}
		}

		holderName = JsonParser.getNullableString(json, "holderName");
		agreement = JsonParser.getNullableString(json, "agreement");
		smsInforming = JsonParser.getNullableString(json, "smsInforming");
		canEditHolderName = json.optBoolean("canEditHolderName");
		needCodeword = json.optBoolean("needCodeword");
		needOffice = json.optBoolean("needOffice");
		// The nested object may be absent, in which case CreditProduct.parse receives null.
		creditProduct = CreditProduct.parse(json.optJSONObject("creditProduct"));
		virtual = json.optBoolean("virtual");
		digitalCard = json.optBoolean("digitalCard");
	}

	/**
	 * Mirrors writeToParcel field for field, and booleans come back from single bytes where any
	 * nonzero value means true. A null list written by writeTypedList is read back as null by
	 * createTypedArrayList, so the null-versus-empty distinction from JSON parsing survives the
	 * round trip.
	 */
	protected CardProduct(Parcel in) {
		id = in.readLong();
		bankId = in.readLong();
		name = in.readString();
		logo = in.readString();
		description = in.readString();
		urlDescription = in.readString();
		currencies = in.createTypedArrayList(Currency.CREATOR);
		cardTypes = in.createTypedArrayList(CardType.CREATOR);
		holderName = in.readString();
		agreement = in.readString();
		smsInforming = in.readString();
		canEditHolderName = in.readByte() != 0;
		needCodeword = in.readByte() != 0;
		needOffice = in.readByte() != 0;
		creditProduct = in.readParcelable(CreditProduct.class.getClassLoader());
		virtual = in.readByte() != 0;
		digitalCard = in.readByte() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(bankId);
		dest.writeString(name);
		dest.writeString(logo);
		dest.writeString(description);
		dest.writeString(urlDescription);
		dest.writeTypedList(currencies);
		dest.writeTypedList(cardTypes);
		dest.writeString(holderName);
		dest.writeString(agreement);
		dest.writeString(smsInforming);
		dest.writeByte((byte) (canEditHolderName ? 1 : 0));
		dest.writeByte((byte) (needCodeword ? 1 : 0));
		dest.writeByte((byte) (needOffice ? 1 : 0));
		// writeParcelable records the class name along with the object, so creditProduct may be
		// null here and is restored with CreditProduct's class loader.
		dest.writeParcelable(creditProduct, flags);
		dest.writeByte((byte) (virtual ? 1 : 0));
		dest.writeByte((byte) (digitalCard ? 1 : 0));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getId() {
		return id;
	}

	public long getBankId() {
		return bankId;
	}

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}

	public String getDescription() {
		return description;
	}

	public String getUrlDescription() {
		return urlDescription;
	}

	public List<Currency> getCurrencies() {
		return currencies;
	}

	public List<CardType> getCardTypes() {
		return cardTypes;
	}

	public String getHolderName() {
		return holderName;
	}

	public String getAgreement() {
		return agreement;
	}

	public String getSmsInforming() {
		return smsInforming;
	}

	public boolean isCanEditHolderName() {
		return canEditHolderName;
	}

	public boolean isNeedCodeword() {
		return needCodeword;
	}

	public boolean isNeedOffice() {
		return needOffice;
	}

	public CreditProduct getCreditProduct() {
		return creditProduct;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public boolean isDigitalCard() {
		return digitalCard;
	}

	/**
	 * One selectable card type; as a ComboboxAdapter.IItem its code serves as the item id, and it
	 * has no address.
	 */
	public static class CardType implements ComboboxAdapter.IItem {

		public static final Parcelable.Creator<CardType> CREATOR =
				new Parcelable.Creator<CardType>() {
					public CardType createFromParcel(Parcel in) {
						return new CardType(in);
					}

					public CardType[] newArray(int size) {
						return new CardType[size];
					}
				};
		private String code;
		private String name;
		private ArrayList<SelectItem> plasticTypes;

		public CardType(JSONObject json) {
			code = JsonParser.getNullableString(json, "code");
			name = JsonParser.getNullableString(json, "name");

			// plasticTypes stays null when the array is missing or empty. Each object entry
			// becomes a SelectItem whose code and name default to empty strings through optString,
			// and non-object entries are skipped.
			JSONArray arr = json.optJSONArray("plasticTypes");
			int len = (arr == null) ? 0 : arr.length();
			if (len > 0) {
				plasticTypes = new ArrayList<>(len);
				for (int i = 0; i < len; i++) {
					JSONObject obj = arr.optJSONObject(i);
					if (obj != null) {
						plasticTypes.add(new SelectItem(obj.optString("code"), obj.optString("name")));
					}
				}
			}
		}

		@Override
		public String getId() {
			return code;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getAddress() {
			return null;
		}

		public ArrayList<SelectItem> getPlasticTypes() {
			return plasticTypes;
		}

		/**
		 * Reads code, name and plastic types in the order writeToParcel writes them.
		 */
		protected CardType(Parcel in) {
			code = in.readString();
			name = in.readString();
			plasticTypes = in.createTypedArrayList(SelectItem.CREATOR);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(code);
			dest.writeString(name);
			dest.writeTypedList(plasticTypes);
		}

		@Override
		public int describeContents() {
			return 0;
		}
	}
}
