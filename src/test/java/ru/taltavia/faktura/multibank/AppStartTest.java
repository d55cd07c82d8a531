package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.standalone.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.dialog.ChooseLanguageDialog;
import ru.taltavia.faktura.multibank.ui.fragment.LoginFragment;
import ru.taltavia.faktura.multibank.ui.fragment.RegistrationFragment;
import ru.taltavia.faktura.multibank.ui.fragment.RegistrationModeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.main_page_fragment.IMainPageViewModel;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/** The app started as Android starts it: FakturaApp, then MainActivity from the launcher, on the registration page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheRegistrationPageWhoseButtonsOpenRegistrationLanguagesAndLogin() {
        MainActivity activity = AppMain.launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof FakturaApp);
        IMainPageViewModel viewModel = KoinJavaComponent.get(IMainPageViewModel.class);
        assertNotNull(viewModel);
        assertTrue(viewModel == KoinJavaComponent.get(IMainPageViewModel.class));
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(screen(activity) instanceof RegistrationFragment);

        activity.findViewById(R.id.registration).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen(activity)), screen(activity) instanceof RegistrationModeFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppMain.runHost();

        TextView language = activity.findViewById(R.id.btn_action);
        assertEquals(activity.getString(R.string.choose_language), language.getText().toString());
        language.performClick();
        AppMain.runHost();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("up") instanceof ChooseLanguageDialog);
        ((ChooseLanguageDialog) activity.getSupportFragmentManager().findFragmentByTag("up")).dismiss();
        AppMain.runHost();

        activity.findViewById(R.id.authorization).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen(activity)), screen(activity) instanceof LoginFragment);
        EditText login = activity.findViewById(R.id.login);
        EditText password = activity.findViewById(R.id.password);
        assertTrue(login.isShown() && password.isShown());
        assertTrue(activity.findViewById(R.id.sign_in).isShown());
        assertEquals(activity.getString(R.string.ab_title), activity.getSupportActionBar().getTitle().toString());
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
