package ru.taltavia.faktura.multibank.api.datadroid.listener;

import android.content.SharedPreferences;
import android.os.Bundle;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import ru.taltavia.faktura.multibank.datamanager.CollectHelper;
import ru.taltavia.faktura.multibank.model.PermissionType;
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.PermissionUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class CollectListener extends FragmentNotVisibleRequestListener<DataDroidFragment> {

    private static final int MAX_ATTEMPT_SEND_COLLECT = 3;

    private final boolean hasSendContacts;
    private final boolean hasSendApplications;
    private final CollectHelper collectHelper;

    public CollectListener(DataDroidFragment contex, boolean hasSendContacts,
                           boolean hasSendApplications, CollectHelper collectHelper) {
        super(contex);

        this.hasSendContacts = hasSendContacts;
        this.hasSendApplications = hasSendApplications;
        this.collectHelper = collectHelper;
    }

    @Override
    public void setBundle(Bundle bundle) {
        if (hasSendContacts) {
            FakturaApp.getPrefs().edit().putBoolean("is_sended_contacts_collects", true).apply();
        }
        if (hasSendApplications) {
            PermissionUtils.saveDateSendingCollect(PermissionType.APPLICATIONS);
        }
    }

    @Override
    public void onRequestConnectionError(Request request, String error) {
        sendRequestElse();
    }

    @Override
    public void onRequestCustomError(Request request, CustomRequestException exception) {
        sendRequestElse();
    }

    private void sendRequestElse() {
        CollectHelper.sendCollectCount += 1;
        if (CollectHelper.sendCollectCount <= MAX_ATTEMPT_SEND_COLLECT) {
            BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT,
                    (scope, continuation) -> {
                        return collectHelper.sendCollect(continuation);
                    });
        } else {
            SharedPreferences prefs = FakturaApp.getPrefs();
            if (hasSendContacts) {
                prefs.edit().putInt(PermissionType.CONTACTS.getTimesWhenSuggestKey(), 1).apply();
            }
        }
    }
}
