/*
 * Deletes a template by id, sending a single POST parameter, templateId; unlike most requests in
 * this package it sends no bankId. parse only runs the reply through ErrorHandler.processErrors
 * and returns null instead of a bundle, so callers get no data on success.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

/**
 * Удаление шаблона.
 */
public class DeleteTemplateRequest extends Request {

	public static final String URL = "json/deleteTemplate";

	public static final Parcelable.Creator<DeleteTemplateRequest> CREATOR = new Parcelable.Creator<DeleteTemplateRequest>() {

		@Override
		public DeleteTemplateRequest createFromParcel(Parcel source) {
			return new DeleteTemplateRequest(source);
		}

		@Override
		public DeleteTemplateRequest[] newArray(int size) {
			return new DeleteTemplateRequest[size];
		}
	};

	/**
	 * Nothing is kept in fields, so there is no writeToParcel override and CREATOR restores only
	 * the base state.
	 */
	public DeleteTemplateRequest(String templateId) {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("templateId", templateId);
	}

	@Override
	public Bundle parse(String responseAsString) throws JSONException, CustomRequestException {
		ErrorHandler.processErrors(responseAsString);
		// The result is null, not an empty Bundle, and any code that reads it must allow for that.
		return null;
	}

	private DeleteTemplateRequest(Parcel source) {
		super(source);
	}

}
