package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.CreditProduct;
import ru.taltavia.faktura.multibank.model.forms.CreditFormLayout;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Заявка на кредит: выбранные условия и анкета (по шагам формы). Продукт без анкеты
 * отправляется только с условиями и телефоном.
 */
public class SendCreditFormRequest extends JsonRequest {
    public static final String URL = "json/sendCreditForm";

    /**
     * @param pprId                id предодобренного предложения
     * @param amount               сумма кредита
     * @param term                 срок кредита
     * @param insurance            согласие на страхование
     * @param personalInfo         шаг анкеты "личные данные"
     * @param addressInfo          шаг анкеты "адреса"
     * @param workInfo             шаг анкеты "работа"
     * @param otherInfo            шаг анкеты "дополнительно"
     * @param noCohabitingRelative нет совместно проживающих родственников
     * @param withoutForm          продукт оформляется без анкеты
     * @param productId            id кредитного продукта
     * @param phoneNumber          телефон для заявки без анкеты
     */
    public SendCreditFormRequest(Long pprId, Double amount, CreditProduct.Period term, boolean insurance,
                                 CreditFormLayout personalInfo, CreditFormLayout addressInfo,
                                 CreditFormLayout workInfo, CreditFormLayout otherInfo,
                                 boolean noCohabitingRelative, boolean withoutForm,
                                 String productId, String phoneNumber) {
        super(URL, NetworkConnection.Method.POST);
        requestObject = new JsonObject();
        requestObject.addProperty("pprId", pprId);
        requestObject.addProperty("productId", productId);
        requestObject.addProperty("amount", amount);
        requestObject.add("term", gson.toJsonTree(term, CreditProduct.Period.class));
        requestObject.addProperty("insurance", insurance);
        requestObject.addProperty("noCohabitingRelative", noCohabitingRelative);
        requestObject.addProperty("withoutForm", withoutForm);
        requestObject.addProperty("phoneNumber", phoneNumber);
        addForm("personalInfo", personalInfo);
        addForm("addressInfo", addressInfo);
        addForm("workInfo", workInfo);
        addForm("otherInfo", otherInfo);
    }

    private void addForm(String key, CreditFormLayout layout) {
        if (layout != null) {
            requestObject.add(key, layout.getJsonFields(gson));
        }
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        return null;
    }

    private SendCreditFormRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SendCreditFormRequest> CREATOR = new Parcelable.Creator<SendCreditFormRequest>() {
        @Override
        public SendCreditFormRequest createFromParcel(Parcel in) {
            return new SendCreditFormRequest(in);
        }

        @Override
        public SendCreditFormRequest[] newArray(int size) {
            return new SendCreditFormRequest[size];
        }
    };
}
