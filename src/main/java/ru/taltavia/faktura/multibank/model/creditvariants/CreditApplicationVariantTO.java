/*
 * Turns one credit application object from a JSON response into a Parcelable record that can be
 * passed between Android components. parse fills each field from the key of the same name,
 * upper-cases the action strings and hands nested objects to their own parse methods. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must always
 * be changed together. Nullable Double and some String fields are preceded by a presence byte, and
 * each Boolean is packed into one byte as 0 for null, 1 for true and 2 for false.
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
import ru.taltavia.faktura.multibank.model.CreditState;
import ru.taltavia.faktura.multibank.model.Currency;

public class CreditApplicationVariantTO implements Parcelable {
	private List<String> actions;
	private Double amount;
	private String attachmentName;
	private Boolean card;
	private List<CreditVariantTO> creditVariant;
	private Currency currency;
	private String date;
	private CreditApplication.DecisionInfo decisionInfo;
	private Boolean docsAvailable;
	private String docsAvailableTextHint;
	private String id;
	private CreditApplication.InsuranceInfo insuranceInfo;
	private String pprId;
	private String productName;
	private String requestedPeriod;
	private CreditState state;
	private String treeRoute;
	private String applicationDecisionComment;
	private String comment;

	public static CreditApplicationVariantTO parse(JSONObject json) {
		// A null input yields null rather than an empty record, so callers must check the result.
		if (json == null) {
			return null;
		}

		CreditApplicationVariantTO creditApplicationVariantTO = new CreditApplicationVariantTO();

		JSONArray actions = json.optJSONArray("actions");
		// A missing or non-array "actions" key gives size 0, which leaves actions null rather than
		// an empty list.
		int size = actions == null ? 0 : actions.length();
		if (size > 0) {
			creditApplicationVariantTO.actions = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				// optString gives "" for an element it cannot read, and upper-casing makes
				// "cancel" into "CANCEL" so entries match the Actions constant names.
				creditApplicationVariantTO.actions.add(actions.optString(i).toUpperCase());
			}
		}
		creditApplicationVariantTO.amount = JsonParser.getNotNullableDouble(json, "amount");
		creditApplicationVariantTO.attachmentName = JsonParser.getNullableString(json, "attachmentName");
		creditApplicationVariantTO.card = JsonParser.getNullableBoolean(json, "card");

		JSONArray credit_variant = json.optJSONArray("creditVariant");
		// As with actions, a missing array leaves creditVariant null, not empty.
		int size1 = credit_variant == null ? 0 : credit_variant.length();
		if (size1 > 0) {
			creditApplicationVariantTO.creditVariant = new ArrayList<>(size1);
			for (int i = 0; i < size1; i++) {
				// An element that is not a JSON object reaches CreditVariantTO.parse as null, and
				// whatever that returns is still added to the list.
				creditApplicationVariantTO.creditVariant.add(CreditVariantTO.parse(credit_variant.optJSONObject(i)));
			}
		}
		creditApplicationVariantTO.currency = Currency.parseAllowNull(json.optJSONObject("currency"));
		creditApplicationVariantTO.date = JsonParser.getNullableString(json, "date");
		creditApplicationVariantTO.decisionInfo = CreditApplication.DecisionInfo.parse(json.optJSONObject("decisionInfo"));
		creditApplicationVariantTO.docsAvailable = JsonParser.getNullableBoolean(json, "docsAvailable");
		creditApplicationVariantTO.docsAvailableTextHint = JsonParser.getNullableString(json, "docsAvailableTextHint");
		creditApplicationVariantTO.id = JsonParser.getNullableString(json, "id");
		creditApplicationVariantTO.insuranceInfo = CreditApplication.InsuranceInfo.parse(json.optJSONObject("insuranceInfo"));
		creditApplicationVariantTO.pprId = JsonParser.getNullableString(json, "pprId"); creditApplicationVariantTO.productName = JsonParser.getNullableString(json, "productName");
		creditApplicationVariantTO.requestedPeriod = JsonParser.getNullableString(json, "requestedPeriod");
		creditApplicationVariantTO.state = CreditState.parse(json.optJSONObject("state"));
		creditApplicationVariantTO.treeRoute = JsonParser.getNullableString(json, "treeRoute");
		creditApplicationVariantTO.applicationDecisionComment = JsonParser.getNullableString(json, "applicationDecisionComment");
		creditApplicationVariantTO.comment = JsonParser.getNullableString(json, "comment");
		return creditApplicationVariantTO;
	}

	public CreditApplicationVariantTO() {

	}

	protected CreditApplicationVariantTO(Parcel in) {
		// createStringArrayList gives back null when writeStringList was given a null list, so a
		// null actions field survives the round trip.
		actions = in.createStringArrayList();
		// Byte 0 means writeToParcel saw a null amount and wrote no double after it, so nothing
		// more is read for this field.
		if (in.readByte() == 0) {
			amount = null;
		} else {
			amount = in.readDouble();
		}
		attachmentName = in.readString();
		byte cardVal = in.readByte();
		// Decodes the three-state byte: 0 gives null, 1 gives true, and any other value, normally
		// 2, gives false.
		card = cardVal == 0x00 ? null : cardVal == 0x01;
		creditVariant = in.createTypedArrayList(CreditVariantTO.CREATOR);
		currency = in.readParcelable(Currency.class.getClassLoader());
		date = in.readString();
		decisionInfo = in.readParcelable(CreditApplication.DecisionInfo.class.getClassLoader());
		byte docsAvailableVal = in.readByte();
		docsAvailable = docsAvailableVal == 0x00 ? null : docsAvailableVal == 0x01;
		docsAvailableTextHint = in.readString();
		// id and pprId carry their own presence byte, unlike the other strings, so this read must
		// stay paired with the byte written in writeToParcel.
		if (in.readByte() == 0) {
			id = null;
		} else {
			id = in.readString();
		}
		insuranceInfo = in.readParcelable(CreditApplication.InsuranceInfo.class.getClassLoader());
		if (in.readByte() == 0) {
			pprId = null;
		} else {
			pprId = in.readString();
		}
		productName = in.readString();
		requestedPeriod = in.readString();
		// readParcelable needs a class loader that can find CreditState, and it returns null when
		// a null was written.
		state = in.readParcelable(CreditState.class.getClassLoader());
		treeRoute = in.readString();
        applicationDecisionComment = in.readString();
        comment = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(actions);
		if (amount == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeDouble(amount);
		}
		dest.writeString(attachmentName);
		// Packs the Boolean so null, true and false stay distinct; for example card == false
		// writes 0x02.
		dest.writeByte((byte) (card == null ? 0x00 : card ? 0x01 : 0x02));
		// writeTypedList calls writeToParcel on each CreditVariantTO; it must stay in this slot to
		// match createTypedArrayList in the constructor.
		dest.writeTypedList(creditVariant);
		dest.writeParcelable(currency, flags);
		dest.writeString(date);
		dest.writeParcelable(decisionInfo, flags);
		dest.writeByte((byte) (docsAvailable == null ? 0x00 : docsAvailable ? 0x01 : 0x02));
		dest.writeString(docsAvailableTextHint);
		if (id == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeString(id);
		}
		dest.writeParcelable(insuranceInfo, flags);
		if (pprId == null) {
			dest.writeByte((byte) (0x00));
		} else {
			dest.writeByte((byte) (0x01));
			dest.writeString(pprId);
		}
		dest.writeString(productName);
		dest.writeString(requestedPeriod);
		dest.writeParcelable(state, flags);
		dest.writeString(treeRoute);
        dest.writeString(applicationDecisionComment);
        dest.writeString(comment);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public List<String> getActions() {
		return actions;
	}

	public Double getAmount() {
		return amount;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public Boolean getCard() {
		return card;
	}

	public List<CreditVariantTO> getCreditVariant() {
		return creditVariant;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getDate() {
		return date;
	}

	public CreditApplication.DecisionInfo getDecisionInfo() {
		return decisionInfo;
	}

	public Boolean getDocsAvailable() {
		return docsAvailable;
	}

	public String getDocsAvailableTextHint() {
		return docsAvailableTextHint;
	}

	public String getId() {
		return id;
	}

	public CreditApplication.InsuranceInfo getInsuranceInfo() {
		return insuranceInfo;
	}

	public String getPprId() {
		return pprId;
	}

	public String getProductName() {
		return productName;
	}

	public String getRequestedPeriod() {
		return requestedPeriod;
	}

	public CreditState getState() {
		return state;
	}

	public String getTreeRoute() {
		return treeRoute;
	}

	public String getApplicationDecisionComment() {
        return applicationDecisionComment;
    }

    public String getComment() {
        return comment;
    }

	/**
	 * Constant names use the same upper case form that parse gives actions entries, so
	 * Actions.CANCEL.name() can be compared with them directly.
	 */
	public enum Actions {
		CANCEL
	}

	/**
	 * Android looks up this public static field by name to rebuild instances, and it delegates to
	 * the protected Parcel constructor.
	 */
	public static final Creator<CreditApplicationVariantTO> CREATOR = new Creator<CreditApplicationVariantTO>() {
		@Override
		public CreditApplicationVariantTO createFromParcel(Parcel in) {
			return new CreditApplicationVariantTO(in);
		}

		@Override
		public CreditApplicationVariantTO[] newArray(int size) {
			return new CreditApplicationVariantTO[size];
		}
	};
}
