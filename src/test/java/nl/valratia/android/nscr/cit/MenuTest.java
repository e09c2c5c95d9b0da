/*
 * Checks the options menu built by GlobalFragmentActivity: the menu is inflated by hand into a
 * RoboMenu, its overview item is disabled on the overview itself and enabled in the diary, and
 * each item's click is checked for the intent or dialog it produces.
 */
package nl.valratia.android.nscr.cit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import nl.valratia.android.nscr.cit.activity.GpsoverviewActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends TboTestCase {
	/** The action bar's menu, as the window makes it. */
	private Menu menu(GlobalFragmentActivity activity) {
		// onCreateOptionsMenu has to return true for the menu to be shown; asserting it here makes
		// the test fail at the cause rather than at a later lookup.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		return menu;
	}

	@Test
	public void menuOpensOverviewsHelpDeskAndWebsite() throws Exception {
		FieldWorkActivity overview = startToOverview();
		// On the overview screen, the item that leads to the overview is disabled.
		assertFalse(menu(overview).findItem(R.id.menu_fieldworkoverview).isEnabled());
		ActivityController<ObservationListActivity> diary = openDiary(overview);
		ObservationListActivity screen = diary.get();
		// Cleared so the first started activity read afterwards is the one from the menu click.
		shadowOf(screen).clearNextStartedActivities();
		Menu menu = menu(screen);
		assertEquals(5, menu.size());
		assertTrue(menu.findItem(R.id.menu_fieldworkoverview).isEnabled());

		shadowOf(screen).clickMenuItem(R.id.menu_fieldworkoverview);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(FieldWorkActivity.class.getName(), intent.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP makes the return to the overview drop the screens above it from
		// the back stack.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		shadowOf(screen).clickMenuItem(R.id.menu_gps);
		assertEquals(GpsoverviewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		shadowOf(screen).clickMenuItem(R.id.menu_calldesk);
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		// The expected text is helpdesk_text with its "%1" placeholder replaced by the
		// helpdesk_uri string.
		assertEquals(app.getString(R.string.helpdesk_text).replace("%1", app.getString(R.string.helpdesk_uri)), shadowOf(help).getMessage());

		shadowOf(screen).clickMenuItem(R.id.menu_web);
		intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The website item opens a VIEW intent whose data is the website string resource.
		assertEquals(app.getString(R.string.website), intent.getDataString());
	}
}
