/*
 * Enumerates three revoke kinds with no extra data or behavior.
 */
package ru.taltavia.faktura.multibank.model

enum class RevokeType {
    OPERATION, LOAN_EARLY_REPAY, VCARD_ISSUE
}
