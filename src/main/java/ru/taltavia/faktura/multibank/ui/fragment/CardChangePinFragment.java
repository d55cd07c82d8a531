package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.InputType;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.SearchCardHost;
import ru.taltavia.faktura.multibank.api.datadroid.listener.SearchCardInAccountsListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.CardChangePinRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFinancesRequest;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

/**
 * Смена ПИН-кода карты. Карта ищется среди счетов по номеру счёта и последним цифрам карты,
 * без них - первая карта, у которой можно сменить ПИН-код.
 */
public class CardChangePinFragment extends FormFragment implements SearchCardHost {
    private static final int PIN_LENGTH = 4;

    private Card card;
    private TextboxControl pin;
    private TextboxControl pinRepeat;

    /**
     * @param account номер счёта или {@link SearchCardInAccountsListener#WITHOUT_DATA}
     * @param panTail последние цифры карты или {@link SearchCardInAccountsListener#WITHOUT_DATA}
     */
    public static CardChangePinFragment newInstance(String account, String panTail) {
        CardChangePinFragment fragment = new CardChangePinFragment();
        Bundle args = new Bundle();
        args.putString("account_number", account);
        args.putString("panTail", panTail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void requestData(Bundle savedInstanceState) {
        if (card == null) {
            sendRequest(GetFinancesRequest.newAccountsRequest().addListener(new SearchCardInAccountsListener(this)));
        }
    }

    @Override
    public String getAccountNumber() {
        return getArguments().getString("account_number", "");
    }

    @Override
    public String getPanTail() {
        return getArguments().getString("panTail", "");
    }

    @Override
    public void endSearchCard(Card card) {
        if (card == null) {
            innerClick(new FinancesFragment());
        } else {
            this.card = card;
            checkForm();
        }
    }

    @Override
    protected void createForm() throws NoValidFormException {
        if (card == null || !card.isChangePinEnabled()) {
            throw new NoValidFormException(getString(R.string.card_change_pin_not_available));
        }
        formLayout.addLabelControl(R.string.card, card.getNumber());
        pin = addPinField(R.string.card_new_pin);
        pinRepeat = addPinField(R.string.card_new_pin_repeat);
        viewsState.setBtnText(R.string.card_change_pin);
    }

    private TextboxControl addPinField(int nameRes) {
        Field field = Field.newTextbox(nameRes, null, false, true, true);
        field.addValidator(Validator.minLength(PIN_LENGTH));
        field.addValidator(Validator.maxLength(PIN_LENGTH));
        TextboxControl control = formLayout.addTextbox(field);
        control.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return control;
    }

    @Override
    protected boolean validate() {
        if (!super.validate()) {
            return false;
        }
        if (!pin.getValue().equals(pinRepeat.getValue())) {
            pinRepeat.showError(getString(R.string.card_pins_do_not_match));
            return false;
        }
        return true;
    }

    @Override
    protected Request createRequest() {
        return new CardChangePinRequest(card.getProductId(), pin.getValue());
    }

    @Override
    public void setTitle() {
        setTitle(R.string.card_change_pin);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_card_change_pin", null);
    }
}
