/*
 * Shows a loan's payment schedule as one header row, followed by actual (fact) payments and then
 * planned payments, and forwards taps on payment rows to a ClickListener. The constructor fixes
 * factCount and planCount once; fact payments are counted only when the PAYMENTS checkbox of
 * ObjectsFilterDialog is set. Those two counts drive the row layout: getItemViewType derives the
 * holder type from a position, and onBindViewHolder maps the same position back to a list index.
 * Each bound payment row stores its LoanSchedulePayment as the view tag, which onClick passes to
 * the listener.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.LoanSchedule;
import ru.taltavia.faktura.multibank.model.LoanSchedulePayment;
import ru.taltavia.faktura.multibank.ui.dialog.ObjectsFilterDialog;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class LoanScheduleAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_FACT_PAYMENT = 1;
	private static final int TYPE_PLAN_PAYMENT = 2;

	private LoanSchedule schedule;
	private int factCount;
	private int planCount;
	private ClickListener listener;
	private LayoutInflater inflater;

	public LoanScheduleAdapter(ClickListener listener, LoanSchedule schedule) {
		// With a null argument both counts stay zero, so getItemCount returns 0 and no row is ever
		// created from the unset fields.
		if (listener == null || schedule == null) return;
		Context context = listener.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
		this.schedule = schedule;
		boolean showFact = ObjectsFilterDialog.getValueOfCheckbox(ObjectsFilterDialog.PAYMENTS) &&
				!schedule.getFactPayments().isEmpty();
		if (showFact) factCount = schedule.getFactPayments().size();
		if (!schedule.getPlanPayments().isEmpty()) planCount = schedule.getPlanPayments().size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType != TYPE_HEADER) {
			View v = inflater.inflate(R.layout.loan_schedule_item, parent, false);
			// Only payment rows get this listener, so tapping the header never reaches onClick.
			v.setOnClickListener(this);
			return viewType == TYPE_FACT_PAYMENT ?
					new FactPaymentHolder(v) : new PlanPaymentHolder(v);
		} else
			return new FakeHolder(inflater.inflate(R.layout.loan_schedule_header, parent, false));
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the header, 1 to factCount are fact payments, and the rest are plan
		// payments; with factCount 0, every non-header row is a plan payment.
		return position == 0 ? TYPE_HEADER : (position <= factCount ? TYPE_FACT_PAYMENT : TYPE_PLAN_PAYMENT);
	}

	@Override
	public int getItemCount() {
		// No header is shown when both lists are empty; otherwise one header row is added, so 2
		// fact and 3 plan payments give 6 rows.
		return factCount + planCount == 0 ? 0 : factCount + planCount + 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int arrayPosition) {
		// Despite its name, this variable holds the view type, not the adapter position.
		int position = getItemViewType(arrayPosition);
		if (position == TYPE_FACT_PAYMENT || position == TYPE_PLAN_PAYMENT) {
			// With factCount 2, row 2 reads fact index 1 and row 4 reads plan index 4 - 1 - 2 = 1.
			LoanSchedulePayment p = arrayPosition <= factCount ?
					schedule.getFactPayments().get(arrayPosition - 1) :
					schedule.getPlanPayments().get(arrayPosition - 1 - factCount);
			((PaymentHolder) holder).setData(p.getDate(), p.getAmount(), null, getItemCount() == arrayPosition + 1);
			holder.itemView.setTag(p);
		}
	}

	@Override
	public void onClick(View v) {
		listener.onPaymentClick((LoanSchedulePayment) v.getTag());
	}

	public interface ClickListener {
		Context getContext();

		void onPaymentClick(LoanSchedulePayment p);
	}

	protected static class PaymentHolder extends RecyclerView.ViewHolder {
		TextView left;
		SumTextView right;
		View divider;

		PaymentHolder(View v) {
			super(v);
			left = (TextView) v.findViewById(R.id.left);
			right = (SumTextView) v.findViewById(R.id.right);
			divider = v.findViewById(R.id.divider);
		}

		public void setData(String date, Double sum, Currency currency, boolean isLast) {
			left.setText(date);
			right.setSum(sum, currency);
			divider.setVisibility(isLast ? View.GONE : View.VISIBLE);
		}
	}

	protected static class FactPaymentHolder extends PaymentHolder {
		FactPaymentHolder(View v) {
			super(v);
			// Fact rows reveal the check mark that the shared row layout contains.
			v.findViewById(R.id.check).setVisibility(View.VISIBLE);
		}
	}

	public static class PlanPaymentHolder extends PaymentHolder {
		public PlanPaymentHolder(View v) {
			super(v);
			// Plan rows switch to the primary text colour, drop the sum's background and give the
			// whole row a selectable background.
			left.setTextColor(UiUtils.PRIMARY_TEXT);
			right.setTextColor(UiUtils.PRIMARY_TEXT);
			right.setBackgroundResource(0);
			v.setBackgroundResource(R.drawable.selectable_item_bg);
		}
	}

	/**
	 * Holds the static header layout; onBindViewHolder never binds data to it.
	 */
	public static class FakeHolder extends RecyclerView.ViewHolder {
		public FakeHolder(View v) {
			super(v);
		}
	}

}
