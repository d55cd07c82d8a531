/*
 * Keeps one static registry of bank records for the whole process: the full list, its head-bank
 * subset and the selected head bank, all saved in shared preferences. getInstance builds it once.
 * It restores the saved JSON list, and in a custom-branded build with nothing saved it adds banks
 * described in string resources. It then derives the head banks and restores the selection by its
 * saved id. setBankInfos replaces the list, repeats the same derivation and saves the list again.
 * selectedPos is an index into headInfos, so it is recomputed after every rebuild of that list.
 * The map helpers merge head banks with banks read from a location database.
 */
package ru.taltavia.faktura.multibank.datamanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.api.db.LocationDbHelper;
import ru.taltavia.faktura.multibank.model.BankContact;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.MapBankInfo;
import ru.taltavia.faktura.multibank.ui.dialog.SelectBankDialog;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.request.Request;

public class BanksHelper implements Parcelable {
	/**
	 * Regex class matching one separator character. Each multi-bank resource string holds one
	 * value per bank, and index i of every split array belongs to the same bank.
	 */
	private static final String BANKS_XML_DIVIDER = "[\u01c1]";
	public static final String SAVED_BANK_INFOS_KEY = "savedBankInfos";
	private static final String LAST_SELECTED_BANK_KEY = "lastSelectedBank";
	private static final String LAST_SELECTED_BANK_FOR_MAP_KEY = "lastSelectedBankForMap";
	public static final String BANK_ID_FOR_DISCOUNTS_KEY = "bankIdForDiscounts";
	public static final String SKIN_BIC_FOR_TEXT_KEY = "skinBicForTest";

	private static BanksHelper instance;
	private static List<BankInfo> allInfos;
	private static ArrayList<BankInfo> headInfos;
	/**
	 * -1 means nothing is selected. Any other value is a position in headInfos, not a bank id.
	 */
	private static int selectedPos = -1;

	/**
	 * Steps run in this order because head banks are derived from allInfos, and the selection is
	 * looked up among the head banks.
	 */
	public static BanksHelper getInstance() {
		if (instance == null) {
			instance = new BanksHelper();

			loadAllBankInfos();
			// Resource banks are added only when preferences gave no banks and the application
			// code is not "0".
			if (allInfos.isEmpty() && isCustomBank()) {
				addBankInfosFromSystemXml();
			}
			generateHeadBankInfos();
			selectDefaultBank();
		}
		return instance;
	}

	private BanksHelper() {
		allInfos = new ArrayList<>();
		headInfos = new ArrayList<>();
	}

	public static boolean isCustomBank() {
		return !"0".equals(FakturaApp.getApplicationCode());
	}

	public static String getSkinBic() {
		// Only the first BIC from the resource list is used. With the testing flag set, a value
		// saved in preferences overrides it, and the resource value is the fallback.
		String[] bics = FakturaApp.getContext().getString(R.string.single_bank_bic).split(BANKS_XML_DIVIDER);
		final String skinBic = bics.length > 0 ? bics[0] : null;
		if (Request.START_WITH_TESTING_URL) {
			return FakturaApp.getPrefs().getString(SKIN_BIC_FOR_TEXT_KEY, skinBic);
		} else {
			return skinBic;
		}
	}

	private static String getSkinBankName() {
		String[] names = FakturaApp.getContext().getString(R.string.single_bank_name).split(BANKS_XML_DIVIDER);
		return names.length > 0 ? names[0] : null;
	}

