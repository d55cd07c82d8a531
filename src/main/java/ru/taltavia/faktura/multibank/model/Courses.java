/*
 * Keeps exchange-rate spans for each account pair and shows the converted counterpart of the sum
 * entered in a transfer form. A CoursesView host supplies the sum view and an availability text.
 * create() restores saved rates and binds the hint views, and it must run before any other call,
 * since nearly every method touches those views. accountChanged() either reuses loaded rates or
 * shows a loading text and sends a GetConversionSpansRequest. put() stores rates for a pair and
 * reruns updateHintCourse(), which picks the span matching the sum, sets currentRate and
 * currentCalculatedSum and fills the views. saveState() and the Parcelable methods carry the map
 * and both computed values across recreation.
 */
package ru.taltavia.faktura.multibank.model;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.GetConversionSpansRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetConversionSpansRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.ConversionHelper;
import ru.taltavia.faktura.multibank.model.forms.TransferTextboxControl;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * The wrapper around 'rate' fields.
 */
public class Courses implements Parcelable {

	/**
	 * Bundle key that saveState writes and create reads back.
	 */
	private static final String STORED_RATES_KEY = "rates_currency_exchange_key";

	public static final Parcelable.Creator<Courses> CREATOR =
			new Parcelable.Creator<Courses>() {
				@Override
				public Courses createFromParcel(Parcel source) {
					return new Courses(source);
				}

				@Override
				public Courses[] newArray(int size) {
					return new Courses[size];
				}
			};

	/**
	 * Loaded rates, looked up with the pair currently returned by the sum view.
	 */
	private Map<ConversionInOutPair, ConversionRates> courses = new HashMap<>();
	private CoursesView coursesView;
	/**
	 * Null while no rate applies; clearCurrentCalculatedSum resets it together with
	 * currentCalculatedSum.
	 */
	private Double currentRate;
	private Double currentCalculatedSum;

	private TextView secondSumHint, rateHint, textFor, courseHint;
	private SumTextView secondSum, scale, multiplier;
	/**
	 * Built once from secondSum's size at first display and reused afterwards.
	 */
	private Rect sumRect;

	private Courses() {
	}

	/**
	 * Reads in the exact order writeToParcel writes: rate, sum, entry count, then alternating pair
	 * and rates. View fields stay null until setCoursesView runs.
	 */
	private Courses(Parcel parcel) {
		currentRate = (Double) parcel.readValue(null);
		currentCalculatedSum = (Double) parcel.readValue(null);
		int size = parcel.readInt();
		for (int i = 0; i < size; i++) {
			courses.put(parcel.<ConversionInOutPair> readParcelable(ConversionInOutPair.class.getClassLoader()),
					parcel.<ConversionRates> readParcelable(ConversionRates.class.getClassLoader()));
		}
	}

	/**
	 * View references are not parcelled, so the views are rebound whether the instance is restored
	 * or new.
	 */
	public static Courses create(Bundle savedInstanceState, CoursesView coursesView, View contentView) {
		Courses res = savedInstanceState == null ? null :
				savedInstanceState.<Courses> getParcelable(STORED_RATES_KEY);
		if (res == null) {
			res = new Courses();
		}
		res.setCoursesView(coursesView, contentView);
		return res;
	}

	@SuppressWarnings("ConstantConditions")
	private void setCoursesView(CoursesView coursesView, View contentView) {
		this.coursesView = coursesView;
		secondSumHint = (TextView) contentView.findViewById(R.id.second_sum_hint);
		secondSum = (SumTextView) contentView.findViewById(R.id.second_sum);
		rateHint = (TextView) contentView.findViewById(R.id.rate_hint);
		scale = (SumTextView) contentView.findViewById(R.id.scale);
		textFor = (TextView) contentView.findViewById(R.id.text_for);
		multiplier = (SumTextView) contentView.findViewById(R.id.multiplier);
		courseHint = (TextView) contentView.findViewById(R.id.course_hint);
	}

	/**
	 * Sets views visibility.
	 * @param visibility one of View.VISIBLE, View.INVISIBLE or View.GONE.
	 */
	public void setVisibility(int visibility) {
		UiUtils.setVisibility(visibility, courseHint, secondSumHint, secondSum,
				rateHint, scale, textFor, multiplier);
	}

	public void setTextColor(int color) {
		UiUtils.setTextColor(color, courseHint, secondSumHint, secondSum,
				rateHint, scale, textFor, multiplier);
	}

