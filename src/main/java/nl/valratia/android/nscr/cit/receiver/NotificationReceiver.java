/*
 * Handles alarm broadcasts for a registered participant. On a day not yet marked current, it first
 * refreshes fieldwork rows from the server in the background and then runs the schedule check.
 * Otherwise it shows an experience or social-media prompt, runs the schedule check, or hands a
 * non-NOTIFY action to NotificationService. The schedule check starts or stops GPS logging by day
 * tag and hour, reads the current fieldwork and timeslot from the content provider, and shows
 * reminders in fixed hour windows, guarded by flags in shared preferences. Each shown message is
 * stored as a notification row, and prompts get a clear alarm ten minutes later.
 */
package nl.valratia.android.nscr.cit.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import nl.valratia.android.lib.gps.GPSStateChecker;
import nl.valratia.android.nscr.cit.NotificationService;
import nl.valratia.android.nscr.cit.R;
import nl.valratia.android.nscr.cit.RegisterActivity;
import nl.valratia.android.nscr.cit.RestApiGet;
import nl.valratia.android.nscr.cit.Settings;
import nl.valratia.android.nscr.cit.TimeSlot;
import nl.valratia.android.nscr.cit.provider.CitFieldWork;
import nl.valratia.android.nscr.cit.provider.Notification;
import nl.valratia.android.nscr.cit.provider.Observation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver{
	/**
	 * Base request code for the random prompt alarms. setESMMessages adds 1 to 6 to it, giving 201
	 * to 206, so setting the alarms again replaces the same six pending intents.
	 */
	public static final int SHOWESMNOTIFICATION = 200;
	/**
	 * Preference key that marks the random prompt alarms as set. Yesterday- and tomorrow-tagged
	 * checks clear it, so the next today-tagged check sets the alarms again.
	 */
	private final String SETESMSETTINGS = "SETESMSETTINGS";
	/**
	 * Preference key that holds the time, from Settings.getTimeInMillis, when the latest prompt
	 * was shown; setClearNotification writes it.
	 */
	public static final String SHOWESMONSTARTUP = "SHOWESMONSTARTUP";
	/**
	 * Base request code for clear alarms, added to the notification type, for example the ESM type
	 * gives 2001.
	 */
	private final int CLEARESMNOTIFICATION = 2000;
	/**
	 * Set at the start of each onReceive; the helper methods and the anonymous fieldwork task read
	 * it when they run.
	 */
	private Context context;
	private SharedPreferences settings;
	/**
	 * Shared editor: the check methods queue flag changes on it and checknotifications commits
	 * them at the end; some methods also commit on their own.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * timeSlot gives checktoday its slot start hour; hour is the current hour of day that each
	 * check compares against its window.
	 */
	private int timeSlot, hour, fieldworkstate;

	/**
	 * First hour of the yesterday reminder window, which runs while the hour is 10, 11 or 12, so
	 * from 10:00 to 12:59.
	 */
	public static final int YESTERDAY_NOTI_HOUR = 10; 
	

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		settings = Settings.getSettings(context);
		editor = settings.edit();
		// An unregistered device gets no fieldwork refresh, no notification and no service call.
		if (!RegisterActivity.isRegisterd(context)) {
			return;
		}
		if (!Settings.isCurrentDay(context)) {
			// The task's onPostExecute runs checknotifications, so on this path the intent's type
			// and action are ignored.
			updateFieldWork.execute(RegisterActivity.getCredentials());
		} else {
			// Missing extras default to the TBO type and NOTIFY, which leads to the general schedule
			// check in checknotifications.
			int notification_type = intent.getIntExtra(NotificationService.NOTIFICATION_TYPE, NotificationService.TBO_IDENTIFIER);
			int notification_action = intent.getIntExtra(NotificationService.NOTIFICATION_ACTION, NotificationService.NOTIFY);
			if (notification_action == NotificationService.NOTIFY) {
				switch (notification_type) {
				case NotificationService.ESM_IDENTIFIER:
					showMessage(context.getString(R.string.experience_title),NotificationService.ESM_IDENTIFIER);
					break;
				case NotificationService.SMSM_IDENTIFIER:
					showMessage(context.getString(R.string.socialmedia_title),NotificationService.SMSM_IDENTIFIER);
					break;
				default:
					checknotifications();
					break;
				}
			} else {
				// Any other action, such as the CLEAR that setClearNotification schedules, goes to
				// NotificationService unchanged and with the same type.
				Intent service = new Intent(context,NotificationService.class);
				service.putExtra(NotificationService.NOTIFICATION_TYPE,notification_type);
				service.putExtra(NotificationService.NOTIFICATION_ACTION,notification_action);
				context.startService(service);
			}
		}
	}

	// Location logging runs all of today, on the morning after and from the evening before.
	private boolean checkLocationLogging(int day_identifier, int day_tomorrow_identifier) {
		// Also stores the hour in the shared field. Example: tag TOMORROW at 21:00 gives true,
		// while tag YESTERDAY at 09:00 gives false because the morning cutoff is 08:00.
		hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);	
		return (day_identifier == Settings.TODAY || (day_identifier == Settings.YESTERDAY && hour < 8) || (day_identifier == Settings.TOMORROW && hour >= 20)
				|| (day_tomorrow_identifier == Settings.TOMORROW && hour >= 20));
	}

	private void startLocationLogging(Context context) {
		// The GPS service receives an icon, a message and a title as extras.
		Intent service = new Intent(context, GPSStateChecker.class);
		service.putExtra("ico", R.drawable.ico);
		service.putExtra("message", "locatiebepaling");
		service.putExtra("title", "Dagboek");
		context.startService(service);
	}

	private void checknotifications() {
		int day_identifier = settings.getInt("day_identifier", -1);
		int day_tomorrow_identifier = settings.getInt("day_tomorrow_identifier", -1);

		// Outside the logging hours the GPS service is stopped; stopService on a service that is
		// not running has no effect.
		if (checkLocationLogging(day_identifier, day_tomorrow_identifier))
			startLocationLogging(context);
		else {
			Intent service = new Intent(context, GPSStateChecker.class);
			context.stopService(service);
		}
		Observation ob = new Observation();
		Cursor cursor;
		// Fieldwork state and timeslot are only looked up for today and yesterday; other day
		// values reuse the old timeSlot.
		if (day_identifier == Settings.TODAY || day_identifier == Settings.YESTERDAY) {
			// The fieldwork id comes from the "fieldwork" preference and is built into the
			// selection string.
			cursor = context.getContentResolver().query(CitFieldWork.CONTENT_URI,
					CitFieldWork.getcolumns(), "id=" + settings.getInt("fieldwork", -1), null,
					null);
			// With no matching fieldwork row, the method returns before scheduling anything, so
			// the editor is not committed.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return;
			}
			// Only started and timeslot-complete fieldworks take part in notifications; any other
			// state returns before anything is scheduled.
			if (cursor.getInt(cursor.getColumnIndex("state")) == CitFieldWork.FW_STATUS_STARTED
					|| cursor
							.getInt(cursor.getColumnIndex("state")) == CitFieldWork.FW_STATUS_TIMESLOT_COMPLETE) {
				fieldworkstate = cursor.getInt(cursor
						.getColumnIndex("state"));
				// TimeSlot needs the fieldwork's begin date before any slot start time can be
				// worked out.
				TimeSlot.setStartDay(cursor.getString(cursor
						.getColumnIndex("begin_date")));
				// The fieldwork cursor is held in a local so it can be closed after its id has
				// been read for the observation query.
				Cursor fieldwork = cursor;
				cursor = ob.getCursorFromObservationOrderd(context,cursor.getInt(cursor.getColumnIndex("id")));
				fieldwork.close();
				// The begin_timeslot of the first ordered observation becomes the current slot;
				// with no observations yet, the first slot is used.
				if (!cursor.moveToFirst())
					timeSlot = TimeSlot.getFirstTimeSlot();
				else
					timeSlot = cursor.getInt(cursor.getColumnIndex("begin_timeslot"));
				cursor.close();
			} else {
				cursor.close();
				return;
			}
		}
		// Read again so the checks below use the hour at this moment.
		hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		
		//Schedule notifications based on day tag and timeslot
		switch (day_identifier) {
		case Settings.YESTERDAY:
			editor.putBoolean(SETESMSETTINGS, false);
			checkyesterday();
			break;
		case Settings.TODAY:
			checktoday();
			break;	
		case Settings.TOMORROW:
			editor.putBoolean(SETESMSETTINGS, false);
			checktomorrow();
			break;
		}
		// A second tag can also mark tomorrow, so the tomorrow reminder may be checked in addition
		// to the switch above.
		if (day_tomorrow_identifier == Settings.TOMORROW){
			checktomorrow();
		}
		// A single commit writes every flag the checks above queued.
		editor.commit();
	}

	protected void checktomorrow() {
		// Nothing in this class clears this flag, so the tomorrow reminder shows once, in the
		// 19:00 to 22:59 window.
		Boolean isShown = settings.getBoolean("notifiaction_tomorrow",false);
		if ((hour >= 19 && hour <= 22) && !isShown) {
			showMessage(context.getString(R.string.notification_tomorrow),NotificationService.TBO_IDENTIFIER);
			editor.putBoolean("notifiaction_tomorrow", true);
		}
	}

	protected void checkyesterday() {
		boolean isShown = settings.getBoolean("notifiaction_yesterday_fieldwork",false);
		if ((hour >= YESTERDAY_NOTI_HOUR && hour <= 12) && !isShown) {
			String text = null;
			text = context.getString(R.string.notification_yesterday_timeslot);
			if (text != null) {
				showMessage(text,NotificationService.TBO_IDENTIFIER);
				editor.putBoolean("notifiaction_yesterday_fieldwork", true);
			}
		}
	}

	protected void checktoday() {
		// Holds the hour of the last today reminder, so it repeats at most once per hour; the
		// default 0 never blocks it because the window starts at 9.
		int shownhour = settings.getInt("notifiaction_today_hour", 0);
		Calendar timeslotStart = TimeSlot.getStartTimeFromSlot(timeSlot);
		int timeslotHour = timeslotStart.get(Calendar.HOUR_OF_DAY);
		// Example: with a slot starting at 10:00, the reminder begins at 13:00, because at 12 the
		// gap of 2 is not more than 2, and it can repeat hourly until 22:59.
		if ((hour >= 9 && hour <= 22)
			&& (hour - timeslotHour) > 2 && hour != shownhour) {			
			showMessage(context.getString(R.string.notification_today),NotificationService.TBO_IDENTIFIER);
			editor.putInt("notifiaction_today_hour", hour);
			editor.commit();
		}
		// Once set, the alarms are skipped on later today-tagged checks until a yesterday- or
		// tomorrow-tagged check clears the flag.
		if (!settings.getBoolean(SETESMSETTINGS, false))
			setESMMessages();

	}

	/**
	 * Picks six moments today and sets an alarm for each one still ahead. Each alarm sends this
	 * receiver the prompt type stored under current_not, which defaults to 1.
	 */
	public void setESMMessages() {
		int starthour = 8;
		int endhour = 20;
		int amount = 6;
		ArrayList<Calendar> cals = new ArrayList<Calendar>();
		Calendar checkcal = Calendar.getInstance();
		// Weekends move the window two hours later. Hours run from 8 to 20 on weekdays and from 10
		// to 22 on weekends, and minutes are 0, 10, 20, 30 or 40.
		if (checkcal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || checkcal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
			starthour = 10;
			endhour = 22;
		}
		
		Random rand = new Random();
		int notificationType = Settings.getSettings(context).getInt("current_not", 1);
		Intent intent = new Intent(context,NotificationReceiver.class);
		intent.putExtra(NotificationService.NOTIFICATION_TYPE,notificationType);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Schedule random moments at least an hour apart
		for(int i=0;i<amount;){
			PendingIntent pi;
			// Keeps today's date and the current seconds; only the hour and minute are replaced.
			Calendar cal = Calendar.getInstance();
			double random = Math.random();
			// Example on a weekday: random 0.5 gives 8 + (int)(0.5 * 13) = 14, so 14:00 to 14:40.
			int hour = starthour + (int) (random * (endhour - starthour + 1));
			int minute = rand.nextInt(5)*10;
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			if(MayCalBeAdded(cals,cal)){
				cals.add(cal);
				i++;
				// Request codes 201 to 206 with FLAG_CANCEL_CURRENT replace any earlier alarm that
				// has the same code.
				pi = PendingIntent.getBroadcast(context, i+SHOWESMNOTIFICATION, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// A moment that already passed today gets no alarm, which would ring at once.
				if (cal.after(checkcal)) {
					am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
				}
			}
		}
		// The flag is set even when some moments were already past and got no alarm.
		editor.putBoolean(SETESMSETTINGS, true);
		editor.commit();
	}
	
	@SuppressWarnings("unused")
	private void writelog(StringBuffer sb) {
		try {
			Calendar cal = Calendar.getInstance();
			FileWriter fw = new FileWriter(new File("/sdcard/tbo_"
					+ DateFormat.format("yyyy-MM-dd", cal).toString() + ".txt"),
					true);
			fw.append(sb.toString());

			fw.flush();
			fw.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Accepts a moment only if it is at least an hour from every accepted one. Example: 09:30 is
	 * refused next to 10:20, a 50-minute gap, but 11:30, a 70-minute gap, is accepted. With an
	 * empty list, any moment passes.
	 */
	protected boolean MayCalBeAdded(ArrayList<Calendar> cals, Calendar cal) {
		boolean enter = true;
		long caltime = cal.getTimeInMillis();
		long hour = (1000 * 60 * 60);
		for(Calendar calOther : cals){
			long othertime = calOther.getTimeInMillis();
			if(Math.abs(caltime-othertime) < hour){
				enter = false;
				break;
			}
		}
		return enter;
	}
	
	
	
	
	/**
	 * Stores every shown message as a notification row with sync 0 for the current fieldwork
	 * (default id 1), then asks NotificationService to display it.
	 */
	protected void showMessage(String message, int notification_type) {
		Intent intent = new Intent(context, NotificationService.class);
		intent.putExtra(NotificationService.NOTIFICATION_MESSAGE,message);
		intent.putExtra(NotificationService.NOTIFICATION_TYPE, notification_type);

		ContentValues notification = new ContentValues();

		notification.put("fieldwork_id", settings.getInt("fieldwork", 1));
		notification.put("insert_timestamp", Settings.getcurrenttimestamp());
		notification.put("sync", 0);
		notification.put("label", message);

		context.getContentResolver().insert(Notification.CONTENT_URI, notification);

		context.startService(intent);
		// Only the ESM and SMSM prompts get a clear alarm.
		if (notification_type == NotificationService.ESM_IDENTIFIER
				|| notification_type == NotificationService.SMSM_IDENTIFIER) {
			setClearNotification(notification_type);

		}
	}

	private void setClearNotification(int notification_id) {
		// Records when the prompt appeared before the clear alarm is set.
		editor.putLong(SHOWESMONSTARTUP, Settings.getTimeInMillis());
		editor.commit();
		Intent intent = new Intent(context, NotificationReceiver.class);
		intent.putExtra(NotificationService.NOTIFICATION_ACTION,NotificationService.CLEAR);
		intent.putExtra(NotificationService.NOTIFICATION_TYPE, notification_id);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The CLEAR intent comes back to this receiver and is forwarded to NotificationService.
		// Because the request code depends only on the type, a new prompt of the same type
		// replaces the pending clear alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, notification_id + CLEARESMNOTIFICATION, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		Log.d("esm"," set clear on "+String.valueOf(SystemClock.elapsedRealtime() + 600000L));
		Log.d("esm"," get note timestamp "+String.valueOf(settings.getLong(SHOWESMONSTARTUP, 0)));
		// Uses elapsed time since boot, so the clear alarm fires 600000 ms (ten minutes) later
		// even if the wall clock changes.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 600000L,pi);
	}

	/**
	 * Background fieldwork refresh. The parent call fetches the list, then each fieldwork is
	 * updated by id when it exists locally, or inserted when it is new. A JSON error skips the
	 * rest of the list but still runs Settings.checkfieldwork. onPostExecute then runs the
	 * schedule check on the main thread.
	 */
	RestApiGet updateFieldWork = new RestApiGet(RestApiGet.GETFIELDWORK, context) {
		@Override
		protected String doInBackground(CharSequence[]... credentials) {
			String result = super.doInBackground(credentials);
			try {
				JSONArray array = new JSONObject(result).getJSONObject("data").getJSONArray("fieldworks");
				for (int i = 0; i < array.length(); i++) {
					JSONObject fieldwork = array.getJSONObject(i);
					ContentValues values = CitFieldWork.getContentValues(fieldwork);
					String where = "id=" + values.getAsString("id");
					Cursor c = NotificationReceiver.this.context.getContentResolver().query(
							CitFieldWork.CONTENT_URI,
							CitFieldWork.getcolumns(), where, null, null);

					if (c.moveToFirst()) {
						// An existing row keeps its local state; only new rows take the state the
						// server sent.
						values.remove("state");
						NotificationReceiver.this.context.getContentResolver().update(
								CitFieldWork.CONTENT_URI, values, where, null);

					} else
						NotificationReceiver.this.context.getContentResolver().insert(CitFieldWork.CONTENT_URI, values);
					c.close();
				}

			} catch (JSONException e) {
			}
			Settings.checkfieldwork(NotificationReceiver.this.context.getApplicationContext());
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			checknotifications();
		}

	};
}
