/*
 * Maps each payment status name to a text color and two drawable icons, one for list rows and one
 * for detail screens, and turns a raw status string back into a constant. Several statuses share
 * the same processing look and differ only in name.
 */
package ru.taltavia.faktura.multibank.model;

import android.text.TextUtils;

import ru.taltavia.faktura.multibank.R;

public enum PaymentStatus {
    failed(R.color.debit_color, R.drawable.ic_status_return, R.drawable.ic_status_return_detail),
    successes(R.color.credit_color, R.drawable.ic_status_success, R.drawable.ic_status_success_detail),
    processed(R.color.positive_sum, R.drawable.ic_status_processing, R.drawable.ic_status_processing_detail),
    on_confirm(R.color.positive_sum, R.drawable.ic_status_processing, R.drawable.ic_status_processing_detail),
    unknown(R.color.positive_sum, R.drawable.ic_status_processing, R.drawable.ic_status_processing_detail),
    hold(R.color.header_color, R.drawable.ic_operation_hold, R.drawable.ic_operation_hold);

    private int color, icon, detailIcon;

    public int getColor() {
        return color;
    }

    public int getIcon() {
        return icon;
    }

    public int getDetailIcon() {
        return detailIcon;
    }

    PaymentStatus(int color, int icon, int detailIcon) {
        this.color = color;
        this.icon = icon;
        this.detailIcon = detailIcon;
    }

    /**
     * Matches by exact, case-sensitive comparison with the constant name, so "FAILED" or " failed"
     * do not match. Null, empty and unmatched names all give unknown rather than null, so callers
     * can read a color and icons without a null check.
     */
    public static PaymentStatus getPaymentStatus(String name) {
        if (TextUtils.isEmpty(name)) {
            return unknown;
        }
        for (PaymentStatus status : PaymentStatus.values()) {
            if (name.equals(status.toString())) {
                return status;
            }
        }
        return unknown;
    }
}