	private static void addBankInfosFromSystemXml() {
		final Context context = FakturaApp.getContext();
		String[] bics = context.getString(R.string.single_bank_bic).split(BANKS_XML_DIVIDER);
		String[] names = context.getString(R.string.single_bank_name).split(BANKS_XML_DIVIDER);
		String[] allContacts = context.getString(R.string.bank_contacts).split(BANKS_XML_DIVIDER);
		String[] allPhones = context.getString(R.string.single_bank_phone).split(BANKS_XML_DIVIDER);
		String[] allValidShowCourses = context.getString(R.string.show_courses).split(BANKS_XML_DIVIDER);
		for (int i = 0; i < names.length; i++) {
			BankInfo bankInfo = new BankInfo();
			bankInfo.setName(names[i]);
			// Bank 0 gets the skin BIC, so the testing override applies to it too. Later banks
			// take their own resource BIC, or null when the BIC list is shorter than the name
			// list.
			bankInfo.setBic(i == 0 ? getSkinBic() : (i < bics.length ? bics[i] : null));
			bankInfo.setMainBranch(i == 0);
			bankInfo.setNetwork(1L);
			// Ids are array positions. Example: names "A" and "B" give ids 0 and 1, and the
			// default saved selection 0 read in selectDefaultBank matches "A".
			bankInfo.setId(i);
			// If contact parsing fails, the error is recorded and the bank is still added, without
			// those contacts.
			try {
				String allContact = i < allContacts.length ? allContacts[i] : null;
				String phone = i < allPhones.length ? allPhones[i] : null;
				bankInfo.setContacts(BankContact.getContacts(allContact, phone));
			} catch (JSONException e) {
				FakturaApp.crashlytics.recordException(e);
				e.printStackTrace();
			}

			BankSettings settings = new BankSettings();
			// A missing entry means courses are shown. Example: three names and a show_courses
			// value of just "false" give bank 0 hidden courses and banks 1 and 2 shown courses.
			// parseBoolean is true only for "true", ignoring case.
			final boolean showCourses = i >= allValidShowCourses.length || Boolean.parseBoolean(allValidShowCourses[i]);
			settings.setShowCourses(showCourses);
			settings.setShowCBRate(true);
			bankInfo.setSettings(settings);

			allInfos.add(bankInfo);
		}
	}

	/**
	 * Reads the JSON array written by serializeBankInfo. An empty or absent preference leaves
	 * allInfos untouched.
	 */
	private static void loadAllBankInfos() {
		String serializedSavedBankInfo = FakturaApp.getPrefs().getString(SAVED_BANK_INFOS_KEY, "");
		if (TextUtils.isEmpty(serializedSavedBankInfo)) return;
		try {
			JSONArray bankInfos = new JSONArray(serializedSavedBankInfo);
			for (int i = 0; i < bankInfos.length(); i++) {
				BankInfo bankInfo = new BankInfo();
				JSONObject bankInfoJO = bankInfos.optJSONObject(i);

				bankInfo.setId(JsonParser.getNotNullableLong(bankInfoJO, "id"));
				bankInfo.setBic(JsonParser.getNullableString(bankInfoJO, "bic"));
				bankInfo.setMainBranch(JsonParser.getBoolean(bankInfoJO, "mainBranch"));
				bankInfo.setNetwork(JsonParser.getNullableLong(bankInfoJO, "network"));
				bankInfo.setName(JsonParser.getNullableString(bankInfoJO, "name"));

				// Each contact entry is a string that is parsed again as a JSON object. The older
				// "phone" array is read only when there are no contacts, and each phone string
				// becomes one contact.
				JSONArray contactsJA = bankInfoJO.optJSONArray("contacts");
				final int contactsCount = contactsJA == null ? 0 : contactsJA.length();
				if (contactsCount > 0) {
					for (int contactIndex = 0; contactIndex < contactsCount; contactIndex++) {
						final BankContact bankContact = BankContact.parse(new JSONObject(contactsJA.getString(contactIndex)));
						bankInfo.addContact(bankContact);
					}
				} else {
					JSONArray phoneJA = bankInfoJO.optJSONArray("phone");
					if (phoneJA != null) {
						for (int phoneIndex = 0; phoneIndex < phoneJA.length(); phoneIndex++) {
							bankInfo.addContact(new BankContact(phoneJA.getString(phoneIndex)));
						}
					}
				}

				// Without a "settings" object the bank keeps a default BankSettings, so restored
				// banks never have null settings.
				BankSettings settings = new BankSettings();
				JSONObject settingsJO = bankInfoJO.optJSONObject("settings");
				if (settingsJO != null) {
					settings.setShowCourses(JsonParser.getBoolean(settingsJO, "showCourses"));
					settings.setShowCBRate(JsonParser.getBoolean(settingsJO, "showCBRate"));
					settings.setShowDiscounts(JsonParser.getBoolean(settingsJO, "showDiscounts"));
				}
				bankInfo.setSettings(settings);
				allInfos.add(bankInfo);
			}
		} catch (JSONException e) { // не удалось разобрать сохранённые банки - загруженные до ошибки остаются
			FakturaApp.crashlytics.recordException(e);
		}
	}

