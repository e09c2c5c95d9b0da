/*
 * Walks the user through three observation context sections, one screen per step, and each screen
 * lists its rows as multiple choice. The contexts map links a section title plus a row index to a
 * flag column and an explanation string. Tapping a row sets that column to 0 in this fieldwork's
 * observation rows from the section's timeslot onward, and it can open ObservationContextActivity
 * with request code 3. If that screen returns anything other than RESULT_OK, a dialog lets the
 * user uncheck the row or open it again. The next button moves the step forward, and the step is
 * saved across recreation.
 */
package nl.valratia.android.nscr.cit.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import nl.valratia.android.nscr.cit.GlobalFragmentActivity;
import nl.valratia.android.nscr.cit.R;
import nl.valratia.android.nscr.cit.TimeSlot;
import nl.valratia.android.nscr.cit.provider.Observation;

public class ObservationContextGroupActivity extends GlobalFragmentActivity{
	/**
	 * 1, 2 and 3 pick a section. Moving on from 3 makes it 4, and the activity finishes.
	 */
	private int step = 1;
	private Context context;
	private ListView lv;
	/**
	 * Starts from the intent extra, but UpdateScreen replaces it with the timeslot read for the
	 * current section's first flag column.
	 */
	private int timeslot;
	private int fieldworkid;
	/**
	 * Keys are the section title text followed by the row index. For example, the OBS_C2 title
	 * with "1" gives context_flag_6.
	 */
	private HashMap<String, ContextHelper> contexts;
	private Button nextButton;	
	private String currentTitle;
	/**
	 * The row tapped last. The result dialog uses it to uncheck that row or to reopen it.
	 */
	private int chosenPosition;
	
	/**
	 * Pairs a string resource id with a database column name for one list row.
	 */
	private class ContextHelper {
		private int explain;
		private String column;
		
		
		public ContextHelper(int explain, String column) {
			super();
			this.explain = explain;
			this.column = column;
		}
		public int getExplain() {
			return explain;
		}
		public void setExplain(int explain) {
			this.explain = explain;
		}
		public String getColumn() {
			return column;
		}
		public void setColumn(String column) {
			this.column = column;
		}

		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the step lets a recreated activity show the same section again.
		outState.putInt("step", step);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
    	setContentView( R.layout.observationgroupcontext );
    	title = getString(R.string.observation_overview) + " " + TimeSlot.toStartDateString();
    	setheader();
    	lv = (ListView) findViewById( R.id.listView1);
    	
    	timeslot  = getIntent().getIntExtra("begin_timeslot", -1);
    	// The stored "fieldwork" preference, or 0 if it is not set.
    	fieldworkid = settings.getInt("fieldwork", 0);
    nextButton =  (Button) findViewById(R.id.savetimeslots);
    nextButton.setOnClickListener( new Nextlistener() );
    
    contexts = new HashMap<String, ContextHelper>();
    
    // The three sections hold 4, 4 and 3 rows, mapped to flags 1 to 11 in order. Each OBS_C array
    // must have no more rows than its section has here, because an unmapped row makes contexts.get
    // return null, and ch.column then fails.
    String section = getString(R.string.OBS_C1_title);
    contexts.put(section +String.valueOf(0), new ContextHelper(R.string.OBS_C1_1_section,"context_flag_1"));
    contexts.put(section +String.valueOf(1), new ContextHelper(R.string.OBS_C1_2_section,"context_flag_2"));
    contexts.put(section +String.valueOf(2), new ContextHelper(R.string.OBS_C1_3_section,"context_flag_3"));
    contexts.put(section +String.valueOf(3), new ContextHelper(R.string.OBS_C1_4_section,"context_flag_4"));
    
    section = getString(R.string.OBS_C2_title);
    contexts.put(section +String.valueOf(0), new ContextHelper(R.string.OBS_C2_1_section,"context_flag_5"));
    contexts.put(section +String.valueOf(1), new ContextHelper(R.string.OBS_C2_2_section,"context_flag_6"));
    contexts.put(section +String.valueOf(2), new ContextHelper(R.string.OBS_C2_3_section,"context_flag_7"));
    contexts.put(section +String.valueOf(3), new ContextHelper(R.string.OBS_C2_4_section,"context_flag_8"));

    section = getString(R.string.OBS_C3_title);
    contexts.put(section +String.valueOf(0), new ContextHelper(R.string.OBS_C3_1_section,"context_flag_9"));
    contexts.put(section +String.valueOf(1), new ContextHelper(R.string.OBS_C3_2_section,"context_flag_10"));
    contexts.put(section +String.valueOf(2), new ContextHelper(R.string.OBS_C3_3_section,"context_flag_11"));

    // The step is restored before UpdateScreen, so the section that gets drawn is the one from
    // before recreation.
    if (savedInstanceState != null)
    {
    	step = savedInstanceState.getInt("step",1);
    }
    UpdateScreen();
    // The close label is set here as well, because on recreation the label set by the next
    // listener is lost.
    if (step == 3)
    {
    	nextButton.setText(getString(R.string.close));
    }

	}
	
