package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.AccountCloseForm;
import ru.taltavia.faktura.multibank.model.AccountDoc;
import ru.taltavia.faktura.multibank.model.Document;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Форма закрытия счета. Если заявление на закрытие уже отправлено, сервер отвечает ошибкой 15,
 * в деталях которой приходит это заявление.
 */
public class AccountCloseFormRequest extends Request implements ErrorHandler.VerifyErrorListener {
    public static final String URL = "json/accountCloseForm";

    public AccountCloseFormRequest(long accountId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("accountId", accountId);
    }

    @Override
    public Bundle verifyError(int code, JSONObject object) {
        if (code != ErrorHandler.REQUEST_ALREADY_SENT || object == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, AccountDoc.parse(Document.DocKind.ACCOUNT_CLOSE, object));
        return bundle;
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JSONObject json = ErrorHandler.processErrors(response, this, true);
        Bundle bundle = new Bundle();
        bundle.putParcelable(URL, AccountCloseForm.parse(json));
        return bundle;
    }

    private AccountCloseFormRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AccountCloseFormRequest> CREATOR = new Parcelable.Creator<AccountCloseFormRequest>() {
        @Override
        public AccountCloseFormRequest createFromParcel(Parcel in) {
            return new AccountCloseFormRequest(in);
        }

        @Override
        public AccountCloseFormRequest[] newArray(int size) {
            return new AccountCloseFormRequest[size];
        }
    };
}
