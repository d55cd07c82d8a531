/*
 * Builds an AlertDialog with a list of products and hands the user's choice back to a custom view
 * in the target fragment. The target request code doubles as the id of that view, which
 * getAccountsControl looks up in the target fragment's layout each time it is needed. Every way of
 * choosing, whether a product click, an add-new click or a title click, passes its result to that
 * view if it is found, then dismisses the dialog.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.PayProduct;
import ru.taltavia.faktura.multibank.model.PayProductsList;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.ui.adapter.AccountsSpinnerAdapter;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Диалоговое окно для выбора продукта из списка {@link PayProductsList}.<br/>
 * Выбранный продукт передаётся в {@link AccountsControl} целевого фрагмента,
 * найденный по коду запроса.
 */
public class AccountsDialog extends DialogFragment implements AccountsSpinnerAdapter.ClickListener, View.OnClickListener {
    /**
     * Argument keys for the Bundle that newInstance builds and onCreateDialog reads back.
     */
    private static final String RELATED_KEY = "related_item_key";
    private static final String ACCOUNTS_ITEMS_KEY = "accounts_item_key";
    private static final String IS_WRITE_OFF = "is_pay_account";
    private static final String IS_REQUIRED = "is_required";
    private static final String IS_FPS = "is_fps";
    private static final String IS_BONUS_CARD = "is_bonus_card";

    public static AccountsDialog newInstance(PayProductsList payProductsList, PayProduct payProduct, boolean isWriteOff, boolean isRequired, boolean isFPS, boolean isBonusCard) {
        AccountsDialog dialog = new AccountsDialog();
        Bundle args = new Bundle();
        args.putParcelable(ACCOUNTS_ITEMS_KEY, payProductsList);
        args.putParcelable(RELATED_KEY, payProduct);
        args.putBoolean(IS_WRITE_OFF, isWriteOff);
        args.putBoolean(IS_REQUIRED, isRequired);
        args.putBoolean(IS_FPS, isFPS);
        args.putBoolean(IS_BONUS_CARD, isBonusCard);
        dialog.setArguments(args);
        return dialog;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_choose, null);
        // In the isAbsolut build the back arrow is shown and simply dismisses the dialog without
        // choosing.
        if (FakturaApp.isAbsolut()) {
            View backArrow = view.findViewById(R.id.chooseDialogBackArrow);
            backArrow.setVisibility(View.VISIBLE);
            backArrow.setOnClickListener(v -> dismiss());
        }
        Bundle args = getArguments();
        TextView title = (TextView) view.findViewById(R.id.chooseDialogTitle);
        // The choice counts as required when the flag is missing; only for an optional choice does
        // tapping the title clear the selection through onClick.
        boolean is_required = args.getBoolean(IS_REQUIRED, true);
        if (!is_required) {
            title.setOnClickListener(this);
        }
        boolean isFps = args.getBoolean(IS_FPS);
        if (isFps) {
            title.setText(getString(R.string.payment_fps_account_hint));
        }
        RecyclerView list = (RecyclerView) view.findViewById(R.id.chooseDialogList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The control is looked up here only to decide whether the adapter hides product logos;
        // when the control is missing, logos are shown.
        final AccountsControl accountsControl = getAccountsControl();
        list.setAdapter(new AccountsSpinnerAdapter(this, (PayProductsList) args.getParcelable(ACCOUNTS_ITEMS_KEY), (PayProduct) args.getParcelable(RELATED_KEY), args.getBoolean(IS_WRITE_OFF), accountsControl != null && accountsControl.isHideAllProductLogo(), args.getBoolean(IS_BONUS_CARD), isFps));
        builder.setView(view);
        Dialog dialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    /**
     * Returns null when there is no target fragment, when its view is gone, or when the view with
     * the request-code id is not an AccountsControl.
     */
    private AccountsControl getAccountsControl() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment.getView() != null) {
            View viewById = targetFragment.getView().findViewById(getTargetRequestCode());
            if (viewById instanceof AccountsControl) {
                return (AccountsControl) viewById;
            }
        }
        return null;
    }

    @Override
    public void onNewProductClick(int prodType) {
        final AccountsControl accountsControl = getAccountsControl();
        if (accountsControl != null) {
            accountsControl.openPageForAddNewProduct(null, prodType);
        }
        dismiss();
    }

    @Override
    public void onProductClick(PayProduct payProduct) {
        final AccountsControl accountsControl = getAccountsControl();
        if (accountsControl != null) {
            accountsControl.setChosenProduct(payProduct);
        }
        dismiss();
    }

    /**
     * Title click for optional choices: sets the chosen product to null, which clears the
     * selection.
     */
    @Override
    public void onClick(View v) {
        final AccountsControl accountsControl = getAccountsControl();
        if (accountsControl != null) {
            accountsControl.setChosenProduct(null);
        }
        dismiss();
    }

}
