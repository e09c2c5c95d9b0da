package nl.valratia.android.nscr.cit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command of the README (not part of the test run): Robolectric launches TboActivity, the
 * manifest's launcher, against the server stand-in, follows the screens that it opens and says
 * which screen it reached. With -Dpanel=... -Dpassword=... it registers first.
 */
public class AppLaunch extends TboTestCase {
	@Test
	public void launch() throws Exception {
		String panel = System.getProperty("panel");
		if (panel != null) {
			startToOverview(panel, System.getProperty("password", ""));
			// Drains the started activities, so the walk below begins at the launcher and not at a
			// screen of the registration.
			while (shadowOf(app).getNextStartedActivity() != null)
				; // the screens of the registration run are done with
			System.out.println("Registered as " + panel + " with the server stand-in at " + server.baseUrl());
		}
		Activity screen = Robolectric.buildActivity(TboActivity.class).setup().get();
		while (true) {
			final Activity current = screen;
			System.out.println("Opened " + current.getClass().getSimpleName());
			// A screen counts as left once it finishes or starts another one.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return current.isFinishing() || shadowOf(current).peekNextStartedActivity() != null;
				}
			}, 100);
			Intent next = shadowOf(current).getNextStartedActivity();
			// Nothing was started, so this screen is where the walk stops.
			if (next == null)
				break;
			// Built with the started intent, so its extras reach the next screen.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// An invisible view is skipped with all of its children; buttons print too, being
		// TextViews.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
