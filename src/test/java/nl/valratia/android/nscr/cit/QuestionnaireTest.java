/*
 * Tests the three questionnaire screens and the database upgrade that adds their tables. The
 * prompt helper posts a notification and stamps the startup mark as the app does. Each
 * questionnaire test then fills the screen, saves, waits for the row in its provider, runs the
 * notification service, and checks that the prompt and mark are cleared before the activity
 * finishes. The upgrade test turns the live database back into version 1 and resets the singleton,
 * then inserts through freshly set up providers.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.concurrent.Callable;

import nl.valratia.android.nscr.cit.provider.CitFieldWork;
import nl.valratia.android.nscr.cit.provider.DayQuestions;
import nl.valratia.android.nscr.cit.provider.Experience;
import nl.valratia.android.nscr.cit.provider.SocialmediaQuestions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class QuestionnaireTest extends TboTestCase {

	/** A prompt of this type is shown, as NotificationReceiver shows one. */
	private NotificationManager prompt(int type) {
		// The mark is stamped with the current time so the later clear is visible as 0.
		Settings.getSettingsEditor(app).putLong("SHOWESMONSTARTUP", Settings.getTimeInMillis()).commit();
		Intent show = new Intent(app, NotificationService.class).putExtra("notification_type", type).putExtra("notification_message", "vraag");
		Robolectric.buildIntentService(NotificationService.class, show).create().handleIntent();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification has to be present, so the later size of 0 shows that this one
		// was cleared.
		assertEquals(1, shadowOf(manager).size());
		return manager;
	}

	private void waitForRow(final Uri uri) throws Exception {
		// Polls until exactly one row exists, which happens only after the save that runs off the
		// main thread.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(uri, null) == 1;
			}
		});
	}

	private static void touch(SeekBar bar) {
		// Touches go down and up at 70% of the bar's width, right of its midpoint, which is why
		// the stored happy answer is only checked to be above 50.
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, y, 0));
	}

	@Test
	public void experienceNeedsEverySliderTouchedThenStoresAndClearsThePrompt() throws Exception {
		NotificationManager manager = prompt(NotificationService.ESM_IDENTIFIER);
		Activity experience = Robolectric.buildActivity(ExperienceActivity.class).setup().get();
		SeekBar happy = (SeekBar) experience.findViewById(R.id.happy);
		SeekBar relaxed = (SeekBar) experience.findViewById(R.id.Relaxed);
		touch(happy);
		touch((SeekBar) experience.findViewById(R.id.Awake));
		// Saving with Relaxed untouched is refused: the alert toast shows, the untouched bar gets
		// secondary progress 100 while a touched one keeps 0, and the activity stays open.
		experience.findViewById(R.id.save).performClick();
		assertEquals(app.getString(R.string.experiencealert), ShadowToast.getTextOfLatestToast());
		assertEquals(100, relaxed.getSecondaryProgress());
		assertEquals(0, happy.getSecondaryProgress());
		assertFalse(experience.isFinishing());

		touch(relaxed);
		experience.findViewById(R.id.save).performClick();
		waitForRow(Experience.CONTENT_URI);
		// One NotificationService start is handled after the save; it removes the prompt and
		// zeroes the startup mark.
		assertEquals(1, runNotificationService());
		assertEquals(0, shadowOf(manager).size());
		assertEquals(0, Settings.getSettings(app).getLong("SHOWESMONSTARTUP", -1));
		Cursor row = app.getContentResolver().query(Experience.CONTENT_URI, null, null, null, null);
		row.moveToFirst();
		assertTrue(row.getInt(row.getColumnIndex("answer_happy")) > 50);
		row.close();
		waitFor(finished(experience));
	}

	private static Callable<Boolean> finished(final Activity activity) {
		// Returned as a condition for waitFor, because the activity only finishes after the
		// asynchronous save.
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	@Test
	public void socialMediaSaveWaitsForAllFiveAnswersThenStoresAndClearsThePrompt() throws Exception {
		NotificationManager manager = prompt(NotificationService.SMSM_IDENTIFIER);
		Activity questions = Robolectric.buildActivity(SocialmediaQuestionsActivity.class).setup().get();
		int[] spinners = { R.id.spinner_smsm_1, R.id.spinner_smsm_2, R.id.spinner_smsm_3, R.id.spinner_smsm_4, R.id.spinner_smsm_5 };
		// Save stays disabled until the fifth spinner has an answer. The third spinner (i == 2)
		// gets position 1 and the rest get 2, so answer_socialmedia_used is 1 and
		// answer_sms_web_sent is 2. Idling after each selection delivers its onItemSelected
		// callback before the next check.
		for (int i = 0; i < spinners.length; i++) {
			assertFalse(questions.findViewById(R.id.save).isEnabled());
			((Spinner) questions.findViewById(spinners[i])).setSelection(i == 2 ? 1 : 2);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertTrue(questions.findViewById(R.id.save).isEnabled());
		questions.findViewById(R.id.save).performClick();
		waitForRow(SocialmediaQuestions.CONTENT_URI);
		assertEquals(1, runNotificationService());
		assertEquals(0, shadowOf(manager).size());
		Cursor row = app.getContentResolver().query(SocialmediaQuestions.CONTENT_URI, null, null, null, null);
		row.moveToFirst();
		assertEquals(1, row.getInt(row.getColumnIndex("answer_socialmedia_used")));
		assertEquals(2, row.getInt(row.getColumnIndex("answer_sms_web_sent")));
		row.close();
		waitFor(finished(questions));
	}

	@Test
	public void databaseOfVersionOneGetsTheQuestionnaireTablesOnUpgrade() throws Exception {
		// Works on the live database of the singleton: dropping both questionnaire tables and
		// their index leaves it shaped like version 1.
		SQLiteDatabase old = TboDbModel.getInstance(app).getWritableDatabase();
		for (String drop : new String[] { "DROP TABLE experience", "DROP TABLE socialmedia_questions", "DROP INDEX parent_id_index" })
			old.execSQL(drop);
		// With version 1 recorded, the next open runs the upgrade from version 1.
		old.setVersion(1);
		TboDbModel.getInstance(app).close();
		// Clearing the static instance forces getInstance to build a new helper, and opening it
		// triggers the upgrade.
		setStatic(TboDbModel.class, "instance", null);
		// the updated app starts on the old database
		Robolectric.setupContentProvider(Experience.class, "nl.valratia.android.cit.experience");
		Robolectric.setupContentProvider(SocialmediaQuestions.class, "nl.valratia.android.cit.socialmediaquestions");
		ContentValues answer = new ContentValues();
		answer.put("fieldwork_id", 1);
		answer.put("sync", 0);
		app.getContentResolver().insert(Experience.CONTENT_URI, answer);
		app.getContentResolver().insert(SocialmediaQuestions.CONTENT_URI, answer);
		// One row in each table shows that the upgrade recreated both of them.
		assertEquals(1, count(Experience.CONTENT_URI, null));
		assertEquals(1, count(SocialmediaQuestions.CONTENT_URI, null));
	}

	@Test
	public void dayQuestionsSaveWaitsForAllSevenThenStoresAndSetsState3() throws Exception {
		// Field work 5 with state 2 and popup_condition 1 is made the current one through the
		// "fieldwork" setting, so the day questions attach to it.
		ContentValues fieldwork = new ContentValues();
		fieldwork.put("id", 5);
		fieldwork.put("begin_date", "2026-01-01");
		fieldwork.put("name", "dag");
		fieldwork.put("state", 2);
		fieldwork.put("popup_condition", 1);
		app.getContentResolver().insert(CitFieldWork.CONTENT_URI, fieldwork);
		Settings.getSettingsEditor(app).putInt("fieldwork", 5).commit();
		final Activity questions = Robolectric.buildActivity(DayQuestionsActivity.class,
				new Intent(app, DayQuestionsActivity.class)).setup().get();
		int[] spinners = { R.id.spinner1, R.id.spinner2, R.id.spinner3, R.id.spinner4, R.id.spinner5, R.id.spinner6, R.id.spinner7 };
		// Save stays disabled until all seven spinners have position 3; the stored question_7 is
		// then 3.
		for (int id : spinners) {
			assertFalse(questions.findViewById(R.id.save).isEnabled());
			((Spinner) questions.findViewById(id)).setSelection(3);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertTrue(questions.findViewById(R.id.save).isEnabled());
		questions.findViewById(R.id.save).performClick();
		// After the activity finishes, the day-question row exists, field work 5 has moved from
		// state 2 to 3, and RESULT_OK is returned to the caller.
		waitFor(finished(questions));
		Cursor row = app.getContentResolver().query(DayQuestions.CONTENT_URI, null, "fieldwork_id=5", null, null);
		row.moveToFirst();
		assertEquals(3, row.getInt(row.getColumnIndex("question_7")));
		row.close();
		Cursor state = app.getContentResolver().query(CitFieldWork.CONTENT_URI, null, "id=5", null, null);
		state.moveToFirst();
		assertEquals(3, state.getInt(state.getColumnIndex("state")));
		state.close();
		assertEquals(Activity.RESULT_OK, shadowOf(questions).getResultCode());
	}
}