	public void put(ConversionInOutPair pair, ConversionRates rates) {
		courses.put(pair, rates);
		updateHintCourse(true);
	}

	/**
	 * The host's availability text wins. Missing rates for the current pair show a loading text
	 * and trigger a request. Otherwise the hint is recomputed without repeating the availability
	 * check.
	 */
	public void accountChanged() {
		if (noCourseForPayProducts()) {
			return;
		}
		ConversionRates rates = courses.get(coursesView.getSumView().getPair());
		if (rates == null) {
			clearCurrentCalculatedSum(R.string.currency_exchange_course_loading);
			requestCourses();
		} else {
			updateHintCourse(false);
		}
	}

	// isCheckVisibility: first check whether courses are supported for the chosen products
	public void updateHintCourse(boolean isCheckVisibility) {
		if (isCheckVisibility && noCourseForPayProducts()) {
			return;
		}
		Courses.CoursesSumView sumView = coursesView.getSumView();
		ConversionInOutPair pair = sumView.getPair();
		boolean thisWriteOff = sumView.isThisWriteOff();
		Double sum = sumView.getDoubleValue();
		ConversionRateSpan span = getSpan(pair, sum, thisWriteOff);
		// No rate is loaded for this sum
		if (span == null || span.getScale() == 0) {
			clearCurrentCalculatedSum(R.string.currency_exchange_empty_course);
			return;
		}
		// If currency is chosen but account isn't - we'll have a pair == null
		if (pair == null) {
			clearCurrentCalculatedSum(R.string.empty);
			return;
		}
		Currency fromCcy = pair.getFromCurrency();
		Currency toCcy = pair.getToCurrency();

		// The span's scale is used as the rate, and the product with the sum is rounded to the
		// decimals of the currency that result is in.
		currentRate = span.getScale();
		currentCalculatedSum = ConversionHelper.multiplySum(
				currentRate, sum, getCalculatedRoundDecimals());
		// With thisWriteOff the computed sum lands in the destination currency, so it is labelled
		// as incoming; otherwise it is the source amount.
		secondSumHint.setText(thisWriteOff ? R.string.currency_exchange_in : R.string.currency_exchange_out);


		secondSum.setSum(currentCalculatedSum == null ? 0 : currentCalculatedSum,
				thisWriteOff ? toCcy : fromCcy);

		// The rate is displayed as a scale value against a multiplier m, both derived from the
		// span by ConversionHelper.
		int m = ConversionHelper.getMultiplier(span);
		scale.setSum(ConversionHelper.generateScaleValue(span, m),
				ConversionHelper.getScaleCurrency(span, fromCcy, toCcy, thisWriteOff));
		multiplier.setSum((double)m,
				ConversionHelper.getMultiplierCurrency(span, fromCcy, toCcy, thisWriteOff));

		setVisibility(View.VISIBLE);
		courseHint.setText(null);

		if (sumRect == null) {
			sumRect = new Rect(0, 0, secondSum.getWidth(), secondSum.getHeight());
		}
		// Scrolls so the freshly filled counterpart sum is on screen.
		secondSum.requestRectangleOnScreen(sumRect);
	}

	/**
	 * Active only when the selected bank asks for recalculation and the rate lies strictly between
	 * 0 and 1. It divides the calculated sum by the rate, rounded to the entered currency's
	 * decimals. If that differs from the entered value, it writes the value back and returns true
	 * so the caller knows the sum changed.
	 */
	public boolean recalculatedExchangeRates(TransferTextboxControl sum) {

		BankSettings bankSettings = BanksHelper.getSelectedBankSettings();

		if (bankSettings != null && bankSettings.recalculateExchangeRates()) {
			Double currentRate = getCurrentRate();
			if (currentRate == null || currentRate == 0 || currentRate >= 1) {
				return false;
			}
			double value = sum.getDoubleValue();
			double result = ConversionHelper.divideSum(currentRate,
					currentCalculatedSum, getChosenRoundDecimals());
			if (value != result) {
				sum.setValue(String.valueOf(result));
				return true;
			}
		}
		return false;
	}

