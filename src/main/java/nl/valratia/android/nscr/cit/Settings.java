/*
 * Static helpers for dates, field-work state, screen orientation and salted hashes, built on
 * SettingsUtil's preferences access. checkfieldwork scans the field-work rows from the content
 * provider and decides whether today, yesterday or tomorrow has field work. It marks today's row
 * as started and writes the outcome to preferences. It also sets the static dayidentifier, which
 * getBeginOfDate and getEndOfDate read to pick their day window. isCurrentDay tells callers
 * whether that stored outcome still belongs to today.
 */
package nl.valratia.android.nscr.cit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.Display;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import nl.valratia.android.lib.util.SettingsUtil;
import nl.valratia.android.nscr.cit.provider.CitFieldWork;

public class Settings extends SettingsUtil {
	protected static String PREFS_NAME = "tbo.register.settings";
	/**
	 * Stored as ints in preferences under SETTING_DAY_IDENTIFIER and
	 * SETTING_DAY_TOMORROW_IDENTIFIER.
	 */
	public final static int YESTERDAY = 1;
	public final static int TODAY = 0;
	public final static int TOMORROW = 2;
	public final static int UNDEFINED = -1;
	/**
	 * Held in process memory and reloaded by isCurrentDay or recomputed by checkfieldwork; stays
	 * UNDEFINED until one of them runs.
	 */
	public static int dayidentifier = UNDEFINED;
	public static int tomorrowidentifier = UNDEFINED;
	public final static String SETTING_ENTER_FIELDWORK = "enter_fieldwork";
	public final static String SETTING_CURRENT_DAY = "current_day";
	public final static String SETTING_CURRENT_NOTIFICATION = "current_not";
	public final static String SETTING_DAY_IDENTIFIER = "day_identifier";
	public final static String SETTING_DAY_TOMORROW_IDENTIFIER = "day_tomorrow_identifier";
	public final static String SETTING_FIELDWORKID = "fieldwork";
	public final static String SETTING_CHILD = "child";
	public final static String SETTING_HOUSEHOLD = "household";
	public final static String TIMEFORMAT = "kk:mm:ss";
	/**
	 * md5 appends the username salt and sha1 prepends the password salt; changing either no longer
	 * matches hashes already stored in preferences.
	 */
	public final static String SALTUSERNAME = "k03k3nb@kk3r";
	public final static String SALTPASSWORD = "ft&9S:AD[?DFG2_lSp";
	public final static String SETTING_NOTIFICATION_SOUND = "notification";
	public final static String SETTING_NOTIFICATION_SOUND_DEFAULT = "DEFAULT_RINGTONE_URI";
	public final static String HIGHEST_STARTTIMESLOT = "higheststarttimeslot";
	public final static String SETTING_NOTIFICATION_TOMORROW = "notifiaction_tomorrow";
	public final static String SETTING_NOTIFICATION_YESTERDAY_FIELDWORK = "notifiaction_yesterday_fieldwork";
	public final static String SETTING_NOTIFICATION_TODAY_HOUR = "notifiaction_today_hour";
	public static final String SETTING_STARTTIMESLOT = "starttimeslot";

