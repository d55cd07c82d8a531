package ru.taltavia.faktura.multibank.ext

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Функция, проверяет входящие данные на корректность. В случае недопустимых значений добавление в объект не происходит.
 *
 * @param propery Наименование добавляемого объекта
 * @param value Значение добавляемого объекта
 */
fun JsonObject.addValidProperty(propery: String, value: String?) {
    if (value != null && value.isNotEmpty()) {
        addProperty(propery, value)
    }
}

/**
 * Функция, проверяет входящие данные на корректность. В случае недопустимых значений добавление в объект не происходит.
 *
 * @param propery Наименование добавляемого объекта
 * @param value Значение добавляемого объекта
 */
fun JsonObject.addValidProperty(propery: String, value: Boolean?) {
    if (value != null) {
        addProperty(propery, value)
    }
}
/**
 * Функция, проверяет входящие данные на корректность. В случае недопустимых значений добавление в объект не происходит.
 *
 * @param propery Наименование добавляемого объекта
 * @param srvCodes Список значение добавляемого объекта
 * @param gson JsonConverter
 */
fun JsonObject.addValidListString(propery: String, srvCodes: ArrayList<String>?,gson: Gson) {
    if (srvCodes != null && srvCodes.isNotEmpty()) { // если есть что добавлять
        add(propery, gson.toJsonTree(srvCodes, ArrayList::class.java))
    }
}
