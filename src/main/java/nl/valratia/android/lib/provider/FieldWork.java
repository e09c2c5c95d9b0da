/*
 * Provides the fieldworks table. getCreateQuery gives its schema, getContentValues turns a server
 * JSON row into insertable values, and the inherited AbstractContent methods read and write the
 * table under CONTENT_URI. FW_STATE holds one of the status codes 0 to 4 defined below.
 */
package nl.valratia.android.lib.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fieldwork implementation
 *      0.  server id
 *      1.  begin date
 *      2.  name fieldwork
 *      3.  state
 *      4.  pop-up condition
 *      
 *
 */
public class FieldWork extends AbstractContent {

	private static SQLiteDatabase db;

	private static final String AUTHORITY = "nl.valratia.android.fieldwork";

	public static final String table = "fieldworks";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tbo-fieldwork/";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tbo-fieldwork/";

	//fieldwork
	public static final String FW_ID = "id";
	public static final String FW_BEGIN  = "begin_date";
	public static final String FW_NAME =  "name";
	public static final String FW_STATE =  "state";
	public static final String FW_POPUP_CONDITION = "popup_condition";
	/**
	 * Status codes stored in FW_STATE; FieldWorkListFragment picks its message and tap action from
	 * these values.
	 */
	public static final int FW_STATUS_NOT_STARTED=0;
	public static final int FW_STATUS_STARTED=1;
	public static final int FW_STATUS_TIMESLOT_COMPLETE=2;
	public static final int FW_STATUS_DAY_QUESTIONS_COMPLETE=3;
	public static final int FW_STATUS_SYNCED=4;
	
	public static String[] getcolumns() {
		// Builds a throwaway provider only to reach the instance method getProjection; onCreate is
		// not called, so this instance opens no database.
		FieldWork f = new FieldWork();
		return f.getProjection();
	}
	@Override
	public String[] getProjection()
	{
		return new String[]{
			DatabaseModel.TABLE_ROW_ID,
			DatabaseModel.SERVER_ROW_ID,
			FW_BEGIN,
			FW_NAME,
			FW_STATE,
			FW_POPUP_CONDITION
		};	
	}
	/**
	 * Copies id, begin date, name and popup condition from the JSON row; getInt and getString
	 * throw JSONException when a key is missing. State is always set to not started, whatever the
	 * row holds.
	 */
	public static ContentValues getContentValues(JSONObject row) throws JSONException {
		ContentValues values = new ContentValues();
		values.put(DatabaseModel.SERVER_ROW_ID,row.getInt(DatabaseModel.SERVER_ROW_ID));
		values.put(FW_BEGIN, row.getString(FW_BEGIN));
		values.put(FW_NAME, row.getString(FW_NAME));
		values.put(FW_STATE,FW_STATUS_NOT_STARTED);
		values.put(FW_POPUP_CONDITION,row.getString(FW_POPUP_CONDITION));
		return values;
	}
	@Override
	public JSONObject getJsonObject(Cursor cursor) throws JSONException {
		// Returns null, so fieldwork rows are not turned into JSON through this method.
		return null;
	}
	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}
	@Override
	public String getSortOrder() {
		// SQLite column names ignore case, so _ID DESC sorts by _id, with the highest local id
		// first.
		String strfilter = "_ID DESC";
		return strfilter;
	}
	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}
	@Override
	public String gettable() {
		return table;
	}
	public  static String getCreateQuery() {
  		// The server id is a plain nullable integer beside the local autoincrement _id; begin date
  		// and name must be non-null.
  		String query ="CREATE TABLE " + table + "("+
				DatabaseModel.TABLE_ROW_ID+" integer primary key autoincrement not null,"+
				DatabaseModel.SERVER_ROW_ID+" integer,"+
				FW_BEGIN + " text not null, "+ FW_NAME+" text not null, "+
				FW_STATE+" integer," +
				FW_POPUP_CONDITION+" integer)";

  		return query;
	}
}
