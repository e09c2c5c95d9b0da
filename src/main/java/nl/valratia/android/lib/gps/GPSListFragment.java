/*
 * Shows logged location fixes as a two-line list, with GPS supplying the rows and GpsViewBinder
 * filling each row with the fix time, provider and street. Tapping a row hands that fix's
 * coordinates to a map app through an ACTION_VIEW geo intent.
 */
package nl.valratia.android.lib.gps;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.valratia.android.lib.provider.AbstractListFragment;
import nl.valratia.android.lib.provider.GPS;
import nl.valratia.android.lib.provider.GetJson;
import nl.valratia.android.nscr.cit.R;

public class GPSListFragment extends AbstractListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected GetJson GetJson() {
		return new GPS();
	}
	
	@Override
	protected String[] getDatacolumns() {
		// The binder reads its values by column name from the cursor, not by position in this
		// array.
		return new String[]{"latitude", "longitude", "provider", "speed","distance","state",	"state_customer", "street", "insert_timestamp"};
	}

	@Override
	protected int[] getViewColumns() {
		 return new int[]{android.R.id.text1, android.R.id.text2};
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor) l.getItemAtPosition(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);  
	    // The geo:0,0?q= form asks the map app to search for the query text, here "latitude,
	    // longitude" as stored in the row.
	    intent.setData(Uri.parse("geo:0,0?q=" + cursor.getString(cursor.getColumnIndex("latitude")) + ", " + cursor.getString(cursor.getColumnIndex("longitude"))));  
	    // When no app handles the intent, startActivity throws; the exception is only logged, so
	    // the tap does nothing.
	    try {
	    	startActivity(intent);  
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	@Override
	protected SimpleCursorAdapter.ViewBinder getViewBinder() {
		return new GpsViewBinder();
	}

	/**
	 * Fills the list rows with the time, provider and street of a logged location
	 */
	public class GpsViewBinder implements SimpleCursorAdapter.ViewBinder {
		public boolean setViewValue(View view, Cursor cursor, int index) {
			// Every cell goes through debugview, which shows time plus provider and the street;
			// normalview instead shows the time and the area type description.
			return debugview(view, cursor);
		}
		

		protected boolean normalview(View view, Cursor cursor) {
			boolean hit = false;
			String value = "";
			TextView tx =  (TextView) view;
			tx.setTextColor(getResources().getColor(R.color.black));
			if (tx.getId() == android.R.id.text2) {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-d HH:mm:ss");
					Calendar fwcal = Calendar.getInstance();
					Date date = fwcal.getTime();
					try{
						date =	 df.parse(cursor.getString(cursor.getColumnIndex("insert_timestamp")));
					}catch (Exception e) {
					}
					df = new SimpleDateFormat("HH:mm dd-MM");
					value = df.format(date);
					hit = true;
					tx.setText(value);
			} else if (tx.getId() == android.R.id.text1) {
					value = GPSLocation.getTypeDescription(cursor.getInt(cursor.getColumnIndex("areatype")));
					hit = true;
					tx.setText(value);
			}
			return hit;
		}
		
		protected boolean debugview(View view, Cursor cursor) {
			boolean hit = false;
			String value = "";
			TextView tx = (TextView) view;
			tx.setTextColor(getResources().getColor(R.color.black));
			if (tx.getId() == android.R.id.text2) {
				// Same pattern GPSLocation uses when storing insert_timestamp, so stored values
				// parse back.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-d HH:mm:ss");
				Calendar fwcal = Calendar.getInstance();
				Date date = fwcal.getTime();
				try {
					// On a parse failure date keeps the current time, so a bad or missing
					// timestamp shows as now.
					date = df.parse(cursor.getString(cursor.getColumnIndex("insert_timestamp")));
				} catch (Exception e) {
				}
				// Reformats to hour:minute followed by day-month for the compact list row.
				df = new SimpleDateFormat("HH:mm dd-MM");
				value = df.format(date);
				value += " " + cursor.getString(cursor.getColumnIndex("provider"));
				hit = true;
				tx.setText(value);
			} else if (tx.getId() == android.R.id.text1) {
				value = cursor.getString(cursor.getColumnIndex("street"));
				hit = true;
				tx.setText(value);
			}
			// Returning false for other view ids lets the adapter bind those views itself.
			return hit;
		}
		
	}

}
