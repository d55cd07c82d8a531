package ru.taltavia.faktura.multibank.api.datadroid.listener;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ru.taltavia.faktura.multibank.ui.dialog.ConfirmedDialog;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class ConfirmationRequestListener extends OverContentRequestListener<DataDroidFragment> {

    public ConfirmationRequestListener(DataDroidFragment contex) {
        super(contex);
    }

    @Override
    public void setBundle(Bundle bundle) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        UiUtils.hideKeyboard(activity);
        ConfirmedDialog fragmentComment = new ConfirmedDialog();
        fragmentComment.setArguments(bundle);
        fragmentComment.setCancelable(false);
        // 42 is the request code the target fragment receives the result with
        fragmentComment.setTargetFragment(fragment, 42);
        fragmentComment.show(activity.getSupportFragmentManager(), "up");
    }
}