	private void UpdateScreen()
	{
		String[] list;		
		TextView tvT = (TextView)findViewById(R.id.textTitle);
		TextView tvE = (TextView)findViewById(R.id.textExplain);
		TextView tvC = (TextView)findViewById(R.id.textSection);
		// Steps 2 and 3 each have their own case, and every other value falls back to section 1.
		switch (step)
		{
		case (2):
			list = getResources().getStringArray(R.array.OBS_C2);
			// Each section's timeslot comes from its first flag column: flag 5 for section 2, flag
			// 9 for section 3 and flag 1 for section 1.
			timeslot = Observation.getContextTimeSlot(this, fieldworkid, "context_flag_5");
			currentTitle = getString(R.string.OBS_C2_title);
			tvE.setText(getString(R.string.OBS_C2_explain));
			// "%s" in the section text is replaced with the start time of that timeslot.
			tvC.setText(getString(R.string.OBS_C2_section).replace("%s", TimeSlot.toStartTimeString(timeslot))); 
			break;
		case (3):
			list = getResources().getStringArray(R.array.OBS_C3);
			timeslot = Observation.getContextTimeSlot(this, fieldworkid, "context_flag_9");
			currentTitle = getString(R.string.OBS_C3_title);
			tvE.setText(getString(R.string.OBS_C3_explain));
			tvC.setText(getString(R.string.OBS_C3_section).replace("%s", TimeSlot.toStartTimeString(timeslot))); 
			break;
		default:
			list = getResources().getStringArray(R.array.OBS_C1);
			timeslot = Observation.getContextTimeSlot(this, fieldworkid, "context_flag_1");
			currentTitle = getString(R.string.OBS_C1_title);
			tvE.setText(getString(R.string.OBS_C1_explain));
			tvC.setText(getString(R.string.OBS_C1_section).replace("%s", TimeSlot.toStartTimeString(timeslot))); 
			break;
		}

        // This runs every time a section is drawn, including after recreation, using the current
        // step.
        Observation.updateContext(this, fieldworkid, timeslot, step);

        tvT.setText(currentTitle);

       
        // Create an ArrayAdapter, that will actually make the Strings above
        // appear in the ListView
        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_mu_choice, list);
        lv.setAdapter(itemsAdapter);
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE );
        lv.setOnItemClickListener( nextClickListener );

	}
	
	protected AdapterView.OnItemClickListener nextClickListener = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> lv, final View v, int position, long id) {


			// The row layout's root view has to be a CheckedTextView for this cast to work.
			CheckedTextView t = (CheckedTextView) v;
			ContextHelper ch = contexts.get(currentTitle + String.valueOf(position));
	    	 chosenPosition = position;
			ContentValues values = new ContentValues();
	    	 // Every tap, checking or unchecking, first sets the row's column to 0 in all rows
	    	 // with action=1 for this fieldwork whose begin_timeslot is at or after the timeslot.
	    	 // With timeslot 12, rows 12, 13 and later are cleared.
	    	 values.put(ch.column, 0);
	    	 String where = "action=1 and fieldwork_id=" + String.valueOf(fieldworkid) 
    	 					+ " and begin_timeslot >=" + timeslot;
	    	 context.getContentResolver().update(Observation.CONTENT_URI, values, where, null);
	    	 boolean open = t.isChecked();
			 // Before Honeycomb, the checked state read here is inverted, so a row that reads
			 // unchecked counts as being turned on.
			 if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ) {
				 if( !t.isChecked()  ) {
					 open = true;
				  } else {
						 open = false;
				  }
			 } 
			 // The detail screen opens only when the row is being turned on. Request code 3 is the
			 // one onActivityResult checks for.
			 if( open ) {
		    	Intent intent = new Intent( getApplicationContext(), ObservationContextActivity.class );
		    	intent.putExtra("title", currentTitle);
		    	intent.putExtra("explain", getString(ch.explain));
		    	intent.putExtra("column", ch.column);
		    	intent.putExtra("begin_timeslot", timeslot );
		    	int requestcode = 3;
		    	startActivityForResult( intent, requestcode );
		    }
		  }
	};
	 
private class Nextlistener implements View.OnClickListener
{
	 
public void onClick(View v) 
{ 
	// Step 3 changes the button label to close, and the next press takes step to 4, which finishes
	// the activity.
	step++; 
	if (step == 4)
	{
		finish();
	}
	else
	{
		 UpdateScreen();
		 if (step == 3)
		 {						
			 nextButton.setText(getApplicationContext().getString(R.string.close));		       	            
		 }
	 }
}
}
	 
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Only request 3 is handled here, and only when the result is not RESULT_OK. That means
		// the detail screen came back without a confirmed selection.
		if ( requestCode == 3 && resultCode != RESULT_OK )
		{
			phoneDialog = new AlertDialog.Builder(this).create();
			phoneDialog.setMessage(getString(R.string.noselection));

			phoneDialog.setButton(DialogInterface.BUTTON_POSITIVE, getApplicationContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int which) {
		    	         // The list's own checked state is cleared, so the row stays unchecked when
		    	         // it is drawn again.
		    	         dialog.cancel();
		    	         // Choosing yes unchecks the tapped row and leaves the cleared column as
		    	         // it is.
		    	         lv.setItemChecked(chosenPosition, false);

		    	        }
		    	        });
			 
			phoneDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int which) {
			// Choosing no reopens the same detail screen with the same extras, taken from
			// chosenPosition. If that screen again returns without RESULT_OK, this dialog comes
			// back.
			Intent intent = new Intent( getApplicationContext(), ObservationContextActivity.class );
			
			ContextHelper ch = contexts.get(currentTitle + String.valueOf(chosenPosition));

	    	intent.putExtra("title", currentTitle);
	    	intent.putExtra("explain", getString(ch.explain));

	    	intent.putExtra("column", ch.column);
	    	intent.putExtra("begin_timeslot", timeslot );

	    	int requestcode = 3;
	    	startActivityForResult( intent, requestcode );			
			
			dialog.cancel();

	    	         

	    	        }
	    	        });

	    	        phoneDialog.show();

		}
	}


	

}
