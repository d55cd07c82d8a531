package ru.taltavia.faktura.multibank.datamanager

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings

import androidx.core.app.ActivityCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler
import ru.taltavia.faktura.multibank.api.datadroid.listener.CollectListener
import ru.taltavia.faktura.multibank.api.datadroid.request.Request
import ru.taltavia.faktura.multibank.model.CollectRequired
import ru.taltavia.faktura.multibank.model.PermissionType
import ru.taltavia.faktura.multibank.ui.fragment.DataDroidFragment
import ru.taltavia.faktura.multibank.ui.fragment.signed_documents.SignedDocumentsViewModel
import ru.taltavia.faktura.multibank.util.FakturaApp
import ru.taltavia.faktura.multibank.util.PermissionUtils
import ru.taltavia.faktura.network.impl.NetworkConnection

/**
 * Сбор контактов и установленных приложений, которые банк требует в настройках
 * (collectContactsRequired / collectApplicationsRequired), и их отправка на сервер.
 * Повторные попытки после ошибки выполняет [CollectListener].
 */
class CollectHelper(
    private val viewModel: SignedDocumentsViewModel,
    private val fragment: DataDroidFragment
) {

    companion object {
        /** Количество неудачных попыток отправки */
        @JvmField
        var sendCollectCount = 0
    }

    private var collectContacts = false
    private var collectApplications = false

    /**
     * @param askPermission запросить доступ к контактам, если его нет
     */
    fun startCollect(askPermission: Boolean) {
        val settings = BanksHelper.getSelectedBankSettings() ?: return
        val contactsRequired = settings.collectContactsRequired
        collectContacts = CollectRequired.isYesOrForcibly(contactsRequired) &&
                !PermissionUtils.isSendedContactsCollect()
        collectApplications = CollectRequired.isYesOrForcibly(settings.collectApplicationsRequired) &&
                PermissionUtils.isNeedSendCollect(PermissionType.APPLICATIONS)

        if (collectContacts && !PermissionUtils.hasPermission(PermissionType.CONTACTS)) {
            if (askPermission && (CollectRequired.isForcibly(contactsRequired) ||
                        PermissionUtils.isNeedAskTakePermission(PermissionType.CONTACTS))) {
                requestPermission(PermissionType.CONTACTS)
                return
            }
            collectContacts = false
        }
        if (collectContacts || collectApplications) {
            GlobalScope.launch(Dispatchers.Main) { sendCollect() }
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        val type = viewModel.choosePermission
        if (type == null || requestCode != type.requestPermission) return
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val activity = fragment.activity
        if (!granted && activity != null &&
            CollectRequired.isForcibly(BanksHelper.getSelectedBankSettings()?.collectContactsRequired) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, type.manifestPermission)
        ) {
            // сбор обязателен, а системный запрос больше не показывается: доступ выдаётся в настройках
            fragment.startActivityForResult(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)),
                type.requestPermission
            )
            return
        }
        viewModel.choosePermission = null
        startCollect(false)
    }

    /**
     * Возврат из настроек приложения
     */
    fun onActivityResult(requestCode: Int) {
        val type = viewModel.choosePermission
        if (type != null && requestCode == type.requestPermission) {
            viewModel.choosePermission = null
            startCollect(false)
        }
    }

    suspend fun sendCollect() {
        val contacts = collectContacts
        val applications = collectApplications
        val request = withContext(Dispatchers.IO) {
            CollectRequest(
                if (contacts) getContacts() else null,
                if (applications) getApplications(FakturaApp.getAppContext()) else null
            )
        }
        if (fragment.isAdded) {
            fragment.sendRequest(request.addListener(CollectListener(fragment, contacts, applications, this)), false)
        }
    }

    private fun requestPermission(type: PermissionType) {
        viewModel.choosePermission = type
        PermissionUtils.saveDateWhenSuggestTakePermission(type)
        PermissionUtils.saveTimesWhenSuggestTakePermission(type)
        fragment.requestPermissions(arrayOf(type.manifestPermission), type.requestPermission)
    }

    private fun getContacts(): JSONArray {
        val result = JSONArray()
        ContactsHelper.getAllContacts()?.forEach { contact ->
            result.put(
                JSONObject()
                    .put("phone", contact.phone)
                    .put("lastName", contact.lastName)
                    .put("firstName", contact.firstName)
                    .put("email", contact.email)
            )
        }
        return result
    }

    /**
     * Установленные пользователем (не системные) приложения
     */
    private fun getApplications(context: Context): JSONArray {
        val result = JSONArray()
        val packageManager = context.packageManager
        for (info in packageManager.getInstalledApplications(0)) {
            if (info.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                result.put(
                    JSONObject()
                        .put("packageName", info.packageName)
                        .put("name", packageManager.getApplicationLabel(info).toString())
                )
            }
        }
        return result
    }

    class CollectRequest : Request {

        constructor(contacts: JSONArray?, applications: JSONArray?) : super(URL, NetworkConnection.Method.POST) {
            appendParameter("bankId", BanksHelper.getSelectedBankId())
            appendParameter("contacts", contacts?.toString())
            appendParameter("applications", applications?.toString())
        }

        private constructor(parcel: Parcel) : super(parcel)

        override fun parse(response: String?): Bundle {
            ErrorHandler.processErrors(response)
            return Bundle()
        }

        companion object {
            const val URL = "json/collect"

            @JvmField
            val CREATOR = object : Parcelable.Creator<CollectRequest> {
                override fun createFromParcel(parcel: Parcel) = CollectRequest(parcel)

                override fun newArray(size: Int) = arrayOfNulls<CollectRequest>(size)
            }
        }
    }
}
