package ru.taltavia.faktura.multibank.model.forms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;

/**
 * Форма оплаты услуги (биллинг): поля строятся сервером, после изменения полей
 * сервер может прислать следующий шаг формы
 */
public class BillingForm implements Parcelable {

    private String serviceId;
    private String serviceName;
    private String submitButton;
    private String agreement;
    /** Состояние чекбокса соглашения, переносится между шагами формы */
    private String agreementValue;
    private ArrayList<Field> fields;

    public static BillingForm parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        BillingForm form = new BillingForm();
        form.serviceId = JsonParser.getNullableString(json, "serviceId");
        form.serviceName = JsonParser.getNullableString(json, "serviceName");
        form.submitButton = JsonParser.getNullableString(json, "submitButton",
                FakturaApp.getContext().getString(R.string.btn_pay));
        form.agreement = JsonParser.getNullableString(json, "agreement");
        form.fields = parseFieldsArray(json, "fields", false);
        return form;
    }

    /**
     * @param othBank поля счетов - для переводов в другие банки
     * @return поля формы (поля неизвестных типов пропускаются)
     */
    public static ArrayList<Field> parseFieldsArray(JSONObject json, String key, boolean othBank) {
        JSONArray array = json.optJSONArray(key);
        int length = array == null ? 0 : array.length();
        ArrayList<Field> fields = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            Field field = Field.parse(array.optJSONObject(i), othBank);
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    private BillingForm() {
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSubmitButton() {
        return submitButton;
    }

    public String getAgreement() {
        return agreement;
    }

    public String getAgreementValue() {
        return agreementValue;
    }

    public void setAgreementValue(String agreementValue) {
        this.agreementValue = agreementValue;
    }

    public ArrayList<Field> getFields() {
        return fields;
    }

    /**
     * @return true для оплаты мобильной связи (в форме есть номер телефона)
     */
    public boolean isPhone() {
        if (fields != null) {
            for (Field field : fields) {
                if (field.getInput() == Field.Input.MOBILEBOX || field.getInput() == Field.Input.NEWMOBILEBOX) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    protected BillingForm(Parcel in) {
        serviceId = in.readString();
        serviceName = in.readString();
        submitButton = in.readString();
        agreement = in.readString();
        agreementValue = in.readString();
        // поля читаются со своими классами (поле счетов - AccountFieldWithType)
        fields = in.readArrayList(Field.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceId);
        dest.writeString(serviceName);
        dest.writeString(submitButton);
        dest.writeString(agreement);
        dest.writeString(agreementValue);
        dest.writeList(fields);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BillingForm> CREATOR = new Creator<BillingForm>() {
        @Override
        public BillingForm createFromParcel(Parcel in) {
            return new BillingForm(in);
        }

        @Override
        public BillingForm[] newArray(int size) {
            return new BillingForm[size];
        }
    };
}
