/*
 * Drives the screen for one diary time slot: the chosen activities (at most two shown rows), who
 * the user was with, and optionally a changed end time. All edits go into the inherited
 * currentinfo, which the picker and time screens also change through startActivityForResult.
 * checksavestate decides after each change whether Save is enabled. Save copies the checkbox
 * states into currentinfo and writes the observations in a background task. It then either closes
 * the screen or moves currentinfo to the next slot and redraws. Repeat copies the previous slot's
 * stored entry into the form.
 */
package nl.valratia.android.nscr.cit;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import nl.valratia.android.nscr.cit.provider.Observation;

public class TimeActivity extends GlobalFragmentActivity {
	Button saveButton;
	Button endTimeButton;
	Button repeatButton;
	/**
	 * Last slot of the shown entry, taken in displayInfo.
	 */
	int endtimeslot;
	/**
	 * Becomes true once the end-time picker has been opened. It lets Save enable without any
	 * with-whom box checked when with-whom may be skipped but the end time may still change.
	 */
	Boolean enableEndTimeSave = false;
	ImageButton addactivity;
	CheckedTextView checkedTextNoone;
	CheckedTextView checkedTextKids;
	CheckedTextView checkedTextPartner;
	CheckedTextView checkedTextHousehold;
	CheckedTextView checkedTextFriends;
	CheckedTextView checkedTextOthers;

	/**
	 * The two fixed activity rows: child 0 is the name label and child 1 is the delete button.
	 */
	ArrayList<LinearLayout> activities = new ArrayList<LinearLayout>();

	protected void onSaveInstanceState (Bundle icicle)
	{
		// Kept across recreation so an end-time change already made still counts toward enabling
		// Save; it is read back in onCreate.
		icicle.putBoolean("enableEndTimeSave", enableEndTimeSave);
		super.onSaveInstanceState(icicle);
	}

