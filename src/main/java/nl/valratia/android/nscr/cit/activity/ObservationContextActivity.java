/*
 * Opens one observation context screen for a single flag column, using extras from the starting
 * intent. The shared list fragment's static state is reset and loaded with the column and the
 * start timeslot before super.onCreate and setContentView, so the list sees the new values when
 * the layout is built. The title and explanation come straight from extras, and the save button
 * only closes the screen.
 */
package nl.valratia.android.nscr.cit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nl.valratia.android.lib.provider.ObervationContextListFragment;
import nl.valratia.android.nscr.cit.GlobalFragmentActivity;
import nl.valratia.android.nscr.cit.R;
import nl.valratia.android.nscr.cit.TimeSlot;

public class ObservationContextActivity extends GlobalFragmentActivity{
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		ObervationContextListFragment.resetstates();
		ObervationContextListFragment.setCurrentColumn(i.getStringExtra("column"));
		// If "begin_timeslot" is missing, the fragment is given -1.
		ObervationContextListFragment.setCurrentTimeslot(i.getIntExtra("begin_timeslot", -1));
		super.onCreate(savedInstanceState);
		setContentView( R.layout.observationcontext );

		TextView tvTitle = (TextView)findViewById(R.id.textTitle);
		tvTitle.setText(i.getStringExtra("title"));
		TextView tvExplain = (TextView)findViewById(R.id.textExplain);
		tvExplain.setText(i.getStringExtra("explain"));
    	// The header shows the observation overview label, then the start date from TimeSlot.
    	title = getString(R.string.observation_overview) + " " + TimeSlot.toStartDateString();
    	setheader();

    	Button save = (Button) findViewById(R.id.savetimeslots);
    	save.setOnClickListener( new View.OnClickListener() {

			public void onClick(View v) {
				// Closing only calls finish, so any result the caller gets has to be set somewhere
				// else before this point.
				finish();
			}
    	} );

	}
	
	

}
