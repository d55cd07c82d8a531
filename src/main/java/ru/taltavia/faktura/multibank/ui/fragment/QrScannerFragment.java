/*
 * Shows a full-screen camera scanner and hands each decoded string back to the fragment that
 * opened it. The scanner object is created and started in onCreateView, then driven by the resume,
 * pause and destroy callbacks, and the menu methods also read it, so they rely on the view having
 * been created first. The target fragment set by newInstance is read into callback; on a decode it
 * either receives the text through QrDecoderCallback or, as a ChildHost, supplies the
 * BarcodeControl whose id equals the request code, and then the screen goes back. A target that
 * implements QrDecoderCallbackWithInfo can also add its own menu and handle its items.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ru.taltavia.faktura.MlCodeScaner;
import ru.taltavia.faktura.barcode.DecodeCallback;
import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.forms.BarcodeControl;
import ru.taltavia.faktura.multibank.ui.BackInterface;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Экран для считывания QR кода
 *
 * @see BarcodeControl
 */
public class QrScannerFragment extends BaseFragment
        implements FullScreen, DecodeCallback, BackInterface {

    /**
     * Set only in onCreateView; the lifecycle and menu methods use it directly, so they must not
     * run before the view is created.
     */
    private MlCodeScaner codeScanner;
    /**
     * The target fragment, read once in onCreateView; which nested interface it implements decides
     * how results are delivered and which menu entries appear.
     */
    private Fragment callback;

    /**
     * The request code becomes the target request code, and when the parent is a ChildHost
     * onDecoded uses it as the id of the child control that receives the text, e.g. code 7 leads
     * to getChildById(7).
     */
    public static Fragment newInstance(Fragment parent, int requestCode) {
        Fragment fragment = new QrScannerFragment();
        fragment.setTargetFragment(parent, requestCode);
        return fragment;
    }

    /**
     * Uses the fixed request code 42, and arguments are attached only when oneProd is true, so for
     * false the fragment has no arguments bundle at all.
     */
    public static Fragment newInstance(Fragment parent, boolean oneProd) {
        Fragment fragment = new QrScannerFragment();
        fragment.setTargetFragment(parent, 42);
        if (oneProd) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("opk_one_prod", true);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_scanner, container, false);
        // The scanner is attached to the parent_rel layout with this fragment as its
        // DecodeCallback, and the camera starts at once.
        codeScanner = new MlCodeScaner();
        RelativeLayout rootView = view.findViewById(R.id.parent_rel);
        codeScanner.initScaner(rootView, getActivity(), this);
        codeScanner.startCameraSource();
        callback = getTargetFragment();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setColorArrowBack();
    }

    /**
     * Устанавливаем цвет стрелочки назад в тулбаре
     */
    private void setColorArrowBack() {
        try {
            Resources resources = getResources();
            Drawable backArrow = resources.getDrawable(R.drawable.ic_arrow_back);
            backArrow.setColorFilter(resources.getColor(R.color.accent_color), PorterDuff.Mode.SRC_ATOP);
            // The tinted arrow is installed only on JELLY_BEAN_MR2 or newer, and only when the
            // activity and its support action bar are present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                if (activity != null) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setHomeAsUpIndicator(backArrow);
                    }
                }
            }
        } catch (Resources.NotFoundException ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void setTitle() {
        setTitle(R.string.empty);
    }

    @Override
    public void onDecoded(final String data) {
        // Work is posted to the UI thread because it touches views and fragment navigation; if the
        // fragment is no longer attached, the result is dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                oneProductBackBehaviour();
                // QrDecoderCallback is tested first, so a target implementing both interfaces
                // receives the string directly and no child is looked up.
                if (callback instanceof QrDecoderCallback) {
                    ((QrDecoderCallback) callback).onDecoded(data);
                } else if (callback instanceof ChildHost) {
                    View child = ((ChildHost) callback).getChildById(getTargetRequestCode());
                    // If the child with the request-code id is missing or is not a BarcodeControl,
                    // nothing receives the value.
                    if (child instanceof BarcodeControl) {
                        ((BarcodeControl) child).setDefValue(data);
                    }
                }

                // Leaves the screen after every decode, whether or not any receiver took the
                // value.
                onBackPressed();
            });
        }
    }

    @Override
    public void onError(String msg) {
        // An empty message is replaced with the generic scanner initialisation error text.
        if (msg.isEmpty()) {
            msg = getContext().getString(R.string.qr_scanner_init_error);
        }
        UiUtils.showCenterToast(getContext(), msg);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes entries added earlier in the chain, so the menu holds only the
        // storage icon, the flash button and the callback's menu, in that order.
        menu.clear();
        // The storage icon needs a QrDecoderCallbackWithInfo target and a selected bank whose
        // settings enable QR pay.
        if (callback instanceof QrDecoderCallbackWithInfo && BanksHelper.getSelectedBank() != null
                && BanksHelper.getSelectedBank().getSettings().isQrPayEnabled()) {
            inflater.inflate(R.menu.menu_storage, menu);//добавили иконку в меню
        }
        if (codeScanner.isFlashSupported()) {
            inflater.inflate(R.menu.menu_cs_flash, menu);//меню с кнопкой включения фонарика
        }
        if (callback instanceof QrDecoderCallbackWithInfo
                && ((QrDecoderCallbackWithInfo) callback).getMenu() != 0) {
            inflater.inflate(((QrDecoderCallbackWithInfo) callback).getMenu(), menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The flash item exists only when the scanner reported flash support, so this block is
        // skipped otherwise.
        MenuItem flashItem = menu.findItem(R.id.cs_flash_btn);
        if (flashItem != null) {
            flashItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            flashItem.setTitle(codeScanner.getFlashEnabledText());
            flashItem.setIcon(getFlashEnabledResource());
        }
    }

    private int getFlashEnabledResource() {
        // The icon shows the state a tap will switch to: with flash on, the flash-off icon is
        // shown.
        return codeScanner.isFlashEnabled() ? R.drawable.ic_cs_flash_off : R.drawable.ic_cs_flash_on;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cs_flash_btn) {
            // Invalidating the menu makes onPrepareOptionsMenu run again, so the title and icon
            // follow the new flash state.
            codeScanner.setFlashEnabled(!codeScanner.isFlashEnabled());
            invalidateOptionsMenu();
            return true;
        } else if (callback instanceof QrDecoderCallbackWithInfo) {
            // Any other item goes to a QrDecoderCallbackWithInfo target, and its answer is
            // returned as is, without asking the base class.
            return ((QrDecoderCallbackWithInfo) callback).onOptionsItemSelected(item.getItemId());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        codeScanner.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        codeScanner.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        codeScanner.onDestroy();
    }

    @Override
    public boolean customBackBehaviour() {
        // Back handling shares oneProductBackBehaviour with onDecoded, which calls it before
        // delivering a result.
        return oneProductBackBehaviour();
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * A callback for receiving events about success decoding
     */
    public interface QrDecoderCallback {

        /**
         * Receiving events about success decoding
         *
         * @param result quick response result string
         */
        void onDecoded(String result);
    }

    public interface ChildHost {

        /**
         * Searches for a child with the specified id
         *
         * @param id The id to search
         * @return view with the specific or null
         */
        View getChildById(int id);
    }

    /**
     * Расширенный коллбек для случаев, когда нужно взаимодействие с менюшкой
     */
    public interface QrDecoderCallbackWithInfo extends QrDecoderCallback {

        /**
         * Menu resource id that onCreateOptionsMenu inflates after the scanner's own items; 0 for
         * none.
         */
        int getMenu();

        /**
         * Вызывается из {@link QrScannerFragment#onOptionsItemSelected(MenuItem)}
         * при нажатии на пункт меню
         *
         * @return true если событие обработано, false иначе
         */
        boolean onOptionsItemSelected(int itemId);
    }


}
