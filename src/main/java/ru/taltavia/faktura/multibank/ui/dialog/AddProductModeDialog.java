/*
 * Decides which add-product options the selected bank's settings allow and either shows them as an
 * animated menu or skips the menu entirely. enableAddProduct is the single source for that
 * decision: newAddProductFragment calls it without a view just to count options, and onCreateView
 * calls it with the layout to reveal and wire the enabled buttons. A button click is mapped by
 * getNextFragment to a product fragment that replaces this one, and whether the ipoteka button was
 * chosen is stored in an IpotekaViewModel scoped to the activity.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.ProductsInfo;
import ru.taltavia.faktura.multibank.model.creditvariants.IpotekaViewModel;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.ui.fragment.AccountProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.AnimatedFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CardIssueProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CreditProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.DepositProductsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.card_webview.CardWebViewFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class AddProductModeDialog extends AnimatedFragment implements View.OnClickListener {
    /**
     * Action view of the plus-to-close menu item, kept so that onClose can rotate it back; null
     * when the item or its action view is missing.
     */
    private View menuView;
    /**
     * Shared with the other fragments of the same activity, because onCreateView obtains it with
     * the activity as owner.
     */
    private IpotekaViewModel ipotekaViewModel;

    /**
     * Проверка активны ли пункты создания продукта и включение их активности
     *
     * @param view     - разметка с кнопками
     * @param listener - слушатель нажатий на кнопки
     * @return массив int[], в ячейки которого записаны значения: стр. [0] - кол-во активных кнопок,
     * стр. [1] - id последней активной кнопки
     */
    public static int[] enableAddProduct(ProductsInfo.TypeMode type, View view, View.OnClickListener listener) {
        // With no selected bank settings nothing is counted or shown, and the result is {0, 0}.
        BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
        int[] result = new int[]{0, 0};
        if (bankSettings == null) {
            return result;
        }

        // Ipoteka is counted in every type mode, but only on API 21 and above.
        if (bankSettings.isOpenIpotekaEnabled() && Build.VERSION.SDK_INT >= 21) {
            // A null view means the method only counts options; buttons are touched only when a
            // view is given.
            View ipotecaButton = view == null ? null : view.findViewById(R.id.open_ipoteka);
            result[0]++;
            result[1] = R.id.open_ipoteka;
            if (ipotecaButton != null) {
                ipotecaButton.setVisibility(View.VISIBLE);
                ipotecaButton.setOnClickListener(listener);
            }
        }

        if (type == ProductsInfo.TypeMode.ALL || type == ProductsInfo.TypeMode.LOANS) {
            View creditButton = view == null ? null : view.findViewById(R.id.open_credit);
            BankSettings selectedBankSettings = BanksHelper.getSelectedBankSettings();
            boolean externalCreditForm = selectedBankSettings != null && BankSettings.CreditFormMode.EXTERNAL == selectedBankSettings.getCreditFormMode();
            // An external credit form also needs API 21; the internal form is offered on any
            // version.
            if (bankSettings.isOpenCreditEnabled() && (!externalCreditForm || Build.VERSION.SDK_INT >= 21)) {
                result[0]++;
                result[1] = R.id.open_credit;
                if (creditButton != null) {
                    creditButton.setVisibility(View.VISIBLE);
                    creditButton.setOnClickListener(listener);
                }
            }
        }

        // Card issue, adding a card through MPI settings and opening an account all belong to the
        // ACCOUNTS mode.
        if (type == ProductsInfo.TypeMode.ALL || type == ProductsInfo.TypeMode.ACCOUNTS) {
            View issueCardButton = view == null ? null : view.findViewById(R.id.card_issue);
            if (bankSettings.isCardIssueEnabled()) {
                result[0]++;
                result[1] = R.id.card_issue;
                if (issueCardButton != null) {
                    issueCardButton.setVisibility(View.VISIBLE);
                    issueCardButton.setOnClickListener(listener);
                }
            }

            View addCardButton = view == null ? null : view.findViewById(R.id.add_card);
            if (bankSettings.isEnableMpiSettings()) {
                result[0]++;
                result[1] = R.id.add_card;
                if (addCardButton != null) {
                    addCardButton.setVisibility(View.VISIBLE);
                    addCardButton.setOnClickListener(listener);
                }
            }

            View openAccountButton = view == null ? null : view.findViewById(R.id.open_account);
            if (bankSettings.isOpenAccountEnabled()) {
                result[0]++;
                result[1] = R.id.open_account;
                if (openAccountButton != null) {
                    openAccountButton.setVisibility(View.VISIBLE);
                    openAccountButton.setOnClickListener(listener);
                }
            }
        }

        if (type == ProductsInfo.TypeMode.ALL || type == ProductsInfo.TypeMode.DEPOSITS) {
            View depositButton = view == null ? null : view.findViewById(R.id.open_deposit);
            if (bankSettings.isOpenDepositEnabled()) {
                result[0]++;
                // The checks run in a fixed order (ipoteka, credit, card issue, add card, account,
                // deposit), so result[1] holds the last enabled option; with only credit and
                // deposit enabled in ALL mode, the result is {2, R.id.open_deposit}.
                result[1] = R.id.open_deposit;
                if (depositButton != null) {
                    depositButton.setVisibility(View.VISIBLE);
                    depositButton.setOnClickListener(listener);
                }
            }
        }
        return result;
    }

    public static Fragment newAddProductFragment(View view) {
        // Options are counted without a view: exactly one option leads straight to its product
        // screen, several open this menu, and none returns null.
        int[] enable = enableAddProduct(ProductsInfo.TypeMode.ALL, null, null);
        Fragment fragment = null;
        if (enable[0] == 1) {
            fragment = getNextFragment(enable[1]);
        } else if (enable[0] > 1) {
            fragment = new AddProductModeDialog();

            // Arguments are generated from the given view only on API 21 and above.
            if (view != null && Build.VERSION.SDK_INT >= 21) {
                ((AddProductModeDialog) fragment).generateArgs(view);
            }
        }
        return fragment;
    }

    /**
     * Maps a button id to the fragment that opens that product; an unknown id gives null.
     */
    public static Fragment getNextFragment(int id) {
        Fragment fragment = null;

        switch (id) {
            case R.id.add_card:
                BankSettings selectedBankSettings = BanksHelper.getSelectedBankSettings();
                // Without selected bank settings no card fragment is created.
                if (selectedBankSettings != null) {
                    fragment = CardWebViewFragment.newInstance(selectedBankSettings.getMpiSettings());
                }
                break;
            case R.id.open_credit:
            case R.id.open_ipoteka: {
                // Reuses the variable declared under the add_card label, which stays in scope
                // across the whole switch block.
                selectedBankSettings = BanksHelper.getSelectedBankSettings();
                boolean externalCreditForm = selectedBankSettings != null && BankSettings.CreditFormMode.EXTERNAL == selectedBankSettings.getCreditFormMode();
                // The isExpress build gets no credit or ipoteka fragment, so the click leads
                // nowhere.
                if (FakturaApp.isExpress()) {
                    break;
                }
                // Here both ids give the same fragment; the difference between them is recorded in
                // IpotekaViewModel by onClick.
                if (externalCreditForm) {
                    fragment = CreditProductsFragment.newInstanceUrl();
                } else {
                    fragment = new CreditProductsFragment();
                }
                break;
            }
            case R.id.open_account:
                fragment = new AccountProductsFragment();
                break;

            case R.id.card_issue:
                fragment = new CardIssueProductsFragment();
                break;

            case R.id.open_deposit:
                fragment = DepositProductsFragment.newFragmentForOpenDeposit();
                break;
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ipotekaViewModel = ViewModelProviders.of(getActivity()).get(IpotekaViewModel.class);
        View view = inflater.inflate(R.layout.dialog_product_mode, container, false);
        view.findViewById(R.id.space).setOnClickListener(this);
        // Shows and wires only the enabled buttons; tapping the empty space closes the menu.
        enableAddProduct(ProductsInfo.TypeMode.ALL, view, this);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the host's menu with the single plus-to-close item while this fragment is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.menu_plus_to_close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.plus_to_close);
        menuView = item == null ? null : item.getActionView();
        if (menuView != null) {
            Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
            // fillAfter keeps the icon at its rotated end state until onClose rotates it back.
            rotate.setFillAfter(true);
            menuView.startAnimation(rotate);
            menuView.setOnClickListener(this);
        }
    }

    @Override
    public void onOpen() {
        onOpenCircularRevealAnimation();
    }

    @Override
    public void onClose() {
        if (menuView != null) {
            Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_back);
            rotate.setFillAfter(true);
            menuView.startAnimation(rotate);
        }
        onCloseCircularRevealAnimation();
    }

    @Override
    public long getAnimTime() {
        // Matches the medium system animation time that AnimUtils uses.
        return AnimUtils.MEDIUM_DURATION;
    }

    @Override
    public void onClick(View view) {
        // This runs for every click, so any button other than ipoteka, including close, resets the
        // flag to false.
        setOpenIpotekaEnabled(view.getId());
        // The clicked view stays disabled, so a second tap cannot start another transition.
        view.setEnabled(false);
        if (view.getId() == R.id.space || view.getId() == R.id.plus_to_close) {
            onBackPressed();
        } else {
            Fragment fragment = getNextFragment(view.getId());
            if (fragment != null) {
                replaceLastFragment(fragment);
            }
        }
    }

    private void setOpenIpotekaEnabled(int id) {
        boolean openIpoteka = id == R.id.open_ipoteka;
        ipotekaViewModel.setOpenIpotekaEnabled(openIpoteka);
    }

    @Override
    protected boolean showTitleOnViewCreated() {
        return false;
    }

}
