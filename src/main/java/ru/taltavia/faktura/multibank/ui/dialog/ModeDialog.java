/*
 * Empty interface with no members; it serves only as a type.
 */
package ru.taltavia.faktura.multibank.ui.dialog;

public interface ModeDialog {
}
