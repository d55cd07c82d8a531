/*
 * Contract for payment requests that act as ErrorHandler.VerifyCodeListener and accept a
 * commission type and transfer flags from the caller.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;

public interface IPayRequest extends ErrorHandler.VerifyCodeListener {
	void setCommissionType(String commissionType);

	void setParams(String transferType, boolean svifFlag, boolean addToAddressBook, boolean save);
}
