/*
 * Builds the navigation drawer's ordered menu, decides which rows are visible for the current
 * sign-in state and bank settings, and picks the screen a signed-out user starts on. getItems
 * assembles the list and records the positions of key items in public static offsets. updateItems
 * must then be given a view group whose children line up one-to-one with that list; it shows or
 * hides each child by asking the matching item's isShown. getItems has to run first, because
 * updateItems falls back to LOGOUT_ORDER, and DOCS_ORDER is only written when the docs item's
 * isShown is evaluated.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.RssRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.map.AddressesMapFragment;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.ui.DrawerMenuItem;
import ru.taltavia.faktura.multibank.ui.dialog.ChooseLanguageDialog;
import ru.taltavia.faktura.multibank.ui.fragment.AdmitadCashbackFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CashWithdrawalByQrCodeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ChatFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ContactsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CoursesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DiscountsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DocsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.FinancesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.InviteFriendFragment;
import ru.taltavia.faktura.multibank.ui.fragment.LoginFragment;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.multibank.ui.fragment.NotificationsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.OperationsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PaymentsWithTemplatesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PinCodeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.RegistrationFragment;
import ru.taltavia.faktura.multibank.ui.fragment.RssFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SelfEmployedWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SettingsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TestFragment;
import ru.taltavia.faktura.multibank.ui.fragment.WebViewFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class DrawerMenuHelper {

	/**
	 * Only a sizing hint for the list built in getItems; the ArrayList grows past it if more items
	 * are added.
	 */
	private static final int INITIAL_CAPACITY = 21;

	/**
	 * Offset of the "main page" item in menu.
	 * It can be changed in runtime, see "updateItems" method.
	 */
	public static int DEFAULT_PAGE_ORDER;

	/**
	 * Offset of the "contacts" item in menu.
	 */
	public static int CONTACTS_ORDER;

	/**
	 * Offset of the "docs" item in menu, or -1 while the item is hidden.
	 * It can be changed in runtime, see "updateItems" method.
	 */
	public static int DOCS_ORDER;
	/**
	 * Position of the docs item as recorded by getItems; the item's isShown copies it into
	 * DOCS_ORDER only while the item is visible.
	 */
	private static int DOCS_ORDER_TEMP;

	/**
	 * Offset of the "settings" item in menu.
	 */
	public static int SETTINGS_ORDER;

	/**
	 * Offset of the "logout" item in menu.
	 */
	public static int LOGOUT_ORDER;

	/**
	 * Offset of the "news" item in menu.
	 */
	public static int RSS_ORDER;

	/**
	 * Offset of the "map" item in menu.
	 */
	public static int MAP_ORDER;

	/**
	 * Each offset is read as size minus one right after its item is added, so offsets shift with
	 * the build checks. For example, docs lands at index 8 normally but at 7 when isBmw skips the
	 * payments item. Calling this again rewrites every offset.
	 */
	public static ArrayList<DrawerMenuItem> getItems() {
		ArrayList<DrawerMenuItem> menu = new ArrayList<>(INITIAL_CAPACITY);
		menu.add(new DrawerMenuItem(R.string.main_page, R.drawable.ic_drawer_main, MainPageFragment.class, true));
		DEFAULT_PAGE_ORDER = menu.size() - 1;
		menu.add(new DrawerMenuItem(R.string.finances, R.drawable.ic_drawer_finance, FinancesFragment.class, true));
		if (!FakturaApp.isBmw()) {
			menu.add(new DrawerMenuItem(R.string.payments_and_transfers, R.drawable.ic_drawer_transfer, PaymentsWithTemplatesFragment.class, true));
		}
		// Anonymous subclasses override isShown to gate an item; most gates require authorization
		// plus non-null settings with a feature flag set.
		menu.add(new DrawerMenuItem(R.string.cash_withdrawal, R.drawable.ic_drawer_cash, CashWithdrawalByQrCodeFragment.class, true) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				return isAuthorized && settings != null && settings.isCashWithdrawalByQrCode();
			}
		});

		menu.add(new DrawerMenuItem(R.string.history_of_operations, R.drawable.ic_drawer_history, OperationsFragment.class, true));
		menu.add(new DrawerMenuItem(R.string.invite_friend, R.drawable.ic_drawer_add_friend, InviteFriendFragment.class, true) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				return isAuthorized && settings != null && settings.getReferrerHyperlink() != null;
			}
		});
		menu.add(new DrawerMenuItem(R.string.special_offers, R.drawable.ic_drawer_discounts, WebViewFragment.class, true) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				return isAuthorized && settings != null && !TextUtils.isEmpty(settings.getSweetCardUrl());
			}
		});
		menu.add(new DrawerMenuItem(R.string.cashback, R.drawable.ic_drawer_cashback, AdmitadCashbackFragment.class, true) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				return isAuthorized && settings != null && settings.isEnableAdmitadCashBackSettings();
			}
		});
		menu.add(new DrawerMenuItem(R.string.free_docs, R.drawable.ic_drawer_docs, DocsFragment.class, true) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				boolean isShown = isAuthorized && settings != null && settings.isShowDocsSection();
				// Visibility checks have a side effect: each evaluation republishes DOCS_ORDER,
				// either as the recorded index or as -1 when hidden.
				DOCS_ORDER = isShown ? DOCS_ORDER_TEMP : -1;
				return isShown;
			}
		});
		// Set after the add so it holds the docs item's own index. The isShown above reads it
		// later, at update time, so it sees this value.
		DOCS_ORDER_TEMP = menu.size() - 1;
		menu.add(new DrawerMenuItem(R.string.notifications, R.drawable.ic_drawer_notifications,
				NotificationsFragment.class, true) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				return isAuthorized && settings != null && settings.isShowMessageHistory();
			}
		});
		if (!FakturaApp.isBmw()) {
			menu.add(new DrawerMenuItem(R.string.courses, R.drawable.ic_drawer_courses, CoursesFragment.class) {
				@Override
				public boolean isShown(boolean isAuthorized, BankSettings settings) {
					return settings != null && (settings.isShowCBRate() || settings.isShowCourses());
				}
			});
		}
		if (!FakturaApp.isAgropromkredit()) {
			menu.add(new DrawerMenuItem(R.string.map, R.drawable.ic_drawer_map, AddressesMapFragment.class));
		}
		MAP_ORDER = menu.size() - 1;
		menu.add(new DrawerMenuItem(R.string.discounts, R.drawable.ic_drawer_discounts, DiscountsFragment.class) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				return BanksHelper.isShowDiscounts();
			}
		});
		menu.add(new DrawerMenuItem(R.string.chat, R.drawable.ic_drawer_chat, ChatFragment.class) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				return isAuthorized && settings != null && settings.isChatEnabled();
			}
		});
		menu.add(new DrawerMenuItem(R.string.contacts, R.drawable.ic_drawer_contacts, ContactsFragment.class));
		CONTACTS_ORDER = menu.size() - 1;
		menu.add(new DrawerMenuItem(R.string.news, R.drawable.ic_drawer_news, RssFragment.class) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				// The news item depends only on a non-empty RSS URL, so it shows whether or not
				// the user is signed in.
				return !TextUtils.isEmpty(RssRequest.URL);
			}
		});
		RSS_ORDER = menu.size() - 1;
		menu.add(new DrawerMenuItem(R.string.self_employed, R.drawable.template_online_wallet, SelfEmployedWebViewFragment.class) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				return isAuthorized && settings != null && settings.isNpdEnabled();
			}
		});
		if (FakturaApp.isExpress()) {
			menu.add(new DrawerMenuItem(R.string.choose_language, R.drawable.ic_drawer_settings,
					ChooseLanguageDialog.class) {
				@Override
				public boolean isShown(boolean isAuthorized, BankSettings settings) {
					// The language chooser is added only in Express builds and appears only while
					// signed out.
					return !isAuthorized;
				}
			});
		}
		menu.add(new DrawerMenuItem(R.string.tester, R.drawable.ic_drawer_android_regular, TestFragment.class) {
			@Override
			public boolean isShown(boolean isAuthorized, BankSettings settings) {
				// Always hidden, so the tester row is never visible through updateItems.
				return false;
			}
		});
		// A null entry marks a separator row before logout. updateItems treats null as shown only
		// when the user is authorized.
		menu.add(null); //split logout button
		// The exit item's target is chosen once, from preferences, while the list is built. Later
		// preference changes take effect only after getItems runs again.
		menu.add(new DrawerMenuItem(R.string.exit, R.drawable.ic_drawer_exit, getEntryFragment()));
		LOGOUT_ORDER = menu.size() - 1;
		menu.add(new DrawerMenuItem(R.string.settings, R.drawable.ic_drawer_settings, SettingsFragment.class, true));
		SETTINGS_ORDER = menu.size() - 1;

		return menu;
	}

	/**
	 * Loops over the view's children and reads items at the same index, so items must have at
	 * least as many entries as there are children. The bank settings are fetched once and passed
	 * to every isShown call. When they are null, the gates that check settings treat their items
	 * as hidden.
	 */
	public static void updateItems(ViewGroup v, List<DrawerMenuItem> items, boolean isAuthorized) {
		// Signed in, the default page is index 0, the main page. Signed out, it is the exit row,
		// whose fragment is the entry screen. In a build where no item is skipped and the language
		// item is added, exit sits at 20, after the separator at 19.
		DEFAULT_PAGE_ORDER = isAuthorized ? 0 : LOGOUT_ORDER;
		BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
		for (int i = 0; i < v.getChildCount(); i++) {
			DrawerMenuItem entry = items.get(i);
			if (entry == null) {
				v.getChildAt(i).setVisibility(isAuthorized ? View.VISIBLE : View.GONE);
			} else {
				v.getChildAt(i).setVisibility(entry.isShown(isAuthorized, bankSettings) ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Chooses the first screen for a signed-out user: the PIN screen takes precedence, then
	 * registration, and login is the fallback.
	 */
	public static Class getEntryFragment() {
		SharedPreferences prefs = FakturaApp.getPrefs();
		Resources res = FakturaApp.getAppContext().getResources();
		boolean hasSavedLogin = prefs.contains("fragment_login");
		boolean hasUserPinCode = prefs.getBoolean("has_user_pin_code?", false);
		// Registration is chosen only when the resource flag is on and the stored preference is
		// not false. A missing preference counts as true.
		boolean isRegistrationPage = res.getBoolean(R.bool.first_page_is_registration) && prefs.getBoolean("show_registration_page", true);
		// The PIN screen needs both a saved login key and the PIN flag. A PIN flag without a saved
		// login falls through to registration or login.
		if (hasSavedLogin && hasUserPinCode) {
			return PinCodeFragment.class;
		} else if (isRegistrationPage) {
			return RegistrationFragment.class;
		} else {
			return LoginFragment.class;
		}
	}
}
