/*
 * Implemented by screens that report whether they are displayed in full-screen mode.
 */
package ru.taltavia.faktura.multibank.ui;

public interface FullScreen {
    boolean isFullScreen();
}
