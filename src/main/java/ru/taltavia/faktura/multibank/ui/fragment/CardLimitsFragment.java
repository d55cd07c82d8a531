/*
 * Shows a card's permission switches and limit categories as one form, and offers the save button
 * only while the form differs from the loaded settings. The settings list is the shared state: it
 * comes either from saved instance state or from a card-permissions request. setData builds one
 * TrnSwitchControl per entry, and onGlobalLayout and methodToPass compare those controls against
 * the list. createRequest turns the controls into a ControlCardLimitRequest, and after a
 * successful save applyChanges writes the control values back into the list so that later
 * comparisons start clean. The global-layout listener is added in onCreateView and removed in
 * onDestroyView.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.ControlCardLimitRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetCardPermissionsRequest;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.CardSecurity;
import ru.taltavia.faktura.multibank.model.forms.Callable;
import ru.taltavia.faktura.multibank.model.forms.Field;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.multibank.model.forms.TrnSwitchControl;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateWithBtn;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class CardLimitsFragment extends DataDroidFragment implements ViewStateWithBtn.Host, Callable, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Bundle key for the settings list, so a recreated view can rebuild the form without sending
     * the request again.
     */
    private static final String SETTINGS_KEY = "settings_key";
    private ViewStateWithBtn viewsState;
    private FormLayout formLayout;
    private Card card;
    /**
     * Null until the permissions response arrives or saved state is restored; onGlobalLayout
     * treats null as not loaded yet.
     */
    private ArrayList<CardSecurity> settings;
    /**
     * Kept so the listener can be removed later; onDestroyView fetches it again from formLayout
     * when it can, because an observer that is no longer alive cannot be used.
     */
    private ViewTreeObserver observer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pfm_bg));
        viewsState = new ViewStateWithBtn(view, savedInstanceState, true, R.id.btn, this);
        viewsState.setBtnText(R.string.bar_save);
        formLayout = view.findViewById(R.id.form_layout);
        formLayout.hideTopSpace();

        card = CardDetailFragment.getCard(getArguments());
        AbstractFinancesFragment financesFragment = FragmentHelper.getFinancesFragment(getActivity());
        if (financesFragment != null) {
            ViewGroup group = viewsState.getContent().findViewById(R.id.no_padding_container);
            financesFragment.getCardViewForDetailPage(group, card);
            group.getChildAt(0).setBackgroundResource(R.drawable.border_bg);
        }

        // A restored list takes priority; the permissions request is sent only when nothing was
        // saved.
        settings = savedInstanceState == null ? null : savedInstanceState.getParcelableArrayList(SETTINGS_KEY);

        if (settings == null) {
            sendRequest(new GetCardPermissionsRequest(card.getProductId())
                    .addListener(new SettingsRequestListener(this)));
        } else {
            setData();
        }

        viewsState.inverseForm(FakturaApp.isLiteMode());

        observer = formLayout.getViewTreeObserver();
        // Every layout pass re-checks whether the form differs from the settings, and shows or
        // hides the save button to match.
        if (observer != null && observer.isAlive()) observer.addOnGlobalLayoutListener(this);

        return view;
    }

    @Override
    public void setTitle() {
        // Cards flagged by isShowLimitsAndTransScheme get the limits title, and all others get the
        // settings title.
        setTitle(card.isShowLimitsAndTransScheme() ? R.string.account_detail_limits : R.string.account_detail_settings);
    }

    @Override
    public void onBtnClick() {
        formLayout.requestFocus();

        // The save request is sent only when the form validates, and its response goes to
        // ResponseRequestListener through getVerifyListener.
        if (formLayout.validate()) {
            sendRequest(createRequest().addListener(getVerifyListener()));
        }
    }


    /**
     * For each setting, a permission becomes a switch whose checked state comes from isActive. A
     * limit category is attached to that same control, or to a new control if the setting has no
     * permission. A null or empty list shows the no-objects empty state instead of the content.
     */
    private void setData() {
        if (settings != null && !settings.isEmpty()) {
            Field field;
            TrnSwitchControl control;
            for (CardSecurity setting : settings) {
                CardSecurity.CardPermission permission = setting.getPermission();
                CardSecurity.LimitCategory limitCategory = setting.getLimitCategory();

                control = null;
                if (permission != null) {
                    // The last flag is the negation of isEnabled, so a permission that is not
                    // enabled still gets a switch, with that flag set.
                    field = Field.newCheckbox(permission.getId(), permission.getName(), permission.isActive(), !permission.isEnabled());
                    control = formLayout.addSwitchControl(field, this);
                    control.setCallable(this);
                }

                if (limitCategory != null) {
                    // A limit category without a permission gets its own control with the switch hidden
                    if (control == null) {
                        // This control uses the category code as its id, starts checked, and has
                        // its switch hidden, so only the limit views are shown.
                        field = Field.newCheckbox(limitCategory.getCode(), limitCategory.getName(), true, true);
                        control = formLayout.addSwitchControl(field, this);
                        control.hideSwitch();
                        control.setCallable(this);
                    }
                        control.addLimitsViews(limitCategory);

                }
                
            }
            viewsState.setContentShow();
        } else {
            viewsState.setEmptyShow(R.string.no_objects);
        }
    }

    @Override
    public void onGlobalLayout() {
        // Layout passes that happen before the data loads are ignored, because isSettingsChanged
        // iterates over settings.
        if (settings == null) return;

        if (isSettingsChanged()) {
            viewsState.setBtnShow();
        } else {
            viewsState.setBtnHide();
        }
    }

    @Override
    public void methodToPass() {
        // Re-runs the change check when a control reports a change, so the save button updates
        // without waiting for a layout pass; it then hides the keyboard.
        onGlobalLayout();

        formLayout.requestFocus();
        UiUtils.hideKeyboard(getActivity());
    }

    /**
     * Returns true at the first setting whose control differs, either because the switch state no
     * longer equals permission.isActive or because hasChangedLimits reports a limit edit. For
     * example, a permission with active false whose switch is now checked returns true. Settings
     * with no control are skipped.
     */
    private boolean isSettingsChanged() {
        for (CardSecurity setting : settings) {
            TrnSwitchControl contains = (TrnSwitchControl) formLayout.getValidateControl(setting.getId());
            if (contains == null) continue;

            CardSecurity.CardPermission permission = setting.getPermission();

            if (permission != null) {
                if (permission.isActive() != contains.isChecked()) return true;
            }
            if (contains.hasChangedLimits(setting.getLimitCategory())) return true;
        }

        return false;
    }

    /**
     * Collects the ids of permissions whose switch is checked into the list passed as
     * disabledCards, plus the changed limits of every control, into one request for the card's
     * product id.
     */
    private Request createRequest() {

        List<String> disabledCards = new ArrayList<>(settings.size());
        List<ControlCardLimitRequest.Limit> cardLimits = new ArrayList<>(settings.size());

        for (CardSecurity setting : settings) {
            TrnSwitchControl control = (TrnSwitchControl) formLayout.getValidateControl(setting.getId());
            if (control == null) continue;

            CardSecurity.CardPermission permission = setting.getPermission();
            
            if (permission != null && control.isChecked()) disabledCards.add(permission.getId());

            List<ControlCardLimitRequest.Limit> changedLimit = control.getChangedLimits(setting.getLimitCategory());
            if (changedLimit != null) cardLimits.addAll(changedLimit);

        }
        return new ControlCardLimitRequest(card.getProductId(), disabledCards, cardLimits);

    }

    /**
     * Called only after a successful save: it copies the switch states and limits into settings,
     * so isSettingsChanged returns false until the user edits again.
     */
    private void applyChanges() {
        for (CardSecurity setting : settings) {
            TrnSwitchControl contains = (TrnSwitchControl) formLayout.getValidateControl(setting.getId());
            if (contains == null) continue;

            CardSecurity.CardPermission permission = setting.getPermission();
            if (permission != null) permission.setActive(contains.isChecked());
            contains.applyLimits(setting.getLimitCategory());
        }
    }

    @Override
    protected RequestListener getVerifyListener() {
        return new ResponseRequestListener(this);
    }

    @Override
    public ViewState getViewState() {
        return viewsState;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (formLayout != null) observer = formLayout.getViewTreeObserver();
        if (observer != null && observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves null when the list has not loaded yet, so a restore then sends the request again.
        outState.putParcelableArrayList(SETTINGS_KEY, settings);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_card_safety", null);
    }

    /**
     * Reads the permissions list from the response bundle, stores it as the fragment's settings
     * and builds the form.
     */
    protected static class SettingsRequestListener extends InsteadOfContentRequestListener<CardLimitsFragment> {

        SettingsRequestListener(CardLimitsFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            final ArrayList<CardSecurity> cardPermissionResponse = bundle.getParcelableArrayList("com.ftc.faktura.extra.cardPermissionResponse");
            fragment.settings = cardPermissionResponse;
            fragment.setData();
        }
    }

    /**
     * On a successful save, updates settings to match the form, hides the save button and shows a
     * confirmation toast.
     */
    protected static class ResponseRequestListener extends OverContentRequestListener<CardLimitsFragment> {

        ResponseRequestListener(CardLimitsFragment fragment) {
            super(fragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            fragment.applyChanges();
            fragment.viewsState.setBtnHide();
            UiUtils.showCenterToast(getContext(), R.string.settings_successfully_saved);
        }
    }
}
