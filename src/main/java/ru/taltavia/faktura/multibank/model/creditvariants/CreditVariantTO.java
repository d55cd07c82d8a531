/*
 * Holds one credit variant received as a server JSON object and passes it between Android
 * components as a Parcelable. The fields are set only by parse or by the Parcel constructor, and
 * the getters expose them read-only. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Options is a nested key/value pair that is parsed and parcelled the
 * same way, and Actions lists the upper-case action names.
 */
package ru.taltavia.faktura.multibank.model.creditvariants;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.model.CreditApplication;

public class CreditVariantTO implements Parcelable {

	private String variantId;
	private Boolean card;
	private CreditApplication.DecisionInfo decisionInfo;
	private CreditApplication.InsuranceInfo insuranceInfo;
	private String productName;
	private Boolean mainDecision;
	private Integer priority;
	private String description;
	private List<Options> options;
	private List<String> actions;
	private Double monthlyPayment;
	private String placeOfReceipt;
	private String panTail;
	private Double initialCreditAmount;
	private String attachmentName;
	private String attachmentTextHint;
	private Integer requestType;

	/**
	 * One key/value entry from the variant's "options" array. Either part may be null when the
	 * JSON lacks it.
	 */
	public static class Options implements Parcelable {
		private String key;
		private String value;

		public static Options parse(JSONObject jsonObject) {
			Options options = new Options();
			options.key = JsonParser.getNullableString(jsonObject, "key");
			options.value = JsonParser.getNullableString(jsonObject, "value");
			return options;
		}

		public Options() {
		}

		/**
		 * Reads key then value, the same order writeToParcel writes them. Swapping either side
		 * would exchange the two strings.
		 */
		protected Options(Parcel in) {
			key = in.readString();
			value = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(key);
			dest.writeString(value);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Android uses this creator to rebuild entries, including for createTypedArrayList in the
		 * outer class.
		 */
		public static final Creator<Options> CREATOR = new Creator<Options>() {
			@Override
			public Options createFromParcel(Parcel in) {
				return new Options(in);
			}

			@Override
			public Options[] newArray(int size) {
				return new Options[size];
			}
		};
	}

	/**
	 * The action names; parse upper-cases incoming action strings into this form.
	 */
	public enum Actions {
		CONTINUE, MORE_DETAILS, GET_CREDIT, INCREASE_LIMIT
	}

	/**
	 * Returns null for a null object, so callers can pass optJSONObject results straight in. Each
	 * field is read by its own key, and a missing nullable key leaves that field null.
	 */
	public static CreditVariantTO parse(JSONObject json) {
		if (json == null) {
			return null;
		}

		CreditVariantTO creditVariantTO = new CreditVariantTO();
		creditVariantTO.variantId = JsonParser.getNullableString(json, "variantId");
		// optBoolean gives false for a missing or non-boolean key, so after parse card is never
		// null, unlike mainDecision.
		creditVariantTO.card = json.optBoolean("card");
		creditVariantTO.decisionInfo = CreditApplication.DecisionInfo.parse(json.optJSONObject("decisionInfo"));
		creditVariantTO.insuranceInfo = CreditApplication.InsuranceInfo.parse(json.optJSONObject("insuranceInfo"));
		creditVariantTO.productName = JsonParser.getNullableString(json, "productName");
		creditVariantTO.mainDecision = JsonParser.getNullableBoolean(json, "mainDecision");
		creditVariantTO.priority = JsonParser.getNullableInteger(json, "priority");
		creditVariantTO.description = JsonParser.getNullableString(json, "description");
		creditVariantTO.monthlyPayment = JsonParser.getNotNullableDouble(json, "monthlyPayment");
		creditVariantTO.placeOfReceipt = JsonParser.getNullableString(json, "placeOfReceipt");
		creditVariantTO.initialCreditAmount = JsonParser.getNotNullableDouble(json, "initialCreditAmount");
		creditVariantTO.panTail = JsonParser.getNullableString(json, "panTail");
		creditVariantTO.attachmentName = JsonParser.getNullableString(json, "attachmentName");
		creditVariantTO.attachmentTextHint = JsonParser.getNullableString(json, "attachmentTextHint");

		// options and actions stay null, not empty, when the array is missing or has no entries.
		// Callers must null-check before iterating.
		JSONArray jsonArray = json.optJSONArray("options");
		int size = jsonArray == null ? 0 : jsonArray.length();
		if (size > 0) {
			creditVariantTO.options = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				creditVariantTO.options.add(Options.parse(jsonArray.optJSONObject(i)));
			}
		}