	/**
	 * The caller's list itself becomes allInfos, so later changes the caller makes to it are seen
	 * here. Head banks must be rebuilt before the comparison and the selection, and the list is
	 * saved last.
	 */
	public static void setBankInfos(List<BankInfo> bankInfos) {
		allInfos = bankInfos;

		// generateHeadBankInfos creates a new list object, so this reference still holds the old
		// head banks for the comparison.
		ArrayList<BankInfo> previousHeadInfos = headInfos;
		generateHeadBankInfos();
		if (!allBanksEquals(headInfos, previousHeadInfos)) {
			//Список головных банков изменился - диалог выбора банка покажется снова
			SelectBankDialog.resetShown();
		}
		selectDefaultBank();
		FakturaApp.getPrefs().edit().putString(SAVED_BANK_INFOS_KEY, serializeBankInfo(bankInfos)).apply();
	}

	/**
	 * Compares as sets, using BankInfo.equals and ignoring order and duplicates. Example: [A, B]
	 * and [B, A, A] are equal. Two nulls are equal; a single null is not.
	 */
	private static boolean allBanksEquals(List<BankInfo> bankInfos1, List<BankInfo> bankInfos2) {
		if (bankInfos1 == null || bankInfos2 == null) {
			return bankInfos1 == null && bankInfos2 == null;
		}

		return bankInfos2.containsAll(bankInfos1) && bankInfos1.containsAll(bankInfos2);
	}

	/**
	 * The loop keeps selectedPos at the index of the bank being checked and stops at the first id
	 * match. Example: head ids [5, 7, 9] with saved id 7 give 1, and saved id 3 falls back to 0.
	 * An empty head list gives -1.
	 */
	private static void selectDefaultBank() {
		long lastSelectedBankId = FakturaApp.getPrefs().getLong(LAST_SELECTED_BANK_KEY, 0);
		selectedPos = -1;
		for (BankInfo bankInfo : headInfos) {
			selectedPos++;
			if (lastSelectedBankId == bankInfo.getId()) {
				return;
			}
		}
		selectedPos = headInfos.isEmpty() ? -1 : 0;
	}

	/**
	 * Searches every bank, not just head banks, and returns the first id match or null.
	 */
	public static BankInfo getBankInfo(long bankId) {
		for (BankInfo bankInfo : allInfos) {
			if (bankId == bankInfo.getId()) {
				return bankInfo;
			}
		}
		return null;
	}

	public static BankSettings getBankSettings(long bankId) {
		BankInfo bankInfo = getBankInfo(bankId);
		return bankInfo == null ? null : bankInfo.getSettings();
	}

	/**
	 * An empty list is written as "", which loadAllBankInfos treats as nothing saved. Any
	 * JSONException also yields "", and setBankInfos stores that over the previous value.
	 */
	private static String serializeBankInfo(List<BankInfo> bankInfos) {
		if (bankInfos.isEmpty()) return "";
		try {
			JSONArray ja = new JSONArray();
			for (BankInfo bankInfo : bankInfos) {
				JSONObject jo = new JSONObject();
				jo.put("id", bankInfo.getId());
				jo.put("bic", bankInfo.getBic());
				jo.put("name", bankInfo.getName());
				jo.put("mainBranch", bankInfo.isMainBranch());
				jo.put("network", bankInfo.getNetwork());
				List<BankContact> contacts = bankInfo.getContacts();
				if (contacts != null && !contacts.isEmpty()) {
					JSONArray contactsJA = new JSONArray();
					for (BankContact bankContact : contacts) {
						contactsJA.put(bankContact.toString());
					}
					jo.put("contacts", contactsJA);
				}

				JSONObject settings = new JSONObject();
				settings.put("showCourses", bankInfo.getSettings().isShowCourses());
				settings.put("showCBRate", bankInfo.getSettings().isShowCBRate());
				settings.put("showDiscounts", bankInfo.getSettings().isShowDiscounts());
				jo.put("settings", settings);

				ja.put(jo);
			}
			return ja.toString();
		} catch (JSONException e) {
			FakturaApp.crashlytics.recordException(e);
			return "";
		}
	}

