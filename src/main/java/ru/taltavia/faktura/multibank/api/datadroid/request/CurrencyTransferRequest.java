package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.multibank.model.forms.FieldToServer;
import ru.taltavia.faktura.multibank.model.forms.FormLayout;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Запрос на перевод межу счетами в разных валютах
 * <p>
 */
public class CurrencyTransferRequest extends PayRequest {

	private static final String PAY_URL = "json/curTransfer";

	/**
	 * Create request
	 *
	 * @param currency        конвертируемая валюта
	 * @param layout          форма, поля которой передаются в запросе
	 * @param keyAccountFrom  счет списания
	 * @param keyAccountRcpt  счет зачисления
	 */
	public CurrencyTransferRequest(String currency, FormLayout layout, String keyAccountFrom, String keyAccountRcpt) {
		super(PAY_URL, NetworkConnection.Method.POST, keyAccountFrom, keyAccountRcpt);
		appendParameter("currency", currency);
		for (FieldToServer field : layout.getFields()) {
			appendParameter(field.getReqKey(), field.getValue());
		}
	}

	/**
	 * Creator for Parcelable interface
	 */
	public static final Parcelable.Creator<CurrencyTransferRequest> CREATOR = new Parcelable.Creator<CurrencyTransferRequest>() {

		@Override
		public CurrencyTransferRequest createFromParcel(Parcel source) {
			return new CurrencyTransferRequest(source);
		}

		@Override
		public CurrencyTransferRequest[] newArray(int size) {
			return new CurrencyTransferRequest[size];
		}

	};

	/**
	 * Create object from parcel
	 * @param source Parcel with data for request
	 */
	protected CurrencyTransferRequest(Parcel source) {
		super(source);
	}

}
