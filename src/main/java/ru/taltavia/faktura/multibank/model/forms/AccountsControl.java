/*
 * A form control for picking a pay product (an account or a card). It hands the list, the choice
 * and the default value to an AccountsAndCardsChooser created in findViews, and shows that choice
 * in its own views. updateData is where a choice reaches the screen. It switches between the
 * prompt, the "add product" row, the selected-account row and the additional-field text, sets the
 * clear button and the spinner, then revalidates and raises change events. getValue joins the
 * chooser's value with the CVV entry whenever setHasCardWithCvv has left the CVV box shown.
 * addRelatedViews links two controls both ways, so each can read the other's product for display,
 * conflict checks and the slide animation.
 */
package ru.taltavia.faktura.multibank.model.forms;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.B2PCard;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.Currency;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.model.PayProduct;
import ru.taltavia.faktura.multibank.model.PayProductsList;
import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.multibank.ui.adapter.AccountsSpinnerAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.C2cFragment;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

public class AccountsControl extends ValidateControl implements View.OnClickListener
{
	/**
	 * VALUE is the CVV minimum length, passed as a string to the MINLENGTH validator, and
	 * MAX_LENGTH caps the input, so with both at 3 the CVV must be exactly three digits.
	 */
	public static final String VALUE = "3";
	public static final int MAX_LENGTH = 3;
	/**
	 * Decremented on each updateData call with updateForm true. The post-decrement compares the
	 * old value, so the first call (1, then 0) skips onChangeEvent and every later call (0, -1,
	 * ...) fires it.
	 */
	private int updating = 1;
	private View container;
	private View clearBtn;
	private View decorativeSpinner;
	private View addOtherProduct;
	private TextView selectAnAccount;
	private TextView additionalField;
	protected TextboxControl cvv;
	private View accountView;
	private AccountsSpinnerAdapter.ViewHolder viewHolder;
	protected AccountsAndCardsChooser chooser;
	/**
	 * When false, onClick ignores both the container and the clear button.
	 */
	private boolean canClick = true;
	/**
	 * Set on both controls at once by addRelatedViews.
	 */
	protected AccountsControl relatedControl;
	private boolean writeOff;
	private boolean isProductsWithoutRelated = false;
	private boolean isBonusCard;
	private boolean isFps = false;
	private boolean isHideAllProductLogo = false;

	public AccountsControl(Context context)
	{
		this(context, null);
	}

