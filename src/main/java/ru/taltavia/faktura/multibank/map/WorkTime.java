/*
 * Parses a branch or ATM working schedule from JSON into a tree of week, day, period and time
 * objects. It answers whether the place is open at a given moment, on weekends, or around the
 * clock. parse builds a WeekSchedule of seven DaySchedule slots indexed Monday=0 to Sunday=6, and
 * each slot holds Period ranges bounded by two Time values; a null slot means closed that day. An
 * optional GMT offset becomes a fixed TimeZone that isWork and getToday apply before reading
 * calendar fields. Every class is Parcelable, and each writeToParcel writes fields in the same
 * order its Parcel constructor reads them.
 */
package ru.taltavia.faktura.multibank.map;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.util.FakturaApp;
import ru.taltavia.faktura.multibank.util.NumberUtils;
import ru.taltavia.faktura.multibank.util.StringUtils;

/**
 * Данные о рабочем времени
 */
public class WorkTime implements Parcelable {

    /**
     * Fixed-offset zone built from "GMT_offset". It is null when the key is missing or unparsable,
     * in which case calendars keep their own zone.
     */
    private TimeZone timeZone;
    /**
     * Never null on an object produced by parse, because parse returns null rather than build an
     * object without a schedule.
     */
    private WeekSchedule weekSchedule;

