/*
 * Immutable contact with a required phone and optional names, email and favor flag.
 */
package ru.taltavia.faktura.multibank.model

class UserContact @JvmOverloads constructor(
    val phone: String,
    /**
     * Не обязательно
     */
    val lastName: String? = null,

    val firstName: String? = null,
    val email: String? = null,
    val favor: Boolean? = null
)
