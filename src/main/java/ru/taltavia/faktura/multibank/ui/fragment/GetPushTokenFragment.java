/*
 * Abstract base for screens that carry a push token. The token survives recreation under the
 * "pushId" state key. After a connection error, GetPushRequestListener copies it back from the
 * request's "pushId" parameter. Subclasses supply viewState.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.os.Bundle;

import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.ui.view.ViewStateInterface;
import ru.taltavia.faktura.network.request.Request;

public abstract class GetPushTokenFragment extends DataDroidFragment {

	protected ViewState viewState;
	protected String pushToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Restores the token saved by onSaveInstanceState. On a fresh start it stays null until a
        // subclass sets it.
        if (savedInstanceState != null) {
            pushToken = savedInstanceState.getString("pushId");
        }
	}

	@Override
	public ViewStateInterface getViewState() {
		return viewState;
	}

	protected static abstract class GetPushRequestListener<Fragment extends GetPushTokenFragment>
			extends OverContentRequestListener<Fragment> {

		GetPushRequestListener(Fragment fragment) {
			super(fragment);
		}

		@Override
		public void onRequestConnectionError(Request request, String message) {
			super.onRequestConnectionError(request, message);
			// Takes the token from the failed request, so the fragment keeps the value it sent
			// even though no response arrived.
			fragment.pushToken = request.getParameterValue("pushId");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pushId", pushToken);
	}
}
