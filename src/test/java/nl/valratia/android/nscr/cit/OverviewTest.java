/*
 * Runs the field-work overview after registration. It waits for the two field works, checks the
 * date and status labels of today's and the later one, and taps each to get either a toast or the
 * diary depending on the hour. It then adds a field work of yesterday and checks that the saved
 * current field work is still today's.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.valratia.android.nscr.cit.provider.CitFieldWork;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OverviewTest extends TboTestCase {
	@Test
	public void listShowsDatesAndStatusAndATapActsByStatus() throws Exception {
		FieldWorkActivity overview = startToOverview();
		shadowOf(overview).clearNextStartedActivities();
		// Waits until the adapter holds both field works, which are loaded asynchronously.
		final ListView list = waitForRows((ListView) overview.findViewById(android.R.id.list), 2);
		// sorted newest first: the fieldwork in a week, then today's
		View later = list.getAdapter().getView(0, null, list);
		View today = list.getAdapter().getView(1, null, list);
		SimpleDateFormat shown = new SimpleDateFormat("dd-MM-yyyy");
		assertEquals(shown.format(Calendar.getInstance().getTime()), ((TextView) today.findViewById(android.R.id.text1)).getText());
		// The test branches on the same flag for both the label and the tap outcome, so it passes
		// at any hour: at or after TimeSlot.start_hour today's field work counts as started.
		boolean started = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= TimeSlot.start_hour;
		assertEquals(app.getString(started ? R.string.fieldwork_started_after_4am : R.string.fieldwork_started_before_4am),
				((TextView) today.findViewById(android.R.id.text2)).getText());
		assertEquals(app.getString(R.string.fieldwork_not_started), ((TextView) later.findViewById(android.R.id.text2)).getText());

		// A tap on a field work that has not started only toasts its status and opens nothing.
		list.performItemClick(later, 0, 0);
		assertEquals(app.getString(R.string.fieldwork_not_started), ShadowToast.getTextOfLatestToast());
		list.performItemClick(today, 1, 1);
		if (started)
			next(overview, ObservationListActivity.class);
		else
			assertEquals(app.getString(R.string.fieldwork_started_before_4am), ShadowToast.getTextOfLatestToast());

		// a fieldwork of yesterday beside today's: today's stays the current one
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		ContentValues fieldwork = new ContentValues();
		// Id 3 differs from the field works already stored, and state 1 marks it as not yet
		// closed.
		fieldwork.put("id", 3);
		// The provider stores dates as yyyy-MM-dd, unlike the dd-MM-yyyy shown in the list.
		fieldwork.put("begin_date", new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()));
		fieldwork.put("name", "gisteren");
		fieldwork.put("state", 1);
		app.getContentResolver().insert(CitFieldWork.CONTENT_URI, fieldwork);
		// A fresh overview chooses the current field work again, and the settings must still point
		// at id 1 and TODAY.
		Robolectric.buildActivity(FieldWorkActivity.class).setup();
		assertEquals(1, Settings.getSettings(app).getInt(Settings.SETTING_FIELDWORKID, -1));
		assertEquals(Settings.TODAY, Settings.getSettings(app).getInt(Settings.SETTING_DAY_IDENTIFIER, -1));
	}
}
