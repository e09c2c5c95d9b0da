/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves. The app only uses it as
 * the base of GlobalFragmentActivity; the action bar itself comes from the platform theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
}
