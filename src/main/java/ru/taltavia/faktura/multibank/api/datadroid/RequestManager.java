/*
 * Singleton request manager that runs requests and keeps an in-memory cache of account lists keyed
 * by bank id. The checkRequestInCache override answers a request for a cached bank from memory.
 * The checkCache override, given result bundles, stores new account lists and patches cached ones
 * when a loan is refreshed or a card is added or deleted. executeSyncSafe runs a request
 * synchronously and returns null instead of throwing. checkConnection throws when no network is
 * active. clearCache empties the cache.
 */
package ru.taltavia.faktura.multibank.api.datadroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.Set;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.Account;
import ru.taltavia.faktura.multibank.model.AccountsInfo;
import ru.taltavia.faktura.multibank.model.B2PCard;
import ru.taltavia.faktura.multibank.model.BankInfo;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.network.AbstractSession;
import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.network.service.RequestService;

/**
 * Class is used to implement the request for receive_accounts, retaining the Bundle to receive cache map,
 * performing clearCache function and checking the availability of the network.
 */
public class RequestManager extends ru.taltavia.faktura.network.impl.RequestManager {

	/**
	 * Holds at most 6 bank ids, since LruCache counts each entry as size 1 by default; putting a
	 * seventh evicts the least recently used bank.
	 */
	private LruCache<Long, AccountsInfo> accountsCache = new LruCache<>(6);

	/**
	 * Synchronized so concurrent first calls create one instance in the inherited sInstance field,
	 * which is cast back to this subclass.
	 */
	public static synchronized RequestManager from() {
		if (sInstance == null) {
			sInstance = new RequestManager();
		}
		return (RequestManager) sInstance;
	}

	public static void checkConnection() throws ConnectionException {
		Context context = FakturaApp.getContext();
		ConnectivityManager connManager = null;
		if (context != null) {
			connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		// Throws when there is no context, no connectivity service or no active network, or when
		// the active network is neither connected nor connecting.
		if (connManager == null || connManager.getActiveNetworkInfo() == null
				|| !connManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
			throw new ConnectionException(R.string.error_no_network, null);
		}
	}

	public Bundle executeSyncSafe(Request request) {
		// The session activity time is refreshed before the call, even if the call then fails.
		AbstractSession.updateLastUpdateSessionTime();
		try {
			return RequestService.syncCall(request);
		} catch (ConnectionException e) {
			FakturaApp.crashlytics.recordException(e);
			e.printStackTrace();

		} catch (DataException e) {
			FakturaApp.crashlytics.recordException(e);
			e.printStackTrace();

		} catch (CustomRequestException e) {
			FakturaApp.crashlytics.recordException(e);
			e.printStackTrace();
		}

		// Reached after any of the three caught exceptions, so callers get null instead of an
		// exception; other exception types still propagate.
		return null;
	}

	protected RequestManager() {

	}

	public void clearCache() {
		if (accountsCache != null) {
			accountsCache.evictAll();
		}
	}

	public final void execute(Request request) {
		// A null request is ignored without error; others run with the application context.
		if (request != null)
			execute(request, FakturaApp.getAppContext());
	}

    @Override
    protected Bundle checkRequestInCache(Request request) {
        // The request's bankId parameter selects the cache entry.
        Long bankId = Long.valueOf(request.getParameterValue("bankId"));
        if (bankId != null) {
            AccountsInfo accountsInfo = accountsCache.get(bankId);
            if (accountsInfo != null) {
                // A hit is wrapped under the same key checkCache reads, so callers see it like a
                // fresh response; null means no hit.
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.ftc.faktura.extra.productResponse", accountsInfo);
                return bundle;
            }
        }
        return null;
    }

	@Override
    protected void checkCache(Bundle bundle) {
        // The branch is chosen by which key the result bundle carries; only the first matching key
        // is handled.
        if (bundle.containsKey("com.ftc.faktura.extra.productResponse")) {
            Long bankId = bundle.getLong("bankId");
            // getLong returns 0 when bankId is absent, so such results are skipped.
            if (bankId != 0) {
                AccountsInfo accountsInfo = bundle.getParcelable("com.ftc.faktura.extra.productResponse");
                // Only lists that allow caching are kept, and in their optimizeForCache form.
                if (accountsInfo != null && accountsInfo.isCanCacheAccounts()) {
                    accountsCache.put(bankId, accountsInfo.optimizeForCache());
                }
            }
        } else if (bundle.containsKey("json/refreshLoanInfo")) {
			Long bankId = bundle.getLong("bankId");
			if (bankId != 0) {
				Account loan = bundle.getParcelable("json/refreshLoanInfo");
				AccountsInfo accountsInfo = accountsCache.get(bankId);
				if (accountsInfo != null) {
					ArrayList<Account> accounts = accountsInfo.getAccounts();
					if (accounts != null) {
						// indexOf relies on Account.equals; a matching cached entry is replaced at
						// the same position, while an unmatched loan is not added.
						int index = accounts.indexOf(loan);
						if (index != -1) {
							accounts.remove(index);
							accounts.add(index, loan);
						}
					}
				}
			}
		} else if (bundle.containsKey("json/addCard")) {
			B2PCard b2PCard = bundle.getParcelable("json/addCard");
			// Loops over a snapshot copy of the keys, so the live cache can be read during the
			// loop; each get also marks that bank as recently used.
			Set<Long> longs = accountsCache.snapshot().keySet();
			for (Long key : longs) {
				BankInfo bankInfo = BanksHelper.getBankInfo(key);
				// The new card goes only into cached banks whose settings enable MPI.
				if (bankInfo != null && bankInfo.getSettings().isEnableMpiSettings()) {
					accountsCache.get(key).addB2pCard(b2PCard);
				}
			}
		} else if (bundle.containsKey("json/deleteMPICard")) {
			// The deleted card's id is stored as a long under the same key.
			long srcId = bundle.getLong("json/deleteMPICard");
			Set<Long> longs = accountsCache.snapshot().keySet();
			for (Long key : longs) {
				BankInfo bankInfo = BanksHelper.getBankInfo(key);
				// Removal is tried for every cached bank with known info, without the MPI check
				// used when adding.
				if (bankInfo != null) {
					accountsCache.get(key).removeB2pCard(srcId);
				}
			}
		}
    }
}
