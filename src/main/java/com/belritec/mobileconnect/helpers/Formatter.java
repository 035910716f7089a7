package com.belritec.mobileconnect.helpers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formatter contains many helper methods for handling formatting and
 * manipulation of Dates, EWTs, appointment times, etc.
 *
 * Be sure to see the JavaDoc for each method to determine what format
 * certain times are expected to be in.
 *
 * Formatter is for internal use by mobile connect objects and should not 
 * be called directly by the application
 *
 */
public class Formatter {

	/**
	 * The pattern used for dates without a time component
	 */
	public static final String DATE_FORMAT_DATE_ONLY = "yyyyMMdd";

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own copy. This one is fixed to
     * GMT so the literal 'Z' in the pattern is true. The other formatters use the device's default
     * time zone.
     */
    protected static ThreadLocal<SimpleDateFormat> sharedAppointmentTimeDateFormatter = new ThreadLocal<SimpleDateFormat> () {

        @Override protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

    protected static ThreadLocal<SimpleDateFormat> sharedEWTDateFormatter = new ThreadLocal<SimpleDateFormat> () {

        @Override protected SimpleDateFormat initialValue() {
            // The hh pattern is a zero-padded 12-hour clock, so output looks like "01:49 PM".
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
            return format;
        }
    };

    protected static ThreadLocal<SimpleDateFormat> sharedCallbackDateFormatter = new ThreadLocal<SimpleDateFormat> () {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("E MMM d 'at' hh:mm a");
            return format;
        }
    };

