/*
 * Converts between times of day and numbered 10-minute slots counted from a shared start moment,
 * the chosen diary date at 04:00. Slots run from 0 to 143, and slot n covers the 10 minutes
 * starting n*10 minutes after the start. Example: slot 3 runs 04:30–04:40. All methods read the
 * one static startCal, so setStartDay or setStartTime changes every later result.
 */
package nl.valratia.android.nscr.cit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class TimeSlot {

	public static final int start_hour = 4;
	public static final int start_minute = 0;

	private static final int interval = 10;
	private static Calendar startCal = new GregorianCalendar();

	private TimeSlot() {
		/* No instantiation */
	}

	public static void setStartTime(Calendar cal) {
		// Keeps the caller's Calendar object itself, so later setStartDay calls modify that same
		// object.
		startCal = cal;
	}

	public static void setStartDay(String datestr) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try {
			date = df.parse(datestr);
		} catch (Exception e) {
			// An unparsable date leaves the current start moment unchanged.
			return;
		}
		startCal.setTime(date);
		setStartHourAndTime();
	}

	public static void setStartHourAndTime() {
		startCal.set(Calendar.HOUR_OF_DAY, start_hour);
		startCal.set(Calendar.MINUTE, start_minute);
	}

	public static Boolean isFirstTimeSlot(Integer slot) {
		return (slot == TimeSlot.getFirstTimeSlot());
	}

	public static int getFirstTimeSlot() {
		return 0;
	}

	public static Boolean isLastTimeSlot(Integer slot) {
		// 24*60/10 = 144 slots, so the last is 143.
		int lastslot = 24*60/interval - 1;
		return (slot == lastslot);
	}

	public static int getLastTimeSlot() {
		return 24*60/interval - 1;
	}

	public static int getCurrentTimeSlot() {
		Calendar cal = Calendar.getInstance();
		// Whole slots since the start moment. Example: 05:25 is 85 minutes after 04:00, so 85/10 =
		// 8. Later times are capped at 143.
		long currentslot = (cal.getTime().getTime()-startCal.getTime().getTime())/(interval*60*1000);

		return (currentslot > TimeSlot.getLastTimeSlot()) ? TimeSlot.getLastTimeSlot() : (int)currentslot;
	}

	public static Calendar getStartTimeFromSlot(Integer slot) {
		Calendar newCal = (Calendar) startCal.clone();
		newCal.add(Calendar.MINUTE, slot * interval);
		return newCal;
	}

	public static Calendar getEndTimeFromSlot(Integer slot) {
		Calendar newCal = (Calendar) startCal.clone();
		// Example: slot 143 ends at 04:00 on the next day.
		newCal.add(Calendar.MINUTE, (slot + 1) * interval);
		return newCal;
	}

	public static String toStartTimeString(Integer slot) {
		Calendar newCal = getStartTimeFromSlot(slot);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(newCal.getTime());		
	}

	public static String toEndTimeString(Integer slot) {
		Calendar newCal = getEndTimeFromSlot(slot);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(newCal.getTime());		
	}

	public static String toStartDateTimeString(Integer slot) {
		Calendar newCal = getStartTimeFromSlot(slot);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(newCal.getTime());		
	}

	public static String toStartDateString() {		
		// Day and month names follow the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EE dd MMM");
		return sdf.format(startCal.getTime());		
	}
}
