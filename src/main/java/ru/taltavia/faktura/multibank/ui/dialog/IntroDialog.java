/*
 * Shows a paged set of intro screens, either inside an alert dialog or as a full-screen fragment
 * view, and records that the intro has been seen. The static factories build the screen list for
 * each feature and pass it to newInstance, which stores the list, a preference key and the
 * cancelable flag in the arguments. initView inflates the layout and wires the scroll view, the
 * page indicator and both buttons. The isDialog flag is set only in onCreateDialog and decides how
 * initView and close behave. When the fragment is destroyed, the preference named by the stored
 * key is written false.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.adapter.IntroAdapter;
import ru.taltavia.faktura.multibank.ui.view.CirclePageIndicator;
import ru.taltavia.faktura.multibank.ui.view.discretescrollview.DiscreteScrollView;
import ru.taltavia.faktura.multibank.ui.view.discretescrollview.ScaleTransformer;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class IntroDialog extends DialogFragment implements View.OnClickListener, DiscreteScrollView.OnItemChangedListener, FullScreen, BackInterface {

  private static final String ITEMS_KEY = "items_key";
  public static final boolean SHOW_PROMO = true;
  private static final String ENTRY_PROMO_KEY = "epr_key";
  private static final String PREFS_KEY = "prefs_key";
  /**
   * Preference names for the per-feature first-show flags. A key passed as prefsKey is written
   * false in onDestroy, and userNotNeedPromo clears the first three of them.
   */
  public static final String SHOW_FIRST_INTRO_KEY = "shfrst_introk";
  public static final String SHOW_FIRST_MAP_KEY = "sfrst_cmapthk";
  public static final String SHOW_FIRST_PAYMENT_KEY = "sfrst_cwpayhk";
  public static final String SHOW_FIRST_QR_PAY_KEY = "sfrst_cwqrpayhk";
  public static final String SHOW_FIRST_QR_TRANSFER_KEY = "sfrst_cwtranfer";
  public static final String SHOW_FIRST_CASH_WITHDRAW_KEY = "sfrst_cwithk";
  private RecyclerView.Adapter adapter;
  private DiscreteScrollView recyclerView;
  private CirclePageIndicator indicator;
  /**
   * True once onCreateDialog has run. It stays false when the fragment is embedded as a plain
   * view, and in that case initView hides the activity toolbar and shows the layout's own top bar.
   */
  private boolean isDialog;

  /**
   * Marks the general intro, map and payment intros as seen in one batched edit. The QR and cash
   * withdrawal flags are left untouched, and apply writes asynchronously.
   */
  public static void userNotNeedPromo() {
    SharedPreferences prefs = FakturaApp.getPrefs();
    prefs.edit().putBoolean(SHOW_FIRST_INTRO_KEY, false)
        .putBoolean(SHOW_FIRST_MAP_KEY, false)
        .putBoolean(SHOW_FIRST_PAYMENT_KEY, false)
        .apply();
  }

  /**
   * Builds the two QR transfer screens. The dialog is cancelable only when no key is given. With
   * null, cancelling is allowed and notShowApply records nothing, because TextUtils.isEmpty(null)
   * is true. With a key, cancelling is disabled.
   */
  public static IntroDialog newQrTransferScreens(String prefsKey) {
    ArrayList<IntroAdapter.IntroScreen> list = new ArrayList<>(2);
    list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_qr_find_in_props, R.string.find_qr_code_in_props));
    list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_qr_check_payment, R.string.check_order_by_qr));
    return newInstance(list, prefsKey, prefsKey == null);
  }

  /**
   * Applies the same cancelable rule as the transfer variant, with three QR pay screens.
   */
  public static IntroDialog newQrPayScreens(String prefsKey) {
    ArrayList<IntroAdapter.IntroScreen> list = new ArrayList<>(3);
    list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_qr_find, R.string.find_qr_code));
    list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_qr_focus, R.string.focus_on_qr_code));
    list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_qr_check_order, R.string.check_order_by_qr));
    return newInstance(list, prefsKey, prefsKey == null);
  }

  /**
   * Builds three screens and is always cancelable, whatever the key.
   */
  public static IntroDialog newCashWithdrawalScreens(String prefsKey) {
    ArrayList<IntroAdapter.IntroScreen> list = new ArrayList<>(3);
    list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_cash_withdrawal_1, R.string.cash_withdrawal_intro_1));
    list.add(new IntroAdapter. IntroScreen(R.drawable.ic_intro_cash_withdrawal_2, R.string.cash_withdrawal_intro_2));
    list.add(new IntroAdapter. IntroScreen(R.drawable.ic_intro_cash_withdrawal_3, R.string.cash_withdrawal_intro_3));
    return newInstance(list, prefsKey, true);
  }

  /**
   * The screen count depends on the selected bank's settings. The transfers screen is always
   * present, the services screen comes first when isFsgEnabled is true, and the address-search
   * screen is last when it is allowed. With null settings only the transfers screen remains.
   */
  public static IntroDialog newPaymentScreens(String prefsKey) {
    ArrayList<IntroAdapter.IntroScreen> list = new ArrayList<>(3);
    BankSettings bs = BanksHelper.getSelectedBankSettings();
    if (bs != null && bs.isFsgEnabled()) {
      list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_services, R.string.intro_services, R.string.intro_services_find));
    }

    list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_transfers, R.string.intro_transfers, R.string.intro_transfers_find));
    if (bs != null && bs.isAllowSearchServicesByAddress()) {
      list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_search_by_address, R.string.intro_search_address, R.string.intro_search_address_text));
    }
    return newInstance(list, prefsKey, true);
  }

  /**
   * Builds a single screen, so the indicator count is 1. The first press of the main button
   * computes 0+1 = 1, which is not below 1, so the dialog closes.
   */
  public static IntroDialog newMapScreens(String prefsKey) {
    ArrayList<IntroAdapter.IntroScreen> list = new ArrayList<>(1);
    list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_offices_and_atms, R.string.intro_offices_and_atms,
        R.string.intro_offices_and_atms_text));
    return newInstance(list, prefsKey, true);
  }

  /**
   * Templates and history are always present. Services, transfers (skipped when isIpoteka24 is
   * true) and new products are conditional, so the list holds 2 to 5 screens.
   */
  public static IntroDialog newIntroScreens(String prefsKey, boolean entryPromo) {
    ArrayList<IntroAdapter.IntroScreen> list = new ArrayList<>(3);
    if (BanksHelper.enableHeadBanksFsg()) {
      list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_services, R.string.intro_services, R.string.intro_services_text));
    }
    if (!FakturaApp.isIpoteka24()) {
      list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_transfers, R.string.intro_transfers, R.string.intro_transfers_text));
    }

    list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_templates, R.string.intro_templates, R.string.intro_templates_text));
    list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_history, R.string.intro_history, R.string.intro_history_text));
    if (BanksHelper.enableHeadBanksNewProducts()) {
      list.add(new IntroAdapter.IntroScreen(R.drawable.ic_intro_products, R.string.intro_new_products, R.string.intro_new_products_text));
    }
    IntroDialog dialog = newInstance(list, prefsKey, true);
    // Adds the flag to the bundle that newInstance created. isEntryPromo reads it later to send
    // closing and back handling to the host activity.
    dialog.getArguments().putBoolean(ENTRY_PROMO_KEY, entryPromo);
    return dialog;
  }

  /**
   * notShowMessage is the preference key written false on destroy; null or empty skips that write.
   * The screen list is stored as a parcelable list in the arguments, so a recreated fragment can
   * rebuild the same adapter.
   */
  public static IntroDialog newInstance(ArrayList<IntroAdapter.IntroScreen> list, String notShowMessage, boolean cancelable) {
    IntroDialog fragment = new IntroDialog();
    Bundle args = new Bundle();
    args.putParcelableArrayList(ITEMS_KEY, list);
    args.putString(PREFS_KEY, notShowMessage);
    fragment.setArguments(args);
    fragment.setCancelable(cancelable);
    return fragment;
  }

  /**
   * Returns false when there are no arguments or the flag was never put. That means every factory
   * except newIntroScreens with entryPromo true.
   */
  private boolean isEntryPromo() {
    Bundle args = getArguments();
    return args != null && args.getBoolean(ENTRY_PROMO_KEY);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    // Must be set before initView, so the embedded-only toolbar handling is skipped. In dialog
    // mode the fragment framework calls onCreateDialog before onCreateView, so onCreateView sees
    // the flag and does not build a second view.
    isDialog = true;
    builder.setView(initView());
    Dialog dialog = builder.create();
    // Keeps the soft keyboard hidden when the dialog window opens.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    return dialog;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // In dialog mode the content is already on the dialog, so the default view is returned.
    // Embedded, the same layout is built here as the fragment's own view.
    if (isDialog) return super.onCreateView(inflater, container, savedInstanceState);
    else {
      return initView();
    }
  }

  private View initView() {
    View v = View.inflate(getContext(), R.layout.dialog_intro, null);
    // Embedded mode only. The activity toolbar is hidden and the layout's top bar shown; onDestroy
    // makes the toolbar visible again.
    if (!isDialog) {
      ((BaseActivity) getActivity()).getToolbar().setVisibility(View.GONE);
      v.findViewById(R.id.top).setVisibility(View.VISIBLE);
    }
    v.findViewById(R.id.close_btn).setOnClickListener(this);
    v.findViewById(R.id.btn).setOnClickListener(this);
    Bundle args = getArguments();
    recyclerView = v.findViewById(R.id.screens);
    // Paging between screens animates in 100 ms.
    recyclerView.setItemTransitionTimeMillis(100);
    recyclerView.addOnItemChangedListener(this);
    // Requires arguments carrying the screen list, so the fragment must be created through
    // newInstance.
    adapter = new IntroAdapter(getContext(), args.getParcelableArrayList(ITEMS_KEY));
    recyclerView.setAdapter(adapter);
    // Pages next to the current one are drawn scaled down to 80%.
    recyclerView.setItemTransformer(new ScaleTransformer.Builder()
        .setMinScale(0.8f)
        .build());
    indicator = v.findViewById(R.id.indicator);
    // The indicator count is fixed at creation and equals the number of screens.
    indicator.setCount(adapter.getItemCount());
    return v;
  }

  @Override
  public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int adapterPosition) {
    // Keeps the indicator in step with scrolling, so onClick can read the current page from the
    // indicator.
    indicator.setCurrentItem(adapterPosition);
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.close_btn) {
      close();
    } else if (id == R.id.btn) {
      // Derives the next page from the indicator. With three screens on page 0 it scrolls to 1. On
      // page 2 the index 3 equals the count, so the dialog closes.
      int current = indicator.getCurrentItem() + 1;
      if (current < adapter.getItemCount()) {
        recyclerView.smoothScrollToPosition(current);
      } else {
        close();
      }
    }
  }

  private void close() {
    FragmentActivity a = getActivity();
    // For the entry promo with an activity that implements Host, only the host handles closing.
    // The fragment neither dismisses itself nor presses back.
    if (isEntryPromo() && a instanceof Host) {
      ((Host) a).onClosePromo();
    } else {
      // Otherwise the fragment removes itself: it calls dismiss in dialog mode, or a back press on
      // the activity when embedded. Afterwards a target fragment that implements Host is notified.
      if (isDialog) dismiss();
      else if (a != null) a.onBackPressed();
      Fragment parent = getTargetFragment();
      if (parent instanceof Host) ((Host) parent).onClosePromo();
    }
  }

  @Override
  public boolean customBackBehaviour() {
    FragmentActivity a = getActivity();
    if (isEntryPromo() && a instanceof Host) {
      ((Host) a).onClosePromo();
      return true;
    }
    return false;
  }

  @Override
  public void onDestroy() {
    // Writes the seen flag before restoring the toolbar that initView may have hidden.
    notShowApply();
    ((BaseActivity) getActivity()).getToolbar().setVisibility(View.VISIBLE);
    super.onDestroy();
  }

  /**
   * Writes false only when the key is non-empty and the stored value is still true (a missing
   * value counts as true), so a flag that is already false causes no write.
   */
  private void notShowApply() {
    Bundle args = getArguments();
    String notShowMsg = null;
    if (args != null) notShowMsg = args.getString(PREFS_KEY, null);

    if (!TextUtils.isEmpty(notShowMsg)) {
      if (FakturaApp.getPrefs().getBoolean(notShowMsg, true)) {
        FakturaApp.getPrefs().edit().putBoolean(notShowMsg, false).apply();
      }
    }
  }

  @Override
  public boolean isFullScreen() {
    // Always reports full screen, in both dialog and embedded modes.
    return true;
  }

  /**
   * Implemented by the host activity (entry promo) or by the target fragment, to learn that the
   * intro was closed.
   */
  public interface Host {
    void onClosePromo();
  }
}
