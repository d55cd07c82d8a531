package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.network.request.Request;

/**
 * Экран для тестировщиков: смена адреса сервера, на который уходят запросы
 */
public class TestFragment extends BaseFragment implements View.OnClickListener {

    private EditText url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test, container, false);
        url = view.findViewById(R.id.url);
        if (savedInstanceState == null) {
            url.setText(Request.getBaseUrl());
        }
        view.findViewById(R.id.btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Request.setBaseUrl(url.getText().toString().trim());
        UiUtils.hideKeyboard(getActivity());
        UiUtils.showCenterToast(getContext(), Request.getBaseUrl());
    }

    @Override
    public void setTitle() {
        setTitle(R.string.tester);
    }
}