    /**
     * Создает объект из строки в формате JSON
     *
     * @param jsonString Строка в формате JSON
     * @return Новый объект или null, если строка имеет неверный формат
     */
    public static WorkTime parse(String jsonString) {
    	// Each failure path returns null rather than throwing: empty input, malformed JSON (which
    	// is also recorded to crashlytics), or no "week_schedule" with at least one working day.
    	if (TextUtils.isEmpty(jsonString)) {
    		return null;
    	}
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(jsonString);
        } catch (JSONException e) {
            FakturaApp.crashlytics.recordException(e);
			e.printStackTrace();
		}
    	if (jObj == null) {
    		return null;
    	}
    	WeekSchedule weekSchedule = WeekSchedule.parse(jObj.optJSONObject("week_schedule"));
    	if (weekSchedule == null) {
    		return null;
    	}
    	WorkTime res = new WorkTime();
    	res.weekSchedule = weekSchedule;
    	// The offset uses the same "HH:MM" format as period times, so "03:00" becomes
    	// (3*60+0)*60000 = 10,800,000 ms. A string such as "-03:00" yields a negative hour, which
    	// Time.valueOf rejects, so no zone is set.
    	Time gmtOffset = Time.valueOf(JsonParser.getNullableString(jObj, "GMT_offset"));
    	if (gmtOffset != null) {
    		res.timeZone = new SimpleTimeZone(gmtOffset.toMs(), "q");
    	}
    	return res;
    }
	
	/**
	 * Определяет, работает ли банкомат/отделение в заданный момент
	 *
	 * @param currentTime Текущее время и дата
	 * @return
	 */
	public boolean isWork(Calendar currentTime) {
		if (timeZone != null) {
			// This changes the zone of the caller's Calendar, so HOUR_OF_DAY and DAY_OF_WEEK are
			// read in branch-local time, and the caller's Calendar keeps that zone afterwards.
			currentTime.setTimeZone(timeZone);
		}
		// The calendar's day constant is mapped to a Monday-based index. A null slot means the day
		// has no working periods, so the result is false.
		DaySchedule ds = weekSchedule.daySchedules[getDayInWeek(currentTime.get(Calendar.DAY_OF_WEEK))];
		return (ds != null) ? ds.isWork(currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE)) : false;
	}
	
	/**
	 * Определяет, работает ли банкомат/отделение в ближайшие выходные
	 *
	 * @return true, если работает в субботу или воскресенье
	 */
	public boolean isWorkOnWeekend() {
		// Indices 5 and 6 are Saturday and Sunday in the Monday-first layout filled by
		// WeekSchedule.parse.
		return weekSchedule.daySchedules[5] != null || weekSchedule.daySchedules[6] != null;
	}
	
	/**
	 * Определяет, работает ли банкомат/отделение в сутки
	 *
	 * @return true, если работает в сутки
	 */
	public boolean isWorkAroundTheClock() {
        // All seven days must be present and each must contain a full 00:00-24:00 period; a single
        // closed day makes the result false.
        for (DaySchedule daySchedule : weekSchedule.daySchedules) {
            if (daySchedule == null || !daySchedule.isWorkAroundTheClock()) {
                return false;
            }
        }
        return true;
    }
	
	/**
     * Получает расписание работы по дням недели. Понедельник - первый элемент массива, воскресенье - последний
     *
     * @return массив из 7 расписаний работы
     */
    public DaySchedule[] getDaySchedules() {
        // Returns the internal array itself, so changes made through it affect this object.
        return weekSchedule.daySchedules;
    }
    
    /**
     * Получает текущий день недели
     *
     * @return индекс дня недели: 0 - понедельник .. 6 - воскресенье
     */
    public int getToday() {
    	// Uses the device clock. With a stored zone the day is taken in branch-local time, so near
    	// midnight it can differ from the device's own day.
    	Calendar today = Calendar.getInstance();
    	if (timeZone != null) {
            today.setTimeZone(timeZone);
        }
    	return getDayInWeek(today.get(Calendar.DAY_OF_WEEK));	
    }
	
	/**
	 * Private so objects are made only through parse or the Parcel constructor.
	 */
	private WorkTime() {
	}

	/**
	 * Reads in the same order writeToParcel writes: the schedule first, then the zone as a
	 * Serializable, which may be null.
	 */
	protected WorkTime(Parcel in) {
		weekSchedule = in.readParcelable(WeekSchedule.class.getClassLoader());
		timeZone = (TimeZone) in.readSerializable();
	}


    @Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(weekSchedule, flags);
		dest.writeSerializable(timeZone);
	}

	@Override
    public int describeContents() {
        return 0;
    }
    
    public static final Creator<WorkTime> CREATOR = new Creator<WorkTime>() {
        @Override
        public WorkTime createFromParcel(Parcel in) {
            return new WorkTime(in);
        }

        @Override
        public WorkTime[] newArray(int size) {
            return new WorkTime[size];
        }
    };
    
    /**
     * Converts Calendar's Sunday-first constants to the Monday=0..Sunday=6 indexes used by
     * daySchedules; for example, Calendar.SUNDAY maps to 6.
     */
    private static int getDayInWeek(int calendarDay) {
		switch (calendarDay) {
			case Calendar.MONDAY: return 0;
			case Calendar.TUESDAY: return 1;
			case Calendar.WEDNESDAY: return 2;
			case Calendar.THURSDAY: return 3;
			case Calendar.FRIDAY: return 4;
			case Calendar.SATURDAY: return 5;
			case Calendar.SUNDAY: return 6;
		}
    	return 0;
	}
    
    /**
     * Расписание работы на неделю
     */
    protected static class WeekSchedule implements Parcelable {
        /**
         * Slot i holds day i of a Monday-first week, and null means closed.
         */
        private DaySchedule[] daySchedules = new DaySchedule[7];

        private WeekSchedule() {
        }

		protected WeekSchedule(Parcel in) {
			// The array length comes from the parcel, which writeTypedArray filled from the
			// seven-slot array, null entries included.
			daySchedules = in.createTypedArray(DaySchedule.CREATOR);
		}
        
        public static WeekSchedule parse(JSONObject jObj) {
        	if (jObj == null) {
        		return null;
        	}
        	
        	WeekSchedule res = new WeekSchedule();
        	// A missing or empty day object gives a null slot through DaySchedule.parse.
        	res.daySchedules[0] = DaySchedule.parse(jObj.optJSONObject("monday"));
        	res.daySchedules[1] = DaySchedule.parse(jObj.optJSONObject("tuesday"));
        	res.daySchedules[2] = DaySchedule.parse(jObj.optJSONObject("wednesday"));
        	res.daySchedules[3] = DaySchedule.parse(jObj.optJSONObject("thursday"));
        	res.daySchedules[4] = DaySchedule.parse(jObj.optJSONObject("friday"));
        	res.daySchedules[5] = DaySchedule.parse(jObj.optJSONObject("saturday"));
        	res.daySchedules[6] = DaySchedule.parse(jObj.optJSONObject("sunday"));
        	
        	// A week in which no day has a valid period is treated as no schedule at all, which
        	// makes WorkTime.parse return null.
        	if (res.daySchedules[0] == null
        			&& res.daySchedules[1] == null
        			&& res.daySchedules[2] == null
        			&& res.daySchedules[3] == null
        			&& res.daySchedules[4] == null
        			&& res.daySchedules[5] == null
        			&& res.daySchedules[6] == null) {
        		return null;
        	}
        	return res;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
			dest.writeTypedArray(daySchedules, flags);
		}
        
        @Override
        public int describeContents() {
            return 0;
        }

        
        public static final Creator<WeekSchedule> CREATOR = new Creator<WeekSchedule>() {
            @Override
            public WeekSchedule createFromParcel(Parcel in) {
                return new WeekSchedule(in);
            }

            @Override
            public WeekSchedule[] newArray(int size) {
                return new WeekSchedule[size];
            }
        };
    }
    
    /**
     * Расписание работы на день недели
     */
    public static class DaySchedule implements Parcelable {
    	private ArrayList<Period> periods;
        
        private DaySchedule() {
        }

		protected DaySchedule(Parcel in) {
			periods = in.createTypedArrayList(Period.CREATOR);
		}
        
        public static DaySchedule parse(JSONObject jObj) {
        	// Reads "day_schedule" as an array of objects with "from" and "to". A missing object
        	// or array gives size 0, and the day counts as closed.
        	JSONArray periodsJArr = (jObj != null) ? jObj.optJSONArray("day_schedule") : null;
        	int size = (periodsJArr != null) ? periodsJArr.length() : 0;
        	if (size <= 0) {
        		return null;
        	}
        	DaySchedule res = new DaySchedule();
        	res.periods = new ArrayList<>(size);
        	
        	for (int i = 0; i < size; i++) {
        		// Entries that are not objects, or that have an invalid time, are skipped rather
        		// than failing the whole day.
        		Period p = Period.parse(periodsJArr.optJSONObject(i));
        		if (p != null) {
        			res.periods.add(p);
        		}
        	}
        	// If every entry was skipped, the day is reported as closed, so a DaySchedule returned
        	// by parse always has at least one period.
        	if (res.periods.isEmpty()) {
        		return null;
        	}
        	return res;
        }
        
        public ArrayList<Period> getPeriods() {
            return periods;
        }

        /**
         * Создает расписание в виде текстового описания 
         * @return
         */
        public String createWorkText() {
            // A single period is returned as "HH:MM - HH:MM" from Period.toString. Several periods
            // are joined with ", " through StringUtils.uniteList.
            if (periods.size()==1) return periods.get(0).toString();
            return StringUtils.uniteList(", ", periods);
        }
        
    	/**
    	 * True if any period contains the moment; periods are checked in list order and need not
    	 * be sorted or disjoint.
    	 */
    	public boolean isWork(int h, int m) {
    		for (int i=0; i<periods.size(); i++) {
    			if (periods.get(i).contains(h, m)) {
    				return true;
    			}
    		}
    		return false;
    	}
    	
    	/**
         * Определяет, работает ли банкомат/отделение в текущие сутки
         *
         * @return true, если работает в сутки
         */
        public boolean isWorkAroundTheClock() {
            for (Period period : periods) {
                // Only an exact 00:00 to 24:00 period counts. 00:00-23:59 does not, and separate
                // periods that together cover the day are not combined.
                if (period.from.hour == 0 && period.from.minute == 0 && period.to.hour == 24 && period.to.minute == 0) {
                    return true;
                }
            }
            return false;
        }

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Written with writeTypedList so that the Parcel constructor can rebuild it with
			// createTypedArrayList.
			dest.writeTypedList(periods);
		}

        
        public static final Creator<DaySchedule> CREATOR = new Creator<DaySchedule>() {
            @Override
            public DaySchedule createFromParcel(Parcel in) {
                return new DaySchedule(in);
            }

            @Override
            public DaySchedule[] newArray(int size) {
                return new DaySchedule[size];
            }
        };
    }
    
    /**
     * Описание диапазона времени для работы
     */
    public static class Period implements Parcelable {
        private Time from;
        private Time to;

        public static Period parse(JSONObject jObj) {
        	if (jObj == null) {
        		return null;
        	}
        	// Both ends use "HH:MM"; if either is missing or out of range, the period is dropped.
        	Time t1 = Time.valueOf(JsonParser.getNullableString(jObj, "from"));
        	Time t2 = Time.valueOf(JsonParser.getNullableString(jObj, "to"));
        	if (t1 == null || t2 == null) {
        		return null;
        	}
        	return new Period(t1, t2);
        }
        
        public Period(Time from, Time to) {
            this.from = from;
            this.to = to;
        }

        public boolean contains(int hour, int minute) {
        	// The start is inclusive and the end exclusive. For 09:00-18:00, 09:00 is inside and
        	// 18:00 is not. With an end of 24:00, minute 23:59 is inside because 23 < 24.
        	return from.less(hour, minute) && to.larger(hour, minute);
        }
        
        protected Period(Parcel in) {
            // Order matches writeToParcel: from, then to.
            from = in.readParcelable(Time.class.getClassLoader());
            to = in.readParcelable(Time.class.getClassLoader());
        }

        /**
         * Текст диапазона на двух строчках
         * @return
         */
        public String toPeriod() {
            // Puts the start and end on separate lines, for example "09:00\n18:00".
            return "" + from + "\n" + to;
        }

        @Override
        public String toString() {
            return "" + from + " - " + to;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(from, flags);
            dest.writeParcelable(to, flags);
        }
        
        @Override
        public int describeContents() {
            return 0;
        }

        
        public static final Creator<Period> CREATOR = new Creator<Period>() {
            @Override
            public Period createFromParcel(Parcel in) {
                return new Period(in);
            }

            @Override
            public Period[] newArray(int size) {
                return new Period[size];
            }
        };
    }
    
    /**
     * Описание времени
     */
    protected static class Time implements Parcelable {
        /**
         * Hour 0..24 and minute 0..60 as accepted by valueOf; 24:00 is used as the end of a day.
         */
        int hour;
        int minute;
        
        public static Time valueOf(String time) {
        	if (TextUtils.isEmpty(time)) {
        		return null;
        	}
        	// Both start at -1, so input with no colon, or with the colon as its first character,
        	// fails the range check below and returns null.
        	int h = -1;
        	int m = -1;
        	int pos = time.indexOf(':');
        	if (pos > 0) {
        		h = NumberUtils.parseInt(time.substring(0, pos), -1);
        		m = NumberUtils.parseInt(time.substring(pos + 1), -1);
        	}
        	// The bounds are inclusive, so "24:00" and "10:60" are accepted.
        	if (h < 0 || h > 24
        			|| m < 0 || m > 60) {
        		return null;
        	}
        	return new Time(h, m);
        }

        public Time(int hour, int minute) {
        	this.hour = hour;
        	this.minute = minute;
        }

		public int toMs() {
			// Milliseconds since midnight; for example, 09:30 gives (9*60+30)*60000 = 34,200,000.
			return (hour * 60 + minute) * 60000;
		}

		public boolean less(int h, int m) {
			// True when h:m is at or after this time. For example, 09:00.less(9, 0) is true and
			// 09:00.less(8, 59) is false.
			return h > hour || (h == hour && m >= minute);
		}

		public boolean larger(int h, int m) {
			// True when h:m is strictly before this time. For example, 18:00.larger(17, 59) is
			// true and 18:00.larger(18, 0) is false.
			return h < hour || (h == hour && m < minute);
		}

		protected Time(Parcel in) {
			hour = in.readInt();
			minute = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(hour);
			dest.writeInt(minute);
		}
		
		@Override
		public String toString() {
			// Pads each part to two digits, so hour 9 and minute 5 print as "09:05".
			String h = (hour < 10) ? "0" + hour : Integer.toString(hour);
			String m = (minute < 10) ? "0" + minute : Integer.toString(minute);
			return h + ":" + m;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
        
		public static final Creator<Time> CREATOR = new Creator<Time>() {
			@Override
			public Time createFromParcel(Parcel in) {
				return new Time(in);
			}

			@Override
			public Time[] newArray(int size) {
				return new Time[size];
			}
		};
    }
}
