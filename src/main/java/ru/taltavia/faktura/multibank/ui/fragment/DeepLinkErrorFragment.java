/*
 * Inflates the deep-link error screen and adjusts it before returning it: in express mode the top
 * text is hidden and the bottom text swapped, and the FPS logo appears only if setFps(true) ran
 * before onCreateView.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class DeepLinkErrorFragment extends BaseFragment {

    /**
     * Read only while the view is created, so a later setFps call leaves an existing view
     * unchanged.
     */
    private boolean isFps = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deep_link_error, container, false);
        setTextForExpress(view);
        setFpsLogo(view);
        return view;
    }

    private void setTextForExpress(View view) {
        if (FakturaApp.isExpress()) {
            TextView topTextTv = view.findViewById(R.id.top_text);
            TextView bottomTextTv = view.findViewById(R.id.bottom_text);
            // INVISIBLE keeps the top text's space in the layout, unlike GONE.
            topTextTv.setVisibility(View.INVISIBLE);
            bottomTextTv.setText(R.string.deep_link_error_desc_expres);
        }
    }

    private void setFpsLogo(View view) {
        if (isFps) {
            View fpsLogo = view.findViewById(R.id.deepLinkErrorFpsLogo);
            fpsLogo.setVisibility(View.VISIBLE);
        }
    }

    public void setFps(boolean fps) {
        isFps = fps;
    }

    @Override
    public void setTitle() {
        // Uses an empty string resource so the screen shows no title.
        setTitle(R.string.empty);
    }
}
