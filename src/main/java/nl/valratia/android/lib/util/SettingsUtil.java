package nl.valratia.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the app's shared preferences, the store that Settings.PREFS_NAME names.
 */
public class SettingsUtil {
	protected static String PREFS_NAME = "tbo.register.settings";

	/**
	 * MODE_PRIVATE keeps the file to this app, and every caller shares this one store.
	 */
	public static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getSettingsEditor(Context context) {
		return getSettings(context).edit();
	}
}
