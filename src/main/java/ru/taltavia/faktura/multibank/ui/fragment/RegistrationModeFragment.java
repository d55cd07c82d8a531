/*
 * Lets the user pick a registration method (card, passport or account number) and opens the
 * matching form. The registration settings come from the arguments or the saved state, or, if
 * neither has them, from a server request whose listener stores the result in the settings field
 * and calls setData. setData shows a button for each allowed method, and if exactly one is allowed
 * it opens that form at once. The static navigator either pushes a new instance or presses back
 * until this fragment is the last back-stack entry.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.RegistrationSettingsRequest;
import ru.taltavia.faktura.multibank.model.RegistrationSettings;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.request.Request;

public class RegistrationModeFragment extends DataDroidFragment implements View.OnClickListener {

    /**
     * Sentinel for "more than one method enabled" in setData; being negative, it fails the
     * idToClick > 0 test, so no form is opened automatically.
     */
    public static final int REGISTRATION_BTN = -1;
    private ViewState viewState;
    private View byCard;
    private View byPassport;
    private View byAcc;
    private RegistrationSettings settings;

    /**
     * Does nothing without an activity or fragment manager. If no fragment with this class's tag
     * exists, a new one gets the arguments and is opened through the caller's innerClick.
     * Otherwise the arguments are ignored and the back stack is unwound to the existing one.
     */
    public static void goToRegistrationModeFragment(DataDroidFragment fragment, Bundle arguments) {
        FragmentActivity activity = fragment.getActivity();
        FragmentManager fm = activity == null ? null : activity.getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        String tag = FragmentHelper.getTag(RegistrationModeFragment.class);
        Fragment registrationModeFragment = fm.findFragmentByTag(tag);
        if (registrationModeFragment == null) {
            registrationModeFragment = new RegistrationModeFragment();
            registrationModeFragment.setArguments(arguments);
            fragment.innerClick(registrationModeFragment);
        } else if (tag != null) {
            Fragment lastFragment;
            // Presses back once per pass and re-reads the last entry each time; stops when that
            // entry has this fragment's tag or the stack has no entries left.
            while ((lastFragment = FragmentHelper.getLastInBackStack(fm)) != null && !tag.equals(FragmentHelper.getTag(lastFragment))) {
                activity.onBackPressed();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_registartion_mode, container, false);

        viewState = new ViewState(view, savedInstanceState, true);

        byCard = view.findViewById(R.id.by_card);
        byPassport = view.findViewById(R.id.by_passport);
        byAcc = view.findViewById(R.id.by_account);

        // Arguments win over saved state: when arguments exist, the saved state is not read, even
        // if the arguments lack the key. The key is the same one that onSaveInstanceState writes
        // and the listener reads.
        settings = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            settings = arguments.getParcelable("saved_bundle_data");
        } else if (savedInstanceState != null) {
            settings = savedInstanceState.getParcelable("saved_bundle_data");
        }
        if (settings == null) {
            // The listener keeps a reference to this fragment; the reply is handled in
            // RegistrationSettingsListener.setBundle, which fills settings and calls setData.
            Request request = new RegistrationSettingsRequest(false).addListener(new RegistrationSettingsListener(this));
            sendRequest(request);
        } else {
            setData();
        }
        return view;
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.registration);
    }

    @Override
    public void onClick(View v) {
        final Fragment modeFragment = getModeFragment(v.getId(), false);
        innerClick(modeFragment);
    }

    /**
     * Maps a button id to a form type: card gives 0, passport gives 1, and account or any other id
     * gives 2. clear is false for a user tap and true when setData opens the form by itself.
     */
    private Fragment getModeFragment(int id, boolean clear) {
        int regType;
        int titleId;
        switch (id) {
            case R.id.by_card:
                regType = 0;
                titleId = R.string.registration_by_card;
                break;
            case R.id.by_passport:
                regType = 1;
                titleId = R.string.registration_by_passport;
                break;
            case R.id.by_account:
            default:
                regType = 2;
                titleId = R.string.registration_by_account;
                break;
        }
        return RegistrationFormFragment.newInstance(regType, titleId, settings, clear);
    }

    private void setData() {
        if (settings.canRegister()) {
            // idToClick is 0 until a method is found, then holds the first enabled view's id, and
            // becomes REGISTRATION_BTN once a second one is enabled. Example: card and account
            // enabled gives the card id, then -1, so nothing opens. Only passport enabled keeps
            // the passport id, so its form opens.
            int idToClick = 0;
            if (settings.isRegistrationByCard()) {
                byCard.setOnClickListener(this);
                byCard.setVisibility(View.VISIBLE);
                idToClick = byCard.getId();
            }
            if (settings.isRegistrationByPassport()) {
                byPassport.setOnClickListener(this);
                byPassport.setVisibility(View.VISIBLE);
                idToClick = idToClick == 0 ? byPassport.getId() : REGISTRATION_BTN;
            }
            if (settings.isRegistrationByAccNumber()) {
                byAcc.setOnClickListener(this);
                byAcc.setVisibility(View.VISIBLE);
                idToClick = idToClick == 0 ? byAcc.getId() : REGISTRATION_BTN;
            }
            if (idToClick > 0) {
                final Fragment modeFragment = getModeFragment(idToClick, true);
                innerClick(modeFragment);
            }
            // The choice screen is shown even after a form was opened automatically, so going back
            // lands on the buttons.
            viewState.setContentShow();
        } else {
            // Reached when settings report that registration is not possible at all.
            viewState.setEmptyShow(R.string.no_objects);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the settings under the key read in onCreateView, though that read only happens
        // when the fragment has no arguments.
        outState.putParcelable("saved_bundle_data", settings);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_reg_types", "registration");
    }

    /**
     * Reads the settings from the result bundle under the same key used for arguments and saved
     * state, then builds the buttons.
     */
    protected static class RegistrationSettingsListener extends InsteadOfContentRequestListener<RegistrationModeFragment> {

        RegistrationSettingsListener(RegistrationModeFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            final RegistrationModeFragment mFragment = this.fragment;
            mFragment.settings = bundle.getParcelable("saved_bundle_data");
            mFragment.setData();
        }
    }
}
