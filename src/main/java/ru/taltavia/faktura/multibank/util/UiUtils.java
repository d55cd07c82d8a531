/*
 * Static helpers for Android views: reading app colors, showing and hiding the soft keyboard and
 * toasts, building layouts and drawables, converting HTML text, and keeping the toolbar margin in
 * step with full-screen fragments. Color constants and resource lookups use the application
 * context from FakturaApp, so they work without an Activity. checkToolbarPadding and
 * adjustToolbarPadding share the activity's hasTopMargin flag, so a repeated call skips work when
 * the wanted layout is already applied. setInfoBlock stores a tag on the scroll view so its text
 * is added only once per view.
 */
package ru.taltavia.faktura.multibank.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.InfoBlock;
import ru.taltavia.faktura.multibank.ui.FullScreen;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.view.HideEmptyTextView;
import ru.taltavia.faktura.network.Constants;

@SuppressWarnings("ALL")
public class UiUtils {

    /**
     * Each of these is resolved once, when the class is first loaded, through getColor(int), so
     * the application context must already exist at that point or the static initializer fails.
     */
    public static final int ACCENT_COLOR = getColor(R.color.accent_color);
    public static final int ERROR_COLOR = getColor(R.color.red_accept);
    public static final int PRIMARY_TEXT = getColor(R.color.primary_text);
    public static final int ACCENT_TEXT = getColor(R.color.accent_text);
    public static final int SECONDARY_TEXT = getColor(R.color.secondary_text);
    public static final int LIGHT_GRAY = getColor(R.color.light_gray);
    public static final int LIGHT_ACCENT_TEXT = getColor(R.color.schedule_fact_text);
    public static final int TOOLBAR_BG_COLOR = getColor(R.color.toolbar_bg);
    public static final int TOOLBAR_BG_DARK_COLOR = getColor(R.color.toolbar_bg_dark);
    public static final int DIVIDER_COLOR = getColor(R.color.divider_item);
    public static final int TRANSPARENT = getColor(android.R.color.transparent);
    public static final int TEMPLATE_OTHERS_COLOR = getColor(R.color.template_others);
    public static final int EMPTY_TEXT_COLOR = getColor(R.color.helper_text);
    public static final int PFM_BG_COLOR = getColor(R.color.pfm_bg);

