package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends TboTestCase {
	@Test
	public void unregisteredStartOpensRegistration() throws Exception {
		TboActivity start = Robolectric.buildActivity(TboActivity.class).setup().get();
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
		assertEquals(4, GlobalFragmentActivity.currentinfo.getMainCategories().size());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		Intent diary = shadowOf(overview).getNextStartedActivity();
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= TimeSlot.start_hour)
			assertEquals(ObservationListActivity.class.getName(), diary.getComponent().getClassName());
		assertTrue(Settings.isFieldWorkDay(app));
	}

	@Test
	public void promptRungLessThanTenMinutesAgoOpensItsQuestionnaire() throws Exception {
		startToOverview();
		Settings.getSettingsEditor(app).putLong("SHOWESMONSTARTUP", Settings.getTimeInMillis() - 60000)
				.putInt(Settings.SETTING_CURRENT_NOTIFICATION, 2).commit();
		TboActivity start = Robolectric.buildActivity(TboActivity.class).setup().get();
		next(start, SocialmediaQuestionsActivity.class);
	}
}