    protected static ThreadLocal<SimpleDateFormat> sharedCallbackShortDateFormatter = new ThreadLocal<SimpleDateFormat> () {
        @Override protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("'at' hh:mm a");
            return format;
        }
    };

    protected static ThreadLocal<SimpleDateFormat> sharedDateOnlyDateFormatter = new ThreadLocal<SimpleDateFormat> () {

        @Override protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_DATE_ONLY);
            return format;
        }
    };

	/**
	 * The returned formatter belongs to the calling thread. A time zone or pattern changed on it
	 * stays changed for every later caller on that thread.
	 */
	public static DateFormat appointmentTimeDateFormatter() {
		return sharedAppointmentTimeDateFormatter.get();
	}

	public static DateFormat ewtDateFormatter() {
		return sharedEWTDateFormatter.get();
	}

	public static DateFormat callbackDateFormatter() {
		return sharedCallbackDateFormatter.get();
	}

	public static DateFormat callbackShortDateFormatter() {
		return sharedCallbackShortDateFormatter.get();
	}

	protected static DateFormat dateOnlyDateFormatter() {
		return sharedDateOnlyDateFormatter.get();
	}

    /**
     * Format a Date as an appointment time (yyyy-MM-dd'T'HH:mm:ss'Z' in GMT).
     *
     * If a null date is given, the method returns a null string
     *
     * @param date A Date that will be converted to a String using the appointment time format
     * @return String A String formatted as an appointment time.
     */
	public static String formatAppointmentTime(Date date) {
        String ret = null;
        if (date != null) {
            DateFormat format = Formatter.appointmentTimeDateFormatter();
            ret = format.format(date);
        }
        return ret;
	}

    /**
     * Parse a String and return a Date object representing the appointment time
     *
     * If a null string is given, the method returns null
     *
     * @param appointmentTime A String that should be formatted according to the appointment time format
     * @return Date The Date representation of the appointmentTime
     * @throws ParseException An exception will be thrown if the String cannot be parsed as a date
     */
	public static Date parseAppointmentTime(String appointmentTime) throws ParseException {
        Date ret = null;
        if (appointmentTime != null) {
            ret = appointmentTimeDateFormatter().parse(appointmentTime);
        }
        return ret;
	}

    /**
     * Format an EWT in seconds into a meaningful string like 1 hour or 1 hour 15 min.
     *
     * The EWT is expressed in the results in user friendly chunks of proximity. Rather than saying call me back
     * in 67 mins, the results will say call me back in 1 hour 15 min.
     *
     * When the EWT is at least an hour, minutes are rounded up to the next 15 minute point, so if an EWT
     * falls in 2 hours and 42 mins, it will be rounded to 2 hours and 45 min.
     *
     * An EWT of less than one minute is expressed as 1 min.
     *
     * @param ewt The number of seconds in the future when we think we can call you back.
     * @return String A String expressing distance in the future when we may be able to call you back
     */
	public static String formatEWT(int ewt) {
        StringBuffer ret = new StringBuffer("");

        int hours = 0;
        int mins = 0;
        // Integer division drops leftover seconds before any rounding, so 4020 s becomes 67 min,
        // which is 1 h 7 min.
        int ewtMins = ewt / 60;
        hours = ewtMins / 60;
        mins = ewtMins - (hours * 60);

        // round up to the next 15 mins when at least an hour
        int rounded_hour = hours;
        int rounded_mins = mins;
        // Rounding applies only when there is at least one hour and the minutes are not already a
        // multiple of 15. Below an hour, minutes are shown exactly. For 2 h 42 min, 42 + 15 = 57
        // and 57 - 12 = 45, giving "2 hours 45 min". For 1 h 50 min, 50 + 15 = 65, which carries
        // to 2 h 5 min and then trims to "2 hours".
        if ((rounded_hour > 0) && (rounded_mins % 15 > 0)) {
            rounded_mins = rounded_mins + 15;
            if (rounded_mins >= 60) {
                rounded_hour++;
                rounded_mins = rounded_mins - 60;
            }
            rounded_mins = rounded_mins - (rounded_mins % 15);
        }

        // if hours and mins are both 0, ewt < 60 seconds return 1
        if (rounded_hour == 0 && rounded_mins == 0) {
            rounded_mins = 1;
        }

        if (rounded_hour > 0) {
            if (rounded_hour == 1) {
                ret.append(rounded_hour).append(" hour");
            } else {
                ret.append(rounded_hour).append(" hours");
            }
        }

        // A whole number of hours, such as 3600 s, prints only "1 hour" with no minute part.
        if (rounded_mins > 0) {
            ret.append((rounded_hour > 0) ? " " : "").append(rounded_mins).append(" min");
        }

        return ret.toString();
    }

    /**
     * Given an estimated wait time in seconds and a date (normally now), produce 2 strings formatted
     * as times of day that are a range for the EWT. The range of the EWT can be expressed as a fraction of the
     * EWT which is set by lowerEWTRange and upperEWTRange.
     *
     * Two estimates are provided: 1) earliest callback 2) latest callback. Both are expressed as strings
     * in 12 hour time format like 01:57 PM.
     *
     * For example given lowerEWTRange of 0.1 and upperEWTRange of 0.2,
     * if date is 1:45 PM and the EWT is 300 seconds, then the earliest callback is 01:49 PM and the
     * latest callback is 01:51 PM.
     *
     * earliestCallback and latestCallback are output params; the formatted times are appended to them
     * when they are not null.
     *
     * @param ewt The number of seconds in the future when we think we can call you back.
     * @param date A date that represents the time the user decided to request a callback (normally now)
     * @param lowerEWTRange Fraction of the EWT subtracted for the earliest callback (0.1 is 10%); a negative value uses the whole EWT
     * @param upperEWTRange Fraction of the EWT added for the latest callback (0.2 is 20%); a negative value uses the whole EWT
     * @param earliestCallback The earliest time when we might be able to call back.
     * @param latestCallback The last time when we might be able to call back.
     */
	public static void bracketEWTAroundDate(int ewt, Date date,
			double lowerEWTRange, double upperEWTRange,
			StringBuffer earliestCallback, StringBuffer latestCallback) {

        long lowerEWT = 0;
        long upperEWT = 0;
        // Widening to long before multiplying keeps ewt * 1000 from overflowing int for large
        // waits.
        long anEWTInMillis = (long)ewt * 1000;
        // A negative fraction takes the whole EWT, so the earliest time becomes date itself. With
        // 300 s and 0.1, lowerEWT is 30000 ms. From 1:45 PM the callback is 1:50, and the earliest
        // is 1:49:30, which is shown as "01:49 PM" because seconds are dropped.
        if (lowerEWTRange >= 0) {
        	lowerEWT = (int)Math.ceil(anEWTInMillis * lowerEWTRange);
        } else {
        	lowerEWT = anEWTInMillis;
        }
        if (upperEWTRange >= 0) {
        	upperEWT = (int)Math.ceil(anEWTInMillis * upperEWTRange);
        } else {
        	upperEWT = anEWTInMillis;
        }

        // date must not be null; getTime() is called on it unconditionally.
        long callBackTime = date.getTime() + anEWTInMillis;
        Date lowerDate = new Date(callBackTime - lowerEWT);
        Date upperDate = new Date(callBackTime + upperEWT);

        // The buffers are appended to, not cleared, so callers should pass empty ones.
        if (earliestCallback != null) {
            earliestCallback.append(Formatter.ewtDateFormatter().format(lowerDate));
        }

        if (latestCallback != null) {
            latestCallback.append(Formatter.ewtDateFormatter().format(upperDate));
        }

	}

    /**
     * Create a Calendar at the beginning of the current date
     *
     * @return Calendar at the beginning of the current date without any hours, minutes, seconds, etc.
     */
	public static Calendar createStartOfDayCalendar() {
        return createStartOfDayCalendar(null);
	}

    /**
     * Create a Calendar at the beginning of the target date
     *
     * @param targetDate The target date. If NULL, the beginning of the current date will be used
     * @return Calendar which represents the beginning of the target day (no hours, minutes, seconds, etc.)
     */
	public static Calendar createStartOfDayCalendar(Date targetDate) {
        // Calendar.getInstance() uses the default time zone, so "start of day" means local
        // midnight.
        Calendar calendar = Calendar.getInstance();
        if (targetDate != null) {
            calendar.setTime(targetDate);
        }
        clearTimeFromCalendar(calendar);
        return calendar;
	}

    /**
     * Given a calendar, clear it of its time components leaving only the target day
     *
     * @param calendar The calendar to be cleared of hours, minutes, etc.
     */
	public static void clearTimeFromCalendar(Calendar calendar) {
        // HOUR_OF_DAY is used rather than HOUR so that afternoon times reset to midnight as well.
        // Setting HOUR would leave the PM marker in place.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Determine if a date is today (ignoring hours, minutes, etc.)
     *
     * @param aDate The date to test
     * @return true if the date is in the current calendar day
     */
    public static boolean isToday(Date aDate) {
        return isSameDay(aDate, new Date());
    }

    public static boolean isSameDay(Date firstDate, Date secondDate) {
        // Nulls are rejected explicitly, so isToday(null) throws NullPointerException.
        if (firstDate == null || secondDate == null) {
            throw new java.lang.NullPointerException();
        }

        // Calendar.equals also compares calendar settings. Both calendars come from getInstance()
        // in the same way, so only the midnight instant decides the result.
        return createStartOfDayCalendar(firstDate).equals(createStartOfDayCalendar(secondDate));
    }
}
