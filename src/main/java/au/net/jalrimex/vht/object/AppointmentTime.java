/*
 * Wraps one Calendar that holds an appointment's instant. It offers constructors from the current
 * time, a Date or separate fields, formatters for date and time text, and a day-only or
 * day-and-time comparison. Its Parcelable support stores only the epoch milliseconds, written as a
 * decimal string.
 */
package au.net.jalrimex.vht.object;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// This class serves as a container that represents an appointment time.

@SuppressLint("SimpleDateFormat")
public class AppointmentTime implements Parcelable {
	
	private Calendar calendar = null;	

	public AppointmentTime() {
		super();
		calendar = Calendar.getInstance();
	}
	
	public AppointmentTime(Date date) {
		this();
		this.calendar.setTime(date);
	}
	
	public AppointmentTime(int year, int month, int day, int hour, int minute){
		this();
		this.setAppointment(year, month, day, hour, minute);
	}
	
	public void add(int field, int amount) {
		this.calendar.add(field, amount);
	}
	
	public int get(int field) {
		return this.calendar.get(field);
	}
	
	public void setTimezone(TimeZone timezone){
		calendar.setTimeZone(timezone);
	}
	
	/**
	 * Month is zero-based as in Calendar, and seconds and milliseconds keep whatever values the
	 * calendar already had; for example month 0 means January, and hour 14 with minute 30 shows in
	 * toTimeString as 02:30 PM.
	 */
	public void setAppointment(int year, int month, int day, int hour, int minute){
		calendar.set(year, month, day, hour, minute);
	}
	
	public Date getAppointmentDate() {
		return calendar.getTime();
	}
	
	/**
	 * Returns the internal Calendar itself, so a caller that changes it changes this appointment.
	 */
	public Calendar getAppointmentCalendar() {
		return calendar;
	}
	
	public String toTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
		return sdf.format(calendar.getTime());
	}
	
	public String toDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMMM yyyy");
		return sdf.format(calendar.getTime());
	}
	
	@Override
	public String toString() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMMM yyyy - hh:mm aa");
		return sdf.format(calendar.getTime());
	}
	
	/**
	 * When time is excluded, the argument calendar is set to midnight in place, changing the
	 * caller's object, while this appointment keeps its own time; so an appointment at 09:00
	 * tested against any time on the same day returns false.
	 */
	public boolean isBefore(Calendar calendar, boolean isIncludeTimeInComparison){
		boolean result = false;
		
		Date thisDate = this.calendar.getTime();
		if(!isIncludeTimeInComparison){
			// Reset the compared calendar's time of day to midnight
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		}
		Date date = calendar.getTime();
		
		result = thisDate.before(date);

		return result;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(String.valueOf(calendar.getTimeInMillis()));
	}
	
	public static final Parcelable.Creator<AppointmentTime> CREATOR = new Parcelable.Creator<AppointmentTime>() {
		public AppointmentTime createFromParcel(Parcel in) {
			return new AppointmentTime(in);
		}

		public AppointmentTime[] newArray(int size) {
			return new AppointmentTime[size];
		}
	};
	
	private AppointmentTime(Parcel in) {
		super();
		
		if(this.calendar == null) {
			this.calendar = Calendar.getInstance();
		}
		
		// Reads back the decimal string written by writeToParcel; only milliseconds are stored, so
		// the zone here is the device default from Calendar.getInstance.
		this.calendar.setTimeInMillis(Long.parseLong(in.readString()));
	}

}
