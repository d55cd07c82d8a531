/*
 * Represents a recipient card used only for inner transfers, built from a card number plus params
 * and rnd strings on top of B2PCard. It adds those two strings to the parcel form after the
 * superclass data.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.util.FakturaApp;

public class CardForInnerTransfer extends B2PCard {

	private String params;
	private String rnd;

	public CardForInnerTransfer(String pan, String params, String rnd, boolean ownBank) {
		// The pan is formatted through the pan_mask string resource into the inherited panTail,
		// and the raw pan is not kept.
		panTail = FakturaApp.getAppContext().getString(R.string.pan_mask, pan);
		this.params = params;
		this.rnd = rnd;
		this.ownBank = ownBank;
	}

	@Override
	public String getPayName() {
		return FakturaApp.getContext().getString(R.string.card_recipient);
	}

	@Override
	public boolean cardForOnlyInnerTransfer() {
		return true;
	}

	@Override
	public String getProductId() {
		// Returns null, so callers reading a product id must handle its absence for this card.
		return null;
	}

	public String getParams() {
		return params;
	}

	public String getRnd() {
		return rnd;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields go first because the parcel constructor calls super(in) before reading
		// params and rnd; both sides must keep this order.
		super.writeToParcel(dest, flags);
		dest.writeString(params);
		dest.writeString(rnd);
	}

	private CardForInnerTransfer(Parcel in) {
		super(in);
		params = in.readString();
		rnd = in.readString();
	}

	public static final Parcelable.Creator<CardForInnerTransfer> CREATOR = new Parcelable.Creator<CardForInnerTransfer>() {
		@Override
		public CardForInnerTransfer createFromParcel(Parcel in) {
			return new CardForInnerTransfer(in);
		}

		@Override
		public CardForInnerTransfer[] newArray(int size) {
			return new CardForInnerTransfer[size];
		}
	};
}
