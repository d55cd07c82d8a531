package ru.taltavia.faktura.multibank.model.forms;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetFinancesRequest;
import ru.taltavia.faktura.multibank.datamanager.AccountsListsHelper;
import ru.taltavia.faktura.multibank.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AccountsInfo;
import ru.taltavia.faktura.multibank.model.B2PCard;
import ru.taltavia.faktura.multibank.model.PayProduct;
import ru.taltavia.faktura.multibank.model.PayProductsList;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;

/**
 * Загружает счета и карты пользователя (json/getMyFinancesPage) для фрагмента-хоста
 * и раздает контролам счетов ({@link AccountsControl}) списки продуктов под их тип.
 * Подклассы меняют фильтрацию списков (исключаемый продукт, валюта, только счета).
 */
public class AccountsRequestHelper {

    private final DataDroidFragment fragment;
    protected AccountsInfo info;

    /**
     * @param fragment   фрагмент, реализующий {@link Host}
     * @param savedState сохраненное состояние фрагмента; счета после пересоздания
     *                   берутся заново (RequestManager отдает их из кэша по банку)
     */
    public AccountsRequestHelper(DataDroidFragment fragment, @Nullable Bundle savedState) {
        this.fragment = fragment;
    }

    /**
     * @return true, если счета уже загружены; иначе отправляет запрос счетов
     * (результат придет в {@link Host#accountsLoaded(int)})
     */
    public boolean checkAccounts() {
        if (info != null) {
            return true;
        }
        fragment.sendRequest(GetFinancesRequest.newAccountsRequest()
                .addListener(new AccountsRequestListener(fragment)));
        return false;
    }

    public boolean isAccountLoadedSuccessfully() {
        return info != null;
    }

    public AccountsInfo getAccountsInfo() {
        return info;
    }

    public ArrayList<Account> getAccounts() {
        return info == null ? null : info.getAccounts();
    }

    /**
     * Убирает карту другого банка (удаленную на сервере) из загруженных продуктов
     */
    public void dellOtherCard(B2PCard card) {
        if (info != null) {
            info.dellCard(card);
        }
    }

    /**
     * Передает контролу список продуктов для его типа (или его списка id)
     *
     * @param neededProduct дополнительный пункт списка (например, "пополнить позже")
     * @throws NoPayAccountsException если обязательный контрол остался без продуктов
     */
    public void addView(AccountsControl control, @Nullable PayProduct neededProduct) throws NoPayAccountsException {
        PayProductsList list = getPayProductsList(control, neededProduct);
        checkNotEmpty(control, list);
        control.setAccountsInfo(list);
    }

    /**
     * Передает списки двум связанным контролам (откуда/куда). Первым заполняется контрол
     * с меньшим выбором, чтобы второй выбрал продукт, отличный от уже выбранного.
     */
    public void addRelatedViews(AccountsControl control, AccountsControl relatedControl) throws NoPayAccountsException {
        PayProductsList list = getPayProductsList(control, null);
        PayProductsList relatedList = getPayProductsList(relatedControl, null);
        checkNotEmpty(control, list);
        checkNotEmpty(relatedControl, relatedList);
        if (list.getPriority() >= relatedList.getPriority()) {
            control.setAccountsInfo(list);
            relatedControl.setAccountsInfo(relatedList);
        } else {
            relatedControl.setAccountsInfo(relatedList);
            control.setAccountsInfo(list);
        }
    }

    private PayProductsList getPayProductsList(AccountsControl control, @Nullable PayProduct neededProduct) {
        AccountComboboxType type = control.getType();
        PayProductsList list;
        if (type == null) {
            list = AccountsListsHelper.getProductsByIds(info, control.getIds());
        } else {
            int direction = type.isWriteOff() ? 0 : 1;
            list = getPayProductsListForType(type, getExcludeId(direction), getAlwaysAccount(type), direction,
                    getFilterCurrencyCode());
            list.setCanAddNewAccountInControl(canAddNewAccountInControl());
        }
        if (neededProduct != null) {
            list.addPayProduct(neededProduct);
        }
        return list;
    }

    private void checkNotEmpty(AccountsControl control, PayProductsList list) throws NoPayAccountsException {
        if (list.isEmptyPayProducts() && !list.isCanAddNewProductInControl() && control.isRequired()) {
            throw new NoPayAccountsException(control.getContext().getString(R.string.no_payment_accounts));
        }
    }

    /**
     * Список продуктов для типа контрола
     *
     * @param excludeId     productId продукта, который не показывается
     * @param alwaysAccount только счета, без учета настроек счетов и без карт
     * @param direction     0 - списание, 1 - зачисление
     * @param currency      код валюты, которой ограничивается список (null - любая)
     */
    protected PayProductsList getPayProductsListForType(AccountComboboxType type, String excludeId,
                                                        boolean alwaysAccount, int direction, String currency) {
        return AccountsListsHelper.validateAccountsInfo(info, type, excludeId, alwaysAccount, currency);
    }

    /**
     * @param direction 0 - списание, 1 - зачисление
     * @return productId продукта, который нельзя выбрать в контроле этого направления
     */
    protected String getExcludeId(int direction) {
        return null;
    }

    protected String getFilterCurrencyCode() {
        return null;
    }

    protected boolean getAlwaysAccount(AccountComboboxType type) {
        return false;
    }

    protected boolean canAddNewAccountInControl() {
        return false;
    }

    private void onAccountsLoaded(AccountsInfo accountsInfo) {
        info = accountsInfo;
        int errorMsgId = 0;
        if (fragment instanceof HostWithDefaultType) {
            AccountComboboxType type = ((HostWithDefaultType) fragment).getDefaultType();
            if (info == null || getPayProductsListForType(type, null, false, type.isWriteOff() ? 0 : 1,
                    getFilterCurrencyCode()).isEmptyPayProducts()) {
                errorMsgId = R.string.no_payment_accounts;
            }
        }
        ((Host) fragment).accountsLoaded(errorMsgId);
    }

    public interface Host {
        AccountsRequestHelper getAccountsRequestHelper();

        /**
         * @param errorMsgId 0 - счета загружены, иначе id текста ошибки
         */
        void accountsLoaded(int errorMsgId);
    }

    /**
     * Хост, которому сразу после загрузки нужны продукты своего типа
     * (иначе {@link Host#accountsLoaded(int)} получает ошибку "нет счетов")
     */
    public interface HostWithDefaultType extends Host {
        AccountComboboxType getDefaultType();
    }

    public interface TemplateHost {
        /**
         * @return true, если в шаблоне меняются только параметры (без оплаты)
         */
        boolean isOnlyChangeParam();
    }

    /**
     * Слушатель привязан к фрагменту (переживает его пересоздание), а результат отдает
     * текущему помощнику фрагмента
     */
    private static class AccountsRequestListener extends InsteadOfContentRequestListener<DataDroidFragment> {

        AccountsRequestListener(DataDroidFragment fragment) {
            super(fragment, null);
        }

        @Override
        public void setBundle(Bundle bundle) {
            if (fragment instanceof Host) {
                AccountsRequestHelper helper = ((Host) fragment).getAccountsRequestHelper();
                if (helper != null) {
                    helper.onAccountsLoaded(bundle.getParcelable(GetFinancesRequest.BUNDLE_EXTRA_PRODUCT_RESPONSE));
                }
            }
        }
    }
}
