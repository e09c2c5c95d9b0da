/*
 * Drives NotificationService directly through Robolectric's intent-service controller. Each intent
 * carries a type and a message, and the posted notification is looked up with the type as its id.
 * The tests check which screen each notification's content intent opens, that a prompt plays the
 * packaged tone, and that the clear action removes one notification and resets the startup mark.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends TboTestCase {

	private Notification show(int type) {
		// handleIntent runs the service synchronously, so the notification is already posted when
		// it is read under the type as id; the result is null if nothing was posted.
		Intent intent = new Intent(app, NotificationService.class).putExtra("notification_type", type).putExtra("notification_message", "bericht " + type);
		Robolectric.buildIntentService(NotificationService.class, intent).create().handleIntent();
		return shadowOf(manager()).getNotification(type);
	}

	private NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aTapOnTheNotificationOpensTheScreenOfItsType() throws Exception {
		Class<?>[] screens = { ExperienceActivity.class, SocialmediaQuestionsActivity.class, TboActivity.class };
		// Types 1 to 3 map in order onto the screens array through type - 1; for example, type 2
		// gives SocialmediaQuestionsActivity.
		for (int type = 1; type <= 3; type++) {
			Notification shown = show(type);
			assertEquals("bericht " + type, shown.tickerText.toString());
			// send() fires the PendingIntent outside any activity, so the started activity is read
			// from the application's shadow.
			shown.contentIntent.send();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[type - 1].getName(), opened.getComponent().getClassName());
		}
		// the experience and social media prompts play the app's own tone
		Uri sound = show(NotificationService.SMSM_IDENTIFIER).sound;
		// The sound is an android.resource URI whose authority is the package and whose last
		// segment is the numeric resource id, which resolves back to raw/prompt.
		assertEquals(app.getPackageName(), sound.getAuthority());
		assertEquals(app.getPackageName() + ":raw/prompt", app.getResources().getResourceName(Integer.parseInt(sound.getLastPathSegment())));
		// Reading the first byte proves the URI opens a real stream with content, not just a
		// well-formed name.
		assertEquals('R', app.getContentResolver().openInputStream(sound).read());
	}

	@Test
	public void clearRemovesThePromptAndItsStartupMark() throws Exception {
		show(NotificationService.ESM_IDENTIFIER);
		show(NotificationService.TBO_IDENTIFIER);
		// The mark is set to the current time so the clear can be seen resetting it to 0.
		Settings.getSettingsEditor(app).putLong("SHOWESMONSTARTUP", Settings.getTimeInMillis()).commit();
		// Action 2 with type 1 clears only the notification of type 1; the one of type 3 stays,
		// which leaves a count of 1.
		Intent clear = new Intent(app, NotificationService.class).putExtra("notification_type", 1).putExtra("notification_action", 2);
		Robolectric.buildIntentService(NotificationService.class, clear).create().handleIntent();
		assertEquals(1, shadowOf(manager()).size());
		assertEquals(null, shadowOf(manager()).getNotification(1));
		assertEquals(0, Settings.getSettings(app).getLong("SHOWESMONSTARTUP", -1));
	}
}
