/*
 * Abstract base for form field views: it inflates the subclass layout into itself, picks up the
 * shared child views (name, error, divider, hint button), and reads XML attributes to set up a
 * required validator, the change-event flag, title style, default value and read-only mode.
 * Validators come from XML, addValidator or setField, and checkValidators decides whether they
 * apply at all. On attach, defValue is handed to setDefValue with change events suppressed. A
 * later change goes through onChangeEvent, which soft-validates, notifies a ChangeEventHost
 * fragment, then runs callable and listener. Saved state keeps only the value string and restores
 * it into defValue.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import it.sephiroth.android.library.tooltip.TooltipManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.ui.view.ErrorTextView;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.TimeUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Общий класс для контролов, находящихся в Form
 */

public abstract class ValidateControl extends RelativeLayout implements Validate {

	protected DataDroidFragment fragment;
	protected List<Validator> validators;
	/**
	 * Passed to the host as the saveList argument of onChangeEvent; set from XML, setField or
	 * setOnChangeEvent.
	 */
	private boolean onChangeEvent;
	protected TextView name;
	protected ErrorTextView error;
	protected View divider, hintBtn;
	protected Callable callable;
	protected ChangeListener listener;
	protected String defValue;
	/**
	 * True only while onAttachedToWindow fills in defValue, so that programmatic fill does not
	 * notify the host.
	 */
	private boolean ignoreChangeEvent;
	/**
	 * Static and shared by every control; it is read in initializeViews and
	 * setInverseReadOnlyState, so it must be set before a control is constructed to change its
	 * divider and name.
	 */
	protected static boolean inverse;

	protected abstract int getLayout();
	protected abstract void findViews();
	protected abstract boolean isReadOnly();
	public abstract String getValue();

	public abstract void setDefValue(String value);

	protected abstract void setReadOnly(boolean readOnly);

	/**
	 * No attributes are read here, so defValue stays null and no validator is added.
	 */
	public ValidateControl(Context context) {
		super(context);
		initializeViews(context);
	}

