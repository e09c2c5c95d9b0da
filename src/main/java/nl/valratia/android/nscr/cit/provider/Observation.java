/*
 * Stores and reads activity observations for a fieldwork in the "observations" table through the
 * content resolver at CONTENT_URI, and defines that table's columns and CREATE statement.
 * getValues turns a CategoryInfo into one row per chosen timeslot, and a new row gets
 * OV_CONTEXT_INSERT (-9) in every context flag. getContextTimeSlot then finds the earliest
 * action=1 row whose given flag is still -9. updateContext moves a group of those flags to
 * OV_CONTEXT_change (-1) from a timeslot onward. The query helpers only look at rows with
 * action=1, and getJsonObject turns the current cursor row into the JSON object for one
 * observation.
 */
package nl.valratia.android.nscr.cit.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

import nl.valratia.android.lib.provider.AbstractContent;
import nl.valratia.android.nscr.cit.Act;
import nl.valratia.android.nscr.cit.CategoryInfo;
import nl.valratia.android.nscr.cit.Settings;
import nl.valratia.android.nscr.cit.TboDbModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the projection, URI, table name, default sort order, unsynced filter and JSON
 * conversion that AbstractContent needs, plus static helpers that go through the ContentResolver.
 */
public class Observation extends AbstractContent {

	// Action.
	public static final String	OV_ACTION	= "action";
	/**
	 * Filled from builder.getDbPosition() only when getValues builds an update row; getJsonObject
	 * sends "" when the value is not positive.
	 */
	public static final String	OV_RELATED	= "related_id";

	static final private String	AUTHORITY			= "nl.valratia.android.cit.observation";
	public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/tbo-observation/";
	public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/tbo-observation/";
	/**
	 * Every query and update in this class goes through this URI, so the provider registered under
	 * AUTHORITY decides which database is used.
	 */
	public static final Uri		CONTENT_URI			= Uri.parse("content://" + AUTHORITY);
	public static final String	OBSERVATION					= "observations";
	
	public static final String	OV_VAL_1 					= "val1";
	public static final String	OV_VAL_1_ID 				= "primary_activity_id";
	public static final String	OV_VAL_2 					= "val2";
	public static final String	OV_VAL_2_ID 				= "secondary_activity_id";
	/**
	 * The only column besides _id declared not null, so every inserted row must carry a timeslot,
	 * and getValues always puts one.
	 */
	public static final String	OV_TIMESLOT 				= "begin_timeslot";
	public static final String	OV_INSERT 					= "insert_timestamp";
	public static final String	OV_FIELDWORK 				= "fieldwork_id";
	public static final String	OV_ALONE 					= "flag_alone";
	public static final String	OV_WITH_KIDS 				= "flag_with_kids";
	public static final String	OV_WITH_PARTNER 			= "flag_with_partner";
	public static final String	OV_WITH_HOUSEHOLD 			= "flag_with_household";
	public static final String	OV_WITH_FRIENDS 			= "flag_with_others_custom_alt1";
	public static final String	OV_WITH_OTHERS 				= "flag_with_others_custom_alt2";
	/**
	 * Not a column in getCreateQuery; getJsonObject always sends 0 under this key.
	 */
	public static final String	OV_WITH_OTHERS_NOT_USED 	= "flag_with_others";
	/**
	 * getValues writes 0 here, which is exactly what the getNotSynced selection matches.
	 */
	public static final String	OV_SYNC 					= "sync";
	
	
	public static final int     OV_CONTEXT_change = -1;
	public static final int 	OV_CONTEXT_NO = 0;
	public static final int     OV_CONTEXT_YES = 1;
	public static final int     OV_CONTEXT_HAPPEN = 2;
	public static final int 	OV_CONTEXT_FINDOUT = 3;
	/**
	 * Written into every context flag of a newly built row; getContextTimeSlot searches for it and
	 * updateContext replaces it, so it marks a flag as not yet handled.
	 */
	public static final int     OV_CONTEXT_INSERT = -9;
	
