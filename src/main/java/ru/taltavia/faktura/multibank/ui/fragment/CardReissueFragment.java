/*
 * Loads a card reissue form from the server and builds only the inputs it allows: a reason
 * combobox with an optional clarification textbox, a delivery branch, and a block-current-card
 * checkbox. Submitting sends CardReissueRequest.action with whichever of these values exist. When
 * opened through newInstance, the fragment first loads accounts and searches them for the card by
 * account number and pan tail; endSearchCard then either leaves for the finances screen or
 * requests the form. Otherwise the card comes from the arguments. The form survives recreation
 * through saved state, except in deep-link mode, which always requests again.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.SearchCardHost;
import ru.taltavia.faktura.multibank.api.datadroid.listener.SearchCardInAccountsListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CardReissueRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFinancesRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.CardReissueForm;
import ru.taltavia.faktura.multibank.model.Reason;
import ru.taltavia.faktura.multibank.model.forms.AccountsControl;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.SearchByItemsControl;
import ru.taltavia.faktura.multibank.model.forms.SelectItem;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuHelper;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

public class CardReissueFragment extends FormFragment implements Callable, SearchCardHost {
    private CardReissueForm form;
    private Card card;
    /**
     * Reason combobox filled from the reasons of the form.
     */
    private ValidateControl reason;
    /**
     * Shown only when the selected reason needs clarification; createRequest sends its value only
     * while it is visible.
     */
    private ValidateControl reasonComment;
    private SearchByItemsControl branch;
    private ValidateControl blockCurrentCard;

    /**
     * True only for instances made by newInstance, which puts is_deeplink into the arguments.
     */
    private boolean isDeepLink = false;

    /**
     * Account number and pan tail are read back by getAccountNumber and getPanTail when the card
     * search runs.
     */
    public static CardReissueFragment newInstance(String account, String panTail) {
        CardReissueFragment cardReissueFragment = new CardReissueFragment();
        Bundle data = new Bundle();
        data.putString("account_number", account);
        data.putString("panTail", panTail);
        data.putBoolean("is_deeplink", true);
        cardReissueFragment.setArguments(data);
        return cardReissueFragment;
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {
        Bundle args = getArguments();
        isDeepLink = args.getBoolean("is_deeplink", false);
        // A request is sent when there is no saved state, when the fragment is a deep link, or
        // when the saved state has no form; the assignment inside the condition restores the form
        // otherwise. For example, on rotation with a saved form and no deep link, only the card is
        // read from the arguments.
        if (savedInstanceState == null || isDeepLink || (form = savedInstanceState.getParcelable("saved_bundle_data")) == null) {
            if (args.getBoolean("is_deeplink", false)) {
                sendRequest(GetFinancesRequest.newAccountsRequest().addListener(new SearchCardInAccountsListener(this)));
            } else {
                sendReissueRequest(CardDetailFragment.getCard(args));

            }
        } else {
            card = CardDetailFragment.getCard(args);
        }
    }

    /**
     * Stores the card before requesting, because createForm and createRequest read it once the
     * form arrives.
     */
    private void sendReissueRequest(Card card) {
        this.card = card;
        sendRequest(CardReissueRequest.requestForm(this.card.getProductId())
                .addListener(new FormRequestListener(this)));
    }

    @Override
    public void endSearchCard(Card card) {
        // Null means the search found no matching card, so the user is sent to FinancesFragment
        // instead of the form.
        if (card == null) {
            innerClick(new FinancesFragment());
        } else {
            sendReissueRequest(card);
        }
    }

    @Override
    public String getAccountNumber() {
        Bundle arguments = getArguments();
        return arguments != null ? arguments.getString("account_number", "") : "";
    }

    @Override
    public String getPanTail() {
        Bundle arguments = getArguments();
        return arguments != null ? arguments.getString("panTail", "") : "";
    }

    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {
        // With no form from the server, the user is told to contact the bank instead of seeing
        // inputs.
        if (form == null) throw new NoValidFormException(getString(R.string.to_reissue_card_contact_your_bank));

        // The reason controls exist only when the form lists reasons; otherwise reason and
        // reasonComment stay null, which createRequest allows for.
        if (form.getReasons() != null && !form.getReasons().isEmpty()) {
            List<SelectItem> items = new ArrayList<>(form.getReasons().size());
            for (Reason reason : form.getReasons()) {
                items.add(new SelectItem(reason.getId(), reason.getName()));
            }

            Field field = Field.newCombobox(null, R.string.card_reissue_indicate_reason, items, true, null);
            reason = formLayout.addCombobox(field);

            field = Field.newTextbox(null, R.string.card_reissue_specify_reason, R.string.empty, null, false, false, true);
            field.addValidator(ValidatorUtils.getNamePatternValidator(getContext()));
            reasonComment = formLayout.addTextbox(field);

            // The callback is set after reasonComment exists, because methodToPass changes its
            // visibility.
            reason.setCallable(this);
        }

        if (form.getBranches() != null && !form.getBranches().isEmpty()) {
            branch = new SearchByItemsControl(getContext());
            Field field = Field.newCombobox(R.string.card_reissue_deliver_branch, null, true, null);
            formLayout.addAllOptions(branch, field, this);
            branch.setItems(form.getBranches());
        }

        if (form.isAbilityBlockedCard()) {
            Field field = Field.newCheckbox(null, getString(R.string.block_current_card), false, false);
            blockCurrentCard = formLayout.addCheckbox(field, this);
        }

        viewsState.setBtnText(R.string.card_reissue);

        // In deep-link mode, shows the found card in the account field as read-only, since the
        // user did not choose it.
        if (isDeepLink) {
            AccountsControl account = getView().findViewById(R.id.account_from_pay_form);
            account.setVisibility(View.VISIBLE);
            account.setChosenProduct(card);
            account.setReadOnly(true);
        }

    }

    @Override
    protected void onFormCreated() {
        UiUtils.setInfoBlock(form != null ? form.getInfoBlock() : null, (ScrollView) viewsState.getContent().findViewById(R.id.scroll));
    }

    @Override
    public void setTitle() {
        setTitle(R.string.card_reissue_title);
    }

    @Override
    public void methodToPass() {
        // Maps the selected value back to a Reason. If no reason is chosen, or the reason does not
        // need clarification, the comment box is hidden and its text is left out of the request.
        Reason reason = form.getReason(this.reason.getValue());
        reasonComment.setVisibility(reason != null && reason.isNeedClarify() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Request createRequest() {
        String productId = card.getProductId();
        // Each optional control that was never created contributes null to the request.
        String reason = this.reason != null ? this.reason.getValue() : null;
        String reasonComment = this.reasonComment != null && this.reasonComment.getVisibility() == View.VISIBLE ? this.reasonComment.getValue() : null;
        String branch = this.branch != null ? this.branch.getValue() : null;
        String blockCurrentCard = this.blockCurrentCard != null ? this.blockCurrentCard.getValue() : null;
        return CardReissueRequest.action(productId, reason, reasonComment, branch, blockCurrentCard);
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.application_complete,
                getString(R.string.application_complete_go_to));
    }

    @Override
    public String getClickableSpanText() {
        // The link text appears only when the drawer has a documents item, and onSpanClick opens
        // that item.
        return DrawerMenuHelper.DOCS_ORDER > 0 ?
                getString(R.string.application_complete_go_to) : null;
    }

    @Override
    public void onSpanClick() {
        final DrawerMenuLayout drawerLayout = getDrawerMenu();
        if (drawerLayout != null) {
            drawerLayout.setSelectedItem(DrawerMenuHelper.DOCS_ORDER);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The form may be null here; requestData then treats the restore as having no form and
        // requests it again.
        outState.putParcelable("saved_bundle_data", form);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_card_reissue", null);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_pay_form;
    }

    /**
     * Stores the form from the response bundle and calls checkForm to build the inputs.
     */
    protected static class FormRequestListener extends InsteadOfContentRequestListener<CardReissueFragment> {

        FormRequestListener(CardReissueFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.form = bundle.getParcelable("json/cardReissueForm");
            fragment.checkForm();
        }
    }
}
