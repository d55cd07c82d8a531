/*
 * Checked exception carrying a message only, with no cause.
 */
package ru.taltavia.faktura.multibank.datamanager;

public class NoValidFormException extends Exception {

	public NoValidFormException(String message) {
			super(message);
		}
}
