/*
 * Robolectric test of the context questions the diary raises for unanswered entries:
 * ObservationContextGroupActivity shows one question group at a time, and a tap on one of its rows
 * opens ObservationContextActivity listing the day's entries. Choices made there are saved as
 * context flag columns of the Observation rows, which flag() reads back per slot. The flow keeps a
 * fixed order: each detail screen is returned to the group screen before the next tap, dialogs are
 * answered before moving on, and the group save button steps through groups 1 to 3 and then
 * closes.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import nl.valratia.android.nscr.cit.activity.ObservationContextActivity;
import nl.valratia.android.nscr.cit.activity.ObservationContextGroupActivity;
import nl.valratia.android.nscr.cit.provider.Observation;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ContextTest extends TboTestCase {

	/**
	 * Reads one context column of the active (action=1) observation at this slot; the test stores
	 * exactly one per slot, so the first row is the one.
	 */
	private int flag(int slot, String column) {
		Cursor c = app.getContentResolver().query(Observation.CONTENT_URI, null, "action=1 and begin_timeslot=" + slot, null, null);
		c.moveToFirst();
		int value = c.getInt(c.getColumnIndex(column));
		c.close();
		return value;
	}

	/** Opens the detail list of the group row at this position and waits for its rows. */
	private ActivityController<ObservationContextActivity> check(ActivityController<ObservationContextGroupActivity> group, int position,
			final int rows) throws Exception {
		// Taps the group row, follows the detail screen it starts and polls its list until it has
		// this many rows; the detail lists every entry of the day, so callers pass last + 1.
		tap((ListView) group.get().findViewById(R.id.listView1), position);
		ActivityController<ObservationContextActivity> detail = next(group.get(), ObservationContextActivity.class);
		final ListView list = waitForRows((ListView) detail.get().findViewById(android.R.id.list), rows);
		return detail;
	}

	@Test
	public void contextGroupsSetTheFlagsOfTheChosenObservations() throws Exception {
		final FieldWorkActivity overview = startToOverview();
		// the diary asks for the context of the unanswered entries once it reaches now
		ActivityController<ObservationContextGroupActivity> group = inOneSlot(new SlotPart<ActivityController<ObservationContextGroupActivity>>() {
			public ActivityController<ObservationContextGroupActivity> run(int now) throws Exception {
				// Clearing first leaves exactly one entry per slot, each stored with
				// OV_CONTEXT_INSERT so the diary asks for its context.
				app.getContentResolver().delete(Observation.CONTENT_URI, null, null);
				for (int slot = 0; slot <= now; slot++)
					insertObservation(slot, 6, "Werken", 0, "", Observation.OV_CONTEXT_INSERT);
				ActivityController<ObservationListActivity> diary = openDiary(overview);
				waitForRows((ListView) diary.get().findViewById(android.R.id.list), now + 1);
				return next(diary.get(), ObservationContextGroupActivity.class);
			}
		});
		// Index of the last active entry: with slots 0 to 5 stored there are 6 rows and last is 5.
		int last = count(Observation.CONTENT_URI, "action=1") - 1;
		assertEquals(app.getString(R.string.OBS_C1_title), ((TextView) group.get().findViewById(R.id.textTitle)).getText());
		// The section text is checked with its %s filled by 04:00, the start of slot 0.
		assertEquals(app.getString(R.string.OBS_C1_section).replace("%s", "04:00"), ((TextView) group.get().findViewById(R.id.textSection)).getText());

		// flag 1: the chosen entry "happened"
		ActivityController<ObservationContextActivity> detail = check(group, 0, last + 1);
		// Row 1 raises a dialog; its negative button leaves OV_CONTEXT_HAPPEN on slot 1.
		tap((ListView) detail.get().findViewById(android.R.id.list), 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.happenOrFindOut), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tap((ListView) detail.get().findViewById(android.R.id.list), 2);
		// Backing out of the follow-up on row 2 still leaves OV_CONTEXT_YES on slot 2, as asserted
		// below.
		ShadowDialog.getLatestDialog().onBackPressed(); // the follow-up question left unanswered
		detail.get().findViewById(R.id.savetimeslots).performClick();
		// The flags are read from the provider only once the test is back on the group screen.
		returnTo(group, detail.get());
		assertEquals(Observation.OV_CONTEXT_HAPPEN, flag(1, "context_flag_1"));
		assertEquals(Observation.OV_CONTEXT_YES, flag(2, "context_flag_1"));
		// Slot 0 was not chosen, so its flag stays 0.
		assertEquals(0, flag(0, "context_flag_1"));

		// flag 4: the detail list keeps its own choices, by row, whatever flag 1 holds
		detail = check(group, 3, last + 1);
		ListView rows = (ListView) detail.get().findViewById(android.R.id.list);
		// Tapping row 0 twice checks and then unchecks it, and with nothing chosen the result is
		// RESULT_CANCELED.
		tap(rows, 0);
		tap(rows, 0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail.get()).getResultCode());
		tap(rows, 1);
		// Rebuilding row 0's view must not bring back its cleared choice, since rows keep their
		// choices by position.
		rows.getAdapter().getView(0, null, rows); // the first row scrolled back into view
		// Row 2 tapped twice is cleared too, yet the result turns RESULT_OK because row 1 stays
		// chosen; only slot 1 gets flag 4.
		tap(rows, 2);
		tap(rows, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(detail.get()).getResultCode());
		detail.get().findViewById(R.id.savetimeslots).performClick();
		returnTo(group, detail.get());
		assertEquals(Observation.OV_CONTEXT_YES, flag(1, "context_flag_4"));
		assertEquals(0, flag(2, "context_flag_4"));

		// flag 3 (no follow-up question); leaving with nothing chosen asks to drop the choice
		detail = check(group, 2, last + 1);
		// Saving with no row chosen leads to a dialog on the group screen, and its positive button
		// unchecks the group row at position 2.
		detail.get().findViewById(R.id.savetimeslots).performClick();
		returnTo(group, detail.get());
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.noselection), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the group screen handle the click before its checked state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((ListView) group.get().findViewById(R.id.listView1)).isItemChecked(2));

		// group 2: flag 5 on the first entry
		group.get().findViewById(R.id.savetimeslots).performClick();
		assertEquals(app.getString(R.string.OBS_C2_title), ((TextView) group.get().findViewById(R.id.textTitle)).getText());
		detail = check(group, 0, last + 1);
		// Only row 0 is chosen, so slot 0 gets flag 5 and slot 1 keeps 0.
		tap((ListView) detail.get().findViewById(android.R.id.list), 0);
		detail.get().findViewById(R.id.savetimeslots).performClick();
		returnTo(group, detail.get());
		assertEquals(Observation.OV_CONTEXT_YES, flag(0, "context_flag_5"));
		assertEquals(0, flag(1, "context_flag_5"));

		// group 3, then close
		group.get().findViewById(R.id.savetimeslots).performClick();
		assertEquals(app.getString(R.string.OBS_C3_title), ((TextView) group.get().findViewById(R.id.textTitle)).getText());
		// After the third group, saving closes the screen.
		group.get().findViewById(R.id.savetimeslots).performClick();
		assertTrue(group.get().isFinishing());
	}
}
