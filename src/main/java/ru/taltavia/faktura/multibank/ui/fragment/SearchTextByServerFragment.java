/*
 * Abstract server-search screen whose query comes from one text field. Every edit passes the text
 * to onSearchTextChanged with false, and the keyboard's search action passes it with true. The
 * field is bound in onCreateView, so getSearchString returns an empty string before the view
 * exists. The keyboard opens on start, and fillSearch lets an adapter item set the query.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import ru.taltavia.faktura.expressbank.R;
import ru.taltavia.faktura.multibank.ui.adapter.ItemSearchByServerAdapter;
import ru.taltavia.faktura.multibank.ui.adapter.SearchByServerAdapter;
import ru.taltavia.faktura.multibank.util.UiUtils;

public abstract class SearchTextByServerFragment extends SearchByServerFragment
        implements TextView.OnEditorActionListener, ItemSearchByServerAdapter.Host {
    private TextView textView;

    @Override
    public String getSearchString() {
        // Trimmed, unlike the raw text sent from the editor action.
        return textView == null ? "" : textView.getText().toString().trim();
    }

    @Override
    protected int getLayout() {
        return ru.taltavia.faktura.multibank.R.layout.fragment_filter;
    }

    @Override
    protected SearchByServerAdapter getAdapter() {
        return new ItemSearchByServerAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = super.onCreateView(inflater, container, savedInstanceState);
        textView = view.findViewById(R.id.filter);
        textView.setHint(ru.taltavia.faktura.multibank.R.string.action_search);
        textView.setOnEditorActionListener(this);
        final View clearBtn = view.findViewById(R.id.clear_btn);
        // Setting null text fires afterTextChanged, which hides the button and reports an empty
        // search.
        clearBtn.setOnClickListener(view1 -> textView.setText(null));
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while there is text.
                clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                onSearchTextChanged(s.toString(), false);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        UiUtils.showKeyboard(getActivity(), textView);
    }

    /**
     * Returns false even for the search action, so the default editor handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            UiUtils.hideKeyboard(getActivity());
            onSearchTextChanged(textView.getText().toString(), true);
        }

        return false;
    }

    @Override
    public boolean isBankSearch() {
        return false;
    }

    /**
     * setText also fires the watcher, which calls onSearchTextChanged with false. Focus then moves
     * to the root view so the field no longer holds it.
     */
    @Override
    public void fillSearch(String text) {
        textView.setText(text);
        UiUtils.hideKeyboard(getActivity());
        if (getView() != null) {
            getView().requestFocus();
        }
    }
}
