/*
 * Confirms deleting one recent-search entry, whose text is passed through the arguments and shown
 * as the title. On "yes", the same string is handed to onDelete. getListener picks the receiver:
 * the target fragment if one is set, otherwise the host activity.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;

public class DeleteRecentDialog extends DialogFragment {

	public static DeleteRecentDialog newInstance(String recent) {
		DeleteRecentDialog popup = new DeleteRecentDialog();
		Bundle args = new Bundle();
        args.putString("recent", recent);
		popup.setArguments(args);
		return popup;
	}

	/**
	 * The activity is checked only when there is no target fragment. A target that does not
	 * implement OnDeleteListener gives null without falling back to the activity.
	 */
	protected OnDeleteListener getListener() {
        Fragment parent = getTargetFragment();
		if (parent != null) {
			if (parent instanceof OnDeleteListener) {
                return (OnDeleteListener) parent;
			}
		} else {
			if (getActivity() instanceof OnDeleteListener) {
				return (OnDeleteListener) getActivity();
			}
		}
		return null;
	}

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String recent = getArguments().getString("recent");
		return new AlertDialog.Builder(getActivity())
            .setTitle(recent)
			.setMessage(R.string.recent_search_delete)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The listener is looked up at click time rather than when the dialog is
                    // created.
                    getListener().onDelete(recent);
                }
            })
			.setNegativeButton(android.R.string.no, null)
			.create();
	}

	public interface OnDeleteListener {
		void onDelete(String name);
	}
}
