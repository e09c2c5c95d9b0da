/*
 * Robolectric tests of the alarms the app schedules once the overview is reached: the repeating
 * alarm with request code 0, the daily prompt alarms with codes just above
 * NotificationReceiver.SHOWESMNOTIFICATION, and the clear alarm a shown prompt leaves. Each test
 * fires an alarm by sending its pending intent and idling the main looper, then checks started
 * services, Notification rows, the scheduled alarms and the shared settings. Outcomes depend on
 * the wall clock, so assertions branch on the current hour or compare trigger times within a
 * tolerance.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import nl.valratia.android.lib.gps.GPSStateChecker;
import nl.valratia.android.nscr.cit.provider.Notification;
import nl.valratia.android.nscr.cit.receiver.NotificationReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmTest extends TboTestCase {

	/**
	 * The shadow of this service holds every alarm scheduled so far, and both the lookup by
	 * request code and the tests read it through here.
	 */
	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** The alarms addressed to NotificationReceiver with this request code range. */
	private List<ScheduledAlarm> alarms(int from, int to) {
		// The match uses the request code alone, inclusive at both ends, so alarms(0, 0) yields
		// the repeating alarm and a range of six yields the day's prompts.
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			int code = shadowOf(alarm.operation).getRequestCode();
			if (code >= from && code <= to)
				found.add(alarm);
		}
		return found;
	}

	/**
	 * Sending delivers the broadcast, and idling the main looper then runs the receiver and the
	 * work it posts, so effects can be asserted right after the call.
	 */
	private static void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Counts the stored Notification rows whose label equals this text.
	 */
	private int reminders(String label) {
		return count(Notification.CONTENT_URI, "label=?", label);
	}

	/**
	 * Pops started services until one targets GPSStateChecker; popped intents are gone, so a later
	 * call only sees services started after them.
	 */
	private boolean locationLoggingStarted() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (intent.getComponent().getClassName().equals(GPSStateChecker.class.getName()))
				return true;
		return false;
	}

	@Test
	public void quarterHourAlarmLogsLocationsSchedulesPromptsAndReminds() throws Exception {
		startToOverview();
		// The repeating alarm recurs every 900000 ms, which is fifteen minutes.
		ScheduledAlarm quarter = alarms(0, 0).get(0);
		assertEquals(900000L, quarter.interval);
		// Taken before firing, so every prompt alarm that firing sets must lie after it.
		long now = System.currentTimeMillis();
		fire(quarter);
		assertTrue(locationLoggingStarted());

		// six moments of today at least an hour apart; only those still ahead get an alarm
		List<ScheduledAlarm> prompts = alarms(NotificationReceiver.SHOWESMNOTIFICATION + 1, NotificationReceiver.SHOWESMNOTIFICATION + 6);
		// The hour decides both whether all six prompts must exist and whether a reminder row is
		// expected.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour < 8) // the moments lie from 08:00 on, all still ahead
			assertEquals(6, prompts.size());
		// Each prompt must be ahead of now and at least 3600000 ms, one hour, from every other; a
		// == b skips comparing an alarm with itself.
		for (ScheduledAlarm a : prompts) {
			assertTrue(a.triggerAtTime > now);
			for (ScheduledAlarm b : prompts)
				assertTrue(a == b || Math.abs(a.triggerAtTime - b.triggerAtTime) >= 3600000L);
		}

		// Kept so the end can show that a second firing neither cancels nor replaces the first
		// prompt's pending intent.
		PendingIntent first = prompt(1);
		String reminder = app.getString(R.string.notification_today);
		// At 14:xx the hour lies in 9..22, so one reminder row is expected; at 07:xx or 23:xx none
		// is.
		int expected = hour >= 9 && hour <= 22 ? 1 : 0; // nothing entered yet: the last slot is 04:00
		assertEquals(expected, reminders(reminder));
		// once an hour, and the prompts once a day
		fire(quarter);
		// A second firing within the same hour must not add another reminder row.
		assertEquals(expected, reminders(reminder));
		// Comparing request code to trigger time maps shows the second firing left the prompt
		// moments unchanged, whatever order the shadow lists them in.
		assertEquals(promptTimes(prompts), promptTimes(alarms(NotificationReceiver.SHOWESMNOTIFICATION + 1, NotificationReceiver.SHOWESMNOTIFICATION + 6)));
		assertSame(first, prompt(1));
	}

	/** The pending broadcast of the n-th prompt of the day. */
	private PendingIntent prompt(int n) {
		// FLAG_NO_CREATE turns this into a lookup: it returns the pending intent already
		// registered for this request code and an equal intent, or null, and never creates one.
		return PendingIntent.getBroadcast(app, NotificationReceiver.SHOWESMNOTIFICATION + n, new Intent(app, NotificationReceiver.class),
				PendingIntent.FLAG_NO_CREATE);
	}

	/** The trigger times of the prompt alarms by request code. */
	private static Map<Integer, Long> promptTimes(List<ScheduledAlarm> prompts) {
		Map<Integer, Long> times = new HashMap<Integer, Long>();
		for (ScheduledAlarm prompt : prompts)
			times.put(shadowOf(prompt.operation).getRequestCode(), prompt.triggerAtTime);
		return times;
	}

	@Test
	public void promptIsShownAndClearedTenMinutesLater() throws Exception {
		startToOverview();
		// The repeating alarm has to run first, so the day's prompts exist before the first one is
		// sent.
		fire(alarms(0, 0).get(0));
		runNotificationService();
		// the first prompt rings (its alarm is set only when its moment is still ahead)
		prompt(1).send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// One Notification row labelled with the experience title shows that the prompt was shown.
		assertEquals(1, reminders(app.getString(R.string.experience_title)));
		// SHOWESMONSTARTUP must hold a time less than 60000 ms, one minute, before Settings'
		// current time, so it was set by this prompt.
		assertTrue(Settings.getTimeInMillis() - Settings.getSettings(app).getLong("SHOWESMONSTARTUP", 0) < 60000);
		assertEquals(1, runNotificationService());

		// The clear alarm is found by request code 2001 and counts in elapsed realtime with
		// wake-up.
		ScheduledAlarm clear = alarms(2001, 2001).get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, clear.type);
		// The trigger must lie about 600000 ms, ten minutes, ahead within one minute: with
		// elapsedRealtime 100000, any trigger between 640000 and 760000 passes.
		assertTrue(Math.abs(clear.triggerAtTime - SystemClock.elapsedRealtime() - 600000L) < 60000);
		fire(clear);
		// Peeking leaves the service intent queued; its two extras carry the action and type that
		// the clear alarm hands to the service.
		Intent service = shadowOf(app).peekNextStartedService();
		assertEquals(2, service.getIntExtra("notification_action", 0));
		assertEquals(1, service.getIntExtra("notification_type", 0));
	}

	@Test
	public void newDayRefreshesTheFieldworksFirst() throws Exception {
		startToOverview();
		// A past day stored as current makes the next firing see a day change.
		Settings.getSettingsEditor(app).putString(Settings.SETTING_CURRENT_DAY, "2000-01-01").commit();
		fire(alarms(0, 0).get(0));
		final String today = DateFormat.format("yyyy-MM-dd", Calendar.getInstance()).toString();
		// The day change completes later, so the test polls first until the setting holds today's
		// date in the same yyyy-MM-dd form, then until location logging has started.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return today.equals(Settings.getSettings(app).getString(Settings.SETTING_CURRENT_DAY, ""));
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return locationLoggingStarted();
			}
		});
	}
}
