/*
 * Fetches the user's payment templates and also carries the broadcast wiring that tells screens to
 * reload, delete or redraw templates. The request always asks for type ALL, and parse turns the
 * "templates" array into an ArrayList of Template stored under BUNDLE_EXTRA_TEMPLATE_RESPONSE.
 * getUpdateFilter lists the three action strings that UpdateReceiver switches on. A host registers
 * an UpdateReceiver with that filter, and each matching broadcast is turned into one of the three
 * TemplateHost callbacks.
 */
package ru.taltavia.faktura.multibank.api.datadroid.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.model.Template;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;

public class GetTemplatesRequest extends Request {

	public static final String BUNDLE_EXTRA_TEMPLATE_RESPONSE = "com.ftc.faktura.extra.TemplateResponse";

	public static final String URL = "json/templatesList";

	public static final String GET_NEW_TEMPLATES = "get_new_temp";
	public static final String DELETE_TEMPLATE = "del_temp";
	public static final String UPDATE_TEMPLATES = "upd_ts";

	public static final String ALL = "ALL";

	public GetTemplatesRequest() {
		super(URL, NetworkConnection.Method.POST);
		appendParameter("type", ALL);
	}

	@Override
	public Bundle parse(final String jsonString) throws JSONException, CustomRequestException {
		final JSONObject jo = ErrorHandler.processErrors(jsonString);

		// A null object or a missing "templates" key gives n of 0, so the Bundle then holds an
		// empty list rather than null.
		final JSONArray arr = (jo == null) ? null : jo.optJSONArray("templates");
		final int n = (arr == null) ? 0 : arr.length();
		final ArrayList<Template> list = new ArrayList<>(n);
		if (n > 0) {
			Template temp;
			for (int i = 0; i < n; i++) {
				temp = Template.parse(arr.optJSONObject(i));
				// Entries for which Template.parse returns null are skipped, so the list can be
				// shorter than the array; for example, 5 entries with one such entry give 4
				// templates.
				if (temp != null) {
					list.add(temp);
				}
			}
		}

		Bundle result = new Bundle();
		result.putParcelableArrayList(BUNDLE_EXTRA_TEMPLATE_RESPONSE, list);
		return result;
	}

	private GetTemplatesRequest(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<GetTemplatesRequest> CREATOR = new Parcelable.Creator<GetTemplatesRequest>() {
		public GetTemplatesRequest createFromParcel(Parcel in) {
			return new GetTemplatesRequest(in);
		}

		public GetTemplatesRequest[] newArray(int size) {
			return new GetTemplatesRequest[size];
		}
	};

	/**
	 * Lists exactly the three actions that UpdateReceiver handles, so an action added to one must
	 * also be added to the other.
	 */
	public static IntentFilter getUpdateFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(GET_NEW_TEMPLATES);
		filter.addAction(DELETE_TEMPLATE);
		filter.addAction(UPDATE_TEMPLATES);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	public static class UpdateReceiver<T extends TemplateHost> extends BroadcastReceiver {

		private T host;

		public UpdateReceiver(T host) {
			this.host = host;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Intents with no action are ignored, and actions other than the three constants fall
			// through the switch with no effect.
			if (TextUtils.isEmpty(action))
				return;
			switch (action) {
			case GET_NEW_TEMPLATES:
				host.requestTemplates();
				break;
			case DELETE_TEMPLATE:
				// A DELETE_TEMPLATE broadcast must carry the Template to remove as a parcelable
				// extra under that same DELETE_TEMPLATE key; if the extra is absent,
				// getParcelableExtra yields null and the host receives null.
				host.deleteTemplate((Template) intent.getParcelableExtra(DELETE_TEMPLATE));
				break;
			case UPDATE_TEMPLATES:
				host.notifyTemplateDataSetChanged();
				break;
			}
		}
	}

	public interface TemplateHost {
		void requestTemplates();
		void deleteTemplate(Template template);
		void notifyTemplateDataSetChanged();
	}
}
