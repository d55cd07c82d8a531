/*
 * Binds InputPoint data into two kinds of views: recycled poi_item rows for a list, and a detail
 * popup filled by the static setValues. Both paths share setAddress, which writes the distance and
 * address text and wires or hides the route button. setValues also loads the point's work
 * schedule, reading it from the local db on first use and storing it back on the point. It then
 * builds a week table with today highlighted, and for type 1 points it lists services and
 * currencies decoded from single-letter flags. ExpandViewListener is one shared click handler that
 * shows or hides the week panel.
 */
package ru.taltavia.faktura.multibank.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.taltavia.faktura.multibank.R;
import ru.taltavia.faktura.multibank.api.db.LocationDbHelper;
import ru.taltavia.faktura.multibank.map.InputPoint;
import ru.taltavia.faktura.multibank.map.WorkTime;
import ru.taltavia.faktura.multibank.ui.animation.AnimUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;
import ru.taltavia.faktura.multibank.util.UiUtils;

public class MapListAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	protected List<InputPoint> points;

	public MapListAdapter(Context context, List<InputPoint> points) {
		// With a null context both fields stay null, so getCount reports an empty list.
		if (context == null) return;
		inflater = LayoutInflater.from(context);
		this.points = points;
	}

	@Override
	public int getCount() {
		return points == null ? 0 : points.size();
	}

	@Override
	public Object getItem(int position) {
		// getView casts this result to InputPoint, so the list must hold only points.
		return points.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		InputPoint p = (InputPoint) getItem(position);
		// A recycled row keeps its ViewHolder in the tag, which avoids repeated findViewById
		// lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.poi_item, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(p.getName());
		// Passing no listener hides the route button in rows, and a true result means a distance
		// was shown, so the distance icon is shown too.
		boolean showPic = setAddress(holder.distance, p, holder.routeTo, null);
		if (showPic) {
			holder.distanceImg.setVisibility(View.VISIBLE);
		} else {
			holder.distanceImg.setVisibility(View.GONE);
		}
		// Both branches set visibility explicitly because a recycled row may come from a point of
		// the other type.
		if (p.getType() == 0) {
			holder.info.setVisibility(View.VISIBLE);
			holder.discountValue.setVisibility(View.VISIBLE);
			holder.info.setText(p.getInfo());
			holder.discountValue.setText(p.getDiscount());
		} else {
			holder.info.setVisibility(View.GONE);
			holder.discountValue.setVisibility(View.GONE);
		}
		return convertView;
	}

	public static void setValues(InputPoint p, View popup, boolean showMoreInfo, View.OnClickListener listener) {
		final Context context = popup.getContext();
		final TextView title = (TextView) popup.findViewById(R.id.title);
		title.setText(p.getName());
		// showMoreInfo widens the title, distance and info limits to 5 lines.
		title.setMaxLines(showMoreInfo ? 5 : 2);
		final TextView distance = (TextView) popup.findViewById(R.id.distance);
		distance.setMaxLines(showMoreInfo ? 5 : 2);
		boolean showPic = setAddress(distance, p, popup.findViewById(R.id.route_to), listener);
		if (!showPic) popup.findViewById(R.id.distance_img).setVisibility(View.GONE);

		final View info = popup.findViewById(R.id.info);
		View discount = popup.findViewById(R.id.discount_value);
		if (p.getType() == 0) {
			((TextView) info).setText(p.getInfo());
			((TextView) info).setMaxLines(showMoreInfo ? 5 : 1);
			((TextView) discount).setText(p.getDiscount());
		} else {
			info.setVisibility(View.GONE);
			discount.setVisibility(View.GONE);
		}

		WorkTime workTime;
		// The schedule is read from the db only once and is then kept on the point for later
		// popups.
		if (p.isWorkTimeLoaded()) {
			workTime = p.getWorkTime();
		} else {
			// not loaded yet: read from the local db and cache on the point
			workTime = WorkTime.parse(LocationDbHelper.getWorkTime(p.getId()));
			p.setWorkTime(workTime);
		}
		// Without a schedule the work section keeps whatever visibility the popup layout gives it.
		if (workTime != null) {
			View workDescription = popup.findViewById(R.id.work_description);
			workDescription.setVisibility(View.VISIBLE);
			TextView text = (TextView) workDescription.findViewById(R.id.value);
			ImageView status = (ImageView) workDescription.findViewById(R.id.current_work_status);
			if (workTime.isWorkAroundTheClock()) {
				text.setText(R.string.around_the_clock);
				status.setColorFilter(ContextCompat.getColor(context, R.color.green), PorterDuff.Mode.SRC_IN);
			} else {
				// getToday indexes into the day schedules, and a null entry means the point is
				// closed that day, so the not_work string is shown.
				int todayIndex = workTime.getToday();
				WorkTime.DaySchedule today = workTime.getDaySchedules()[todayIndex];
				text.setText(context.getString(R.string.today_work_time,
						today == null ? context.getString(R.string.not_work) : today.createWorkText()));
				// The status icon is tinted green when the point is open at the current moment,
				// and with the operation_discard color otherwise.
				boolean isWork = workTime.isWork(Calendar.getInstance());
				status.setColorFilter(ContextCompat.getColor(context,
						isWork ? R.color.green : R.color.operation_discard), PorterDuff.Mode.SRC_IN);
				ViewGroup week = (ViewGroup) popup.findViewById(R.id.week);
				WorkTime.DaySchedule[] all = workTime.getDaySchedules();
				// Week rows are matched to day schedules by index, and child 1 of each row holds
				// the first period. For example, a day with three periods puts the first in child
				// 1 and appends two inflated work_period views.
				for (int i = 0; i < all.length; i++) {
					ViewGroup group = (ViewGroup) week.getChildAt(i);
					TextView periods = (TextView) group.getChildAt(1);
					WorkTime.DaySchedule day = all[i];
					if (day == null) periods.setText("x");
					else {
						ArrayList<WorkTime.Period> periodsList = day.getPeriods();
						for (int j = 0; j < periodsList.size(); j++) {
							WorkTime.Period period = periodsList.get(j);
							if (j == 0) periods.setText(period.toPeriod());
							else {
								TextView periodText = (TextView) LayoutInflater.from(context)
										.inflate(R.layout.work_period, group, false);
								periodText.setText(period.toPeriod());
								group.addView(periodText);
								// Added period views on today's row must be whitened here, because
								// the loop below only colors the first one.
								if (i == todayIndex) periodText.setTextColor(Color.WHITE);
							}
						}
					}
					// Today's row gets white text and a green or red background that follows the
					// open-now result.
					if (i == todayIndex) {
						((TextView) group.findViewById(R.id.name)).setTextColor(Color.WHITE);
						periods.setTextColor(Color.WHITE);
						UiUtils.setBackgroundResource(group, isWork ? R.drawable.green_rectangle : R.drawable.red_rectangle);
					}
				}
				popup.findViewById(R.id.expand).setVisibility(View.VISIBLE);
				// The expand arrow and the click toggle appear only for a per-day schedule, not
				// for around-the-clock work.
				workDescription.setOnClickListener(ExpandViewListener.getInstance());
			}
		}
		// Services and currencies are only shown for type 1 points.
		if (p.getType() != 1) return;
		String info2 = p.getInfo();
		if (!TextUtils.isEmpty(info2)) {
			// Each letter in the info string acts as a flag: "h" and "u" each add one service
			// string, and other letters are ignored.
			info2 = StringUtils.join(info2.contains("h") ? context.getString(R.string.atm_services_h) : "",
					info2.contains("u") ? context.getString(R.string.atm_services_u) : "");
			if (!TextUtils.isEmpty(info2)) {
				popup.findViewById(R.id.services_title).setVisibility(View.VISIBLE);
				popup.findViewById(R.id.detail_services).setVisibility(View.VISIBLE);
				TextView detailServices = (TextView) popup.findViewById(R.id.detail_services);
				detailServices.setText(info2);
			}
		}
		String currency = p.getDiscount();
		if (!TextUtils.isEmpty(currency)) {
			// Discount letters map to currency codes, with an empty string passed for each absent
			// letter. For example, "RE" supplies RUB and EUR.
			currency = StringUtils.unite(", ", currency.contains("R") ? "RUB" : "",
					currency.contains("U") ? "USD" : "", currency.contains("E") ? "EUR" : "");
			// If no known letter matched, the services or currency section stays hidden.
			if (!TextUtils.isEmpty(currency)) {
				popup.findViewById(R.id.curr_title).setVisibility(View.VISIBLE);
				popup.findViewById(R.id.detail_curr).setVisibility(View.VISIBLE);
				TextView detailCurrency = (TextView) popup.findViewById(R.id.detail_curr);
				detailCurrency.setText(currency);
			}
		}
	}

	/**
	 * Returns true only when the distance is known, and callers use this to show the distance
	 * icon.
	 */
	private static boolean setAddress(TextView distance, InputPoint p, View routeTo, View.OnClickListener listener) {
		if (listener != null) {
			// Storing the point as the tag lets the shared listener tell which point was tapped.
			routeTo.setTag(p);
			routeTo.setOnClickListener(listener);
		} else {
			routeTo.setVisibility(View.GONE);
		}
		// A negative distance means it is unknown, so only the address is shown.
		if (p.getDistance() >= 0) {
			String dist = StringUtils.formatDist(distance.getContext(), p.getDistance());
			distance.setText(dist + " " + p.getAddress(), TextView.BufferType.SPANNABLE);
			((Spannable) distance.getText()).setSpan(new ForegroundColorSpan(UiUtils.ACCENT_COLOR),
					0, dist.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return true;
		} else {
			distance.setText(p.getAddress());
			return false;
		}
	}

	/**
	 * Holds the row's subviews so a recycled row needs no new lookups.
	 */
	protected static class ViewHolder {
		TextView title;
		TextView distance;
		View distanceImg;
		View routeTo;
		TextView info;
		TextView discountValue;

		ViewHolder(View v) {
			title = (TextView) v.findViewById(R.id.title);
			distance = (TextView) v.findViewById(R.id.distance);
			distanceImg = v.findViewById(R.id.distance_img);
			routeTo = v.findViewById(R.id.route_to);
			info = (TextView) v.findViewById(R.id.info);
			discountValue = (TextView) v.findViewById(R.id.discount_value);
		}
	}

	protected static class ExpandViewListener implements View.OnClickListener {
		/**
		 * A single instance is shared by every popup.
		 */
		protected static ExpandViewListener instance;

		public static ExpandViewListener getInstance() {
			if (instance == null) instance = new ExpandViewListener();
			return instance;
		}

		@Override
		public void onClick(View v) {
			// v is the work_description view, and the week panel and expand arrow are looked up
			// inside it. The rotation flag is true when the panel is about to open.
			View weekPanel = v.findViewById(R.id.week);
			AnimUtils.rotate(v.findViewById(R.id.expand), weekPanel.getVisibility() == View.GONE,
					AnimUtils.SHORT_DURATION);
			weekPanel.setVisibility(weekPanel.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		}
	}
}
