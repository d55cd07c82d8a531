/*
 * Callback interface whose one method receives an int position.
 */
package ru.taltavia.faktura.multibank.model.forms;

public interface ChangeListener
{
    void methodToPass(int position);
}
