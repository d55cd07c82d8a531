/*
 * Parses and parcels the view of a deposit-opening document: a period plus a list of Term entries,
 * each pairing a currency with an amount. parse returns an empty view for null JSON; otherwise the
 * constructor reads "period" and every object in "terms". terms stays null when the array is
 * missing or empty, and parceling keeps that null. Writes and reads follow the same order after
 * the superclass data.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;

public class DepositOpenDocView extends AbstractDocView {

	public static final Parcelable.Creator<DepositOpenDocView> CREATOR = new Parcelable.Creator<DepositOpenDocView>() {
		@Override
		public DepositOpenDocView createFromParcel(final Parcel source) {
			return new DepositOpenDocView(source);
		}

		@Override
		public DepositOpenDocView[] newArray(final int size) {
			return new DepositOpenDocView[size];
		}
	};

	private Integer period;

	private ArrayList<Term> terms;

	public static DepositOpenDocView parse(final JSONObject srcJSON) throws JSONException {
		if (srcJSON == null) {
			return new DepositOpenDocView();
		} else {
			return new DepositOpenDocView(srcJSON);
		}
	}

	private DepositOpenDocView(final JSONObject srcJSON) throws JSONException {
		super(srcJSON);
		this.period = JsonParser.getNullableInteger(srcJSON, "period");
		final JSONArray termsJSON = srcJSON.optJSONArray("terms");
		// A missing "terms" array counts as zero, so terms is left null rather than becoming an
		// empty list.
		final int terms = (termsJSON == null) ? 0 : termsJSON.length();

		if (terms > 0) {
			this.terms = new ArrayList<>(terms);
			for (int i = 0; i < terms; i++) {
				// getJSONObject throws JSONException when an element is not an object, and the
				// exception leaves the constructor.
				final Term term = Term.parse(termsJSON.getJSONObject(i));
				if (term != null) {
					this.terms.add(term);
				}
			}
		}
	}

	private DepositOpenDocView() {
	}

	private DepositOpenDocView(final Parcel source) {
		super(source);
		// A null period survives the round trip because writeValue writes it as a null value.
		this.period = (Integer) source.readValue(Integer.class.getClassLoader());
		// createTypedArrayList gives back null when writeTypedList was given a null list, so a
		// view with no terms stays that way.
		this.terms = source.createTypedArrayList(Term.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		super.writeToParcel(dest, flags);
		// Period then terms, after the superclass data, in the same order the Parcel constructor
		// reads them.
		dest.writeValue(this.period);
		dest.writeTypedList(this.terms);
	}

	public Integer getPeriod() {
		return period;
	}

	/**
	 * Null when the source JSON had no non-empty "terms" array.
	 */
	public ArrayList<Term> getTerms() {
		return terms;
	}

	public static class Term implements Parcelable {

		public static final Parcelable.Creator<Term> CREATOR = new Parcelable.Creator<Term>() {
			@Override
			public Term createFromParcel(final Parcel source) {
				return new Term(source);
			}

			@Override
			public Term[] newArray(final int size) {
				return new Term[size];
			}
		};

		private Currency currency;

		private Double amount;

		/**
		 * Returns null only for a null object; any other object becomes a Term even if its fields
		 * are missing.
		 */
		public static Term parse(final JSONObject srcJSON) {
			if (srcJSON == null) {
				return null;
			} else {
				return new Term(srcJSON);
			}
		}

		/**
		 * amount stays null when the JSON has no usable "amount"; the currency always comes from
		 * Currency.parse.
		 */
		Term(final JSONObject srcJSON) {
			this.currency = Currency.parse(srcJSON.optJSONObject("currency"));
			this.amount = JsonParser.getNullableDouble(srcJSON, "amount");
		}

		private Term(final Parcel source) {
			this.currency = source.readParcelable(Currency.class.getClassLoader());
			// Reading the amount after the currency matches writeToParcel, which writes the
			// currency first.
			this.amount = (Double) source.readValue(null);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeParcelable(this.currency, flags);
			dest.writeValue(this.amount);
		}

		public Currency getCurrency() {
			return currency;
		}

		public Double getAmount() {
			return amount;
		}
	}
}
