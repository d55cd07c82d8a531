package ru.taltavia.faktura.multibank.datamanager;

import ru.taltavia.faktura.multibank.util.FakturaApp;

// Caches offer ids in preferences as a comma-separated list
public class OffersHelper {

	private static final String KEY = "off_cached_ids";

	private static String ids;

	private static synchronized String getIds() {
		if (ids == null) {
			ids = FakturaApp.getPrefs().getString(KEY, "");
		}

		return ids;
	}

	public static void add(String id) {
		ids = getIds() + id + ',';
		FakturaApp.getPrefs().edit().putString(KEY, ids).apply();
	}

	public static void clearCache() {
		ids = "";
		FakturaApp.getPrefs().edit().putString(KEY, null).apply();
	}

	public static boolean contain(String id) {
		// leading separator so that an id does not match the tail of another id
		return (',' + getIds()).contains(',' + id + ',');
	}
}
