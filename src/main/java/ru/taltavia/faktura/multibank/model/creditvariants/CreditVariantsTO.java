/*
 * Bundles what one JSON response lists about credit, namely the applications, the available
 * products and an agreement string, and parcels the bundle for passing between Android components.
 * parse fills the application list, keeping only entries that have an id, then the product list,
 * then the agreement. The Parcel constructor reads the three fields in the same order
 * writeToParcel writes them.
 */
package ru.taltavia.faktura.multibank.model.creditvariants;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.CreditProduct;

public class CreditVariantsTO implements Parcelable {
	private List<CreditApplicationVariantTO> creditApplications;
	private List<CreditProduct> creditProducts;
	private String agreement;

	public static CreditVariantsTO parse(JSONObject json) {
		if (json == null) {
			return null;
		}

		CreditVariantsTO creditVariantTO = new CreditVariantsTO();

		JSONArray apps = json.optJSONArray("creditApplications");
		int size = apps == null ? 0 : apps.length();
		// A missing array leaves the list null, while an array whose entries are all filtered out
		// below leaves an empty list.
		if (size > 0) {
			creditVariantTO.creditApplications = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				CreditApplicationVariantTO creditApplicationVariantTO = CreditApplicationVariantTO.parse(apps.optJSONObject(i));
				// Only applications with a non-null, non-empty id are kept; for example three
				// entries where one has id "" produce a list of two.
				if (creditApplicationVariantTO.getId() != null && !creditApplicationVariantTO.getId().isEmpty()) {
					creditVariantTO.creditApplications.add(creditApplicationVariantTO);
				}
			}
		}

		JSONArray products = json.optJSONArray("creditProducts");
		int size1 = products == null ? 0 : products.length();
		if (size1 > 0) {
			creditVariantTO.creditProducts = new ArrayList<>(size1);
			for (int i = 0; i < size1; i++) {
				// Products are added unfiltered, including whatever CreditProduct.parse returns
				// for an element that is not an object.
				creditVariantTO.creditProducts.add(CreditProduct.parse(products.optJSONObject(i)));
			}
		}

		creditVariantTO.agreement = JsonParser.getNullableString(json, "agreement");
		return creditVariantTO;
	}

	public CreditVariantsTO() {

	}

	/**
	 * The read order must mirror writeToParcel; a null list written by writeTypedList comes back
	 * as null.
	 */
	protected CreditVariantsTO(Parcel in) {
		creditApplications = in.createTypedArrayList(CreditApplicationVariantTO.CREATOR);
		creditProducts = in.createTypedArrayList(CreditProduct.CREATOR);
		agreement = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(creditApplications);
		dest.writeTypedList(creditProducts);
		dest.writeString(agreement);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public List<CreditApplicationVariantTO> getCreditApplications() {
		return creditApplications;
	}

	public List<CreditProduct> getCreditProducts() {
		return creditProducts;
	}

	public String getAgreement() {
		return agreement;
	}

	public static final Creator<CreditVariantsTO> CREATOR = new Creator<CreditVariantsTO>() {
		@Override
		public CreditVariantsTO createFromParcel(Parcel in) {
			return new CreditVariantsTO(in);
		}

		@Override
		public CreditVariantsTO[] newArray(int size) {
			return new CreditVariantsTO[size];
		}
	};
}
