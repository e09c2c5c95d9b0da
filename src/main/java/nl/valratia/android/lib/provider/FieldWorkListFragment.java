/*
 * Shows each fieldwork's begin date and a status message, and reacts to a tap according to
 * FW_STATE and how the begin date relates to now. Both the click handler and the view binder
 * anchor the begin date at 04:00, then compare it with the current time and with yesterday at
 * 03:00. Tapping a started fieldwork from today or yesterday saves its id in settings and opens
 * ObservationListActivity. Tapping a completed one starts the sync service through the host
 * GlobalFragmentActivity.
 */
package nl.valratia.android.lib.provider;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.valratia.android.nscr.cit.GlobalFragmentActivity;
import nl.valratia.android.nscr.cit.ObservationListActivity;
import nl.valratia.android.nscr.cit.R;
import nl.valratia.android.nscr.cit.Settings;
import nl.valratia.android.nscr.cit.TimeSlot;
import nl.valratia.android.nscr.cit.provider.CitFieldWork;

public class FieldWorkListFragment extends AbstractListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter hands back its cursor already moved to the tapped row.
		Cursor cursor = (Cursor) l.getItemAtPosition(position);
		Activity context = this.getActivity();
		int status = cursor.getInt(cursor.getColumnIndex(FieldWork.FW_STATE));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar curcal = Calendar.getInstance();
		Calendar fwcal = Calendar.getInstance();
		Calendar yesterdaycal = Calendar.getInstance();
		// yesterdaycal becomes now minus one day, set to 03:00 but keeping the current seconds.
		yesterdaycal.add(Calendar.DAY_OF_MONTH,-1);
		yesterdaycal.set(Calendar.HOUR_OF_DAY,3);
		yesterdaycal.set(Calendar.MINUTE,0);
		try {
		// If the begin date is null or unparsable, the exception is swallowed and fwcal keeps
		// today's date; only its time is changed below.
		Date date = df.parse(cursor.getString(cursor.getColumnIndex(FieldWork.FW_BEGIN)));
		fwcal.setTime(date);
		
		} catch (Exception e){}
		// Anchors the fieldwork day at 04:00. For a begin date two days ago, yesterday 03:00 is
		// after it and the fieldwork counts as past; for yesterday's date, 03:00 comes before
		// 04:00, so it does not.
		fwcal.set(Calendar.HOUR_OF_DAY,4);
		fwcal.set(Calendar.MINUTE,0);
		

		switch (status) {
		case (FieldWork.FW_STATUS_NOT_STARTED):
			String text= this.getString(R.string.fieldwork_not_started);

			if(yesterdaycal.after(fwcal)) {
				text = this.getString(R.string.fieldwork_not_started_past);
			}
			Toast toast = Toast.makeText(context,
				text, Toast.LENGTH_SHORT);
			toast.show();
			break;
		case (FieldWork.FW_STATUS_STARTED):
			//Check whether this started fieldwork began today or yesterday,
			//ONLY then allow it to be started
			//ORelse it should indicate it should be restarted/fixed
			try {
			     // Before 04:00 on the begin date, which includes any future begin date, the
			     // fieldwork cannot be opened.
			     if(curcal.after(fwcal)) //only allow startup after 4am
			     {
			    	 //only allow this fieldwork to be started if it started today or yesterday
			    	 if (!(df.format(fwcal.getTime()).equals(df.format(curcal.getTime())) || 
			    		df.format(fwcal.getTime()).equals(df.format(yesterdaycal.getTime())))) {
							Toast toast2 = Toast.makeText(
								context,
								this.getString(R.string.fieldwork_not_ended_past), Toast.LENGTH_SHORT);
							toast2.show();	    						
			    	 } else {
						String begindate = cursor.getString(cursor.getColumnIndex(FieldWork.FW_BEGIN));
						TimeSlot.setStartDay(begindate);
						Intent intent = new Intent(context,
								ObservationListActivity.class);
						// FW_ID is the server id column, so the server id, not the local _id, is
						// saved under the fieldwork key.
						int fieldworkId = cursor.getInt(cursor.getColumnIndex(FieldWork.FW_ID));
						
						SharedPreferences settings = Settings
								.getSettings(getActivity());
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("fieldwork", fieldworkId);
						// commit writes synchronously, so the id is stored before the next
						// activity starts.
						editor.commit();
						// The request code lets the activity recognise the result of this screen.
						context.startActivityForResult(intent, GlobalFragmentActivity.TIMESLOT_COMPLETED);
					}
			     } else {
						Toast toast2 = Toast.makeText(context,
						this.getString(R.string.fieldwork_started_before_4am), Toast.LENGTH_SHORT);
					toast2.show();
			     }
			} catch (Exception e) {
				//we haven't restricted this start time, but if we failed parsing we want to know...
				Toast toast2 = Toast.makeText(context,
						this.getString( R.string.error), Toast.LENGTH_SHORT);
				toast2.show();
				
			}
			break;
		case (FieldWork.FW_STATUS_DAY_QUESTIONS_COMPLETE):
		case (FieldWork.FW_STATUS_TIMESLOT_COMPLETE):
			//Even though time slot is complete, it should only prevent access if it is older than yesterday 3:00								
			if(yesterdaycal.after(fwcal)) {
				Toast toast2 = Toast.makeText(context,
						this.getString(R.string.fieldwork_not_ended_past), Toast.LENGTH_SHORT);				
				toast2.show();
			} else {
				// The cast requires the host activity to be a GlobalFragmentActivity; any other
				// host throws ClassCastException.
				GlobalFragmentActivity gfa = (GlobalFragmentActivity) this.getActivity();
				gfa.startsyncservice();
			}
			break;
		case (FieldWork.FW_STATUS_SYNCED):
			Toast toast2 = Toast.makeText(context,
				this.getString(R.string.fieldwork_synced), Toast.LENGTH_SHORT);
			toast2.show();
			break;
		default:
			Toast toast3 = Toast.makeText(context,this.getString(R.string.error), Toast.LENGTH_SHORT);
			toast3.show();
			break;

		}
	}

	/**
	 * Binds the begin date to text1 and the state to text2; returning false for any other view
	 * leaves it to the adapter's default binding.
	 */
	private class FieldworkViewBinder implements SimpleCursorAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			TextView tx = (TextView) view;
			// text2 receives FW_STATE because getDatacolumns pairs that column with the second
			// view id.
			if (tx.getId()==android.R.id.text2) // Status column
				{
				int status = cursor.getInt(columnIndex);
				String text;
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				Calendar fwcal = Calendar.getInstance();
				Calendar curcal = Calendar.getInstance();
				Calendar yesterdaycal = Calendar.getInstance();
				try {
				Date date = df.parse(cursor.getString(cursor.getColumnIndex(FieldWork.FW_BEGIN)));
				fwcal.setTime(date);
				} catch (Exception e) {}
				
				
				fwcal.set(Calendar.HOUR_OF_DAY,4);
				fwcal.set(Calendar.MINUTE,0);
				
				yesterdaycal.add(Calendar.DAY_OF_MONTH,-1);
				yesterdaycal.set(Calendar.HOUR_OF_DAY,3);
				yesterdaycal.set(Calendar.MINUTE,0);

				
				switch (status) {
				case (FieldWork.FW_STATUS_NOT_STARTED):
					text= getString(R.string.fieldwork_not_started);
					// Unlike the click handler, the list shows a not-started fieldwork as past as
					// soon as 04:00 on its begin date has passed.
					if(curcal.after(fwcal)) {
						text = getString(R.string.fieldwork_not_started_past);
					}
					
					break;
				// Both completion states show the same text.
				case (FieldWork.FW_STATUS_TIMESLOT_COMPLETE):
					text = getString(R.string.fieldwork_day_questions_complete);
					break;
				case (FieldWork.FW_STATUS_DAY_QUESTIONS_COMPLETE):
					text = getString(R.string.fieldwork_day_questions_complete); 
					break;
				case (FieldWork.FW_STATUS_STARTED):
					try {
					    // Same day test as on click: is the begin date today or yesterday?
					    if(!(df.format(fwcal.getTime()).equals(df.format(curcal.getTime())) || df.format(fwcal.getTime()).equals(df.format(yesterdaycal.getTime())))) 
						    {
					    	//this fieldwork did not start today or yesterday
					    	//we force the fieldwork to be in the PAST mode once its begin date has passed
						    if(curcal.after(fwcal))
						    {
								text = getString(R.string.fieldwork_not_ended_past);
						    }
						    else
						    {
								text = getString(R.string.fieldwork_not_started);
						    }
						    } else {
						    // For a begin date of today or yesterday, the message tells whether
						    // 04:00 on that date has passed.
						    if(curcal.after(fwcal))
						    {
								text = getString(R.string.fieldwork_started_after_4am);
						    }
						    else 
						    {
								text = getString(R.string.fieldwork_started_before_4am);
						    }
					    }	
				}
				catch (Exception e) {
					text = getString(R.string.error);

				}
					break;
				case (FieldWork.FW_STATUS_SYNCED):
					text = getString(R.string.fieldwork_synced);
					break;
				default:
					text = getString(R.string.error);
					break;

				}
				tx.setTextColor(getResources().getColor(R.color.black));
				tx.setText(text);
				return true;
			}
			else if (tx.getId()==android.R.id.text1) // date
			{
				
				tx.setTextColor(getResources().getColor(R.color.black));
				// reformat date
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				try {
				// Reformats yyyy-MM-dd as dd-MM-yyyy; a value that does not parse is shown as
				// stored.
				Date date = df.parse(cursor.getString(columnIndex));
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy");
				tx.setText(df2.format(date));
				} catch (Exception e){
					tx.setText(cursor.getString(columnIndex));
				}
				return true;
			}
			return false;	

		}
	}

	@Override
	protected GetJson GetJson() {
		// Returns a new CitFieldWork on every call, and onCreateLoader calls this three times for
		// each loader it builds.
		return new CitFieldWork();
	}

	@Override
	protected String[] getDatacolumns() {
		// Order matters: each column binds to the view id at the same position in getViewColumns.
		return new String[] { FieldWork.FW_BEGIN,FieldWork.FW_STATE };
	}

	@Override
	protected int[] getViewColumns() {
		return new int[] { android.R.id.text1, android.R.id.text2 };
	}

	@Override
	protected SimpleCursorAdapter.ViewBinder getViewBinder() {
		return new FieldworkViewBinder();
	}

}
