package ru.taltavia.faktura.multibank.ui;

public interface BackInterface {

    /**
     * @return true if you override back button behaviour
     */
    boolean customBackBehaviour();

}
