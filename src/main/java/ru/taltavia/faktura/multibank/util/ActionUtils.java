package ru.taltavia.faktura.multibank.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import ru.taltavia.faktura.multibank.BuildConfig;
import ru.taltavia.faktura.multibank.api.datadroid.RequestManager;
import ru.taltavia.faktura.multibank.api.datadroid.listener.FileDownloadListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.DownloadFile;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.fragment.ChatFragment;
import ru.taltavia.faktura.multibank.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.multibank.ui.fragment.NotificationDevicesFragment;
import ru.taltavia.faktura.multibank.ui.view.DrawerMenuLayout;

/**
 * Действия через интенты: ссылки, звонки, отправка текста, выбор файлов и контактов, камера,
 * настройки приложения, переходы по пушам.
 */
public final class ActionUtils {

    /** authority FileProvider'а приложения (files, cache и внешние папки, см. xml/file_paths) */
    static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";
    private static final String CACHE_PHOTO_FILE = "photo.jpg";

    public static int getVisIntFromBool(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    public static IntentFilter createIntentFilter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    public static void actionView(Context context, String url) {
        if (context != null && !TextUtils.isEmpty(url)) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static void actionDial(Context context, String number) {
        if (context != null && !TextUtils.isEmpty(number)) {
            startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
        }
    }

    public static void sendText(Context context, String text, int titleId) {
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
            startActivity(context, Intent.createChooser(intent, context.getString(titleId)));
        }
    }

    public static void sendTextAndImage(Context context, String text, Uri imageUri, int titleId) {
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .putExtra(Intent.EXTRA_STREAM, imageUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(context, Intent.createChooser(intent, context.getString(titleId)));
        }
    }

    /**
     * Открывает скачанный файл в подходящем приложении
     */
    public static void openFile(Context context, File file) {
        Uri uri = getUriForFile(context, file);
        if (uri != null) {
            String name = file.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mimeType == null ? "*/*" : mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(context, intent);
        }
    }

    /**
     * Скачивает файл с сервера; по окончании предлагает открыть его (FileDownloadListener)
     *
     * @param fileName имя, под которым файл сохраняется
     * @param params   параметры запроса file/download
     */
    public static void downloadFile(FragmentActivity activity, String fileName, String params) {
        DownloadFile request = DownloadFile.newInstance(fileName, params);
        if (activity != null && request != null) {
            request.addListener(new FileDownloadListener(fileName));
            RequestManager.from().execute(request);
        }
    }

    /**
     * @return content-uri файла через FileProvider приложения, null - если файла нет
     */
    public static Uri getUriForFile(Context context, File file) {
        return file.exists() ? FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file) : null;
    }

    public static void chooseContact(Fragment fragment, int requestCode) {
        startForResult(fragment, new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI), requestCode);
    }

    public static void chooseFile(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        startForResult(fragment, intent, requestCode);
    }

    public static void chooseGalleryFile(Fragment fragment, int requestCode) {
        startForResult(fragment, new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    /**
     * Снимок камерой в файл dir/fileName
     */
    public static void takePhoto(Fragment fragment, int requestCode, File dir, String fileName) {
        File file = new File(dir, fileName);
        Uri uri = FileProvider.getUriForFile(fragment.requireContext(), FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startForResult(fragment, intent, requestCode);
    }

    /**
     * Снимок камерой во временный файл кэша, результат - {@link #getUriCachePhotoFile(Context)}
     */
    public static void takeCachePhoto(Fragment fragment, int requestCode) {
        File dir = fragment.requireContext().getCacheDir();
        new File(dir, CACHE_PHOTO_FILE).delete();
        takePhoto(fragment, requestCode, dir, CACHE_PHOTO_FILE);
    }

    public static Uri getUriCachePhotoFile(Context context) {
        return context == null ? null : getUriForFile(context, new File(context.getCacheDir(), CACHE_PHOTO_FILE));
    }

    /**
     * Открывает системные настройки приложения (разрешения)
     */
    public static void goToPermissionSettings(Context context) {
        if (context != null) {
            context.startActivity(getAppSettingsIntent());
        }
    }

    /**
     * Открывает системные настройки приложения с ожиданием результата в активити
     *
     * @param newTask открыть настройки в новой задаче (тогда результат приходит сразу)
     */
    public static void goToPermissionSettings(Activity activity, int requestCode, boolean newTask) {
        if (activity != null) {
            Intent intent = getAppSettingsIntent();
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Открывает системные настройки уведомлений приложения; результат - в MainActivity.onActivityResult
     */
    public static void goToNotificationsSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = getAppSettingsIntent();
        }
        activity.startActivityForResult(intent, MainPageFragment.NOTIFICATION_PERMISSION_REQUEST_CODE);
    }

    /**
     * Пуш о подключении уведомлений: открывает регистрацию устройства для пушей
     */
    public static void goToNotificationFromPush(BaseActivity activity) {
        if (Session.logged()) {
            activity.innerClick(NotificationDevicesFragment.newInstance(true), null);
        }
    }

    /**
     * Пуш о сообщении в чате: открывает чат
     *
     * @return false, если пользователь еще не вошел и пуш нужно обработать позже
     */
    public static boolean goToChatFromPush(BaseActivity activity, DrawerMenuLayout drawer) {
        if (!drawer.isLogged()) {
            return false;
        }
        activity.innerClick(new ChatFragment(), null);
        return true;
    }

    private static Intent getAppSettingsIntent() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", BuildConfig.APPLICATION_ID, null));
    }

    private static void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FakturaApp.crashlytics.recordException(e);
        }
    }

    private static void startForResult(Fragment fragment, Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            FakturaApp.crashlytics.recordException(e);
        }
    }
}
