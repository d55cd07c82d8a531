/*
 * Toolbar that keeps logo, title and subtitle consistent and switches the navigation icon. Whether
 * a logo may be shown is read from boolean resources in each constructor. setAppName shows either
 * a logo or the default title, and every setTitle call clears the logo and subtitle, uppercasing
 * the text for a logged-in lite-mode main screen. The two static helpers switch an
 * ActionBarDrawerToggle between the drawer indicator and an up arrow, either instantly or with a
 * morph animation.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class FakturaToolbar extends Toolbar {

    private boolean canShowLogo;

    public FakturaToolbar(Context context) {
        super(context);
        canShowLogo = isCanShowLogo();
    }

    public FakturaToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        canShowLogo = isCanShowLogo();
    }

    public FakturaToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        canShowLogo = isCanShowLogo();
    }

    private boolean isCanShowLogo() {
        Resources r = getResources();
        return r.getBoolean(R.bool.has_lite_mode) || r.getBoolean(R.bool.show_logo_in_toolbar);
    }

    public void setTitles(CharSequence title, CharSequence subTitle) {
        setTitle(title);
        super.setSubtitle(subTitle);
    }

    public void setAppName(Drawable appLogo) {
        // A logo appears only when one is passed and the resources allow it, and the resource
        // toolbar logo replaces the passed one when is_different_logo_in_toolbar is set.
        // super.setTitle(null) bypasses the override, which would otherwise clear the logo just
        // set.
        if (appLogo != null && canShowLogo) {
            boolean isDiffLogo = getResources().getBoolean(R.bool.is_different_logo_in_toolbar);
            Drawable logo = null;
            if (isDiffLogo)
                logo = getResources().getDrawable(R.drawable.menu_header_logo_toolbar);
            setLogo(isDiffLogo ? logo : appLogo);
            super.setTitle(null);
        } else {
            super.setTitle(R.string.ab_title);
        }
        super.setSubtitle(null);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Every title change drops the logo and subtitle, which is why setTitles sets its subtitle
        // only after this call.
        setLogo(null);
        super.setSubtitle(null);
        boolean needSetTitle = true;
        if (FakturaApp.isLiteMode()) {
            BaseActivity baseActivity = FakturaApp.getInstance().getCurrentBaseActivity();
            if (baseActivity != null) {
                // The title is uppercased only in lite mode, when a current activity exists and
                // reports loggedAndLiteMode, and the title is non-null, so "Payments" becomes
                // "PAYMENTS". Otherwise the title passes through unchanged.
                if (((MainActivity) baseActivity).loggedAndLiteMode() && title != null) {
                    needSetTitle = false;
                    super.setTitle(title.toString().toUpperCase());
                }
            }
        }
        if (needSetTitle)
            super.setTitle(title);
    }

    public static void changeMenuIcon(boolean back, boolean isRootFragment,
            ActionBarDrawerToggle drawerToggle, ActionBar actionBar) {
        // The drawer indicator shows only for a root fragment that is not navigating back.
        // Otherwise it is hidden and the up arrow appears unless on a root, so back=true with
        // isRootFragment=true leaves neither icon.
        if (!back && isRootFragment) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(!isRootFragment);
        }
    }

    public static void animateMenuIcon(boolean back, boolean isRootFragment,
            final ActionBarDrawerToggle drawerToggle, final ActionBar actionBar) {
        // Going back skips the animation and applies the final state at once.
        if (back) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(!isRootFragment);
            return;
        }
        // The slide offset runs 1→0 when arriving at a root fragment and 0→1 otherwise. Each frame
        // calls onDrawerSlide with a null view to morph the toggle's icon.
        ValueAnimator slideAnimed = ValueAnimator.ofFloat(isRootFragment ? 1 : 0,
                isRootFragment ? 0 : 1);
        slideAnimed.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float slideOffset = (float) animation.getAnimatedValue();
                drawerToggle.onDrawerSlide(null, slideOffset);
            }
        });

        // For a root, the drawer indicator is enabled before the animation starts so the morph is
        // visible. For a non-root, it is swapped for the white back arrow when the animation ends.
        if (isRootFragment) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            slideAnimed.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    drawerToggle.setDrawerIndicatorEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_white_arrow_back);
                }
            });
        }
        slideAnimed.setInterpolator(new DecelerateInterpolator());
        slideAnimed.setDuration(AnimUtils.MEDIUM_DURATION);
        slideAnimed.start();
    }
}
