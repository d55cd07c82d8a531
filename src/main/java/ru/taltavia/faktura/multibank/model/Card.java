/*
 * Models a bank card tied to an account and an optional limit. A card is built either from a
 * server JSON object by parse or from a Parcel by CREATOR. parse fills every field with a defined
 * default. The Product and PayProduct methods then derive display and payment values from that
 * state: sums come from the limit, currency and sometimes the name fall back to the account, and
 * the icon depends on status. writeToParcel and the Parcel constructor must keep the same field
 * order and encoding. lock and unlock change status and ability flags in place.
 */
package ru.taltavia.faktura.multibank.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.datamanager.Session;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

/**
 * Банковская карта
 */
public class Card implements Product, PayProduct, Parcelable {

	/**
	 * Together with the account id, identifies the card in getProductId and equalIds; equalIds
	 * calls equals on it, so it must be non-null there.
	 */
	private String auxInfoCode; // код карты

	/**
	 * Owning account. Several methods dereference it directly (getProductId, getPayName,
	 * getAccountId, equalIds, and getCurrency when currency is null), so it must be set before
	 * they are used.
	 */
	private Account account;
	/**
	 * Optional; when null, every sum getter returns null instead of a value.
	 */
	private Limit limit;
	private CardType type; // тип карты
	private String name; // имя карты
	private String num; // номер карты
	private Status status; // статус карты(открыта, заблокирована, и т.п.)
	private String cardHolderName; // имя держателя карты
	private String expireDate; // дата окончания действия
	private String expireDateForCard; // дата окончания действия для отображения на карте
	private String iconName; // название иконки для карты
	/**
	 * Resource id resolved in parse, or 0 when none was resolved; 0 makes the icon getters fall
	 * back to the card type icon.
	 */
	private int smallIcon; // id небольшой иконки для карты
	/**
	 * Признак, означающий наличие возможности выгрузки выписки по переданному счету,
	 * предоставляемой банком клиенту
	 */
	private boolean allowStatement;
	/**
	 * Признак, означающий возможность выбора периода для формирования выписки.
	 * По умолчанию true
	 */
	private boolean canChoosePeriodInStatement;
	/**
	 * Признак, означающий возможность отображения схем операций, предоставляемых банком клиенту
	 */
	private boolean showTransSchemes;

	/**
	 * Признак, означающий возможность отображения параметров карты,
	 * предоставляемых банком клиенту
	 */
	private boolean showLimitsAndTransScheme;

	/**
	 * Признак, означающий возможность блокировки карты
	 */
	private boolean canLock;

	/**
	 * Признак, означающий возможность разблокировки карты
	 */
	private boolean canUnlock;

	/**
	 * Признак, означающий, что карта - виртуальная
	 */
	private boolean virtual;

	/**
	 * Read from JSON and parcelled like the other flags; only exposed through isDigitalCard.
	 */
	private boolean digitalCard;

	private boolean digitalCardAttributesEnabled;

	//скрыта ли карта
	private boolean hidden;

	/**
	 * Признак, означающий возможность смены пин-кода
	 */
	private boolean changePinEnabled;

	/**
	 * Признак, означающий возможность смены пин-кода через веб-форму банка
	 */
	private boolean changePinByUrlEnabled;

	/**
	 * Признак принимающий значение true, если карта может быть перевыпущена
	 */
	private boolean cardReissueEnabled;

	/**
	 * Raw server flag; isCanAddToAndroidPay further restricts it by card type.
	 */
	private boolean canAddToAndroidPay;

	/**
	 * Either null or a non-empty list, as produced by parseTokens.
	 */
	private List<String> androidPayTokens;

	/**
	 * Key used by getLoyaltySettings; null means no loyalty program is looked up.
	 */
	private Long loyaltyId;

	private Double bonusBalance; //остаток БП

	private Double bonusAvailableBalance; //доступный остаток БП

	private Double bonusBalanceOnList; //остаток БП (в списке карт)

	private boolean canChooseBonusCategories; //Признак возможности выбора категорий получения БП

	private boolean canChooseBonusTransfer; //Признак возможности выбора способа перечисления бонусов

	//Признак доступности личного кабинета программы лояльности
	private boolean availablePersonalLoyaltyCabinet;

