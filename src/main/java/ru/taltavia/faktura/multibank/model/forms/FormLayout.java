/*
 * Builds a vertical payment form out of Field descriptions and answers questions about it: which
 * control matches a request key, whether input is valid, and what values to send. createForm and
 * addRow pick a ValidateControl subclass for each Field and pass it through addAllOptions and
 * addToLayout, which assign an id and a tag before attaching it. Children below
 * validateFormPosition are static and survive clearForm; everything added later is dynamic. The
 * keys mobileReqKey and payReqKey are recorded while rows are added and later used by getMobileBox
 * and getAccountsControl to find those controls again. Validation, error checks and field
 * collection all walk the child views in order and skip hidden rows.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.PayProduct;
import ru.taltavia.faktura.multibank.ui.dialog.calendar.MounthControl;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.fragment.FormFragment;
import ru.taltavia.faktura.multibank.ui.fragment.SearchItemFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class FormLayout extends LinearLayout implements Validate, SearchItemFragment.Host {


    /**
     * Counts phone controls ever added through addRow or addSearchUserByPhoneControl; only the
     * first one triggers the contacts permission check, and clearForm does not reset it.
     */
    private int numberOfPhoneFields = 0;
    /**
     * Index of the first dynamic child; children with a lower index are kept by clearForm and
     * ignored by emptyForm. At 0 every child counts as dynamic.
     */
    private int validateFormPosition = 0;

    /**
     * Request key of the latest MOBILEBOX/NEWMOBILEBOX row, read back by getMobileBox; cleared by
     * clearForm.
     */
    protected String mobileReqKey;
    /**
     * Request key of the accounts control, set by addRow, addControl or lazily by
     * getAccountsControl; cleared by clearForm.
     */
    protected String payReqKey;

    /**
     * Set to true while rows are being removed or added; createForm leaves it true, and clearForm
     * or setUpdating sets it back to false.
     */
    protected boolean isUpdating;
    private boolean withHardRequestFocus;

    public FormLayout(Context context) {
        super(context);
    }

    public FormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Необходимо вызвать после создания всех статических элементов и до добавления динамических
     */
    public void fixValidatePosition() {
        // Records how many children exist now, so that with three static views clearForm later
        // removes only children from index 3 upward.
        validateFormPosition = getChildCount();
    }

    /**
     * Создает форму
     * Clears current and creates new form.
     *
     * @param fields           - список всех полей формы
     * @param formFragment     - фрагмент, нужен для некоторых контролов
     * @throws NoPayAccountsException - при отсутвии свободных счетов по AccountsControl
     */
    public void createForm(List<Field> fields, FormFragment formFragment) throws NoPayAccountsException {
        // Old dynamic rows and both stored keys are dropped first, then all fields are appended in
        // order.
        clearForm();
        createForm(fields, formFragment, -1);
    }

    /**
     * Создает форму
     * Creates new form.
     *
     * @param fields           - список всех полей формы
     * @param formFragment     - фрагмент, нужен для некоторых контролов
     * @param index            - index в списке, с которого добавлять (-1 - в конец)
     * @throws NoPayAccountsException - при отсутвии свободных счетов по AccountsControl
     */
    public void createForm(List<Field> fields, FormFragment formFragment, int index) throws NoPayAccountsException {
        // Null fragment, null list or empty list add nothing and leave isUpdating unchanged.
        if (formFragment != null && fields != null && !fields.isEmpty()) {
            isUpdating = true;
            for (Field field : fields) {
                addRow(field, formFragment, index);
                // With an explicit index each next field goes one slot further, so fields keep
                // their order: index 3 with three fields places them at 3, 4 and 5. With -1 every
                // row is appended.
                if (index != -1) {
                    index++;
                }
            }
        }
    }

    /**
     * Создает форму
     * Creates new form.
     *
     * @param row              - строка таблицы, которую выбрали. Список полей строки таблицы
     * @param formFragment     - фрагмент, нужен для некоторых контролов
     * @throws NoPayAccountsException - при отсутвии свободных счетов по AccountsControl
     */
    public void createForm(BillingTable.Row row, FormFragment formFragment) throws NoPayAccountsException {
        clearForm();
        // Unlike the list overload, the form is cleared even when the row or its cells are null or
        // empty.
        if (formFragment != null && row != null && row.getCells() != null && !row.getCells().isEmpty()) {
            isUpdating = true;
            for (Field field : row.getCells()) {
                addRow(field, formFragment);
            }
        }
    }

    /**
     * Clear form from all dynamic views and reset mobile and pay fields keys.
     */
    public void clearForm() {
        isUpdating = true;
        // Removes from the last child down to validateFormPosition so that the indices still to be
        // removed are not shifted by earlier removals.
        for (int i = getChildCount() - 1; i >= validateFormPosition; i--) {
            removeViewAt(i);
        }
        mobileReqKey = null;
        payReqKey = null;
        isUpdating = false;
    }

    /**
     * Clear part of the form from dynamic views.
     */
    public void clearForm(int startIndex, int count) {
        isUpdating = true;
        // Walks backwards over the range: startIndex 2 and count 3 removes children 4, 3 and 2.
        // The stored request keys are kept.
        for (int i = startIndex + count - 1; i >= startIndex; i--) {
            removeViewAt(i);
        }
        isUpdating = false;
    }

    //ADDING ROWS

    /**
     * Add top and bottom paddings to the view
     */
    public void addTopAndBottomPadding(View layoutBlock) {
        int padding = Metrics.EDGE_MARGIN;
        // The margin is added to the existing top and bottom padding rather than replacing it, so
        // calling this twice doubles the extra space.
        layoutBlock.setPadding(layoutBlock.getPaddingLeft(), layoutBlock.getPaddingTop() + padding,
                layoutBlock.getPaddingRight(), layoutBlock.getPaddingBottom() + padding);
    }

    public boolean emptyForm() {
        // True when there are no children past the static part.
        return getChildCount() <= validateFormPosition;
    }

    /**
     * Добавляет строку формы в конец списка
     */
    public ValidateControl addRow(Field field, FormFragment formFragment) throws NoPayAccountsException {
        return addRow(field, formFragment, -1);
    }

    /**
     * Добавляет строку формы.
     *
     * @param field
     * @param formFragment
     * @param index        - index in list
     * @return - null, если поле null или для него не выбран контрол
     */
    @SuppressWarnings("EnumSwitchStatementWhichMissesCases")
    protected ValidateControl addRow(Field field, FormFragment formFragment, int index) throws NoPayAccountsException {
        if (field == null) {
            return null;
        }

        ValidateControl validateControl = null;

        // A table takes precedence over any input type; a field with neither gets no control, and
        // null is returned after nothing is added.
        if (field.getTable() != null) {
            validateControl = new TableControl(getContext());
        } else if (field.getInput() != null) {
            switch (field.getInput()) {
                case CHECKBOX:
                case AGREEMENT:
                    validateControl = new CheckboxControl(getContext());
                    break;
                case MOBILEBOX:
                case NEWMOBILEBOX:
                    validateControl = new MaskControl(getContext());
                    // Post-increment means only the form's first phone field, counted together
                    // with addSearchUserByPhoneControl, asks the fragment to check contacts
                    // permission.
                    if (numberOfPhoneFields++ == 0) {
                        formFragment.checkContactsPermission(validateControl);
                    }
                    mobileReqKey = field.getReqKey();
                    break;
                case DATE:
                    // A date without a day is shown as a period control tagged with the field
                    // name; the break inside the branch skips the DateControl.
                    if (field.isWithoutDay()) {
                        validateControl = new PeriodControl(getContext()).setControlTag(field.name);
                        break;
                    }
                    validateControl = new DateControl(getContext());
                    break;
                case PERIOD:
                    validateControl = new PeriodControl(getContext()).setControlTag(field.name);
                    break;
                case COMBOBOX:
                    // Only an AccountFieldWithType that has a values source becomes an accounts
                    // control, and its key is remembered so getAccountsControl finds it; other
                    // combo boxes get a plain ComboboxControl.
                    if (field instanceof AccountFieldWithType && ((AccountFieldWithType) field).getValuesSrc() != null) {
                        validateControl = new AccountsControl(getContext());
                        payReqKey = field.getReqKey();
                    } else {
                        validateControl = new ComboboxControl(getContext());
                    }
                    break;
                case HTML:
                    validateControl = new WikiTextControl(getContext());
                    break;
                case BARCODE:
                    validateControl = new BarcodeControl(getContext());
                    break;
                default:
                    // Remaining input types fall back to a plain text box, or to a masked box when
                    // the field carries a non-empty mask.
                    if (TextUtils.isEmpty(field.getMask())) {
                        validateControl = new TextboxControl(getContext());
                    } else {
                        validateControl = new MaskControl(getContext());
                    }
            }
        }
        // Field, fragment and position are applied here, and a null control is silently skipped.
        addAllOptions(validateControl, field, formFragment, index);
        // The accounts control is registered with the request helper only after it is attached, so
        // it already has its field and id at that point.
        if (validateControl instanceof AccountsControl) {
            ((AccountsControl) validateControl).addToAccountsRequestHelper(formFragment);
        }
        return validateControl;
    }

    public void addAllOptions(ValidateControl control, Field field, DataDroidFragment dataDroidFragment) {
        addAllOptions(control, field, dataDroidFragment, -1);
    }

    /**
     * setField must run before addToLayout, because addToLayout reads the request key to decide on
     * the cross-service tag.
     */
    protected void addAllOptions(ValidateControl control, Field field, DataDroidFragment dataDroidFragment, int index) {
        if (control != null) {
            control.setField(field);
            control.setFragment(dataDroidFragment);
            addToLayout(control, index);
        }
    }

    public void addToLayout(View control) {
        addToLayout(control, -1);
    }

    public void addToLayout(View control, int index) {
        // Only views without an id get a generated one, so ids set by callers are kept.
        if (control.getId() == View.NO_ID) {
            control.setId(generateChildViewId());
        }

        if (control instanceof ValidateControl) {
            String field = ((ValidateControl) control).getReqKey();
            // Controls whose key is amount, op2 or orderSum are tagged so they can be found as the
            // amount field through the view tag.
            if ("amount".equals(field) || "op2".equals(field) || "orderSum".equals(field)) {
                control.setTag("amountForCrossService");
            }
        }

        // With index -1 the view is appended at the end.
        addView(control, index);
    }

    protected int generateChildViewId() {
        // Starts at child count plus 1000 and steps up until no view in this subtree has that id:
        // with 5 children and 1005 taken, 1006 is returned.
        int id = getChildCount() + 1000;
        while (findViewById(id) != null) {
            id++;
        }
        return id;
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    public void setUpdating(boolean updating) {
        isUpdating = updating;
    }


    @Override
    public boolean validate() {
        return validateByMode(false);
    }

    @Override
    public boolean validateSoft() {
        return validateByMode(true);
    }

    /**
     * Soft mode calls validateSoft on each row and never scrolls; hard mode calls validate and
     * scrolls to the first failure.
     */
    private boolean validateByMode(boolean softValideMode) {
        boolean validate = true;
        boolean toScroll = true;

        // All visible Validate rows are checked, static ones included; the loop does not stop at a
        // failure, so each row's check runs.
        for (int i = 0; i < getChildCount(); i++) {
            View formRow = getChildAt(i);
            if (formRow.getVisibility() == View.VISIBLE && formRow instanceof Validate && !isNotRequiredInDsf(formRow)) {
                boolean result;
                if (softValideMode) {
                    result = ((Validate) formRow).validateSoft();
                } else {
                    result = ((Validate) formRow).validate();
                }
                // toScroll limits scrolling to the first failing row; the rectangle is extended by
                // EDGE_MARGIN below so the row is not shown flush with the screen edge.
                if (!softValideMode && toScroll && !result) {
                    formRow.requestRectangleOnScreen(new Rect(0, 0, formRow.getWidth(), formRow.getHeight() + Metrics.EDGE_MARGIN), false);
                    toScroll = false;
                }
                // result is computed before this line, so the && never skips a row's own
                // validation.
                validate = validate && result;
            }
        }
        return validate;
    }

    /**
     * В форме FreeDocFormLayout необязательное пустое поле не проверяется
     */
    private boolean isNotRequiredInDsf(View formRow) {
        // Applies only when this layout is a FreeDocFormLayout and the row is optional with an
        // empty value; such rows are left out of both validation modes.
        return this instanceof FreeDocFormLayout && formRow instanceof ValidateControl
                && !((ValidateControl) formRow).isRequired()
                && TextUtils.isEmpty(((ValidateControl) formRow).getValue());
    }

    //VALIDATION

    public boolean hasError() {
        // The focused control is judged by a fresh soft validation of its current input, others by
        // their stored error state; the first error found ends the search.
        for (int i = 0; i < getChildCount(); i++) {
            View formRow = getChildAt(i);
            if (formRow.getVisibility() == View.VISIBLE && formRow instanceof ValidateControl) {
                if (((ValidateControl) formRow).hasFocus()) {
                    if (!((ValidateControl) formRow).validateSoft()) {
                        return true;
                    }
                } else if (((ValidateControl) formRow).hasError()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Возвращает список полей для отправки (видимые контролы с непустым ключом)
     */
    public List<FieldToServer> getFields() {
        List<FieldToServer> fieldsList = new ArrayList<>();

        // Collects in child order; hidden controls and controls with a null or empty request key
        // are not sent.
        for (int i = 0; i < getChildCount(); i++) {
            View formRow = getChildAt(i);
            if (formRow.getVisibility() == View.VISIBLE && formRow instanceof ValidateControl) {
                if (!TextUtils.isEmpty(((ValidateControl) formRow).getReqKey())) {
                    fieldsList.add(((ValidateControl) formRow).createFieldToServer());
                }
            }
        }

        return fieldsList;
    }

    @Override
    public View getChildById(int id) {
        // Lookup by id is delegated to UiUtils with this layout as the root.
        return UiUtils.getChildById(this, id);
    }

    public boolean isHaveAccountControl() {
        // Searches from the last child, but any AccountsControl among the direct children yields
        // true.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View formRow = getChildAt(i);
            if (formRow instanceof AccountsControl) {
                return true;
            }
        }
        return false;
    }

    //FORM ACTION

    /**
     * Возвращает элмент формы по ключу req
     */
    public ValidateControl getValidateControl(String req) {
        // Null or empty keys never match; otherwise the first direct child with an equal request
        // key wins.
        if (TextUtils.isEmpty(req)) return null;

        for (int i = 0; i < getChildCount(); i++) {
            View formRow = getChildAt(i);
            if (formRow instanceof ValidateControl && req.equals(((ValidateControl) formRow).getReqKey())) {
                return (ValidateControl) formRow;
            }
        }

        return null;
    }

    /**
     * Если в фокусе ValidateControl, то при необходимости спрятать клавиатуру, вернуть фокус на лэйаут и вернуть результат вызова ValidateControl#isOnChangeEvent()
     */
    public boolean stealNextAction(boolean needHideKeyboard, FragmentActivity activity) {
        // getFocusedChild returns the direct child that has or contains focus, so a focused inner
        // editor still resolves to its control.
        View focusedControl = getFocusedChild();

        if (focusedControl instanceof ValidateControl) {
            ValidateControl currentControl = (ValidateControl) focusedControl;

            if (needHideKeyboard) {
                UiUtils.hideKeyboard(activity);
            }
            //забираем фокус у контрола на лэйаут
            this.requestFocus();
            return currentControl.isOnChangeEvent();
        }

        return false;
    }

    /**
     * Если в фокусе ValidateControl, то возвращает фокус на лэйаут
     */
    public void stealNextAction() {
        View focusedControl = getFocusedChild();

        if (focusedControl instanceof ValidateControl) {
            //забираем фокус у контрола на лэйаут
            this.requestFocus();
        }
    }

    /**
     * Валюта счета из AccountsControl формы
     */
    public Currency getCurrency() {
        AccountsControl accounts = getAccountsControl();
        return accounts != null ? accounts.getCurrency() : null;
    }

    /**
     * Передает валюту всем элементам формы, реализующим Currency.Host
     */
    public void currencyChange(Currency currency) {
        // A null currency leaves all children unchanged; otherwise every direct child implementing
        // Currency.Host receives it.
        if (currency == null) return;

        for (int i = 0; i < getChildCount(); i++) {
            final View childAt = getChildAt(i);
            if (childAt instanceof Currency.Host) {
                ((Currency.Host) childAt).setCurrency(currency);
            }
        }
    }

    public MaskControl getMobileBox() {
        // Returns null when no phone row was added, because a null key never matches in
        // getValidateControl.
        return (MaskControl) getValidateControl(mobileReqKey);
    }

    public AccountsControl getAccountsControl() {
        // Without a known key the first AccountsControl child is returned and its key is cached
        // for later calls; with no such child the null key makes the final lookup return null.
        if (payReqKey == null) {
            //ключ счета еще не известен - берем первый AccountsControl
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof AccountsControl) {
                    payReqKey = ((AccountsControl) child).getReqKey();
                    return (AccountsControl) child;
                }
            }
        }

        return (AccountsControl) getValidateControl(payReqKey);
    }

    public String getValue(String reqKey) {
        ValidateControl validateControl = getValidateControl(reqKey);
        // Null when no control has this key.
        return validateControl == null ? null : validateControl.getValue();
    }

    @Override
    public String getLabel() {
        return null;
    }

    public void hideTopSpace() {
        // findViewById searches this layout and all its descendants for the top space view; a
        // missing view is ignored.
        View topSpace = findViewById(R.id.top_space);
        if (topSpace != null) {
            topSpace.setVisibility(GONE);
        }
    }

    public TrnSwitchControl addSwitchControl(Field field, DataDroidFragment formFragment) {
        if (field == null) {
            return null;
        }

        // Fragment and field are set before attaching so addToLayout can read the request key.
        TrnSwitchControl switchControl = new TrnSwitchControl(getContext());
        switchControl.setFragment(formFragment);
        switchControl.setField(field);
        addToLayout(switchControl);
        return switchControl;
    }

    public CheckboxControl addCheckbox(Field field, DataDroidFragment formFragment) {
        if (field == null) {
            return null;
        }

        CheckboxControl checkboxControl = new CheckboxControl(getContext());
        addAllOptions(checkboxControl, field, formFragment);
        return checkboxControl;
    }

    public LabelControl addLabelControl(int labelRes, String value) {
        LabelControl labelControl = new LabelControl(getContext());
        // Labels have no Field, so addToLayout assigns an id but never the amount tag.
        labelControl.setValues(labelRes, value);
        addToLayout(labelControl);
        return labelControl;
    }

    public void addHtmlText(String htmlText) {
        // Empty or null HTML adds nothing.
        if (!TextUtils.isEmpty(htmlText)) {
            LabelControl labelControl = new LabelControl(getContext());
            labelControl.setHtmlText(htmlText);
            addToLayout(labelControl);
        }
    }

    public TextboxControl addTextbox(Field field) {
        // No fragment is passed, so the control gets a null fragment.
        return addTextbox(field, null);
    }

    public TextboxControl addTextbox(Field field, FormFragment formFragment) {
        if (field == null) {
            return null;
        }

        TextboxControl textboxControl = new TextboxControl(getContext());
        addAllOptions(textboxControl, field, formFragment);
        return textboxControl;
    }

    public MaskControl addMaskedTextbox(Field field, FormFragment formFragment) {
        if (field == null) {
            return null;
        }

        MaskControl maskedTextBoxControl = new MaskControl(getContext());
        addAllOptions(maskedTextBoxControl, field, formFragment);
        return maskedTextBoxControl;
    }

    public SearchUserByPhoneControl addSearchUserByPhoneControl(Field field, FormFragment formFragment) {
        if (field == null) {
            return null;
        }

        SearchUserByPhoneControl searchUserByPhoneControl = new SearchUserByPhoneControl(getContext());
        addAllOptions(searchUserByPhoneControl, field, formFragment);
        // Shares the counter with phone rows from addRow, so the permission check runs only if no
        // phone control was added before.
        if (numberOfPhoneFields++ == 0) {
            formFragment.checkContactsPermission(searchUserByPhoneControl);
        }
        return searchUserByPhoneControl;
    }

    public ComboboxControl addCombobox(Field field) {
        return addCombobox(field, null);
    }

    public ComboboxControl addCombobox(Field field, FormFragment formFragment) {
        if (field == null) {
            return null;
        }

        ComboboxControl comboboxControl = new ComboboxControl(getContext());
        addAllOptions(comboboxControl, field, formFragment);
        return comboboxControl;
    }

    public ValidateControl addControl(ValidateControl cb, Field field) {
        // The control is attached without a fragment; null control or field adds nothing.
        if (cb == null || field == null) {
            return null;
        }
        cb.setField(field);
        addToLayout(cb);
        return cb;
    }

    public AccountsControl addAccountsControl(Field field, FormFragment formFragment) throws NoPayAccountsException {
        // Passing update as true makes addControl register with the request helper with a null
        // product.
        return addControl(field, formFragment, null, true);
    }

    public AccountsControl addAccountsControl(Field field, FormFragment formFragment, PayProduct item, boolean noPay) throws NoPayAccountsException {
        // Registration is deferred here so the ids and noPay flag are set before
        // addToAccountsRequestHelper runs.
        AccountsControl accountsControl = addControl(field, formFragment, item, false);

        if (accountsControl != null && field != null) {
            accountsControl.setIds(field.getValues(), noPay);
            accountsControl.addToAccountsRequestHelper(formFragment, item);
        }

        return accountsControl;
    }

    public AccountsControl addControl(Field field, FormFragment formFragment, PayProduct item, boolean update)
            throws NoPayAccountsException {
        if (field == null) {
            return null;
        }

        // Overwrites any earlier payReqKey, so getAccountsControl then returns this control.
        payReqKey = field.getReqKey();
        AccountsControl accountsControl = new AccountsControl(getContext());
        accountsControl.setField(field);
        accountsControl.setFragment(formFragment);
        addToLayout(accountsControl);

        // The FPS flag is set after the field is applied, because getType is read from the
        // configured control; both FPS types enable it.
        if (accountsControl.getType() != null
                && (accountsControl.getType() == AccountComboboxType.FPS
                || accountsControl.getType() == AccountComboboxType.FPS_ORGANIZATION)) {
            accountsControl.setFps(true);
        }
        if (update) {
            accountsControl.addToAccountsRequestHelper(formFragment, item);
        }
        return accountsControl;
    }

    public MounthControl addMonthControl(Field field, FormFragment dataDroidFragment) {
        if (field == null) {
            return null;
        }

        MounthControl mounthControl = new MounthControl(getContext());
        addAllOptions(mounthControl, field, dataDroidFragment);
        return mounthControl;
    }

    public SearchItemControl addAutoComplete(Field field, FormFragment formFragment) {
        // Uses the default recent-search tag for the search control.
        return addAutoComplete(field, "recent_search_bank_set", formFragment);
    }

    public SearchItemControl addAutoComplete(Field field, String tag, FormFragment formFragment) {
        // There is no null check on field here, unlike the other add methods.
        SearchItemControl searchItemControl = new SearchItemControl(getContext());
        searchItemControl.setType(tag);
        addAllOptions(searchItemControl, field, formFragment);
        return searchItemControl;
    }

    public PrefixTextboxControl addPrefixTextbox(Field field, String prefix) {
        if (field == null) {
            return null;
        }

        // The prefix is set before the field, and no fragment is passed.
        PrefixTextboxControl control = new PrefixTextboxControl(getContext());
        control.setPrefix(prefix);
        addAllOptions(control, field, null);
        return control;
    }

    public TextboxControl addAccountTextbox(Field field, boolean isWithMask) {
        if (field == null) {
            return null;
        }

        TextboxControl accountControl;

        // The masked variant is configured with a fixed pattern and its slot character before the
        // field is applied.
        if (isWithMask) {
            accountControl = new MaskControl(getContext());
            ((MaskControl) accountControl).setMask("ˍˍˍ ˍˍ ˍˍˍ ˍ ˍˍˍˍ ˍˍˍˍˍˍˍ", 'ˍ');
        } else {
            accountControl = new TextboxControl(getContext());
        }

        addAllOptions(accountControl, field, null);
        return accountControl;
    }

    public void addDivider() {
        // inflate with this as root attaches the divider as the last child.
        inflate(getContext(), R.layout.divider, this);
    }

    public void addDividerThin() {
        inflate(getContext(), R.layout.divider_thin, this);
    }

    //TEXT/TITLES

    public TextView addText(CharSequence text) {
        // Appends body text in the PropsTitle style.
        return addText(text, R.style.PropsTitle, -1);
    }

    /**
     * Adds title and space with default style
     */
    public TextView addTitle(int resId) {
        return addTitle(resId, -1);
    }

    /**
     * Adds title with image and spaces with default style
     */
    public void addTitleWithImage(int titleResId, int imageResId) {
        addTitleWithImage(titleResId, -1, imageResId);
    }

    /**
     * Adds title and space with option to choose position and with default style
     */
    public TextView addTitle(int resId, int index) {
        // Title and its spacer share the index logic: the title goes at index and the spacer at
        // index + 1, directly below it; with -1 both are appended in that order.
        TextView title = addText(getContext().getString(resId), getTitleStyleRes(), index);

        addView(UiUtils.getSpace(getContext(), Metrics.ITEM_INDENT), index != -1 ? index + 1 : -1);

        return title;
    }

    /**
     * Adds title with image and spaces with option to choose position and with default style
     */
    public void addTitleWithImage(int titleResId, int index, int imageResId) {
        // A horizontal row holding the image and the title, centered vertically and as wide as the
        // form.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(getContext());
        title.setText(titleResId);
        UiUtils.setStyleCompat(title, getTitleStyleRes());
        ImageView image = new ImageView(getContext());
        image.setImageResource(imageResId);
        image.setPadding(Metrics.EDGE_MARGIN, 0, 0, 0);

        // Image is added before the title so it appears on the left, with EDGE_MARGIN padding on
        // its left side.
        layout.addView(image, -1);
        layout.addView(title, -1);

        // With -1 the form gets a spacer, the row and another spacer appended. With index 4 the
        // first spacer goes to 5, the row is inserted at 5, pushing it to 6, and the last spacer
        // lands at 6, pushing the first to 7.
        addView(UiUtils.getSpace(getContext(), Metrics.ITEM_INDENT), index != -1 ? index + 1 : -1);
        if (index != -1)
            index++;
        addView(layout, index);
        addView(UiUtils.getSpace(getContext(), Metrics.ITEM_INDENT), index != -1 ? index + 1 : -1);
    }

    /**
     * Adds title
     */
    public void addMediumTitle(int resId) {
        addTitle(getContext().getString(resId), R.style.ColorTitle_Medium);
    }

    /**
     * Adds title with ColorTitle style
     */
    public TextView addColorTitle(int resId) {
        return addTitle(getContext().getString(resId), R.style.ColorTitle);
    }

    /**
     * Adds title with ColorTitle style
     */
    public void addColorTitle(String title) {
        addTitle(title, R.style.ColorTitle);
    }

    /**
     * Adds title, whose appearance depends on current mode
     */
    public void addBigTitle(String title) {
        // The style depends on whether the app runs in lite mode.
        addTitle(title, FakturaApp.isLiteMode() ? R.style.BigPrimaryInverse : R.style.BigPrimary);
    }

    /**
     * Adds title with given style
     */
    public TextView addTitle(String title, int style) {
        // Appends through addText, which also adds the edge and indent padding.
        return addText(title, style, -1);
    }

    /**
     * Adds title for control
     */
    public TextView addControlTitle(String title, int style) {
        TextView textView = new TextView(getContext());
        textView.setText(title);
        UiUtils.setStyleCompat(textView, style);
        // Unlike addText, bottom padding is set to 0 so the title sits directly above the control
        // that follows.
        textView.setPadding(textView.getPaddingLeft() + Metrics.EDGE_MARGIN, textView.getPaddingTop() + Metrics.ITEM_INDENT,
                textView.getPaddingRight() + Metrics.EDGE_MARGIN, 0);

        addToLayout(textView, -1);

        return textView;
    }

    /**
     * Adds text with given style and option to choose position
     */
    protected TextView addText(CharSequence text, int style, int index) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        UiUtils.setStyleCompat(textView, style);


        // Padding is read after the style is applied, so EDGE_MARGIN on both sides and ITEM_INDENT
        // on top are added to whatever padding the view has by then.
        textView.setPadding(textView.getPaddingLeft() + Metrics.EDGE_MARGIN, textView.getPaddingTop() + Metrics.ITEM_INDENT,
                textView.getPaddingRight() + Metrics.EDGE_MARGIN, textView.getPaddingBottom());

        addToLayout(textView, index);

        return textView;
    }

    public TextView addCommissionText() {
        TextView textView = new TextView(getContext());
        UiUtils.setStyleCompat(textView, R.style.PrimaryText);
        // No text is set; callers fill the returned view. Extra EDGE_MARGIN is added on the sides
        // and at the bottom.
        textView.setPadding(textView.getPaddingLeft() + Metrics.EDGE_MARGIN, textView.getPaddingTop(),
                textView.getPaddingRight() + Metrics.EDGE_MARGIN, textView.getPaddingBottom() + Metrics.EDGE_MARGIN);

        addToLayout(textView);

        return textView;
    }

    public void addViewWithPadding(View view) {
        // Uses addView directly, so the view gets no generated id and no amount tag.
        view.setPadding(view.getPaddingLeft() + Metrics.EDGE_MARGIN, view.getPaddingTop(),
                view.getPaddingRight() + Metrics.EDGE_MARGIN, view.getPaddingBottom());
        addView(view);
    }

    /**
     * Returns style of a title depends on the current app mode
     */
    protected static int getTitleStyleRes() {
        // Lite mode uses the inverse label style, otherwise the primary text style; addTitle and
        // addTitleWithImage both use it.
        final int style;
        if (FakturaApp.isLiteMode()) {
            style = R.style.PaymentFormLabelInverse;
        } else {
            style = R.style.PrimaryText;
        }
        return style;
    }

    public boolean isWithHardRequestFocus() {
        // Stored only; nothing in this class reads it.
        return withHardRequestFocus;
    }

    public void setWithHardRequestFocus(boolean withHardRequestFocus) {
        this.withHardRequestFocus = withHardRequestFocus;
    }

}
