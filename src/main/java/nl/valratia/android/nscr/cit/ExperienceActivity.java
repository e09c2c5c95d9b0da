/*
 * Records three self-ratings on seek bars for the current fieldwork. A bar counts as answered once
 * it is touched or its progress changes, and these flags only ever turn true. Save goes ahead only
 * when all three are answered. It then asks NotificationService to clear the ESM notification,
 * disables the button, inserts the ratings with a timestamp and orientation in the background, and
 * closes. Otherwise it highlights the unanswered bars through their secondary progress and shows a
 * toast.
 */
package nl.valratia.android.nscr.cit;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import nl.valratia.android.nscr.cit.provider.Experience;

public class ExperienceActivity extends GlobalFragmentActivity {
	private int fieldworkid;
	private Button saveButton;

	private boolean happy = false;
	private boolean relaxed = false;
	private boolean awake = false;

	private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			if (seekBar.getId() == R.id.happy) {
				happy = true;
			}
			if (seekBar.getId() == R.id.Awake) {
				awake = true;
			}
			if (seekBar.getId() == R.id.Relaxed) {
				relaxed = true;
			}
			// Clears the missing-answer highlight the save handler may have put on this bar.
			seekBar.setSecondaryProgress(0);

		}

		// fromUser is not checked, so a progress change made in code also marks the bar answered.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (seekBar.getId() == R.id.happy) {
				happy = true;
			}
			if (seekBar.getId() == R.id.Awake) {
				awake = true;
			}
			if (seekBar.getId() == R.id.Relaxed) {
				relaxed = true;
			}
			seekBar.setSecondaryProgress(0);
		}
	};

	private View.OnClickListener saveListener = new View.OnClickListener() {

		public void onClick(View arg0) {
			// Example: happy and awake moved, relaxed not; the else branch sets secondary progress
			// 0 on the first two and 100 on Relaxed, shows the alert and saves nothing.
			if (awake && happy && relaxed) {
				/*
				 * set the answer, tell the service so and then forward state.
				 */
				Intent intent = new Intent(getBaseContext(), NotificationService.class);
				intent.putExtra(NotificationService.NOTIFICATION_TYPE, NotificationService.ESM_IDENTIFIER);
				intent.putExtra(NotificationService.NOTIFICATION_ACTION, NotificationService.CLEAR);
				getBaseContext().startService(intent);
				// Disabled so further taps cannot start another insert while the task runs.
				saveButton.setEnabled(false);
				SaveQuestions task = new SaveQuestions();
				task.execute();
			} else {

				int secondary = 0;
				if (!happy)
					secondary = 100;
				((SeekBar) findViewById(R.id.happy)).setSecondaryProgress(secondary);

				secondary = 0;
				if (!awake)
					secondary = 100;
				((SeekBar) findViewById(R.id.Awake)).setSecondaryProgress(secondary);

				secondary = 0;
				if (!relaxed)
					secondary = 100;
				((SeekBar) findViewById(R.id.Relaxed)).setSecondaryProgress(secondary);

				Toast alert = Toast.makeText(getApplicationContext(),
						getString(R.string.experiencealert), Toast.LENGTH_LONG);
				alert.show();

			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		title = getString(R.string.experience_title);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.experience);

		// Defaults to 1 when no fieldwork is stored in settings.
		fieldworkid = settings.getInt("fieldwork", 1);

		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(saveListener);

		setThumbOffset((SeekBar) findViewById(R.id.happy));
		setThumbOffset((SeekBar) findViewById(R.id.Relaxed));
		setThumbOffset((SeekBar) findViewById(R.id.Awake));
	}

	/**
	 * Gives each bar the shared progress drawable and the shared listener, which tells bars apart
	 * by view id.
	 */
	private void setThumbOffset(SeekBar bar) {
		bar.setProgressDrawable(getBaseContext().getResources().getDrawable(R.drawable.progress));
		bar.setOnSeekBarChangeListener(changeListener);
		bar.setThumbOffset(5);
	}

	private int getScreenOrientation() {
		return Settings.getScreenOrientation(ExperienceActivity.this);
	}

	private class SaveQuestions extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... parameters) {

			ContentValues values = new ContentValues();
			values.put("fieldwork_id", fieldworkid);
			// Timestamp and orientation are read when the task runs, not when save was tapped.
			values.put("insert_timestamp", Settings.getcurrenttimestamp());
			values.put("orientation", getScreenOrientation());
			// Stores the raw progress value of each bar.
			values.put("answer_happy",
					((SeekBar) findViewById(R.id.happy)).getProgress());
			values.put("answer_awake",
					((SeekBar) findViewById(R.id.Awake)).getProgress());
			values.put("answer_relaxed",
					((SeekBar) findViewById(R.id.Relaxed)).getProgress());
			values.put("sync", 0);
			getContentResolver().insert(Experience.CONTENT_URI, values);

			return "";
		}

		/**
		 * Nothing to do for progress update.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			// There is no setResult call, so the caller receives the activity default result,
			// RESULT_CANCELED.
			finish();
		}
	}
}
