/*
 * Splits loan payments into actual and planned lists and keeps a running total for each, summed on
 * the client as payments arrive. addPayment both appends a payment and folds its amounts into the
 * matching total. The getters return the live lists, so the totals agree with the lists only while
 * the lists grow through addPayment alone.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Список платежей по кредиту с расчётами, вычисленными (расчитываемыми) на клиенте
 */
public class LoanSchedule implements Parcelable {

	private ArrayList<LoanSchedulePayment> factPayments; // (не null, возможно пустое) Список фактических платежей
	private LoanSchedulePayment factTotal; // Итого по фактическим платежам

	private ArrayList<LoanSchedulePayment> planPayments; // (не null, возможно пустое) Список плановых платежей
	private LoanSchedulePayment planTotal; // Итого по плановым платежам

	public LoanSchedule() {
		factPayments = new ArrayList<>();
		// Totals start at zero rather than null because LoanSchedulePayment.addPayment uses +=,
		// which would throw when unboxing a null Double. The flag records which list each total
		// belongs to.
		factTotal = new LoanSchedulePayment(true, 0d, 0d, 0d, 0d, 0d);
		planPayments = new ArrayList<>();
		planTotal = new LoanSchedulePayment(false, 0d, 0d, 0d, 0d, 0d);
	}

	/**
	 * readTypedList fills a list that is passed in, so the lists must exist first. The zero totals
	 * are overwritten right away by the totals read from the parcel.
	 */
	protected LoanSchedule(Parcel in) {
		factPayments = new ArrayList<>();
		factTotal = new LoanSchedulePayment(true, 0d, 0d, 0d, 0d, 0d);
		planPayments = new ArrayList<>();
		planTotal = new LoanSchedulePayment(false, 0d, 0d, 0d, 0d, 0d);

		in.readTypedList(factPayments, LoanSchedulePayment.CREATOR);
		factTotal = in.readParcelable(LoanSchedulePayment.class.getClassLoader());
		in.readTypedList(planPayments, LoanSchedulePayment.CREATOR);
		planTotal = in.readParcelable(LoanSchedulePayment.class.getClassLoader());
	}

	public static final Creator<LoanSchedule> CREATOR = new Creator<LoanSchedule>() {
		@Override
		public LoanSchedule createFromParcel(Parcel in) {
			return new LoanSchedule(in);
		}

		@Override
		public LoanSchedule[] newArray(int size) {
			return new LoanSchedule[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(factPayments);
		dest.writeParcelable(factTotal, flags);
		dest.writeTypedList(planPayments);
		dest.writeParcelable(planTotal, flags);
	}

	public ArrayList<LoanSchedulePayment> getFactPayments() {
		return factPayments;
	}

	public ArrayList<LoanSchedulePayment> getPlanPayments() {
		return planPayments;
	}

	/**
	 * A null payment is ignored. The actual flag decides the route: an actual payment with amount
	 * 100 goes to factPayments and raises factTotal's amount from 0 to 100, and planTotal stays
	 * unchanged.
	 */
	public void addPayment(LoanSchedulePayment payment) {
		if (payment != null) {
			if (payment.isActual()) {
				factPayments.add(payment);
				factTotal.addPayment(payment);
			} else {
				planPayments.add(payment);
				planTotal.addPayment(payment);
			}
		}
	}

}
