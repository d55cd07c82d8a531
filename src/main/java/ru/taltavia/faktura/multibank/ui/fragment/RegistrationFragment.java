/*
 * Shows the start screen with three buttons leading to login, to the choice of registration mode,
 * or to contacts or a language dialog depending on FakturaApp.isExpress(). Every click that yields
 * a fragment is passed to innerClick, while the language dialog is shown directly and produces no
 * fragment.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.ui.dialog.ChooseLanguageDialog;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.AbstractSession;

/**
 * Экран выбора формы регистрации
 */
public class RegistrationFragment extends BaseFragment
        implements View.OnClickListener, FullScreen, AbstractSession.ResetHost {

    public static final String SHOW_PAGE = "show_registration_page";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_registartion, container, false);
        view.findViewById(R.id.registration).setOnClickListener(this);
        view.findViewById(R.id.authorization).setOnClickListener(this);
        TextView moreBankBtn = view.findViewById(R.id.btn_action);
        moreBankBtn.setOnClickListener(this);
        // The same isExpress flag is checked again in onClick, so the relabelled button opens the
        // language dialog instead of contacts.
        if (FakturaApp.isExpress()) {
            moreBankBtn.setText(R.string.choose_language);
        }
        return view;
    }

    @Override
    public boolean isFullScreen() {
        // The screen is full-screen only when the app has a full-screen background.
        return FakturaApp.hasFullscreenBg();
    }

    @Override
    public void setTitle() {
        showAppNameInToolbar();
    }

    @Override
    public void onClick(View v) {
        // Stays null for the language dialog path or an unknown view id, so no navigation happens
        // then.
        BaseFragment fragment = null;
        switch (v.getId()) {
            case R.id.authorization:
                fragment = new LoginFragment();
                break;

            case R.id.btn_action:
                if (FakturaApp.isExpress()) {
                    // The dialog is shown through the activity's fragment manager under the tag
                    // "up".
                    new ChooseLanguageDialog().show(getActivity().getSupportFragmentManager(),
                            "up");
                } else {
                    fragment = new ContactsFragment();
                }
                break;

            case R.id.registration:
                fragment = new RegistrationModeFragment();
                break;
        }
        if (fragment != null) {
            innerClick(fragment);
        }
    }

    @Override
    public boolean needReset() {
        // Returns true unconditionally, so this screen always answers AbstractSession.ResetHost's
        // reset query positively.
        return true;
    }
}
