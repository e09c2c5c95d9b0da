/*
 * Covers how registration fails or differs against the test server: no voucher chosen, a wrong
 * password, a panel member bound to another phone, a server that doesn't answer, and the demo
 * account. The failing cases share a helper that waits for the expected toast and checks that the
 * screen stays open and nothing is saved as registered.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.concurrent.Callable;

import nl.valratia.android.nscr.cit.provider.CitFieldWork;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends TboTestCase {

	private void registerExpectingToast(String panel, String password, int voucher, int message) throws Exception {
		TboActivity start = Robolectric.buildActivity(TboActivity.class).setup().get();
		final RegisterActivity register = register(start, panel, password, voucher);
		final String expected = app.getString(message);
		// Polls because the toast appears only after the server's reply has been handled off the
		// main thread.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(register.isFinishing());
		assertFalse(RegisterActivity.isRegisterd(app));
	}

	@Test
	public void noVoucherChosenAsksForOne() throws Exception {
		TboActivity start = Robolectric.buildActivity(TboActivity.class).setup().get();
		// Voucher 0 means none was chosen: the toast shows at once and the server never receives a
		// phone key, so phonekey returns null.
		register(start, "123456", "geheim", 0);
		assertEquals("selecteer een cadeaubon", ShadowToast.getTextOfLatestToast());
		assertEquals(null, server.phonekey("123456"));
	}

	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception {
		registerExpectingToast("123456", "fout", 1, R.string.login_failed);
	}

	@Test
	public void respondentOfAnotherPhoneIsRefused() throws Exception {
		// The panel member is first registered with the default device id. Clearing the settings
		// and changing the id then makes the second registration come from another phone.
		startToOverview("654321", "welkom");
		Settings.getSettingsEditor(app).clear().commit();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("111111111111111");
		registerExpectingToast("654321", "welkom", 2, R.string.app_error_phonekey);
	}

	@Test
	public void serverThatDoesNotAnswerShowsNoInternet() throws Exception {
		// With the server stopped, the request fails and the no-internet message is shown.
		server.stop();
		registerExpectingToast("123456", "geheim", 1, R.string.app_error_no_internet);
	}

	@Test
	public void demoAccountGetsPhoneKey999999AndAFieldworkMadeOnTheDevice() throws Exception {
		// The demo account gets phone key 999999 and exactly one field work, named test and
		// beginning today, created on the device.
		startToOverview("999999", "999999");
		assertTrue(RegisterActivity.isDemo(app));
		assertEquals("999999", server.phonekey("999999"));
		Cursor c = app.getContentResolver().query(CitFieldWork.CONTENT_URI, CitFieldWork.getcolumns(), null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("test", c.getString(c.getColumnIndex("name")));
		assertEquals(DateFormat.format("yyyy-MM-dd", Calendar.getInstance()).toString(), c.getString(c.getColumnIndex("begin_date")));
		c.close();
	}
}
