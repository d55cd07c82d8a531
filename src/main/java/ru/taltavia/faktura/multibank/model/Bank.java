/*
 * Declares the two properties a bank exposes: a numeric id and a name.
 */
package ru.taltavia.faktura.multibank.model;

public interface Bank {

    long getId();

    String getName();
}