	/**
	 * updateContext treats these as three groups: flags 1 to 4 (type 1), 5 to 8 (type 2) and 9 to
	 * 11 (type 3).
	 */
	public static final String	OV_CONTEXT_FLAG1 			= "context_flag_1";
	public static final String	OV_CONTEXT_FLAG2 			= "context_flag_2";
	public static final String	OV_CONTEXT_FLAG3 			= "context_flag_3";
	public static final String	OV_CONTEXT_FLAG4 			= "context_flag_4";
	public static final String	OV_CONTEXT_FLAG5 			= "context_flag_5";
	public static final String	OV_CONTEXT_FLAG6 			= "context_flag_6";
	public static final String	OV_CONTEXT_FLAG7 			= "context_flag_7";
	public static final String	OV_CONTEXT_FLAG8 			= "context_flag_8";
	public static final String	OV_CONTEXT_FLAG9 			= "context_flag_9";
	public static final String	OV_CONTEXT_FLAG10 			= "context_flag_10";
	public static final String	OV_CONTEXT_FLAG11 			= "context_flag_11";
		
	private static SQLiteDatabase		db;

	@Override
	public String[] getProjection() {
		// getJsonObject looks columns up by name, so the order here does not matter to it, but any
		// column it reads must be listed here.
		return new String[] { BaseColumns._ID, OV_FIELDWORK, OV_INSERT, OV_TIMESLOT, OV_RELATED, OV_VAL_1, OV_VAL_2, OV_VAL_1_ID, OV_VAL_2_ID, OV_ACTION, OV_ALONE, OV_WITH_KIDS, OV_WITH_PARTNER, OV_WITH_HOUSEHOLD, OV_WITH_FRIENDS, OV_WITH_OTHERS, OV_CONTEXT_FLAG1, OV_CONTEXT_FLAG2, OV_CONTEXT_FLAG3, OV_CONTEXT_FLAG3, OV_CONTEXT_FLAG4, OV_CONTEXT_FLAG5, OV_CONTEXT_FLAG6, OV_CONTEXT_FLAG7, OV_CONTEXT_FLAG8, OV_CONTEXT_FLAG9, OV_CONTEXT_FLAG10, OV_CONTEXT_FLAG11, OV_SYNC };
	}	
	
	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}
	
	/**
	 * Returns the highest timeslot among action=1 rows of the fieldwork, or -1 when the fieldwork
	 * has none.
	 */
	public static int getTimeSlot(Context context, int fieldid, String type) {
		int value = -1;
		Observation ct = new Observation();
		// The id is pasted into the SQL text, so fieldid 7 gives "fieldwork_id=7 AND action=1".
		String selection = OV_FIELDWORK + "=" + String.valueOf(fieldid); 
		selection = selection + " AND " + OV_ACTION + "=1";
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI,
				ct.getProjection(),
				selection,
				null,
				OV_TIMESLOT + " desc");
		// Only the first row is read, which with descending order is the highest timeslot; no
		// match leaves -1.
		while (cursor.moveToNext()) { 
			 value = cursor.getInt(cursor.getColumnIndex(OV_TIMESLOT));
			 break;
		};
		cursor.close();
		return value;		
	}
	
	/**
	 * type must be a column name such as OV_CONTEXT_FLAG1, because it is pasted into the SQL. For
	 * fieldid 7 the selection becomes "fieldwork_id=7 AND action=1 AND context_flag_1=-9".
	 * Ascending order makes the single row read the earliest such timeslot, and -1 comes back when
	 * no row still has -9.
	 */
	public static int getContextTimeSlot(Context context, int fieldid, String type) {
		int value = -1;
		Observation ct = new Observation();
		String selection = OV_FIELDWORK + "=" + String.valueOf(fieldid); 
		selection = selection + " AND " + OV_ACTION + "=1";
		selection = selection + " AND " + type + "=" + OV_CONTEXT_INSERT;
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI,
				ct.getProjection(),
				selection,
				null,
				OV_TIMESLOT + " asc");
		// The loop reads at most one row and breaks at once.
		while (cursor.moveToNext()) { 
			 value = cursor.getInt(cursor.getColumnIndex(OV_TIMESLOT));
			 break;
		};
		cursor.close();
		return value;		
	}
	
	@Override
	public String getNotSynced() {
		return OV_SYNC + "=0  ";
	}
	
	/**
	 * Sets one group of context flags to -1 on action=1 rows of the fieldwork at or after the
	 * timeslot, but only on rows whose first flag of that group is still -9. For example, fieldid
	 * 7, timeslot 40 and type 2 give "action=1 and fieldwork_id=7 and begin_timeslot >=40  and
	 * context_flag_5=-9", and flags 5 to 8 are set to -1.
	 */
	public static void updateContext(Context context, int fieldid, int timeslot, int type  ) {
		ContentValues values = new ContentValues();
		String select = ""; 
		switch(type) {
			case 1:
				values.put(OV_CONTEXT_FLAG1, OV_CONTEXT_change);
				values.put(OV_CONTEXT_FLAG2, OV_CONTEXT_change);
				values.put(OV_CONTEXT_FLAG3, OV_CONTEXT_change);
				values.put(OV_CONTEXT_FLAG4, OV_CONTEXT_change);
				// Only the group's first flag is tested, so a row that matches gets all four flags
				// overwritten whatever they held.
				select = " and " + OV_CONTEXT_FLAG1 + "=" + OV_CONTEXT_INSERT;
				break;
			case 2:
				values.put(OV_CONTEXT_FLAG5, OV_CONTEXT_change);
				values.put(OV_CONTEXT_FLAG6, OV_CONTEXT_change);
				values.put(OV_CONTEXT_FLAG7, OV_CONTEXT_change);
				values.put(OV_CONTEXT_FLAG8, OV_CONTEXT_change);
				select = " and " + OV_CONTEXT_FLAG5 + "=" + OV_CONTEXT_INSERT;
				break;
			case 3:
				values.put(OV_CONTEXT_FLAG9, OV_CONTEXT_change);
				values.put(OV_CONTEXT_FLAG10, OV_CONTEXT_change);
				values.put(OV_CONTEXT_FLAG11, OV_CONTEXT_change);
				select = " and " + OV_CONTEXT_FLAG9 + "=" + OV_CONTEXT_INSERT;
				break;
		}
		// With a type other than 1 to 3, values stays empty and select stays "", so no flag
		// condition is added.
		String selection = OV_ACTION + "=1 and " + OV_FIELDWORK  + "=" + String.valueOf(fieldid) + " and " + OV_TIMESLOT + " >=" + timeslot + " " + select;
		context.getContentResolver().update(CONTENT_URI, values, selection, null);		
  	}			
	
	/**
	 * Builds one ContentValues per timeslot from builder.getTimeSlots(). The rows are identical
	 * except for OV_TIMESLOT, and the insert timestamp is read again for each row. An empty
	 * timeslot list gives an empty list.
	 */
	public static ArrayList<ContentValues> getValues(CategoryInfo builder,
			int fieldid) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		for(Integer timeslot : builder.getTimeSlots()) {
			ContentValues row = new ContentValues();
			row.put(OV_FIELDWORK, fieldid);
			row.put(OV_INSERT, Settings.getcurrenttimestamp());
			String val;
			Integer code = null;
			Act value ;
			
			// Index 0 is the primary choice. If reading it throws, for example because getChosen
			// returns null, the name becomes "" and the id stays null.
			value = builder.getChosen(0);
			try {
				val = value.getName();
				code = value.getId();
			} catch (Exception e) {
				val = "";
			}
			
			row.put(OV_VAL_1,val);
			row.put(OV_VAL_1_ID, code);
			value = builder.getChosen(1);
			// Reset so that a failing secondary choice stores a null id instead of reusing the
			// primary's id.
			code = null;
			try {
				val = value.getName();
				code = value.getId();
			} catch (Exception e) {
				val = "";
			}
			row.put(OV_VAL_2, val);
			row.put(OV_VAL_2_ID, code);
			
			row.put(OV_ALONE, builder.getflag(CategoryInfo.WITH_NOONE));
			row.put(OV_WITH_KIDS, builder.getflag(CategoryInfo.WITH_KIDS));
			row.put(OV_WITH_PARTNER, builder.getflag(CategoryInfo.WITH_PARTNER));
			row.put(OV_WITH_HOUSEHOLD, builder.getflag(CategoryInfo.WITH_HOUSEHOLD));
			row.put(OV_WITH_FRIENDS, builder.getflag(CategoryInfo.WITH_FRIENDS));
			row.put(OV_WITH_OTHERS, builder.getflag(CategoryInfo.WITH_OTHERS));
			row.put(OV_SYNC, 0);
			row.put(OV_ACTION, TboDbModel.OV_ACTION_INSERT);
			// An update row keeps its link to the stored row and copies the builder's current
			// context flags. A new row gets -9 in all eleven flags, so getContextTimeSlot and
			// updateContext can later find it.
			if (builder.isupdate()) {
				row.put(OV_RELATED, builder.getDbPosition());
				row.put(OV_CONTEXT_FLAG1, builder.getContextflag(1));
				row.put(OV_CONTEXT_FLAG2, builder.getContextflag(2));
				row.put(OV_CONTEXT_FLAG3, builder.getContextflag(3));
				row.put(OV_CONTEXT_FLAG4, builder.getContextflag(4));
				row.put(OV_CONTEXT_FLAG5, builder.getContextflag(5));
				row.put(OV_CONTEXT_FLAG6, builder.getContextflag(6));
				row.put(OV_CONTEXT_FLAG7, builder.getContextflag(7));
				row.put(OV_CONTEXT_FLAG8, builder.getContextflag(8));
				row.put(OV_CONTEXT_FLAG9, builder.getContextflag(9));
				row.put(OV_CONTEXT_FLAG10, builder.getContextflag(10));
				row.put(OV_CONTEXT_FLAG11, builder.getContextflag(11));
			} else {
				row.put(OV_CONTEXT_FLAG1, OV_CONTEXT_INSERT);
				row.put(OV_CONTEXT_FLAG2, OV_CONTEXT_INSERT);
				row.put(OV_CONTEXT_FLAG3, OV_CONTEXT_INSERT);
				row.put(OV_CONTEXT_FLAG4, OV_CONTEXT_INSERT);
				row.put(OV_CONTEXT_FLAG5, OV_CONTEXT_INSERT);
				row.put(OV_CONTEXT_FLAG6, OV_CONTEXT_INSERT);
				row.put(OV_CONTEXT_FLAG7, OV_CONTEXT_INSERT);
				row.put(OV_CONTEXT_FLAG8, OV_CONTEXT_INSERT);
				row.put(OV_CONTEXT_FLAG9, OV_CONTEXT_INSERT);
				row.put(OV_CONTEXT_FLAG10, OV_CONTEXT_INSERT);
				row.put(OV_CONTEXT_FLAG11, OV_CONTEXT_INSERT);
			}
			row.put(OV_TIMESLOT, timeslot); 
			values.add(row);
		}
		return values;
	}	
	
	@Override
	public JSONObject getJsonObject(Cursor cursor) throws JSONException {
		JSONObject json = new JSONObject();
		// The _id is sent as a string, and "comment" is always empty.
		json.put("id", cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
		json.put("comment", "");
		json.put(Observation.OV_FIELDWORK, cursor.getInt(cursor.getColumnIndex(Observation.OV_FIELDWORK)));
		json.put(Observation.OV_TIMESLOT, cursor.getInt(cursor.getColumnIndex(Observation.OV_TIMESLOT)));
		json.put(Observation.OV_INSERT, cursor.getString(cursor.getColumnIndex(Observation.OV_INSERT)));
		int related = 0;
		// The try keeps the JSON building going if reading the column throws, and related then
		// stays 0. Both 0 and negative values are sent as "".
		try {
			related = cursor.getInt(cursor.getColumnIndex(Observation.OV_RELATED));
		} catch(Exception e) {};
		if (related > 0) {
			json.put(Observation.OV_RELATED , related);
		} else {
			json.put(Observation.OV_RELATED ,"");
		}
		json.put(Observation.OV_ACTION, cursor.getInt(cursor.getColumnIndex(Observation.OV_ACTION)));
		json.put(Observation.OV_VAL_1_ID,  cursor.getInt(cursor.getColumnIndex(Observation.OV_VAL_1_ID)));
		json.put(Observation.OV_VAL_2_ID,  cursor.getInt(cursor.getColumnIndex(Observation.OV_VAL_2_ID)));
		
		json.put(Observation.OV_ALONE, cursor.getInt(cursor.getColumnIndex(Observation.OV_ALONE)));
		json.put(Observation.OV_WITH_KIDS, cursor.getInt(cursor.getColumnIndex(Observation.OV_WITH_KIDS)));
		json.put(Observation.OV_WITH_PARTNER, cursor.getInt(cursor.getColumnIndex(Observation.OV_WITH_PARTNER)));
		json.put(Observation.OV_WITH_HOUSEHOLD, cursor.getInt(cursor.getColumnIndex(Observation.OV_WITH_HOUSEHOLD)));
		json.put(Observation.OV_WITH_FRIENDS, cursor.getInt(cursor.getColumnIndex(Observation.OV_WITH_FRIENDS)));
		json.put(Observation.OV_WITH_OTHERS, cursor.getInt(cursor.getColumnIndex(Observation.OV_WITH_OTHERS)));
		json.put(Observation.OV_WITH_OTHERS_NOT_USED, 0);
		json.put(Observation.OV_CONTEXT_FLAG1,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG1)));
		json.put(Observation.OV_CONTEXT_FLAG2,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG2)));
		json.put(Observation.OV_CONTEXT_FLAG3,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG3)));
		json.put(Observation.OV_CONTEXT_FLAG4,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG4)));
		json.put(Observation.OV_CONTEXT_FLAG5,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG5)));
		json.put(Observation.OV_CONTEXT_FLAG6,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG6)));
		json.put(Observation.OV_CONTEXT_FLAG7,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG7)));
		json.put(Observation.OV_CONTEXT_FLAG8,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG8)));	
		json.put(Observation.OV_CONTEXT_FLAG9,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG9)));
		json.put(Observation.OV_CONTEXT_FLAG10,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG10)));
		json.put(Observation.OV_CONTEXT_FLAG11,  cursor.getInt(cursor.getColumnIndex(Observation.OV_CONTEXT_FLAG11)));
		
		return json;
	}
	
	/**
	 * Returns the fieldwork's action=1 rows, newest timeslot first, in the full projection; the
	 * caller must close the cursor.
	 */
	public Cursor getCursorFromObservationOrderd(Context context, int idfieldwork) {
		String selection = OV_FIELDWORK + "=" + String.valueOf(idfieldwork); 
		selection = selection + " AND " + OV_ACTION + "=1";
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI,
				getProjection(),
				selection,
				null,
				Observation.OV_TIMESLOT + " DESC");
		return cursor;

	}
	
	/**
	 * idfieldwork is pasted in as written, so it must be numeric text such as "7". A null timeslot
	 * throws on toString. The caller closes the returned cursor.
	 */
	public Cursor getCursorFromTimeSlot(Context context, String idfieldwork, Integer timeslot) {
		String selection = OV_FIELDWORK + "=" + idfieldwork;
		selection = selection + " AND " + OV_TIMESLOT + "=" + timeslot.toString();
		selection = selection + " AND " + OV_ACTION + "=1";
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI,
				getProjection(),
				selection,
				null,
				null);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public String getSortOrder() {
		// Used as the default ordering: oldest timeslot first.
		return Observation.OV_TIMESLOT + " ASC";
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public String gettable() {
		// The same table name that getCreateQuery uses, so the CRUD and the schema stay on one
		// table.
		return OBSERVATION;
	}
	
	/**
	 * Returns the CREATE TABLE statement for the observations table. _id autoincrements, the two
	 * value names and the insert timestamp are text, and all other columns are integers, so flags
	 * and ids are stored as numbers.
	 */
	public static String getCreateQuery() {
		String create = "CREATE TABLE " + Observation.OBSERVATION + "(";
		create = create + BaseColumns._ID + " integer primary key autoincrement not null,";
		create = create + Observation.OV_FIELDWORK + " integer,";
		create = create + Observation.OV_TIMESLOT + " integer not null,"; 
		create = create + Observation.OV_INSERT + " text,"; 
		create = create + Observation.OV_VAL_1 + " text,"; 
		create = create + Observation.OV_VAL_2 + " text,"; 
		create = create + Observation.OV_VAL_1_ID + " integer,";
		create = create + Observation.OV_VAL_2_ID + " integer,";
		create = create + Observation.OV_RELATED + " integer,";
		create = create + Observation.OV_ACTION + " integer,";
		create = create + Observation.OV_ALONE + " integer,";
		create = create + Observation.OV_WITH_KIDS + " integer,";
		create = create + Observation.OV_WITH_PARTNER + " integer,";
		create = create + Observation.OV_WITH_HOUSEHOLD + " integer,";
		create = create + Observation.OV_WITH_FRIENDS + " integer,";
		create = create + Observation.OV_WITH_OTHERS + " integer,";
		
		create = create + Observation.OV_CONTEXT_FLAG1 + " integer,";
		create = create + Observation.OV_CONTEXT_FLAG2 + " integer,";
		create = create + Observation.OV_CONTEXT_FLAG3 + " integer,";
		create = create + Observation.OV_CONTEXT_FLAG4 + " integer,";
		create = create + Observation.OV_CONTEXT_FLAG5 + " integer,";
		create = create + Observation.OV_CONTEXT_FLAG6 + " integer,";
		create = create + Observation.OV_CONTEXT_FLAG7 + " integer,";
		create = create + Observation.OV_CONTEXT_FLAG8 + " integer,";
		create = create + Observation.OV_CONTEXT_FLAG9 + " integer,";
		create = create + Observation.OV_CONTEXT_FLAG10 + " integer,";
		create = create + Observation.OV_CONTEXT_FLAG11 + " integer,";
		create = create + Observation.OV_SYNC + " integer)";
		return create;
	}
}
