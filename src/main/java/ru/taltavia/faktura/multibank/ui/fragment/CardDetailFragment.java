package ru.taltavia.faktura.multibank.ui.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.koin.java.standalone.KoinJavaComponent;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.BonusTotal;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.LoyaltySettings;
import ru.taltavia.faktura.multibank.ui.AccountInfoHelper;
import ru.taltavia.faktura.multibank.ui.FragmentHelper;
import ru.taltavia.faktura.multibank.ui.adapter.FinancesAdapter;
import ru.taltavia.faktura.multibank.ui.fragment.card_detail_fragment.ICardDetailViewModel;
import ru.taltavia.faktura.multibank.ui.view.ExpandableLinearLayout;
import ru.taltavia.faktura.multibank.ui.view.SumTextView;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.multibank.util.image.ImageWorker;

/**
 * Просмотр карты: карта, доступная сумма, бонусы и операции по карте
 */
public class CardDetailFragment extends ProductDetailFragment {
	private static final String CARD_INFO_KEY = "card_info_key";
	private static final String BONUS_TOTAL = "bonus_total_key";

	@NonNull
	private final ICardDetailViewModel cardDetailViewModel = KoinJavaComponent.get(ICardDetailViewModel.class);

	private Card card;
	private BonusTotal bonusTotal;
	private ViewGroup cardContainer;
	private SumTextView mainSum;
	private View bonusBlock;
	private SumTextView bonusAmount;
	private ImageView bonusImage;

	/**
	 * @param bonusTotal итоги по бонусной программе карты, может быть null
	 */
	public static CardDetailFragment newInstance(Card card, BonusTotal bonusTotal, Fragment targetFragment) {
		CardDetailFragment fragment = new CardDetailFragment();
		Bundle args = getProductArguments(card.getAccount());
		args.putString(CARD_INFO_KEY, card.getAuxInfoCode());
		args.putParcelable(BONUS_TOTAL, bonusTotal);
		fragment.setArguments(args);
		fragment.setTargetFragment(targetFragment, 42);
		return fragment;
	}

	/**
	 * Карта из аргументов: счёт карты и код карты в нём
	 *
	 * @see #newInstance(Card, BonusTotal, Fragment)
	 */
	public static Card getCard(Bundle args) {
		Account account = args == null ? null : AccountDetailFragment.getAccount(args);
		return account == null ? null : account.getCardByAuxInfo(args.getString(CARD_INFO_KEY));
	}

	public long getAccountId() {
		return card.getAccountId();
	}