	/**
	 * The map choice is stored as a BIC and matched, ignoring case, against head banks only.
	 * Otherwise a custom build shows its skin bank even when that bank is not in the list. Other
	 * builds show the selected head bank, or null when none is selected.
	 */
	public static MapBankInfo getLastSelectedBank() {
		String lastBicSelected = FakturaApp.getPrefs().getString(LAST_SELECTED_BANK_FOR_MAP_KEY, "");
		if (!TextUtils.isEmpty(lastBicSelected)) {
			for (BankInfo bankInfo : headInfos) {
				if (lastBicSelected.equalsIgnoreCase(bankInfo.getBic())) {
					return new MapBankInfo(bankInfo.getName(), bankInfo.getBic());
				}
			}
		}

		//Если пользователь ничего не выбирал, покажем собственный банк
		if (isCustomBank()) {
			return new MapBankInfo(getSkinBankName(), getSkinBic());
		} else if (selectedPos >= 0) {
			return new MapBankInfo(headInfos.get(selectedPos).getName(), headInfos.get(selectedPos).getBic());
		} else {
			return null;
		}
	}

	/**
	 * Fills two caller-supplied lists. topBanks gets the head banks, and in a custom build also
	 * the skin bank at index 0 if no head bank has its BIC. dbBanks gets banks from the location
	 * database whose BIC is not in topBanks. A custom build leaves dbBanks empty once any top bank
	 * has points in the database. The database is closed on both return paths.
	 */
	public static void getBanksForMap(List<MapBankInfo> topBanks, List<MapBankInfo> dbBanks) {
		SQLiteDatabase db = LocationDbHelper.getInstance().openDatabase();
		boolean countByBank = isCustomBank();
		String bicForSearch = null;
		if (countByBank) {
			bicForSearch = getSkinBic();
		}

		boolean hasAnyPoints = false;
		boolean containSelfCompany = false;
		StringBuilder exeptedBanks = new StringBuilder();
		for (BankInfo headBank : headInfos) {
			// Once the skin BIC is found, later head banks are not checked.
			if (countByBank && !containSelfCompany) {
				containSelfCompany = headBank.getBic() != null && headBank.getBic().equals(bicForSearch);
			}
			topBanks.add(new MapBankInfo(headBank.getName(), headBank.getBic()));
		}

		if (countByBank && !containSelfCompany) {
			topBanks.add(0, new MapBankInfo(getSkinBankName(), bicForSearch));
		}

		for (MapBankInfo bankInfo : topBanks) {
			// Counting stops after the first bank with a positive count; later banks only add
			// exclusion clauses.
			if (countByBank && !hasAnyPoints) {
				Cursor countCursor = db.rawQuery(LocationDbHelper.getCountByBank(bankInfo.getBic()), null);
				if (countCursor.moveToFirst()) {
					int count = countCursor.getInt(0);
					if (count > 0) {
						hasAnyPoints = true;
					}
				}
				countCursor.close();
			}
			addExceptedBank(exeptedBanks, bankInfo.getBic());
		}

		if (countByBank && hasAnyPoints) {
			LocationDbHelper.getInstance().closeDatabase();
			return;
		}

		// The query excludes every BIC collected in the loop above.
		Cursor cursor = db.rawQuery(LocationDbHelper.getHeadBanks(exeptedBanks.toString()), null);
		while (cursor.moveToNext()) {
			// Columns are read as name (2) and BIC (1) to match the MapBankInfo(name, bic)
			// argument order.
			dbBanks.add(new MapBankInfo(cursor.getString(2), cursor.getString(1)));
		}
		cursor.close();
		LocationDbHelper.getInstance().closeDatabase();
	}

