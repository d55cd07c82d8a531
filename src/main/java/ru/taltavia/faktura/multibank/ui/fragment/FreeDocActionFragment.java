/*
 * Loads a free-form document form from the server, shows it, and sends the filled-in values back.
 * One of the two factory methods stores the document id and title in the arguments, along with
 * either an offer id or a bank id with an optional abs id. On first start a form request is sent,
 * and its listener stores the parsed form and runs checkForm. That check waits for the accounts
 * helper when the form has account fields. The form survives recreation through saved state, and
 * city changes fetch branch lists for the argument bank or else the selected bank.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.FreeDocFormRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetCityFilialsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SendFreeDocRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Item;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.multibank.model.forms.FreeDocForm;
import ru.taltavia.faktura.multibank.model.forms.FreeDocFormLayout;
import ru.taltavia.faktura.multibank.model.forms.SelectDepartmentControl;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.network.request.Request;

public class FreeDocActionFragment extends FormFragment implements
        AccountsRequestHelper.Host, SelectDepartmentControl.GetDepartments, BackInterface {

    /**
     * Used for answering an offer. No bank id is stored here, so getBankId returns null and
     * cityChanged falls back to the selected bank.
     */
    public static FreeDocActionFragment newInstance(Item doc, long offerId) {
        FreeDocActionFragment fragment = new FreeDocActionFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(DOC_ID, doc.getId());
        bundle.putString(FORM_NAME, doc.getName());
        bundle.putLong(OFFER_ID_FOR_ANSWER, offerId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * absId is stored only when it is non-null, so getAbsId can still return null. one_prod later
     * picks the back step count.
     */
    public static FreeDocActionFragment newInstance(long docId, String formName,
                                             long bankId, @Nullable Long absId
            , boolean one_prod
    ) {
        FreeDocActionFragment fragment = new FreeDocActionFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(DOC_ID, docId);
        bundle.putString(FORM_NAME, formName);
        bundle.putLong(BANK_ID_FOR_ANSWER, bankId);
        if (absId != null)
            bundle.putLong(ABS_ID_FOR_ANSWER, absId);
        bundle.putBoolean("opk_one_prod", one_prod);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Neither factory puts IS_PHOTO_DOC, so for their arguments Bundle.getBoolean returns its
     * default of false.
     */
    private boolean photoDoc(Bundle bundle) {
        return bundle.getBoolean(IS_PHOTO_DOC);
    }

    protected static final String
            DOC_ID = "doc_id_key",
            FORM_NAME = "form_name_for_fragment_key",
            BANK_ID_FOR_ANSWER = "bank_id_for_answer",
            OFFER_ID_FOR_ANSWER = "offer_id_for_answer",
            IS_PHOTO_DOC = "is_photo_doc_sovkom";
    private static final String ABS_ID_FOR_ANSWER = "abs_id_for_answer";

    private String getFormName() {
        return getArguments().getString(FORM_NAME);
    }

    private long getDocId(Bundle bundle) {
        return bundle.getLong(DOC_ID);
    }

    /**
     * The containsKey check makes an absent key come back as null instead of Bundle's default of
     * 0, so a missing id reaches the request as null.
     */
    private Long getOfferId(Bundle bundle) {
        return bundle.containsKey(OFFER_ID_FOR_ANSWER) ?
                bundle.getLong(OFFER_ID_FOR_ANSWER) : null;
    }

    private Long getBankId(Bundle bundle) {
        return bundle.containsKey(BANK_ID_FOR_ANSWER) ?
                bundle.getLong(BANK_ID_FOR_ANSWER) : null;
    }

    private Long getAbsId(Bundle bundle) {
        return bundle.containsKey(ABS_ID_FOR_ANSWER) ?
                bundle.getLong(ABS_ID_FOR_ANSWER) : null;
    }

    protected FreeDocForm freeDocForm;
    protected AccountsRequestHelper accountsRequestHelper;

    @Override
    protected void requestData(Bundle savedInstanceState) {
        viewsState.setBtnText(R.string.free_doc_send);
        // The helper is created before the form check so that checkForm and
        // getAccountsRequestHelper find it. It also receives the saved state.
        accountsRequestHelper = new AccountsRequestHelper(this, savedInstanceState);
        // The assignment inside the condition restores the saved form. A request is sent only when
        // there is no saved state or that state holds no form.
        if (savedInstanceState == null ||
                (freeDocForm = savedInstanceState.getParcelable("saved_bundle_data")) == null)  {
            sendRequest(new FreeDocFormRequest(getDocId(getArguments())).addListener(new FormRequestListener(this)));
        }
    }

    @Override
    protected boolean checkForm() {
        // The base check runs when no form is loaded yet, when the form has no account fields, or
        // when checkAccounts returns true. Otherwise it returns false, and accountsLoaded runs it
        // again later.
        if (freeDocForm == null || !freeDocForm.containsAccountsFields() || accountsRequestHelper.checkAccounts()) {
            return super.checkForm();
        }
        return false;
    }

    /**
     * Casts formLayout, so the base layout must be a FreeDocFormLayout. Passing this gives the
     * controls their host callbacks.
     */
    @Override
    protected void createForm() {
        ((FreeDocFormLayout) formLayout).createForm(this.freeDocForm, this);
    }

    @Override
    public void setTitle() {
        setTitle(getFormName());
    }

    @Override
    protected Request createRequest() {
        // The arguments are read at send time. Absent offer, bank and abs ids go to the request as
        // null.
        final Bundle arguments = getArguments();
        return new SendFreeDocRequest(photoDoc(arguments), getOfferId(arguments),
                getDocId(arguments), getBankId(arguments),
                getAbsId(arguments), formLayout
        );
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key the listener reads from the response, so requestData can restore the
        // form without a new request.
        outState.putParcelable("saved_bundle_data", this.freeDocForm);
    }

    /**
     * A static nested class that reaches the fragment through the base listener's fragment field.
     */
    protected static class FormRequestListener
            extends InsteadOfContentRequestListener<FreeDocActionFragment> {

        FormRequestListener(FreeDocActionFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle answer) {
            fragment.freeDocForm = answer.getParcelable("saved_bundle_data");
            fragment.checkForm();
        }
    }

    // для загрузки счетов
    @Override
    public void accountsLoaded(int errorMsgId) {
        // Reruns the check after accounts arrive, whatever errorMsgId holds.
        checkForm();
    }

    @Override
    public AccountsRequestHelper getAccountsRequestHelper() {
        return accountsRequestHelper;
    }

    @Override
    public void cityChanged(String cityId, int key) {
        // For example, when the offer factory opened the fragment, this is null and BanksHelper's
        // selected bank id is used.
        Long bankIdForCityFiliales = getBankId(getArguments());
        // The key goes to the listener so the branch list returns to the control that asked for
        // it.
        sendRequest(GetCityFilialsRequest.forCash(bankIdForCityFiliales != null ? bankIdForCityFiliales
                        : BanksHelper.getSelectedBankId(), cityId)
                .addListener(new GetCityFilialsRequest.GetDepartmentsListener(this, key))
        );
    }

    @Override
    public boolean customBackBehaviour() {
        return oneProductBackBehaviour();
    }

    @Override
    public int getBackStepCountAfterConfirm() {
        Bundle args = getArguments();
        // Returns 1 when opk_one_prod is true, and 2 when it is false or the arguments are
        // missing.
        return args != null && args.getBoolean("opk_one_prod") ? 1 : 2;
    }
}
