/*
 * A checkbox form control that also owns a container of limit-entry controls, one per limit of a
 * category, shown only while the box is checked and the container has children. addLimitsViews
 * builds those children, and the month control calls back into methodToPass so that the day limit
 * stays capped by the month value. validate, hasChangedLimits, getChangedLimits and applyLimits
 * find children by period code through getLimitControl, and the last three act only while checked.
 * findViews must have set limitViewGroup before any other method runs.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.request.ControlCardLimitRequest;
import ru.taltavia.faktura.multibank.model.CardSecurity;
import ru.taltavia.faktura.multibank.util.Metrics;
import ru.taltavia.faktura.multibank.util.NumberUtils;

/**
 * Контрол, который работает как CheckboxControl, но скрывает в себе блок с ограничениями,
 * который можно показать только если отметить чекбокс.
 */
public class TrnSwitchControl extends CheckboxControl implements Callable {

	private ViewGroup limitViewGroup;

	public TrnSwitchControl(Context context) {
		super(context);
	}

	public TrnSwitchControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TrnSwitchControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getLayout() {
		return R.layout.form_switch;
	}

	@Override
	protected void findViews() {
		super.findViews();
		limitViewGroup = findViewById(R.id.limit_container);

		// In inverse mode the container gets a top margin, applied only when its layout params
		// support margins.
		if (inverse) {
			ViewGroup.LayoutParams lp = container.getLayoutParams();
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) lp).setMargins(0, Metrics.EDGE_MARGIN, 0, 0);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		super.onCheckedChanged(buttonView, isChecked);
		// The container stays GONE while it has no children, even if the box is checked.
		limitViewGroup.setVisibility(isChecked && limitViewGroup.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Скрыть чекбокс (но не ограничения)
	 */
	public void hideSwitch() {
		// INVISIBLE keeps the switch's space in the layout, so the limits below do not shift.
		compoundButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void methodToPass() {
		// Only the month control calls this back; it quits if either control is missing or the
		// month field holds no number.
		LimitTextboxControl monthControl = getLimitControl(CardSecurity.Period.CMonth.name());
		LimitTextboxControl dayControl = getLimitControl(CardSecurity.Period.CDay.name());
		if (monthControl == null || dayControl == null) {
			return;
		}
		Double monthValue = monthControl.getDoubleValue();
		if (monthValue == null) {
			return;
		}

		Double dayValue = dayControl.getDoubleValue();
		// выставляем день в значение месяца, если день за максимумом
		if (dayValue != null && Double.compare(dayValue, monthValue) > 0) {
			dayControl.setDefValue(monthControl.getValue());
		}
		// максимальное значение дня - это минимум из исходного максимума дня и значения месяца.
		double newMax = dayControl.getSourceMaxValue() == null ? monthValue : Math.min(dayControl.getSourceMaxValue(), monthValue);
		// Max is reset and soft-validated only when it changes, so repeat calls with the same
		// month do nothing.
		if (dayControl.getMaxValue() == null || Double.compare(dayControl.getMaxValue(), newMax) != 0) {
			dayControl.setMaxValue(newMax);
			dayControl.validateSoft();
		}
	}

	@Override
	public boolean validate() {
		boolean valid = true;
		// A hidden container skips all limit checks and counts as valid.
		if (limitViewGroup.getVisibility() != VISIBLE) {
			return valid;
		}
		for (int i = limitViewGroup.getChildCount() - 1; i >= 0; i--) {
			View v = limitViewGroup.getChildAt(i);
			if (v.getVisibility() == VISIBLE && v instanceof Validate) {
				// validate() runs before && so every visible child checks itself and shows its
				// error, not just the first failure.
				valid = ((Validate) v).validate() && valid;
			}
		}
		return valid;
	}

	/**
	 * Добавить вью с лимитами
	 * @param category список лимитов
	 */
	public void addLimitsViews(CardSecurity.LimitCategory category) {
		List<CardSecurity.Limit> limitList = category.getLimits();
		for (CardSecurity.Limit limit : limitList) {
			// getLimitControl later finds this control by matching the period code against its
			// getReqKey.
			LimitTextboxControl limitControl = new LimitTextboxControl(getContext());
			limitControl.setFragment(fragment);
			limitControl.setField(new Field(limit.getPeriod(getContext()), limit.getPeriodCode())
					.setSum()
					.setReadOnly(!limit.isCanInputAmount())
					.setDefValue(limit.getSetLimitValue() + ""));
			limitControl.setCurrentLimit(limit.getCurrentValue(), limit.getSetLimitValue(),
					limit.getMaxLimitValue(), limit.getCurrency());
			limitViewGroup.addView(limitControl);
			// Only the month control gets this callback, so only month edits re-cap the day limit.
			limitControl.setCallable(CardSecurity.Period.CMonth.name().equals(limit.getPeriodCode()) ? this : null);
		}
		// Visibility is worked out again because children were added after the last check change.
		limitViewGroup.setVisibility(compoundButton.isChecked() && limitViewGroup.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Список лимитов, которые изменились
	 *
	 * @param category список лимитов
	 * @return список лимитов, которые изменены и готовы для отправки на сервер
	 */
	public List<ControlCardLimitRequest.Limit> getChangedLimits(CardSecurity.LimitCategory category) {
		// Gives null when unchecked or when the category or its list is null, and an empty list
		// when nothing changed.
		List<ControlCardLimitRequest.Limit> requestList = null;
		if (isChecked() && category != null && category.getLimits() != null) {
			requestList = new ArrayList<>(category.getLimits().size());
			for (CardSecurity.Limit limit : category.getLimits()) {
				LimitTextboxControl limitControl = getLimitControl(limit.getPeriodCode());
				if (limitControl == null) {
					continue;
				}
				// Only limits whose entered value differs from the set value go into the request.
				if (!NumberUtils.equalsD(limit.getSetLimitValue(), limitControl.getDoubleValue())) {
					requestList.add(new ControlCardLimitRequest.Limit(category.getCode(), limit.getCode(),
							limit.getPeriodCode(), limitControl.getDoubleValue(), limit.getCurrency()));
				}
			}
		}
		return requestList;
	}

	/**
	 * @param category список лимитов
	 * @return поменялись ли введенные данные
	 */
	public boolean hasChangedLimits(CardSecurity.LimitCategory category) {
		// Same checks as getChangedLimits, but it stops at the first difference.
		if (isChecked() && category != null && category.getLimits() != null) {
			for (CardSecurity.Limit limit : category.getLimits()) {
				LimitTextboxControl limitControl = getLimitControl(limit.getPeriodCode());
				if (limitControl != null && !NumberUtils.equalsD(limit.getSetLimitValue(),
						limitControl.getDoubleValue())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Установить новые лимиты
	 * @param category список лимитов
	 */
	public void applyLimits(CardSecurity.LimitCategory category) {
		if (isChecked() && category != null && category.getLimits() != null) {
			for (CardSecurity.Limit limit : category.getLimits()) {
				LimitTextboxControl limitControl = getLimitControl(limit.getPeriodCode());
				if (limitControl != null) {
					// Writes the entered value back into the model limit.
					limit.setLimitValue(limitControl.getDoubleValue());
				}
			}
		}
	}

	private LimitTextboxControl getLimitControl(String periodCode) {
		// A null or empty code finds nothing; the scan runs from the last child, so with duplicate
		// codes the last one added wins.
		if (TextUtils.isEmpty(periodCode)) {
			return null;
		}
		for (int i = limitViewGroup.getChildCount() - 1; i >= 0; i--) {
			View v = limitViewGroup.getChildAt(i);
			if (v instanceof LimitTextboxControl) {
				LimitTextboxControl control = (LimitTextboxControl) v;
				if (periodCode.equals(control.getReqKey())) {
					return control;
				}
			}
		}
		return null;
	}
}
