/*
 * Lists the user's cards and starts adding the tapped one to Android Pay or Samsung Pay, through
 * AndroidPayApi and SamsungPayApi. The mode comes from the androidPay argument set by newInstance.
 * Accounts are loaded through AccountsRequestHelper, whose accountsLoaded callback fills the list.
 * A tap stores the card's product id in cardId; the later wallet callbacks use it to find the card
 * again, and it survives state restore under "saved_bundle_data". Both success callbacks leave the
 * screen through onBackPressed.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.listener.EmptyOverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetAndroidOpcRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetSamsungOpcRequest;
import ru.taltavia.faktura.multibank.api.tapandpay.AndroidPayApi;
import ru.taltavia.faktura.multibank.api.tapandpay.SamsungPayApi;
import ru.taltavia.faktura.multibank.datamanager.AccountsListsHelper;
import ru.taltavia.faktura.multibank.model.AccountsInfo;
import ru.taltavia.faktura.multibank.model.Card;
import ru.taltavia.faktura.multibank.model.forms.AccountsRequestHelper;
import ru.taltavia.faktura.multibank.ui.adapter.AddToWalletAdapter;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;

public class AddToWalletPayCardListFragment extends DataDroidFragment implements AccountsRequestHelper.Host, AddToWalletAdapter.ClickListener, AndroidPayApi.Host, SamsungPayApi.Host {

    private ViewState viewState;
    private RecyclerView recycler;
    private boolean androidPay;
    private AccountsRequestHelper accountsHelper;
    /**
     * Product id of the last tapped card; it links the wallet callbacks back to that card.
     */
    private String cardId;

    public static Fragment newInstance(boolean isAndroidPay) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("androidPay", isAndroidPay);
        Fragment registrationCardFragment = new AddToWalletPayCardListFragment();
        registrationCardFragment.setArguments(bundle);
        return registrationCardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or a missing flag select Samsung Pay mode.
        androidPay = getArguments() != null && getArguments().getBoolean("androidPay");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);
        viewState = new ViewState(view, savedInstanceState, true);

        recycler = (RecyclerView) viewState.getContent();
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));

        accountsHelper = new AccountsRequestHelper(this, savedInstanceState);
        // Starts the accounts check; completion arrives in accountsLoaded, which calls setData.
        accountsHelper.checkAccounts();

        // Restored after the helper is created, so a pending wallet callback can still resolve the
        // card chosen before recreation.
        cardId = savedInstanceState == null ? null : savedInstanceState.getString("saved_bundle_data");
        return view;
    }

    @Override
    public void setTitle() {
        setTitle(androidPay ? R.string.android_pay : R.string.samsung_pay);
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    private void setData() {
        // In both modes only the cards returned by AccountsListsHelper.getAndroidPayCards are
        // listed; an empty result shows the no_objects message instead of the list.
        List<Card> cards = AccountsListsHelper.getAndroidPayCards(accountsHelper.getAccounts());
        if (cards.isEmpty()) {
            viewState.setEmptyShow(R.string.no_objects);
        } else {
            viewState.setContentShow();
            recycler.setAdapter(new AddToWalletAdapter(this, cards, androidPay));
        }
    }

    @Override
    public void provisionCardToAndroid() {
        // Reruns the tap path for the stored card, so in Android mode it sends a fresh
        // GetAndroidOpcRequest; nothing happens if the card can't be resolved.
        Card card = getCurrentCard();
        if (card != null) {
            onBtnClick(card);
        }
    }

    @Override
    public void provisionToAndroidSuccess() {
        onBackPressed();
    }

    @Override
    public void provisionCardToSamsung(String certs, String nonce) {
        Card card = getCurrentCard();

        if (card != null) {
            // The certificates and nonce come from the Samsung wallet and travel with the card in
            // the request.
            sendRequest(new GetSamsungOpcRequest(card, certs, nonce).addListener(new EmptyOverContentRequestListener(this)));
        }
    }

    @Override
    public void provisionToSamsungSuccess() {
        onBackPressed();
    }

    @Override
    public void updateSamsungPayIcons() {
        // Runs on every resume, so Samsung Pay is initialised again whenever SamsungPayApi reports
        // that its status needs requesting.
        if (SamsungPayApi.needRequestStatus()) {
            SamsungPayApi.init(getActivity(), null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSamsungPayIcons();
    }

    @Override
    public void onBtnClick(Card card) {
        // Stored before any request, so later callbacks, even after a state restore, resolve this
        // same card.
        cardId = card.getProductId();

        if (androidPay) {
            sendRequest(new GetAndroidOpcRequest(card).addListener(new EmptyOverContentRequestListener(this)));
        } else {
            if (getContext() != null) {
                // A card that can't be tokenized leads to the Samsung Pay activation flow instead
                // of the wallet info request.
                if (SamsungPayApi.canTokenize(card)) {
                    SamsungPayApi.doWalletInfo(getContext());
                } else {
                    SamsungPayApi.activateSamsungPay(getContext());
                }
            }
        }
    }

    private Card getCurrentCard() {
        AccountsInfo accountsInfo = accountsHelper.getAccountsInfo();
        // Null while the accounts info isn't available; the cast assumes that the stored id
        // belongs to a card.
        return accountsInfo == null ? null : (Card) accountsInfo.getAccountOrCardById(cardId);
    }

    @Override
    public void accountsLoaded(int errorMsgId) {
        // errorMsgId is ignored, and setData shows whatever accounts the helper holds.
        setData();
    }

    @Override
    public AccountsRequestHelper getAccountsRequestHelper() {
        return accountsHelper;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the card chosen before recreation can be restored in onCreateView.
        outState.putString("saved_bundle_data", cardId);
    }
}
