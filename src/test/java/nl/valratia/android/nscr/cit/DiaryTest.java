/*
 * Robolectric tests of ObservationListActivity, the diary. One fills the slots before now and
 * checks the rows, the start time offered by the add button and that adding is no longer offered
 * once slot now is filled; the other fills every slot of the day and checks that the fieldwork is
 * closed and the finish button returns RESULT_OK. Observations are inserted into the provider
 * before the diary opens, and list rows are polled for before they are read.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import nl.valratia.android.nscr.cit.provider.CitFieldWork;
import nl.valratia.android.nscr.cit.provider.Observation;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DiaryTest extends TboTestCase {

	/**
	 * Reads the text of one column of a diary row view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void diaryListsEnteredSlotsAndAddsOnlyBehindNow() throws Exception {
		final FieldWorkActivity overview = startToOverview();
		// inOneSlot keeps the run within one time slot, so now stays the slot the diary treats as
		// current.
		inOneSlot(new SlotPart<Void>() {
			public Void run(int now) throws Exception {
				listAndAdd(overview, now);
				return null;
			}
		});
	}

	private void listAndAdd(FieldWorkActivity overview, int now) throws Exception {
		// Slot 0 holds Slapen and slots 1..now-1 hold Werken with Lezen, giving now rows: with now
		// = 5 the list shows slots 0 to 4.
		app.getContentResolver().delete(Observation.CONTENT_URI, null, null);
		insertObservation(0, 1, "Slapen", 0, "", 0);
		for (int slot = 1; slot < now; slot++)
			insertObservation(slot, 6, "Werken", 8, "Lezen", 0);
		ActivityController<ObservationListActivity> diary = openDiary(overview);
		ListView list = waitForRows((ListView) diary.get().findViewById(android.R.id.list), now);
		View first = list.getAdapter().getView(0, null, list);
		// The first row shows only 04:00, while the last shows the start and end of slot now - 1
		// joined by a dash and a line break.
		assertEquals("04:00", text(first, R.id.column_time));
		assertEquals("Slapen", text(first, R.id.column_first));
		View last = list.getAdapter().getView(now - 1, null, list);
		assertEquals(TimeSlot.toStartTimeString(now - 1) + "-\n" + TimeSlot.toEndTimeString(now - 1), text(last, R.id.column_time));
		Button add = (Button) diary.get().findViewById(R.id.addtimeslot);
		// With slots 0..now-1 filled, the next slot to enter is now, which the time screen shows
		// as its start.
		assertTrue(add.isEnabled());

		// add activity, then back to the diary: the list still shows its rows
		add.performClick();
		// The tap must leave the diary's rows in place while the time screen opens.
		assertEquals(now, list.getAdapter().getCount()); // the tap leaves the list's rows
		ActivityController<TimeActivity> time = next(diary.get(), TimeActivity.class);
		assertEquals(TimeSlot.toStartTimeString(now), ((TextView) time.get().findViewById(R.id.starttime)).getText());
		// Backing out of the time screen must not lose the diary rows, checked once the diary is
		// back.
		time.get().onBackPressed();
		returnTo(diary, time.get());
		list = waitForRows((ListView) diary.get().findViewById(android.R.id.list), now);
		assertEquals("Slapen", text(list.getAdapter().getView(0, null, list), R.id.column_first));

		// Skipped in the day's last slot; otherwise slot now is filled too, and after pause and
		// resume reload the list the add button is disabled.
		if (now < TimeSlot.getLastTimeSlot()) {
			insertObservation(now, 6, "Werken", 0, "", 0);
			diary.pause().resume();
			waitForRows((ListView) diary.get().findViewById(android.R.id.list), now + 1);
			assertFalse(add.isEnabled());
		}
	}

	@Test
	public void completeDayClosesTheFieldworkAndFinishedReturnsOk() throws Exception {
		// Fills slot 0 through the last slot, so the diary finds the day complete on opening.
		for (int slot = 0; slot <= TimeSlot.getLastTimeSlot(); slot++)
			insertObservation(slot, 1, "Slapen", 0, "", 0);
		ActivityController<ObservationListActivity> diary = openDiary();
		waitForRows((ListView) diary.get().findViewById(android.R.id.list), TimeSlot.getLastTimeSlot() + 1);
		// Opening a complete diary shows the completion dialog and sets state 2 on fieldwork row
		// 1.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.fieldwork_timeslot_complete_dialog_title), shadowOf(dialog).getTitle());
		Cursor fieldwork = app.getContentResolver().query(CitFieldWork.CONTENT_URI, CitFieldWork.getcolumns(), "id=1", null, null);
		fieldwork.moveToFirst();
		assertEquals(2, fieldwork.getInt(fieldwork.getColumnIndex("state")));
		fieldwork.close();
		// The add button is reused as the finish button; tapping it sets RESULT_OK and finishes
		// the diary.
		Button finished = (Button) diary.get().findViewById(R.id.addtimeslot);
		assertEquals(app.getString(R.string.finished), finished.getText());
		finished.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(diary.get()).getResultCode());
		assertTrue(diary.get().isFinishing());
	}
}
