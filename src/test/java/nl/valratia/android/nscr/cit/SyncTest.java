/*
 * Exercises uploads from SyncService to the test server, started from the menu, from the automatic
 * trysync path, and from the location service's runner. A helper puts one unsynced row in every
 * uploaded table. The tests check that the server gets one row per table, that local rows are
 * marked synced and the day's state advances, and that error replies, an unreachable server or
 * missing wifi leave rows for a later run. Reflection reads or sets the service's private
 * isSyncing, lastSync, SyncRunner and scheduledSync. A last test feeds a local call-log and SMS
 * provider and checks the summaries sent to registered handlers.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import nl.valratia.android.lib.gps.GPSStateChecker;
import nl.valratia.android.lib.provider.GPS;
import nl.valratia.android.nscr.cit.provider.ActivityEntity;
import nl.valratia.android.nscr.cit.provider.CitFieldWork;
import nl.valratia.android.nscr.cit.provider.Experience;
import nl.valratia.android.nscr.cit.provider.Notification;
import nl.valratia.android.nscr.cit.provider.Observation;
import nl.valratia.android.nscr.cit.provider.SocialmediaQuestions;
import nl.valratia.android.nscr.cit.sync.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class SyncTest extends TboTestCase {

	/** One unsynced row in every table that the sync uploads. */
	private void rowsToUpload() {
		ContentValues gps = new ContentValues();
		gps.put("latitude", 52.09);
		gps.put("longitude", 5.11);
		gps.put("provider", "network");
		// The non-ASCII character checks that the street text reaches the server unchanged.
		gps.put("street", "Coöperatiestraat 1");
		gps.put("insert_timestamp", Settings.getcurrenttimestamp());
		gps.put("sync", 0);
		app.getContentResolver().insert(GPS.CONTENT_URI, gps);
		ContentValues note = new ContentValues();
		note.put("fieldwork_id", 1);
		note.put("label", "herinnering");
		note.put("sync", 0);
		app.getContentResolver().insert(Notification.CONTENT_URI, note);
		ContentValues experience = new ContentValues();
		experience.put("fieldwork_id", 1);
		experience.put("answer_happy", 70);
		experience.put("sync", 0);
		app.getContentResolver().insert(Experience.CONTENT_URI, experience);
		ContentValues media = new ContentValues();
		media.put("fieldwork_id", 1);
		media.put("answer_tweets_read", 2);
		media.put("sync", 0);
		app.getContentResolver().insert(SocialmediaQuestions.CONTENT_URI, media);
		ContentValues personal = new ContentValues();
		personal.put("name", "Puzzelen");
		personal.put("description", "");
		personal.put("standard", 0);
		personal.put("sync", 0);
		// Standard 0 marks a personal activity; only those are uploaded, which is why unsynced
		// filters activities on standard=0.
		personal.put("parent_id", 7);
		app.getContentResolver().insert(ActivityEntity.CONTENT_URI, personal);
		// One observation in the last time slot, so the observations table has something to send
		// too.
		insertObservation(TimeSlot.getLastTimeSlot(), 1, "Slapen", 0, "", 0);
	}

	private int unsynced(Uri uri) {
		// Gives "sync!=1 and (standard=0)" when the caller passes ActivityEntity.CONTENT_URI
		// itself, and "sync!=1 and (1)" for every other table.
		return count(uri, "sync!=1 and (" + (uri == ActivityEntity.CONTENT_URI ? "standard=0" : "1") + ")");
	}

	private int state(int fieldwork) {
		// Expects the field work to exist; the cursor is read at its first row.
		Cursor c = app.getContentResolver().query(CitFieldWork.CONTENT_URI, null, "id=" + fieldwork, null, null);
		c.moveToFirst();
		int state = c.getInt(c.getColumnIndex("state"));
		c.close();
		return state;
	}

	@Test
	public void manualSyncUploadsEveryTableMarksRowsAndClosesTheDay() throws Exception {
		final FieldWorkActivity overview = startToOverview();
		rowsToUpload();
		ContentValues complete = new ContentValues();
		// State 2 on field work 1 lets the sync close the day, which moves it to state 4.
		complete.put("state", 2);
		app.getContentResolver().update(CitFieldWork.CONTENT_URI, complete, "id=1", null);
		shadowOf(overview).clickMenuItem(R.id.menu_sync);
		// The progress dialog is showing as soon as the click returns; its dismissal marks the end
		// of the sync.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
		for (String table : new String[] { "gps_observations", "notifications", "experiences", "socialmedias", "activities", "observations" })
			assertEquals(table, 1, server.rows(table).size());
		assertEquals("Coöperatiestraat 1", ((java.util.Map<?, ?>) server.rows("gps_observations").get(0)).get("street"));
		for (Uri uri : new Uri[] { GPS.CONTENT_URI, Notification.CONTENT_URI, Experience.CONTENT_URI, SocialmediaQuestions.CONTENT_URI,
				ActivityEntity.CONTENT_URI, Observation.CONTENT_URI })
			assertEquals(uri.toString(), 0, unsynced(uri));
		assertEquals(4, state(1));
	}

	@Test
	public void demoAccountOnlyShowsItsDemoMessage() throws Exception {
		FieldWorkActivity overview = startToOverview("999999", "999999");
		rowsToUpload();
		shadowOf(overview).clickMenuItem(R.id.menu_sync);
		// A demo account only gets its message. Sleeping 300 ms and idling leaves time for any
		// background upload before checking that nothing was sent.
		assertEquals(app.getString(R.string.sync_to_server_demo), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, unsynced(GPS.CONTENT_URI));
		assertEquals(0, server.rows("gps_observations").size());
	}

	/** A manual sync that ends with this message as a toast and its progress dialog closed. */
	private void syncExpectingToast(FieldWorkActivity overview, int message) throws Exception {
		shadowOf(overview).clickMenuItem(R.id.menu_sync);
		final Dialog progress = ShadowDialog.getLatestDialog();
		final String expected = app.getString(message);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both the toast and the closed dialog, so the next sync in the test
				// isn't started while this one still runs.
				return expected.equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing();
			}
		});
	}

	@Test
	public void errorReplyIsShownAndEndsTheSync() throws Exception {
		FieldWorkActivity overview = startToOverview();
		rowsToUpload();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("111111111111111");
		// With another device id the server replies with the phone-key error, and the GPS row
		// stays unsynced.
		syncExpectingToast(overview, R.string.app_error_phonekey);
		assertEquals(1, unsynced(GPS.CONTENT_URI));
		// any other error reply: shown as a failed login, and the sync ends too
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		// The real password is kept so it can be restored for the final sync.
		String password = Settings.getSettings(app).getString("password", "");
		Settings.getSettingsEditor(app).putString("password", "fout").commit();
		RegisterActivity.isRegisterd(app);
		syncExpectingToast(overview, R.string.login_failed);
		// the sync is no longer marked as running: the next one goes ahead
		Settings.getSettingsEditor(app).putString("password", password).commit();
		RegisterActivity.isRegisterd(app);
		// This third sync goes ahead and uploads the row, which shows that both failed syncs
		// cleared the running flag.
		shadowOf(overview).clickMenuItem(R.id.menu_sync);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return unsynced(GPS.CONTENT_URI) == 0;
			}
		});
	}

	private boolean syncing() throws Exception {
		// Reads the private isSyncing flag of the singleton through reflection.
		Field syncing = SyncService.class.getDeclaredField("isSyncing");
		syncing.setAccessible(true);
		return (Boolean) syncing.get(SyncService.getInstance(app));
	}

	private void automaticSync() throws Exception {
		Field last = SyncService.class.getDeclaredField("lastSync");
		last.setAccessible(true);
		// Zeroing lastSync places the previous sync at the epoch, long past any minimum interval,
		// so trysync runs SYNC_NORMAL.
		last.set(SyncService.getInstance(app), 0L); // ten minutes later
		SyncService.getInstance(app).trysync(SyncService.SYNC_NORMAL);
		// Waits until the running flag clears, which happens whether the run succeeded or failed.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !syncing();
			}
		});
	}

	@Test
	public void failedUploadsEndTheSyncAndAreSentAgain() throws Exception {
		final FieldWorkActivity overview = startToOverview();
		rowsToUpload();
		// the server can't be reached: the rows are put back and the sync ends
		System.setProperty("tbo.server", "http://127.0.0.1:1/tbo/apis/");
		automaticSync();
		// After the failed upload the rows are set back to sync=0.
		assertEquals(1, count(GPS.CONTENT_URI, "sync=0"));
		assertEquals(1, count(Notification.CONTENT_URI, "sync=0"));
		// an error reply (this phone is no longer the registered one) ends it the same way
		System.setProperty("tbo.server", server.baseUrl());
		// Back on the real server, but with another device id, so the reply is an error.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("111111111111111");
		RegisterActivity.isRegisterd(app);
		automaticSync();
		assertEquals(1, count(Notification.CONTENT_URI, "sync=0"));
		// the next sync sends them
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		RegisterActivity.isRegisterd(app);
		shadowOf(overview).clickMenuItem(R.id.menu_sync);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return unsynced(GPS.CONTENT_URI) == 0 && unsynced(Observation.CONTENT_URI) == 0;
			}
		});
	}

	private void wifi(boolean connected) {
		// Shadows the wifi network info as connected or disconnected, with type wifi, subtype 0
		// and marked available.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void locationServiceSyncsOnWifiAtMostEveryTenMinutes() throws Exception {
		startToOverview();
		rowsToUpload();
		// Created without a start command; its runner and scheduled future are read from private
		// fields.
		org.robolectric.android.controller.ServiceController<GPSStateChecker> controller = Robolectric.buildService(GPSStateChecker.class).create();
		GPSStateChecker service = controller.get();
		Field runner = GPSStateChecker.class.getDeclaredField("SyncRunner");
		runner.setAccessible(true);
		Runnable syncRunner = (Runnable) runner.get(service);
		Field scheduled = GPSStateChecker.class.getDeclaredField("scheduledSync");
		scheduled.setAccessible(true);
		// The first scheduled sync is about five minutes away, with one minute of tolerance.
		assertEquals(5, ((java.util.concurrent.ScheduledFuture<?>) scheduled.get(service)).getDelay(java.util.concurrent.TimeUnit.MINUTES), 1);

		wifi(false);
		// Without wifi the runner uploads nothing; after 300 ms the GPS row is still unsynced.
		syncRunner.run();
		Thread.sleep(300);
		assertEquals(1, unsynced(GPS.CONTENT_URI));

		wifi(true);
		// With wifi the runner uploads, and once observations are synced the server holds one GPS
		// row.
		syncRunner.run();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return unsynced(Observation.CONTENT_URI) == 0;
			}
		});
		assertEquals(1, server.rows("gps_observations").size());
		rowsToUpload();
		// A new batch straight after is not sent, since less than ten minutes have passed, so one
		// GPS row stays unsynced.
		syncRunner.run();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, unsynced(GPS.CONTENT_URI));
		// Destroying the service ends its scheduled work before the next test.
		controller.destroy();
	}

	/** The device's call log and SMS store: two calls in, one out, one missed; three SMS in, one sent. */
	public static class DeviceStores extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database that holds the three tables.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table calls (_id integer primary key, date integer, type integer)");
			db.execSQL("create table inbox (_id integer primary key, thread_id integer, person text, date integer)");
			db.execSQL("create table sent (_id integer primary key, thread_id integer, person text, date integer)");
			long now = System.currentTimeMillis();
			// Two days back, 172 800 000 ms, so the rows stamped with it fall outside today and
			// must not be counted.
			long yesterday = now - 2 * 24 * 3600 * 1000L;
			// Types 1, 1, 2 and 3 give the expected counts of two incoming calls, one outgoing and
			// one missed.
			for (int type : new int[] { 1, 1, 2, 3 })
				db.execSQL("insert into calls (date, type) values (?, ?)", new Object[] { now, type });
			db.execSQL("insert into calls (date, type) values (?, 1)", new Object[] { yesterday });
			for (int i = 0; i < 3; i++)
				db.execSQL("insert into inbox (date) values (?)", new Object[] { now });
			db.execSQL("insert into sent (date) values (?)", new Object[] { now });
			db.execSQL("insert into sent (date) values (?)", new Object[] { yesterday });
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String table = uri.getAuthority().equals("call_log") ? "calls" : uri.getPathSegments().get(0);
			return db.query(table, projection, selection, args, null, null, sortOrder);
		}

		public String getType(Uri uri) {
			// The store is read-only for the service: getType, insert, delete and update do
			// nothing.
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void callLogReportsTodaysCallsAndSmsToTheHandlers() throws Exception {
		// Each registration creates its own instance, so the call-log and SMS authorities each get
		// a separate in-memory database filled with the same rows.
		Robolectric.setupContentProvider(DeviceStores.class, "call_log");
		Robolectric.setupContentProvider(DeviceStores.class, "sms");
		final List<Message> messages = new ArrayList<Message>();
		SyncService service = SyncService.getInstance(app);
		service.addHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// The message is copied because the looper recycles the original once
				// handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		});
		service.callog();
		shadowOf(Looper.getMainLooper()).idle();
		// Two messages are expected: what 4 carries the call summary and what 5 carries the SMS
		// summary, and the two texts differ.
		assertEquals(2, messages.size());
		assertEquals(4, messages.get(0).what);
		assertEquals("telefoon verkeer: \ninkomend 2 gesprekken.\nuitgaand 1 gesprekken.\ngemist 1 gesprekken.", messages.get(0).obj);
		assertEquals(5, messages.get(1).what);
		assertTrue(((String) messages.get(1).obj).endsWith("sms verkeer: \ninkomend 3 smsjes. \nuitgaand 1 smsjes."));
		assertFalse(messages.get(1).obj.equals(messages.get(0).obj));
	}
}
