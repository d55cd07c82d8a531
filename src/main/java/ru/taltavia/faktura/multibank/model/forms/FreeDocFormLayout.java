/*
 * Renders a FreeDocForm into controls. createForm clears the layout, adds a row per top-level
 * field, then the struct last. addRow first adds a heading for typeless fields, then picks a
 * control by type, falling back to the field's input. It then configures the control, registers
 * account pickers with the fragment, and recurses into child fields as non-struct rows.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.ui.fragment.FormFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class FreeDocFormLayout extends FormLayout {

    public FreeDocFormLayout(Context context) {
        super(context);
    }

    public FreeDocFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The layout is cleared before the null check, so passing null leaves an empty form.
     */
    public void createForm(FreeDocForm freeDocForm, FormFragment fragment) {
        clearForm();
        if (freeDocForm == null) {
            return;
        }

        if (freeDocForm.getFields() != null) {
            for (FreeDocField field : freeDocForm.getFields()) {
                addRow(field, false, fragment);
            }
        }
        if (freeDocForm.getStruct() != null) {
            addRow(freeDocForm.getStruct(), true, fragment);
        }
    }

    /**
     * Returns only the control built for this field, or null for headings and unsupported inputs;
     * controls for child fields are not returned.
     */
    public View addRow(FreeDocField field, boolean struct, FormFragment fragment) {
        Context context = getContext();
        FreeDocField.Type type = field.getType();
        ValidateControl fieldView = null;

        // A typeless field acts as a group heading. A normal row shows the name and hint in the
        // offer_title layout, while the struct row only shows its hint as a big title, and only if
        // the hint is non-empty.
        if (type == null) {
            if (!struct) {
                View title = inflate(context, R.layout.offer_title, null);
                TextView titleView = (TextView) title.findViewById(R.id.title);
                titleView.setText(field.getName());
                TextView infoView = (TextView) title.findViewById(R.id.info);
                infoView.setText(field.getHint());
                if (FakturaApp.isLiteMode()) {
                    titleView.setTextColor(UiUtils.TOOLBAR_BG_DARK_COLOR);
                    infoView.setTextColor(UiUtils.getColor(R.color.toolbar_subtext));
                }
                addToLayout(title);
            } else if (!TextUtils.isEmpty(field.getHint())) {
                addBigTitle(field.getHint());
            }
        }

        type = field.getType();
        if (type != null) {
            // Type-specific controls take precedence over the input mapping. For example, DEPOSIT
            // and LOAN reuse the combobox, and ACCOUNT and CARD share the accounts picker.
            switch (type) {
                case FILE:
                    fieldView = new FileControl(context);
                    break;
                case DEPOSIT:
                case LOAN:
                    fieldView = new ComboboxControl(context);
                    break;
                case ACCOUNT:
                case CARD:
                    fieldView = new AccountsControl(context);
                    break;
                case DEPARTMENT:
                    fieldView = new SelectDepartmentControl(context);
                    break;
                case TEXT:
                    fieldView = new WikiTextControl(context);
                    break;
                default:
                    //ignore
            }
        }

        Field.Input input = field.getInput();
        // Fallback by input. This applies when the type had no dedicated control or was null with
        // select values present, which generateInput turned into COMBOBOX.
        if (fieldView == null && input != null) {
            //create a control by the input of field
            switch (input) {
                case COUNTERBOX:
                case CURRENCYBOX:
                case TEXTBOX:
                case MEMO:
                    fieldView = new TextboxControl(context);
                    break;
                case DATE:
                    fieldView = new DateControl(context);
                    break;
                case COMBOBOX:
                    fieldView = new ComboboxControl(context);
                    break;
                case CHECKBOX:
                case AGREEMENT:
                    fieldView = new CheckboxControl(context);
                    break;
                case HTML: //todo support control for html
                    break;
            }
        }

        if (fieldView != null) {
            addAllOptions(fieldView, field, fragment);
        }

        // The missing-pay-accounts case is recorded and swallowed, so the remaining rows of the
        // form are still built.
        if (fieldView instanceof AccountsControl) {
            try {
                ((AccountsControl) fieldView).addToAccountsRequestHelper(fragment);
            } catch (NoPayAccountsException e) {
                FakturaApp.crashlytics.recordException(e);
                e.printStackTrace();
            }
        }

        // Children are added after the parent's own control, always with struct=false, so a
        // typeless child shows the full title row.
        if (field.getFields() != null) {
            for (FreeDocField f : field.getFields()) {
                addRow(f, false, fragment);
            }
        }

        return fieldView;
    }
}