	public AccountsControl(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AccountsControl(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	protected int getLayout()
	{
		return R.layout.form_account;
	}

	@Override
	protected void findViews()
	{
		// The chooser is created before any view lookup, and every other method here reads it, so
		// findViews must have run first.
		chooser = new AccountsAndCardsChooser(this);

		container = findViewById(R.id.container);
		container.setOnClickListener(this);

		clearBtn = container.findViewById(ru.taltavia.faktura.expressbank.R.id.clear_btn);
		clearBtn.setOnClickListener(this);
		decorativeSpinner = container.findViewById(R.id.decorative_spinner);
		//добавление счета
		addOtherProduct = container.findViewById(R.id.add_other_product);
		selectAnAccount = container.findViewById(R.id.select_an_account);
		additionalField = container.findViewById(R.id.additional_field);
		//окно выбранного продукта
		accountView = container.findViewById(R.id.account);
		viewHolder = new AccountsSpinnerAdapter.ViewHolder(accountView);

		//свойства поля свв
		cvv = findViewById(R.id.cvv);
		// The CVV field is required and is checked against the minimum-length rule with its own
		// error text.
		Field cvvField = Field.newTextbox(R.string.cvv, R.string.cvv_hint).setRequired(true);
		cvvField.addValidator(new Validator(Validator.ValidatorType.MINLENGTH, VALUE, getContext().getString(R.string.cvv_error)));
		cvv.setField(cvvField);
		cvv.setMaxLength(MAX_LENGTH);
		// The number-password input type gives a digit keypad and masks the entered digits.
		cvv.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}


	public void setField(Field field)
	{
		// A typed field feeds the chooser from its values source and takes writeOff from it. Any
		// other field feeds the chooser a plain id list, and free-doc fields are also left empty
		// when there is no default.
		if(field instanceof AccountFieldWithType)
		{
			AccountFieldWithType accountField = (AccountFieldWithType) field;
			chooser.setEmptyIfNoDefaultValue(accountField.isEmptyIfNoDefaultValue());
			chooser.setType(accountField.getValuesSrc());
			writeOff = accountField.getValuesSrc().isWriteOff();
		}
		else
		{
			chooser.setEmptyIfNoDefaultValue(field.isFreeDocField() || field.isEmptyIfNoDefaultValue());
			chooser.setIds(field.getValues());
		}

		super.setField(field);
	}

	public void setIds(List<SelectItem> ids, boolean writeOff)
	{
		this.writeOff = writeOff;
		chooser.setIds(ids);

		// Prefers what the chooser picked from the new ids and falls back to the current defValue
		// when the chooser returns null.
		String selectedDefValue = chooser.getValue();
		setNewDefValue(selectedDefValue == null ? defValue : selectedDefValue);
	}

	@Override
	public String getValue()
	{
		// For example, a chooser value "A" with CVV "123" shown gives "A#123". A null chooser
		// value stays null even when a CVV was typed. INVISIBLE still counts as shown here.
		String value = chooser.getValue();

		if(value != null && cvv.getVisibility() != GONE)
			value += "#" + cvv.getValue();

		return value;
	}

	public void setDefValue(String defValue)
	{
		// Unlike setNewDefValue, this calls the chooser's setDefaultValue rather than
		// setNewDefaultValue.
		this.defValue = defValue;
		chooser.setDefaultValue();
	}

	public void setNewDefValue(String defValue)
	{
		this.defValue = defValue;
		chooser.setNewDefaultValue();
	}

	// управление работоспособностью
	@Override
	public void setReadOnly(boolean readOnly)
	{
		// Removing the click listeners is the read-only state itself, since isReadOnly reads it
		// back from hasOnClickListeners.
		if(readOnly)
		{
			container.setOnClickListener(null);
			clearBtn.setOnClickListener(null);

			if(inverse)
			{
				container.setBackgroundResource(R.drawable.item_bg_rounded_padding);
				accountView.setBackgroundResource(0);
			}
			else
			{
				UiUtils.setBackgroundCompat(container, null);
				UiUtils.setBackgroundCompat(accountView, null);
			}
		}
		else
		{
			container.setOnClickListener(this);
			clearBtn.setOnClickListener(this);

			if(inverse)
			{
				container.setBackgroundResource(R.drawable.item_bg_rounded_selectable);
				accountView.setBackgroundResource(0);
			}
		}

		decorativeSpinner.setVisibility(readOnly ? GONE : VISIBLE);
	}

	@Override
	protected boolean isReadOnly()
	{
		return !container.hasOnClickListeners();
	}

	// отменяет открытие формы
	public void setCanClick(boolean canClick)
	{
		this.canClick = canClick;
	}

	// установка иконки
	public void setBonusImage(Long imageId)
	{
		// A null id does nothing. The icon and its colour are applied only when the selected bank
		// has matching loyalty settings and the sum view already shows an amount.
		if(imageId != null)
		{
			BankSettings settings = BanksHelper.getSelectedBankSettings();
			final LoyaltySettings loyaltySettings = settings == null ? null : settings.getLoyaltySettingsById(imageId);
			ImageView bonusImage = (ImageView) accountView.findViewById(R.id.bonus_image);
			SumTextView sumText = (SumTextView) accountView.findViewById(R.id.sum);

			if(loyaltySettings != null && !TextUtils.isEmpty(sumText.getAmount()))
			{
				bonusImage.setVisibility(VISIBLE);
				int color = loyaltySettings.getActiveColor(getContext());
				bonusImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				ImageWorker.loadLoyaltyIcon(null, loyaltySettings.getListIcon(), bonusImage);
				sumText.setTextColor(color);
			}
		}
	}

	// добавить к списку необходимых
	public void addToAccountsRequestHelper(Fragment fragment) throws NoPayAccountsException
	{
		addToAccountsRequestHelper(fragment, null);
	}

	public void addToAccountsRequestHelper(Fragment fragment, @Nullable PayProduct neededProduct) throws NoPayAccountsException
	{
		// Fragments that are not a Host are ignored without error.
		if(fragment instanceof AccountsRequestHelper.Host)
			((AccountsRequestHelper.Host) fragment).getAccountsRequestHelper().addView(this, neededProduct);
	}

	// добавить связанный
	public void addRelatedViews(AccountsControl relatedControl) throws NoPayAccountsException
	{
		// Each control gets the other as its partner, replacing any earlier link.
		this.relatedControl = relatedControl;
		this.relatedControl.relatedControl = this;

		if(fragment instanceof AccountsRequestHelper.Host)
			((AccountsRequestHelper.Host) fragment).getAccountsRequestHelper().addRelatedViews(this, relatedControl);
	}

	// валидация
	@Override
	public boolean validate()
	{
		// Short-circuits, so the CVV is validated only when the account passes and the CVV box is
		// visible.
		return validateOnlyAccount() && (cvv.getVisibility() != VISIBLE || cvv.validate());
	}

	private boolean validateOnlyAccount()
	{
		// Only REQUIRED validators are applied here, and only against an empty selection.
		// Otherwise the error is hidden and true is returned.
		if(checkValidators())
		{
			for(Validator validator : validators)
			{
				if(validator.getType() == Validator.ValidatorType.REQUIRED && isEmpty())
				{
					showError(Validator.getRequiredMessage(validator.getMessage(), getContext()));
					return false;
				}
			}
		}

		hideError();
		return true;
	}

	// изменение данных
	public void setAccountsInfo(PayProductsList info)
	{
		chooser.setAccountsInfo(info);
	}

	public PayProduct getPayProduct()
	{
		return chooser.selectedProduct;
	}

	public AccountComboboxType getType()
	{
		return chooser.type;
	}

	public List<SelectItem> getIds()
	{
		return chooser.ids;
	}

	public boolean isEmptyProduct()
	{
		// Unlike isEmpty, an ADDITIONAL_FIELD product also counts as empty here.
		return chooser.selectedProduct == null || chooser.selectedProduct.getPayType() == PayProduct.ADDITIONAL_FIELD;
	}

	public boolean isEmpty()
	{
		return chooser.selectedProduct == null;
	}

	public boolean hasAtLeastTwoDifferentProducts()
	{
		return chooser.hasAtLeastTwoDifferentProducts();
	}

	public Account getAccount()
	{
		return chooser.getAccount();
	}

	public long getAccountId()
	{
		return chooser.getAccountId();
	}

	public long getBankId()
	{
		return chooser.getBankId();
	}

	public String getFirstProductId()
	{
		PayProduct firstProduct = chooser.productsList.getFirstProduct();

		return firstProduct == null ? null: firstProduct.getProductId();
	}

	public Currency getCurrency()
	{
		return chooser.getCurrency();
	}

	public String getCurrencyCode()
	{
		Currency currency = getCurrency();
		return currency == null ? null : currency.getCode();
	}

	// перевод с карты на карту своего банка
	public boolean fromMyCardToB2pCardOwnBank()
	{
		PayProduct from = getPayProduct();
		PayProduct to = relatedControl == null ? null : relatedControl.getPayProduct();

		// True only for a card paying into a B2PCard of the own bank. A missing partner or partner
		// product gives false.
		return from != null && from.getPayType() == PayProduct.CARD && to instanceof B2PCard && ((B2PCard)to).isOwnBank();
	}

	// вызов страницы
	public void onClick(View v)
	{
		if(canClick)
		{
			int id = v.getId();
			if(id == ru.taltavia.faktura.expressbank.R.id.clear_btn)
			{
				// удаление выбранной карты
				setChosenProduct(null);
			}
			else if(id == R.id.container)
			{
				//открытие окна выбора карты
				if(fragment.getActivity() != null)
				{
					FragmentManager fm = fragment.getActivity().getSupportFragmentManager();

					// The "up" tag keeps a second chooser dialog from opening on repeated taps.
					if(fm.findFragmentByTag("up") != null)
						return;

					// The tag holds the string resource id stored by updateData. It is used only
					// while the row is visible and tagged, and otherwise is 0.
					int addOtherProduct = this.addOtherProduct.getVisibility() == VISIBLE && this.addOtherProduct.getTag() != null
							? (Integer)this.addOtherProduct.getTag()
							: 0;

					Fragment fragmentUi = chooser.getAccountChooserUi(getId(), addOtherProduct, writeOff, isRequired(), isProductsWithoutRelated, isFps, isBonusCard);
					// A DialogFragment is shown under the "up" tag, any other fragment opens as a
					// page, and null does nothing.
					if(fragmentUi instanceof DialogFragment)
					{
						((DialogFragment)fragmentUi).show(fm, "up");
					}
					else if(fragmentUi != null)
					{
						openPageForAddNewProduct(fragmentUi, addOtherProduct);
					}
				}
			}
		}
	}

	public void openPageForAddNewProduct(Fragment fragment, int idProductType)
	{
		// With no fragment given, the chooser builds the add page for the product type.
		// this.fragment is the host, not the parameter.
		if(fragment == null)
			fragment = chooser.getAddOtherProductUi(getId(), idProductType);

		MainActivity mainActivity = (MainActivity)this.fragment.getActivity();
		if(fragment != null && mainActivity != null)
			mainActivity.innerClick(fragment, this.fragment);
	}

	// установка выбранной карты
	public void updateData(PayProduct newProduct, PayProductsList payProducts, boolean updateForm)
	{
		// Read once so the divider, spinner and clear button all follow the same read-only state.
		boolean readenly = isReadOnly();

		if(isFps)
			selectAnAccount.setText(R.string.payment_fps_account_hint);

		boolean needSetProduct = true;
		if(newProduct == null)
		{
			// The add row is offered only when nothing can be paid from, or when adding one
			// product type would resolve the conflict with the partner's list.
			if(payProducts.isEmptyPayProducts()
				|| payProducts.canResolveConflictJustAddingOneTypeOfProduct(relatedControl == null ? null : relatedControl.chooser.productsList))
			{
				if(payProducts.isCanAddNewProductInControl())
				{
					// Priority is more-than-one product, then another card, then opening an
					// account. The chosen id is also stored as the tag that onClick passes on.
					int stringId;
					// при возможности добавлять счета надо поменить текст
					if(payProducts.isCanAddMoreThanOneProductInControl())
						stringId = R.string.new_product;
					else if(payProducts.isCanAddOtherCardInControl())
						stringId = R.string.add_other_card;
					else
						stringId = R.string.open_account;

					((TextView) addOtherProduct.findViewById(R.id.text)).setText(stringId);
					addOtherProduct.setTag(stringId);

					addOtherProduct.setVisibility(View.VISIBLE);
					selectAnAccount.setVisibility(View.GONE);
					if(divider != null)
						divider.setVisibility(GONE);
					decorativeSpinner.setVisibility(GONE);
					needSetProduct = false;
				}
				else if(isRequired() && fragment instanceof AccountsRequestHelper.Host)
					((AccountsRequestHelper.Host) fragment).accountsLoaded(R.string.no_payment_accounts);// если поле обязательное и продуктов нет
			}

			// The plain prompt with spinner is shown unless the add row replaced it.
			if(needSetProduct)
			{
				addOtherProduct.setVisibility(View.GONE);
				selectAnAccount.setVisibility(View.VISIBLE);
				if(divider != null)	divider.setVisibility(inverse || readenly ? GONE : VISIBLE);
				decorativeSpinner.setVisibility(VISIBLE);
			}

			// With no selection, the account row, the extra text and the clear button are hidden
			// in both branches.
			accountView.setVisibility(View.GONE);
			additionalField.setVisibility(GONE);

			clearBtn.setVisibility(View.GONE);
		}
		else
		{
			addOtherProduct.setVisibility(View.GONE);
			selectAnAccount.setVisibility(View.GONE);
			if(divider != null)	divider.setVisibility(inverse || readenly ? GONE : VISIBLE);

			// An ADDITIONAL_FIELD product shows only its pay name as text, not the account row.
			if(newProduct.getPayType() == PayProduct.ADDITIONAL_FIELD)
			{
				accountView.setVisibility(GONE);
				additionalField.setVisibility(VISIBLE);
				additionalField.setText(newProduct.getPayName());
			}
			else
			{
				accountView.setVisibility(View.VISIBLE);
				additionalField.setVisibility(GONE);

				updateProduct();
			}

			// An OTHER_CARD product must be a B2PCard here or the cast throws. A card limited to
			// inner transfers gets a clear button instead of the spinner.
			if(newProduct.getPayType() == PayProduct.OTHER_CARD && ((B2PCard)newProduct).cardForOnlyInnerTransfer())
			{
				decorativeSpinner.setVisibility(View.GONE);
				clearBtn.setVisibility(readenly ? GONE : VISIBLE);
			}
			else
			{
				decorativeSpinner.setVisibility(readenly ? GONE : VISIBLE);
				clearBtn.setVisibility(GONE);
			}
		}

		if(updateForm)
		{
			// Revalidated before the change event, so listeners see the current error state.
			validateOnlyAccount();

			if(updating-- < 1)
				onChangeEvent();
		}

		// Runs on every call, whether or not updateForm is set.
		if(callable != null)
			callable.methodToPass();
	}

	public AccountsControl setChosenProduct(PayProduct product)
	{
		chooser.setChosenProduct(product);
		return this;
	}

	protected void updateProduct()
	{
		// With no selection, the account row keeps whatever it last showed.
		if(chooser.selectedProduct != null)
		{
			viewHolder.setBonusCard(isBonusCard);
			viewHolder.setFps(isFps);
			viewHolder.setData(chooser.selectedProduct, relatedControl == null ? null : relatedControl.getPayProduct(),
					true, writeOff, null, isHideAllProductLogo);
		}
	}

	protected void setCurrency(Currency currency)
	{
		if(fragment instanceof Currency.FormHost)
			((Currency.FormHost) fragment).currencyChange(currency);
	}

	protected void setHasCardWithCvv(boolean hasCardWithCvv)
	{
		AccountComboboxType type = getType();
		boolean isC2cFromMyOtherBank = fragment instanceof C2cFragment && ((C2cFragment) fragment).needSurname();
		// The CVV is not needed when no bank is selected, when the bank allows transfers without
		// it, or when a template only changes parameters. The ternary is just the negation of
		// that.
		boolean needCvv = BanksHelper.getSelectedBankSettings() == null
				|| BanksHelper.getSelectedBankSettings().isAllowTransferWithoutCvv()
				|| (fragment instanceof AccountsRequestHelper.TemplateHost && ((AccountsRequestHelper.TemplateHost) fragment).isOnlyChangeParam())
				? false : true;

		// нужен ли cvv
		if(!needCvv || !hasCardWithCvv || type == null || !type.isWriteOff() || isC2cFromMyOtherBank)
		{
			cvv.hideError();
			cvv.setVisibility(GONE);
			cvv.clear();
		}
		else
			cvv.setVisibility(VISIBLE);
	}

	protected void setSelectedWithAnimation(final PayProduct payProduct)
	{
		// Slides this control by the gap between the two bottom edges, for example from 200 to 500
		// means 300 px down. relatedControl must be set before this is called.
		ObjectAnimator moving = ObjectAnimator.ofFloat(this, "translationY", 0,
		relatedControl.getBottom() - getBottom());
		moving.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
		moving.addListener(new AnimatorListenerAdapter()
		{
			public void onAnimationEnd(Animator animation)
			{
				// The selection is applied only at the end, and the translation is reset so the
				// layout position is unchanged.
				chooser.setCurrentSelected(payProduct);
				setTranslationY(0);
			}
		});
		moving.start();
	}

	@Override
	public String getLabel()
	{
		String label = super.getLabel();

		// When the CVV is visible its label is appended, for example "Account, CVV".
		if(cvv.getVisibility() == VISIBLE)
			label += ", " + cvv.getLabel();

		return label;
	}

	public void setProductsWithoutRelated(boolean productsWithoutRelated)
	{
		isProductsWithoutRelated = productsWithoutRelated;
	}

	public void setBonusCard(boolean bonusCard)
	{
		isBonusCard = bonusCard;
		// Refreshes the row at once, whereas setFps takes effect only at the next updateProduct.
		updateProduct();
	}

	public void setFps(boolean fps)
	{
		isFps = fps;
	}

	public void showCheckBoxSaveCard()
	{
		chooser.showCheckBoxSaveCard();
	}

	public void hideLogoAllProducts()
	{
		// Hides the current logo now, and the flag makes updateProduct keep logos hidden later.
		ImageView logo = container.findViewById(R.id.logo);
		if(logo != null)
			logo.setVisibility(View.GONE);

		isHideAllProductLogo = true;
	}

	public boolean isHideAllProductLogo()
	{
		return isHideAllProductLogo;
	}
}
