/*
 * Shows five spinner questions about social media use and stores the chosen answers as one row
 * through the content provider. onCreate gathers the spinners into questionViews in a fixed order,
 * and the save task later reads that list by index 0 to 4, so the order decides which answer lands
 * in which column. Every selection change re-checks whether saving is allowed, with position 0
 * counting as no answer. A click asks NotificationService to clear the reminder, disables the
 * button and starts a background insert, which then closes the screen with RESULT_OK.
 */
package nl.valratia.android.nscr.cit;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

import nl.valratia.android.nscr.cit.provider.SocialmediaQuestions;

public class SocialmediaQuestionsActivity extends GlobalFragmentActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	/**
	 * Fieldwork id written with the answers, read once in onCreate.
	 */
	int								fieldworkid;
	Button							saveButton;

	/**
	 * Holds the five spinners in the order SMQ_1 to SMQ_5; setSaveButtonStatus and SaveQuestions
	 * both depend on this order.
	 */
	ArrayList<View>					questionViews	= new ArrayList<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title is assigned before super.onCreate, so it is already set when the parent's
		// onCreate runs.
		title = getString(R.string.socialmedia_questions_title);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socialmediaquestions);

		// Falls back to fieldwork 1 when the setting has never been stored.
		fieldworkid = settings.getInt("fieldwork", 1);

		questionViews.add(findViewById(R.id.spinner_smsm_1));
		questionViews.add(findViewById(R.id.spinner_smsm_2));
		questionViews.add(findViewById(R.id.spinner_smsm_3));
		questionViews.add(findViewById(R.id.spinner_smsm_4));
		questionViews.add(findViewById(R.id.spinner_smsm_5));

		for (View question : questionViews) {
			Spinner spinner = (Spinner) question;
			// Takes the adapter the layout already gave the spinner; only its dropdown row layout
			// is replaced, so long answer texts can wrap.
			ArrayAdapter<CharSequence> adapter = (ArrayAdapter) spinner.getAdapter();
			adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
			spinner.setOnItemSelectedListener(this);
		}

		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);

		// Sets the initial button state, because no selection event has arrived yet.
		setSaveButtonStatus();
	}

	/**
	 * Enables save only when every spinner is past position 0, stopping at the first unanswered
	 * one; for example, positions 2, 0, 3, 1, 1 leave the button disabled at the second spinner.
	 */
	private void setSaveButtonStatus() {
		for (View v : questionViews) {
			Spinner s = (Spinner) v;
			if (s.getSelectedItemPosition() == 0) {
				saveButton.setEnabled(false);
				return;
			}
		}
		saveButton.setEnabled(true);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		setSaveButtonStatus();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		setSaveButtonStatus();
	}

	private class SaveQuestions extends AsyncTask<ArrayList<View>, Integer, String> {
		@Override
		protected String doInBackground(ArrayList<View>... views) {

			ArrayList<View> spinners = views[0];

			ContentValues values = new ContentValues();
			values.put(TboDbModel.SMQ_FIELDWORK, fieldworkid);
			values.put(TboDbModel.SMQ_INSERT, Settings.getcurrenttimestamp());
			// Stores the selected position index, not the answer text; the save button's rule
			// means a click can only happen when no index is 0.
			values.put(TboDbModel.SMQ_1, ((Spinner) spinners.get(0)).getSelectedItemPosition());
			values.put(TboDbModel.SMQ_2, ((Spinner) spinners.get(1)).getSelectedItemPosition());
			values.put(TboDbModel.SMQ_3, ((Spinner) spinners.get(2)).getSelectedItemPosition());
			values.put(TboDbModel.SMQ_4, ((Spinner) spinners.get(3)).getSelectedItemPosition());
			values.put(TboDbModel.SMQ_5, ((Spinner) spinners.get(4)).getSelectedItemPosition());
			values.put(TboDbModel.SMQ_SYNC, 0);
			getContentResolver().insert(SocialmediaQuestions.CONTENT_URI, values);
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... arg0) {
		}

		@Override
		protected void onPostExecute(String result) {
			// Reports success to the caller and closes the screen once the insert has returned.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// cancel the social media questions reminder
		Intent i = new Intent(getBaseContext(), NotificationService.class);
		i.putExtra(NotificationService.NOTIFICATION_TYPE, NotificationService.SMSM_IDENTIFIER);
		i.putExtra(NotificationService.NOTIFICATION_ACTION, NotificationService.CLEAR);
		getBaseContext().startService(i);

		// Disabled before the task starts, so a second tap cannot queue another insert of the same
		// answers.
		saveButton.setEnabled(false);
		new SaveQuestions().execute(questionViews);
	}
}
