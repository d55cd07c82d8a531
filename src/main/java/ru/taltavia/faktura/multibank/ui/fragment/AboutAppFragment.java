package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;

/**
 * О приложении: иконка, название и версия
 */
public class AboutAppFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_app, container, false);
        ((ImageView) view.findViewById(R.id.image)).setImageBitmap(UiUtils.getAppIcon(getContext()));
        ((TextView) view.findViewById(R.id.title)).setText(R.string.app_name);
        ((TextView) view.findViewById(R.id.value)).setText(getString(R.string.app_version, FakturaApp.getVersionName()));
        return view;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.about_app);
    }

    @Override
    public void onScreenView() {
        Analytics.onScreenView("screen_about_app", null);
    }
}
