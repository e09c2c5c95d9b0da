/*
 * Provides the gps table of recorded locations. getCreateQuery gives its schema, getProjection
 * lists the columns read back, and getJsonObject turns one cursor row into the JSON object sent
 * onward. Inserts, updates and queries come from AbstractContent under CONTENT_URI, and the sync
 * helpers mark rows through the sync column.
 */
package nl.valratia.android.lib.provider;

import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPS implementation Stores all locations
 * 
 */
public class GPS extends AbstractContent {



	private static final String AUTHORITY = "nl.valratia.android.gps";
	public static final String GPSTABLE = "gps";
	/**
	 * Table name for notifications, whose columns are named by the NT_ constants; getCreateQuery
	 * below does not create this table.
	 */
	public static final String NOTIFICATION = "notifications";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/gpsgeo-gps/";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/gpsgeo-gps/";
//	gps specifics
	public static final String GPS_TIMESTAMP = "gps_timestamp";
	public static final String GPS_LATITUDE = "latitude";
    public static final String GPS_LONGITUDE = "longitude";
    public static final String GPS_ALTITUDE = "altitude";
	public static final String GPS_SPEED = "speed";
	public static final String GPS_ACCURACY = "accuracy";
	public static final String GPS_DISTANCE = "distance";
	public static final String GPS_PROVIDER = "provider";
	public static final String GPS_AREATYPE = "areatype";
	public static final String GPS_MAINAREATYPE = "mainareatype";
	public static final String GPS_MAP = "map";	    
	public static final String GPS_STATE = "state"; //as determined by this program
	public static final String GPS_STATE_CUSTOMER = "state_customer";
	public static final String GPS_STREET_INFO = "street";
	
	// notification specifics
	public static final String NT_QUESTIONS_FILLED = "questions_filled";
    public static final String NT_LABEL = "label";
    public static final String NT_GPS = "gps_id";


	@Override
	public String[] getProjection()
	{
		// Lists every column that getJsonObject reads, plus sync, so a cursor queried with this
		// projection has each column the serialiser looks up by name.
		return new String[]{
				DatabaseModel.TABLE_ROW_ID,
				DatabaseModel.INSERT,
				GPS_LATITUDE,
				GPS_LONGITUDE,
				GPS_TIMESTAMP,
				GPS_ALTITUDE,
				GPS_PROVIDER,
				GPS_SPEED,
				GPS_ACCURACY,
				GPS_DISTANCE,
				GPS_STATE,
				GPS_STATE_CUSTOMER,
				GPS_AREATYPE,
				GPS_MAINAREATYPE,
				GPS_MAP,
				GPS_STREET_INFO,
				DatabaseModel.SYNC				
		};	
	}

	

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }
	@Override
	public String getSortOrder()
	{
		// SQLite column names ignore case, so this sorts by _id, with the highest local id first.
		String strfilter = "_ID DESC";
		return strfilter;
	}

	@Override
	public JSONObject getJsonObject(Cursor cursor) throws JSONException
	{
		JSONObject obj = new JSONObject();
		// The local _id is sent as text under the key id, the same key DatabaseModel uses for the
		// server id.
		obj.put(DatabaseModel.SERVER_ROW_ID,cursor.getString(cursor.getColumnIndex(DatabaseModel.TABLE_ROW_ID)));
		obj.put(DatabaseModel.INSERT,cursor.getString(cursor.getColumnIndex(DatabaseModel.INSERT)));
		// Location measures come from real columns and are sent as JSON numbers.
		obj.put(GPS_LATITUDE,cursor.getDouble(cursor.getColumnIndex(GPS_LATITUDE)));
		obj.put(GPS_LONGITUDE,cursor.getDouble(cursor.getColumnIndex(GPS_LONGITUDE)));
		obj.put(GPS_ALTITUDE,cursor.getDouble(cursor.getColumnIndex(GPS_ALTITUDE)));
		obj.put(GPS_SPEED,cursor.getDouble(cursor.getColumnIndex(GPS_SPEED)));
		obj.put(GPS_ACCURACY,cursor.getDouble(cursor.getColumnIndex(GPS_ACCURACY)));
		obj.put(GPS_DISTANCE,cursor.getDouble(cursor.getColumnIndex(GPS_DISTANCE)));
		
		
		// These are read as doubles, so the integer columns become numbers like 3.0, and the text
		// column state_customer must hold a number or turn into 0.0; the street is sent as text.
		obj.put(GPS_AREATYPE,cursor.getDouble(cursor.getColumnIndex(GPS_AREATYPE)));
		obj.put(GPS_MAINAREATYPE,cursor.getDouble(cursor.getColumnIndex(GPS_MAINAREATYPE)));
		obj.put(GPS_STATE,cursor.getDouble(cursor.getColumnIndex(GPS_STATE)));
		obj.put(GPS_STATE_CUSTOMER,cursor.getDouble(cursor.getColumnIndex(GPS_STATE_CUSTOMER)));
		obj.put(GPS_MAP,cursor.getDouble(cursor.getColumnIndex(GPS_MAP)));
		obj.put(GPS_STREET_INFO,cursor.getString(cursor.getColumnIndex(GPS_STREET_INFO)));

		obj.put(GPS_TIMESTAMP,cursor.getString(cursor.getColumnIndex(GPS_TIMESTAMP)));
		// The provider column is sent under the key source rather than its column name.
		obj.put("source",cursor.getString(cursor.getColumnIndex(GPS_PROVIDER)));


		return obj;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}
	@Override
	public String gettable() {
		return GPSTABLE;
	}

	public  static String getCreateQuery() {
		// Every column except _id may be null; insert_timestamp is text, and DatabaseModel's
		// insert_date_long has no column in this table.
		String query = 
	    		//GPS
	    		"CREATE TABLE " + GPSTABLE+ "("+
				DatabaseModel.TABLE_ROW_ID+" integer primary key autoincrement not null,"+
				GPS_LATITUDE + " real,"+ GPS_LONGITUDE +" real,"+GPS_ALTITUDE+" real,"+
				GPS_SPEED+" real,"+ GPS_ACCURACY+" real,"+ GPS_DISTANCE+" real,"+
				GPS_PROVIDER +" text,"+
				GPS_AREATYPE +" integer,"+GPS_MAINAREATYPE+" integer," +
				GPS_MAP+" integer,"+GPS_STATE+" integer,"+ 
				GPS_STATE_CUSTOMER+" text,"+
				GPS_STREET_INFO+" text,"+GPS_TIMESTAMP+" text,"+				
				DatabaseModel.SYNC+" integer,"+
				DatabaseModel.INSERT+" text )";
	    		
		return query;
    }
}
