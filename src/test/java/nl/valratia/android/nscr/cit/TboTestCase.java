package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Callable;

import nl.valratia.android.lib.gps.GPSLogger;
import nl.valratia.android.nscr.cit.provider.CitFieldWork;
import nl.valratia.android.nscr.cit.provider.Observation;
import nl.valratia.android.nscr.cit.sync.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tbo.server.TboServer;

/**
 * Plays the device for the app: a device id, the permissions, the server stand-in on a free port.
 * Resets the app's singletons and static state after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TboTestCase {
	public static final String DEVICE_ID = "356938035643809";
	protected TboServer server;
	protected Application app;

	@Before
	public void playDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		server = TboServer.start(new File("stubs/server/tbo-data.json"), 0);
		System.setProperty("tbo.server", server.baseUrl());
	}

	@After
	public void resetStatics() throws Exception {
		// a sync still running would go on with the next test's database
		Field service = SyncService.class.getDeclaredField("service");
		service.setAccessible(true);
		Field syncing = SyncService.class.getDeclaredField("isSyncing");
		syncing.setAccessible(true);
		for (int i = 0; i < 200 && service.get(null) != null && (Boolean) syncing.get(service.get(null)); i++)
			Thread.sleep(25);
		server.stop();
		System.clearProperty("tbo.server");
		setStatic(TboDbModel.class, "instance", null);
		setStatic(SyncService.class, "service", null);
		setStatic(GPSLogger.class, "gpsLogger", null);
		setStatic(RegisterActivity.class, "credentials", null);
		setStatic(RegisterActivity.class, "task", null);
		setStatic(RegisterActivity.class, "apikey", null);
		GlobalFragmentActivity.currentinfo = new CategoryInfo();
		Settings.dayidentifier = Settings.UNDEFINED;
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Idles the main looper until the condition holds; AsyncTasks run on real threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 400);
	}

	protected static boolean waitFor(Callable<Boolean> condition, int rounds) throws Exception {
		for (int i = 0; i < rounds; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(25);
		}
		if (rounds < 400)
			return false;
		fail("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		return false;
	}

	/** The activity that this one started last, built and shown. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
		if (!intent.getComponent().getClassName().equals(expected.getName()))
			fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Starts the app and registers as the respondent would: fields, voucher, save. */
	protected RegisterActivity register(TboActivity start, String panel, String password, int voucher) throws Exception {
		RegisterActivity register = next(start, RegisterActivity.class).get();
		((EditText) register.findViewById(R.id.reg_panelmember)).setText(panel);
		((EditText) register.findViewById(R.id.reg_password)).setText(password);
		((Spinner) register.findViewById(R.id.respondent_extra)).setSelection(voucher);
		register.findViewById(R.id.reg_save).performClick();
		return register;
	}

	/** Starts the app, registers the respondent and follows the start to the fieldwork overview. */
	protected FieldWorkActivity startToOverview(String panel, String password) throws Exception {
		final TboActivity start = Robolectric.buildActivity(TboActivity.class).setup().get();
		final RegisterActivity register = register(start, panel, password, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return register.isFinishing();
			}
		});
		shadowOf(start).receiveResult(register.getIntent(), shadowOf(register).getResultCode(), null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return start.isFinishing();
			}
		});
		return next(start, FieldWorkActivity.class).get();
	}

	protected FieldWorkActivity startToOverview() throws Exception {
		return startToOverview("123456", "geheim");
	}

	/** Opens the diary of fieldwork 1 by a tap in the overview (fieldwork 1 covers the diary day). */
	protected ActivityController<ObservationListActivity> openDiary() throws Exception {
		return openDiary(startToOverview());
	}

	protected ActivityController<ObservationListActivity> openDiary(FieldWorkActivity overview) throws Exception {
		shadowOf(overview).clearNextStartedActivities();
		ContentValues values = new ContentValues();
		values.put("begin_date", DateFormat.format("yyyy-MM-dd", diaryDay()).toString());
		values.put("state", 1);
		app.getContentResolver().update(CitFieldWork.CONTENT_URI, values, "id=1", null);
		overview = Robolectric.buildActivity(FieldWorkActivity.class).setup().get();
		final ListView list = waitForRows((ListView) overview.findViewById(android.R.id.list), 2);
		for (int i = 0; i < 2; i++)
			if (((Cursor) list.getItemAtPosition(i)).getInt(1) == 1)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return next(overview, ObservationListActivity.class);
	}

	/** Finishes the child's part: the caller gets the child's result and is shown again. */
	protected static void returnTo(ActivityController<? extends Activity> caller, Activity child) {
		caller.pause().stop();
		shadowOf(caller.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		caller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the NotificationService intents that the app started, as the system would. */
	protected int runNotificationService() {
		int count = 0;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (intent.getComponent().getClassName().equals(NotificationService.class.getName())) {
				Robolectric.buildIntentService(NotificationService.class, intent).create().handleIntent();
				count++;
			}
		return count;
	}

	/** How many rows the provider has that match the selection. */
	protected int count(Uri uri, String selection, String... args) {
		Cursor c = app.getContentResolver().query(uri, null, selection, args, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** Waits until the list shows this many rows (its loader runs on a background thread). */
	protected static ListView waitForRows(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
		return list;
	}

	/** Taps the list row at this position. */
	protected static void tap(ListView list, int position) {
		if (list.getChildCount() == 0) { // lay the list out as the next frame would
			View root = list.getRootView();
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getWidth(), root.getHeight());
		}
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/**
	 * The fieldwork day that the diary tests use: today from 04:30, before that yesterday (whose
	 * diary is open until 04:00 and then full), so that a few slots always lie before now.
	 */
	protected static Calendar diaryDay() {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.MINUTE, -(TimeSlot.start_hour * 60 + 30));
		return day;
	}

	/** The slot of now in the diary day, as the diary counts it. */
	protected static int nowSlot() {
		Calendar start = diaryDay();
		start.set(Calendar.HOUR_OF_DAY, TimeSlot.start_hour);
		start.set(Calendar.MINUTE, 0);
		long slot = (System.currentTimeMillis() - start.getTimeInMillis()) / 600000;
		return (int) Math.min(slot, TimeSlot.getLastTimeSlot());
	}

	/** A part of a test that holds only while now stays in the given slot. */
	protected interface SlotPart<T> {
		T run(int now) throws Exception;
	}

	/**
	 * Runs the part with the slot of now; when it fails because a 10-minute boundary passed while it
	 * ran, runs it once more in the new slot.
	 */
	protected static <T> T inOneSlot(SlotPart<T> part) throws Exception {
		int now = nowSlot();
		try {
			return part.run(now);
		} catch (AssertionError e) {
			if (now == nowSlot())
				throw e;
			return part.run(nowSlot());
		}
	}

	/** Stores an entered slot of fieldwork 1 as the diary does, context questions answered (0). */
	protected void insertObservation(int slot, int id1, String val1, int id2, String val2, int context) {
		ContentValues row = new ContentValues();
		row.put("fieldwork_id", 1);
		row.put("begin_timeslot", slot);
		row.put("primary_activity_id", id1);
		row.put("val1", val1);
		row.put("secondary_activity_id", id2);
		row.put("val2", val2);
		row.put("action", 1);
		row.put("sync", 0);
		for (String flag : new String[] { "flag_alone", "flag_with_kids", "flag_with_household", "flag_with_others_custom_alt1",
				"flag_with_others_custom_alt2" })
			row.put(flag, 0);
		row.put("flag_with_partner", 1);
		for (int i = 1; i <= 11; i++)
			row.put("context_flag_" + i, context);
		app.getContentResolver().insert(Observation.CONTENT_URI, row);
	}
}
