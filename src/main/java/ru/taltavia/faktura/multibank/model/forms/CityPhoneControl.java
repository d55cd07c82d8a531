/*
 * Combines two text box controls, one for the city code and one for the phone number, into one
 * form control whose value is the two parts joined by "#". Validators set on this control are
 * copied to both children. Validation checks the code before the number, and errors from either
 * child appear once in the shared error label while each child's own label is hidden. Both
 * children get this control as their Callable, and methodToPass rebuilds the shared error from
 * their error state.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.view.ErrorTextView;

/**Контрол для двух полей принимающих формат параметра АПИ 495#12345 **/

public class CityPhoneControl extends ValidateControl implements Callable, CreditFormLayout.ContainerFields
{
    private TextboxControl codeView;
    private TextboxControl phoneView;

    public CityPhoneControl(Context context)
    {
        super(context);
    }

    public CityPhoneControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CityPhoneControl(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.form_city_phone;
    }

    @Override
    protected void findViews()
    {
        codeView = (TextboxControl) findViewById(R.id.code);
        codeView.setCallable(this);
        phoneView = (TextboxControl) findViewById(R.id.phone);
        // The phone child's own error display is turned off, and errors go to the common_error
        // label assigned below.
        phoneView.hideErrorHard();
        phoneView.setCallable(this);
        error = (ErrorTextView) findViewById(R.id.common_error);
        divider = null;
    }

    @Override
    public void setField(Field field)
    {
        super.setField(field);
        //известно, что доложен содержать 2 поля (код города и телефон) с одним валидатором
        //передаем их для более удобной обработки
        if (validators != null)
        {
            // Runs after super.setField so the validators it set up are copied into both children,
            // which then check against the same rules.
            codeView.validators.addAll(validators);
            phoneView.validators.addAll(validators);
        }
    }

    @Override
    public void addValidator(Validator validator)
    {
        super.addValidator(validator);
        codeView.addValidator(validator);
        phoneView.addValidator(validator);
    }

    public void setReqKeys(String reqCode, String reqKey)
    {
        codeView.setReqKey(reqCode);
        phoneView.setReqKey(reqKey);
    }

    @Override
    public String getValue()
    {
        return codeView.getValue() + "#" + phoneView.getValue();
    }

    @Override
    public void setDefValue(String defValue)
    {
        // Splits on "#": "495#12345" gives code 495 and number 12345, "495" leaves the number
        // null, and a null or empty value clears both.
        String[] split = (TextUtils.isEmpty(defValue) ? null : defValue.split("#"));
        codeView.setNewDefValue(split != null && split.length > 0 ? split[0] : null);
        phoneView.setNewDefValue(split != null && split.length > 1 ? split[1] : null);
    }

    @Override
    public boolean validate()
    {
        // Stops at the first failing part, so the number is not validated while the code is
        // invalid, and the child's own label is hidden so the message appears only once.
        if (!codeView.validate())
        {
            showError(getContext().getString(R.string.loan_city_code_error));
            codeView.error.setVisibility(GONE);
            return false;
        }

        if (!phoneView.validate())
        {
            showError(getContext().getString(R.string.loan_city_phone_number_error));
            phoneView.error.setVisibility(GONE);
            return false;
        }
        hideError();
        return true;
    }

    @Override
    public void methodToPass()
    {
        // покажем ошибки явно
        boolean ok = true;
        // A code error takes precedence: the number's error is reported only when the code has
        // none, and both child labels are hidden either way.
        if (codeView.hasError())
        {
            showError(getContext().getString(R.string.loan_city_code_error));
            ok = false;
        }
        codeView.error.setVisibility(GONE);
        if (ok && phoneView.hasError())
        {
            showError(getContext().getString(R.string.loan_city_phone_number_error));
            ok = false;
        }
        phoneView.error.setVisibility(GONE);
        if (ok) hideError();
    }

    @Override
    protected void setReadOnly(boolean isReadOnly)
    {
        codeView.setReadOnly(isReadOnly);
        phoneView.setReadOnly(isReadOnly);
    }

    @Override
    protected boolean isReadOnly()
    {
        // Reports only the code child's state, since setReadOnly always sets both children alike.
        return codeView.isReadOnly();
    }

    @Override
    public List<ValidateControl> getControls()
    {
        // Builds a new list on each call, with the code child first and the phone child second.
        List<ValidateControl> list = new ArrayList<>(2);
        list.add(codeView);
        list.add(phoneView);
        return list;
    }
}
