/*
 * Assigns a PFM category to one operation and reports back the chosen category plus any icon the
 * server returns. The constructor sends the operation id and category code and keeps the category
 * object. parse puts that object in the result under PFM_CATEGORY, and adds a non-empty PfmIcon
 * parsed from the response under PFM_ICON. The category is written to and read from the Parcel
 * after the superclass state, so it survives passing the request between components.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.PfmCategory;
import ru.taltavia.faktura.multibank.model.PfmIcon;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class SetPfmCategoryRequest extends Request {

	public static final String PFM_CATEGORY = "pfm_cat";
	public static final String PFM_ICON = "pfm_ic";
	public static final String URL = "json/setPfmCategory";
	/**
	 * Kept because the result reports the category that was sent; the category is not parsed from
	 * the response.
	 */
	private PfmCategory pfmCategory;

	/**
	 * category must be non-null because its code is read at once.
	 */
	public SetPfmCategoryRequest(long operationId, PfmCategory category) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("pfmOperationId", operationId);
		appendParameter("pfmCategory", category.getCode());
		pfmCategory = category;
	}

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		final JSONObject jsonObject = ErrorHandler.processErrors(response);
		PfmIcon icon = PfmIcon.parse(jsonObject);
		Bundle b = new Bundle();
		b.putParcelable(PFM_CATEGORY, pfmCategory);
		// A null or empty icon leaves PFM_ICON out of the Bundle, so readers must check for the
		// key.
		if (icon != null && !icon.isEmpty()) {
			b.putParcelable(PFM_ICON, icon);
		}
		return b;
	}

	private SetPfmCategoryRequest(Parcel in) {
		super(in);
		// Reads must follow the order writeToParcel uses: superclass state first, then the
		// category.
		this.pfmCategory = in.readParcelable(PfmCategory.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.pfmCategory, flags);
	}

	public static final Parcelable.Creator<SetPfmCategoryRequest> CREATOR = new Parcelable.Creator<SetPfmCategoryRequest>() {

		@Override
		public SetPfmCategoryRequest createFromParcel(Parcel in) {
			return new SetPfmCategoryRequest(in);
		}

		@Override
		public SetPfmCategoryRequest[] newArray(int size) {
			return new SetPfmCategoryRequest[size];
		}
	};
}
