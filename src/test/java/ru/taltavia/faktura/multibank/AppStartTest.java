package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.standalone.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.fragment.LoginFragment;
import ru.taltavia.faktura.multibank.ui.fragment.main_page_fragment.IMainPageViewModel;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/** The app started as Android starts it: FakturaApp, then MainActivity from the launcher, on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsLoginScreenWithItsFields() {
        MainActivity activity = AppMain.launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof FakturaApp);
        IMainPageViewModel viewModel = KoinJavaComponent.get(IMainPageViewModel.class);
        assertNotNull(viewModel);
        assertTrue(viewModel == KoinJavaComponent.get(IMainPageViewModel.class));

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
        EditText login = activity.findViewById(R.id.login);
        EditText password = activity.findViewById(R.id.password);
        assertTrue(login.isShown() && password.isShown());
        assertTrue(activity.findViewById(R.id.sign_in).isShown());
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertEquals(activity.getString(R.string.ab_title), activity.getSupportActionBar().getTitle().toString());
    }
}
