package ru.taltavia.faktura.multibank.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.taltavia.faktura.multibank.R;

public class TimeUtils {

	public static final long ONE_SECOND_IN_NANOSECOND = 1000000000L;
	public static final long ONE_HOUR = 1000L * 60 * 60;
	public static final long ONE_DAY = ONE_HOUR * 24;
	/**
	 * Month names follow the default locale captured when the class loads.
	 */
	private static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("d MMMM", Locale.getDefault());
	private static final SimpleDateFormat COURSES_DATE_FORMAT = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
	private static final SimpleDateFormat VIEW_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
	private static final SimpleDateFormat TEST_DATE_TIME_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
	private static final SimpleDateFormat RSS_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	/**
	 * Server dates arrive with a two-digit year, and SimpleDateFormat places it within a window
	 * around the current date. Output uses the four-digit form below.
	 */
	private static final SimpleDateFormat SERVER_IN_DATE_FORMAT = new SimpleDateFormat("dd.MM.yy", Locale.ENGLISH);
	private static final SimpleDateFormat SERVER_OUT_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

	public static boolean checkNeedRequest(@NonNull String presName, long period) {
		SharedPreferences prefs = FakturaApp.getPrefs();
		if (prefs.contains(presName)) {
			long lastLoading = prefs.getLong(presName, 0);
			// Stale when the stored timestamp is older than period milliseconds before now. A
			// missing key always means a request is needed.
			return lastLoading < System.currentTimeMillis() - period;
		}
		return true;
	}

	/**
	 * Prepends day 15 to a Gis date.
	 * 01.13 => 15.01.13
	 */
	public static String formatGisDate(String date) {
		if (TextUtils.isEmpty(date)) {
			return null;
		}
		return "15." + date;
	}

	public static String getRssDate(String d) {
		Date date = null;
		try {
			date = RSS_DATE_FORMAT.parse(d);
		} catch (ParseException e) {
			FakturaApp.crashlytics.recordException(e);
		}
		// A parse failure leaves date null, so the result is an empty string rather than an error.
		return formatDate(date);
	}