	/**
	 * Each call appends one clause, " and <BIC column>!='<bic>'", and the clauses are joined as a
	 * chain of AND conditions.
	 */
	private static void addExceptedBank(StringBuilder exeptedBanks, String bic) {
		// кавычки в БИК экранируются для SQL-литерала
		exeptedBanks.append(" and ")
				.append(LocationDbHelper.BankFields.bank_bic.toString())
				.append("!='")
				.append(bic == null ? null : bic.replace("'", "''"))
				.append("'");
	}

	/**
	 * A bank is a head bank if it has no network, is a main branch, or is the only bank in its
	 * network. Example: network 1 holding main bank 10 and bank 11 gives only 10. Network 2
	 * holding just bank 20 gives 20. Network 3 holding two non-main banks gives neither. Order
	 * follows allInfos.
	 */
	private static void generateHeadBankInfos() {
		headInfos = new ArrayList<>(allInfos.size());
		for (BankInfo bankInfo : allInfos) {
			if (bankInfo.getNetwork() == null
					|| bankInfo.isMainBranch()
					|| !containsHead(bankInfo.getNetwork(), bankInfo.getId())) {
				headInfos.add(bankInfo);
			}
		}
	}

	/**
	 * Returns the internal list itself. Regeneration replaces it with a new list, so a reference
	 * held by a caller can go stale.
	 */
	public static ArrayList<BankInfo> getHeadBankInfos() {
		return headInfos;
	}

	/**
	 * This helper and the next three return true as soon as any head bank's settings enable the
	 * feature. Null settings count as disabled.
	 */
	public static boolean canHeadBanksManagePush() {
		for (BankInfo bankInfo : headInfos) {
			if (bankInfo.getSettings() != null && bankInfo.getSettings().canManagePush()) {
				return true;
			}
		}
		return false;
	}

	public static boolean enableHeadBanksSubscriptions() {
		for (BankInfo bankInfo : headInfos) {
			if (bankInfo.getSettings() != null && bankInfo.getSettings().isAllowSubscriptionNotifications()) {
				return true;
			}
		}
		return false;
	}

	public static boolean enableHeadBanksFsg() {
		for (BankInfo bankInfo : headInfos) {
			if (bankInfo.getSettings() != null && bankInfo.getSettings().isFsgEnabled()) {
				return true;
			}
		}
		return false;
	}

