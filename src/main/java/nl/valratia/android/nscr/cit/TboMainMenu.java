/*
 * Maps options-menu items to screens: getMainMenu names the menu resource, and getIntent returns
 * the matching Intent, or null for any other item, which callers must handle.
 */
package nl.valratia.android.nscr.cit;

import android.content.Context;
import android.content.Intent;

import nl.valratia.android.nscr.cit.activity.GpsoverviewActivity;

public class TboMainMenu {
	static int getMainMenu() {
		return R.menu.main;
	}
	
	static Intent getIntent(int itemId, Context context) {
		Intent intent = null;
		switch (itemId) {
			case R.id.menu_fieldworkoverview:
	            intent = new Intent(context, FieldWorkActivity.class);
	            // Together with SINGLE_TOP, this reuses an existing FieldWorkActivity and drops
	            // the screens above it instead of stacking a new copy.
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;
			case R.id.menu_gps:
				intent = new Intent(context, GpsoverviewActivity.class);
				break;
			default:
				break;
		}
		return intent;
	}
}
