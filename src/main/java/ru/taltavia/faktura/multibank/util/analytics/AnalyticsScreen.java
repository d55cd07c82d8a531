/*
 * Contract for screens that report their own view through onScreenView.
 */
package ru.taltavia.faktura.multibank.util.analytics;

public interface AnalyticsScreen {

    void onScreenView();
}
