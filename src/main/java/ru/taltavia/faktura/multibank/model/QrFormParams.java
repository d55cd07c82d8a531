/*
 * Form parameters that add an order type to the inherited FormParams data. The order type is read
 * from the "orderFormType" JSON key or from a parcel.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class QrFormParams extends FormParams{

	private Order.Type orderFormType;

	/**
	 * Null data goes through the no-argument constructor, so the order type stays null.
	 */
	public static QrFormParams parse(JSONObject data) {
		QrFormParams params = data == null  ?
				new QrFormParams() : new QrFormParams(data);
		return params;
	}

	private QrFormParams() {
	}

	protected QrFormParams(JSONObject data) {
		super(data);
		orderFormType = Order.Type.getType(JsonParser.getNullableString(data, "orderFormType"));
	}

	public Order.Type getOrderFormType() {
		return orderFormType;
	}

	protected QrFormParams(Parcel in) {
		super(in);
		// The order type travels as its enum name, or null when unset, and is restored through the
		// same Order.Type.getType lookup used for JSON.
		orderFormType = Order.Type.getType(in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(orderFormType == null ? null : orderFormType.name());
	}

	public static final Parcelable.Creator<QrFormParams> CREATOR = new Parcelable.Creator<QrFormParams>() {
		public QrFormParams createFromParcel(Parcel in) {
			return new QrFormParams(in);
		}

		public QrFormParams[] newArray(int size) {
			return new QrFormParams[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
