/*
 * Base for requests whose body is JSON: alongside the ordinary parameter list, it holds a Gson
 * JsonObject, requestObject, that subclasses fill in. Parameter lookup, copying, equality, string
 * output and parceling are all extended to cover requestObject, and isContentTypeJson reports
 * true. requestObject travels through a Parcel as a JSON string written after the superclass
 * fields, so the Parcel constructor must read it in the same order.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Parameter;

public abstract class JsonRequest extends Request {

	public interface Value {
		Object getElement();

		Type getTypeElement();
	}

	/**
	 * Created on demand in both constructors and in writeToParcel, so it is non-null wherever this
	 * class uses it.
	 */
	protected Gson gson;
	protected JsonObject requestObject;

	protected JsonRequest(String url, NetworkConnection.Method method) {
		super(url, method);
		if (gson == null)
			gson = new Gson();
	}

	@Override
	public String getParameterValue(String name) {
		// requestObject must already be set, since get is called on it directly. Primitive values
		// in it take precedence over same-named plain parameters, while objects, arrays, JSON null
		// and missing names fall back to the superclass.
		JsonElement element = requestObject.get(name);
		if (element instanceof JsonPrimitive)
			return element.getAsString();
		else
			return super.getParameterValue(name);
	}

	@Override
	public void setParametersFromNewRequest(ru.taltavia.faktura.network.request.Request request) {
		super.setParametersFromNewRequest(request);
		if (request instanceof JsonRequest) {
			// The other request's JsonObject is shared by reference, not copied, so later changes
			// to it show up in both requests.
			requestObject = ((JsonRequest) request).requestObject;
		}
	}

	@Override
	protected boolean equalsParameters(ru.taltavia.faktura.network.request.Request another) {
		boolean jsonObjectsAreEquals = false;
		if (another instanceof JsonRequest) {
			JsonObject anotherJsonObject = ((JsonRequest) another).requestObject;
			// Two null objects count as equal, and the requests are equal only when both
			// requestObject and the plain parameters match.
			jsonObjectsAreEquals = anotherJsonObject == requestObject ||
					requestObject != null && requestObject.equals(anotherJsonObject);
		}
		return jsonObjectsAreEquals && super.equalsParameters(another);
	}

	@Override
	public String parametersToString() {
		// Produces an object whose "info" member holds each plain parameter by name and whose
		// "requestObject" member holds the JSON body. addProperty replaces an existing name, so
		// for a repeated parameter name the last value wins.
		JsonObject info = new JsonObject();
		String name;
		for (Parameter parameter : parameters) {
			name = parameter.getName();
			info.addProperty(name, parameter.getValue());
		}

		JsonObject o = new JsonObject();
		o.add("info", info);
		o.add("requestObject", requestObject);
		return o.toString();
	}

	@Override
	public boolean hasParameters() {
		return super.hasParameters() || requestObject != null;
	}

	protected JsonRequest(Parcel in) {
		super(in);
		if (gson == null)
			gson = new Gson();
		// Reads the string that writeToParcel writes last, after the superclass fields.
		requestObject = gson.fromJson(in.readString(), JsonObject.class);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		if (gson == null)
			gson = new Gson();
		out.writeString(gson.toJson(requestObject));
	}

	@Override
	public boolean isContentTypeJson() {
		return true;
	}
}
