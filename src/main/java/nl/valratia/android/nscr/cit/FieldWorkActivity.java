package nl.valratia.android.nscr.cit;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.Calendar;

import nl.valratia.android.lib.provider.FieldWorkListFragment;
import nl.valratia.android.nscr.cit.provider.CitFieldWork;

/**
 * Fieldwork activity. In this activity the user starts the app but will depending on the
 * state of the current fieldwork period be relocated to other activities.
 */
public class FieldWorkActivity extends GlobalFragmentActivity {

	FieldWorkListFragment fwf;

	/**
	 * Whether the entry toasts have already been handled; kept in the saved instance state.
	 */
	Boolean bEntryToasts = false;

	/**
	 * Start intent for fieldworkactivities or null; cleared when that activity returns.
	 */
	private Intent newintent;

	private Handler fieldworkhandler = new Handler() {
		public void handleMessage(Message msg) {
			reload();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("EntryToasts", bEntryToasts);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// Reset on every creation. onResume skips the reload while a redirect is pending.
		newintent = null;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		title = getString(R.string.fieldwork);
		setheader();

		/*
		 * A toast alert.
		 */
		int dayidentifier = settings.getInt("day_identifier", -1);
		int textid = R.string.fieldwork_message_not_started;
		switch (dayidentifier) {
		case Settings.TODAY:
			textid = R.string.fieldwork_message_today;
			break;
		case Settings.YESTERDAY:
			textid = R.string.fieldwork_message_yesterday;
			break;
		case Settings.TOMORROW:
			textid = R.string.fieldwork_message_tomorrow;
			break;
		}

		/*
		 * Restore Bundle.
		 */
		if (savedInstanceState != null)
			bEntryToasts = savedInstanceState.getBoolean("EntryToasts", false);

		/*
		 * handle task redirection.
		 */
		Intent origintent = getIntent();
		int fieldworkid = settings.getInt("fieldwork", -1);
		// Redirect happens only on an app launch during a fieldwork day. The flag is cleared so
		// this branch runs once per launch intent.
		if (origintent.getBooleanExtra("applaunch", false) && Settings.isFieldWorkDay(getApplicationContext())) {
			origintent.putExtra("applaunch", false);

			/**
			 * Start new activity based on the state.
			 */
			int requestcode = 0;
			Cursor cursor = getContentResolver().query(CitFieldWork.CONTENT_URI,
					CitFieldWork.getcolumns(), "id=" + fieldworkid,
					null, null);
			// A started fieldwork opens the observation list, but only from 04:00 on; before that
			// the user stays here. A complete one starts sync. Complete and synced suppress the
			// entry toasts.
			if (cursor.moveToFirst())
				switch (cursor.getInt(cursor.getColumnIndex("state"))) {
				case CitFieldWork.FW_STATUS_STARTED:
					String begindate = cursor
							.getString(cursor.getColumnIndex("begin_date"));
					TimeSlot.setStartDay(begindate);
					if ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 4)) {
						newintent = new Intent(this, ObservationListActivity.class);
						requestcode = TIMESLOT_COMPLETED;
					}
					break;
				case CitFieldWork.FW_STATUS_TIMESLOT_COMPLETE:
					bEntryToasts = true;
					startsyncservice();
					break;
				case CitFieldWork.FW_STATUS_SYNCED:
					bEntryToasts = true;
					break;
				}
			cursor.close();

			if (newintent != null) {
				startBackgroundTasks = false;
				startActivityForResult(newintent, requestcode);

			}
		} // applaunch

		/*
		 * Show alerts.
		 */
		if ((fieldworkid != -1) && (newintent == null) && !bEntryToasts
				&& ((dayidentifier != Settings.YESTERDAY) || ((Settings.YESTERDAY == dayidentifier) && settings
						.getBoolean("enter_fieldwork", false)))) {

			String temp = getString(textid);
			// Two long toasts queue back to back, so the message stays up for twice the long
			// duration.
			for (int i = 0; i < 2; i++) {
				Toast alert = Toast.makeText(this, temp, Toast.LENGTH_LONG);
				alert.show();
			}

			// Saved in onSaveInstanceState so a recreated activity does not repeat the toasts.
			bEntryToasts = true;
		}

	}

	@Override
	public void onBackPressed() {
		// Back sends the task to the background instead of finishing the entry activity.
		moveTaskToBack(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/**
		 * Continue with the state from the fieldwork period. Start synchronization if required.
		 * Else continue in the {@link FieldWorkActivity}.
		 */
		newintent = null;
		if (resultCode == RESULT_OK)
			if (requestCode == TIMESLOT_COMPLETED || requestCode == DAYQUESTIONS_COMPLETED) {
				Cursor cursor = getContentResolver().query(
						CitFieldWork.CONTENT_URI, CitFieldWork.getcolumns(),
						"id=" + settings.getInt("fieldwork", -1), null, null);
				if (cursor.moveToFirst())
					switch (cursor.getInt(cursor.getColumnIndex("state"))) {
					case CitFieldWork.FW_STATUS_TIMESLOT_COMPLETE:
						startsyncservice();
						break;
					}
				cursor.close();
			}

		// RESULT_CLOSE_APP carries an error message. It is shown, then passed up to this
		// activity's caller by finishing with RESULT_CLOSE_APP.
		if (resultCode == RESULT_CLOSE_APP) {
			String text = data.getStringExtra(RESULT_CLOSE_APP_MESSAGE);
			Toast alert = Toast.makeText(this, text, Toast.LENGTH_LONG);
			alert.show();
			setResult(RESULT_CLOSE_APP);
			finish();
		}
	}

	public void onResume() {
		// fwf must be assigned before reload() runs below or from the handler.
		fwf = (FieldWorkListFragment) getSupportFragmentManager().findFragmentById(
				R.id.fieldworklist);
		super.onResume();

		if (newintent == null) {
			Settings.checkfieldwork(getApplicationContext(), false);
			reload();
		}
	}

	protected void reload() {
		fwf.reload();
	}

	public void startsyncservice() {
		/*
		 * Register the handler so the list reloads when the sync service reports back.
		 */
		syncService.addHandler(fieldworkhandler);
		super.startsyncservice();
	}
}