	/**
	 * A null sum takes the first span. Otherwise it returns the first span whose open bounds
	 * contain the sum (null bound means unbounded), or whose inclusive bound equals it. Example:
	 * spans [0,1000) and [1000,∞) with lo inclusive. For a sum of 1000, the first span fails both
	 * checks (to is not hi-inclusive). The second span matches through its inclusive from bound.
	 */
	private ConversionRateSpan getSpan(ConversionInOutPair pair, Double sum, boolean thisWriteOff) {
		ConversionRates rates = courses.get(pair);
		if (rates == null) {
			return null;
		}
		List<ConversionRateSpan> spans = thisWriteOff ? rates.getFromSpans() :
				rates.getToSpans();
		if (spans.isEmpty()) {
			return null;
		}
		if (sum == null) {
			return spans.get(0);
		}
		for (ConversionRateSpan span : spans) {
			if ((span.getFrom() == null || span.getFrom() < sum) &&
					(span.getTo() == null || span.getTo() > sum)) {
				return span;
			}
			//handling inclusive bounds of the span
			if ((span.getFrom() != null && span.getFrom().doubleValue() == sum.doubleValue() && span.isLoIncl())
					|| span.getTo() != null && span.getTo().doubleValue() == sum.doubleValue() && span.isHiIncl()) {
				return span;
			}
		}
		return null;
	}

	public Double getCurrentRate() {
		return currentRate;
	}

	public Double getCurrentCalculatedSum() {
		return currentCalculatedSum;
	}

	/**
	 * Hides every rate view, including courseHint, after storing the given text in it.
	 */
	public void clearCurrentCalculatedSum(int courseHintTextRes) {
		currentRate = null;
		currentCalculatedSum = null;
		setVisibility(View.GONE);
		courseHint.setText(courseHintTextRes);
	}

	/**
	 * Only hosts that are DataDroidFragments can send the request. With no pair, nothing is
	 * requested and the loading text remains.
	 */
	private void requestCourses() {
		if (coursesView instanceof DataDroidFragment &&
				coursesView.getSumView().getPair() != null) {
			DataDroidFragment fragment = (DataDroidFragment) coursesView;
			fragment.sendRequest(new GetConversionSpansRequest(coursesView.getSumView().getPair())
							.addListener(new GetConversionSpansRequestListener(fragment)),
					false
			);
		}
	}

	/**
	 * Returning true also clears the computed values and shows the host's text.
	 */
	private boolean noCourseForPayProducts() {
		int resId = coursesView.getCoursesText();
		if (resId != 0) {
			clearCurrentCalculatedSum(resId);
			return true;
		}
		return false;
	}

	/**
	 * Decimals of the currency the computed sum is in: the destination when writing off, else the
	 * source. Falls back to 2 without a pair.
	 */
	private int getCalculatedRoundDecimals() {
		ConversionInOutPair pair = coursesView.getSumView().getPair();
		if (pair == null) {
			return 2;
		}
		return coursesView.getSumView().isThisWriteOff() ?
				pair.getToRoundDecimals() : pair.getFromRoundDecimals();
	}

	/**
	 * Mirror of getCalculatedRoundDecimals: decimals of the entered sum's currency, used when
	 * deriving the entered value back from the rate.
	 */
	private int getChosenRoundDecimals() {
		ConversionInOutPair pair = coursesView.getSumView().getPair();
		if (pair == null) {
			return 2;
		}
		return coursesView.getSumView().isThisWriteOff() ?
				pair.getFromRoundDecimals() : pair.getToRoundDecimals();
	}

	public void saveState(Bundle outState) {
		outState.putParcelable(STORED_RATES_KEY, this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(currentRate);
		dest.writeValue(currentCalculatedSum);
		dest.writeInt(courses.size());
		for (ConversionInOutPair pair : courses.keySet()) {
			dest.writeParcelable(pair, flags);
			dest.writeParcelable(courses.get(pair), flags);
		}
	}

	/**
	 * Integrate with object which needs the wrapper. It also must have fields for visible
	 * data from the wrapper.
	 */
	public interface CoursesView {
		CoursesSumView getSumView();

		Courses getCourses();

		/**
		 * Returns string resource if courses are not supported at the moment, otherwise 0.
		 */
		int getCoursesText();
	}

	/**
	 * Integrate with object which has all the data needed for {@link CoursesView}
	 * e.g. current sum, pair of accounts chosen, account chosen as source/destination.
	 */
	public interface CoursesSumView {
		/**
		 * Returns pairs of chosen accounts, null if not all are chosen.
		 */
		ConversionInOutPair getPair();

		/**
		 * Null means no sum entered, in which case getSpan uses the first span.
		 */
		Double getDoubleValue();

		/**
		 * True when the entered sum is the written-off amount; this selects the from-spans and
		 * puts the result in the destination currency.
		 */
		boolean isThisWriteOff();

		boolean isCurrencyExchange();
	}
}
