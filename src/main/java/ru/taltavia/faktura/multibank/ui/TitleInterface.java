/*
 * Declares a single no-argument setTitle callback for implementers to apply their title.
 */
package ru.taltavia.faktura.multibank.ui;

public interface TitleInterface {

    void setTitle();

}