	public static boolean enableHeadBanksNewProducts() {
		for (BankInfo bankInfo : headInfos) {
			if (enableAddProduct(bankInfo.getSettings())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null settings mean false; any one of the five flags is enough for true.
	 */
	public static boolean enableAddProduct(BankSettings settings) {
		return settings != null && (settings.isOpenCreditEnabled()
				|| settings.isCardIssueEnabled()
				|| settings.isEnableMpiSettings()
				|| settings.isOpenAccountEnabled()
				|| settings.isOpenDepositEnabled());
	}

	/**
	 * True when another bank, with a different id, shares the network. The bank itself is skipped
	 * by id, so two records with the same id do not count each other.
	 */
	private static boolean containsHead(Long network, long currentId) {
		for (BankInfo bankInfo : allInfos) {
			if (network.equals(bankInfo.getNetwork()) && bankInfo.getId() != currentId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The given bank comes first if it has contacts, then other banks of its network that have
	 * contacts, in allInfos order. With a null network only the bank itself can be returned.
	 */
	public static List<BankInfo> getBankInfosWithPhones(BankInfo bankInfo) {
		List<BankInfo> bankInfos = new ArrayList<>(allInfos.size());
		if (bankInfo.getContacts() != null && !bankInfo.getContacts().isEmpty()) {
			bankInfos.add(bankInfo);
		}
		Long network = bankInfo.getNetwork();
		if (network == null) {
			return bankInfos;
		}

		for (BankInfo bankInfo1 : allInfos) {
			if (bankInfo.getId() != bankInfo1.getId()) {
				if (network.equals(bankInfo1.getNetwork())
						&& bankInfo1.getContacts() != null
						&& !bankInfo1.getContacts().isEmpty()) {
					bankInfos.add(bankInfo1);
				}
			}
		}
		return bankInfos;
	}

	/**
	 * Unlike selectDefaultBank there is no fallback. An id that is not a head bank clears the
	 * selection to -1 and leaves the saved id unchanged. The id is saved only on a match.
	 */
	public static void selectBank(long bankId) {
		selectedPos = -1;
		for (BankInfo bankInfo : headInfos) {
			selectedPos++;
			if (bankInfo.getId() == bankId) {
				saveSelectBankId(bankId);
				return;
			}
		}
		selectedPos = -1;
	}

	private static void saveSelectBankId(long bankId) {
		FakturaApp.getPrefs().edit().putLong(LAST_SELECTED_BANK_KEY, bankId).apply();
	}

	public static void saveSelectBankForMap(String bankBic) {
		FakturaApp.getPrefs().edit().putString(LAST_SELECTED_BANK_FOR_MAP_KEY, bankBic).apply();
	}

	/**
	 * Correct only while selectedPos was computed for the current headInfos.
	 */
	public static BankInfo getSelectedBank() {
		return selectedPos >= 0 ? headInfos.get(selectedPos) : null;
	}

	public static String getSelectedBankName() {
		BankInfo bankInfo = getSelectedBank();
		return bankInfo == null ? null : bankInfo.getName();
	}

	/**
	 * Returns 0 when nothing is selected, the same value used as the default saved selection.
	 */
	public static long getSelectedBankId() {
		BankInfo bankInfo = getSelectedBank();
		return bankInfo == null ? 0 : bankInfo.getId();
	}

	public static String getSelectedBankBic() {
		BankInfo bankInfo = getSelectedBank();
		return bankInfo == null ? null : bankInfo.getBic();
	}

	public static BankSettings getSelectedBankSettings() {
		BankInfo bankInfo = getSelectedBank();
		return bankInfo == null ? null : bankInfo.getSettings();
	}

	/**
	 * Discounts are on whenever a non-zero bank id is stored. 0 is both the default and the off
	 * value.
	 */
	public static boolean isShowDiscounts() {
		return getDiscountsBankId() != 0;
	}

	public static long getDiscountsBankId() {
		return FakturaApp.getPrefs().getLong(BANK_ID_FOR_DISCOUNTS_KEY, 0);
	}

	/**
	 * Lists banks whose settings show courses. A name-only Central Bank entry is added last when
	 * any bank shows the CB rate or no bank qualified. Example: A (courses, no CB) and B (no
	 * courses, CB) give [A, CB]. With no banks at all, the list holds only that entry.
	 */
	public static List<BankInfo> getBanksNameForCourses() {
		List<BankInfo> banks = new ArrayList<>();
		boolean shouldAddCBR = false;
		BankInfo bankInfo = new BankInfo();
		bankInfo.setName(FakturaApp.getContext().getString(R.string.central_bank_of_russia));
		if (allInfos.isEmpty()) {
			banks.add(bankInfo);
		} else {
			for (BankInfo info : allInfos) {
				if (info.getSettings().isShowCourses()) {
					banks.add(info);
				}
				if (!shouldAddCBR && info.getSettings().isShowCBRate()) {
					shouldAddCBR = true;
				}
			}
			if (shouldAddCBR || banks.isEmpty()) {
				banks.add(bankInfo);
			}
		}
		return banks;
	}

	/**
	 * The nested constructor resets the static lists, and readTypedList then fills the fresh
	 * allInfos. The parceled selectedPos is used as is, without checking saved preferences.
	 */
	protected BanksHelper(Parcel in) {
		instance = new BanksHelper();
		selectedPos = in.readInt();
		in.readTypedList(allInfos, BankInfo.CREATOR);
		generateHeadBankInfos();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in the Parcel constructor: the int first, then the
		// list.
		dest.writeInt(selectedPos);
		dest.writeTypedList(allInfos);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BanksHelper> CREATOR = new Creator<BanksHelper>() {
		@Override
		public BanksHelper createFromParcel(Parcel in) {
			return new BanksHelper(in);
		}

		@Override
		public BanksHelper[] newArray(int size) {
			return new BanksHelper[size];
		}
	};

	/**
	 * Callback for code that reacts to a change of bank.
	 */
	public interface Changed {
		void onBankChanged();
	}
}
