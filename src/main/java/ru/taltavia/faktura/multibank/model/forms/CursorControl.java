/*
 * A form row view with a label and a text that behaves like a spinner. The id of the chosen item
 * lives in the view's tag. getRegions loads region items from the local database and may preselect
 * one. A click then opens a filtered selection dialog aimed at the target fragment. The chosen
 * value is expected to come back through updateValue. setValues must run before getRegions,
 * because selection and click handling both use the stored fragment.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.db.ServicesDbHelper;
import ru.taltavia.faktura.multibank.model.Item;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.dialog.FilterDialog;
import ru.taltavia.faktura.multibank.ui.dialog.ItemsFilteredDialog;
import ru.taltavia.faktura.multibank.ui.fragment.ChooseServiceFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class CursorControl extends RelativeLayout {

    /**
     * name shows the row label; fakeSpinner shows the selected value or a hint.
     */
    private TextView name, fakeSpinner;
    private Fragment targetFragment;

    public CursorControl(Context context) {
        super(context);
        initializeViews(context);
    }

    public CursorControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public CursorControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Inflates the row layout directly into this view, so its children can be found with
     * findViewById on the view itself.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.form_row_filtered, this);
        name = (TextView) findViewById(R.id.name);
        fakeSpinner = (TextView) findViewById(R.id.cursor_value);
        setBackgroundResource(R.drawable.selectable_item_bg);
    }

    public void setValues(int resourceName, Fragment fragment) {
        name.setText(resourceName);
        targetFragment = fragment;
    }

    /**
     * Returns the tag as text, for example "15" for a stored id of 15, or null when nothing is
     * selected.
     */
    public String getValue() {
        return getTag() == null ? null : String.valueOf(getTag());
    }

    /**
     * Returns -1 when nothing is selected. The cast expects the tag to be a boxed long, as
     * updateValue stores it.
     */
    public long getValueId() {
        return getTag() == null ? -1 : (long) getTag();
    }

    /**
     * A selectedId that cannot be parsed, null included, is recorded to Crashlytics and leaves id
     * at 0, which means no preselection. Returns false without touching the view, and without
     * attaching a click listener, when there are no regions.
     */
    public boolean getRegions(String selectedId) {
        long id = 0;
        try {
            id = Long.valueOf(selectedId);
        } catch (NumberFormatException numberformatexception) {
            FakturaApp.crashlytics.recordException(numberformatexception);
        }
        ArrayList<Item> items = ServicesDbHelper.getRegions();
        if (items != null && !items.isEmpty()) {
            setAdapter(items, R.string.no_cities, id);
            return true;
        } else {
            return false;
        }
    }

    /**
     * An id of 0, or one not found in the list, shows the hint in secondary color and clears the
     * tag. A match is reported to the fragment as if the user had clicked it, so the target
     * fragment must be a ChooseServiceFragment for the cast to succeed.
     */
    private void setAdapter(final ArrayList<Item> list, final int resourceId, long id) {
        String selectedItemName = null;
        if (id != 0) {
            for (Item item : list) {
                if (item.getId() == id) {
                    selectedItemName = item.getName();
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(selectedItemName)) {
            fakeSpinner.setTextColor(UiUtils.SECONDARY_TEXT);
            fakeSpinner.setText(R.string.cities_hint);
            setTag(null);
        } else {
            ChooseServiceFragment fr = (ChooseServiceFragment) targetFragment;
            fr.onItemClick(selectedItemName, id);
        }

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens with the current tag preselected, or -1 when it is empty. It
                // goes to the target fragment with request code 42.
                FilterDialog dialog = ItemsFilteredDialog.newInstance(list,
                        getContext().getString(R.string.cities_hint), resourceId,
                        v.getTag() == null ? -1 : (long) v.getTag());
                dialog.setTargetFragment(targetFragment, 42);
                ((BaseActivity) targetFragment.getActivity()).innerClick(dialog, targetFragment);
            }

        });
    }

    /**
     * Sets the row to its selected look and stores the id that getValue and getValueId read back.
     */
    public void updateValue(String value, long id) {
        fakeSpinner.setTextColor(UiUtils.PRIMARY_TEXT);
        fakeSpinner.setText(value);
        setTag(id);
    }
}
