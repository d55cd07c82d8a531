/*
 * Switches a screen between three panes found by id in one container: main content, progress, and
 * an empty/error pane with optional text, picture and repeat button. The constructor looks the
 * panes up, then either shows progress on a fresh start or reapplies visibility read from a Bundle
 * that saveState filled earlier. The animated methods go through per-pane show/hide helpers that
 * do nothing when a pane is already in the wanted state, while the "Immediately" methods set all
 * three panes at once without animation. An optional SwipeRefreshLayout takes part: while it is
 * refreshing the progress pane is not shown, and progressHide stops it. Errors appear either
 * inline in the empty pane or in a dialog.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * На вью могут быть три вью - основное, для прогресса и для пустоты и ошибки. Они сменяют друг друга по мере необходимости.
 */
public class ViewState implements ViewStateInterface {

    /**
     * Bundle keys. saveState writes a flag only when it is true, so a missing key reads back as
     * false on restore, which becomes GONE.
     */
    private static final String CONTENT_KEY = "content_key_visible";
    private static final String EMPTY_KEY = "empty_key_visible";
    private static final String PROGRESS_KEY = "progress_key_visible";
    private static final String ERROR_BTN_KEY = "error_btn_key_visible";
    private static final String ERROR_TEXT_KEY = "error_text_key";
    private static final String SWIPE_REFRESH_KEY = "sw_rfrsh_key_visible";

    /**
     * Fade animations are shared by all instances and all panes. They are loaded once from the
     * application context, so that context must exist when the class is first used.
     */
    protected static @NonNull Animation fadeIn = AnimationUtils.loadAnimation(FakturaApp.getAppContext(), android.R.anim.fade_in);
    protected static @NonNull Animation fadeOut = AnimationUtils.loadAnimation(FakturaApp.getAppContext(), android.R.anim.fade_out);
    /**
     * Root for every id lookup. content is not null-checked anywhere below, so the content id must
     * be present in the container.
     */
    protected @NonNull View container;
    /**
     * Null when the container has no such id. Every use checks for null first.
     */
    protected @Nullable
    View progress;
    protected @NonNull View content;
    protected @Nullable
    View empty;
    protected @Nullable
    View repeatBtn;
    private @Nullable
    ImageView emptyImage;
    private @Nullable
    TextView emptyText;
    private @Nullable
    ProgressBar progressBar;
    /**
     * Stays null until settingSwipeRefreshLayout is called. progressHide, progressShow and
     * saveState skip it while it is null.
     */
    private SwipeRefreshLayout swipeLayout;
    /**
     * Found by a fixed id. Only showFpsLogo uses it.
     */
    private View emptyViewStateFpsLogo;

    /**
     * Uses the default pane ids and imageRes 0, which gives the default empty picture.
     */
    public ViewState(@NonNull View container, @Nullable Bundle savedInstanceState, boolean isNeedShowProgress) {
        this(ru.taltavia.faktura.fab.R.id.content, R.id.progress, R.id.empty, R.id.empty_text, container, savedInstanceState, isNeedShowProgress, 0);
    }

    public ViewState(@NonNull View container, @Nullable Bundle savedInstanceState, boolean isNeedShowProgress, @DrawableRes int imageRes) {
        this(ru.taltavia.faktura.fab.R.id.content, R.id.progress, R.id.empty, R.id.empty_text, container, savedInstanceState, isNeedShowProgress, imageRes);
    }

