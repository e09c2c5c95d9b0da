/*
 * Main-thread handler that updates the sync progress dialog and the phone dialog from message
 * codes sent during a sync. A message counts only while one of the two dialogs is showing;
 * otherwise it is dropped. Text cases need a String in obj: without it, CLOSE_AND_TOAST still
 * dismisses and READY_MESSAGE still relabels the neutral button, while SYNC_MESSAGE and MESSAGE do
 * nothing.
 */
package nl.valratia.android.nscr.cit.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import nl.valratia.android.nscr.cit.R;

public class SyncHandler extends Handler {
	static public final int CLOSE_AND_TOAST = 1;
	static public final int SYNC_MESSAGE = 2;
	static public final int CLOSE = 3;
	static public final int MESSAGE = 4;
	static public final int READY_MESSAGE = 5;

	private ProgressDialog progressDialog;
	private AlertDialog phoneDialog;
	private Context context;

	public SyncHandler(ProgressDialog progressDialog, AlertDialog dialog,
			Context c) {
		this.progressDialog = progressDialog;
		this.phoneDialog = dialog;
		this.context = c;
	}

	@Override
	public void handleMessage(Message msg) {
		if (progressDialog.isShowing() || phoneDialog.isShowing()) {
			switch (msg.what) {
			case CLOSE_AND_TOAST:
				// The toast is shown only when obj is a String; the progress dialog is dismissed
				// in either case.
				if ((msg.obj != null) && (msg.obj instanceof String)) {
					Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG)
							.show();
				}
				progressDialog.dismiss();
				break;
			case SYNC_MESSAGE:
				if ((msg.obj != null) && (msg.obj instanceof String))
					progressDialog.setMessage(context
							.getString(R.string.sync_to_server)
							+ " "
							+ msg.obj);
				break;
			case CLOSE:
				progressDialog.dismiss();
				break;
			case MESSAGE:
				if ((msg.obj != null) && (msg.obj instanceof String))
					phoneDialog.setMessage((String) msg.obj);
				break;
			case READY_MESSAGE:
				if ((msg.obj != null) && (msg.obj instanceof String))
					phoneDialog.setMessage((String) msg.obj);
				// Relabels the phone dialog's neutral button when the process is ready.
				phoneDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setText(
						"sluiten");
			}
		}
	}
}
