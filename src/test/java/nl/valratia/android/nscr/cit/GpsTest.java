/*
 * Exercises the location logger service and the location overview under Robolectric. Two shadows
 * stand in for the device: a geocoder that answers any coordinates with a single address line, and
 * a location manager that accepts GPS status listeners so the service can register. Helpers start
 * the service with the extras for its notification, feed simulated fixes five minutes apart on
 * both clocks, and count stored rows through the GPS provider. The first test follows the logger
 * from start through stored fixes, provider switching, state broadcasts and shutdown. The second
 * opens the overview over two stored fixes and checks its status line, rows and map intent.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import nl.valratia.android.lib.gps.GPSLogger;
import nl.valratia.android.lib.gps.GPSStateChecker;
import nl.valratia.android.lib.provider.GPS;
import nl.valratia.android.nscr.cit.activity.GpsoverviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Config(shadows = { GpsTest.DeviceGeocoder.class, GpsTest.DeviceLocationManager.class })
public class GpsTest extends TboTestCase {

	/**
	 * The device's location manager: on the real platform the GpsStatus listeners work for apps
	 * that target SDK 30 or lower, as this one does; Robolectric refuses it on every app above 30.
	 */
	@Implements(LocationManager.class)
	public static class DeviceLocationManager extends ShadowLocationManager {
		@Implementation
		@Override
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// Registration is reported as successful, but the listener is not stored, so no status
			// events ever reach it.
			return true;
		}

		/**
		 * A no-op to match addGpsStatusListener, which stored nothing to remove.
		 */
		@Implementation
		@Override
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	/** The device's geocoder: it knows one street. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Ignores latitude, longitude and maxResults and always returns a one-element list whose
		 * only address line sits at index 0; the tests expect that line in the stored street
		 * column and in the overview row.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, "Stationsplein 1");
			List<Address> addresses = new ArrayList<Address>();
			addresses.add(address);
			return addresses;
		}
	}

	private LocationManager locations() {
		// Under @Config this service is backed by DeviceLocationManager, so shadowOf on it reaches
		// simulateLocation.
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	// Static, so it is shared by every test in the JVM and only grows: each fix adds 300 000 ms,
	// e.g. T becomes T+300000, then T+600000, so fix times strictly increase across tests.
	private static long time = System.currentTimeMillis();

	private void fix(String provider, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(52.09);
		location.setLongitude(5.11);
		location.setAccuracy(accuracy);
		location.setTime(time += 5 * 60000);
		// The looper clock moves forward the same five minutes before the elapsed-realtime stamp
		// is read, so the new fix is five minutes newer than the last on both the wall clock and
		// the elapsed clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations()).simulateLocation(location);
		// Runs the listener callbacks that simulateLocation posted, so the row count is settled
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The icon, message and title extras are what the service builds its ongoing notification
	// from; startCommand(0, 1) delivers the intent with flags 0 and start id 1 after create().
	private ServiceController<GPSStateChecker> startLogging() {
		Intent start = new Intent(app, GPSStateChecker.class).putExtra("ico", R.drawable.ico).putExtra("message", "locatiebepaling")
				.putExtra("title", "Dagboek");
		return Robolectric.buildService(GPSStateChecker.class, start).create().startCommand(0, 1);
	}

	private int rows() {
		// A null selection counts every row in the GPS provider.
		return count(GPS.CONTENT_URI, null);
	}

	@Test
	public void loggingStoresFixesAnswersStateRequestsAndStops() throws Exception {
		ServiceController<GPSStateChecker> service = startLogging();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(manager).getNotification(88);
		// The notification must carry FLAG_ONGOING_EVENT, so the user can't swipe it away while
		// logging runs.
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Index 0 of getState() holds the provider being listened to; a fresh start listens on the
		// network provider.
		assertEquals("network", GPSLogger.getState()[0]);

		fix(LocationManager.NETWORK_PROVIDER, 500); // the first fix after a start is only taken in
		assertEquals(0, rows());
		// The second fix is stored with the geocoded street, its provider and its latitude,
		// checked within 0.001.
		fix(LocationManager.NETWORK_PROVIDER, 500);
		assertEquals(1, rows());
		Cursor row = app.getContentResolver().query(GPS.CONTENT_URI, null, null, null, null);
		row.moveToFirst();
		assertEquals("Stationsplein 1", row.getString(row.getColumnIndex("street")));
		assertEquals("network", row.getString(row.getColumnIndex("provider")));
		assertEquals(52.09, row.getDouble(row.getColumnIndex("latitude")), 0.001);
		row.close();
		// The expected provider follows the device clock: with accuracy 500, hour 12 expects gps,
		// while hour 8 or 23 expects network, since both bounds are exclusive.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		boolean day = hour > 8 && hour < 23; // by day an inaccurate fix switches to GPS
		assertEquals(day ? "gps" : "network", GPSLogger.getState()[0]);

		// A one-element array lets the anonymous receiver hand the received intent back to the
		// test method.
		final Intent[] state = new Intent[1];
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				state[0] = intent;
			}
		}, new IntentFilter(GPSStateChecker.NL_CENTERDATA_ANDROID_GPSSTATE));
		// The service answers a state request with a state broadcast, which arrives only once the
		// main looper is idled.
		app.sendBroadcast(new Intent(GPSStateChecker.NL_CENTERDATA_ANDROID_GPSSTATEREQUEST));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(day ? "gps" : "network", state[0].getStringExtra("gpsListenState"));
		assertEquals("luisteren", state[0].getStringExtra("gpsstate"));

		// The force-questionnaire broadcast puts the logger back on the network provider,
		// whichever provider it had switched to.
		app.sendBroadcast(new Intent(GPSStateChecker.NL_CENTERDATA_ANDROID_GPSSTATEFORCEQUESTIONNAIRE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("network", GPSLogger.getState()[0]);

		// Destroying the service cancels its notification and stops it listening: two later fixes,
		// including an accurate one of 20, add no rows.
		service.destroy();
		assertNull(shadowOf(manager).getNotification(88));
		int stored = rows();
		fix(LocationManager.NETWORK_PROVIDER, 500);
		fix(LocationManager.NETWORK_PROVIDER, 20);
		assertEquals(stored, rows());
	}

	@Test
	public void overviewListsLocationsShowsTheStatusAndOpensAMap() throws Exception {
		ServiceController<GPSStateChecker> service = startLogging();
		for (int i = 0; i < 3; i++) // the first fix is only taken in: two stored
			fix(LocationManager.NETWORK_PROVIDER, 20);
		startToOverview();
		ActivityController<GpsoverviewActivity> screen = Robolectric.buildActivity(GpsoverviewActivity.class).setup();
		GpsoverviewActivity overview = screen.get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView status = (TextView) overview.findViewById(R.id.textView);
		assertEquals(View.VISIBLE, status.getVisibility());
		// Compared exactly, including the two spaces before the provider name.
		assertEquals("gps status:  network", status.getText().toString());
		// Waits until the adapter holds the two stored fixes.
		final ListView list = waitForRows((ListView) overview.findViewById(android.R.id.list), 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Stationsplein 1", ((TextView) row.findViewById(android.R.id.text1)).getText());
		assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().endsWith(" network"));
		// Clearing the queue first means getNextStartedActivity returns only the intent the tap
		// fires.
		shadowOf(overview).clearNextStartedActivities();
		tap(list, 0);
		Intent map = shadowOf(overview).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The geo query joins the stored latitude and longitude with a comma and a space.
		assertEquals("geo:0,0?q=52.09, 5.11", map.getDataString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount()); // the tap leaves the list's rows
		screen.pause().stop().destroy();
		// After the screen is destroyed no receiver for the state broadcast remains, so the
		// activity unregisters its receiver during teardown.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(GPSStateChecker.NL_CENTERDATA_ANDROID_GPSSTATE)).isEmpty());
		// The service is destroyed last so its location listener doesn't outlive the test.
		service.destroy();
	}
}
