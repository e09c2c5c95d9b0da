/*
 * Tests how the start activity routes and what a registration sets up. An unregistered start opens
 * registration. A successful registration stores the phone key and voucher on the server, loads
 * the main categories, schedules an alarm and opens the overview. Further tests cover the overview
 * reloading once the diary returns, failed fetches after registration, and a recent prompt
 * reopening its questionnaire.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.Callable;

import nl.valratia.android.nscr.cit.provider.CitFieldWork;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends TboTestCase {
	@Test
	public void unregisteredStartOpensRegistration() throws Exception {
		TboActivity start = Robolectric.buildActivity(TboActivity.class).setup().get();
		// next() gives the controller of the activity that the start launched.
		RegisterActivity register = next(start, RegisterActivity.class).get();
		assertNotNull(register.findViewById(R.id.reg_panelmember));
		assertNotNull(register.findViewById(R.id.reg_password));
		assertNotNull(register.findViewById(R.id.respondent_extra));
		assertNotNull(register.findViewById(R.id.reg_save));
	}

	@Test
	public void registrationWithTheVoucherReturnsToTheStartWhichFetchesAndOpensOverview() throws Exception {
		FieldWorkActivity overview = startToOverview();
		assertTrue(RegisterActivity.isRegisterd(app));
		assertEquals(DEVICE_ID, server.phonekey("123456"));
		assertEquals("1", server.voucher("123456"));
		// The fetch after registration leaves four main categories in the shared currentinfo.
		assertEquals(4, GlobalFragmentActivity.currentinfo.getMainCategories().size());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Registration schedules at least one alarm.
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		Intent diary = shadowOf(overview).getNextStartedActivity();
		// The diary is expected only from start_hour on; before that, what was started is not
		// checked.
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= TimeSlot.start_hour)
			assertEquals(ObservationListActivity.class.getName(), diary.getComponent().getClassName());
		assertTrue(Settings.isFieldWorkDay(app));
	}

	@Test
	public void overviewThatOpenedTheDiaryReloadsWhenTheDiaryCloses() throws Exception {
		startToOverview();
		// The applaunch extra opens the overview as at app start, which from start_hour also opens
		// today's diary.
		ActivityController<FieldWorkActivity> overview = Robolectric.buildActivity(FieldWorkActivity.class,
				new Intent(app, FieldWorkActivity.class).putExtra("applaunch", true)).setup();
		final ListView list = waitForRows((ListView) overview.get().findViewById(android.R.id.list), 2);
		ContentValues synced = new ContentValues();
		synced.put("state", 4);
		// Field work 2 is marked state 4 outside the list, so the list shows it only after a
		// reload.
		app.getContentResolver().update(CitFieldWork.CONTENT_URI, synced, "id=2", null);
		Intent diary = shadowOf(overview.get()).getNextStartedActivity();
		// Pausing and stopping mimics the diary covering the overview. The cancelled result is
		// delivered only when a diary was actually started.
		overview.pause().stop();
		if (diary != null) // from 04:00 the start opens the diary of today's fieldwork
			shadowOf(overview.get()).receiveResult(diary, Activity.RESULT_CANCELED, null);
		// Restarting and resuming triggers the reload; row 0, the later field work, then shows the
		// synced label.
		overview.restart().resume();
		final String label = app.getString(R.string.fieldwork_synced);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View later = list.getAdapter().getView(0, null, list);
				return label.equals(((TextView) later.findViewById(android.R.id.text2)).getText().toString());
			}
		});
	}

	@Test
	public void activitiesThatCannotBeFetchedShowTheConnectionErrorAndClose() throws Exception {
		final TboActivity start = Robolectric.buildActivity(TboActivity.class).setup().get();
		final RegisterActivity register = register(start, "123456", "geheim", 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return register.isFinishing();
			}
		});
		server.stop(); // no reply to the fetches that follow the registration
		// The register result is handed back by hand, since Robolectric does not route results
		// between activities on its own.
		shadowOf(start).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return start.isFinishing();
			}
		});
		// With no reply to the fetches, the start finishes and toasts connection_failed.
		assertEquals(app.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void promptRungLessThanTenMinutesAgoOpensItsQuestionnaire() throws Exception {
		startToOverview();
		// A mark 60 000 ms old lies within the ten-minute window, and current notification 2
		// selects the social media questionnaire.
		Settings.getSettingsEditor(app).putLong("SHOWESMONSTARTUP", Settings.getTimeInMillis() - 60000)
				.putInt(Settings.SETTING_CURRENT_NOTIFICATION, 2).commit();
		TboActivity start = Robolectric.buildActivity(TboActivity.class).setup().get();
		next(start, SocialmediaQuestionsActivity.class);
	}
}
