package ru.taltavia.faktura.multibank.ui.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.QrFormParamsRequest;
import ru.taltavia.faktura.multibank.model.QrFormParams;
import ru.taltavia.faktura.multibank.ui.dialog.IntroDialog;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * Снятие наличных по QR-коду банкомата: подсказки при первом открытии, сканирование кода,
 * затем форма операции, которую сервер определяет по коду.
 */
public class CashWithdrawalByQrCodeFragment extends DataDroidFragment implements PermissionUtils.PageHost,
        QrScannerFragment.QrDecoderCallbackWithInfo, IntroDialog.Host, View.OnClickListener {

    private View permissionError;
    private ViewState viewState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_permission, container, false);
        viewState = new ViewState(view, savedInstanceState, false);
        permissionError = view.findViewById(R.id.permission_error);
        ((TextView) permissionError.findViewById(R.id.text)).setText(getDeniedText());
        permissionError.findViewById(R.id.btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (FakturaApp.getPrefs().getBoolean(IntroDialog.SHOW_FIRST_CASH_WITHDRAW_KEY, true)) {
            DialogFragment intro = IntroDialog.newCashWithdrawalScreens(IntroDialog.SHOW_FIRST_CASH_WITHDRAW_KEY);
            intro.setTargetFragment(this, 42);
            showDialog(intro);
        } else {
            PermissionUtils.safeCalledAction(this);
        }
    }

    @Override
    public void onClosePromo() {
        PermissionUtils.safeCalledAction(this);
    }

    @Override
    public void onClick(View v) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), getPermission())) {
            PermissionUtils.safeCalledAction(this);
        } else {
            ActionUtils.goToPermissionSettings(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (permissionError.getVisibility() == View.VISIBLE && PermissionUtils.permissionGranted(getContext(), getPermission())) {
            action();
        }
    }

    @Override
    public void showDenied() {
        viewState.hideAll();
        permissionError.setVisibility(View.VISIBLE);
    }

    @Override
    public void action() {
        permissionError.setVisibility(View.GONE);
        innerClick(QrScannerFragment.newInstance(this, true));
    }

    @Override
    public String getPermission() {
        return Manifest.permission.CAMERA;
    }

    @Override
    public int getDeniedText() {
        return R.string.perm_qr;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public int getMenu() {
        return R.menu.menu_question;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(getMenu(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(int item) {
        if (item == R.id.notifications_help) {
            showDialog(IntroDialog.newCashWithdrawalScreens(null));
            return true;
        }
        return false;
    }

    @Override
    public void onDecoded(String qrInfo) {
        sendRequest(new QrFormParamsRequest(qrInfo).addListener(new FormRequestListener(this)));
    }

    private void goToForm(QrFormParams formParams) {
        Fragment fragment = formParams == null || formParams.getOrderFormType() == null ? null
                : formParams.getOrderFormType().getFormFragment();
        if (fragment == null) {
            viewState.setEmptyShow(R.string.server_error_code_1);
            return;
        }
        if (fragment.getArguments() == null) {
            fragment.setArguments(new Bundle());
        }
        fragment.getArguments().putParcelable("fp", formParams);
        replaceLastFragment(fragment);
    }

    protected static class FormRequestListener extends InsteadOfContentRequestListener<CashWithdrawalByQrCodeFragment> {

        FormRequestListener(CashWithdrawalByQrCodeFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle data) {
            fragment.goToForm(data.getParcelable("json/qrFormParams"));
        }
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.cash_withdrawal);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_cash_withdrawal", null);
    }
}
