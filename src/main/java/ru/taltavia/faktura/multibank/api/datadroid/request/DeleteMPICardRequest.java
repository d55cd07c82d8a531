/*
 * Removes a card from the selected bank's card list by id. When ErrorHandler.processErrors accepts
 * the reply, parse returns the same id in the bundle under the URL key, so the caller knows which
 * card was removed. The id is kept in a field for that echo, and writeToParcel with the Parcel
 * constructor preserves it.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Удалить карту из списка д-п карт.
 * <p/>
 */
public class DeleteMPICardRequest extends Request {

	public static final String URL = "json/deleteMPICard";
	public static final Parcelable.Creator<DeleteMPICardRequest> CREATOR = new Parcelable.Creator<DeleteMPICardRequest>() {

		@Override
		public DeleteMPICardRequest createFromParcel(Parcel source) {
			return new DeleteMPICardRequest(source);
		}

		@Override
		public DeleteMPICardRequest[] newArray(int size) {
			return new DeleteMPICardRequest[size];
		}
	};

	/**
	 * Held only so parse can return it; writeToParcel keeps it through parcelling.
	 */
	private long cardId;

	public DeleteMPICardRequest(long cardId) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("bankId", BanksHelper.getSelectedBankId());
		appendParameter("cardId", cardId);
		this.cardId = cardId;
	}

	@Override
	public Bundle parse(String responseAsString) throws JSONException, CustomRequestException {
		ErrorHandler.processErrors(responseAsString);
		Bundle bundle = new Bundle();
		// The key is the endpoint constant and the value is the id given to the constructor: 42L
		// in gives 42L out.
		bundle.putLong(URL, cardId);
		return bundle;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the base state; the Parcel constructor reads it back in the same order.
		dest.writeLong(cardId);
	}

	private DeleteMPICardRequest(Parcel source) {
		super(source);
		cardId = source.readLong();
	}

}
