/*
 * Shows a form for adding notifications for one service, or editing or deleting an existing
 * subscription, and sends the result to the server. newInstance puts the title, service code and
 * optional subscription into the arguments and makes the list fragment the target. requestData
 * reads them back and, unless a field list was saved in state, sends a form request;
 * FormRequestListener stores the returned fields in form and calls checkForm. createForm adds a
 * name textbox and then lays out those fields, and createRequest sends the name and field values.
 * After a save or delete, ActionRequestListener passes the returned SubscriptionNotifications to
 * the target if it implements ListHost; a null subscription means add mode throughout.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.ConfirmationRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.SetSubscriptionNotificationsRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SubscriptionNotificationsFormRequest;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.datamanager.NoValidFormException;
import ru.taltavia.faktura.multibank.model.Subscription;
import ru.taltavia.faktura.multibank.model.SubscriptionNotifications;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.model.forms.Validator;
import ru.taltavia.faktura.multibank.util.ValidatorUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class SubscriptionFormFragment extends FormFragment {

    /**
     * Implemented by the fragment that opened the form, so it can replace its data with what the
     * server returned after a save or delete.
     */
    public interface ListHost {
        void updateSubscriptions(SubscriptionNotifications data);
    }

    protected static class FormRequestListener extends InsteadOfContentRequestListener<SubscriptionFormFragment> {
        FormRequestListener(SubscriptionFormFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle result) {
            // If the bundle has no list under this key, form becomes null and createForm throws
            // NoValidFormException.
            fragment.form = result.getParcelableArrayList("json/subscriptionNotificationsForm");
            fragment.checkForm();
        }
    }

    protected static class ActionRequestListener extends ConfirmationRequestListener {
        ActionRequestListener(SubscriptionFormFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle result) {
            // The target was set in newInstance; instanceof is false for a null target, so no
            // update is sent then. The list is updated before super.setBundle handles the
            // confirmation.
            if (fragment.getTargetFragment() instanceof ListHost) {
                ((ListHost) fragment.getTargetFragment())
                        .updateSubscriptions(result.<SubscriptionNotifications>getParcelable("json/setSubscriptionNotifications"));
            }
            super.setBundle(result);
        }
    }

    /**
     * Reuses the list update of ActionRequestListener but first puts the delete success text into
     * the bundle under "confirmHtml".
     */
    protected static class DeleteRequestListener extends ActionRequestListener {

        DeleteRequestListener(SubscriptionFormFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle result) {
            if (result != null) {
                result.putString("confirmHtml", fragment.getString(R.string.subscription_success_delete));
            }
            super.setBundle(result);
        }
    }

    /**
     * Argument keys written by newInstance and read back in requestData and setTitle.
     */
    private static final String SERVICE_CODE_KEY = "ss_cd_key";
    private static final String SUBSCRIPTION_KEY = "sbcrpt_key";
    private static final String TITLE_KEY = "ttl_key";
    /**
     * Код услуги
     */
    private String serviceCode;
    /**
     * Подписка на услугу, редактируется, если не null
     */
    private Subscription subscription;

    /**
     * Field descriptions fetched from the server; also saved in onSaveInstanceState, so a
     * recreated fragment skips the form request.
     */
    private ArrayList<Field> form;
    /**
     * Created in createForm and read in createRequest, so createRequest relies on createForm
     * having run.
     */
    private TextboxControl abonentName;

    /**
     * A null subscription opens the form in add mode; only a list that implements ListHost
     * receives updates.
     */
    public static Fragment newInstance(String title, String serviceCode, Subscription subscription, Fragment list) {
        Fragment fragment = new SubscriptionFormFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TITLE_KEY, title);
        bundle.putString(SERVICE_CODE_KEY, serviceCode);
        bundle.putParcelable(SUBSCRIPTION_KEY, subscription);
        fragment.setArguments(bundle);
        fragment.setTargetFragment(list, 42);
        return fragment;
    }

    @Override
    protected void requestData(Bundle bundle) {
        Bundle args = getArguments();
        // With no arguments serviceCode stays null, no request is sent and form stays null.
        serviceCode = args == null ? null : args.getString(SERVICE_CODE_KEY);
        subscription = args == null ? null : args.<Subscription>getParcelable(SUBSCRIPTION_KEY);
        viewsState.setBtnText(subscription == null ? R.string.bar_add : R.string.bar_save);
        if (serviceCode != null) {
            // Restores the field list saved under "saved_bundle_data"; a first start has no bundle
            // and fetches it.
            form = (bundle == null) ? null : bundle.<Field>getParcelableArrayList("saved_bundle_data");
            if (form == null) {
                // The subscription id is passed only when editing; null asks for the form of a new
                // subscription.
                sendRequest(new SubscriptionNotificationsFormRequest(
                        serviceCode, subscription != null ? subscription.getSubscriptionId() : null)
                        .addListener(new FormRequestListener(SubscriptionFormFragment.this)));
            }
        }
    }

    @Override
    public void setTitle() {
        Bundle args = getArguments();
        setTitle(args == null ? null : args.getString(TITLE_KEY));
    }

    @Override
    protected void createForm() throws NoPayAccountsException, NoValidFormException {
        // Reached when serviceCode was missing or the response had no field list.
        if (form == null) {
            throw new NoValidFormException(getString(R.string.no_objects));
        }
        // The name textbox goes into formLayout before the fetched fields; in edit mode it starts
        // with the current abonent name.
        abonentName = formLayout.addTextbox(Field.newTextbox(R.string.loan_fio, R.string.empty)
                .setDefValue(subscription == null ? null : subscription.getAbonentName()).setRequired());
        abonentName.addValidator(ValidatorUtils.getNameSubscriptionPatternValidator(getContext()));
        // Both validators apply: the name pattern from ValidatorUtils and a limit of 100
        // characters.
        abonentName.addValidator(Validator.maxLength(100));
        formLayout.createForm(form, this, -1);
    }

    @Override
    protected Request createRequest() {
        // edit serves add too; a null subscription id is what marks a new subscription.
        return SetSubscriptionNotificationsRequest.edit(serviceCode,
                subscription == null ? null : subscription.getSubscriptionId(),
                abonentName.getValue(), formLayout.getFields());
    }

    @Override
    protected RequestListener getVerifyListener() {
        return new ActionRequestListener(this);
    }

    @Override
    public String getConfirmMessage() {
        return getString(subscription == null ? R.string.subscription_success_add : R.string.subscription_success_edit);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Delete is offered only for an existing subscription of a known service.
        if (serviceCode != null && subscription != null) {
            inflater.inflate(R.menu.menu_delete, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_btn) {
            // The delete item is inflated only when subscription is non-null, which this call
            // depends on.
            sendRequest(SetSubscriptionNotificationsRequest.delete(serviceCode, subscription.getSubscriptionId())
                    .addListener(new DeleteRequestListener(SubscriptionFormFragment.this)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // form may be null here; the next requestData then sends the form request again.
        outState.putParcelableArrayList("saved_bundle_data", form);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_subscription_form", null);
    }
}
