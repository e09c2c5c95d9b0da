/*
 * Collects answers to seven day questions from spinners and stores them for the current fieldwork.
 * Every selection change re-checks all spinners, and the save button is enabled only when none is
 * left on its first entry. Saving disables the button and hands the spinner list to a background
 * task. That task inserts one answer row, marks the fieldwork row as day questions complete, then
 * returns RESULT_OK and closes.
 */
package nl.valratia.android.nscr.cit;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

import nl.valratia.android.nscr.cit.provider.CitFieldWork;
import nl.valratia.android.nscr.cit.provider.DayQuestions;

public class DayQuestionsActivity extends GlobalFragmentActivity {
	/**
	 * Read from settings in onCreate, defaulting to 0; it keys both the inserted answers and the
	 * state update.
	 */
	int fieldworkid;
	Button saveButton;

	/**
	 * Spinners in question order: index 0 is saved as question_1 and so on, so the order of the
	 * adds decides each answer's column.
	 */
	ArrayList<View> questionViews = new ArrayList<View>();

	private AdapterView.OnItemSelectedListener spinnerListener = new Spinner.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			setSaveButtonStatus();
		}

		public void onNothingSelected(AdapterView<?> arg0) {
			setSaveButtonStatus();
		}
	};

	private View.OnClickListener saveListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			// Disabled before the task starts so a second tap cannot queue another insert while
			// the first runs.
			saveButton.setEnabled(false);
			SaveQuestions save = new SaveQuestions();
			save.execute(questionViews);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already set while the superclass's
		// onCreate runs.
		title = getString(R.string.day_questions_title);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dayquestions);

		fieldworkid = settings.getInt("fieldwork", 0);

		questionViews.add(findViewById(R.id.spinner1));
		questionViews.add(findViewById(R.id.spinner2));
		questionViews.add(findViewById(R.id.spinner3));
		questionViews.add(findViewById(R.id.spinner4));
		questionViews.add(findViewById(R.id.spinner5));
		questionViews.add(findViewById(R.id.spinner6));
		questionViews.add(findViewById(R.id.spinner7));

		for (View questionView : questionViews) {
			// Every entry must be a Spinner, since this loop, the status check and the save task
			// all cast it.
			Spinner spinner = (Spinner) questionView;
			((ArrayAdapter<?>) spinner.getAdapter())
					.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
			spinner.setOnItemSelectedListener(spinnerListener);
		}

		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(saveListener);

		// Run once at start so the button matches the initial selections.
		setSaveButtonStatus();
	}

	private void setSaveButtonStatus() {
		for (View view : questionViews) {
			Spinner spinner = (Spinner) view;
			// Position 0 counts as unanswered: with six spinners at 2 and one at 0, the method
			// returns here and saving stays off.
			if (spinner.getSelectedItemPosition() == 0) {
				saveButton.setEnabled(false);
				return;
			}
		}
		saveButton.setEnabled(true);
	}

	private class SaveQuestions extends AsyncTask<ArrayList<View>, Integer, String> {
		@Override
		protected String doInBackground(ArrayList<View>... parameters) {
			ArrayList<View> spinners = parameters[0];

			ContentValues values = new ContentValues();
			values.put("fieldwork_id", fieldworkid);
			values.put("sync", 0);
			// Stores the selected position index, not the displayed text.
			values.put("question_1", ((Spinner) spinners.get(0)).getSelectedItemPosition());
			values.put("question_2", ((Spinner) spinners.get(1)).getSelectedItemPosition());
			values.put("question_3", ((Spinner) spinners.get(2)).getSelectedItemPosition());
			values.put("question_4", ((Spinner) spinners.get(3)).getSelectedItemPosition());
			values.put("question_5", ((Spinner) spinners.get(4)).getSelectedItemPosition());
			values.put("question_6", ((Spinner) spinners.get(5)).getSelectedItemPosition());
			values.put("question_7", ((Spinner) spinners.get(6)).getSelectedItemPosition());
			getContentResolver().insert(DayQuestions.CONTENT_URI, values);

			ContentValues fw_values = new ContentValues();
			// Runs after the answers are inserted. FieldWorkActivity's launch switch has no case
			// for this state, so a launch does not redirect.
			fw_values.put("state", CitFieldWork.FW_STATUS_DAY_QUESTIONS_COMPLETE);
			getContentResolver().update(CitFieldWork.CONTENT_URI, fw_values,
					"id=" + fieldworkid, null);
			return "";
		}

		/**
		 * Nothing to do for progress update.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * Return {@code RESULT_OK} and finish.
		 */
		@Override
		protected void onPostExecute(String result) {
			setResult(RESULT_OK);
			finish();

		}
	}
}