	//Признак доступности онлайн-кэшбэка
	private boolean availableOnlineCashback;

	//список кодов для продукта
	private List<AccountCode> codes;

	//признак поддержки снятия наличных по QR-коду
	private boolean cashWithdrawalByQrCode;

	/**
	 * Card-level currency; null means getCurrency uses the account currency instead.
	 */
	private Currency currency;

	/**
	 * Card status. Each constant carries whether the card counts as working, plus icon, hint and
	 * colour resources. WORK carries 0 for all three, but Card.getIcon never returns WORK's icon
	 * because it uses the type or small icon for that status.
	 */
	public enum Status {
		/**
		 * REISSUE is also a working status, so isActive is true for WORK and REISSUE and false for
		 * the other four.
		 */
		WORK(true, 0, 0, 0),
		EXPIRED(false, R.drawable.ic_card_expired, R.string.status_expired, R.color.status_error_color),
		CLOSE(false, R.drawable.ic_card_closed, R.string.status_close, R.color.status_error_color),
		BLOCK(false, R.drawable.ic_card_blocked, R.string.status_blocked, R.color.status_error_color),
		NOT_ACTIVATED(false, R.drawable.ic_card_not_activated, R.string.status_not_activated, R.color.status_warning_color),
		REISSUE(true, R.drawable.ic_card_reissue, R.string.status_reissue, R.color.status_warning_color);
		boolean isWork;
		private int icon;
		private int hint;
		private int color;

		Status(boolean isWork, int icon, int hint, int color) {
			this.isWork = isWork;
			this.icon = icon;
			this.hint = hint;
			this.color = color;
		}

		public int getIcon() {
			return icon;
		}

		public int getHint() {
			return hint;
		}

		public int getColor() {
			return color;
		}

		/**
		 * Maps a server or parcel string to a constant by exact, case-sensitive comparison with
		 * toString. Null, empty and unknown strings all yield WORK. For example, "BLOCK" gives
		 * BLOCK, while "block" or "" gives WORK.
		 */
		public static Status getStatus(String s) {
			if (TextUtils.isEmpty(s)) return WORK;
			for (Status status : values()) {
				if (s.equals(status.toString())) return status;
			}
			return WORK;
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
	 * every later read. account and limit are not in the parcel, so they stay null here until
	 * setAccount and setLimit are called.
	 */
	protected Card(Parcel in) {
		auxInfoCode = in.readString();
		type = CardType.getCardType(in.readString());
		num = in.readString();
		name = in.readString();
		// A null status written by writeToParcel comes back as WORK through getStatus.
		status = Status.getStatus(in.readString());
		cardHolderName = in.readString();
		expireDate = in.readString();
		expireDateForCard = in.readString();
		iconName = in.readString();
		smallIcon = in.readInt();
		allowStatement = in.readByte() == 1;
		canChoosePeriodInStatement = in.readByte() == 1;
		showTransSchemes = in.readByte() == 1;
		showLimitsAndTransScheme = in.readByte() == 1;
		canLock = in.readByte() == 1;
		canUnlock = in.readByte() == 1;
		virtual = in.readByte() == 1;
		digitalCard = in.readByte() == 1;
		digitalCardAttributesEnabled = in.readByte() == 1;
		hidden = in.readByte() == 1;
		changePinEnabled = in.readByte() == 1;
		changePinByUrlEnabled = in.readByte() == 1;
		cardReissueEnabled = in.readByte() == 1;
		canAddToAndroidPay = in.readByte() == 1;
		androidPayTokens = in.createStringArrayList();
		// readValue pairs with writeValue, so null loyalty and bonus values survive the round trip
		// as null.
		loyaltyId = (Long)in.readValue(Long.class.getClassLoader());
		bonusBalance = (Double)in.readValue(Double.class.getClassLoader());
		bonusAvailableBalance = (Double)in.readValue(Double.class.getClassLoader());
		bonusBalanceOnList = (Double)in.readValue(Double.class.getClassLoader());
		canChooseBonusCategories = in.readByte() == 1;
		canChooseBonusTransfer = in.readByte() == 1;
		availablePersonalLoyaltyCabinet = in.readByte() == 1;
		availableOnlineCashback = in.readByte() == 1;
		codes = in.createTypedArrayList(AccountCode.CREATOR);
		cashWithdrawalByQrCode = in.readByte() == 1;
		currency = in.readParcelable(Currency.class.getClassLoader());
	}

	/**
	 * Collects the non-empty tokenReferenceId of each object in the named array. The list is
	 * created lazily with capacity equal to the array length. If the array is absent, empty, or
	 * holds no usable ids, it returns null, not an empty list.
	 */
	public static ArrayList<String> parseTokens(JSONObject js, String name) {
		ArrayList<String> list = null;
		JSONArray array = js.optJSONArray(name);
		int length = array == null ? 0 : array.length();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				final JSONObject item = array.optJSONObject(i);
				final String tokenReferenceId = JsonParser.getNullableString(item, "tokenReferenceId");
				if (!TextUtils.isEmpty(tokenReferenceId)) {
					if (list == null) {
						list = new ArrayList<>(length);
					}
					list.add(tokenReferenceId);
				}
			}
		}
		return list;
	}

