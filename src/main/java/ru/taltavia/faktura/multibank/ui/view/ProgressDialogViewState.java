/*
 * Implements ViewStateInterface by showing progress as a ProgressDialogFragment added to the
 * activity under the tag "up_prs" and removing it by the same tag. progressShow and progressHide
 * delegate to the add and remove methods. A dialog is added only while FakturaApp reports the
 * application in the foreground; otherwise one delayed retry is scheduled. Errors appear in a
 * SimpleDialogFragment, and the repeat button and state saving do nothing.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.taltavia.faktura.multibank.ui.dialog.ProgressDialogFragment;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class ProgressDialogViewState implements ViewStateInterface {
	private FragmentActivity activity;

	public ProgressDialogViewState(FragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void setProgressAdd() {
		if (activity == null) {
			return;
		}
		if (!addDialog()) {
			// One retry after 3 ms. If the app is still in the background, no dialog appears and
			// nothing retries further. The Handler binds to the calling thread's looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					addDialog();
				}
			}, 3);
		}
	}

	private boolean addDialog() {
		if (activity == null) {
			return false;
		}
		if (FakturaApp.isApplicationInForeground()) {
			activity.getSupportFragmentManager().beginTransaction()
				.add(new ProgressDialogFragment(), "up_prs")
				.commit();
			return true;
		}
		return false;
	}

	@Override
	public void setProgressRemove() {
		if (activity == null) {
			return;
		}
		// Removal goes through the found fragment's own activity and only while it is still
		// attached.
		Fragment frg = activity.getSupportFragmentManager().findFragmentByTag("up_prs");
		if (frg != null && frg.getActivity() != null) {
			frg.getActivity().getSupportFragmentManager().beginTransaction().remove(frg).commit();
		}
	}

	@Override
	public void progressShow() {
		setProgressAdd();
	}

	@Override
	public void progressHide() {
		setProgressRemove();
	}

	@Override
	public void showError(String error, FragmentActivity activity, boolean isKilled) {
		SimpleDialogFragment.createBuilder(activity).setMessage(error).show();
	}

	@Override
	public View getRepeatBtn() {
		return null;
	}

	@Override
	public void saveState(Bundle outState) {

	}
}
