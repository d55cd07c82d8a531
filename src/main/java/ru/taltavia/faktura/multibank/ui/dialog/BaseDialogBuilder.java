/*
 * Fluent builder that creates a DialogFragment subclass from its class name and shows it. The type
 * parameter lets each setter return the concrete builder through self(), so chained calls keep
 * subclass methods available. show() takes its arguments from the subclass's prepareArguments,
 * attaches the request code either to the target fragment or to the arguments, and adds the dialog
 * with a commit that tolerates saved state.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

abstract public class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {
    public static String ARG_REQUEST_CODE = "request_code";
    /**
     * Request code used when neither setter has supplied one.
     */
    private static int DEFAULT_REQUEST_CODE = -42;
    private final FragmentManager mFragmentManager;
    private final Context mContext;
    private final Class<? extends DialogFragment> mClass;
    private boolean mCancelable = false;
    private String mTag = "up";
    private Fragment mTargetFragment;
    private int mRequestCode = DEFAULT_REQUEST_CODE;

    BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends DialogFragment> dialogClass) {
        mFragmentManager = fragmentManager;
        // Only the application context is kept, so the builder holds no reference to the caller's
        // activity context.
        mContext = context.getApplicationContext();
        mClass = dialogClass;
    }

    abstract protected T self();

    /**
     * Устанавливает, можно ли закрыть диалог
     *
     * @param cancelable можно ли закрыть диалог
     * @return BaseDialogBuilder
     */
    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    /**
     * Установка данных для возврата
     *
     * @param targetFragment фрагмент, который откроет диалог и принимает результат диалога
     * @param requestCode    уникальный код для возврата
     * @return BaseDialogBuilder
     */
    public T setTargetFragment(Fragment targetFragment, int requestCode) {
        mTargetFragment = targetFragment;
        mRequestCode = requestCode;
        return self();
    }

    public T setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return self();
    }

    /**
     * Установка tag для диалога по умолчанию "up"
     *
     * @param tag String
     * @return BaseDialogBuilder
     */
    public T setTag(String tag) {
        mTag = tag;
        return self();
    }

    public DialogFragment show() {
        return show(mTag);
    }

    protected DialogFragment show(String tag) {
        final Bundle args = prepareArguments();
        DialogFragment df = (DialogFragment) DialogFragment.instantiate(mContext, mClass.getName(),
                args);

        // With a target fragment the request code travels with it; otherwise it is written into
        // the arguments under ARG_REQUEST_CODE.
        if (mTargetFragment != null) {
            df.setTargetFragment(mTargetFragment, mRequestCode);
        } else {
            args.putInt(ARG_REQUEST_CODE, mRequestCode);
        }

        df.setCancelable(mCancelable);
        // commitAllowingStateLoss does not throw when state is already saved, but the dialog may
        // then be lost on restore.
        mFragmentManager.beginTransaction().add(df, tag).commitAllowingStateLoss();

        return df;
    }

    protected abstract Bundle prepareArguments();

}
