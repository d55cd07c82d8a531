/*
 * Lets the user edit the payee name and phone of an existing transfer, identified by a PFM
 * operation id, and passes the resulting state back to the screen that opened it. newInstance
 * packs the id and the current DpTransferState into the arguments. requestData unpacks them, so
 * createForm, which builds a prefilled two-field form, depends on it having run. createRequest
 * reads both controls, and ChangePaymentListener hands the returned state to the target before the
 * base confirmation handling.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.ConfirmationRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.DpStateRequest;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.DpTransferState;
import ru.taltavia.faktura.multibank.model.forms.ForeignPhoneControl;
import ru.taltavia.faktura.multibank.model.forms.ValidateControl;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class ChangeTransferDpFragment extends FormFragment {
    private ValidateControl nameView;
    private ValidateControl phoneView;
    private DpTransferState state;
    /**
     * Zero means no operation: requestData sets it when arguments are absent, and createForm then
     * refuses to build the form.
     */
    private long pfmOperationId;
    public static final String OP_ID = "pfm_id";
    public static final String DP_STATE = "dp_st";

    /**
     * Инициализирует новый экземпляр фрагмента с параметрами.
     *
     * @param operationId id операции ПФМ
     * @param state       текущие параметры операции
     * @param target      фрагмент для возвращения из данного фрагмента
     * @return новый экземпляр {@link ChangeTransferDpFragment}
     */
    public static Fragment newInstance(long operationId, DpTransferState state,
                                       PfmOperationDetailFragment target) {
        Fragment fragment = new ChangeTransferDpFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(OP_ID, operationId);
        bundle.putParcelable(DP_STATE, state);
        fragment.setArguments(bundle);
        // This target is what ChangePaymentListener later looks up to push the updated
        // DpTransferState back.
        fragment.setTargetFragment(target, 42);
        return fragment;
    }

    @Override
    protected void requestData(Bundle bdl) {
        Bundle bundle = getArguments();
        pfmOperationId = bundle == null ? 0 : bundle.getLong(OP_ID);
        // state may stay null; createForm then passes null to the prefill helpers instead of the
        // saved name and phone.
        state = bundle == null ? null : bundle.getParcelable(DP_STATE);
    }

    @Override
    protected void createForm() throws NoValidFormException {
        if (pfmOperationId == 0) {
            throw new NoValidFormException(getString(R.string.product_info_update_failed));
        }

        nameView = formLayout.addTextbox(TransferDpFragment.getPayeeFio(getContext(),
                state == null ? null : state.getPayeeName()));
        // The phone field is a ForeignPhoneControl instead of a plain textbox, and it is bound to
        // this fragment before being added to the layout.
        phoneView = new ForeignPhoneControl(getContext());
        phoneView.setFragment(this);
        formLayout.addControl(phoneView, TransferDpFragment.getPhoneField(getContext(),
                state == null ? null : state.getPayeePhoneNumber()));

        viewsState.setBtnText(R.string.edit_transfer_btn);
    }

    @Override
    public void setTitle() {
        setTitle(R.string.edit_transfer_details);
    }

    @Override
    protected Request createRequest() {
        // Values are read when the request is built, so whatever the user typed over the prefilled
        // name and phone is what gets sent.
        return DpStateRequest.change(pfmOperationId, nameView.getValue(), phoneView.getValue());
    }

    @Override
    public String getConfirmMessage() {
        return getString(R.string.translation_successfully_edited);
    }

    @Override
    protected RequestListener getVerifyListener() {
        return new ChangePaymentListener(this);
    }

    protected static class ChangePaymentListener extends ConfirmationRequestListener {

        ChangePaymentListener(DataDroidFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            Fragment target = fragment.getTargetFragment();
            if (target instanceof PfmOperationDetailFragment) {
                ((PfmOperationDetailFragment) target).setStatesDp(bundle.<DpTransferState>getParcelable("json/getDpTransferState"));
            }
            super.setBundle(bundle);
        }
    }
}