	/**
	 * Used only by parse, which fills every other field afterwards.
	 */
	private Card(Account account, Limit limit) {
		this.account = account;
		this.limit = limit;
	}

	/**
	 * Блокирование карты
	 */
	public void lock() {
		// Only the lock ability and status change; canUnlock is left as it was.
		canLock = false;
		status = Card.Status.BLOCK;
	}

	/**
	 * Разблокирование карты
	 */
	public void unlock() {
		// Only the unlock ability and status change; canLock is left as it was.
		canUnlock = false;
		status = Card.Status.WORK;
	}

	@Override
	public String getProductName() {
		return getName();
	}

	//Вид продукта
	@Override
	public int getProductType() {
		return 1;
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public String getProductId() {
		// Builds an id from the account id and card code, e.g. account 42 and code "X1" give
		// "AC_42#X1".
		return "AC_" + account.getId() + "#" + auxInfoCode;
	}

	@Override
	public String getCloseDate() {
		return null;
	}

	@Override
	public boolean isClose() {
		// A card is closed whenever its status is not a working one, so EXPIRED, CLOSE, BLOCK and
		// NOT_ACTIVATED all count as closed.
		return !isActive();
	}

	@Override
	public Double getListSum(int valuteId) {
		// The currency id argument is ignored; the limit value is returned for any id.
		return limit == null ? null : limit.getLimit();
	}

	@Override
	public Double getNextListSum(int valuteId) {
		return null;
	}

	@Override
	public Currency getCurrency(int valuteId) {
		return getCurrency();
	}

	// для карты вместо даты показывается её номер
	@Override
	public String getNextDate(Context ctx, Double balance) {
		// An empty or null number is shown as the masked placeholder string resource.
		return TextUtils.isEmpty(num) ? ctx.getString(R.string.pan_masked) : num;
	}

	@Override
	public boolean isShowAtFinancesPage() {
		return true;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public boolean isShowInHiddenProducts() {
		// Hidden cards are exactly the ones listed among hidden products.
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public boolean canChangeVisibility() {
		return true;
	}

	@Override
	public boolean canDelete() {
		return false;
	}

	@Override
	public boolean canRename() {
		return false;
	}

	@Override
	public void setName(String newName) {
		// Stores the detail name, but getName may still return the account name instead (see
		// getName).
		name = newName;
	}

	@Override
	public int getIcon() {
		// Only a WORK card shows its own image: the small icon if one was resolved, otherwise the
		// type icon. Every other status, including REISSUE, shows that status icon.
		return status == Status.WORK ? smallIcon == 0 ? type.getIcon() : smallIcon : status.getIcon();
	}

	@Override
	public String getPayName() {
		// The payment name is the account name, not the card name.
		return account.getName();
	}

	@Override
	public int getPayType() {
		return CARD;
	}

	@Override
	public String getNumber() {
		return num;
	}

	public String getLast4Pan() {
		return StringUtils.getLastDigits(num, 4);
	}

	@Override
	public Double getPaySum(PayProduct receiver) {
		// The receiver is ignored; the available amount is the limit value, or null without a
		// limit.
		return limit == null ? null : limit.getLimit();
	}

	@Override
	public Double getTotalSum() {
		return limit == null ? null : limit.getLimit();
	}

	@Override
	public Currency getCurrency() {
		// Falls back to the account currency, so account must be set when the card has no currency
		// of its own.
		return currency == null ? account.getCurrency() : currency;
	}

	@Override
	public int getPayLogo() {
		// Same choice as the working-status branch of getIcon, but status is not consulted.
		return smallIcon == 0 ? type.getIcon() : smallIcon;
	}

	@Override
	public boolean equalIds(PayProduct other) {
		if (other == null) return false;
		// Matching pay types are assumed to mean the other product is a Card; the cast relies on
		// that.
		if (getPayType() != other.getPayType()) return false;
		Card card = (Card) other;
		return account.getId() == card.account.getId() && auxInfoCode.equals(card.auxInfoCode);
	}

	/**
	 * Получить счет
	 *
	 * @return счет, к которому привязана карта
	 */
	@Override
	public Account getAccount() {
		return account;
	}

	public boolean isShowTransSchemes() {
		return showTransSchemes;
	}

	public boolean isShowLimitsAndTransScheme() {
		return showLimitsAndTransScheme;
	}

	public boolean isAllowStatement() {
		return allowStatement;
	}

	public boolean isCanChoosePeriodInStatement() {
		return canChoosePeriodInStatement;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setLimit(Limit limit) {
		this.limit = limit;
	}

	public Limit getLimit() {
		return limit;
	}

	/**
	 * Получить id счета, к которому привязана карта
	 *
	 * @return id счета
	 */
	public long getAccountId() {
		return account.getId();
	}

	/**
	 * Получить тип карты
	 *
	 * @return тип карты
	 */
	public CardType getType() {
		return type;
	}

	/**
	 * Получить имя карты, которое надо показывать пользователю
	 *
	 * @return имя карты
	 */
	public String getName() {
		// For an account where isCRD is true, the account name is shown instead of the card name.
		// getDetailName always returns the card's own name.
		return account != null && account.isCRD() ? account.getName() : name;
	}

	public String getDetailName() {
		return name;
	}

	/**
	 * Получить код карты
	 *
	 * @return код карты
	 */
	public String getAuxInfoCode() {
		return auxInfoCode;
	}

	public boolean isVirtual() {
		return virtual;
	}

	/**
	 * Returns null for a null object. String fields come through JsonParser's nullable readers.
	 * Boolean flags use optBoolean, so missing or non-boolean values become false. The one
	 * exception is canChoosePeriodInStatement, which defaults to true.
	 */
	public static Card parse(JSONObject obj, Account account, Limit limit) {
		if (obj == null) return null;
		Card card = new Card(account, limit);
		card.auxInfoCode = JsonParser.getNullableString(obj, "auxInfoCode");
		String typeId = JsonParser.getNullableString(obj, "typeId");
		card.type = CardType.getCardType(typeId);
		card.num = JsonParser.getNullableString(obj, "num");
		card.name = JsonParser.getNullableString(obj, "name");
		card.status = Status.getStatus(JsonParser.getNullableString(obj, "status"));
		card.cardHolderName = JsonParser.getNullableString(obj, "cardHolderName");
		// The expiry date is read from the "expireDateS" key, not "expireDate".
		card.expireDate = JsonParser.getNullableString(obj, "expireDateS");
		card.expireDateForCard = JsonParser.getNullableString(obj, "expireDateForCard");
		card.iconName = UiUtils.formatResourceName(JsonParser.getNullableString(obj, "iconName"));
		// A small icon is resolved only when the session's isMW is true and an icon name exists,
		// by looking up that name with "_s" appended. For example, "visa_gold" looks up
		// "visa_gold_s". Otherwise smallIcon stays 0.
		card.smallIcon = Session.getInstance().isMW() && !TextUtils.isEmpty(card.iconName) ? UiUtils.getImage(card.iconName + "_s") : 0;
		card.allowStatement = obj.optBoolean("allowStatement");
		card.canChoosePeriodInStatement = obj.optBoolean("canChoosePeriodInStatement", true);
		card.showTransSchemes = obj.optBoolean("showTransSchemes");
		card.showLimitsAndTransScheme = obj.optBoolean("showLimitsAndTransScheme");

		//Признак, означающий возможность блокировки карты
		card.canLock = obj.optBoolean("canLock");

		//Признак, означающий возможность разблокировки карты
		card.canUnlock = obj.optBoolean("canUnlock");

		card.virtual = obj.optBoolean("virtual");
		card.digitalCard = obj.optBoolean("digitalCard");
		card.digitalCardAttributesEnabled = obj.optBoolean("digitalCardAttributesEnabled");
		card.hidden = obj.optBoolean("hidden");

		card.changePinEnabled = obj.optBoolean("changePinEnabled");
		card.changePinByUrlEnabled = obj.optBoolean("changePinByUrlEnabled");
		card.cardReissueEnabled = obj.optBoolean("cardReissueEnabled");

		card.canAddToAndroidPay = obj.optBoolean("canAddToAndroidPay");
		// The tokens come from the "androidPayCardTokens" array; only entries carrying a
		// tokenReferenceId are kept.
		card.androidPayTokens = parseTokens(obj, "androidPayCardTokens");

		card.loyaltyId = JsonParser.getNullableLong(obj, "loyaltyId");
		card.bonusBalance = JsonParser.getNullableDouble(obj, "bonusBalance");
		card.bonusAvailableBalance = JsonParser.getNullableDouble(obj, "bonusAvailableBalance");
		card.bonusBalanceOnList = JsonParser.getNullableDouble(obj, "bonusBalanceOnList");
		card.canChooseBonusCategories = obj.optBoolean("canChooseBonusCategories");
		card.canChooseBonusTransfer = obj.optBoolean("canChooseBonusTransfer");
		card.availablePersonalLoyaltyCabinet = obj.optBoolean("availablePersonalLoyaltyCabinet");
		card.availableOnlineCashback = obj.optBoolean("availableOnlineCashback");

		card.codes = AccountCode.parseList(obj.optJSONArray("codes"));
		card.cashWithdrawalByQrCode = obj.optBoolean("cashWithdrawalByQrCode");
		// parseAllowNull lets the card currency stay null so getCurrency can fall back to the
		// account.
		card.currency = Currency.parseAllowNull(obj.optJSONObject("currency"));

		return card;
	}

	public Status getStatus() {
		return status;
	}

	public boolean isActive() {
		// True only for statuses built with isWork true, i.e. WORK and REISSUE.
		return status.isWork;
	}

	public boolean isCanLock() {
		return canLock;
	}

	public boolean isCanUnlock() {
		return canUnlock;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public String getExpireDateForCard() {
		return expireDateForCard;
	}

	public String getIconName() {
		return iconName;
	}

	public boolean isCanAddToAndroidPay() {
		// The server flag counts only for VISA and MASTERCARD types; any other type returns false
		// even when the flag is set.
		return canAddToAndroidPay && (type == CardType.VISA || type == CardType.MASTERCARD);
	}

	public List<String> getAndroidPayTokens() {
		return androidPayTokens;
	}

	public void setAndroidPayTokens(List<String> androidPayTokens) {
		this.androidPayTokens = androidPayTokens;
	}

	public Long getLoyaltyId() {
		return loyaltyId;
	}

	public LoyaltySettings getLoyaltySettings(long bankId) {
		// Null when the card has no loyalty id or the bank has no settings; otherwise the bank's
		// settings for that id.
		if (loyaltyId == null) return null;
		final BankSettings bankSettings = BanksHelper.getBankSettings(bankId);
		return bankSettings != null ? bankSettings.getLoyaltySettingsById(loyaltyId) : null;
	}

	public Double getActualBonusBalance() {
		// Prefers the available balance; e.g. available 120.0 with balance 150.0 returns 120.0,
		// and available null returns 150.0.
		return (bonusAvailableBalance == null) ? bonusBalance : bonusAvailableBalance;
	}

	/**
	 * Any non-null available balance, even 0.0, counts as non-empty. Without it, the result is
	 * empty when the bonus balance is null or zero, e.g. available null and balance 0.0 gives
	 * true.
	 */
	public boolean emptyBonusBalance() {
		if (bonusAvailableBalance != null) return false;
		return (bonusBalance == null || NumberUtils.isZero(bonusBalance));
	}

	public boolean isBonusAvailable() {
		return bonusAvailableBalance != null;
	}

	public Double getBonusBalanceOnList() {
		return bonusBalanceOnList;
	}

	public boolean canChooseBonusCategories() {
		return canChooseBonusCategories;
	}

	public boolean canChooseBonusTransfer() {
		return canChooseBonusTransfer;
	}

	public boolean isAvailablePersonalLoyaltyCabinet() {
		return availablePersonalLoyaltyCabinet;
	}

	public boolean isAvailableOnlineCashback() {
		return availableOnlineCashback;
	}

	public List<AccountCode> getCodes() {
		return codes;
	}

	public boolean isChangePinEnabledByRequestOrUrl() {
		// True if the PIN can be changed by request or through the bank web form.
		return changePinEnabled || changePinByUrlEnabled;
	}

	public boolean isChangePinEnabled() {
		return changePinEnabled;
	}

	public boolean isCardReissueEnabled() {
		return cardReissueEnabled;
	}

	public boolean isCashWithdrawalByQrCode() {
		return cashWithdrawalByQrCode;
	}

	public boolean isDigitalCard() {
		return digitalCard;
	}

	public boolean isDigitalCardAttributesEnabled() {
		return digitalCardAttributesEnabled;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(auxInfoCode);
		// The type is written by enum name and read back through CardType.getCardType.
		dest.writeString(type == null ? null : type.name());
		dest.writeString(num);
		dest.writeString(name);
		// Status is written by name and read back through getStatus. That matches here because
		// Status does not override toString.
		dest.writeString(status != null ? status.name() : null);
		dest.writeString(cardHolderName);
		dest.writeString(expireDate);
		dest.writeString(expireDateForCard);
		dest.writeString(iconName);
		dest.writeInt(smallIcon);
		dest.writeByte((byte) (allowStatement ? 1 : 0));
		dest.writeByte((byte) (canChoosePeriodInStatement ? 1 : 0));
		dest.writeByte((byte) (showTransSchemes ? 1 : 0));
		dest.writeByte((byte) (showLimitsAndTransScheme ? 1 : 0));
		dest.writeByte((byte) (canLock ? 1 : 0));
		dest.writeByte((byte) (canUnlock ? 1 : 0));
		dest.writeByte((byte) (virtual ? 1 : 0));
		dest.writeByte((byte) (digitalCard ? 1 : 0));
		dest.writeByte((byte) (digitalCardAttributesEnabled ? 1 : 0));
		dest.writeByte((byte) (hidden ? 1 : 0));
		dest.writeByte((byte) (changePinEnabled ? 1 : 0));
		dest.writeByte((byte) (changePinByUrlEnabled ? 1 : 0));
		dest.writeByte((byte) (cardReissueEnabled ? 1 : 0));
		dest.writeByte((byte) (canAddToAndroidPay ? 1 : 0));
		// The token list, codes and currency must stay in this position relative to the flags,
		// matching the reader.
		dest.writeStringList(androidPayTokens);
		dest.writeValue(loyaltyId);
		dest.writeValue(bonusBalance);
		dest.writeValue(bonusAvailableBalance);
		dest.writeValue(bonusBalanceOnList);
		dest.writeByte((byte) (canChooseBonusCategories ? 1 : 0));
		dest.writeByte((byte) (canChooseBonusTransfer ? 1 : 0));
		dest.writeByte((byte) (availablePersonalLoyaltyCabinet ? 1 : 0));
		dest.writeByte((byte) (availableOnlineCashback ? 1 : 0));
		dest.writeTypedList(codes);
		dest.writeByte((byte) (cashWithdrawalByQrCode ? 1 : 0));
		dest.writeParcelable(currency, flags);
	}

	/**
	 * Rebuilds cards through the Parcel constructor. Callers still have to attach the account and
	 * limit themselves.
	 */
	public static final Creator<Card> CREATOR = new Creator<Card>() {
		@Override
		public Card createFromParcel(Parcel in) {
			return new Card(in);
		}

		@Override
		public Card[] newArray(int size) {
			return new Card[size];
		}
	};
}
