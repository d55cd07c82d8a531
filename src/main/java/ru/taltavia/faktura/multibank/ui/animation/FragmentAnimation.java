/*
 * Contract for open and close hooks plus their animation duration.
 */
package ru.taltavia.faktura.multibank.ui.animation;

public interface FragmentAnimation {
    void onOpen();

    void onClose();

    long getAnimTime();
}
