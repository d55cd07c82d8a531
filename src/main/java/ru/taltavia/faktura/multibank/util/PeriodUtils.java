package ru.taltavia.faktura.multibank.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PeriodUtils {

	public static Locale getLocale(Context context) {
		Configuration config = context != null && context.getResources() != null ? context.getResources().getConfiguration() : null;
		if (config == null) {
			// fall back to the default locale if configuration is null
			return Locale.getDefault();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return config.getLocales().get(0);
			} else {
				return config.locale;
			}
		}
	}

	public static String formatMonthAndYear(Context context, Calendar calendar) {
		return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
	}

	public static String formatDayMonthAndYear(Context context, Calendar calendar) {
		return calendar.get(Calendar.DAY_OF_MONTH) + " "
				+ calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, getLocale(context)) + " "
				+ calendar.get(Calendar.YEAR);
	}

	public static String upperCaseFirstLetter(String name) {
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	public static String getNameForPeriod(Context context, boolean showMonthType, Calendar previousStartDate, Calendar previousEndDate) {
		if (!showMonthType && previousEndDate != null && isOneMonth(previousStartDate, previousEndDate)) {
			int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY;
			if (Calendar.getInstance().get(Calendar.YEAR) == previousStartDate.get(Calendar.YEAR))
				flags |= DateUtils.FORMAT_NO_YEAR;
			else
				flags |= DateUtils.FORMAT_SHOW_YEAR;
			return upperCaseFirstLetter(DateUtils.formatDateTime(context, previousStartDate.getTimeInMillis(), flags));
		}
		String periodStartName = showMonthType ? formatMonthAndYear(context, previousStartDate) : formatDayMonthAndYear(context, previousStartDate);
		if (previousEndDate == null)
			return periodStartName;
		String periodEndName = showMonthType ? formatMonthAndYear(context, previousEndDate) : formatDayMonthAndYear(context, previousEndDate);
		if (!periodStartName.equals(periodEndName))
			return periodStartName + " \u2015 " + periodEndName;
		else
			return periodStartName;
	}

	public static boolean isOneMonth(Calendar start, Calendar end) {
		Calendar now = Calendar.getInstance();

		return start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
				&& start.get(Calendar.MONTH) == end.get(Calendar.MONTH)
				&& start.get(Calendar.DAY_OF_MONTH) == 1
				&& (end.get(Calendar.DAY_OF_MONTH) == end.getActualMaximum(Calendar.DAY_OF_MONTH)
				|| (end.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) && end.get(Calendar.YEAR) == now.get(Calendar.YEAR)));
	}

	public static boolean isOneYear(Calendar start, Calendar end) {
		Calendar now = Calendar.getInstance();

		return start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
				&& start.get(Calendar.MONTH) == 0
				&& (end.get(Calendar.MONTH) == end.getActualMaximum(Calendar.MONTH)
				|| (end.get(Calendar.MONTH) == now.get(Calendar.MONTH) && end.get(Calendar.YEAR) == now.get(Calendar.YEAR)))
				&& start.get(Calendar.DAY_OF_MONTH) == 1
				&& (end.get(Calendar.DAY_OF_MONTH) == end.getActualMaximum(Calendar.DAY_OF_MONTH)
				|| (end.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) && end.get(Calendar.YEAR) == now.get(Calendar.YEAR)));
	}

	public static long getDaysDiff(long start, long end) {
		return TimeUnit.DAYS.convert(end - start, TimeUnit.MILLISECONDS);
	}

	public static int getMonthsDiff(Calendar start, Calendar end) {
		return (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
	}

	public static int getDiffYears(Calendar start, Calendar end) {
		return end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
	}

}
