/*
 * Contract for objects that supply a text label through getLabel.
 */
package ru.taltavia.faktura.multibank.util.analytics;

public interface AnalyticsField {

    String getLabel();

}
