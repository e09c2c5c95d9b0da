/*
 * Shows a GPS status line in a list screen by listening for one broadcast action and asking for
 * the current state with another. onCreate builds the receiver, inflates the layout, blanks the
 * text and then registers and sends the request. Each incoming broadcast is passed through the
 * inner receiver to update, which shows or hides the text. The receiver stays registered until
 * onDestroy.
 */
package nl.valratia.android.nscr.cit.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nl.valratia.android.lib.activity.ListActivity;
import nl.valratia.android.nscr.cit.R;

public class GpsoverviewActivity extends ListActivity {
	
	protected GPSStateReceiver	receiver;
	private TextView text;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		receiver = new GPSStateReceiver();
		// fragmentlayout is set before super.onCreate, so it is already in place for anything the
		// base class does while it is being created.
		fragmentlayout = R.id.fieldworklist;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gpsoverview);
		
		text = (TextView) findViewById(R.id.textView);
		// The status text starts empty and stays empty until the first state broadcast arrives.
		text.setText("");

		requestGpsUpdates();
	}

	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate goes with the screen.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * The receiver is registered before the request is sent, so a reply to this request cannot
	 * arrive before anything is listening for it.
	 */
	protected void requestGpsUpdates() {
		IntentFilter filter = new IntentFilter("nl.valratia.android.gpsstate");
		registerReceiver(receiver, filter);

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("nl.valratia.android.gpsstaterequest");
		sendBroadcast(broadcastIntent);

	}

	@Override
	protected void update(Intent intent) {
	if (text != null) {
		// An empty "gpsstate" extra hides the line. Any other value shows it, and the text shown
		// is read from the "gpsListenState" extra.
		if (intent.getStringExtra("gpsstate").equals("")) {
			text.setVisibility(View.GONE);
		} else {
			text.setVisibility(View.VISIBLE);
			text.setText("gps status:  " + intent.getStringExtra("gpsListenState"));
		}
	}
	}

	/**
	 * This is a non-static inner class, so every broadcast it gets is handled by this activity's
	 * update method.
	 */
	public class GPSStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			update(intent);
		}

	}
	
}
