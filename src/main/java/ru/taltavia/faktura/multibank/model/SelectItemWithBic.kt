/*
 * Extends SelectItem with a bank BIC, filled from JSON by the static parse factory, which Java
 * callers can reach through @JvmStatic.
 */
package ru.taltavia.faktura.multibank.model

import org.json.JSONObject
import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser
import ru.taltavia.faktura.multibank.model.forms.SelectItem

/**
Select item с БИК
 */
class SelectItemWithBic : SelectItem() {

    lateinit var bic: String

    companion object {
        @JvmStatic
        fun parse(input: JSONObject): SelectItemWithBic {
            val si = SelectItemWithBic()

            si.id = JsonParser.getNullableString(input, "id")
            si.name = JsonParser.getNullableString(input, "name")
            // bic is a non-null lateinit, so a missing or null "bic" becomes an empty string.
            si.bic = JsonParser.getNullableString(input, "bic") ?: ""

            return si
        }
    }

}
