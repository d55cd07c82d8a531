/*
 * Adds to ViewState one extra button, looked up first in the content pane and then in the whole
 * container. The button is kept drawn above the panes and forwards clicks to a Host. Its
 * visibility is saved under its own key next to the parent's flags and restored after the parent
 * constructor runs. Its show and hide methods always fade, whatever NEED_DISABLE_FADE_ANIMATION
 * says.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * На вью могут быть три вью - основное, для прогресса и для пустоты и ошибки. Они сменяют друг друга по мере необходимости.
 * Помимо этого существует кнопка, которая выносится поверх остальных вью.
 */
public class ViewStateWithBtn extends ViewState {

    /**
     * Written only while the button is visible, so restore falls back to GONE.
     */
    private static final String BTN_KEY = "main_btn_key_visible";

    private View btn;

    /**
     * Passes imageRes 0, which gives the default empty picture.
     */
    public ViewStateWithBtn(@NonNull View container, @Nullable Bundle savedInstanceState, boolean isNeedShowProgress, @IdRes int resBtn, @Nullable final Host host) {
        this(container, savedInstanceState, isNeedShowProgress, resBtn, host, 0);
    }

    public ViewStateWithBtn(@NonNull View container, @Nullable Bundle savedInstanceState, boolean isNeedShowProgress, @IdRes int resBtn, @Nullable final Host host, @DrawableRes int imageRes) {
        super(container, savedInstanceState, isNeedShowProgress, imageRes);
        // Searches content first, then the whole container. The result is used without a null
        // check, so resBtn must exist in one of them.
        btn = content.findViewById(resBtn);
        if (btn == null) {
            btn = container.findViewById(resBtn);
        }
        // The button is raised first and progress after it, so progress still ends up on top of
        // the button.
        btn.bringToFront();
        if (progress != null) {
            progress.bringToFront();
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null host, clicks do nothing. The keyboard is hidden before onBtnClick
                // runs.
                if (host != null) {
                    UiUtils.hideKeyboard(host.getActivity());
                    host.onBtnClick();
                }
            }
        });

        if (savedInstanceState == null) {
            return;
        }
        // The button is VISIBLE only if BTN_KEY was saved as true. Otherwise it is set to GONE.
        btn.setVisibility(savedInstanceState.getBoolean(BTN_KEY) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void inverseForm(boolean asTopForm) {
        super.inverseForm(asTopForm);
        if (asTopForm) {
            // Only a Button instance is darkened. Other view types keep their look.
            if (btn instanceof Button) {
                UiUtils.makeBtnDark((Button) btn);
            }
        }
    }

    public View getBtn() {
        return btn;
    }

    public void setBtnText(@StringRes int stringId) {
        setBtnText(btn.getContext().getString(stringId));
    }

    public void setBtnText(String str) {
        // A button that is not a Button instance ignores the text.
        if (btn instanceof Button) {
            ((Button) btn).setText(str);
        }
    }

    public void setBtnShow() {
        // Acts only when the button is GONE, so an INVISIBLE button is not shown by this method.
        if (btn.getVisibility() == View.GONE) {
            btn.startAnimation(fadeIn);
            btn.setVisibility(View.VISIBLE);
        }
    }

    public void setBtnHide() {
        // Fades out and sets GONE only when the button is currently visible.
        if (btn.getVisibility() == View.VISIBLE) {
            btn.startAnimation(fadeOut);
            btn.setVisibility(View.GONE);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // Runs after the parent writes its flags, so both sets of keys end up in the same Bundle.
        if (btn.getVisibility() == View.VISIBLE) {
            outState.putBoolean(BTN_KEY, true);
        }
    }

    /**
     * Receives button clicks. getActivity supplies the activity whose keyboard is hidden before
     * each click.
     */
    public interface Host {
        void onBtnClick();

        Activity getActivity();
    }
}
