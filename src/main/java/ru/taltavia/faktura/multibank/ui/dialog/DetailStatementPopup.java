/*
 * Builds a details dialog for one statement entry. Date, signed amount, payer, payee and
 * description are shown for every entry. When the entry is an Operation, the dialog may add a card
 * row and a bonus row tinted with the selected bank's loyalty colours. It may also add a
 * compensation button that opens CompensationFragment with the account currency passed to
 * newInstance. Everything is read from the arguments that newInstance stores.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.model.Operation;
import ru.taltavia.faktura.multibank.model.PfmMotion;
import ru.taltavia.faktura.multibank.ui.PropsHelper;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.fragment.CompensationFragment;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class DetailStatementPopup extends DialogFragment {
    private static final String DETAIL_OPERATION_KEY = "detail_operation_key";
    private static final String ACCOUNT_CURRENCY_KEY = "acccurkey";

    public static DialogFragment newInstance(PfmMotion operation, Currency currency) {
        DialogFragment popup = new DetailStatementPopup();
        Bundle args = new Bundle();
        args.putParcelable(DETAIL_OPERATION_KEY, operation);
        args.putParcelable(ACCOUNT_CURRENCY_KEY, currency);
        popup.setArguments(args);
        return popup;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final PfmMotion operation = args.getParcelable(DETAIL_OPERATION_KEY);

        final Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams")
        View layout = android.view.View.inflate(context, R.layout.fragment_detail, null);
        PropsHelper propsHelper = new PropsHelper((LinearLayout) layout.findViewById(R.id.card_props), true);

        propsHelper.addPropsView(R.string.detail_data, operation.getDate());
        if (operation.getAmount() != null) {
            // The sign picks the label: a positive amount is a credit, while zero or a negative
            // amount is a debit. Example: -500 is shown as debiting, and so is 0.
            int debitCreditId = operation.getAmount().doubleValue() > 0 ? R.string.detail_amount_crediting : R.string.detail_amount_debiting;
            propsHelper.addDetailSum(debitCreditId, operation.getAmount(), operation.getCurrency());
        }
        propsHelper.addPropsView(R.string.detail_payer, operation.getPayer());
        propsHelper.addPropsView(R.string.detail_payee, operation.getPayee());
        // The full detail text is used when it is non-empty; otherwise the short detail is used.
        // Either one is trimmed.
        final String detail = !TextUtils.isEmpty(operation.getDetail()) ? operation.getDetail().trim() : operation.getShortDetail().trim();
        propsHelper.addPropsView(R.string.detail_operation, detail);
        // если это Операция, а не перевод
        if (operation instanceof Operation) {
            Operation op = (Operation) operation;
            if (!TextUtils.isEmpty(op.getCardNum())) {
                // The card row is added only when a card number exists. For a contactless (hce)
                // operation, the number is replaced by the contactless-payment text.
                propsHelper.addPropsView(R.string.detail_card, op.hce() ? getString(R.string.contactless_payment) : op.getCardNum());
            }

            // Loyalty settings are looked up for the currently selected bank, so the same
            // operation can show bonuses under one bank and not another.
            final LoyaltySettings loyaltySettings = op.getLoyaltySettings(BanksHelper.getSelectedBankId());
            // Операция с бонусами
            if (loyaltySettings != null && op.getBonusAmount() != null) {
                final int color;
                // The icon colour is the active colour when the bonus is available and the
                // inactive colour otherwise.
                if (op.isBonusAvailable()) {
                    color = loyaltySettings.getActiveColor(context);
                } else {
                    color = loyaltySettings.getInactiveColor(context);
                }
                // добавлятем блок с бонусами
                final ImageView bonusIco = propsHelper.addBonusSum(R.string.detail_mini_future_points, op.getBonusAmount(), color);
                // если удалось добавить бонусы
                if (bonusIco != null) {
                    // красим иконку
                    bonusIco.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    // просим залить картинку
                    ImageWorker.loadLoyaltyIcon(null, loyaltySettings.getListIcon(), bonusIco);
                }
            }
            // TODO отображение, когда пополнение завершено
            if (loyaltySettings != null && op.isBonusCashbackAvailable()) {
                // The compensation action uses the negative button slot and appears only when the
                // bank has loyalty settings and cashback is available. The click casts the host to
                // BaseActivity.
                builder.setNegativeButton(R.string.operation_compensate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BaseActivity) getActivity()).innerClick(CompensationFragment.newInstance(op, (Currency) args.getParcelable(ACCOUNT_CURRENCY_KEY)), null);
                    }
                });
            }
        }
        builder.setView(layout);
        // Close has no listener, so it just dismisses the dialog.
        builder.setPositiveButton(R.string.close, null);

        return builder.create();
    }
}
