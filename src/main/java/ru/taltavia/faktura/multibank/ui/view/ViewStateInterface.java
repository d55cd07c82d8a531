/*
 * Lists the screen-state operations callers can use without depending on ViewState: progress
 * switching, error display, state saving and repeat-button access.
 */
package ru.taltavia.faktura.multibank.ui.view;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public interface ViewStateInterface {
    void progressHide();

    void progressShow();

    void saveState(Bundle outState);

    void setProgressAdd();

    void setProgressRemove();

    void showError(String errorMessage, FragmentActivity activity, boolean inline);

    View getRepeatBtn();
}
