package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Callable;

import nl.valratia.android.lib.gps.GPSLogger;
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
		server = TboServer.start(new File("stubs/server/tbo-data.json"), 0);
		System.setProperty("tbo.server", server.baseUrl());
	}

	@After
	public void resetStatics() throws Exception {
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

	/** The fieldwork day that the diary covers now: today from 04:00, before that yesterday. */
	protected static Calendar diaryDay() {
		Calendar day = Calendar.getInstance();
		if (day.get(Calendar.HOUR_OF_DAY) < TimeSlot.start_hour)
			day.add(Calendar.DAY_OF_MONTH, -1);
		return day;
	}
}
