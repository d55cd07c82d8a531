/*
 * Lists notification devices as a header row, push-device rows and, when OTP phones exist, a final
 * SMS row, and turns clicks into Host callbacks. Rows are positional: 0 is the header, the last is
 * the OTP row when hasOtpPhones() holds, and any other position p shows getDevice(p - 1). Each
 * push row stores its device's mdseRef in the tag_device tag, which onClick reads back before
 * calling the Host.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.model.DevicesList;
import ru.taltavia.faktura.multibank.model.NotificationDevice;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class NotificationDevicesAdapter extends RecyclerView.Adapter implements View.OnClickListener {
	private static final int TYPE_TITLE = 0;
	private static final int TYPE_OTP = 1;
	private static final int TYPE_PUSH = 2;

	private DevicesList devicesList;
	private LayoutInflater inflater;
	private Host host;

	public NotificationDevicesAdapter(DevicesList devicesList, Host host) {
		Context context = host.getContext();
		// A null Context leaves inflater null, which makes getItemCount return 0, so no holder is
		// created or bound and inflater is never dereferenced.
		inflater = (context == null) ? null : LayoutInflater.from(context);
		this.devicesList = devicesList;
		this.host = host;
	}

	@Override
	public int getItemCount() {
		// One extra row is added for the header: getSize() of 3 with OTP phones gives rows 0
		// header, 1 and 2 push rows (getDevice(0), getDevice(1)) and 3 the OTP row.
		int count = devicesList.getSize();
		return (inflater != null && count > 0) ? count + 1 : 0;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_TITLE;
		} else {
			if (position == getItemCount() - 1 && devicesList.hasOtpPhones()) {
				return TYPE_OTP;
			} else {
				return TYPE_PUSH;
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case TYPE_TITLE:
				return HeaderHolder.createHolder(inflater, parent);
			case TYPE_OTP:
				// Rows get the row click listener only when devicesList.getSize() exceeds 1;
				// otherwise they get the static item_bg background instead.
				return OtpHolder.createHolder(inflater, parent, this, devicesList.getSize() > 1);
			default:
				return PushHolder.createHolder(inflater, parent, this, devicesList.getSize() > 1);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
		switch (getItemViewType(position)) {
			case TYPE_TITLE: {
				HeaderHolder holder = (HeaderHolder) baseHolder;
				holder.headerName.setText(R.string.connected_devices);
			}
			break;

			case TYPE_OTP: {
				OtpHolder holder = (OtpHolder) baseHolder;
				holder.name.setText(devicesList.getOtpPhonesName());
				// The radio button is shown only when push devices exist, and the OTP row counts
				// as selected exactly when none of them is active.
				if (devicesList.hasDevices()) {
					holder.check.setVisibility(View.VISIBLE);
					holder.check.setChecked(!devicesList.hasActivePushDevices());
				} else {
					holder.check.setVisibility(View.GONE);
				}
				holder.divider.setVisibility((position != getItemCount() - 1) ? View.VISIBLE : View.GONE);
				break;
			}

			case TYPE_PUSH: {
				PushHolder holder = (PushHolder) baseHolder;
				// Shift by one because position 0 is the header; a null device leaves the texts
				// empty, unchecks the radio and shows the delete button.
				NotificationDevice device = devicesList.getDevice(position - 1);

				holder.name.setText(device == null ? null : device.getDeviceName());

				String onDate = (device == null) ? null : device.getPushEnabledDate();
				holder.date.setText(TextUtils.isEmpty(onDate) ? null : inflater.getContext().getString(R.string.notification_connection_date, onDate));

				holder.appName.setText(device == null ? null : device.getName());
				holder.check.setChecked(device != null && device.isActive());
				// Delete is hidden only for an active device when getDevicesSize() exceeds 1; an
				// inactive or null device, or a sole device, keeps it visible.
				holder.deleteBtn.setVisibility(device == null || !device.isActive() || devicesList.getDevicesSize() <= 1 ? View.VISIBLE : View.GONE);
				holder.itemView.setTag(R.id.tag_device, device == null ? null : device.getMdseRef());
				break;
			}
		}
	}

	/**
	 * Walks up the parent chain until it reaches a view whose id equals tag_device or one whose
	 * parent is not a View, then returns that view's tag_device tag.
	 */
	private Object getMdseRefByView(View v) {
		for (; v.getId() != R.id.tag_device && v.getParent() instanceof View; v=(View) v.getParent()) {}
		return v.getTag(R.id.tag_device);
	}

	@Override
	public void onClick(View v) {
		Object mdseRef = getMdseRefByView(v);
		String stringMdseRef = (mdseRef == null) ? null : mdseRef.toString();
		// Clicks on the delete button go to onDeleteDevice; any other click, including one on the
		// whole row, goes to onSelectDevice.
		if (v.getId() != R.id.delete_btn) {
			host.onSelectDevice(stringMdseRef);
		} else {
			host.onDeleteDevice(stringMdseRef);
		}
	}

	private static class HeaderHolder extends RecyclerView.ViewHolder {
		TextView headerName;

		private static HeaderHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
			View v = inflater.inflate(R.layout.header, parent, false);
			return new HeaderHolder(v);
		}

		private HeaderHolder(View itemView) {
			super(itemView);
			headerName = (TextView) itemView.findViewById(R.id.header_name);
		}
	}

	private static class PushHolder extends RecyclerView.ViewHolder {
		RadioButton check;
		TextView name;
		TextView date;
		TextView appName;
		View divider;
		View deleteBtn;

		private static PushHolder createHolder(LayoutInflater inflater, ViewGroup parent, View.OnClickListener listener, boolean isClickable) {
			View v = inflater.inflate(R.layout.select_deivce, parent, false);
			return new PushHolder(v, listener, isClickable);
		}

		private PushHolder(View itemView, View.OnClickListener listener, boolean isClickable) {
			super(itemView);
			check = (RadioButton) itemView.findViewById(R.id.check);
			name = (TextView) itemView.findViewById(R.id.text1);
			date = (TextView) itemView.findViewById(R.id.text2);
			appName = (TextView) itemView.findViewById(R.id.text3);
			divider = itemView.findViewById(R.id.divider);
			deleteBtn = itemView.findViewById(R.id.delete_btn);
			// The delete button always reports clicks, whereas the row itself does so only when
			// isClickable is true.
			deleteBtn.setOnClickListener(listener);
			if (isClickable) {
				itemView.setOnClickListener(listener);
			} else {
				UiUtils.setBackgroundResource(itemView, R.drawable.item_bg);
			}
		}
	}

	private static class OtpHolder extends PushHolder {
		private static OtpHolder createHolder(LayoutInflater inflater, ViewGroup parent, View.OnClickListener listener, boolean isClickable) {
			View v = inflater.inflate(R.layout.select_deivce, parent, false);
			return new OtpHolder(v, listener, isClickable);
		}

		/**
		 * Reuses the push-row layout with the SMS icon and hides the app name, date and delete
		 * button, which the OTP row never fills.
		 */
		private OtpHolder(View itemView, View.OnClickListener listener, boolean isClickable) {
			super(itemView, listener, isClickable);

			((ImageView) itemView.findViewById(R.id.device_type)).setImageResource(R.drawable.ic_sms);
			appName.setVisibility(View.GONE);
			date.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
		}
	}

	public interface Host {
		void onSelectDevice(String mdseRef);

		void onDeleteDevice(String mdseRef);

		Context getContext();
	}
}
