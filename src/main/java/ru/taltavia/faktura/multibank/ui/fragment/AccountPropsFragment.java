/*
 * Shows the requisites of a bank account or a loan's repayment account and lets the user share
 * them. onCreateView reads the Product from the arguments, fills the props list through fullInfo
 * and builds the share text from the product's DetailInterface. onViewCreated then renders an
 * Account's QR code on a background thread. Until isQrCodeCreated is set the share button sends
 * plain text; after that it goes through PermissionUtils, so that action() can write the QR bitmap
 * to a file and share it with the text.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.zxing.WriterException;

import java.io.File;
import java.io.IOException;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.BankDetails;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.Loan;
import ru.taltavia.faktura.multibank.model.Product;
import ru.taltavia.faktura.multibank.model.Recipient;
import ru.taltavia.faktura.multibank.ui.PropsHelper;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.view.RobotoTextView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.ActionUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.FileUtils;
import ru.taltavia.faktura.multibank.util.IOUtils;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.analytics.AnalyticsScreen;

public class AccountPropsFragment extends BaseFragment implements AnalyticsScreen, PermissionUtils.Host {

    private Product product;
    private ImageView mQrView;
    /**
     * Set from the QR thread once a bitmap exists; it switches the share button from text-only
     * sharing to the permission-guarded text-and-image path.
     */
    private boolean isQrCodeCreated;
    /**
     * Share text built once in onCreateView from the product's getDetails and used by both share
     * paths.
     */
    private String mDetali;

    /**
     * Name of the file in the app's private files directory; every image share reuses this same
     * name.
     */
    private static final String QR_CODE_IMG_NAME = "qrCose.png";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_props, container, false);

        Button share = view.findViewById(R.id.props_share);
        if (FakturaApp.isLiteMode()) {
            UiUtils.makeBtnDark(share);
        }

        Bundle data = getArguments();
        product = (Product) data.get("product_info_key");
        // Without a product the view is returned unfilled and the share button gets no listener;
        // onViewCreated then shows no QR code, since null is not an Account.
        if (product == null) return view;
        DetailInterface detailInterface;
        // product type 3 is a loan
        if (product.getProductType() == 3) {
            // For loans the repayment recipient fills the list: no header name and no open date,
            // but its repay balance amount is shown, and bank details come directly from the
            // recipient instead of a lookup by bank id.
            Recipient loan = ((Loan) product).getRecipient();
            detailInterface = loan;
            fullInfo(view, null, loan.getAccountNumber(), loan.getAccountCurrency(), loan.getName(), null, loan.getRepayAccountBalanceAmount(), loan.getBankInfo());
            setRepayAccountData(loan.getRepayAccountBalanceDate(), loan.getRepayAccountBalanceMessage(), view);
        } else {
            Account account = (Account) product;
            detailInterface = account;
            // Accounts pass a bank id, so the 7-argument overload looks up the bank details and
            // shows no amount row.
            fullInfo(view, account.getName(), account.getNumber(), account.getCurrency(), account.getOwner(), account.getOpenDate(), account.getBankId());
        }
        mDetali = detailInterface.getDetails(getContext());
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isQrCodeCreated) {
                    // Passes this fragment as the host whose getPermission, getDeniedText and
                    // action define the guarded image share.
                    PermissionUtils.safeCalledAction((PermissionUtils.Host) getFragment());
                } else {
                    ActionUtils.sendText(getActivity(), mDetali, R.string.account_details);

                }
            }
        });
        return view;
    }

    /**
     * Each line keeps its layout's default visibility unless its text is non-empty, so a loan with
     * no balance date gets no date line.
     */
    private void setRepayAccountData(String date, String comment, View v) {
        RobotoTextView repayAccountNumber = v.findViewById(R.id.repay_account_balance_date);
        RobotoTextView repayAccountComment = v.findViewById(R.id.repay_account_balance_comment);

        if (!TextUtils.isEmpty(date)) {
            repayAccountNumber.setText(getString(R.string.repay_account_balance_date, date));
            repayAccountNumber.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(comment)) {
            repayAccountComment.setText(comment);
            repayAccountComment.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only an Account carries a QR string; loans get null here, so the QR view stays hidden
        // and sharing stays text-only.
        final String qrCode = product instanceof Account ? ((Account) product).getQrCode() : null;
        if (!TextUtils.isEmpty(qrCode)) {
            mQrView = view.findViewById(R.id.qr);
            mQrView.setVisibility(View.VISIBLE);

            // The bitmap is encoded off the main thread at the qr_size dimension in pixels; only
            // setImageBitmap is posted back to the view's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap;
                    try {
                        bitmap = IOUtils.createQr(qrCode, getResources().getDimensionPixelSize(R.dimen.qr_size));
                    } catch (WriterException e) {
                        FakturaApp.crashlytics.recordException(e);
                        e.printStackTrace();
                        return;
                    }
                    // getView() is null once the view has been destroyed, and in that case the
                    // bitmap is dropped.
                    if ((bitmap != null) && (getView() != null)) {
                        isQrCodeCreated = true;

                        getView().post(() -> mQrView.setImageBitmap(bitmap));
                    }
                }
            }).start();
        }
    }

    @Override
    public void setTitle() {
        setTitle(R.string.account_details);
    }


    /**
     * Overload for accounts: resolves bank details by id through BanksHelper and passes a null
     * amount, so no amount row is added.
     */
    private void fullInfo(View v, String name, String number, Currency currency, String ownerOrRecipient, String dateOpen, long bankId) {
        fullInfo(v, name, number, currency, ownerOrRecipient, dateOpen, null, BanksHelper.getBankInfo(bankId));
    }

    /**
     * Fills the account_props layout through PropsHelper. With no name, the number becomes an
     * ordinary row; with a name, a header shows the name above "label: number". The label used for
     * ownerOrRecipient depends on the fragment's product type, not on the arguments.
     */
    private void fullInfo(View v, String name, String number, Currency currency, String ownerOrRecipient, String dateOpen, String amount, BankDetails bankDetails) {
        PropsHelper propsHelper = new PropsHelper((LinearLayout) v.findViewById(R.id.account_props), true);
        if (TextUtils.isEmpty(name)) {
            propsHelper.addPropsView(R.string.account_props_number, number);
        } else {
            PropsHelper.setHeader(name, getString(R.string.account_props_number) + ": " + number, v);
        }

        // The amount row appears only for a non-empty amount. For example, "1500.00" is followed
        // by a space and the currency code formatted by SumTextView.formatCode.
        if (!TextUtils.isEmpty(amount)) {
            propsHelper.addPropsView(R.string.account_props_amount, amount + " " + SumTextView.formatCode(currency.getCode(), false));
        }
        propsHelper.addPropsView(R.string.account_props_currency, currency.toString());
        propsHelper.addPropsView(product.getProductType() != 3 ? R.string.account_props_recipient : R.string.account_props_owner, ownerOrRecipient);
        propsHelper.addPropsView(R.string.account_props_opened, dateOpen);

        // Bank rows are added only when bank details were found; otherwise the list ends with the
        // opened date.
        if (bankDetails != null) {
            propsHelper.addPropsView(R.string.account_props_bank, bankDetails.getFullName());
            propsHelper.addPropsView(R.string.account_props_bic, bankDetails.getBic());
            propsHelper.addPropsView(R.string.account_props_ks, bankDetails.getCorrAcc());
            propsHelper.addPropsView(R.string.account_props_inn, bankDetails.getInn());
            propsHelper.addPropsView(R.string.account_props_kpp, bankDetails.getKpp());
        }
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_account_details", null);
    }

    @Override
    public void action() {
        // Writes the bitmap shown in mQrView to the private files directory, turns the file into a
        // shareable Uri and sends it together with mDetali. An IO failure is recorded and shown as
        // a dialog instead.
        File f = new File(getContext().getFilesDir(), QR_CODE_IMG_NAME);

        try {
            FileUtils.recordBitmapToFile(((BitmapDrawable) mQrView.getDrawable()).getBitmap(), f);
            Uri uri = ActionUtils.getUriForFile(getContext(), f);
            ActionUtils.sendTextAndImage(getActivity(), mDetali, uri, R.string.account_details);
        } catch (IOException e) {
            FakturaApp.crashlytics.recordException(e);
            e.printStackTrace();
            showSimpleDialog(R.string.server_error_code_1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Anything other than a granted first result for REQUEST_PERMISSION, including other
        // request codes, shows the permission-denied dialog.
        if (requestCode == PermissionUtils.REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            action();
        } else {
            showSimpleDialog(getDeniedText());
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showSimpleDialog(int message) {
        SimpleDialogFragment.createBuilder(this)
                .setMessage(message)
                .setNegativeButtonText(0)
                .show();
    }

    @Override
    public int getDeniedText() {
        return R.string.need_permision_write_storage;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public String getPermission() {
        // The permission that PermissionUtils is given for the image-share path before action()
        // runs.
        return Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    /**
     * Implemented by both Account and Recipient, as the assignments in onCreateView show;
     * getDetails supplies the text that gets shared.
     */
    public interface DetailInterface {
        String getDetails(Context context);
    }
}
