/*
 * Shows the cashback screen for the selected bank: either a promo page or a pull-to-refresh list
 * of cheques, plus a button that scans a QR code. onCreateView reads the bank's cashback settings
 * and decides the start state: unregistered users see the promo page, while registered users
 * trigger a cheque list load. ChequesRequestListener stores the loaded list and calls setData to
 * swap between promo and list. Scanning goes button, camera permission, QrScannerFragment,
 * onDecoded, QR request. NewChequeRequestListener then marks the user registered if needed and
 * reloads the list.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.AdmitadChequeListRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.AdmitadQrCodeCashBackRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.AdmitadCashBackSettings;
import ru.taltavia.faktura.multibank.model.AdmitadCheque;
import ru.taltavia.faktura.multibank.model.AdmitadChequeList;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.forms.CheckboxControl;
import ru.taltavia.faktura.multibank.ui.adapter.AdmitadChequesAdapter;
import ru.taltavia.faktura.multibank.ui.inner.LastDividerDecoration;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.ui.view.ViewStateWithBtn;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class AdmitadCashbackFragment extends DataDroidFragment implements QrScannerFragment.QrDecoderCallback
        , PermissionUtils.Host, ViewStateWithBtn.Host, View.OnClickListener, CompoundButton.OnCheckedChangeListener
        , SwipeRefreshLayout.OnRefreshListener, AdmitadChequesAdapter.ClickListener {

    /**
     * Bundle key under which the cheque list is written in onSaveInstanceState.
     */
    private static final String CHEQUES = "ad_cq";

    /**
     * Null when no bank is selected or the bank has no cashback settings. In that case swipeLayout
     * and agreementControl are never assigned, so setData and onRefresh must not run.
     */
    private AdmitadCashBackSettings settings;
    private ViewStateWithBtn viewState;
    private AdmitadChequeList chequeList;
    private SwipeRefreshLayout swipeLayout;
    private CheckboxControl agreementControl;

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        // The selected bank may be absent, so its settings are read only when bankSettings is not
        // null.
        settings = bankSettings == null ? null : bankSettings.getAdmitadCashBackSetting();

        View root = inflater.inflate(R.layout.fragment_cashback_by_check, container, false);
        // The false flag and R.id.btn are passed to ViewStateWithBtn along with this fragment as
        // its Host, so onBtnClick is called from that button.
        viewState = new ViewStateWithBtn(root, savedInstanceState, false, R.id.btn, this);

        if (settings == null) {
            viewState.setEmptyShow(R.string.no_objects);
        } else {
            View content = viewState.getContent();
            // Both product links go to the same onClick(View), which ignores which view was
            // tapped.
            content.findViewById(R.id.products_list).setOnClickListener(this);
            content.findViewById(R.id.promo_products_list).setOnClickListener(this);
            swipeLayout = UiUtils.settingSwipeRefreshLayout(root, R.id.refresh_layout, this);
            RecyclerView recycler = swipeLayout.findViewById(R.id.recycler);
            recycler.addItemDecoration(new LastDividerDecoration(getContext()));

            agreementControl = content.findViewById(R.id.agreement);
            // The condition link is added to the agreement text only when a URL is configured.
            // Otherwise the layout's default text stays.
            if (!TextUtils.isEmpty(settings.getUrlCondition())) {
                agreementControl.setAgreementText(getString(R.string.cashback_confirmation_with_link,
                        settings.getUrlCondition()), true);
            }
            agreementControl.setListener(this);
            // On first creation the agreement starts checked, which also enables the scan button
            // through the listener set just above.
            if (savedInstanceState == null) {
                agreementControl.setChecked(true);
            } else {
                // On recreation the button's enabled state is re-synced from the checkbox's
                // current value. onCheckedChanged does not use buttonView, so null is passed.
                onCheckedChanged(null, agreementControl.isChecked());
            }

            // Unregistered users get the promo page at once with no request. Registered users see
            // progress until the first list load arrives.
            if (settings.isNotRegistered()) {
                setData(true);
            } else {
                viewState.setProgressShow();
                onRefresh();
            }
        }

        return root;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.cashback);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The scan button is usable only while the agreement is checked.
        viewState.getBtn().setEnabled(isChecked);
    }

    /**
     * The promo page is shown when registration is needed or the list is null or empty. The
     * agreement checkbox appears only in the registration case. For example, registerNeed false
     * with an empty cheque list shows the promo page with the agreement hidden. Otherwise the list
     * and the appbar with the accrued bonus text are shown. Either way, the content and the button
     * become visible.
     */
    protected void setData(boolean registerNeed) {
        View appbar = viewState.getContent().findViewById(R.id.appbar);
        View promoPage = viewState.getContent().findViewById(R.id.promo_page);
        if (registerNeed || chequeList == null || chequeList.getCheques() == null
                || chequeList.getCheques().isEmpty()) {
            promoPage.setVisibility(View.VISIBLE);
            swipeLayout.setVisibility(View.GONE);
            appbar.setVisibility(View.GONE);
            agreementControl.setVisibility(registerNeed ? View.VISIBLE : View.GONE);
        } else {
            promoPage.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.VISIBLE);
            appbar.setVisibility(View.VISIBLE);
            RecyclerView recycler = swipeLayout.findViewById(R.id.recycler);
            // A new adapter is built on each load rather than updating the old one.
            recycler.setAdapter(new AdmitadChequesAdapter(this, chequeList.getCheques()));
            TextView helperText = appbar.findViewById(R.id.helper_text);
            helperText.setText(chequeList.getAccruedBonusText());
        }
        viewState.setContentShow();
        viewState.setBtnShow();
    }

    @Override
    public void onRefresh() {
        // A fresh listener is made for every request. It is tied to this fragment and the swipe
        // layout.
        ChequesRequestListener requestListener = new ChequesRequestListener(this, swipeLayout);
        sendRequest(new AdmitadChequeListRequest().addListener(requestListener), false);
    }

    @Override
    public void onClick(View v) {
        innerClick(WebViewFragment.newInstance(settings.getUrlOffer(), R.string.cashback_stock_list, true));
    }

    @Override
    public void onClick(AdmitadCheque check) {
        innerClick(AdmitadChequeFragment.newInstance(check));
    }

    @Override
    public void onBtnClick() {
        // The camera permission check runs through PermissionUtils using the Host methods below.
        // action() is what opens the scanner.
        PermissionUtils.safeCalledAction(this);
    }

    @Override
    public void action() {
        innerClick(QrScannerFragment.newInstance(this, false));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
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
    public String getPermission() {
        return Manifest.permission.CAMERA;
    }

    @Override
    public void onDecoded(String value) {
        // An empty scan result is reported as a validation error and no request is sent.
        if (TextUtils.isEmpty(value)) {
            showValidateError(getString(R.string.cashback_by_qr_error));
        } else {
            sendRequest(new AdmitadQrCodeCashBackRequest(value)
                    .addListener(new NewChequeRequestListener(this)));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CHEQUES, chequeList);
    }

    protected static class ChequesRequestListener extends InsteadOfContentRequestListener<AdmitadCashbackFragment> {

        ChequesRequestListener(AdmitadCashbackFragment fragment, SwipeRefreshLayout swipeLayout) {
            super(fragment, swipeLayout);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // The list is read from the request result bundle. setData(false) is then called
            // because a loaded list means the user is already registered.
            fragment.chequeList = bundle.getParcelable("json/admitadChequeList");
            fragment.setData(false);
        }
    }

    protected static class NewChequeRequestListener extends OverContentRequestListener<AdmitadCashbackFragment> {

        NewChequeRequestListener(AdmitadCashbackFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            String message = bundle.getString("json/admitadQrCodeCashBack");
            // The server message is shown if present. Otherwise a generic success text is shown.
            UiUtils.showCenterToast(fragment.getContext(), TextUtils.isEmpty(message) ?
                    fragment.getString(R.string.cashback_by_qr_success) : message);
            // начали работать с кэшбэком
            if (fragment.settings.isNotRegistered()) {
                // After the first QR cheque, the promo page is still showing, so full-screen
                // progress is used. Later cheques reuse the swipe spinner over the visible list.
                // Either way, onRefresh then reloads the list.
                fragment.settings.setRegistered();
                fragment.viewState.setProgressShow();
            } else {
                fragment.swipeLayout.setRefreshing(true);
            }
            fragment.onRefresh();
        }
    }
}
