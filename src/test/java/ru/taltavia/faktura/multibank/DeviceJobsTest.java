package ru.taltavia.faktura.multibank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import androidhost.ShadowFirebaseInstanceId;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import ru.taltavia.faktura.filemanager.ChooseFileExampleActivity;
import ru.taltavia.faktura.multibank.api.fcm.FcmRegisterHelper;
import ru.taltavia.faktura.multibank.api.fcm.MyFcmListenerService;
import ru.taltavia.faktura.multibank.datamanager.FingerprintModule;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.model.NpdLoginInfo;
import ru.taltavia.faktura.multibank.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.multibank.ui.dialog.PickAvatarDialog;
import ru.taltavia.faktura.multibank.ui.fragment.AboutAppFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ChatFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ConfirmedPaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.FingerprintSetFragment;
import ru.taltavia.faktura.multibank.ui.fragment.LoginFragment;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.multibank.ui.fragment.NotificationDevicesFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PinCodeFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PushActivateFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SelfEmployedWebViewFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SettingsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.FpsSettingsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.intra_settings_fragment.IntraSettingsFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/** Chat, push messages and devices, settings, the self-employed cabinet and the file manager, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp") // a tall screen: the lists show all their rows
public class DeviceJobsTest extends JobsTestBase {
    @Test
    public void thisDeviceIsRegisteredForPushChosenAsChannelAndAnotherDeviceDeleted() {
        logIn();
        openSettings();
        screen().requireView().findViewById(R.id.notifications_block).performClick();
        AppMain.runHost();
        assertTrue(screen() instanceof NotificationDevicesFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("Galaxy S10"));

        screen().requireView().findViewById(R.id.new_device_btn).performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains(Build.MODEL));
        assertEquals(View.GONE, screen().requireView().findViewById(R.id.new_container).getVisibility());

        deviceRow(Build.MODEL).performClick();
        AppMain.runHost();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        deviceRow("Galaxy S10").findViewById(R.id.delete_btn).performClick();
        AppMain.runHost();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        activity.onBackPressed();
        AppMain.runHost();
        screen().requireView().findViewById(R.id.notifications_block).performClick();
        AppMain.runHost();
        List<String> texts = screenTexts();
        assertTrue(texts.toString(), texts.contains(Build.MODEL));
        assertFalse(texts.toString(), texts.contains("Galaxy S10"));
        assertTrue(((android.widget.RadioButton) deviceRow(Build.MODEL).findViewById(R.id.check)).isChecked());
    }

    @Test
    public void fileManagerExampleListsItsFolderOpensASubfolderGoesBackAndPicksADocument() {
        ChooseFileExampleActivity example = Robolectric.buildActivity(ChooseFileExampleActivity.class).setup().get();
        assertEquals(example.getString(R.string.fm_choose_a_file), example.getTitle().toString());
        example.clickItem(example.getString(R.string.fm_internal_storage));
        example.clickItem(ChooseFileExampleActivity.FOLDER);
        assertEquals(ChooseFileExampleActivity.FOLDER, example.getTitle().toString());
        assertTrue(listTexts(example).toString(), listTexts(example).containsAll(List.of("Scans", "statement.pdf", "setup.exe")));

        example.clickItem("Scans");
        assertTrue(listTexts(example).toString(), listTexts(example).contains("passport.jpg"));
        example.clickItem("..");
        assertEquals(ChooseFileExampleActivity.FOLDER, example.getTitle().toString());

        example.clickItem("setup.exe");
        assertNull(example.getSelectedFile());
        assertEquals(example.getString(R.string.fm_not_allowed_file), ShadowToast.getTextOfLatestToast());
        example.clickItem("statement.pdf");
        assertEquals("statement.pdf", example.getSelectedFile().getName());
    }

    private static List<String> listTexts(ChooseFileExampleActivity example) {
        return AppMain.visibleTexts(example.findViewById(ru.taltavia.faktura.filemanager.R.id.directory_recycler_view));
    }

    @Test
    public void pinIsChangedInSettingsThenForgottenOnThePinScreen() {
        setPinAtLogin("1234");
        openSettings();
        TextView pinBlock = screen().requireView().findViewById(R.id.pin_block);
        assertEquals(activity.getString(R.string.pin_code_change), pinBlock.getText().toString());
        pinBlock.performClick();
        AppMain.runHost();
        enterPin("5678");
        enterPin("5678"); // repeated
        assertTrue(String.valueOf(screen()), screen() instanceof SettingsFragment);

        clickDrawerItem(R.string.exit);
        assertTrue(screen() instanceof PinCodeFragment);
        enterPin("1234");
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Неверный PIN-код. Осталось попыток: 2"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        enterPin("5678");
        closeIntro();
        assertTrue(Session.logged());

        clickDrawerItem(R.string.exit);
        screen().requireView().findViewById(R.id.pin_code_cancel).performClick();
        AppMain.runHost();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(String.valueOf(screen()), screen() instanceof LoginFragment);
        activity = AppMain.launch();
        assertTrue(String.valueOf(screen()), screen() instanceof LoginFragment);
    }

    @Test
    public void wrongOldPinIsRefusedWhenFingerprintLoginIsSetUp() {
        fingerprintOfTheDevice();
        setPinAtLogin("1234");
        openSettings();
        screen().requireView().findViewById(R.id.fingerprint_block).performClick();
        AppMain.runHost();
        assertTrue(screen() instanceof PinCodeFragment);

        enterPin("4321");

        assertTrue(dialogTexts().toString(), dialogTexts().contains("Неверный PIN-код. Осталось попыток: 2"));
        assertTrue(screen() instanceof PinCodeFragment);
        assertFalse(FingerprintModule.hasSavedPin());
    }

    @Test
    public void fingerprintLoginIsSetInSettingsAndLogsInAtTheNextStart() {
        fingerprintOfTheDevice();
        setPinAtLogin("1234");
        openSettings();
        TextView fingerprintBlock = screen().requireView().findViewById(R.id.fingerprint_block);
        assertEquals(activity.getString(R.string.fingerprint_enable), fingerprintBlock.getText().toString());
        fingerprintBlock.performClick();
        AppMain.runHost();
        enterPin("1234");
        assertTrue(String.valueOf(screen()), screen() instanceof FingerprintSetFragment);
        touchSensor();
        assertTrue(String.valueOf(screen()), screen() instanceof SettingsFragment);
        fingerprintBlock = screen().requireView().findViewById(R.id.fingerprint_block);
        assertEquals(activity.getString(R.string.fingerprint_disable), fingerprintBlock.getText().toString());

        activity = AppMain.launch();
        assertTrue(screen() instanceof PinCodeFragment);
        assertTrue(screen().requireView().findViewById(R.id.fingerprint).isShown());
        touchSensor();
        closeIntro();
        assertTrue(Session.logged());
        assertTrue(String.valueOf(screen()), screen() instanceof MainPageFragment);
    }

    @Test
    public void fastPaymentsGetThisBankAndAnAccountTransfersByPhoneAnotherAccount() {
        logIn();
        openSettings();
        screen().requireView().findViewById(R.id.fps_block).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof FpsSettingsFragment);
        screen().requireView().findViewById(R.id.fpsInstallBankButton).performClick();
        AppMain.runHost();
        enterSmsCodeOnPage("12345");
        assertEquals(activity.getString(R.string.fps_settings_valid), ShadowToast.getTextOfLatestToast());

        ((ViewPager) screen().requireView().findViewById(R.id.fpsSettingsViewPager)).setCurrentItem(1);
        AppMain.runHost();
        chooseAccount(R.id.fpsCustomizationAccount, "Зарплатный счёт");
        screen().requireView().findViewById(R.id.fpsCustomizationButton).performClick();
        AppMain.runHost();
        assertEquals(activity.getString(R.string.fps_success_set_default_account), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        AppMain.runHost();
        screen().requireView().findViewById(R.id.phone_block).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof IntraSettingsFragment);
        chooseAccount(R.id.intraSettingsAccount, "Накопительный счёт");
        screen().requireView().findViewById(R.id.intraSettingsButton).performClick();
        AppMain.runHost();
        assertEquals(activity.getString(R.string.fps_success_set_default_account), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        AppMain.runHost();
        screen().requireView().findViewById(R.id.fps_block).performClick();
        AppMain.runHost();
        ((ViewPager) screen().requireView().findViewById(R.id.fpsSettingsViewPager)).setCurrentItem(1);
        AppMain.runHost();
        assertTrue(AppMain.visibleTexts(screen().requireView().findViewById(R.id.fpsCustomizationAccount)).toString(),
                AppMain.visibleTexts(screen().requireView().findViewById(R.id.fpsCustomizationAccount)).contains("Зарплатный счёт"));
        activity.onBackPressed();
        AppMain.runHost();
        screen().requireView().findViewById(R.id.phone_block).performClick();
        AppMain.runHost();
        assertTrue(AppMain.visibleTexts(screen().requireView().findViewById(R.id.intraSettingsAccount)).toString(),
                AppMain.visibleTexts(screen().requireView().findViewById(R.id.intraSettingsAccount)).contains("Накопительный счёт"));
    }

    /** The SMS code entered in the code dialog that a page of a pager (a child fragment) opened. */
    private void enterSmsCodeOnPage(String code) {
        for (Fragment page : screen().getChildFragmentManager().getFragments()) {
            for (Fragment f : page.getParentFragmentManager().getFragments()) {
                if (f instanceof ConfirmDialog) {
                    AlertDialog codeDialog = (AlertDialog) ((ConfirmDialog) f).getDialog();
                    ((TextView) codeDialog.findViewById(R.id.code)).setText(code);
                    codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    AppMain.runHost();
                    return;
                }
            }
        }
        throw new AssertionError("No code dialog");
    }

    /** Opens the account field's list of accounts and picks the one of that name. */
    private void chooseAccount(int field, String name) {
        screen().requireView().findViewById(field).findViewById(R.id.container).performClick();
        AppMain.runHost();
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("up");
        assertNotNull(chooser);
        RecyclerView list = chooser.getDialog().findViewById(R.id.chooseDialogList);
        View row = findText(list, name);
        assertNotNull(AppMain.visibleTexts(list).toString(), row);
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        AppMain.runHost();
    }

    @Test
    public void languageIsChosenAvatarPickedAndDeletedAndAboutShown() throws Exception {
        clickDrawerItem(R.string.choose_language);
        RecyclerView languages = screen().requireView().findViewById(R.id.recycler);
        View russian = findText(languages, "Русский");
        while (russian.getParent() != languages) russian = (View) russian.getParent();
        russian.performClick();
        AppMain.runHost();
        activity = AppMain.launch();
        toLoginScreen();
        assertTrue(String.valueOf(screen()), screen() instanceof LoginFragment);
        assertEquals("Войти", ((TextView) activity.findViewById(R.id.sign_in)).getText().toString());

        logIn();
        ImageView avatar = activity.findViewById(R.id.avatar);
        avatar.performClick();
        AppMain.runHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialogView(PickAvatarDialog.class).findViewById(R.id.gallery).performClick();
        AppMain.runHost();
        galleryReturnsAPicture();
        assertTrue(avatar.getDrawable() instanceof BitmapDrawable);

        avatar.performClick();
        AppMain.runHost();
        dialogView(PickAvatarDialog.class).findViewById(R.id.delete).performClick();
        AppMain.runHost();
        assertFalse(PickAvatarDialog.getAvatarSmallFile(activity).exists());
        assertFalse(avatar.getDrawable() instanceof BitmapDrawable);

        openSettings();
        screen().requireView().findViewById(R.id.about_block).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof AboutAppFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains(activity.getString(R.string.app_name)));
        assertTrue(screenTexts().toString(), screenTexts().contains(activity.getString(R.string.app_version, FakturaApp.getVersionName())));
    }

    /** The host's part of the gallery: it returns the picture the user picks, as a content URI the app reads. */
    private void galleryReturnsAPicture() throws InterruptedException {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        for (int i = 0; i < 100 && !(((ImageView) activity.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50); // the app saves the picture on a thread of its own
            AppMain.runHost();
        }
    }

    private View dialogView(Class<? extends DialogFragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.requireView();
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    @Test
    public void selfEmployedCabinetOpensWithTheLoginsTokenAndItsBackUrlReturnsToTheApp() {
        logIn();
        clickDrawerItem(R.string.self_employed);
        assertTrue(String.valueOf(screen()), screen() instanceof SelfEmployedWebViewFragment);
        WebView cabinet = (WebView) screen().requireView();
        String address = "https://lknpd.nalog.example/partner/auth";
        assertTrue(shadowOf(cabinet).getLastLoadedUrl(), shadowOf(cabinet).getLastLoadedUrl().startsWith(address + "?backUrl="));
        String cookies = CookieManager.getInstance().getCookie(address);
        assertFalse(NpdLoginInfo.AUTH_TOKEN.isEmpty());
        assertTrue(cookies, cookies.contains("Auth-Token=" + NpdLoginInfo.AUTH_TOKEN));
        assertTrue(cookies, cookies.contains("External-Info=" + URLEncoder.encode("{\"bankId\":7}")));

        String back = Uri.parse(shadowOf(cabinet).getLastLoadedUrl()).getQueryParameter("backUrl");
        assertTrue(shadowOf(cabinet).getWebViewClient().shouldOverrideUrlLoading(cabinet, back + "?status=done"));
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof MainPageFragment);
    }

    @Test
    public void pushMessagesAreShownAcceptedAndOpenedTheSmsCodeFillsItsDialogAndANewTokenIsSent() throws Exception {
        logIn();
        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        int before = shadowOf(notifications).getAllNotifications().size();
        fcm.onMessageReceived(new RemoteMessage.Builder("bank@fcm.example").addData("messageId", "90010001")
                .addData("text", "Зачисление 5 000,00 ₽ на счёт *0101").build());
        AppMain.runHost();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(before + 1, shown.size());
        Notification credit = null;
        for (Notification n : shown) {
            if ("Зачисление 5 000,00 ₽ на счёт *0101".equals(String.valueOf(shadowOf(n).getContentText()))) credit = n;
        }
        assertNotNull(credit);
        tap(credit);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Зачисление 5 000,00 ₽ на счёт *0101"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        fcm.onMessageReceived(new RemoteMessage.Builder("bank@fcm.example").addData("messageId", "90010002")
                .addData("key", "bm90IGEga2V5").addData("text", "bm90IGEgdGV4dA==").build());
        AppMain.runHost();
        assertEquals(before + 1, shadowOf(notifications).getAllNotifications().size()); // unreadable: reported, not shown

        openTemplate("Пётр");
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        ConfirmDialog confirm = (ConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("c");
        fcm.onMessageReceived(smsCodePush("90010003", "Код подтверждения перевода: 12345", "12345", confirm.getRegId()));
        AppMain.runHost();
        AlertDialog codeDialog = (AlertDialog) confirm.getDialog();
        assertEquals("12345", ((TextView) codeDialog.findViewById(R.id.code)).getText().toString());
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof ConfirmedPaymentFragment);

        ShadowFirebaseInstanceId.token = "fcm-token-renewed";
        Thread renewal = new Thread(() -> fcm.onNewToken(ShadowFirebaseInstanceId.token)); // FCM calls it off the main thread
        renewal.start();
        renewal.join();
        assertEquals("fcm-token-renewed", FcmRegisterHelper.getRegistrationId());
    }

    @Test
    public void theNoticeToRegisterForPushAfterTheLoginOpensTheDevicesWhereThisDeviceRegisters() {
        logIn();
        tap(notification(activity.getString(R.string.local_notification_text)));
        assertTrue(String.valueOf(screen()), screen() instanceof NotificationDevicesFragment);

        screen().requireView().findViewById(R.id.new_device_btn).performClick();
        AppMain.runHost();
        assertEquals(activity.getString(R.string.notifications_success, Build.MODEL), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(screen()), screen() instanceof MainPageFragment);
        openSettings();
        screen().requireView().findViewById(R.id.notifications_block).performClick();
        AppMain.runHost();
        assertTrue(screenTexts().toString(), screenTexts().contains(Build.MODEL));
    }

    @Test
    public void theBanksChatAnswerWhileTheAppIsInTheBackgroundIsNotifiedAndItsTapOpensTheChat() throws Exception {
        logIn();
        clickDrawerItem(R.string.chat);
        waitForText("Справку можно заказать письмом в банк из раздела «Документы»");
        Fragment left = screen();
        ((EditText) screen().requireView().findViewById(R.id.chatui_message_input)).setText("Спасибо, закажу");
        screen().requireView().findViewById(R.id.chatui_message_send).performClick();
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(activity); // the user leaves the app before the bank answers
        device.callActivityOnStop(activity);

        Notification chat = null;
        for (int i = 0; i < 200 && chat == null; i++) {
            Thread.sleep(50);
            AppMain.runHost();
            chat = findNotification(activity.getString(R.string.chat_you_have_received_message));
        }
        assertNotNull(chat);
        device.callActivityOnRestart(activity);
        device.callActivityOnStart(activity);
        tap(chat);
        device.callActivityOnResume(activity);
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof ChatFragment && screen() != left);
        waitForText("Иван, ваше сообщение получено, оператор ответит в течение 5 минут: «Спасибо, закажу»");
    }

    @Test
    public void loginConfirmedByPushTakesTheCodeThePushBringsAndRefusesAWrongOne() {
        signIn("demopush", "demo123");
        assertTrue(String.valueOf(screen()), screen() instanceof PushActivateFragment);
        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        for (Map<String, String> push : server.pushMessagesTo(Session.getInstanceId())) { // FCM delivers the bank's push
            RemoteMessage.Builder message = new RemoteMessage.Builder("bank@fcm.example");
            push.forEach(message::addData);
            fcm.onMessageReceived(message.build());
        }
        AppMain.runHost();
        String text = null;
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (String.valueOf(shadowOf(n).getContentText()).startsWith("Код для входа в мобильный банк: ")) {
                text = String.valueOf(shadowOf(n).getContentText());
            }
        }
        assertNotNull(text);
        String code = text.substring(text.lastIndexOf(' ') + 1);

        EditText field = screen().requireView().findViewById(R.id.code);
        field.setText(code.substring(0, code.length() - 1) + (code.charAt(code.length() - 1) == '0' ? '1' : '0'));
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Неверный код подтверждения"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(String.valueOf(screen()), screen() instanceof PushActivateFragment);

        field.setText(code);
        screen().requireView().findViewById(R.id.btn).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof PinCodeFragment);
        activity.findViewById(R.id.pin_code_cancel).performClick();
        AppMain.runHost();
        closeIntro();
        assertTrue(String.valueOf(screen()), screen() instanceof MainPageFragment);
        assertTrue(screenTexts().toString(), screenTexts().contains("258 530,50 ₽")); // the session's main page
    }

    /** The notification shown with that text. */
    private Notification notification(String text) {
        Notification found = findNotification(text);
        assertNotNull(text, found);
        return found;
    }

    private Notification findNotification(String text) {
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) return n;
        }
        return null;
    }

    /** The user taps the notification: Android hands its intent to the running activity (singleTask). */
    private void tap(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        AppMain.runHost();
    }

    /**
     * The bank's SMS code sent as a push, as FCM delivers it: the text and the code in 3DES under a key that the
     * device's public key (the one its login gave the bank) encrypts, with the request it is for.
     */
    private static RemoteMessage smsCodePush(String messageId, String text, String code, int reqRef) throws Exception {
        KeyStore deviceKeys = KeyStore.getInstance("AndroidKeyStore");
        deviceKeys.load(null);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, deviceKeys.getCertificate("public").getPublicKey());
        byte[] secret = KeyGenerator.getInstance("DESede").generateKey().getEncoded();
        Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(secret)),
                new IvParameterSpec(messageId.getBytes(StandardCharsets.UTF_8), 0, 8));
        String encryptedText = Base64.getEncoder().encodeToString(des.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        String encryptedCode = Base64.getEncoder().encodeToString(des.doFinal(code.getBytes(StandardCharsets.UTF_8)));
        return new RemoteMessage.Builder("bank@fcm.example").addData("messageId", messageId)
                .addData("key", Base64.getEncoder().encodeToString(rsa.doFinal(secret)))
                .addData("text", encryptedText).addData("otp", encryptedCode).addData("reqRef", String.valueOf(reqRef)).build();
    }

    @Test
    public void chatShowsItsHistoryAndAMessageSentWithTheBanksAnswer() throws Exception {
        logIn();
        clickDrawerItem(R.string.chat);
        assertTrue(String.valueOf(screen()), screen() instanceof ChatFragment);
        waitForText("Справку можно заказать письмом в банк из раздела «Документы»");
        for (int i = 0; i < 10; i++) { // the list asks for the messages older than its oldest
            Thread.sleep(50);
            AppMain.runHost();
        }
        assertEquals(screenTexts().toString(), 1, Collections.frequency(screenTexts(), "Как заказать справку о доходах?"));

        ((EditText) screen().requireView().findViewById(R.id.chatui_message_input)).setText("Спасибо, закажу");
        screen().requireView().findViewById(R.id.chatui_message_send).performClick();
        waitForText("Иван, ваше сообщение получено, оператор ответит в течение 5 минут: «Спасибо, закажу»");
        assertTrue(screenTexts().toString(), screenTexts().contains("Спасибо, закажу"));
    }

    /** Lets the chat's socket threads and the main looper run until the screen shows the text. */
    private void waitForText(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !screenTexts().contains(text); i++) {
            Thread.sleep(50);
            AppMain.runHost();
        }
        assertTrue(screenTexts().toString(), screenTexts().contains(text));
    }

    /** Logs in by password, sets the PIN the app offers (declining the fingerprint, if offered) and closes the intro. */
    private void setPinAtLogin(String pin) {
        signIn("demo", "demo123");
        enterPin(pin);
        enterPin(pin); // repeated
        if (screen() instanceof FingerprintSetFragment) {
            screen().requireView().findViewById(R.id.image_cansel).performClick();
            AppMain.runHost();
        }
        closeIntro();
        assertTrue(Session.logged());
    }

    /** The device's part: a fingerprint sensor with a finger enrolled and a secured lock screen. */
    private static void fingerprintOfTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    /** The user's finger on the sensor: the device authenticates it (after the app's short success delay). */
    private void touchSensor() {
        ((ShadowFingerprintManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class))).authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppMain.runHost();
    }

    /** The drawer's gear icon. */
    private void openSettings() {
        activity.findViewById(R.id.settings).performClick();
        AppMain.runHost();
        assertTrue(String.valueOf(screen()), screen() instanceof SettingsFragment);
    }

    /** The row of the devices list showing that name. */
    private View deviceRow(String name) {
        RecyclerView list = screen().requireView().findViewById(R.id.list);
        View row = findText(list, name);
        assertNotNull(name, row);
        while (row.getParent() != list) row = (View) row.getParent();
        return row;
    }
}