	public static String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		return VIEW_DATE_FORMAT.format(date);
	}

	public static String formatUserDate(Date date) {
		if (date == null) {
			return "";
		}
		return COURSES_DATE_FORMAT.format(date);
	}

	public static String formatServerDate(Date date) {
		if (date == null) {
			return "";
		}
		return SERVER_OUT_DATE_FORMAT.format(date);
	}

	public static String formatTestTime(Date date) {
		if (date == null) {
			return "";
		}
		return TEST_DATE_TIME_FORMAT.format(date);
	}

	public static Date parseDateFromServer(String date) {
		try {
			return SERVER_IN_DATE_FORMAT.parse(date);
		} catch (ParseException e) {
			FakturaApp.crashlytics.recordException(e);
			e.printStackTrace();
			return null;
		}
	}

	public static String formatTime(Date date) {
		if (date == null) {
			return "";
		}
		return TIME_FORMAT.format(date);
	}

	/**
	 * Format date relative to the current date.
	 * @param date in format "dd.MM.yy". Example: 19.01.12
	 * @return string in format: "Сегодня", "Вчера", "13 ноября" or "14 июня 2012"
	 */
	public static String formatHistoryDate(String date, Context context) {
		// Null or empty input is returned unchanged, and so is an unparsable date.
		if (TextUtils.isEmpty(date))
			return date;

		Date parsedDate = parseDateFromServer(date);
		if (parsedDate == null) {
			return date;
		}
		Calendar parsedCalendar = Calendar.getInstance();
		parsedCalendar.setTime(parsedDate);

		Calendar currentCalendar = Calendar.getInstance();
		// Both year and day of year must match, because a day-of-year value repeats every year.
		if (currentCalendar.get(Calendar.YEAR) == parsedCalendar.get(Calendar.YEAR)
				&& currentCalendar.get(Calendar.DAY_OF_YEAR) == parsedCalendar.get(Calendar.DAY_OF_YEAR)) {
			return context.getString(R.string.today_str);
		} else if (isYesterday(parsedCalendar)) {
			return context.getString(R.string.yesterday_str);
		} else if (currentCalendar.get(Calendar.YEAR) == parsedCalendar.get(Calendar.YEAR)) {
			return SHORT_DATE_FORMAT.format(parsedDate);
		} else {
			return COURSES_DATE_FORMAT.format(parsedDate);
		}
	}

	/**
	 * Format date relative to the current date.
	 * @param date in format "dd.MM.yy". Example: 19.01.12
	 * @return string in format: "Сегодня", "Завтра", "13 ноября" или "14 июня 2012"
	 */
	public static String formatFutureDate(String date, Context context) {
        // Unlike the history variant, null or empty input gives an empty string.
        if (TextUtils.isEmpty(date))
            return "";

		Date parsedDate = parseDateFromServer(date);
        if (parsedDate == null) {
            return date;
        }

		return formatFutureDate(parsedDate, context);
	}

	public static String formatFutureDate(Date parsedDate, Context context) {
		Calendar parsedCalendar = Calendar.getInstance();
		parsedCalendar.setTime(parsedDate);

		Calendar currentCalendar = Calendar.getInstance();
		if (currentCalendar.get(Calendar.YEAR) == parsedCalendar.get(Calendar.YEAR)
				&& currentCalendar.get(Calendar.DAY_OF_YEAR) == parsedCalendar.get(Calendar.DAY_OF_YEAR)) {
			return context.getString(R.string.today_str_small);
		} else if (isTomorrow(parsedCalendar)) {
			return context.getString(R.string.tomorrow_str);
		} else if (currentCalendar.get(Calendar.YEAR) == parsedCalendar.get(Calendar.YEAR)) {
			return SHORT_DATE_FORMAT.format(parsedDate);
		} else {
			return COURSES_DATE_FORMAT.format(parsedDate);
		}
	}

	/**
	 * @return True if given calendar is for tomorrow's date. The hours, minutes... are ignored in both.
	 */
	private static boolean isTomorrow(Calendar cal) {
		Calendar tomorrow = Calendar.getInstance();
		// Adding to DAY_OF_YEAR rolls the year over, so 31 Dec becomes 1 Jan of the next year.
		// That is why the year is compared too.
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		return (tomorrow.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
				&& tomorrow.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * @return True if given calendar is for yesterday's date. The hours, minutes... are ignored in both.
	 */
	private static boolean isYesterday(Calendar cal) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return (yesterday.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 *
	 * @return true, if date parameters is same day or both date empty or null.
	 */
	public static boolean isSameDay(String date1, String date2) {
		String str1 = substringDate(date1);
		String str2 = substringDate(date2);
		// substringDate turns null and empty input into "", so two missing dates compare as equal.
		if (str1 != null) {
			return str1.equalsIgnoreCase(str2);
		} else {
			return str2 == null;
		}
	}

	public static String substringDate(String str) {
		if (str != null && str.length() > 0) {
			// The time part after the last space is dropped, so "19.01.12 10:30" becomes
			// "19.01.12".
			int index = str.lastIndexOf(" ");
			if (index != -1) {
				str = str.substring(0, index);
			}
			return str;
		} else {
			return "";
		}
	}

	/**
	 *
	 * @return part of the string starting from its last space, the whole string if there is no space,
	 * or empty string if param is empty
	 */
	public static String substringTime(String str) {
		if (str != null && str.length() > 0) {
			int index = str.lastIndexOf(" ");
			if (index != -1) {
				str = str.substring(index);
			}
			return str;
		} else {
			return "";
		}
	}

	/**
	 * @param str1 the first date to be compared
	 * @param str2 the second date to be compared
	 * @return zero if date1 is equal to date2,
	 * a negative value if date1 is less than date2,
	 * a positive value if date1 is greater than date2.
	 */
	public static int compare(String str1, String str2) {
		Date date1 = parseDateFromServer(str1);
		Date date2 = parseDateFromServer(str2);

		if (date1 != null && date2 != null) {
			return date1.compareTo(date2);
		} else {
			// If either side fails to parse, the pair counts as equal.
			return 0;
		}
	}

	/**
	 * @param calendar date to format. If year is the current year than user get date without year
	 * @return month name and year
	 */
	@SuppressLint("WrongConstant")
	public static String formatMonthAndYear(Context context, Calendar calendar) {
		int year = Calendar.getInstance().get(Calendar.YEAR);

		long timeInMillis = calendar.getTimeInMillis();
		// The year is omitted only for dates in the current year.
		final int flags = year == calendar.get(Calendar.YEAR)
				? DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
				: DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;

		String res = DateUtils.formatDateTime(context, timeInMillis, flags);
		// Upper-cases the first character so the label starts with a capital letter.
		return Character.toUpperCase(res.charAt(0)) + res.substring(1);
	}

	/**
	 * @param calendar date to format
	 * @return year
	 */
	public static String formatYear(Context context, Calendar calendar) {
		long timeInMillis = calendar.getTimeInMillis();
		final int flags = DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
		String res = DateUtils.formatDateTime(context, timeInMillis, flags);
		// Keeps the text from the first space on, including that space. Output without a space
		// after the first character is returned whole.
		int index = res.indexOf(" ");

		if (index > 0) {
			res = res.substring(index);
		}
		return res;
	}

	/**
	 * @return true if current month and year equals to whose in calendar.
	 */
	public static boolean isCurrentMonth(Calendar calendar){
		Calendar cal = Calendar.getInstance();
		return (calendar.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
				&& calendar.get(Calendar.YEAR) == cal.get(Calendar.YEAR));
	}

	/**
	 * @param time integer in milliseconds
	 * @return string in format "$minutes min $seconds sec"
	 */
	public static String getMinSecTime(Context context, int time) {
		// Any time of 1000 ms or less, including zero and negatives, is shown as 1 second. For
		// example, 125000 ms becomes 125 s, shown as "2 min 5 sec".
		int secTime = time > 1000 ? time/1000 : 1;
		if(secTime == -1) {
			return "";
		} else {
			if (secTime < 60) {
				return secTime + " " + context.getString(R.string.time_sec);
			} else {
				int minutes = secTime / 60;
				int seconds = secTime % 60;
				return minutes + " " + context.getString(R.string.time_min) + " " + seconds + " " + context.getString(R.string.time_sec);
			}
		}
	}

	/**
	 * @param date format "dd.MM.yy". Example: 19.01.12 Time always be 00:00
	 * @return milliseconds from 01.01.1970
	 */
	public static Long getMilSecDate(String date) {
		// Empty or unparsable input gives 0.
		if(date.isEmpty()) {
			return 0L;
		}
		Date parsedDate = parseDateFromServer(date);
		if (parsedDate == null) {
			return 0L;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(parsedDate);
		// The parse sets no time fields, so this is local midnight of that day.
		return calendar.getTimeInMillis();
	}

	/**
	 * @return difference between user and UTC time zone in minutes.
	 */
	public static long getDifferenceTimeZoneWithUtc(){
		Calendar utcCalendar = Calendar.getInstance();
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		utcCalendar.setTimeZone(timeZone);
		Calendar calendar = Calendar.getInstance();
		long timeInMillis = calendar.getTimeInMillis();
		// The local calendar is given the current UTC wall-clock fields, so the gap between the
		// real instant and that shifted instant is the zone offset. At 12:00 local in UTC+3 (09:00
		// UTC), the calendar moves to 09:00 local, and the result is 180 minutes. Zones east of
		// UTC give positive values. Seconds and milliseconds are left untouched by set, so only
		// whole minutes differ.
		calendar.set(utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH), utcCalendar.get(Calendar.DAY_OF_MONTH),
				utcCalendar.get(Calendar.HOUR_OF_DAY), utcCalendar.get(Calendar.MINUTE));
		return  (timeInMillis - calendar.getTimeInMillis()) / (60 * 1000);
	}
}