    /**
     * Closing anchor tag; isHaveLinkInString treats its presence anywhere in a string as a link.
     */
    private static final String LINK_TEMPLATE = "</a>";

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            // The keyboard is hidden through the focused view's window token; with no focused view
            // nothing happens.
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    public static void hideKeyboard(Activity activity, View v) {
        if (activity != null && v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static void showKeyboard(Activity activity, TextView v) {
        if (activity != null && v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Focus is requested first because the input method is shown for the view that
                // holds focus.
                v.requestFocus();
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }


    @ColorInt
    public static int getColor(String hex, int defaultColor) {
        // Null or empty input gives the fallback without parsing.
        if (TextUtils.isEmpty(hex)) {
            return defaultColor;
        }
        int result;
        try {
            // Parsed as bare hex digits with no leading '#'; eight-digit values above 7FFFFFFF
            // overflow int, throw, and fall back to defaultColor.
            result = Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            FakturaApp.crashlytics.recordException(e);
            return defaultColor;
        }
        // Forces full opacity, so any alpha in the input is dropped: "FF0000" parses to 0x00FF0000
        // and returns 0xFFFF0000.
        return result | 0xff000000;
    }

    @ColorInt
    public static int getColor(int resId) {
        return ContextCompat.getColor(FakturaApp.getAppContext(), resId);
    }

    public static SwipeRefreshLayout settingSwipeRefreshLayout(final View v, final int id, final SwipeRefreshLayout.OnRefreshListener listener) {
        // When no view has this id, null is returned and no colors or listener are set.
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(id);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.hce_color_0,
                    R.color.hce_color_1,
                    R.color.hce_color_2,
                    R.color.holo_red_dark);
            swipeRefreshLayout.setOnRefreshListener(listener);
        }
        return swipeRefreshLayout;
    }

    public static int getImage(String resName) {
        if (!TextUtils.isEmpty(resName)) {
            // Looks the name up among drawables and returns 0 when nothing matches; an empty name
            // also gives 0.
            return FakturaApp.getAppContext().getResources().getIdentifier(resName, "drawable", "ru.taltavia.faktura.expressbank");
        }
        return 0;
    }

    public static String formatResourceName(String resName) {
        if (!TextUtils.isEmpty(resName)) {
            // ресурс не должен начинаться с цифры
            if (Character.isDigit(resName.getBytes(Constants.UTF_8)[0])) {
                return null;
            }
            // Every ".png" is removed, hyphens become underscores and the result is lower-cased:
            // "Bank-Logo.png" becomes "bank_logo". Null or empty input is returned unchanged.
            resName = resName.replace(".png", "").replaceAll("-", "_").toLowerCase();
        }
        return resName;
    }

    public static void showCenterToast(Context context, int messageId) {
        if (context != null) {
            Toast toast = Toast.makeText(context, messageId,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    public static void showCenterToast(Context context, String message) {
        if (context != null) {
            Toast toast = Toast.makeText(context, message,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    public static Activity getActivity(Context context) {
        // Unwraps nested ContextWrapper layers until an Activity is found; reaching a base context
        // that is not a wrapper returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static LinearLayout getVerticalLL(Context context) {
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        return ll;
    }

    public static LinearLayout getHorizontalLL(Context context, int topMargin) {
        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        return ll;
    }

    public static View getSpace(Context context, int height) {
        Space space = new Space(context);
        space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return space;
    }

    public static void setBackgroundResource(View view, int resId) {
        // Padding is saved first because a background drawable with its own padding replaces the
        // view's padding; the saved values are restored afterwards.
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public static void setBackgroundCompat(View view, Drawable background) {
        // Same padding preservation as setBackgroundResource, for a Drawable instead of a resource
        // id.
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        view.setBackground(background);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @SuppressWarnings("deprecation")
    public static void setStyleCompat(TextView view, @StyleRes int styleId) {
        // Before API 23 only the overload that takes a context is available.
        if (Build.VERSION.SDK_INT < 23) {
            view.setTextAppearance(view.getContext(), styleId);
        } else {
            view.setTextAppearance(styleId);
        }
    }

    public static void checkToolbarPadding(BaseActivity baseActivity, Fragment fragment) {
        if (fragment != null && baseActivity != null) {
            // Only a fragment that implements FullScreen and reports true removes the top margin;
            // any other fragment keeps it.
            final boolean fullScreen = fragment instanceof FullScreen && ((FullScreen) fragment).isFullScreen();
            adjustToolbarPadding(baseActivity, !fullScreen);
        }
    }


    private static void adjustToolbarPadding(BaseActivity baseActivity, boolean withTopMargin) {
        // Acts only when the stored flag differs from the requested state, so calling again with
        // the same state changes nothing.
        if (baseActivity != null && baseActivity.hasTopMargin() != withTopMargin) {
            int marginRes;
            int backgroundRes;
            if (withTopMargin) {
                marginRes = getWindowTopMargin(baseActivity);
                // The dark toolbar color is used only for a MainActivity whose loggedAndLiteMode()
                // returns true; every other case uses the regular toolbar color.
                backgroundRes = baseActivity instanceof MainActivity
                        && ((MainActivity) baseActivity).loggedAndLiteMode() ?
                        R.color.toolbar_bg_dark : R.color.toolbar_bg;
            } else {
                marginRes = 0;
                // Full-screen content has no offset and runs under a transparent toolbar.
                backgroundRes = android.R.color.transparent;
            }

            View container = baseActivity.findViewById(R.id.content_frame);
            if (container != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                // Only the top margin is set; if R.id.content_frame is absent the margin is
                // skipped, but the toolbar color and flag still update.
                params.setMargins(0, marginRes, 0, 0);
            }
            baseActivity.getToolbar().setBackgroundColor(ContextCompat.getColor(baseActivity, backgroundRes));
            // The flag is recorded after the margin and color are applied, so the next call
            // compares against the state actually shown.
            baseActivity.setHasTopMargin(withTopMargin);
        }
    }

    public static int getWindowTopMargin(BaseActivity baseActivity) {
        Context context = baseActivity;
        int statusBarHeight;
        // The toolbar's measured height is preferred; it is 0 before layout, and 0 is also used
        // when no activity is given, which leads to the computed fallback below.
        int margin = baseActivity == null ? 0 : baseActivity.getToolbar().getHeight();
        if (margin == 0) {
            if (baseActivity == null) {
                context = FakturaApp.getContext();
            }
            // In this fallback the status bar height is added on Lollipop and later, for example a
            // 168 px toolbar plus a 72 px status bar gives 240 px; the measured branch returns the
            // toolbar height alone.
            statusBarHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Metrics.getStatusBarHeight(context) : 0;
            margin = Metrics.getToolbarBarHeight(context) + statusBarHeight;
        }
        return margin;
    }

    /**
     * Styles the button as a dark square button.
     *
     * @param btn button to style.
     */
    public static void makeBtnDark(Button btn) {
        btn.setAllCaps(true);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setBackgroundResource(R.drawable.bg_square_btn_dark);

        // The button must already have layout params, as after inflation into a parent; its height
        // is then fixed at 72 dp.
        ViewGroup.LayoutParams params = btn.getLayoutParams();
        params.height = Metrics.dpToPx(72);
        btn.setLayoutParams(params);
    }

    /**
     * Add a green button to the RelativeLayout.
     *
     * @param viewGroup  ViewGroup
     * @param anchorView anchor view
     * @param textId     text res id
     * @param imageId    image res id
     * @param clickerAdd button click listener
     */
    public static View addGreenBtnToRelativeLayout(@NonNull final ViewGroup viewGroup, final View anchorView, final int textId, final int imageId,
                                                   final View.OnClickListener clickerAdd) {
        // Without an anchor no button is inflated and null is returned.
        if (anchorView == null) {
            return null;
        }
        // Inflated with attachToRoot false so it can be added below with RelativeLayout params of
        // its own.
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.btn_with_image, viewGroup, false);
        TextView btnCreate = (TextView) view.findViewById(R.id.text);
        btnCreate.setText(textId);
        // An imageId of 0 leaves the image view as the layout defines it.
        if (imageId != 0) {
            ImageView img = (ImageView) view.findViewById(R.id.image);
            img.setImageResource(imageId);
        }

        // Put the button at the parent bottom and the anchor view above it
        final ViewGroup.LayoutParams lp = anchorView.getLayoutParams();
        // The button is added to the group only when the anchor sits in a RelativeLayout;
        // otherwise the returned view stays unattached but still gets its click listener.
        if (lp instanceof RelativeLayout.LayoutParams) {
            final RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            viewGroup.addView(view, rLayoutParams);
            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ABOVE, view.getId());
        }

        view.setOnClickListener(clickerAdd);
        return view;
    }

    /**
     * Translating "\n" to HTML.
     *
     * @param devInfo String.
     * @return formatted String.
     */
    public static String convertAsHtml(String devInfo) {
        // Null or empty strings come back unchanged; otherwise each newline becomes <br>, so
        // "a\nb" yields "a<br>b".
        if (TextUtils.isEmpty(devInfo)) {
            return devInfo;
        }
        return devInfo.replaceAll("\n", "<br>");
    }

    /**
     * Translation from HTML to Spanned.
     */
    @SuppressWarnings("deprecation")
    public static Spanned getHtmlFromString(String string) {
        // Empty input gives null rather than an empty Spanned, so callers must handle null.
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        // Before Android N the one-argument form is used; FROM_HTML_MODE_LEGACY keeps the same
        // block spacing on newer versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(string) :
                Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Check if there is a link in the text.
     */
    public static Boolean isHaveLinkInString(String text) {
        if (text == null) {
            return false;
        }
        // Any occurrence of "</a>" counts, whether or not an opening tag is present; null gives
        // false.
        return (text.lastIndexOf(LINK_TEMPLATE) != -1);
    }

    public static Object getTagByView(View view, int tagId) {
        // Walks up to the first ancestor that carries a tag under tagId; at the root, whose parent
        // is not a View, the loop stops and the root's tag, possibly null, is returned.
        while (view.getTag(tagId) == null && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view.getTag(tagId);
    }

    public static void showToast(Context context, int stringId, int duration) {
        if (context != null) {
            Toast.makeText(context, stringId, duration).show();
        }
    }

    public static void showRequiredToast(Context context, int stringId, int duration) {
        // Unlike showToast, a null context falls back to the application context so the message is
        // still shown.
        context = context == null ? FakturaApp.getContext() : context;
        Toast.makeText(context, stringId, duration).show();
    }

    @SuppressWarnings("deprecation")
    public static Drawable getBankLogo(Context context, int imageColor, int imageId) {
        // A real color draws the tinted card border drawable and ignores imageId; only a
        // transparent color loads imageId.
        if (imageColor != UiUtils.TRANSPARENT) {
            // mutate() gives this drawable its own state so the color filter does not tint other
            // users of the same resource.
            Drawable res = context.getResources().getDrawable(R.drawable.card_bg_border).mutate();
            // Expects the first layer to be a LayerDrawable and tints that layer's second child;
            // if the structure differs, the whole drawable is tinted instead.
            Drawable image = res instanceof LayerDrawable &&
                    (((LayerDrawable) res).getDrawable(0) instanceof LayerDrawable) ?
                    ((LayerDrawable) ((LayerDrawable) res).getDrawable(0)).getDrawable(1) : res;
            image.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
            return res;
        }
        return context.getResources().getDrawable(imageId);
    }

    public static Bitmap getAppIcon(Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);
        // Draws the launcher icon at its intrinsic size into a new ARGB bitmap.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable createSelectableDrawable(Context context, Drawable drawable, int selectedColor) {
        if (context == null) {
            return null;
        }
        // selectedColor is a color resource id, resolved in createSelectedDrawable, not a color
        // value.
        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable layetDrawable = new LayerDrawable(new Drawable[]{
                drawable,
                createSelectedDrawable(context, selectedColor)
        });
        // The pressed state shows the original drawable under an oval color overlay. The empty
        // state set matches every state and StateListDrawable takes the first match, so it has to
        // be added last.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, layetDrawable);
        stateListDrawable.addState(new int[]{}, drawable);
        return stateListDrawable;
    }

    private static Drawable createSelectedDrawable(Context context, int color) {
        final GradientDrawable tintDrawable = new GradientDrawable();
        tintDrawable.setShape(GradientDrawable.OVAL);
        tintDrawable.setColor(ContextCompat.getColor(context, color));
        return tintDrawable;
    }

    public static View getChildById(ViewGroup group, int id) {
        // Checks only direct children, from last to first, so with duplicate ids the child added
        // last is returned; null when none match.
        for (int i = group.getChildCount() - 1; i >= 0; --i) {
            View view = group.getChildAt(i);
            if (view.getId() == id) {
                return view;
            }
        }
        return null;
    }

    public static void setVisibility(int visibility, View... views) {
        // The same visibility is applied to every view passed, and each must be non-null.
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    public static void setTextColor(int color, TextView... views) {
        for (TextView view : views) {
            view.setTextColor(color);
        }
    }

    public static void setInfoBlock(InfoBlock infoBlock, ScrollView rootLayout) {
        // The tag marks a scroll view that already has its blocks, so later calls for the same
        // view do nothing.
        if (infoBlock != null && rootLayout != null && rootLayout.getTag(R.id.tag_has_infoblock) == null) {
            final HideEmptyTextView bottomBlock = (HideEmptyTextView) rootLayout.findViewById(R.id.bottom_block);
            bottomBlock.addHtmlText(infoBlock.getBottomInfoBlock(), false);
            final HideEmptyTextView topBlock = (HideEmptyTextView) rootLayout.findViewById(R.id.top_block);
            // Scrolls back to the top only when addHtmlText on the top block returns true.
            if (topBlock.addHtmlText(infoBlock.getTopInfoBlock(), true)) {
                rootLayout.smoothScrollTo(0, 0);
            }
            rootLayout.setTag(R.id.tag_has_infoblock, new Object());
        }
    }

}