	public static void updatestarttime(Context context, int slot) {
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SETTING_STARTTIMESLOT, slot);
		editor.commit();
	}

	public static String getcurrenttimestamp() {
		Calendar cal = Calendar.getInstance();
		return DateFormat.format("yyyy-MM-dd " + TIMEFORMAT, cal).toString();
	}

	public static Long getTimeInMillis() {
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis();
	}

	public static String getcurrenttime() {

		Calendar cal = Calendar.getInstance();
		return DateFormat.format(TIMEFORMAT, cal).toString();
	}

	// returns false if wrong day in preferences
	public static boolean isCurrentDay(Context context) {
		Calendar cal = Calendar.getInstance();
		String today = DateFormat.format("yyyy-MM-dd", cal).toString();
		SharedPreferences settings = getSettings(context);
		dayidentifier = settings.getInt(SETTING_DAY_IDENTIFIER, UNDEFINED);
		String currentday = settings.getString(SETTING_CURRENT_DAY, "");
		return today.equals(currentday);
	}

	public static boolean isFieldWorkDay(Context context) {
		return getSettings(context).getBoolean(SETTING_ENTER_FIELDWORK, false);
	}

	public static void checkfieldwork(Context context) {
		checkfieldwork(context, true);
	}

	public static void checkfieldwork(Context context, boolean reset) {
		boolean enterfieldwork = false;
		Calendar cal = Calendar.getInstance();
		String today = DateFormat.format("yyyy-MM-dd", cal).toString();

		int fieldworkid = -1;
		int currentNotification = -1;

		// The one calendar is moved back a day for yesterday, then forward two days for tomorrow.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		String yesterday = DateFormat.format("yyyy-MM-dd", cal).toString();
		
		cal.add(Calendar.DAY_OF_MONTH, 2);
		String tomorrow = DateFormat.format("yyyy-MM-dd", cal).toString();

		Cursor cursor = context.getContentResolver().query(CitFieldWork.CONTENT_URI, CitFieldWork.getcolumns(), null, null, null);
		// Reset before the scan so values from an earlier call do not survive.
		dayidentifier = Settings.UNDEFINED;
		tomorrowidentifier = Settings.UNDEFINED;
		// Rows may come in any order, but the outcome ranks TODAY over YESTERDAY over TOMORROW.
		// With rows only for yesterday and tomorrow, dayidentifier is YESTERDAY and
		// tomorrowidentifier is TOMORROW. In that case enterfieldwork is true, fieldworkid is
		// yesterday's id and currentNotification stays -1.
		while (cursor.moveToNext()) {
			// begin_date is compared as text, so it must be stored as yyyy-MM-dd to match.
			String date = cursor.getString(cursor.getColumnIndex("begin_date"));
			
			if (date.equals(today)) {
				enterfieldwork = true;
				dayidentifier = Settings.TODAY;
				ContentValues values = new ContentValues();
				// Only today's row is marked started, and only that row supplies popup_condition.
				values.put("state", CitFieldWork.FW_STATUS_STARTED);
				fieldworkid = cursor.getInt(cursor.getColumnIndex("id"));
				currentNotification = cursor.getInt(cursor.getColumnIndex("popup_condition"));
				context.getContentResolver().update(CitFieldWork.CONTENT_URI, values, "id="+fieldworkid, null);
			}
			else if (date.equals(yesterday)) {
				enterfieldwork = true;
				if (dayidentifier!=Settings.TODAY){
					fieldworkid = cursor.getInt(cursor.getColumnIndex("id"));
					dayidentifier = Settings.YESTERDAY;
				}
			}
			else if (date.equals(tomorrow)) {
				tomorrowidentifier = Settings.TOMORROW;
				if (!enterfieldwork){
					dayidentifier = Settings.TOMORROW;
					fieldworkid = cursor.getInt(cursor.getColumnIndex("id"));	
				}
			}
		}
		cursor.close();
		SharedPreferences settings = getSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SETTING_DAY_IDENTIFIER, dayidentifier);
		editor.putInt(SETTING_DAY_TOMORROW_IDENTIFIER, tomorrowidentifier);
		editor.putInt(SETTING_FIELDWORKID, fieldworkid);
		editor.putBoolean(SETTING_ENTER_FIELDWORK, enterfieldwork);
		// Stored so isCurrentDay returns true until the date changes.
		editor.putString(SETTING_CURRENT_DAY, today);
		editor.putInt(SETTING_CURRENT_NOTIFICATION, currentNotification);
		
		// The one-argument overload always resets these notification flags.
		if (reset) {

			editor.putBoolean(SETTING_NOTIFICATION_TOMORROW, false);
			editor.putBoolean(SETTING_NOTIFICATION_YESTERDAY_FIELDWORK, false);
			editor.putInt(SETTING_NOTIFICATION_TODAY_HOUR, 0);
		}
		editor.commit();
	}

	/**
	 * Midnight at the start of today, or of yesterday when dayidentifier is YESTERDAY;
	 * milliseconds are not cleared.
	 */
	public static Long getBeginOfDate() {
		Calendar cal = Calendar.getInstance();
		if (Settings.dayidentifier == Settings.YESTERDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis();
	}

	public static Long getEndOfDate() {
		Calendar cal = Calendar.getInstance();
		if (Settings.dayidentifier == Settings.YESTERDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
		}
		// Hour 24 rolls over with the calendar's default leniency, so the end is midnight at the
		// start of the next day.
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return cal.getTimeInMillis();
	}

	// orientation derived from the display dimensions
	public static int getScreenOrientation(Activity act) {
		int orientation;
		Display display = act.getWindowManager().getDefaultDisplay();
		if (display.getWidth() == display.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if (display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	/**
	 * Hashes s with postfix appended and returns 32 lowercase hex characters; padding keeps two
	 * digits per byte, so 0x0a becomes "0a".
	 */
	public static String md5(String s, String postfix) {
		String salted = s + postfix;
		MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(salted.getBytes("UTF-8"));
			byte[] messageDigest = digest.digest();
			StringBuilder md5sum = new StringBuilder(messageDigest.length * 2);
			for (byte b : messageDigest) {
				// A byte of -1 becomes 255 and is written as "ff".
				int i = b & 0xFF; // convert to unsigned
				if (i < 0x10)
					// pad with 0
					md5sum.append("0");
				md5sum.append(Integer.toHexString(i));
			}
			return md5sum.toString();
		} catch (NoSuchAlgorithmException nsae) {
			// should never happen
			throw new RuntimeException("Huh, MD5 should be supported?", nsae);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}

	/**
	 * Hashes s with extradigits prepended; the 40 hex characters of the digest are cut to the 20
	 * at indexes 4 to 23.
	 */
	public static String sha1(String s, String extradigits) {
		MessageDigest digest;
		String salted = extradigits + s;
		try {
			digest = java.security.MessageDigest.getInstance("SHA1");
			digest.update(salted.getBytes("UTF-8"));
			byte[] sha1hash = digest.digest();
			StringBuilder sha1sum = new StringBuilder(sha1hash.length * 2);
			for (byte b : sha1hash) {
				int i = b & 0xFF; // convert to unsigned
				if (i < 0x10)
					// pad with 0
					sha1sum.append("0");
				sha1sum.append(Integer.toHexString(i));
			}

			// keep only hex characters 4 to 23
			return sha1sum.toString().substring(4, 24);
		} catch (NoSuchAlgorithmException nsae) {
			// should never happen
			throw new RuntimeException("Huh, SHA1 should be supported?", nsae);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}
}