		JSONArray actions = json.optJSONArray("actions");
		int size1 = actions == null ? 0 : actions.length();
		if (size1 > 0) {
			creditVariantTO.actions = new ArrayList<>(size1);
			for (int i = 0; i < size1; i++) {
				// Upper-cased so the strings share the Actions constant form; for example
				// "get_credit" becomes "GET_CREDIT".
				creditVariantTO.actions.add(actions.optString(i).toUpperCase());
			}
		}

		creditVariantTO.requestType = JsonParser.getNullableInt(json, "requestType");
		return creditVariantTO;
	}

	public CreditVariantTO() {
	}

	/**
	 * Each read mirrors a write in writeToParcel at the same position. Adding a field means adding
	 * it at the same spot in both methods.
	 */
	protected CreditVariantTO(Parcel in) {
		variantId = in.readString();
		byte cardVal = in.readByte();
		// Tri-state Boolean decoding: 0 gives null, 1 gives true, and any other byte (2 from
		// writeToParcel) gives false.
		card = cardVal == 0x00 ? null : cardVal == 0x01;
		decisionInfo = in.readParcelable(CreditApplication.DecisionInfo.class.getClassLoader());
		insuranceInfo = in.readParcelable(CreditApplication.InsuranceInfo.class.getClassLoader());
		productName = in.readString();
		byte mainDecisionVal = in.readByte();
		mainDecision = mainDecisionVal == 0x00 ? null : mainDecisionVal == 0x01;
		// A zero flag byte means no int follows. Reading an int unconditionally would shift every
		// later field.
		if (in.readByte() == 0) {
			priority = null;
		} else {
			priority = in.readInt();
		}
		description = in.readString();
		// A list written as null comes back as null, matching the null lists parse can produce.
		options = in.createTypedArrayList(Options.CREATOR);
		actions = in.createStringArrayList();
		monthlyPayment = in.readDouble();
		placeOfReceipt = in.readString();
		panTail = in.readString();
		attachmentName = in.readString();
		attachmentTextHint = in.readString();
		initialCreditAmount = in.readDouble();
		if (in.readByte() == 0) {
			requestType = null;
		} else {
			requestType = in.readInt();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(variantId);
		// Encodes the Boolean as 0 for null, 1 for true and 2 for false, so null survives the
		// trip; for example false is written as 2.
		dest.writeByte((byte) (card == null ? 0x00 : card ? 0x01 : 0x02));
		dest.writeParcelable(decisionInfo, flags);
		dest.writeParcelable(insuranceInfo, flags);
		dest.writeString(productName);
		dest.writeByte((byte) (mainDecision == null ? 0x00 : mainDecision ? 0x01 : 0x02));
		// A presence byte precedes the int because writeInt cannot carry null.
		if (priority == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeInt(priority);
		}
		dest.writeString(description);
		dest.writeTypedList(options);
		dest.writeStringList(actions);
		dest.writeDouble(monthlyPayment);
		dest.writeString(placeOfReceipt);
		dest.writeString(panTail);
		dest.writeString(attachmentName);
		dest.writeString(attachmentTextHint);
		dest.writeDouble(initialCreditAmount);
		if (requestType == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeInt(requestType);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getVariantId() {
		return variantId;
	}

	public Boolean getCard() {
		return card;
	}

	public CreditApplication.DecisionInfo getDecisionInfo() {
		return decisionInfo;
	}

	public CreditApplication.InsuranceInfo getInsuranceInfo() {
		return insuranceInfo;
	}

	public String getProductName() {
		return productName;
	}

	public Boolean getMainDecision() {
		return mainDecision;
	}

	public Integer getPriority() {
		return priority;
	}

	public String getDescription() {
		return description;
	}

	public List<Options> getOptions() {
		return options;
	}

	public List<String> getActions() {
		return actions;
	}

	/**
	 * True whenever the JSON held an object that InsuranceInfo.parse turned into a non-null value.
	 */
	public boolean hasInsuranceInfo() {
		return insuranceInfo != null;
	}

	public Double getMonthlyPayment() {
		return monthlyPayment;
	}

	public String getPlaceOfReceipt() {
		return placeOfReceipt;
	}

	public String getPanTail() {
		return panTail;
	}

	public Double getInitialCreditAmount() {
		return initialCreditAmount;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public String getAttachmentTextHint() {
		return attachmentTextHint;
	}

	public Integer getRequestType() {
		return requestType;
	}

	/**
	 * Required by Android to unparcel this class; it delegates to the protected Parcel
	 * constructor.
	 */
	public static final Creator<CreditVariantTO> CREATOR = new Creator<CreditVariantTO>() {
		@Override
		public CreditVariantTO createFromParcel(Parcel in) {
			return new CreditVariantTO(in);
		}

		@Override
		public CreditVariantTO[] newArray(int size) {
			return new CreditVariantTO[size];
		}
	};
}