	/**
	 * Подставляет обновлённый счёт карты (после обновления списка продуктов) и показывает карту заново
	 *
	 * @param account          обновлённый счёт, null - счёт не найден
	 * @param updateOperations true - запросить заново и операции из ленты
	 */
	public void updateArgumentObjects(Account account, boolean updateOperations) {
		Card updatedCard = account == null ? null : account.getCardByAuxInfo(card.getAuxInfoCode());
		if (updatedCard == null) {
			return;
		}
		getArguments().putAll(getProductArguments(account));
		product = account;
		card = updatedCard;
		cardDetailViewModel.updateCard(card);
		Double balance = card.getActualBonusBalance();
		if (balance != null) {
			cardDetailViewModel.updateBonusBalance(balance);
		}
		if (getView() != null) {
			showCard();
		}
		Fragment operations = getChildFragmentManager().findFragmentById(R.id.container);
		if (updateOperations && operations instanceof PfmAbstractFragment) {
			((PfmAbstractFragment) operations).updateOperations();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		card = getCard(getArguments());
		bonusTotal = getArguments().getParcelable(BONUS_TOTAL);
		View view = super.onCreateView(inflater, container, savedInstanceState);

		addToHeader(getCloseView());
		cardContainer = new FrameLayout(getContext());
		addToHeader(cardContainer);

		mainSum = (SumTextView) view.findViewById(R.id.main_sum);
		((TextView) view.findViewById(R.id.sum_hint)).setText(R.string.card_available_sum);
		bonusBlock = view.findViewById(R.id.bonus_block);
		bonusBlock.setOnClickListener(this);
		bonusAmount = (SumTextView) view.findViewById(R.id.bonus_amount);
		bonusImage = (ImageView) view.findViewById(R.id.bonus_image);
		showCard();

		ExpandableLinearLayout cardInfo = (ExpandableLinearLayout) AccountInfoHelper.addCodes(getContext(), null, card);
		if (cardInfo != null) {
			view.findViewById(R.id.frame).setOnClickListener(cardInfo.getClickListener());
			addToHeader(cardInfo, 0);
		}

		if (getChildFragmentManager().findFragmentById(R.id.container) == null) { // дочерний фрагмент ещё не добавлен
			showOperations();
		}

		// баланс и итоги меняются после перевода бонусов; хранилище общее, поэтому подписка только на свои значения
		cardDetailViewModel.updateCard(card);
		if (bonusTotal != null) {
			cardDetailViewModel.updateBonusTotal(bonusTotal);
			cardDetailViewModel.bonusTotalData().observe(this, total -> bonusTotal = total);
		}
		if (card.getActualBonusBalance() != null) {
			cardDetailViewModel.updateBonusBalance(card.getActualBonusBalance());
			cardDetailViewModel.bonusBalanceData().observe(this, balance -> bonusAmount.setSum(balance, null));
		}
		return view;
	}

	/**
	 * Карта, доступная сумма и бонусный блок
	 */
	private void showCard() {
		cardContainer.removeAllViews();
		AbstractFinancesFragment financesFragment = FragmentHelper.getFinancesFragment(getActivity());
		if (financesFragment != null) {
			financesFragment.getCardViewForDetailPage(cardContainer, card);
		}
		mainSum.setSum(card.getTotalSum(), card.getCurrency());

		LoyaltySettings loyaltySettings = card.getLoyaltySettings(BanksHelper.getSelectedBankId());
		if (loyaltySettings == null) {
			bonusBlock.setVisibility(View.GONE);
			return;
		}
		bonusBlock.setVisibility(View.VISIBLE);
		int color = card.isBonusAvailable() ? loyaltySettings.getActiveColor(getContext())
				: loyaltySettings.getInactiveColor(getContext());
		bonusAmount.setTextColor(color);
		bonusAmount.setSum(card.getActualBonusBalance(), null);
		bonusImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		ImageWorker.loadLoyaltyIcon(null, loyaltySettings.getListIcon(), bonusImage);
	}

	/**
	 * Операции по карте: выписка (Абсолют) или операции из ленты
	 */
	private void showOperations() {
		Account account = card.isAllowStatement() ? card.getAccount() : null;
		DataDroidFragment fragment = FakturaApp.isAbsolut() ?
				CardStatementFragment.newInstance(account) :
				PfmProductOperationsFragment.newInstance(account);
		if (account != null) {
			fragment.getArguments().putString(CARD_INFO_KEY, card.getAuxInfoCode());
		}
		getChildFragmentManager().beginTransaction()
				.replace(R.id.container, fragment, null)
				.commit();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bonus_block) {
			LoyaltySettings loyaltySettings = card.getLoyaltySettings(BanksHelper.getSelectedBankId());
			if (loyaltySettings != null) {
				innerClick(BonusesFragment.newInstance(bonusTotal, loyaltySettings.getLoyaltyId(), card.getProductId(),
						card.canChooseBonusCategories(), card.canChooseBonusTransfer(), card.getAccount(),
						card.getAuxInfoCode()));
			}
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		addChatMenu(menu, inflater);
		addProductVisibility(menu, card);
		super.onCreateOptionsMenu(menu, inflater);
		if (card.isShowLimitsAndTransScheme() || card.isShowTransSchemes()) {
			menu.add(0, R.id.limits_item, menu.size(), card.isShowLimitsAndTransScheme() ?
					R.string.account_detail_limits : R.string.account_detail_settings);
		}
		if (card.isCardReissueEnabled()) {
			menu.add(0, R.id.reissue_item, menu.size(), R.string.card_reissue);
		}
		if (card.isChangePinEnabled()) {
			menu.add(0, R.id.change_pin_item, menu.size(), R.string.card_change_pin);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.visibility_item: // скрывается карта, а не её счёт
				Fragment target = getTargetFragment();
				if (target instanceof FinancesAdapter.ClickListenerWithProductActions) {
					((FinancesAdapter.ClickListenerWithProductActions) target).changeProductVisibility(card);
					card.setHidden(!card.isHidden());
					invalidateOptionsMenu();
				}
				break;
			case R.id.limits_item:
				goToFragment(new CardLimitsFragment());
				break;
			case R.id.reissue_item:
				goToFragment(new CardReissueFragment());
				break;
			case R.id.change_pin_item:
				innerClick(CardChangePinFragment.newInstance(card.getAccount().getNumber(), card.getLast4Pan()));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void setTitle() {
		setTitles(card.getName(), card.getNumber());
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView("screen_card", null);
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_card_detail;
	}
}
