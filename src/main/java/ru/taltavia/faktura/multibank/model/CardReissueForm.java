/*
 * Holds the form data for a card reissue request: an info block, a list of reasons, a list of
 * branches and the flag read from abilityBlockedCard. parse builds it from JSON and CREATOR from a
 * Parcel, and getReason looks up a reason by its code.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardReissueForm implements Parcelable {

	public static final Creator<CardReissueForm> CREATOR = new Creator<CardReissueForm>() {
		@SuppressWarnings("UnnecessaryLocalVariable")
		public CardReissueForm createFromParcel(Parcel in) {
			CardReissueForm obj = new CardReissueForm(in);
			return obj;
		}

		public CardReissueForm[] newArray(int size) {
			return new CardReissueForm[size];
		}
	};

	private InfoBlock infoBlock;

	private ArrayList<Reason> reasons;

	private ArrayList<FilialOffice> branches;

	private boolean abilityBlockedCard;

	/**
	 * Returns null for a null object, unlike the doc view classes, so callers must check the
	 * result.
	 */
	public static CardReissueForm parse(JSONObject json) {
		if (json == null) {
			return null;
		}
		return new CardReissueForm(json);
	}

	private CardReissueForm(JSONObject json) {
		infoBlock = InfoBlock.parse(json.optJSONObject("infoBlock"));

		JSONArray reasonsJson = json.optJSONArray("reasons");
		int reasonsJsonCount = reasonsJson == null ? 0 : reasonsJson.length();
		// Unlike in CardProduct, the list is always created, so a missing array gives an empty
		// list. Entries that Reason.parse turns into null are dropped.
		reasons = new ArrayList<>(reasonsJsonCount);
		for (int i = 0; i < reasonsJsonCount; i++) {
			Reason reason = Reason.parse(reasonsJson.optJSONObject(i));
			if (reason != null) {
				reasons.add(reason);
			}
		}

		JSONArray branchesJson = json.optJSONArray("branches");
		int branchesCount = branchesJson == null ? 0 : branchesJson.length();
		// Branches follow the same rule: the list is always non-null after JSON parsing, and
		// unparsable entries are skipped.
		branches = new ArrayList<>(branchesCount);
		for (int i = 0; i < branchesCount; i++) {
			FilialOffice branch = FilialOffice.parse(branchesJson.optJSONObject(i));
			if (branch != null) {
				branches.add(branch);
			}
		}

		abilityBlockedCard = json.optBoolean("abilityBlockedCard");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(infoBlock, flags);
		dest.writeTypedList(reasons);
		dest.writeTypedList(branches);
		dest.writeByte((byte) (abilityBlockedCard ? 1 : 0));
	}

	/**
	 * Reads fields in the order writeToParcel writes them; abilityBlockedCard is true only for the
	 * byte 1.
	 */
	private CardReissueForm(Parcel in) {
		infoBlock = in.readParcelable(InfoBlock.class.getClassLoader());
		reasons = in.createTypedArrayList(Reason.CREATOR);
		branches = in.createTypedArrayList(FilialOffice.CREATOR);
		abilityBlockedCard = in.readByte() == 1;
	}

	public InfoBlock getInfoBlock() {
		return infoBlock;
	}

	public ArrayList<Reason> getReasons() {
		return reasons;
	}

	/**
	 * Linear search that returns the first reason whose id equals the code. A null code, a null or
	 * empty list, or no match all give null.
	 */
	public Reason getReason(String code) {
		if (code != null && reasons != null && !reasons.isEmpty()) {
			for (Reason reason : reasons) {
				if (code.equals(reason.getId())) {
					return reason;
				}
			}
		}
		return null;
	}

	public ArrayList<FilialOffice> getBranches() {
		return branches;
	}

	public boolean isAbilityBlockedCard() {
		return abilityBlockedCard;
	}
}
