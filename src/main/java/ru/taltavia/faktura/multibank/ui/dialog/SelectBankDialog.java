/*
 * Lets the user pick the active bank from the head banks and records in preferences that a pick
 * was made. firstLaunch and isFirstLaunch decide whether the dialog is due. A list click saves the
 * bank through BanksHelper, runs checkActivity to notify the app of a bank change, stores the
 * WAS_SHOWN flag and dismisses. The dialog is non-cancelable, so back and outside touches do not
 * close it.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.fcm.FcmRegisterHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class SelectBankDialog extends DialogFragment {

	public static final String IS_FIRST_OPEN_KEY = "is_first_key";
	private static final String BANKS_NAMES_KEY = "banks_names_key";
	private static final String CALLED_FROM_ACCOUNTS_KEY = "called_from_accounts_key";
	private static final String SHOW_PUSH_ADV_KEY = "show_push_advertise";
	private static final String WAS_SHOWN = "d_w_shown";

	/**
	 * This is captured when the fragment is constructed, so checkActivity can tell whether the
	 * click actually changed the bank.
	 */
	private long prevSelectBank = BanksHelper.getSelectedBankId();

	/**
	 * Проверка на первый запуск и на присутствие более одного банка
	 * В случае true, отображение диалога выбора банка
	 */
	public static boolean firstLaunch(FragmentActivity activity,
									  boolean checkPush) {
		ArrayList<BankInfo> list = BanksHelper.getHeadBankInfos();
		// The dialog shows only with more than one head bank and no recorded pick. When it shows,
		// the local notification waits for the click through SHOW_PUSH_ADV_KEY instead of being
		// sent now.
		boolean show = list.size() > 1 && !wasShown();
		if (show) {
			SelectBankDialog dialog = newInstance(list, true, checkPush);
			dialog.show(activity.getSupportFragmentManager(), "up");
		} else if (checkPush) {
			FcmRegisterHelper.sendLocalNotification(activity);
		}
		return show;
	}

	public static boolean isFirstLaunch(Bundle savedInstanceState) {
		// A null bundle gives false. With the flag saved as true, three head banks and no
		// WAS_SHOWN entry, the method returns true.
		boolean isFirstLaunch = savedInstanceState != null
						&& savedInstanceState.getBoolean(IS_FIRST_OPEN_KEY, false);
		return BanksHelper.getHeadBankInfos().size() > 1
						&& isFirstLaunch
						&& !wasShown();
	}

	public static SelectBankDialog newInstance(ArrayList<BankInfo> list,
											   boolean calledFromAccounts,
											   boolean showPushAdv) {
		SelectBankDialog d = new SelectBankDialog();
		d.setCancelable(false);

		Bundle b = new Bundle();
		b.putParcelableArrayList(BANKS_NAMES_KEY, list);
		b.putBoolean(CALLED_FROM_ACCOUNTS_KEY, calledFromAccounts);
		b.putBoolean(SHOW_PUSH_ADV_KEY, showPushAdv);
		d.setArguments(b);

		return d;
	}

	public static void resetShown() {
		FakturaApp.getPrefs().edit().remove(WAS_SHOWN).apply();
	}

	public static boolean wasShown() {
		// Only the presence of the key counts, never its stored value; resetShown removes it to
		// make the dialog due again.
		return FakturaApp.getPrefs().contains(WAS_SHOWN);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.select_bank);

		ArrayList<BankInfo> bankInfos = getArguments().getParcelableArrayList(BANKS_NAMES_KEY);
		View view = getInitialView(bankInfos, null);
		alertDialogBuilder.setView(view);

		return alertDialogBuilder.create();
	}

	private void checkActivity() {
		FakturaApp app = FakturaApp.getInstance();
		// When opened from firstLaunch, the app is always notified, even if the same bank was
		// picked. Otherwise only an id different from prevSelectBank triggers onBankChanged.
		if (getArguments().getBoolean(CALLED_FROM_ACCOUNTS_KEY)) {
			if (getArguments().getBoolean(SHOW_PUSH_ADV_KEY)) {
				FcmRegisterHelper.sendLocalNotification(app.getApplicationContext());
			}
			app.onBankChanged();
		} else if (prevSelectBank != BanksHelper.getSelectedBankId()) {
			app.onBankChanged();
		}
	}

	private View getInitialView(final List<BankInfo> bankInfos, ViewGroup container) {
		View v = getActivity().getLayoutInflater()
						.inflate(R.layout.fragment_select_bank, container, false);

		ListView listView = v.findViewById(R.id.list_of_banks);
		listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.select_text_view,
						R.id.text1, bankInfos));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BankInfo info = bankInfos.get(position);
				// The bank is saved before checkActivity so that its comparison with
				// prevSelectBank sees the new id.
				BanksHelper.selectBank(info.getId());
				checkActivity();
				FakturaApp.getPrefs().edit().putBoolean(WAS_SHOWN, true).apply();
				if (getActivity() != null) {
					dismiss();
				}
			}
		});

		// Pre-checks the row equal to the currently selected bank, found by BankInfo equality.
		listView.setItemChecked(bankInfos.indexOf(BanksHelper.getSelectedBank()), true);
		return v;
	}

}
