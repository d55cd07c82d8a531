/*
 * Holds the Pfm category list as a lazily created singleton, loaded from a JSON array in shared
 * preferences on first access. setCategories and clearCache write the list back as JSON.
 * getCategories hands out the live list, so edits made through it are kept in memory but not saved
 * until one of those two is called.
 */
package ru.taltavia.faktura.multibank.datamanager;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PfmCategory;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Handles categories for Pfm.
 */
public class PfmCategoriesHelper {

	/**
	 * Shared constant built from two string resources and a gray colour; the code here never adds
	 * it to the stored list.
	 */
	public static final PfmCategory ALL_CATEGORY = new PfmCategory(R.string.all_category_ru, R.string.all_category_en, UiUtils.LIGHT_GRAY);
	private static final String SAVED_CATEGORIES_KEY = "new_saved_categories";
	private static PfmCategoriesHelper instance;
	private ArrayList<PfmCategory> categories;

	private PfmCategoriesHelper() {
		categories = new ArrayList<>();
	}

	/**
	 * The first call reads the saved JSON, so preferences must be ready then.
	 */
	public static synchronized PfmCategoriesHelper getInstance() {
		if (instance == null) {
			instance = new PfmCategoriesHelper();
			instance.initFromPrefs();
		}
		return instance;
	}

	public static boolean isEmpty() {
		return getInstance().categories.isEmpty();
	}

	public static ArrayList<PfmCategory> getCategories() {
		return getInstance().categories;
	}

	public static PfmCategory getCategory(String txnCategory) {
		for (PfmCategory category : getInstance().categories) {
			// Linear scan by code; the first match wins, and null means no category has that code.
			if (category.getCode().equals(txnCategory)) {
				return category;
			}
		}
		return null;
	}

	public static void setCategories(ArrayList<PfmCategory> categories) {
		// Keeps the caller's list itself, not a copy, then saves it.
		getInstance().categories = categories;
		serialize(categories);
	}

	public static void clearCache() {
		PfmCategoriesHelper instance = getInstance();
		// Clearing in place empties lists already obtained from getCategories too, then saves an
		// empty array.
		instance.categories.clear();
		serialize(instance.categories);
	}

	private void initFromPrefs() {
		String categoriesStr = FakturaApp.getPrefs().getString(SAVED_CATEGORIES_KEY, null);

		if (!TextUtils.isEmpty(categoriesStr)) {
			try {
				JSONArray categoriesArray = new JSONArray(categoriesStr);
				for (int i = 0; i < categoriesArray.length(); i++) {
					// Entries that parse to null are skipped; on malformed JSON, entries read
					// before the error stay and the exception is recorded.
					PfmCategory category = PfmCategory.parse(categoriesArray.optJSONObject(i), true);
					if (category != null)
						categories.add(category);
				}
			} catch (JSONException e) {
				FakturaApp.crashlytics.recordException(e);
			}
		}
	}

	private static void serialize(List<PfmCategory> categories) {
		JSONArray categoriesArray = new JSONArray();
		for (PfmCategory category : categories) {
			JSONObject obj = category.serialize();
			// Categories whose serialize returns null are left out of the saved array.
			if (obj != null) {
				categoriesArray.put(obj);
			}
		}
		FakturaApp.getPrefs().edit().putString(SAVED_CATEGORIES_KEY, categoriesArray.toString()).apply();
	}

}
