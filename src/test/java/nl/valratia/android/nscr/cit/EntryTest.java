/*
 * Robolectric tests of entering diary entries through TimeActivity and the screens it starts:
 * MainCategoryActivity, SecondCategoryActivity, OtherCategoryActivity and ChangeTimeActivity. Each
 * test walks the screen chain with next(), which follows the screen just started, and returnTo(),
 * which comes back to the caller, then checks the entry screen's views, toasts, the shared
 * GlobalFragmentActivity.currentinfo and the rows in the Observation and ActivityEntity providers.
 * Saved rows are polled for with waitFor. List positions stand for fixed categories, named in the
 * comment beside each tap.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.ListPopupWindow;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import nl.valratia.android.nscr.cit.provider.ActivityEntity;
import nl.valratia.android.nscr.cit.provider.Observation;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EntryTest extends TboTestCase {

	@Test
	public void enterMainAndSecondCategoryWithWhomAndSave() throws Exception {
		// With no entries stored, the diary's add button opens a new entry at slot 0.
		ActivityController<ObservationListActivity> diary = openDiary();
		diary.get().findViewById(R.id.addtimeslot).performClick();
		final ActivityController<TimeActivity> time = next(diary.get(), TimeActivity.class);
		time.get().findViewById(R.id.addactivity).performClick();
		ActivityController<MainCategoryActivity> main = next(time.get(), MainCategoryActivity.class);
		// Position 1 of the main list leads to a second-category list of three items.
		tap((ListView) main.get().findViewById(R.id.maincategory), 1); // Eten en drinken
		ActivityController<SecondCategoryActivity> second = next(main.get(), SecondCategoryActivity.class);
		ListView seconds = (ListView) second.get().findViewById(R.id.maincategory);
		assertEquals(3, seconds.getAdapter().getCount());
		// The info button of row 0 opens a dialog with that category's description, checked before
		// the row is chosen.
		seconds.getAdapter().getView(0, null, seconds).findViewById(R.id.InfoView1).performClick();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("De eerste maaltijd van de dag", shadowOf(info).getMessage());
		tap(seconds, 0); // Ontbijt
		// Choosing a second category finishes both category screens, so each is unwound in turn
		// back to the entry.
		assertTrue(second.get().isFinishing());
		returnTo(main, second.get());
		assertTrue(main.get().isFinishing());
		returnTo(time, main.get());
		TimeActivity entry = time.get();
		assertEquals("Ontbijt", ((TextView) ((android.view.ViewGroup) entry.findViewById(R.id.act1)).getChildAt(0)).getText());
		// Save stays disabled until a with-whom choice is made.
		assertFalse(entry.findViewById(R.id.saveentry).isEnabled());
		entry.findViewById(R.id.checked_text_kids).performClick();
		entry.findViewById(R.id.checked_text_noone).performClick();
		// Choosing no one after kids unchecks kids, so the two choices exclude each other.
		assertFalse(((CheckedTextView) entry.findViewById(R.id.checked_text_kids)).isChecked());
		assertTrue(entry.findViewById(R.id.saveentry).isEnabled());
		entry.findViewById(R.id.saveentry).performClick();
		// The cursor is queried once and requeried on each poll; the poll also waits until
		// currentinfo has moved on to slot 1.
		final Cursor rows = app.getContentResolver().query(Observation.CONTENT_URI, null, "action=1", null, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				rows.requery();
				return rows.getCount() == 1 && GlobalFragmentActivity.currentinfo.getFirstTimeSlot() == 1;
			}
		});
		rows.moveToFirst();
		assertEquals(0, rows.getInt(rows.getColumnIndex("begin_timeslot")));
		assertEquals(3, rows.getInt(rows.getColumnIndex("primary_activity_id")));
		assertEquals("Ontbijt", rows.getString(rows.getColumnIndex("val1")));
		// flag_alone holds the no-one choice, and flag_with_kids stays 0 because kids was
		// unchecked.
		assertEquals(1, rows.getInt(rows.getColumnIndex("flag_alone")));
		assertEquals(0, rows.getInt(rows.getColumnIndex("flag_with_kids")));
		assertEquals(1, rows.getInt(rows.getColumnIndex("fieldwork_id")));
		rows.close();
		// After saving, the entry screen moves on to slot 1, starting 04:10, unless slot 0 was the
		// current slot.
		if (TimeSlot.getCurrentTimeSlot() > 0) // else the entry reached now and closed
			assertEquals("04:10", ((TextView) entry.findViewById(R.id.starttime)).getText());
	}

	/** Opens a new entry from the diary's add button. */
	private ActivityController<TimeActivity> newEntry() throws Exception {
		// Goes through the diary's add button, so the entry starts at the first slot not yet
		// filled.
		ActivityController<ObservationListActivity> diary = openDiary();
		diary.get().findViewById(R.id.addtimeslot).performClick();
		return next(diary.get(), TimeActivity.class);
	}

	/** Adds a main category without sub-categories through MainCategoryActivity. */
	private void addMain(ActivityController<TimeActivity> time, int position) throws Exception {
		// Meant for main categories that return straight to the entry, with no second-category
		// screen between.
		time.get().findViewById(R.id.addactivity).performClick();
		ActivityController<MainCategoryActivity> main = next(time.get(), MainCategoryActivity.class);
		tap((ListView) main.get().findViewById(R.id.maincategory), position);
		returnTo(time, main.get());
	}

	private static String chosen(TimeActivity entry, int id) {
		// A hidden activity view means that slot of the entry is empty, which is returned as null.
		android.view.ViewGroup act = (android.view.ViewGroup) entry.findViewById(id);
		return act.getVisibility() == android.view.View.VISIBLE ? ((TextView) act.getChildAt(0)).getText().toString() : null;
	}

	/** Opens "Anders, namelijk..." of Vrije tijd as the next activity of the entry. */
	private ActivityController<OtherCategoryActivity> openOther(ActivityController<TimeActivity> time,
			ActivityController<?>[] chain) throws Exception {
		time.get().findViewById(R.id.addactivity).performClick();
		ActivityController<MainCategoryActivity> main = next(time.get(), MainCategoryActivity.class);
		// Position 3 is Vrije tijd, whose last second-category item opens the free-text screen.
		tap((ListView) main.get().findViewById(R.id.maincategory), 3); // Vrije tijd
		ActivityController<SecondCategoryActivity> second = next(main.get(), SecondCategoryActivity.class);
		ListView seconds = (ListView) second.get().findViewById(R.id.maincategory);
		int last = seconds.getAdapter().getCount() - 1;
		assertEquals("Anders, namelijk...", seconds.getAdapter().getItem(last).toString());
		tap(seconds, last);
		// The main and second controllers are kept in chain so back() can unwind them after
		// OtherCategoryActivity finishes.
		chain[0] = main;
		chain[1] = second;
		return next(second.get(), OtherCategoryActivity.class);
	}

	@SuppressWarnings("unchecked")
	private void back(ActivityController<TimeActivity> time, ActivityController<?>[] chain, Activity other) {
		// Unwinds from the free-text screen to second, main and the entry; the casts hold because
		// openOther put main in chain[0] and second in chain[1].
		returnTo((ActivityController<SecondCategoryActivity>) chain[1], other);
		returnTo((ActivityController<MainCategoryActivity>) chain[0], chain[1].get());
		returnTo(time, chain[0].get());
	}

	@Test
	public void otherCategoryStoresFreeTextAsPersonalActivityOrTakesASuggestion() throws Exception {
		ActivityController<TimeActivity> time = newEntry();
		ActivityController<?>[] chain = new ActivityController<?>[2];
		ActivityController<OtherCategoryActivity> other = openOther(time, chain);
		// Next with empty text keeps the screen open.
		other.get().findViewById(R.id.next).performClick();
		assertFalse(other.get().isFinishing());
		((TextView) other.get().findViewById(R.id.othercategory)).setText("Puzzelen");
		other.get().findViewById(R.id.next).performClick();
		assertTrue(other.get().isFinishing());
		// Free text is stored as a personal activity, standard 0 and sync 0, with parent_id 7, and
		// becomes the entry's first activity.
		Cursor personal = app.getContentResolver().query(ActivityEntity.CONTENT_URI, null, "standard=0 and sync=0", null, null);
		assertEquals(1, personal.getCount());
		personal.moveToFirst();
		assertEquals("Puzzelen", personal.getString(personal.getColumnIndex("name")));
		assertEquals(7, personal.getInt(personal.getColumnIndex("parent_id")));
		personal.close();
		back(time, chain, other.get());
		assertEquals("Puzzelen", chosen(time.get(), R.id.act1));

		// The second pass fills the entry's second activity, act2.
		other = openOther(time, chain);
		// Window and field get focus before the text is inserted at the cursor, as typing would.
		other.windowFocusChanged(true);
		final MultiAutoCompleteTextView text = (MultiAutoCompleteTextView) other.get().findViewById(R.id.othercategory);
		text.requestFocus();
		text.getText().insert(text.getSelectionStart(), "Werk"); // typed
		// Filtering finishes later, so the poll waits until fewer than 7 suggestions remain.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.getAdapter().getCount() < 7; // filtered to Werken
			}
		});
		text.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		// The suggestion popup sits in the private field mPopup of AutoCompleteTextView, read by
		// reflection so its first item can be clicked as a tap would.
		Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		((ListPopupWindow) popup.get(text)).performItemClick(0); // tap the suggestion
		// Taking a suggestion finishes OtherCategoryActivity at once, without pressing next.
		assertTrue(other.get().isFinishing());
		back(time, chain, other.get());
		assertEquals("Werken", chosen(time.get(), R.id.act2));
	}

	@Test
	public void repeatCopiesThePreviousSlotDeleteRemovesAnActivityAndSleepIsSoftChecked() throws Exception {
		// Slots 0 and 1 are filled, so the new entry is for slot 2 and repeat copies slot 1: both
		// activities and the partner check.
		for (int slot = 0; slot < 2; slot++)
			insertObservation(slot, 6, "Werken", 8, "Lezen", 0);
		ActivityController<TimeActivity> time = newEntry();
		TimeActivity entry = time.get();
		assertTrue(entry.findViewById(R.id.repeatentry).isEnabled());
		entry.findViewById(R.id.repeatentry).performClick();
		assertEquals("Werken", chosen(entry, R.id.act1));
		assertEquals("Lezen", chosen(entry, R.id.act2));
		assertTrue(((CheckedTextView) entry.findViewById(R.id.checked_text_partner)).isChecked());

		((android.view.ViewGroup) entry.findViewById(R.id.act2)).getChildAt(1).performClick();
		assertEquals(null, chosen(entry, R.id.act2));
		assertEquals(1, GlobalFragmentActivity.currentinfo.size());

		// Position 0 is Slapen; taking it as second activity raises the second-sleep toast.
		addMain(time, 0); // Slapen as the second activity
		assertEquals(app.getString(R.string.softcheck_second_sleep), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatWithoutAnEntryInThePreviousSlotKeepsTheEntry() throws Exception {
		insertObservation(0, 6, "Werken", 8, "Lezen", 0);
		insertObservation(2, 6, "Werken", 0, "", 0); // the slot before was skipped
		ActivityController<ObservationListActivity> diary = openDiary();
		// Row 1 is the entry at slot 2, opened for editing; slot 1 before it is empty, so repeat
		// leaves Werken and no second activity.
		tap(waitForRows((ListView) diary.get().findViewById(android.R.id.list), 2), 1);
		TimeActivity entry = next(diary.get(), TimeActivity.class).get();
		entry.findViewById(R.id.repeatentry).performClick();
		assertEquals("Werken", chosen(entry, R.id.act1));
		assertEquals(null, chosen(entry, R.id.act2));
	}

	@Test
	public void changeEndTimeCoversTheChosenSlotsAndShortSleepIsSoftChecked() throws Exception {
		final ActivityController<TimeActivity> time = newEntry();
		final TimeActivity entry = time.get();
		// Slapen for one slot: confirming the end time unchanged keeps it one slot and raises the
		// short-sleep toast, after which the activity is deleted.
		addMain(time, 0); // Slapen for a single slot
		entry.findViewById(R.id.endtimebutton).performClick();
		ActivityController<ChangeTimeActivity> change = next(entry, ChangeTimeActivity.class);
		change.get().findViewById(R.id.time_set).performClick();
		returnTo(time, change.get());
		assertEquals(app.getString(R.string.softcheck_short_sleep), ShadowToast.getTextOfLatestToast());
		((android.view.ViewGroup) entry.findViewById(R.id.act1)).getChildAt(1).performClick();

		// Position 2 is Werken, which shows the end time button.
		addMain(time, 2); // Werken may change its end time
		assertEquals(android.view.View.VISIBLE, entry.findViewById(R.id.endtimebutton).getVisibility());
		// Inside one slot the end time wheel lists the ends of slots 0..now, now + 1 items, and
		// picking the last makes the entry cover them all.
		int now = inOneSlot(new SlotPart<Integer>() {
			public Integer run(int now) throws Exception {
				entry.findViewById(R.id.endtimebutton).performClick();
				ActivityController<ChangeTimeActivity> wheelScreen = next(entry, ChangeTimeActivity.class);
				ListView wheel = (ListView) wheelScreen.get().findViewById(R.id.hour);
				assertEquals(now + 1, wheel.getAdapter().getCount());
				assertEquals(TimeSlot.toEndTimeString(now), wheel.getAdapter().getItem(now).toString());
				tap(wheel, now);
				wheelScreen.get().findViewById(R.id.time_set).performClick();
				returnTo(time, wheelScreen.get());
				return now;
			}
		});
		assertEquals(TimeSlot.toEndTimeString(now), ((TextView) entry.findViewById(R.id.endtime2)).getText());
		entry.findViewById(R.id.checked_text_noone).performClick();
		// Saving writes one active row per covered slot, so with now = 3 four rows carry
		// primary_activity_id 6; the cursor is requeried on each poll.
		entry.findViewById(R.id.saveentry).performClick();
		final Cursor rows = app.getContentResolver().query(Observation.CONTENT_URI, null, "action=1 and primary_activity_id=6", null, null);
		final int expected = now + 1;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				rows.requery();
				return rows.getCount() == expected;
			}
		});
		rows.close();
	}

	@Test
	public void editingAnEntryAddsALinkedRowAndRetiresTheOldOne() throws Exception {
		// Slots 0 to 2 hold Werken with Lezen, and row 1, slot 1, starts 04:10.
		for (int slot = 0; slot < 3; slot++)
			insertObservation(slot, 6, "Werken", 8, "Lezen", 0);
		ActivityController<ObservationListActivity> diary = openDiary();
		final ListView list = waitForRows((ListView) diary.get().findViewById(android.R.id.list), 3);
		// The id is read before editing, since saving adds a new row instead of changing this one.
		int oldId = (int) list.getAdapter().getItemId(1);
		tap(list, 1);
		assertEquals(3, list.getAdapter().getCount()); // the tap leaves the list's rows
		final ActivityController<TimeActivity> time = next(diary.get(), TimeActivity.class);
		TimeActivity entry = time.get();
		assertEquals("04:10", ((TextView) entry.findViewById(R.id.starttime)).getText());
		assertEquals("Werken", chosen(entry, R.id.act1));
		entry.findViewById(R.id.checked_text_noone).performClick();
		entry.findViewById(R.id.saveentry).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return time.get().isFinishing();
			}
		});
		Cursor old = app.getContentResolver().query(Observation.CONTENT_URI, null, "_id=" + oldId, null, null);
		old.moveToFirst();
		// The old row gets action 2, while the single new active row of slot 1 links back through
		// related_id, takes the no-one choice and keeps Lezen's secondary id 8.
		assertEquals(2, old.getInt(old.getColumnIndex("action")));
		old.close();
		Cursor edited = app.getContentResolver().query(Observation.CONTENT_URI, null, "action=1 and begin_timeslot=1", null, null);
		assertEquals(1, edited.getCount());
		edited.moveToFirst();
		assertEquals(oldId, edited.getInt(edited.getColumnIndex("related_id")));
		assertEquals(1, edited.getInt(edited.getColumnIndex("flag_alone")));
		assertEquals(0, edited.getInt(edited.getColumnIndex("flag_with_partner")));
		assertEquals(8, edited.getInt(edited.getColumnIndex("secondary_activity_id")));
		edited.close();
		// back in the diary the list shows the entries again, the edited one in its place
		returnTo(diary, time.get());
		// Rows of slots 0 and 1 were stored one after the other; once position 1 holds the new row
		// their ids no longer differ by one.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3 && list.getAdapter().getItemId(1) != list.getAdapter().getItemId(0) + 1;
			}
		});
	}
}
