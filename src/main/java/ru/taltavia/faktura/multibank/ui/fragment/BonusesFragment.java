/*
 * Builds the loyalty bonus screen for one card: accrued and available bonus totals, the loyalty
 * category block, and optional buttons for a personal loyalty cabinet and online cashback.
 * onCreateView reads the arguments, resolves loyalty settings from the selected bank, and creates
 * the ViewState. It then either uses categories it already has or requests them; both paths end in
 * setData, which shows the content or an empty state. Totals come from an injected view model's
 * observable data. Separate cabinet and cashback requests reveal extra buttons and push the
 * content down, and child screens open through innerClick.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetLoyaltyCategoriesRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetOnlineCashbackLinkRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetPersonalLoyaltyCabinetInfoRequest;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.BonusTotal;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.LoyaltyCategories;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.ui.adapter.BonusCategoriesAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.bonuses_fragment.IBonusesViewModel;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

/**
 * Acts as click listener for the transfer button and the category container and button. It also
 * receives category changes from BonusCategoriesFragment, which gets this fragment as its listener
 * in onClick.
 */
public class BonusesFragment extends DataDroidFragment
		implements View.OnClickListener, BonusCategoriesFragment.OnChaneCategories {

	/**
	 * Argument keys for the Bundle built in newInstance. The card key "card_info_key" and the
	 * saved-state key "saved_bundle_data" are separate string literals that must match wherever
	 * they are read.
	 */
	private static final String BONUS_TOTAL = "stargs";
	private static final String LOYALTY_ID = "questionlid";
	private static final String CARD_ID = "qcardid";
	private static final String CATEGORIES_ENABLED = "qcardi_enb";
	private static final String TRANSFER_BONUS_ENABLED = "trans_bonus_enb";
	private static final String ACCOUNT = "account";

	/**
	 * Null means not loaded yet. When categories are disabled it holds an empty instance instead,
	 * so no request is sent. It is kept across recreation through onSaveInstanceState.
	 */
	private LoyaltyCategories loyaltyCategories;
	/**
	 * Taken from the arguments. When null, setData opens the categories screen instead of filling
	 * in the totals.
	 */
	private BonusTotal bonusTotal;
	private LoyaltySettings loyaltySettings;
	protected Account account;
	protected Card card;

	/**
	 * Created in onCreateView. Its content view is searched by setData, onChangeCategories and
	 * both show methods, so they depend on onCreateView having run.
	 */
	private ViewState viewState;

	private SumTextView amountView;
	private SumTextView activeAmountView;

	private ImageView bonusImage;
	private ImageView activeBonusImage;
	/**
	 * Root of the inflated layout; the cabinet and cashback buttons are looked up from it.
	 */
	private View screen;

	/**
	 * Resolved from Koin when the fragment object is constructed. Its bonusTotalData is observed
	 * in onCreateView.
	 */
	@NonNull
	private IBonusesViewModel bonusesViewModel = KoinJavaComponent.get(IBonusesViewModel.class);

	/**
	 * Packs everything into the arguments. The account must not be null, because onCreateView
	 * calls getCardByAuxInfo on it with cardInfoKey to find the card.
	 */
	@NonNull
	protected static Fragment newInstance(
			BonusTotal bonusTotal,
			long loyaltyId, String cardId, boolean categoriesEnabled,
			boolean transferBonusEnabled, Account account, String cardInfoKey
	) {
		Fragment fragment = new BonusesFragment();
		Bundle args = new Bundle();
		args.putParcelable(BONUS_TOTAL, bonusTotal);
		args.putLong(LOYALTY_ID, loyaltyId);
		args.putString(CARD_ID, cardId);
		args.putBoolean(CATEGORIES_ENABLED, categoriesEnabled);
		args.putBoolean(TRANSFER_BONUS_ENABLED, transferBonusEnabled);
		args.putParcelable(ACCOUNT, account);
		args.putString("card_info_key", cardInfoKey);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public ViewStateInterface getViewState() {
		return viewState;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments are dereferenced without a null check, so the fragment has to be created
		// through newInstance.
		Bundle args = getArguments();
		BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
		// Stays null when no bank settings are selected. Later code guards some uses of
		// loyaltySettings against null but not all of them.
		loyaltySettings = bankSettings == null ? null :
				bankSettings.getLoyaltySettingsById(args.getLong(LOYALTY_ID));
		bonusTotal = args.getParcelable(BONUS_TOTAL);
		account = getArguments().getParcelable(ACCOUNT);
		// Every card method called later in onCreateView assumes this lookup found a card.
		card = account.getCardByAuxInfo(getArguments().getString("card_info_key"));

		View view = inflater.inflate(R.layout.fragment_bonuses, container, false);
		screen = view;
		viewState = new ViewState(
				R.id.bonus_content,
				R.id.bonus_progress,
				R.id.bonus_empty,
				R.id.empty_text,
				view,
				savedInstanceState,
				true,
				0);
		// Example: with categories disabled, the empty instance makes the check below go straight
		// to setData. With categories enabled on first creation, savedInstanceState is null, so a
		// request is sent. After recreation, the saved categories are reused and no request is
		// sent.
		if (!args.getBoolean(CATEGORIES_ENABLED)) {
			loyaltyCategories = new LoyaltyCategories();
		} else {
			loyaltyCategories =
					savedInstanceState != null ? savedInstanceState.getParcelable("saved_bundle_data") : null;
		}

		// setData can run here synchronously, before the amount and image fields below are
		// assigned. setBonusTotalInfo finds its image views from the content view itself.
		if (loyaltyCategories == null)
			sendRequest(new GetLoyaltyCategoriesRequest(args.getLong(LOYALTY_ID), args.getString(CARD_ID))
					.addListener(new CategoriesListener(this)));
		else
			setData();

		// The transfer button is made visible only when transfer is enabled. Its click goes to
		// onClick, which opens the bonus transfer screen for the card.
		if (args.getBoolean(TRANSFER_BONUS_ENABLED)) {
			Button transferButton = (Button) view.findViewById(R.id.button_transfer_bonuses);
			transferButton.setOnClickListener(this);
			transferButton.setVisibility(View.VISIBLE);
		}

		TextView titleView = (TextView) view.findViewById(R.id.bonus_title);
		amountView = (SumTextView) view.findViewById(R.id.bonus_amount);
		bonusImage = (ImageView) view.findViewById(R.id.bonus_image);

		TextView activeTitleView = (TextView) view.findViewById(R.id.active_bonus_title);
		activeAmountView = (SumTextView) view.findViewById(R.id.active_bonus_amount);
		activeBonusImage = (ImageView) view.findViewById(R.id.active_bonus_image);

		// The observer is tied to this fragment's lifecycle. A null amount hides that row's title,
		// amount and image. Example: amount present and available amount null leaves only the
		// accrued row visible.
		bonusesViewModel.bonusTotalData().observe(this, totalAccount -> {
			if (totalAccount.getAmount() != null) {
				amountView.setSum(totalAccount.getAmount(), null);
			} else {
				amountView.setVisibility(View.GONE);
				titleView.setVisibility(View.GONE);
				bonusImage.setVisibility(View.GONE);
			}

			if (totalAccount.getAvailableAmount() != null) {
				activeAmountView.setSum(totalAccount.getAvailableAmount(), null);
			} else {
				activeAmountView.setVisibility(View.GONE);
				activeTitleView.setVisibility(View.GONE);
				activeBonusImage.setVisibility(View.GONE);
			}
		});

		// The cabinet and cashback requests are independent. Each listener reveals its button only
		// when the response carries a non-empty URL.
		if (card.isAvailablePersonalLoyaltyCabinet()) {
			sendRequest(new GetPersonalLoyaltyCabinetInfoRequest(card.getProductId())
					.addListener(new GetPersonalLoyaltyCabinetInfoListener(this)));
		}

		if (card.isAvailableOnlineCashback()) {
			sendRequest(new GetOnlineCashbackLinkRequest(card.getProductId())
					.addListener(new GetOnlineCashbackLinkListener(this)));
		}

		return view;
	}

	@Override
	public void setTitle() {
		setTitle(R.string.bonus_title);
	}

	/**
	 * Content is shown when categories are present and enabled, or when a bonus total exists;
	 * otherwise the empty view shows no_objects. Without a total, it navigates directly into the
	 * categories screen with no listener. With a total, it fills in the totals and places the
	 * operations list for the loyalty id. That step calls getLoyaltyId, so loyaltySettings must be
	 * non-null here.
	 */
	protected void setData() {
		if ((loyaltyCategories != null && loyaltyCategories.isEnabled()) || bonusTotal != null) {
			viewState.setContentShow();
			if (bonusTotal == null) {
				Bundle args = getArguments();
				innerClick(BonusCategoriesFragment
						.newInstance(loyaltyCategories, args.getLong(LOYALTY_ID), args.getString(CARD_ID), null,
								true));
			} else {
				setBonusTotalInfo();
				getChildFragmentManager().beginTransaction()
						.replace(R.id.operations_list,
								BonusOperationsFragment.newInstance(loyaltySettings.getLoyaltyId()),
								null)
						.commit();
			}
			// Refreshes the category block in both content branches.
			onChangeCategories(loyaltyCategories);
		} else {
			viewState.setEmptyShow(R.string.no_objects);
		}
	}

	/**
	 * The title uses the plural bonus name, or an empty string when there are no settings. Icons
	 * are tinted with the inactive or active colour and loaded only for totals that are present.
	 */
	private void setBonusTotalInfo() {
		View content = viewState.getContent();
		TextView titleView = (TextView) content.findViewById(R.id.bonus_title);
		titleView.setText(getString(R.string.accrued_bonuses, loyaltySettings == null ? "" : loyaltySettings
				.getPluralName()));
		if (bonusTotal == null) {
			amountView.setVisibility(View.GONE);
			activeAmountView.setVisibility(View.GONE);
		} else {
			if (loyaltySettings != null) {
				if (bonusTotal.getAmount() != null) {
					// Re-finds the image views from the content view, because this can run before
					// onCreateView has assigned the fields.
					bonusImage = (ImageView) content.findViewById(R.id.bonus_image);
					bonusImage.setColorFilter(loyaltySettings.getInactiveColor(getContext()), PorterDuff.Mode.SRC_IN);
					ImageWorker.loadLoyaltyIcon(null, loyaltySettings.getListIcon(), bonusImage);
				}

				if (bonusTotal.getAvailableAmount() != null) {
					activeBonusImage = (ImageView) content.findViewById(R.id.active_bonus_image);
					activeBonusImage.setColorFilter(loyaltySettings.getActiveColor(getContext()), PorterDuff.Mode.SRC_IN);
					ImageWorker.loadLoyaltyIcon(null, loyaltySettings.getListIcon(), activeBonusImage);
				}

				TextView hintView = (TextView) content.findViewById(R.id.bonus_hint);
				hintView.setText(loyaltySettings.getAccruedBonusText());
			}
		}
	}

	@Override
	public void onChangeCategories(LoyaltyCategories loyaltyCategories) {
		this.loyaltyCategories = loyaltyCategories;
		View categoryContainer = viewState.getContent().findViewById(R.id.bonus_fragment_category);
		if (loyaltyCategories == null || !loyaltyCategories.isEnabled()) {
			categoryContainer.setVisibility(View.GONE);
			return;
		}
		categoryContainer.setVisibility(View.VISIBLE);
		categoryContainer.setOnClickListener(this);

		LinearLayout categoriesList = (LinearLayout) categoryContainer
				.findViewById(R.id.bonus_fragment_category_list);
		// The list is rebuilt from scratch on every call, so categories returned from the
		// categories screen do not stack duplicate rows.
		categoriesList.removeAllViews();
		TextView descriptionView = (TextView) categoryContainer
				.findViewById(R.id.bonus_fragment_category_description);
		TextView buttonView = (TextView) categoryContainer
				.findViewById(R.id.bonus_fragment_category_button);
		buttonView.setOnClickListener(this);
		// The button reads "change" when changed or choosable categories exist and "more"
		// otherwise. Without active categories it reads "choose" and the hint is shown instead of
		// the list.
		if (loyaltyCategories.hasActiveCategories()) {
			if (loyaltyCategories.getChangedCategories() != null
					|| loyaltyCategories.getForChooseCategories() != null) {
				buttonView.setText(R.string.bonus_category_change);
			} else {
				buttonView.setText(R.string.bonus_category_more);
			}
			descriptionView.setText(null);
			LayoutInflater inflater = LayoutInflater.from(categoryContainer.getContext());
			// Each active category reuses the adapter's row holder and is added straight into the
			// LinearLayout, not into a list adapter.
			for (LoyaltyCategories.Category category : loyaltyCategories.getActiveCategories().getCategories()) {
				BonusCategoriesAdapter.CategoryHolder holder =
						new BonusCategoriesAdapter.CategoryHolder(inflater, categoriesList);
				holder.onBind(null, category, false);
				categoriesList.addView(holder.itemView);
			}
		} else {
			buttonView.setText(R.string.bonus_category_choose);
			descriptionView.setText(loyaltyCategories.getHint());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_transfer_bonuses) {
			innerClick(TransferInnerFragment.newCardTransferBonusFragment(card));
		} else {
			Bundle args = getArguments();
			if (args != null) {
				innerClick(BonusCategoriesFragment
						.newInstance(loyaltyCategories, args.getLong(LOYALTY_ID), args.getString(CARD_ID), this,
								false));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The help item exists only when the settings allow an info page.
		if (loyaltySettings != null && loyaltySettings.isAvailablePageInfo())
			inflater.inflate(R.menu.menu_question, menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.notifications_help) {
			// loyaltySettings is non-null here, because the item is inflated only when it is.
			innerClick(LoyaltyInfoFragment.newInstance(loyaltySettings.getLoyaltyId()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreateView reads back when categories are enabled.
		outState.putParcelable("saved_bundle_data", loyaltyCategories);
	}

	/**
	 * Listener for the category request: it takes the result from the "json/getLoyaltyCategories"
	 * entry, then calls setData. The base class supplies the fragment reference.
	 */
	protected static class CategoriesListener extends OverContentRequestListener<BonusesFragment> {

		CategoriesListener(BonusesFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle bundle) {
			fragment.loyaltyCategories =
					bundle.getParcelable("json/getLoyaltyCategories");
			fragment.setData();
		}
	}

	protected static class GetPersonalLoyaltyCabinetInfoListener extends OverContentRequestListener<BonusesFragment> {

		GetPersonalLoyaltyCabinetInfoListener(BonusesFragment fragment) {
			super(fragment);
		}

		@SuppressWarnings("NullableProblems")
		@Override
		public void setBundle(Bundle bundle) {
			// The cabinet link is read from the "url" entry.
			String url = bundle.getString("url");
			if (url != null && !url.isEmpty()) {
				fragment.showPersonalLoyaltyCabinetInfo(url);
			}
		}
	}

	/**
	 * The button is made visible even without a context, but only with a context does it get a
	 * click listener, tint and icon.
	 */
	private void showPersonalLoyaltyCabinetInfo(String url) {
		View personalCabinet = screen.findViewById(R.id.personal_loyalty_cabinet);
		personalCabinet.setVisibility(View.VISIBLE);

		View content = viewState.getContent();
		Context context = getContext();
		if (context != null) {
			// Shift the content down to make room for the cabinet button
			int topMargin = ((ViewGroup.MarginLayoutParams) content
					.getLayoutParams()).topMargin;
			int marginForCabinet = context.getResources()
					.getDimensionPixelSize(R.dimen.margin_64dp);

			((ViewGroup.MarginLayoutParams) content
					.getLayoutParams())
					.setMargins(0, topMargin + marginForCabinet, 0, 0);

			personalCabinet
					.setOnClickListener(v -> {
						// Logs the click to Crashlytics and, after navigating, records a
						// RuntimeException as a non-fatal event marking that the cabinet was
						// opened.
						FakturaApp.crashlytics.log("cabinet button was clicked");
						innerClick(
								PersonalCabinetLoyaltyWebViewFragment.newInstance(url,
										R.string.personal_loyalty_cabinet_text,
										false)
						);

						FakturaApp.crashlytics.recordException(new RuntimeException("cabinet was loaded"));
					});

			// Falls back to UiUtils.PRIMARY_TEXT when there are no loyalty settings; in that case
			// the icon keeps whatever the layout provides.
			int primaryColor = loyaltySettings == null ? UiUtils.PRIMARY_TEXT :
					loyaltySettings.getActiveColor(context);
			ImageView cabinetImage = (ImageView) personalCabinet.findViewById(R.id.personal_loyalty_cabinet_image);
			cabinetImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			if (loyaltySettings != null)
				ImageWorker.loadLoyaltyIcon(null, loyaltySettings.getListIcon(), cabinetImage);
		}
	}

	/**
	 * Listener for the cashback request; the link is read from the "linkUrl" entry.
	 */
	protected static class GetOnlineCashbackLinkListener extends OverContentRequestListener<BonusesFragment> {

		GetOnlineCashbackLinkListener(BonusesFragment fragment) {
			super(fragment);
		}

		@SuppressWarnings("NullableProblems")
		@Override
		public void setBundle(Bundle bundle) {
			String url = bundle.getString("linkUrl");
			if (url != null && !url.isEmpty()) {
				fragment.showOnlineCashbackLink(url);
			}
		}
	}

	/**
	 * Applies the same margin shift as the cabinet button. Without a context, the link becomes
	 * visible but does not respond to clicks.
	 */
	private void showOnlineCashbackLink(String url) {
		View onlineCashbackLink = screen.findViewById(R.id.online_cashback_link);
		onlineCashbackLink.setVisibility(View.VISIBLE);

		View content = viewState.getContent();
		Context context = getContext();
		if (context != null) {
			int topMargin = ((ViewGroup.MarginLayoutParams) content
					.getLayoutParams()).topMargin;
			int marginForCabinet = context.getResources()
					.getDimensionPixelSize(R.dimen.margin_64dp);

			((ViewGroup.MarginLayoutParams) content
					.getLayoutParams())
					.setMargins(0, topMargin + marginForCabinet, 0, 0);

			onlineCashbackLink
					.setOnClickListener(v -> innerClick(
							WebViewFragment.newInstance(
									url,
									R.string.online_cashback_link_text,
									false)
					));
		}
	}
}
