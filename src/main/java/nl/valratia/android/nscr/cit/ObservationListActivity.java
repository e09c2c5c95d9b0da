/*
 * Shows the observations of the current fieldwork in an ObservationListFragment, with one button
 * whose listener, label and enabled state follow the timeslot of the last row. A single-thread
 * scheduled executor posts to a Handler every 10 seconds, and the Handler calls setActivityButton.
 * The task is cancelled in onStop, scheduled again in onResume, and the executor is shut down in
 * onDestroy. The button adds an activity for the next slot, is disabled once the current slot is
 * reached, opens the context questions for a slot whose replies are missing, and finally finishes
 * with RESULT_OK.
 */
package nl.valratia.android.nscr.cit;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import nl.valratia.android.lib.provider.ObservationListFragment;
import nl.valratia.android.nscr.cit.activity.ObservationContextGroupActivity;
import nl.valratia.android.nscr.cit.provider.CitFieldWork;
import nl.valratia.android.nscr.cit.provider.Observation;

public class ObservationListActivity extends GlobalFragmentActivity {
	/**
	 * These toast flags are saved in onSaveInstanceState and restored in onCreate. bEndToast lets
	 * checktime show one toast until setActivityButton enables the button again.
	 */
	Boolean bStartToast = false;
	Boolean bEndToast = false;
	
