/*
 * Runs the QR payment and transfer flow: it may show an intro dialog, asks for camera or storage
 * permission through PermissionUtils, then opens the in-app scanner or a gallery picker whose
 * image is decoded by MlCodeScaner. Decoded text reaches onDecoded, which sends a
 * QrFormParamsRequest; FormRequestListener hands the parsed result to goToPay, which replaces this
 * screen with the form fragment for the returned order type or shows an error. The
 * isNeedInternalStorage flag is shared state that switches the permission, denied text and action
 * between the camera path and the gallery path. Deep link instances skip the intro and scanning
 * and send their stored link straight to onDecoded.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import ru.taltavia.faktura.MlCodeScaner;
import ru.taltavia.faktura.barcode.DecodeCallback;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.QrFormParamsRequest;
import ru.taltavia.faktura.multibank.model.Order;
import ru.taltavia.faktura.multibank.model.QrFormParams;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.dialog.IntroDialog;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class PayByQrCodeFragment extends DataDroidFragment implements PermissionUtils.PageHost,
        QrScannerFragment.QrDecoderCallbackWithInfo, IntroDialog.Host, View.OnClickListener, DecodeCallback {

    /**
     * Argument key whose value is one of the two type strings below; the same string is also used
     * as the preference key that decides whether the intro dialog appears.
     */
    private static final String TYPE = "qr_type";
    private static final String LINK = "link";

    private View permissionError;
    private String type;
    /**
     * Recomputed on every decode; when true, a server message error also shows the FPS logo and
     * may close the scanner.
     */
    public boolean isNspk;
    private boolean isDeeplink;
    /**
     * False selects the camera scanner and true selects the gallery picker; onViewCreated resets
     * it to false and the storage menu item sets it to true.
     */
    private boolean isNeedInternalStorage;
    private ViewState viewState;

    public static Fragment newPayInstance() {
        PayByQrCodeFragment f = new PayByQrCodeFragment();

        Bundle args = new Bundle();
        // The pay type string picks the pay title and pay intro screens; any other type value gets
        // the transfer versions.
        args.putString(TYPE, "sfrst_cwqrpayhk");
        f.setArguments(args);
        return f;
    }

    public static Fragment newTransferInstance() {
        PayByQrCodeFragment f = new PayByQrCodeFragment();

        Bundle args = new Bundle();
        args.putString(TYPE, "sfrst_cwtranfer");
        f.setArguments(args);
        return f;
    }

    /**
     * No TYPE is stored here, so type stays null and the title is left empty.
     */
    public static Fragment newVerifyLinkInstance(String link) {
        PayByQrCodeFragment f = new PayByQrCodeFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_deeplink", true);
        args.putString(LINK, link);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_get_permission, container, false);
        viewState = new ViewState(view, savedInstanceState, false);
        // The denied text is set once here while isNeedInternalStorage still holds its default
        // false, so it shows the camera text.
        permissionError = view.findViewById(R.id.permission_error);
        ((TextView)permissionError.findViewById(R.id.text)).setText(getDeniedText());
        permissionError.findViewById(R.id.btn).setOnClickListener(this);

        Bundle args = getArguments();
        type = args != null ? args.getString(TYPE) : null;
        isDeeplink = args.getBoolean("is_deeplink", false);

        return view;
    }

    @Override
    public void onClick(View v) {
        // When the system would still show a rationale, the permission can be requested again;
        // otherwise the user is sent to the app settings screen to grant it there.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), getPermission())) {
            PermissionUtils.safeCalledAction(this);
        } else {
            ActionUtils.goToPermissionSettings(getActivity());
        }
    }

    @Override
    public void setTitle() {
        if (isDeeplink) {
            setTitle(R.string.empty);
        } else {
            setTitle("sfrst_cwqrpayhk".equals(type) ? R.string.qr_pay : R.string.qr_transfer);
        }
    }

    @Nullable
    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isNeedInternalStorage = false;
        // The intro is shown when the preference for this type is true or absent, and never for
        // deep links; onClosePromo, from IntroDialog.Host, then starts the same permission flow
        // the else branch starts directly.
        if (FakturaApp.getPrefs().getBoolean(type, true) && !isDeeplink) {
            DialogFragment intro;
            if ("sfrst_cwqrpayhk".equals(type)) {
                intro = IntroDialog.newQrPayScreens("sfrst_cwqrpayhk");
            } else {
                intro = IntroDialog.newQrTransferScreens("sfrst_cwtranfer");
            }
            intro.setTargetFragment(this, 42);
            showDialog(intro);

        } else {
            if (isDeeplink) {
                // A deep link is treated as already decoded text, so no permission or scanner is
                // needed.
                onDecoded(getArguments().getString(LINK));
            } else {
                PermissionUtils.safeCalledAction(this);
            }
        }
    }

    @Override
    public int getMenu() {
        return R.menu.menu_question;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears whatever the superclass added and inflates menu_storage in its place.
        menu.clear();
        inflater.inflate(R.menu.menu_storage, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a return from the settings screen: if the denied panel is still visible and the
        // permission is now granted, the camera flow starts without another tap.
        if (permissionError.getVisibility() == View.VISIBLE && PermissionUtils.permissionGranted(getContext(), getPermission()) && !isNeedInternalStorage) {
            action();
        }
    }

    /**
     * The help item reopens the intro screens without a preference key; the storage item switches
     * to the gallery path.
     */
    @Override
    public boolean onOptionsItemSelected(int item) {
        if (item == R.id.notifications_help) {
            if ("sfrst_cwqrpayhk".equals(type)) {
                showDialog(IntroDialog.newQrPayScreens(null));
            } else {
                showDialog(IntroDialog.newQrTransferScreens(null));
            }
        } else if (item == R.id.internal_storage) {
            // The flag must be set before safeCalledAction so that getPermission returns
            // READ_EXTERNAL_STORAGE and action opens the gallery picker instead of the scanner.
            isNeedInternalStorage = true;
            PermissionUtils.safeCalledAction(this);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.internal_storage) {
            isNeedInternalStorage = true;
            PermissionUtils.safeCalledAction(this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClosePromo() {
        PermissionUtils.safeCalledAction(this);
    }

    @Override
    public void showDenied() {
        // The denied panel's button then retries through onClick.
        viewState.hideAll();
        permissionError.setVisibility(View.VISIBLE);
    }

    @Override
    public void action() {
        if (isNeedInternalStorage) {
            // Request code 20 is matched in onActivityResult.
            ActionUtils.chooseGalleryFile(this, 20);
        } else {
            permissionError.setVisibility(View.GONE);
            // Passes this fragment as the decoder callback, so scanned text comes back through
            // onDecoded.
            innerClick(QrScannerFragment.newInstance(this, true));
        }
    }

    @Override
    public String getPermission() {
        if (isNeedInternalStorage) {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            return Manifest.permission.CAMERA;
        }
    }

    @Override
    public int getDeniedText() {
        if (isNeedInternalStorage) {
            return R.string.perm_qr_internal;
        } else {
            return R.string.perm_qr;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onDecoded(String qrInfo) {
        isNspk = qrInfo.contains("https://qr.nspk.ru/");
        sendRequest(new QrFormParamsRequest(qrInfo).addListener(new FormRequestListener(this)));
    }

    @Override
    public void onError(String errorString) {
        // The error string is ignored; every decode failure is reported as a QR code not found.
        showCustomErrorDialog(new CustomRequestException(ErrorHandler.QR_CODE_NOT_FOUND), null, 0);
    }

    /**
     * Receives the result of the form parameters request and passes the parcelable stored under
     * "json/qrFormParams" to goToPay on the owning fragment.
     */
    protected static class FormRequestListener extends InsteadOfContentRequestListener<PayByQrCodeFragment> {

        FormRequestListener(PayByQrCodeFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle data) {
            ((PayByQrCodeFragment) fragment).goToPay((QrFormParams) data.getParcelable("json/qrFormParams"));
        }
    }

    /**
     * Without a deep link, a missing form fragment shows the server error as the empty state. With
     * a deep link, any result whose order type is not FPS_TRANSFER_ORG, including null params,
     * goes to DeepLinkErrorFragment. For example, a deep link returning FPS_TRANSFER_ORG opens its
     * form fragment with the params under "fp", while a deep link returning null params gets
     * DeepLinkErrorFragment with no params attached.
     */
    private void goToPay(QrFormParams formParams) {
        Fragment fragment = null;
        if (formParams != null && formParams.getOrderFormType() != null) {
            fragment = formParams.getOrderFormType().getFormFragment();
        }
        if (fragment == null && !isDeeplink) {
            viewState.setEmptyShow(R.string.server_error_code_1);
        } else {
            Bundle args = null;
            if (fragment != null) {
                args = fragment.getArguments();
                // The form fragment may have no arguments yet; a new bundle is attached so "fp"
                // can be stored in it.
                if (args == null) {
                    args = new Bundle();
                    fragment.setArguments(args);
                }
            }
            if (isDeeplink && (formParams == null || formParams.getOrderFormType() == null || formParams.getOrderFormType() != Order.Type.FPS_TRANSFER_ORG)) {
                fragment = new DeepLinkErrorFragment();
            }
            // args comes from the original form fragment, so when a deep link swaps in
            // DeepLinkErrorFragment, "fp" still goes into the form fragment's bundle.
            if (args != null) {
                args.putParcelable("fp", formParams);
            }
            replaceLastFragment(fragment);
        }
    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException e, Request request, int listenerType) {
        // A server message is shown inline as the empty state and reported as handled; every other
        // error code is passed to the superclass.
        switch (e.getErrorCode()) {
            case ErrorHandler.SERVER_MESSAGE_CODE:
                viewState.setEmptyImage(R.drawable.ic_nothing_found);
                viewState.setEmptyShow(e.getMessage());
                if (isNspk) {
                    viewState.showFpsLogo(true);
                    if (!isDeeplink) {
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            // If the scanner is the last fragment in the manager's list, it is
                            // popped so the inline error becomes visible, and the toolbar colour
                            // is set back to toolbar_bg.
                            List<Fragment> fragments = fragmentManager.getFragments();
                            Fragment topFragment = fragments.get(fragments.size() - 1);
                            if (topFragment != null && topFragment instanceof QrScannerFragment) {
                                fragmentManager.popBackStackImmediate();
                                BaseActivity activity = (BaseActivity) getActivity();
                                if (activity != null) {
                                    activity.getToolbar().setBackgroundColor(ContextCompat.getColor(activity, R.color.toolbar_bg));
                                }
                            }
                        }
                    }
                }
                return true;
            default:
                return super.showCustomErrorDialog(e, request, listenerType);
        }
    }

    @Override
    public void onScreenView() {
        // Both the pay and the transfer variant report the same screen name.
        Analytics.onScreenView("screen_qr_pay", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery pick with request code 20 is decoded; this fragment is the
        // DecodeCallback, so the result arrives through onDecoded or onError.
        if ((requestCode == 20) && (resultCode == Activity.RESULT_OK)) {
            MlCodeScaner scaner = new MlCodeScaner();
            scaner.initScanerForImage(this);
            scaner.decodeImage(data.getData(), getContext());
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