	@Override
	public void onCreate(Bundle icicle) 
	{
		// Assigned before super.onCreate, so it is already set when the inherited setup runs.
		title=getString(R.string.your_main_activity);
		super.onCreate(icicle);
		if (icicle!=null)
		{
			enableEndTimeSave = icicle.getBoolean("enableEndTimeSave", false);
		}
		setContentView(R.layout.time);
		addactivity = (ImageButton) findViewById(R.id.addactivity);
		addactivity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty activity is added first and removed in onActivityResult if the picker
				// (request code 1) comes back cancelled.
				currentinfo.addActivity();
				Intent i= new Intent(getApplicationContext(), MainCategoryActivity.class);
				startActivityForResult(i,1);
			}
		});
		LinearLayout addactivitycontainer = (LinearLayout)findViewById(R.id.addactivitycontainer);
		addactivitycontainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentinfo.addActivity();
				Intent i= new Intent(getApplicationContext(), MainCategoryActivity.class);
				startActivityForResult(i,1);
			}
		});

		activities.add((LinearLayout)findViewById(R.id.act1));
		activities.add((LinearLayout)findViewById(R.id.act2));

		saveButton = (Button) findViewById(R.id.saveentry);
		repeatButton = (Button) findViewById(R.id.repeatentry);
		checkedTextNoone = (CheckedTextView) findViewById(R.id.checked_text_noone);
		checkedTextKids = (CheckedTextView) findViewById(R.id.checked_text_kids);
		checkedTextPartner = (CheckedTextView) findViewById(R.id.checked_text_partner);
		checkedTextHousehold = (CheckedTextView) findViewById(R.id.checked_text_household);
		checkedTextFriends = (CheckedTextView) findViewById(R.id.checked_text_friends);
		checkedTextOthers = (CheckedTextView) findViewById(R.id.checked_text_others);
		// "No one" excludes the other options: checking it clears all five others. Unchecking it
		// leaves them as they are.
		checkedTextNoone.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(final View v) 
			{
				CheckedTextView ctv=(CheckedTextView) v;
				ctv.toggle();
				if (ctv.isChecked()){
					checkedTextKids.setChecked(false);
					checkedTextPartner.setChecked(false);
					checkedTextHousehold.setChecked(false);
					checkedTextFriends.setChecked(false);
					checkedTextOthers.setChecked(false);
				}
				checksavestate();
			}
		});
		// Shared by the five companion boxes: checking any of them clears "no one", but they never
		// clear one another.
		OnClickListener withWhomClickListener = new OnClickListener() 
		{
			@Override
			public void onClick(final View v) 
			{
				CheckedTextView ctv=(CheckedTextView) v;
				ctv.toggle();
				if (ctv.isChecked()){
					checkedTextNoone.setChecked(false);
				}
				checksavestate();
			}
		};
		checkedTextKids.setOnClickListener(withWhomClickListener);
		checkedTextPartner.setOnClickListener(withWhomClickListener);
		checkedTextHousehold.setOnClickListener(withWhomClickListener);
		checkedTextFriends.setOnClickListener(withWhomClickListener);
		checkedTextOthers.setOnClickListener(withWhomClickListener);
		// Needs the checkboxes and repeatButton found above, and it also assigns endTimeButton,
		// which activatecheck uses.
		init();
		repeatButton.setOnClickListener(new repeatListener());
		// When editing an existing entry, Save closes the screen afterwards. A new entry goes on
		// to the next slot unless it has caught up with the current time.
		if (currentinfo.isupdate())
			saveButton.setOnClickListener(new savelistener(true));
		else
			saveButton.setOnClickListener(new savelistener(false));
	}

	protected void checksavestate()
	{
		boolean enabled=false;
		// Save needs at least one activity. With-whom may be skipped only once the end time was
		// touched or cannot be changed. Example: skip allowed, end time changeable, picker not yet
		// opened → falls through to the box test, and activatecheck has cleared all boxes, so Save
		// stays disabled.
		if (currentinfo.size()>0)
		{
			if (currentinfo.MaySkipWithWhom() && (enableEndTimeSave || !currentinfo.MayModifyEndTime()))
				enabled=true;
			else if (checkedTextNoone.isChecked() || 
					checkedTextKids.isChecked() || 
					checkedTextFriends.isChecked() || 
					checkedTextPartner.isChecked() || 
					checkedTextHousehold.isChecked() || 
					checkedTextOthers.isChecked())
				enabled=true;
		}
		setnextstate(enabled);
	}
	
	protected void activatecheck(CategoryInfo cat)
	{
		// A null category is treated as an empty CategoryInfo so the rest of the layout still gets
		// set.
		if (cat==null)
			cat=new CategoryInfo();
		Integer softcheck = cat.getSoftcheck(null);
		if (softcheck!=null)
			Toast.makeText(this,getString(softcheck),Toast.LENGTH_LONG).show();
		SharedPreferences settings = Settings.getSettings(this);
		// Both options show unless the setting is stored as false.
		checkedTextKids.setVisibility(settings.getBoolean("child",true)?View.VISIBLE:View.GONE);
		checkedTextHousehold.setVisibility(settings.getBoolean("household",true)?View.VISIBLE:View.GONE);
		LinearLayout addactivitycontainer = (LinearLayout)findViewById(R.id.addactivitycontainer);
		if (!cat.CanAddActivity()) 
		{
			addactivitycontainer.setVisibility(View.GONE);
		} else {
			addactivitycontainer.setVisibility(View.VISIBLE);
		}
		// Label switches to the second-activity text as soon as one row is filled. Example: size 1
		// → row 0 visible, row 1 gone, label second_act; size 0 → both rows gone, label main_act.
		int dText=R.string.main_act;
		for (int i=0;i<activities.size(); i++)
		{
			LinearLayout act = activities.get(i);
			int visibility=View.GONE;
			if (i<cat.size())
			{
				dText=R.string.second_act;
				visibility=View.VISIBLE;

				TextView text=(TextView)act.getChildAt(0);
				text.setText(cat.getChosen(i).getName());
				ImageButton deleteButton=(ImageButton)act.getChildAt(1);
				// The row index is not captured here; deleteActivity finds the row by matching the
				// clicked button.
				deleteButton.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(final View v) 
					{
						deleteActivity(v);
					}
				});
			}
			act.setVisibility(visibility);
		}

		TextView tx=(TextView) findViewById(R.id.chosenactivity);
		tx.setText(getText(dText));
		LinearLayout llwithwho = (LinearLayout)findViewById(R.id.linearLayoutWithWho);

		int showOrHide = View.VISIBLE;
		
		// Changeable end time shows the button and endtime2 and hides the fixed end-time texts
		// through showOrHide. Otherwise the reverse happens, and the end-time flag is reset.
		if (cat.MayModifyEndTime())
		{
			endTimeButton.setVisibility(View.VISIBLE);
			findViewById(R.id.TextView011).setVisibility(View.VISIBLE);
			TextView tx1=(TextView) findViewById(R.id.endtime2);
			tx1.setText(currentinfo.getEndTime());
			tx1.setVisibility(View.VISIBLE);
			showOrHide = View.GONE;
		} else {
			enableEndTimeSave = false;
			endTimeButton.setVisibility(View.GONE);
			findViewById(R.id.TextView011).setVisibility(View.GONE);
			findViewById(R.id.textView4).setVisibility(View.GONE);
			findViewById(R.id.endtime2).setVisibility(View.GONE);
		}

		TextView tx1=(TextView) findViewById(R.id.textView4);
		tx1.setVisibility(showOrHide);
		TextView tx2=(TextView) findViewById(R.id.TextView03);
		tx2.setVisibility(showOrHide);
		TextView tx3=(TextView) findViewById(R.id.endtime);
		tx3.setVisibility(showOrHide);
		// Hidden with-whom boxes are also cleared, so no stale flags are saved with the entry.
		if (cat.MaySkipWithWhom())
		{
			llwithwho.setVisibility(View.GONE);
			checkedTextNoone.setChecked(false);
			checkedTextKids.setChecked(false);
			checkedTextPartner.setChecked(false);
			checkedTextHousehold.setChecked(false);
			checkedTextFriends.setChecked(false);
			checkedTextOthers.setChecked(false);
		} else {
			llwithwho.setVisibility(View.VISIBLE);
		}

		if (!cat.MayModifyEndTime())
			cat.clearExtraTimeSlots();
		// Runs last so Save reflects the visibility and flag changes made above.
		checksavestate();
	}
	
	
	protected void deleteActivity(View v)
	{
		for (int i=0;i<activities.size(); i++)
		{
			View button=activities.get(i).getChildAt(1);
			// Row i matches activity i in currentinfo, because activatecheck fills row i from
			// getChosen(i).
			if (button.equals(v))
			{
				currentinfo.delActivity(i);
			}
		}
		activatecheck(currentinfo);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Redraws after returning from the picker or time screens, which may have changed
		// currentinfo.
		activatecheck(currentinfo);
	}

	private View.OnClickListener timeOnClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(final View v) 
		{
			// Set on click rather than on result, so it stays true even if the time screen is
			// cancelled.
			enableEndTimeSave = true;
			Intent action = new Intent(getApplicationContext(), ChangeTimeActivity.class);
			action.putExtra(ChangeTimeActivity.SLOT, currentinfo.getFirstTimeSlot());
			startActivityForResult(action, CHANGETIME);
		}
	};

	private void init() 
	{
		displayInfo(currentinfo);
	}

	private void displayInfo(final CategoryInfo info) 
	{
		ScrollView sv=(ScrollView) findViewById(R.id.TboScrollView1);
		// Each newly shown slot starts scrolled to the top.
		sv.fullScroll(ScrollView.FOCUS_UP);
		endTimeButton = (Button) findViewById(R.id.endtimebutton);
		TextView tx=(TextView) findViewById(R.id.starttime);
		Integer starttime=info.getFirstTimeSlot();
		tx.setText(TimeSlot.toStartTimeString(starttime));        
		repeatButton.setText(getString(R.string.repeat_observation));
		// Repeat copies slot-1, so it is disabled on slot 0.
		if(TimeSlot.isFirstTimeSlot(starttime))
			repeatButton.setEnabled(false);
		else
			repeatButton.setEnabled(true);
		TextView tx1=(TextView) findViewById(R.id.endtime);
		endtimeslot=info.getLastTimeSlot();
		String endtime=info.getEndTime();
		tx1.setText(endtime);
		endTimeButton.setOnClickListener(timeOnClickListener);
		
		// Boxes mirror the stored flags; saveEntry writes them back as 1 or 0.
		checkedTextNoone.setChecked(info.isflagged(CategoryInfo.WITH_NOONE));
		checkedTextKids.setChecked(info.isflagged(CategoryInfo.WITH_KIDS));
		checkedTextPartner.setChecked(info.isflagged(CategoryInfo.WITH_PARTNER));
		checkedTextHousehold.setChecked(info.isflagged(CategoryInfo.WITH_HOUSEHOLD));
		checkedTextFriends.setChecked(info.isflagged(CategoryInfo.WITH_FRIENDS));
		checkedTextOthers.setChecked(info.isflagged(CategoryInfo.WITH_OTHERS));
		// Must come after endTimeButton is assigned above, since activatecheck sets its
		// visibility.
		activatecheck(info);
	}

	private void setnextstate(boolean enabled)
	{
		saveButton.setEnabled(enabled);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode==CHANGETIME && resultCode==RESULT_OK)
		{
			// Only a successful time change refreshes endtime2 and may show a soft-check message.
			Integer softcheck = currentinfo.getSoftcheck(requestCode);
			if (softcheck!=null)
				Toast.makeText(this,getString(softcheck),Toast.LENGTH_LONG).show();
			TextView tx1=(TextView) findViewById(R.id.endtime2);
			tx1.setText(currentinfo.getEndTime());
		}
		if (requestCode==1 && resultCode==RESULT_CANCELED)
		{
			currentinfo.delActivity();
		}
		// Checked for every request code, so a close request from any child screen is passed up to
		// this screen's caller.
		if (resultCode==RESULT_CLOSE_APP)
		{
			setResult(RESULT_CLOSE_APP, data);
			finish();
		}
	}

	private void saveEntry(boolean finish)
	{
		currentinfo.setflag(CategoryInfo.WITH_NOONE, checkedTextNoone.isChecked()?1:0);
		currentinfo.setflag(CategoryInfo.WITH_KIDS, checkedTextKids.isChecked()?1:0);
		currentinfo.setflag(CategoryInfo.WITH_PARTNER, checkedTextPartner.isChecked()?1:0);
		currentinfo.setflag(CategoryInfo.WITH_HOUSEHOLD, checkedTextHousehold.isChecked()?1:0);
		currentinfo.setflag(CategoryInfo.WITH_FRIENDS, checkedTextFriends.isChecked()?1:0);
		currentinfo.setflag(CategoryInfo.WITH_OTHERS, checkedTextOthers.isChecked()?1:0);
		// Disabled while the task runs so a second tap cannot save twice; postSaveEntry enables it
		// again.
		setnextstate(false);
		saveobservations save = new saveobservations(finish, getFieldworkid());
		save.execute(currentinfo);
	}

	private void postSaveEntry(boolean finish)
	{
		setnextstate(true);
		// Close once the saved entry reaches the current time slot
		finish=(currentinfo.getLastTimeSlot() >= TimeSlot.getCurrentTimeSlot()) || finish;
		// currentinfo is advanced and reset before either branch, so a redraw through init shows
		// the next slot blank.
		currentinfo.updateTimeToNextTimeSlot();
		currentinfo.reset();

		if (finish)
			finish();
		else
			init();
	}
	
	/**
	 * Saves on a background thread; onPostExecute runs on the UI thread, where postSaveEntry can
	 * touch views.
	 */
	private class saveobservations extends AsyncTask<CategoryInfo, Integer, String> 
	{
		private boolean finish;
		private int fieldworkid;

		public saveobservations(boolean finish, int fieldworkid)
		{
			this.finish=finish;
			this.fieldworkid=fieldworkid;
		}

		protected String doInBackground(CategoryInfo... cat) 
		{
			CategoryInfo info = cat[0];

			// Inserts one provider row for each ContentValues that Observation builds from the
			// entry.
			for (ContentValues cv : Observation.getValues(info, fieldworkid)) {
				getContentResolver().insert(Observation.CONTENT_URI, cv);
			}

			// Reads currentinfo rather than info; they are the same object, because saveEntry
			// passes currentinfo to execute.
			Integer time=currentinfo.getLastTimeSlot();

			// An edited entry keeps its old row but marks it with the delete action. The stored
			// start time is then moved to this entry's last slot.
			if (info.isupdate())
			{
				ContentValues cv = new ContentValues();
				cv.put(Observation.OV_ACTION, TboDbModel.OV_ACTION_DELETE);
				getContentResolver().update(Observation.CONTENT_URI, cv, "_id="+info.getDbPosition(),null);
				Settings.updatestarttime(getApplicationContext(),time);
			}
			return "";
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}

		@Override
		protected void onPostExecute(String result) 
		{
			postSaveEntry(finish);
		}
	}

	private class repeatListener implements OnClickListener
	{
		@Override
		public void onClick(final View v) 
		{
			Observation obs=new Observation();
			Integer currentts = currentinfo.getFirstTimeSlot();
			// Example: form on slot 12 reads the stored entry for slot 11 of the current
			// fieldwork.
			Integer previousts=currentts-1; 
			Cursor cursor = obs.getCursorFromTimeSlot(getApplicationContext(), String.valueOf(getFieldworkid()), previousts);        
			// Without an entry in the previous slot there is nothing to repeat.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return;
			}

			ArrayList<Act> activities = new ArrayList<Act>();

			// Only id and value of the primary and secondary activities are copied; the remaining
			// Act arguments are left empty or zero.
			activities.add(new Act(cursor.getInt(cursor.getColumnIndex("primary_activity_id")),cursor.getString(cursor.getColumnIndex("val1")),"",0,0,0,0));
			activities.add(new Act(cursor.getInt(cursor.getColumnIndex("secondary_activity_id")),cursor.getString(cursor.getColumnIndex("val2")),"",0,0,0,0));

			HashMap<String,Integer> flags = new HashMap<String,Integer>();


			flags.put(CategoryInfo.WITH_NOONE,cursor.getInt(cursor.getColumnIndex("flag_alone")));
			flags.put(CategoryInfo.WITH_KIDS,cursor.getInt(cursor.getColumnIndex("flag_with_kids")));
			flags.put(CategoryInfo.WITH_PARTNER,cursor.getInt(cursor.getColumnIndex("flag_with_partner")));
			flags.put(CategoryInfo.WITH_HOUSEHOLD,cursor.getInt(cursor.getColumnIndex("flag_with_household")));
			// Friends and others are read from the two custom columns.
			flags.put(CategoryInfo.WITH_FRIENDS,cursor.getInt(cursor.getColumnIndex("flag_with_others_custom_alt1")));
			flags.put(CategoryInfo.WITH_OTHERS,cursor.getInt(cursor.getColumnIndex("flag_with_others_custom_alt2")));
			
			// Old fields are cleared before the copied values go in, then the whole form is
			// redrawn from currentinfo.
			currentinfo.resetFields();
			currentinfo.updateInfo(activities,flags);
			cursor.close();
			displayInfo(currentinfo);
		}
	}

	private class savelistener implements OnClickListener
	{
		private boolean finish;

		public savelistener(boolean finish)
		{
			this.finish=finish;
		}

		@Override
		public void onClick(final View v) 
		{
			// Cleared before saving so the next slot starts without an end-time change counted.
			enableEndTimeSave = false;
			saveEntry(finish);
		}
	}

	public int getFieldworkid()
	{
		// Returns -1 when no fieldwork id has been stored.
		return settings.getInt("fieldwork", -1);
	}
}