	Boolean bGPSToast = false;
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	outState.putBoolean("StartToast", bStartToast);
    	outState.putBoolean("EndToast", bEndToast);
    	outState.putBoolean("bGPSToast", bGPSToast);
		super.onSaveInstanceState(outState);
	}


	private Button addButton;
    private ObservationListFragment olf;
    
    /**
	 * This handler updates the activity button when the time checker fires.
	 */
	private Handler buttonHandler = new Handler() {
		// The Handler is created while the activity is being built on the UI thread, so
		// setActivityButton touches views there rather than on the executor's thread.
		@Override
		public void handleMessage(Message msg) {
			setActivityButton();
		}
	};
	
	private final ScheduledExecutorService checkCurrentTime = Executors.newScheduledThreadPool(1);
  	/**
  	 * Stays null until the first onResume schedules the checker.
  	 */
  	private ScheduledFuture scheduledTimeChecker;
    
  	private final Runnable timeChecker = new Runnable() {
		@Override
		public void run() {
			buttonHandler.sendEmptyMessage(0);
		}
	};
    
    private void startTimeChecker() {
    	// The guard stops a second schedule when onResume runs without an onStop in between.
    	if (scheduledTimeChecker == null || scheduledTimeChecker.isCancelled())
    	{
    		// The first tick comes after 10 seconds and then one every 10 seconds, so the button
    		// is not updated right away on resume.
    		scheduledTimeChecker = checkCurrentTime.scheduleAtFixedRate(timeChecker, 10, 10, TimeUnit.SECONDS);
    	}
    }

    
    
    @Override
	public void onStop() {
		super.onStop();
		// Cancelling lets onResume start a new task. The executor itself stays alive until onDestroy.
		scheduledTimeChecker.cancel(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shutdown stops the executor after the task has been cancelled in onStop.
		checkCurrentTime.shutdown();
	}
    
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
       
        setContentView(R.layout.observation);
        
        
        // Check whether we're recreating a previously destroyed instance
       if (savedInstanceState != null) {
      	   // Restore value of members from saved state
    	   bStartToast = savedInstanceState.getBoolean("StartToast", false);
    	   bEndToast = savedInstanceState.getBoolean("EndToast", false);
    	   bGPSToast = savedInstanceState.getBoolean("bGPSToast", false);
       } 
        
        
        
        
        // The title is set after super.onCreate, so setheader is called again here.
        title = getString(R.string.observation_overview)+" "+TimeSlot.toStartDateString();
        setheader();
        
        
        
        olf = (ObservationListFragment) getSupportFragmentManager().
                findFragmentById(R.id.olf);
 
        addButton = (Button) findViewById(R.id.addtimeslot);
        addButton.setOnClickListener(addActivityOnClickListener);
	}
	/**
	 * Returns -2 while the fragment's list view is not ready, -1 for an empty list, and otherwise
	 * the begin_timeslot of the last row, which is taken as the latest slot.
	 */
	private int getLastTimeSlot(){
		int lastTimeSlot = -2;
		
		ListView lv;
		
		try {
			lv = olf.getListView();
		} catch (IllegalStateException e) {
			// view not ready yet so wait for reload.
			return lastTimeSlot;
		}
		if (lv.getCount()==0) {
			lastTimeSlot = -1;
		} else {
			Cursor c = (Cursor) lv.getItemAtPosition(lv.getCount()-1);
			lastTimeSlot = c.getInt(c.getColumnIndex("begin_timeslot"));
		}
		return lastTimeSlot;
		
	}
	
	/**
	 * Gives the slot after the last row, for example 5 becomes 6, and 0 for an empty list. It has
	 * no guard for a list view that is not ready.
	 */
	private int getNextTimeSlot() {
		ListView lv = olf.getListView();
		int nexttimeslot;
		
		if (lv.getCount()==0) {
			nexttimeslot = 0 ;
		} else {
			Cursor c = (Cursor) lv.getItemAtPosition(lv.getCount()-1);
			int lasttimeslot = c.getInt(c.getColumnIndex("begin_timeslot"));
			nexttimeslot = lasttimeslot + 1;
		}
		return nexttimeslot;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on every resume, so rows added in TimeActivity show up.
		olf.reload();
		
		addButton = (Button) findViewById(R.id.addtimeslot);
                
		startTimeChecker();
		olf.setListShown(true);
	}
	
	
	/**
	 * Example with last slot 3 and current slot 3, where the day's last slot is 10: the second
	 * branch runs and the add button is disabled. A value of 10 or more takes the first branch. A
	 * value from -1 up to 2 enables adding. A value of -2 leaves the button unchanged.
	 */
	public void setActivityButton(){
		int lastTimeSlot = getLastTimeSlot();
		
		if (lastTimeSlot>=TimeSlot.getLastTimeSlot()) {
			// all timeslots are entered
			int timeslot = Observation.getContextTimeSlot(this, getFieldworkid(), "context_flag_1");
			// -1 means no slot lacks a reply for "context_flag_1". Opening the context activity
			// stops this screen, and onStop then cancels the checker until this screen resumes.
			if( timeslot != -1) {
				// a timeslot has no context question replies
				startObservationContextGroup(timeslot);
			} else {
				addButton.setOnClickListener(completeOnClickListener);
				addButton.setText(getString(R.string.finished));
				addButton.setEnabled(true);
			}
			
		} else if (lastTimeSlot>=TimeSlot.getCurrentTimeSlot()) {
			//not ready with current timeslot
			addButton.setOnClickListener(addActivityOnClickListener);
			addButton.setText(getString(R.string.add_activity));
			addButton.setEnabled(false);
			
			int timeslot = Observation.getContextTimeSlot(this, getFieldworkid(), "context_flag_1");
			if( timeslot != -1) {
				// there are timeslots without context question replies
				startObservationContextGroup(timeslot);
			}
			
		} else if (lastTimeSlot>-2) {
			// must be able to add activities
			addButton.setOnClickListener(addActivityOnClickListener);
			addButton.setText(getString(R.string.add_activity));
			// A change from disabled to enabled clears bEndToast, so checktime can show its toast
			// again.
			if(!addButton.isEnabled()){
				bEndToast = false;
			}
			addButton.setEnabled(true);
			
			
		}




	}
	//opens the context questions for the given timeslot
		private void startObservationContextGroup(int timeslot) {
			Intent intent = new Intent(this, ObservationContextGroupActivity.class);

			intent.putExtra("begin_timeslot", timeslot);

			startActivity(intent);
		}
		
	/**
	 * First updates the button. When every slot is entered, the fieldwork row moves from started
	 * to timeslot-complete, but only if no slot still lacks context replies, and a dialog reports
	 * this. Otherwise at most one toast is shown while bEndToast is false.
	 */
	public void checktime(){
		setActivityButton();
		
		// check if it is possible to add another activity :
		int lastTimeSlot = getLastTimeSlot();
		if ( lastTimeSlot >= TimeSlot.getLastTimeSlot()) {
			
			
			// Looks up the fieldwork row by the id from settings; getFieldworkid gives -1 when
			// none is stored.
			Cursor c = getContentResolver().query(CitFieldWork.CONTENT_URI, CitFieldWork.getcolumns(),
					"id=" + getFieldworkid(),
					null, null);
	
			if (c.moveToFirst()) {
				int timeslot = Observation.getContextTimeSlot(this, getFieldworkid(), "context_flag_1");
				
				if (c.getInt(c.getColumnIndex("state"))==CitFieldWork.FW_STATUS_STARTED && timeslot==-1) {
					// fieldwork state is open, confirm all replies
					
					
					ContentValues values = new ContentValues();
					// change fieldwork status to closed
					values.put("state", CitFieldWork.FW_STATUS_TIMESLOT_COMPLETE);
					
					// The state is updated before the dialog is shown, so the row is already
					// marked when the user sees the message.
					getContentResolver().update(CitFieldWork.CONTENT_URI, 
							    values, 
							    "id="+getFieldworkid(),
							    null);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ObservationListActivity.this);
		
					builder.setMessage(getApplicationContext().getString(R.string.fieldwork_timeslot_complete_dialog_text));
					
					
					builder.setNeutralButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
					});
		
					builder.setTitle(getApplicationContext().getString(R.string.fieldwork_timeslot_complete_dialog_title));
		
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			c.close();
			
		} else if (!bEndToast )
		{
			int timeslot = Observation.getContextTimeSlot(this, getFieldworkid(), "context_flag_1");
			// The slot reaching the current time with all context replies present gives the
			// "complete to now" toast. An empty list gives the "empty" toast instead.
			if (lastTimeSlot >= TimeSlot.getCurrentTimeSlot() && timeslot == -1) 
			{
				bEndToast = true;
				Toast.makeText(this, getString(R.string.fieldwork_timeslot_complete_to_now), Toast.LENGTH_LONG).show();
			} else
			if (lastTimeSlot == -1) {
				bEndToast = true;
				Toast.makeText(this, getString(R.string.fieldwork_timeslot_empty), Toast.LENGTH_LONG).show();
			}

		}
		
	}
	
	
	/**
	 * Resets the shared currentinfo and gives it the next slot before TimeActivity starts. A
	 * RESULT_OK coming back goes through the inherited onActivityResult, which finishes this list
	 * as well.
	 */
	private View.OnClickListener addActivityOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			currentinfo.reset();
			currentinfo.setTime(getNextTimeSlot());
			
			Intent intent = new Intent(getApplicationContext(), TimeActivity.class);

			startActivityForResult(intent, 1);//start time activity
		}
	};
	
	/**click listener when time line is complete
	 * 
	 */
	private View.OnClickListener completeOnClickListener = new View.OnClickListener() {
		// Ends the screen with RESULT_OK so the caller knows the timeline is complete.
		public void onClick(View v) {
			
			Intent intent = new Intent();
			setIntent(intent);
			setResult(RESULT_OK);
			finish();
		}
	};
	/**
	 * The fieldwork id comes from the "fieldwork" setting, or -1 when none is stored.
	 */
	public int getFieldworkid() {
		return settings.getInt("fieldwork", -1);
	}

}