    /**
     * imageRes picks the empty picture. A negative value, or lite mode, hides the picture and
     * leaves emptyImage null, so every later picture call does nothing. 0 gives
     * R.drawable.empty_default, and a positive value is used as given.
     */
    public ViewState(@IdRes int resContent,
                     @IdRes int resProgress,
                     @IdRes int resEmpty,
                     @IdRes int resEmptyText,
                     @NonNull View container, @Nullable Bundle savedInstanceState, boolean isNeedShowProgress, @DrawableRes int imageRes) {
        this.container = container;
        this.content = container.findViewById(resContent);
        this.empty = container.findViewById(resEmpty);
        this.progress = container.findViewById(resProgress);
        if (this.progress != null) {
            this.progressBar = this.progress.findViewById(R.id.progress_bar);
            // Brings progress to the front so it draws above content when both are visible, as in
            // setProgressAdd.
            this.progress.bringToFront();
        }
        this.emptyText = container.findViewById(resEmptyText);
        this.repeatBtn = container.findViewById(R.id.repeat_button);

        emptyViewStateFpsLogo = container.findViewById(R.id.emptyViewStateFpsLogo);
        if (empty != null) {
            View emptyImage = empty.findViewById(R.id.empty_img);
            if (emptyImage != null) {
                if (FakturaApp.isLiteMode() || imageRes < 0) {
                    emptyImage.setVisibility(View.GONE);
                } else {
                    this.emptyImage = (ImageView) emptyImage;
                    if (imageRes <= 0) { // не указанная картинка
                        imageRes = R.drawable.empty_default;
                    }
                    this.emptyImage.setImageResource(imageRes);
                }
            }
        }

        // On a fresh start only progress may be made visible. The other panes keep the visibility
        // set in the layout.
        if (savedInstanceState == null) {
            if (progress != null && isNeedShowProgress) {
                progress.setVisibility(View.VISIBLE);
            }
            return;
        }
        // Each pane is VISIBLE only if its flag was saved. For example, a saved content flag alone
        // gives content VISIBLE, progress GONE and empty GONE.
        setAllVisibility(savedInstanceState.getBoolean(CONTENT_KEY) ? View.VISIBLE : View.GONE,
                savedInstanceState.getBoolean(PROGRESS_KEY) ? View.VISIBLE : View.GONE,
                savedInstanceState.getBoolean(EMPTY_KEY) ? View.VISIBLE : View.GONE);

        // Null when the empty pane was hidden at save time. Setting null leaves the text view
        // blank.
        CharSequence text = savedInstanceState.getCharSequence(ERROR_TEXT_KEY);
        if (emptyText != null) {
            emptyText.setText(text);
        }

        if (repeatBtn != null) {
            repeatBtn.setVisibility(savedInstanceState.getBoolean(ERROR_BTN_KEY) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Inflates without attaching to the parent, so the caller must add getContainer() itself.
     * Progress is shown when there is no saved state.
     */
    public static ViewState getViewStateForNestedRecycler(@NonNull ViewGroup parentViewGroup, @Nullable Bundle savedInstanceState, @DrawableRes int imageRes) {
        LayoutInflater inflater = LayoutInflater.from(parentViewGroup.getContext());
        return new ViewState(inflater.inflate(R.layout.empty_recycler_view_nested, parentViewGroup, false), savedInstanceState, true, imageRes);
    }

    /**
     * Gets the layout from UiUtils, keeps it for the progress methods and turns refreshing back on
     * if it was saved as refreshing.
     */
    public SwipeRefreshLayout settingSwipeRefreshLayout(@IdRes int layoutId, Bundle savedInstanceState, @NonNull SwipeRefreshLayout.OnRefreshListener listener) {
        swipeLayout = UiUtils.settingSwipeRefreshLayout(container, layoutId, listener);
        if (null != swipeLayout) {
            if (savedInstanceState != null && savedInstanceState.getBoolean(SWIPE_REFRESH_KEY)) {
                swipeLayout.setRefreshing(true);
            }
        }
        return swipeLayout;
    }

    @Override
    public @Nullable
    View getRepeatBtn() {
        return repeatBtn;
    }

    /**
     * Only true has an effect. false does not restore the light look.
     */
    public void inverseForm(boolean asTopForm) {
        if (asTopForm) {
            container.setBackgroundResource(R.drawable.page_bg_dark);
            inverseControls(true);
        }
    }

    public void inverseControls(boolean asTopForm) {
        if (asTopForm) {
            if (emptyText != null) {
                int color = Color.WHITE;
                emptyText.setTextColor(color);
                // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to
                // avoid scaling it a second time.
                float size = FakturaApp.getAppContext().getResources().getDimension(R.dimen.text_size_18);
                emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            setProgressBarColor(UiUtils.TOOLBAR_BG_DARK_COLOR);
        }
    }

    /**
     * Tints the indeterminate drawable with SRC_IN. Does nothing if the progress pane had no
     * progress_bar.
     */
    public void setProgressBarColor(int color) {
        if (progressBar != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public @NonNull
    View getContainer() {
        return container;
    }

    public @NonNull
    View getContent() {
        return content;
    }

    public @Nullable
    View getProgressView() {
        return progress;
    }

    public @Nullable
    View getEmptyView() {
        return empty;
    }

    public @Nullable
    TextView getEmptyTextView() {
        return emptyText;
    }



    /**
     * showError uses this check to decide between appending and replacing the text.
     */
    public boolean isEmptyViewVisible() {
        return empty != null && empty.getVisibility() == View.VISIBLE;
    }

    public boolean isProgressViewVisible() {
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    private boolean isRepeatBtnVisible() {
        return repeatBtn != null && repeatBtn.getVisibility() == View.VISIBLE;
    }

    /**
     * Показать основное вью и спрятать остальные
     */
    public void setContentShow() {
        // Hides the other panes first, then fades the content in.
        progressHide();
        emptyHide();
        contentShow();
    }

    /**
     * Показать основное вью и спрятать остальные, без анимации
     */
    public void setContentShowImmediately() {
        // Sets the panes directly with no animation, whatever their current state.
        setAllVisibility(View.VISIBLE, View.GONE, View.GONE);
    }

    /**
     * Показать прогрессбар и спрятать остальные, без анимации
     */
    public void setProgressShowImmediately() {
        setAllVisibility(View.GONE, View.VISIBLE, View.GONE);
    }

    /**
     * Показать вью пустоты спрятать остальные, без анимации
     */
    public void setEmptyShowImmediately(String emptyText) {
        // Also shows the picture and hides the repeat button. A null string clears the text.
        setAllVisibility(View.GONE, View.GONE, View.VISIBLE);
        if (this.emptyText != null) {
            this.emptyText.setText(emptyText);
        }
        if (emptyImage != null) {
            emptyImage.setVisibility(View.VISIBLE);
        }
        if (repeatBtn != null) {
            repeatBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Показать вью пустоты поверх текущего контента
     */
    public void setEmptyShowOnContent(@StringRes int stringId) {
        // Content stays visible under the empty pane, and progress is hidden.
        setAllVisibility(View.VISIBLE, View.GONE, View.VISIBLE);
        if (emptyText != null) {
            emptyText.setText(stringId);
        }
        if (emptyImage != null) {
            emptyImage.setVisibility(View.VISIBLE);
        }
        if (repeatBtn != null) {
            repeatBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Показать вью с прэлоадером поверх текущего контента
     */
    public void setProgressAddImmediately() {
        // Content stays visible and progress is drawn over it. The empty pane is hidden.
        setAllVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
    }

    /**
     * Спрятать все вью
     */
    public void hideAll() {
        setAllVisibility(View.GONE, View.GONE, View.GONE);
    }

    /**
     * Показать пустое вью с текстом и кнопкой повторить
     */
    public void setErrorShow(@StringRes int stringId) {
        // Resolves the string through the container's context and delegates to the String
        // overload.
        setErrorShow(container.getContext().getString(stringId));
    }

    /**
     * Показать пустое вью с текстом и кнопкой повторить
     */
    public void setErrorShow(String str) {
        // An error shows the repeat button and hides the picture.
        if (null != emptyText) {
            emptyText.setText(str);
        }
        setEmptyShowWithoutText(View.VISIBLE, View.GONE);
    }

    /**
     * Показать пустое вью с текстом
     */
    public void setEmptyShow(@StringRes int stringId) {
        // A stringId of 0 keeps the text that is already there.
        if (0 != stringId && null != emptyText) {
            emptyText.setText(stringId);
        }
        setEmptyShowWithoutText(View.GONE, View.VISIBLE);
    }

    /**
     * Показать пустое вью с текстом
     */
    public void setEmptyShow(String str) {
        if (null != emptyText) {
            emptyText.setText(str);
        }
        setEmptyShowWithoutText(View.GONE, View.VISIBLE);
    }

    /**
     * Не на всех экранах одинаковая картинка
     *
     * @param drawableId 0 чтобы спрятать картинку
     */
    public void setEmptyImage(int drawableId) {
        // A positive id only changes the picture and does not make a hidden picture visible again.
        // 0 or a negative id hides it. Does nothing if the picture was removed in the constructor.
        if (null != emptyImage) {
            if (drawableId > 0) {
                emptyImage.setImageResource(drawableId);
            } else {
                emptyImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Показать пустое вью
     */
    private void setEmptyShowWithoutText(int repeatVisibility, int imageVisibility) {
        // Sets the button and picture first, then switches the panes: progress and content out,
        // empty in.
        if (null != repeatBtn) {
            repeatBtn.setVisibility(repeatVisibility);
        }
        if (null != emptyImage) {
            emptyImage.setVisibility(imageVisibility);
        }
        progressHide();
        contentHide();
        emptyShow();
    }

    /**
     * Добавить текст в пустое вью
     */
    private void addErrorText(@Nullable String str) {
        // Empty or null input is ignored. Otherwise the text is appended after a blank line unless
        // it equals the current text. For example, "A" plus "B" gives "A\n\nB", while "A" plus "A"
        // stays "A". The picture is hidden in either case.
        if (null != emptyText && !TextUtils.isEmpty(str)) {
            String old = emptyText.getText().toString();
            if (TextUtils.isEmpty(old)) {
                emptyText.setText(str);
            } else if (!old.equals(str)) {
                emptyText.setText(String.format("%s\n\n%s", old, str));
            }
            if (emptyImage != null) {
                emptyImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Показать прогрессбар и спрятать остальные
     */
    public void setProgressShow() {
        // Hides the other panes, then shows progress.
        emptyHide();
        contentHide();
        progressShow();
    }

    /**
     * Показать прогрессбар поверх текущего контента
     */
    @Override
    public void setProgressAdd() {
        // Content is left as it is, so progress appears over it. The constructor brought it to the
        // front.
        emptyHide();
        progressShow();
    }

    /**
     * Убрать прогрессбар и показать основное вью
     */
    @Override
    public void setProgressRemove() {
        // Removes progress and makes sure content is visible, without touching the empty pane.
        progressHide();
        contentShow();
    }

    @Override
    public void progressHide() {
        // Also stops the swipe indicator, so one call ends both kinds of loading display.
        if (null != swipeLayout) {
            swipeLayout.setRefreshing(false);
        }
        // Acts only on a visible pane, so a hidden one never plays a fade-out.
        if (null != progress && progress.getVisibility() == View.VISIBLE) {
            if (!FakturaApp.NEED_DISABLE_FADE_ANIMATION) {
                progress.startAnimation(fadeOut);
            }
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void progressShow() {
        Log.d("3DS", "progressShow " + Thread.currentThread());
        // While the swipe indicator is refreshing, the progress pane stays hidden, so two loading
        // indicators never show at once.
        if (swipeLayout == null || !swipeLayout.isRefreshing()) {
            if (null != progress && progress.getVisibility() != View.VISIBLE) {
                if (!FakturaApp.NEED_DISABLE_FADE_ANIMATION) {
                    progress.startAnimation(fadeIn);
                }
                progress.setVisibility(View.VISIBLE);
            }
        }
    }

    private void contentHide() {
        // Acts only when content is visible. Fading is skipped when NEED_DISABLE_FADE_ANIMATION is
        // set.
        if (content.getVisibility() == View.VISIBLE) {
            if (!FakturaApp.NEED_DISABLE_FADE_ANIMATION) {
                content.startAnimation(fadeOut);
            }
            content.setVisibility(View.GONE);
        }
    }

    public void contentShow() {
        // Acts only when content is not already visible, so repeated calls do not restart the
        // fade.
        if (content.getVisibility() != View.VISIBLE) {
            if (!FakturaApp.NEED_DISABLE_FADE_ANIMATION) {
                content.startAnimation(fadeIn);
            }
            content.setVisibility(View.VISIBLE);
        }
    }

    public void emptyHide() {
        // Used both by the public switch methods and by progress switches.
        if (null != empty && empty.getVisibility() == View.VISIBLE) {
            if (!FakturaApp.NEED_DISABLE_FADE_ANIMATION) {
                empty.startAnimation(fadeOut);
            }
            empty.setVisibility(View.GONE);
        }
    }

    private void emptyShow() {
        // Fades the empty pane in only if it exists and is not already visible.
        if (null != empty && empty.getVisibility() != View.VISIBLE) {
            if (!FakturaApp.NEED_DISABLE_FADE_ANIMATION) {
                empty.startAnimation(fadeIn);
            }
            empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plain visibility setter with no animation and no state checks. The panes that may be missing
     * are null-checked.
     */
    private void setAllVisibility(int visibilityContent, int visibilityProgress, int visibilityEmpty) {
        content.setVisibility(visibilityContent);
        if (progress != null) {
            progress.setVisibility(visibilityProgress);
        }
        if (empty != null) {
            empty.setVisibility(visibilityEmpty);
        }
    }

    @Override
    public void showError(String errorMessage, FragmentActivity activity, boolean inline) {
        // Inline path: if the empty pane already shows a message without the repeat button, the
        // new text is appended. Otherwise setEmptyShow replaces the text, hides the repeat button
        // and shows the picture.
        if (inline) {
            if (isEmptyViewVisible() && !isRepeatBtnVisible()) {
                addErrorText(errorMessage);
            } else {
                setEmptyShow(errorMessage);
            }
        } else if (activity != null) {
            SimpleDialogFragment.Builder builder = SimpleDialogFragment.createBuilder(activity).setMessage(errorMessage);
            // When the message equals the payment_successfully_sent string, the dialog targets the
            // last fragment in the manager with request code 42.
            if (activity.getBaseContext().getString(R.string.payment_successfully_sent).equals(errorMessage)) {
                List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                builder.setTargetFragment(fragments.get(fragments.size() - 1), 42);
            }
            builder.show();
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // Writes only true flags. The text and repeat-button flag are saved only while the empty
        // pane is visible, matching what the constructor reads back.
        if (content.getVisibility() == View.VISIBLE) {
            outState.putBoolean(CONTENT_KEY, true);
        }

        if (null != empty && empty.getVisibility() == View.VISIBLE) {
            outState.putBoolean(EMPTY_KEY, true);
            if (null != emptyText) {
                outState.putCharSequence(ERROR_TEXT_KEY, emptyText.getText());
            }
            if (null != repeatBtn && repeatBtn.getVisibility() == View.VISIBLE) {
                outState.putBoolean(ERROR_BTN_KEY, true);
            }
        }

        if (null != progress && progress.getVisibility() == View.VISIBLE) {
            outState.putBoolean(PROGRESS_KEY, true);
        }

        if (null != swipeLayout && swipeLayout.isRefreshing()) {
            outState.putBoolean(SWIPE_REFRESH_KEY, true);
        }
    }

    public void showFpsLogo(boolean show) {
        // Shows or hides the logo view that the constructor looked up.
        emptyViewStateFpsLogo.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
