/*
 * Shows a modal, indeterminate progress spinner with the shared "progress" message. Both the
 * fragment and its dialog are made non-cancelable, so back presses and outside touches do not
 * close it.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.taltavia.faktura.multibank.R;

public class ProgressDialogFragment extends DialogFragment {

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
		dialog.setMessage(getString(R.string.progress));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}
}
