/*
 * Broadcast receiver that takes any intent and does nothing with it, because onReceive is empty.
 */
package nl.valratia.android.nscr.cit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DateChangedReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