	public ValidateControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeViews(context);
		// The numeric arguments below are positions in the R.styleable.Field array, so their
		// meaning depends on the order of that styleable's attributes.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Field, defStyle, 0);
		if (name != null) {
			// When the name is hidden, its text attribute is not read at all.
			if (ta.getBoolean(3, false)) {
				name.setVisibility(GONE);
			} else {
				String inputName = ta.getString(10);
				if (!TextUtils.isEmpty(inputName)) {
					name.setText(inputName);
				}
			}
		}
		if (ta.getBoolean(6, false)) {
			String errorRequire = ta.getString(11);
			// A custom message needs a new REQUIRED validator; otherwise the shared
			// Validator.REQUIRED_VALIDATOR constant is added.
			addValidator(TextUtils.isEmpty(errorRequire) ? Validator.REQUIRED_VALIDATOR : new Validator(Validator.ValidatorType.REQUIRED, null, errorRequire));
		}
		if (ta.getBoolean(2, false)) {
			this.onChangeEvent = true;
		}
		if (ta.getBoolean(0, false)) {
			setBigTitle();
		}
		defValue = ta.getString(1);
		// With null attrs the TypedArray holds only defaults, so read-only mode is left to the
		// subclass.
		if (attrs != null) {
			setReadOnly(ta.getBoolean(5, false));
		}
		ta.recycle();
	}

	/**
	 * Only inflates views; the Field styleable attributes are read only by the three-argument
	 * constructor.
	 */
	public ValidateControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews(context);
	}

	public void hideName() {
		if (name != null) {
			name.setVisibility(GONE);
		}
	}

	public void setName(int nameResId) {
		if (name != null) {
			name.setText(nameResId);
		}
	}

	public void setErrorHint(String text) {
		error.setErrorHint(text);
	}

	public ErrorTextView getErrorTextView() {
		return error;
	}

	/**
	 * Добавляем валидаторы контролу
	 *
	 * @param validator валидатор, который может быть null. В таком случае его нельзя добавить
	 */
	public void addValidator(Validator validator) {
		// A null validator is ignored, and the list is created lazily with room for 5 entries.
		if (validator == null) {
			return;
		}
		if (validators == null) {
			validators = new ArrayList<>(5);
		}
		validators.add(validator);
	}

	public void clearValidators() {
		// Null is treated as "no validators" by isRequired and checkValidators.
		validators = null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Acts only on ACTION_UP: stealNextAction is tried first, and unfocusPrevious runs only if
		// it returned false. unfocusPrevious always returns false, so the event is intercepted
		// here only when the host steals it; otherwise the default decision stands.
		return ev.getAction() == MotionEvent.ACTION_UP && (stealNextAction() || unfocusPrevious()) || super.onInterceptTouchEvent(ev);
	}

	/**
	 * Помогает взять во владение следующий Focus, если пользователь нажал на текущий ValidateControl
	 * @return true, если нужно перехватить событие Touch
	 */
	protected boolean stealNextAction() {
		// With the base isChildrenFocused and isChildrenFocusable both false, any tap asks the
		// host with hasNextFocusable=true; subclasses that own focusable children override these.
		if (!isChildrenFocused()
				&& fragment instanceof ChangeEventHost
				&& ((ChangeEventHost) fragment).stealNextAction(!isChildrenFocusable())){
			return true;
		}
		return false;
	}

	/**
	 * если пользователь нажал на текущий ValidateControl и предыдущий фокус можно убрать - убираем
	 * @return всегда false
	 */
	protected boolean unfocusPrevious() {
		ViewParent parent = getParent();
		// Only a FormLayout parent in hard-request-focus mode is asked to drop the previous focus.
		if (!isChildrenFocused() && parent instanceof FormLayout) {
			FormLayout frm = (FormLayout) parent;
			if (frm.isWithHardRequestFocus()) {
				frm.stealNextAction(); // снимаем предыдущий фокус
			}
		}
		return false;
	}

	protected boolean isChildrenFocusable() {
		return false;
	}

	/**
	 * Проверяем, находится ли фокус на детях
	 * @return false по-умолчанию
	 */
	protected boolean isChildrenFocused() {
		return false;
	}

	/**
	 * @return true, если есть следующий видимый <i>ValidateControl</i>, который может получить фокус
	 */
	protected boolean isNextChildFocusable() {
		// Requires a ViewGroup parent. Example: siblings [this, B hidden, C focusable] skip B
		// because it is not VISIBLE and return true at C.
		ViewGroup parent = (ViewGroup) getParent();
		for (int i = parent.indexOfChild(this) + 1; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v.getVisibility() == VISIBLE
					&& v instanceof ValidateControl
					&& ((ValidateControl) v).isChildrenFocusable()) {
				return true;
			}
		}
		return false;
	}

	protected void setImeOptions(EditText editText) {
		// Only single-line fields get NEXT or DONE, so multi-line fields keep their default IME
		// action.
		if (TextViewCompat.getMaxLines(editText) == 1) {
			editText.setImeOptions(isNextChildFocusable() ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		}
	}

	private void initializeViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Runs from the superclass constructor before subclass fields are initialised, so
		// getLayout and findViews must not depend on subclass instance fields.
		inflater.inflate(getLayout(), this);
		// Any of these ids may be missing from the layout; most members check for null, but error
		// is used unchecked by setErrorHint, showError, hideError and hideErrorHard.
		name = findViewById(R.id.name);
		error = findViewById(R.id.error);
		divider = findViewById(R.id.divider);
		hintBtn = findViewById(R.id.hint_btn);
		findViews();
		setSaveEnabled(true);
		if (inverse) {
			if (divider != null) {
				divider.setVisibility(GONE);
			}
			inverseName();
		}
	}

	protected void inverseName() {
		if (name != null) {
			name.setTextColor(Color.WHITE);
			name.setAllCaps(true);
		}
	}

	/**
	 * Заполняет данные об элементе, если данный элемент есть в шаблоне-анкете (формируется для формы)
	 *
	 * @param field элемент, о котором получаем данные с сервера
	 */
	public void setField(Field field) {
		// The request key is kept as a view tag, and getReqKey reads it back from there.
		setTag(R.id.tag_req_key, field.getReqKey());
		setReadOnly(field.isReadOnly());
		if (name != null) {
			name.setText(field.getName());
		}
		// Replaces the whole list, including any validator added from XML.
		validators = field.getValidators();
		onChangeEvent = field.isOnChangeEvent();
		defValue = field.getDefValue();
	}

	/**
	 * Метод, который будет срабатывать при любых изменениях поля <i>для ValidateControl</i>
	 *
	 * @param callable обработчик
	 */
	public void setCallable(Callable callable) {
		this.callable = callable;
	}

	/**
	 * Метод, который будет срабатывать при любых изменениях поля
	 *
	 * @param listener обработчик
	 */
	public void setChangeListener(ChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Сначала вызывается <i>callable</i>, если он задан,
	 * затем <i>listener</i>, если он задан
	 */
	public void callMethodToPass() {
		if (callable != null) {
			callable.methodToPass();
		}
		if (listener != null) {
			listener.methodToPass(getId());
		}
	}

	public ValidateControl setReqKey(String reqKey) {
		setTag(R.id.tag_req_key, reqKey);
		return this;
	}

	public ValidateControl setFragment(DataDroidFragment fragment) {
		this.fragment = fragment;
		return this;
	}

	protected void onChangeEvent() {
		// The host is told only when no fill is in progress, soft validation passes, the form is
		// not being refilled and the fragment is added; callMethodToPass runs in every case.
		if (!ignoreChangeEvent && validateSoft()) {
			if (fragment instanceof ChangeEventHost) {
				ChangeEventHost host = (ChangeEventHost) fragment;
				if (!host.isUpdatingForm() && host.isAdded()) {
					host.onChangeEvent(getReqKey(), onChangeEvent);
				}
			}
		}
		callMethodToPass();
	}

	protected boolean isRequired() {
		// The control counts as required if any validator has type REQUIRED.
		if (validators != null && !validators.isEmpty()) {
			for (Validator validator : validators) {
				if (validator.getType() == Validator.ValidatorType.REQUIRED) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isOnChangeEvent() {
		return onChangeEvent;
	}

	public void setOnChangeEvent(boolean onChangeEvent) {
		this.onChangeEvent = onChangeEvent;
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	/**
	 * Если элемент содержит информацию, которую нужно передавать на сервер -
	 * формирует объект для отправки
	 */
	public FieldToServer createFieldToServer() {
		return new FieldToServer(getReqKey(), getValue());
	}

	@Override
	public boolean validateSoft() {
		// Delegates to validate, so soft and full checks are the same unless a subclass overrides
		// this.
		return validate();
	}

	public String getReqKey() {
		// Null when no key was set through setField or setReqKey.
		return (String)getTag(R.id.tag_req_key);
	}

	public ValidateControl hideErrorHard() {
		error.hideErrorHard();
		return this;
	}

	/**
	 * @return true показывает, что есть ошибка
	 */
	public boolean hasError() {
		return error != null && error.hasError();
	}

	/**
	 * Значение, сохраняемое в состоянии контрола
	 */
	protected String getFakeServerValue() {
		// Subclasses may override this to save a value other than getValue.
		return getValue();
	}

	public void showError(String text) {
		error.showError(text);
		setState(UiUtils.ERROR_COLOR);
	}

	protected void hideError() {
		hideError(false);
	}

	/**
	 * Скрывает ошибку и ставит цвет разделителя:
	 * focus=true -> логический цвет "focus"
	 * focus=false -> логический цвет "not focus"
	 */
	protected void hideError(boolean focus) {
		error.hideError();
		// The chosen constant goes straight to setBackgroundColor, so it is used as a colour
		// value.
		setState(focus ? UiUtils.ACCENT_COLOR : UiUtils.DIVIDER_COLOR);
	}

	/**
	 * Если ошибка не отображена, ставит логический цвет "focus"
	 */
	protected void setAccent() {
		// While an error is shown, the divider keeps the error colour.
		if(hasError()) {
			return;
		}
		setState(UiUtils.ACCENT_COLOR);
	}

	/**
	 * Если ошибка не отображена, ставит логический цвет "not focus"
	 */
	protected void hideAccent() {
		if(hasError()) {
			return;
		}
		setState(UiUtils.DIVIDER_COLOR);
	}

	protected void setState(int colorResId) {
		if (divider != null) {
			divider.setBackgroundColor(colorResId);
		}
	}

	/**
	 * Устанавливаем фон для контролов в инверсном режиме
	 */
	protected void setInverseReadOnlyState(View view, boolean readOnly) {
		if (inverse) {
			// Has no effect unless inverse mode was on.
			view.setBackgroundResource(readOnly ? R.drawable.item_bg_rounded_disabled_padding : R.drawable.item_bg_rounded_selectable);
		}
	}

	public void setTooltip(String hint) {
		if (hintBtn != null && !TextUtils.isEmpty(hint)) {
			// The converted text is kept in the button's tag and read back on each click.
			hint = UiUtils.convertAsHtml(hint);
			hintBtn.setVisibility(VISIBLE);
			hintBtn.setTag(hint);
			hintBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TooltipManager tm = new TooltipManager(getContext());
					// A new TooltipManager is built on every click, anchored above the hint button
					// and limited to this control's width.
					TooltipManager.Builder builder = new TooltipManager.Builder(101).anchor(hintBtn, TooltipManager.Gravity.TOP).
							closePolicy(TooltipManager.ClosePolicy.TouchOutside, 6000)
							.showDelay(300).text(hintBtn.getTag().toString()).maxWidth(getWidth()).toggleArrow(true).withStyleId(R.style.ToolTip);
					tm.show(builder.build());
				}
			});
		}
	}

	/**
	 * Implemented by the fragment stored in fragment; the control checks for it with instanceof,
	 * and without it no host calls are made.
	 */
	public interface ChangeEventHost {
		/**
		 * Обработка изменения значения контрола
		 * @param reqKey ключ
		 */
		void onChangeEvent(String reqKey, boolean saveList);

		/**
		 * У фрагмента есть возможность перехватывать элементы из формы, чтобы
		 * переключать фокус с одного на другой.
		 *
		 * @return взяли или нет
		 */
		boolean stealNextAction(boolean hasNextFocusable);

		/**
		 * @return {@code true} если содержащая форма пытается перезаполнить все поля новыми значениями
		 */
		boolean isUpdatingForm();

		/**
		 * @return {@code true} если содержащий фрагмент добавлен к активности
		 */
		boolean isAdded();
	}

	/**
	 * False keeps save and restore limited to this view's own SavedState, skipping its children.
	 */
	protected boolean saveChildrenState() {
		return false;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// Only the value string from getFakeServerValue is added on top of the View state.
		ss.value = getFakeServerValue();
		return ss;
	}

	/**
	 * Gives subclasses the plain View state without the SavedState wrapper.
	 */
	protected Parcelable getViewSuperState() {
		return super.onSaveInstanceState();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// State that is not a SavedState is passed to the superclass unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState) state;
		// The value is not applied here; it becomes defValue, which onAttachedToWindow hands to
		// setDefValue.
		defValue = ss.value;
		super.onRestoreInstanceState(ss.getSuperState());
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// dispatchFreezeSelfOnly saves this view's state but not that of its children.
		if (saveChildrenState()) {
			super.dispatchSaveInstanceState(container);
		} else {
			super.dispatchFreezeSelfOnly(container);
		}
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		if (saveChildrenState()) {
			super.dispatchRestoreInstanceState(container);
		} else {
			super.dispatchThawSelfOnly(container);
		}
	}

	/**
	 * The parcel holds the superclass state first and then value; the Parcel constructor reads
	 * them in the same order.
	 */
	protected static class SavedState extends BaseSavedState {
		protected String value;

		SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in) {
			super(in);
			value = in.readString();
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// The flag brackets setDefValue so that filling in the stored value does not reach the
		// host.
		ignoreChangeEvent = true;
		setDefValue(defValue);
		ignoreChangeEvent = false;
		super.onAttachedToWindow();
	}

	protected boolean checkValidators() {
		// Validators apply only when there is at least one, and the control is editable and
		// visible.
		return validators != null && !validators.isEmpty() && !isReadOnly() && getVisibility() == View.VISIBLE;
	}

	/**
	 * Стиль большого заголовка формы
	 */
	public ValidateControl setBigTitle() {
		if (name != null) {
			UiUtils.setStyleCompat(name, FormLayout.getTitleStyleRes());
		}
		return this;
	}

	public ValidateControl setColorTitle() {
		if (name != null) {
			UiUtils.setStyleCompat(name, R.style.ColorTitle);
		}
		return this;
	}

	/**
	 * Affects only controls constructed after the call.
	 */
	public static void setInverse(boolean inverse) {
		ValidateControl.inverse = inverse;
	}

	/**
	 * Получаем отображаемую строку значения поля
	 */
	public String getFormatValue(Field field, Currency currency) {
		// Formats the field's default value for display, based on its input type.
		Field.Input type = field.getInput();
		String value = field.getDefValue();
		// A null or empty value, or a missing type, is returned unchanged.
		if (value == null || value.isEmpty() || type == null) {
			return value;
		}
		switch (type) {
			case CHECKBOX:
			case AGREEMENT:
				// The value is shown as the yes or no string, depending on CheckboxControl.isTrue.
				return getContext().getString(CheckboxControl.isTrue(value) ? R.string.yes : R.string.no);
			case COMBOBOX:
				if (field.getValues() != null) {
					for (SelectItem item : field.getValues()) {
						if (value.equals(item.getId())) {
							return item.getName();
						}
					}
				}
				// An id with no matching item yields null, not the raw id.
				return null;
			case DATE:
				Date date = TimeUtils.parseDateFromServer(value);
				if (date != null) {
					// An unparsable date yields null.
					value = TimeUtils.formatUserDate(date);
				} else {
					value = null;
				}
				break;
			case PERIOD:
				// Example: "a#b" becomes "a - b".
				value = value.replace("#", " - ");
				break;
			case CURRENCYBOX:
			case TEXTBOX:
				// If the field is not a sum or formatting gives an empty string, control falls
				// through to default and the raw value is returned.
				if (type == Field.Input.CURRENCYBOX || field.isSum()) {
					String cur = NumberUtils.formatSum(value);
					if (!TextUtils.isEmpty(cur)) {
						return cur + " " + SumTextView.formatCurrency(currency, false);
					}
				}
			default:
		}
		return value;
	}

	@Override
	public String getLabel() {
		// Null when the layout has no name view.
		return name == null ? null : name.getText().toString();
	}
}
