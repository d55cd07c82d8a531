/*
 * Shows the selected bank's push-notification devices and lets the user register this device,
 * switch the active delivery channel or delete a device. onCreateView builds the list only when
 * the bank settings allow push management, then either restores the saved DevicesList or requests
 * it from the server. Each request carries a static listener whose setBundle writes the result
 * into deviceList and calls setData to redraw. Selecting or deleting a device stores its reference
 * in lastMdseRef and opens a confirmation dialog, and onPositiveButtonClicked, matching the
 * dialog's request code, sends the request built from that stored reference.
 */
package ru.taltavia.faktura.multibank.ui.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.datadroid.handler.ErrorHandler;
import ru.taltavia.faktura.multibank.api.datadroid.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.listener.OverContentRequestListener;
import ru.taltavia.faktura.multibank.api.datadroid.request.DeleteDeviceRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.GetNotificationDevices;
import ru.taltavia.faktura.multibank.api.datadroid.request.RegisterPushRequest;
import ru.taltavia.faktura.multibank.api.datadroid.request.SelectChannelRequest;
import ru.taltavia.faktura.multibank.api.fcm.FcmRegisterHelper;
import ru.taltavia.faktura.multibank.datamanager.BanksHelper;
import ru.taltavia.faktura.multibank.model.BankSettings;
import ru.taltavia.faktura.multibank.model.DevicesList;
import ru.taltavia.faktura.multibank.model.NotificationDevice;
import ru.taltavia.faktura.multibank.model.forms.TextboxControl;
import ru.taltavia.faktura.multibank.ui.activity.BaseActivity;
import ru.taltavia.faktura.multibank.ui.adapter.NotificationDevicesAdapter;
import ru.taltavia.faktura.multibank.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.multibank.ui.inner.LastDividerDecoration;
import ru.taltavia.faktura.multibank.ui.view.ViewState;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.UiUtils;
import ru.taltavia.faktura.multibank.util.analytics.Analytics;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

/**
 * Класс отвечающий за фрагмент управления пуш-уведомлениями.
 */
public class NotificationDevicesFragment extends GetPushTokenFragment implements NotificationDevicesAdapter.Host {
	/**
	 * Used as two keys in separate bundles: the boolean fragment argument read by openFromPush,
	 * and the saved-state key for lastMdseRef.
	 */
	private static final String LAST_DSE_REF = "last_dse_ref";
	private static final String DEVICES_LIST_KEY = "devices_list_key";
	/**
	 * Request codes passed to the confirmation dialogs so onPositiveButtonClicked can tell a
	 * channel change from a deletion.
	 */
	private static final int CHANGE_CHANNEL_CODE = 1234;
	private static final int DELETE_CHANNEL_CODE = 4321;
	/**
	 * Null until the list arrives from the server or is restored from saved state; onSelectDevice,
	 * onDeleteDevice and the listeners dereference it without a check.
	 */
	protected DevicesList deviceList;
	private RecyclerView recyclerView;
	private TextboxControl newDeviceName;
	private View newDeviceBlock;
	/**
	 * Reference of the device waiting for confirmation in an open dialog; it is saved with the
	 * instance state so the positive button still sends the right reference after the fragment is
	 * recreated.
	 */
	private String lastMdseRef;

	/**
	 * Pass true when the screen is opened from a push; a successful registration then leaves the
	 * screen instead of redrawing the list.
	 */
	public static NotificationDevicesFragment newInstance(boolean lastDseRef) {
		NotificationDevicesFragment f = new NotificationDevicesFragment();
		Bundle args = new Bundle();
		args.putBoolean(LAST_DSE_REF, lastDseRef);
		f.setArguments(args);
		return f;
	}

