/*
 * Defines two permission-related configurations as enum constants, each bundling key names, an
 * Android manifest permission, a PermissionUtils request code, a period in milliseconds and
 * drawable and string resource ids. The constructor takes plain arguments, and the init block
 * copies each into a read-only property declared in the class body. CONTACTS fills the suggestion
 * and request fields, while APPLICATIONS fills only the collect-sending key and period.
 */
package ru.taltavia.faktura.multibank.model

import android.Manifest
import android.text.format.DateUtils
import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.util.PermissionUtils

/**
 * Shared zero and empty values used as PermissionType arguments and defaults; being top-level and
 * public, they are visible outside this enum too.
 */
const val EMPTY_INT = 0
const val EMPTY_LONG = 0L
const val EMPTY_STRING = ""


enum class PermissionType(
    dateWhenSuggestGiveKey: String,
    timesWhenSuggestKey: String,
    alreadyTookKey: String,
    noMoreSuggestTake: String,
    manifestPermission: String,
    degreeOfAnnoyance: Int,
    requestPermission: Int,
    requestPeriod: Long,
    drawable: Int,
    title: Int,
    text: Int,
    dateSendingCollectKey: String? = null,
    periodSendCollectKey: Long = EMPTY_LONG,
) {
    /**
     * Requests READ_CONTACTS with a period of DateUtils.DAY_IN_MILLIS * 10, that is 86,400,000 ×
     * 10 = 864,000,000 ms; the collect-sending pair keeps its defaults of null and 0.
     */
    CONTACTS(
        dateWhenSuggestGiveKey = "date_when_suggest_give_contacts",
        timesWhenSuggestKey = "times_when_suggest_contacts_key",
        alreadyTookKey = "main_page_fragment_already_took_contacts",
        noMoreSuggestTake = "no_more_suggest_take_contacts",
        manifestPermission = Manifest.permission.READ_CONTACTS,
        degreeOfAnnoyance = PermissionUtils.BIG_DEGREE_OF_ANNOYANCE,
        requestPermission = PermissionUtils.REQUEST_CONTACTS_PERMISSION,
        requestPeriod = DateUtils.DAY_IN_MILLIS * 10,
        drawable = R.drawable.ic_contacts_request,
        title = R.string.access_contacts_title,
        text = R.string.access_contacts_text,
    ),
    /**
     * Sets only the collect-sending pair, with a period of 86,400,000 × 90 = 7,776,000,000 ms,
     * which is above Int.MAX_VALUE and so needs the Long parameter; every other argument is an
     * EMPTY_* constant.
     */
    APPLICATIONS(
        dateWhenSuggestGiveKey = EMPTY_STRING,
        timesWhenSuggestKey = EMPTY_STRING,
        alreadyTookKey = EMPTY_STRING,
        noMoreSuggestTake = EMPTY_STRING,
        manifestPermission = EMPTY_STRING,
        degreeOfAnnoyance = EMPTY_INT,
        requestPermission = EMPTY_INT,
        requestPeriod = EMPTY_LONG,
        drawable = EMPTY_INT,
        title = EMPTY_INT,
        text = EMPTY_INT,
        dateSendingCollectKey = "date_sending_applications",
        periodSendCollectKey = DateUtils.DAY_IN_MILLIS * 90
    );

    /**
     * These have no initializers and get their values in the init block, which Kotlin only allows
     * because they are declared above it.
     */
    val dateWhenSuggestGiveKey: String
    val timesWhenSuggestKey: String
    val alreadyTookKey: String
    val noMoreSuggestTake: String
    val manifestPermission: String
    val degreeOfAnnoyance: Int
    val requestPermission: Int
    val requestPeriod: Long

    val drawable: Int
    val title: Int
    val text: Int
    /**
     * Stays null unless a constant passes a key, as APPLICATIONS does.
     */
    val dateSendingCollectKey: String?
    val periodSendCollectKey: Long

    init {
        this.dateWhenSuggestGiveKey = dateWhenSuggestGiveKey
        this.timesWhenSuggestKey = timesWhenSuggestKey
        this.alreadyTookKey = alreadyTookKey
        this.noMoreSuggestTake = noMoreSuggestTake
        this.manifestPermission = manifestPermission
        this.degreeOfAnnoyance = degreeOfAnnoyance
        this.requestPermission = requestPermission
        this.requestPeriod = requestPeriod
        this.drawable = drawable
        this.title = title
        this.text = text
        this.dateSendingCollectKey = dateSendingCollectKey
        this.periodSendCollectKey = periodSendCollectKey
    }
}
