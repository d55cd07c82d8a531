package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.ui.view.MaskedEditText;

/**
 * Поле ввода по маске. По умолчанию - мобильный телефон (+7) с выбором из контактов,
 * маску может задать сервер ({@link Field#getMask()}) или вызывающий код ({@link #setMask(String, char)}).
 */
public class MaskControl extends PhoneControl {

    /** Символ, обозначающий место ввода в масках приложения */
    private static final char MASK_CHAR = '\u02cd';
    /** Символ, обозначающий место ввода в масках с сервера */
    private static final char SERVER_MASK_CHAR = '_';
    private static final String PHONE_MASK = "+7 (\u02cd\u02cd\u02cd) \u02cd\u02cd\u02cd-\u02cd\u02cd-\u02cd\u02cd";

    private MaskedEditText maskedValue;
    private boolean phone;

    public MaskControl(Context context) {
        super(context);
    }

    public MaskControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayout() {
        return R.layout.form_mask;
    }

    @Override
    protected void findViews() {
        super.findViews();
        maskedValue = (MaskedEditText) value;
        applyMask(PHONE_MASK, MASK_CHAR, true, false);
        setPhone(true);
    }

    @Override
    public void setField(Field field) {
        Field.Input input = field.getInput();
        if (!TextUtils.isEmpty(field.getMask())) {
            applyMask(field.getMask(), SERVER_MASK_CHAR, field.isDigitOnly(), true);
            setPhone(false);
        } else if (input == Field.Input.MOBILEBOX || input == Field.Input.NEWMOBILEBOX) {
            applyMask(PHONE_MASK, MASK_CHAR, true, false);
            setPhone(true);
        }
        super.setField(field);
    }

    /**
     * Маска из цифр (счет, паспорт): поле перестает быть телефонным
     *
     * @param placeholder символ маски, вместо которого вводятся цифры
     */
    public MaskControl setMask(String mask, char placeholder) {
        applyMask(mask, placeholder, true, false);
        setPhone(false);
        value.setInputType(InputType.TYPE_CLASS_NUMBER);
        return this;
    }

    private void applyMask(String mask, char placeholder, boolean onlyDigits, boolean fromServer) {
        maskedValue.setCharRepresentation(placeholder);
        maskedValue.setMask(mask, onlyDigits, fromServer);
    }

    /**
     * Выбор из контактов и имя контакта есть только у телефонного поля
     */
    private void setPhone(boolean phone) {
        this.phone = phone;
        personBtn.setVisibility(phone ? VISIBLE : GONE);
        maskedValue.setPersonControls(phone ? personName : null, phone ? personIcon : null);
        if (!phone) {
            personName.setVisibility(GONE);
        }
    }

    @Override
    public void hidePersonBtn() {
        super.hidePersonBtn();
    }

    @Override
    protected int generateInput(boolean sum, boolean digit, Field.Input input) {
        this.sum = false;
        if (phone) {
            return InputType.TYPE_CLASS_PHONE;
        }
        return digit ? InputType.TYPE_CLASS_NUMBER : -1;
    }

    /**
     * @return введенные символы без маски (для маски с сервера - текст без незаполненных мест)
     */
    @Override
    public String getValue() {
        return maskedValue.getValue();
    }

    @Override
    public void setDefValue(String defValue) {
        if (!TextUtils.isEmpty(defValue)) {
            maskedValue.clear();
            value.setText(phone ? toPhoneDigits(defValue) : defValue);
        }
    }

    @Override
    public void setNewDefValue(String defValue) {
        // маска хранит введенные символы отдельно от текста: очищаем их перед новым значением
        maskedValue.clear();
        super.setNewDefValue(defValue);
    }

    /**
     * Номер в любом формате (+7 912..., 8 912..., 912...) -> 10 цифр без кода страны
     */
    private static String toPhoneDigits(String phone) {
        String digits = phone.replaceAll("\\D", "");
        if (digits.length() == 11 && (digits.charAt(0) == '7' || digits.charAt(0) == '8')) {
            digits = digits.substring(1);
        }
        return digits;
    }

    public boolean isRawTextFillForValidate() {
        return maskedValue.isRawTextFillForValidate();
    }

    @Override
    public boolean validate() {
        if (!isReadOnly() && !maskedValue.isRawTextEmpty() && !maskedValue.isRawTextFillForValidate()) {
            showError(Validator.getRegexpMessage(null, getContext()));
            return false;
        }
        return super.validate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setReadOnly(!enabled);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        maskedValue.onFocusChange(hasFocus);
        super.onFocusChange(view, hasFocus);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        super.afterTextChanged(editable);
        if (phone) {
            // имя из контактов показывается только для полностью введенного номера
            personName.setVisibility(maskedValue.isRawTextFill() && personName.length() > 0 ? VISIBLE : GONE);
        }
    }
}