	/**
	 * Returns false when no arguments were set.
	 */
	private boolean openFromPush() {
		Bundle bundle = getArguments();
		return bundle != null && bundle.getBoolean(LAST_DSE_REF);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notification_devices, container, false);
		viewState = new ViewState(view, savedInstanceState, true);
		boolean isLiteMode = FakturaApp.isLiteMode();
		viewState.inverseForm(isLiteMode);
		BankSettings selectedBankSettings = BanksHelper.getSelectedBankSettings();
		// When settings are missing or push management is off, only the empty message is shown and
		// recyclerView and newDeviceBlock stay null, so setData must not be reached in that
		// branch.
		if (selectedBankSettings != null && selectedBankSettings.canManagePush()) {
			recyclerView = viewState.getContent().findViewById(R.id.list);
			recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			recyclerView.addItemDecoration(new LastDividerDecoration(getContext()));
			newDeviceBlock = viewState.getContent().findViewById(R.id.new_container);
			newDeviceName = newDeviceBlock.findViewById(R.id.new_device_name);
			// Pre-fills the new device name with the hardware model so the user can register
			// without typing.
			newDeviceName.setValue(Build.MODEL);
			Button button = newDeviceBlock.findViewById(R.id.new_device_btn);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Trimming happens before validation so the value checked is the same one
					// sent.
					newDeviceName.trim();
					if (newDeviceName.validate()) {
						// The push token comes from the GetPushTokenFragment superclass.
						sendRegistrationRequest(newDeviceName.getValue());
					}
				}
			});
			if (isLiteMode) {
				((TextView) view.findViewById(R.id.miss_device_hint)).setTextColor(
						ContextCompat.getColor(getContext(), R.color.toolbar_subtext));
				UiUtils.makeBtnDark(button);
				// Margins are cleared only when the layout params support margins; other params
				// are left untouched.
				if (button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
					marginParams.leftMargin = 0;
					marginParams.rightMargin = 0;
					marginParams.bottomMargin = 0;
				}
			}
			// Reading saved state before the null check lets a recreated screen reuse the list
			// without a new request.
			if (savedInstanceState != null) {
				lastMdseRef = savedInstanceState.getString(LAST_DSE_REF);
				deviceList = savedInstanceState.getParcelable(DEVICES_LIST_KEY);
			}
			if (deviceList == null) {
				sendListRequest();
			} else {
				setData();
			}
		} else {
			viewState.setEmptyShow(R.string.no_devices);
		}
		return view;
	}

	@Override
	public void onSelectDevice(String mdseRef) {
		// && binds tighter than ||, so the dialog opens either when the reference is not in the
		// list but an active push device exists, or when the device is found and inactive. For
		// example, with A active and B inactive, tapping A does nothing and tapping B asks to
		// switch.
		NotificationDevice device = deviceList.getDeviceByRef(mdseRef);
		if (device == null && deviceList.hasActivePushDevices() ||
				(device != null && !device.isActive())) {
			lastMdseRef = mdseRef;
			SimpleDialogFragment.createBuilder(this)
					.setPositiveButtonText(R.string.notification_channel_change_accept)
					.setTargetFragment(this, CHANGE_CHANNEL_CODE)
					.setMessage(R.string.notification_channel_change)
					.show();
		}
	}

	@Override
	public void onDeleteDevice(String mdseRef) {
		this.lastMdseRef = mdseRef;
		String message;
		// With a single device the message warns that it is the only one; deleting the current
		// device adds a further warning below.
		if (deviceList.getDevicesSize() == 1) {
			message = getString(R.string.notification_channel_delete_only_one);
		} else {
			message = getString(R.string.notification_channel_delete);
		}
		NotificationDevice device = deviceList.getDeviceByRef(mdseRef);
		if (device != null && device.isCurrent()) {
			message += "\n\n" + getString(R.string.notification_channel_delete_this_device);
		}
		SimpleDialogFragment.createBuilder(this)
				.setPositiveButtonText(R.string.remove)
				.setTargetFragment(this, DELETE_CHANNEL_CODE)
				.setMessage(message)
				.show();
	}

	@Override
	public boolean onPositiveButtonClicked(int requestCode, Bundle args) {
		switch (requestCode) {
			case CHANGE_CHANNEL_CODE:
				sendRequest(new SelectChannelRequest(lastMdseRef)
						.addListener(new SelectRequestListener(this)));
				return true;
			case DELETE_CHANNEL_CODE:
				sendRequest(new DeleteDeviceRequest(lastMdseRef)
						.addListener(new DeleteRequestListener(this)));
				return true;
			default:
				return super.onPositiveButtonClicked(requestCode, args);
		}
	}

	@Override
	public void setTitle() {
		setTitle(R.string.notifications);
	}

	protected void setData() {
		// The new-device block is shown only when Play Services are available and this device is
		// not yet in the list.
		boolean containNew = FcmRegisterHelper.checkPlayServices(getActivity())
				&& !deviceList.isContainsThisDevice();
		// A fresh adapter is created on every call, so each update redraws the whole list from
		// deviceList.
		recyclerView.setAdapter(new NotificationDevicesAdapter(deviceList, this));
		viewState.setContentShow();
		newDeviceBlock.setVisibility(containNew ? View.VISIBLE : View.GONE);
	}

	/**
	 * Посылает запрос на получение списка устройств.
	 */
	public void sendListRequest() {
		sendRequest(new GetNotificationDevices().addListener(new NotificationRequestListener(this)));
	}

	/**
	 * Посылает запрос на включение и регистрацию канала нотификации.
	 *
	 * @param deviceName название устройства
	 */
	public void sendRegistrationRequest(String deviceName) {
		sendRequest(new RegisterPushRequest(getContext(), deviceName, pushToken)
				.addListener(new RegisterRequestListener(this)));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_question, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.notifications_help) {
			SimpleDialogFragment.createBuilder(getActivity())
					.setMessage(R.string.notifications_help)
					.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(LAST_DSE_REF, lastMdseRef);
		outState.putParcelable(DEVICES_LIST_KEY, deviceList);
	}

	/**
	 * Verification results are handled by the same listener as registration, so both end in the
	 * same success path.
	 */
	@Override
	protected RequestListener getVerifyListener() {
		return new RegisterRequestListener(this);
	}

	@Override
	public boolean showCustomErrorDialog(CustomRequestException e, Request request,
	                                     int listenerType) {
		// A changed device list shows a centered toast and reloads the list; returning true
		// suppresses the default error dialog.
		if (e.getErrorCode() == ErrorHandler.DEVICES_CHANGED) {
			Toast t = Toast.makeText(FakturaApp.getAppContext(), R.string.not_actual_list,
					Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			sendListRequest();
			return true;
		}
		return super.showCustomErrorDialog(e, request, listenerType);
	}

	@Override
	public void onScreenView() {
		Analytics.onScreenView("screen_settings_add_push", null);
	}

	/**
	 * Кастомный {@link RequestListener} для посылки получения списка устройств нотификации.
	 */
	private static class NotificationRequestListener extends
			InsteadOfContentRequestListener<NotificationDevicesFragment> {

		private NotificationRequestListener(NotificationDevicesFragment fragment) {
			super(fragment, null);
		}

		@Override
		public void setBundle(Bundle data) {
			// Replaces the whole list with the one from the response and redraws.
			fragment.deviceList = data.getParcelable("com.ftc.faktura.extra.devicesResponse");
			fragment.setData();
		}
	}

	/**
	 * Кастомный {@link RequestListener} для посылки включения регистрации канала.
	 */
	private static class RegisterRequestListener extends
			GetPushRequestListener<NotificationDevicesFragment> {
		private RegisterRequestListener(NotificationDevicesFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle data) {
			Activity activity = fragment.getActivity();
			BankSettings bankSettings = BanksHelper.getSelectedBankSettings();
			// The selected bank settings are used without a null check, unlike in onCreateView.
			bankSettings.registerForNotifications();
			String name = data.getString("saved_bundle_data");
			Toast.makeText(FakturaApp.getAppContext(),
					fragment.getString(R.string.notifications_success, name),
					Toast.LENGTH_LONG).show();
			// Opened normally, the keyboard is hidden and the list from the response replaces the
			// current one; opened from a push, the screen closes through back navigation, and
			// nothing happens if the fragment is no longer attached to an activity.
			if (!fragment.openFromPush()) {
				UiUtils.hideKeyboard(activity);
				fragment.deviceList =
						data.getParcelable("com.ftc.faktura.extra.devicesResponse");
				fragment.setData();
			} else if (activity != null) {
				activity.onBackPressed();
			}
		}
	}

	/**
	 * Кастомный {@link RequestListener} для посылки нового выбора канала рассылки нотификации.
	 */
	private static class SelectRequestListener extends
			OverContentRequestListener<NotificationDevicesFragment> {

		private SelectRequestListener(NotificationDevicesFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle data) {
			// The response names the newly active device; each device is marked active only if its
			// reference matches, so all others are cleared and a null reference clears every
			// device.
			String mdseRef = data.getString("mdseRef_bundle");
			if (fragment.deviceList.getDevices() != null) {
				for (NotificationDevice device : fragment.deviceList.getDevices()) {
					device.setActive(mdseRef != null && mdseRef.equals(device.getMdseRef()));
				}
			}
			fragment.setData();
		}
	}

	/**
	 * Кастомный {@link RequestListener} для посылки удаления канала рассылки нотификации.
	 */
	private static class DeleteRequestListener extends
			OverContentRequestListener<NotificationDevicesFragment> {

		private DeleteRequestListener(NotificationDevicesFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle data) {
			String mdseRef = data.getString("mdseRef_bundle");
			NotificationDevice device = fragment.deviceList.getDeviceByRef(mdseRef);
			// Deleting the device the app runs on sends the user back to the login screen;
			// otherwise the device is removed from the local list and the list is redrawn, which
			// still happens when the reference is not found.
			if (device != null && device.isCurrent()) {
				PinCodeFragment.resetToLoginFragment((BaseActivity) fragment.getActivity());
			} else {
				if (device != null && fragment.deviceList.getDevices() != null) {
					fragment.deviceList.getDevices().remove(device);
				}
				fragment.setData();
			}
		}
	}
}
