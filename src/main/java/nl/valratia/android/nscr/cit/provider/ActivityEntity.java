/*
 * Exposes the local activities table as a content provider and supplies the sync helpers declared
 * by GetJson. onCreate stores a writable database in a static field that delete, insert and update
 * all use, so those calls depend on onCreate having run; query instead asks the model for a
 * readable database on each call. Rows are tracked by a sync column: the selection strings pick
 * rows by its value, and the update-values methods set it to 0, 1 or 2. getContentValues turns a
 * JSON object into a row, and getJsonObject turns a cursor row back into JSON.
 */
package nl.valratia.android.nscr.cit.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import nl.valratia.android.lib.provider.GetJson;
import nl.valratia.android.nscr.cit.TboDbModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEntity extends ContentProvider implements GetJson {
	private TboDbModel tboDBModel;
	/**
	 * Static, so it is shared by every instance of this class and replaced each time an instance's
	 * onCreate runs.
	 */
	private static SQLiteDatabase db;

	public static final Uri CONTENT_URI = Uri
			.parse("content://nl.valratia.android.cit.activity");
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/tbo-activity/";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/tbo-activity/";

	private static final String AUTHORITY = "nl.valratia.android.cit.activity";

	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);


	@Override
	public String getNotSynced() {
		// Selects rows with sync 0 that are not standard rows; standard rows are never picked by
		// this selection or by getNotCompleteSynced.
		return "sync=0 AND standard=0";
	}

	@Override
	public String getInSync() {
		return "sync=2";
	}

	@Override
	public String getNotCompleteSynced() {
		return "sync in(0,2) AND standard=0";
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public ContentValues getsyncUpdateValues() {
		ContentValues values = new ContentValues();
		values.put("sync", 1);
		return values;
	}

	@Override
	public ContentValues getInSyncUpdateValues() {
		ContentValues values = new ContentValues();
		values.put("sync", 2);
		return values;
	}

	@Override
	public ContentValues getNotSyncUpdateValues() {
		ContentValues values = new ContentValues();
		values.put("sync", 0);
		return values;
	}

	@Override
	public String getSortOrder() {
		return null;
	}

	@Override
	public String[] getProjection() {
		String[] s = {"_id", "name",
				"parent_id", "description",
				"standard", "description",
				"standard", "modifyendtime",
				"skipwithwhom", "singular"};
		return s;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("activities", selection, selectionArgs);
	}

	/**
	 * Reads four columns by name with getString, so id and parent_id go out as JSON strings.
	 */
	@Override
	public JSONObject getJsonObject(Cursor c) throws JSONException {
		JSONObject row = new JSONObject();
		row.put("id",
				c.getString(c.getColumnIndex("_id")));
		row.put("name",
				c.getString(c.getColumnIndex("name")));
		row.put("description",
				c.getString(c.getColumnIndex("description")));
		row.put("parent_id",
				c.getString(c.getColumnIndex("parent_id")));

		return row;

	}

	/**
	 * When standard is 1, the JSON must also hold modifyendtime, skipwithwhom and singular, or
	 * getInt throws JSONException; sync always starts at 0.
	 */
	public static ContentValues getContentValues(JSONObject object, int standard)
			throws JSONException {
		ContentValues values = new ContentValues();
		values.put("name", object.getString("name"));
		values.put("_id", object.getInt("id"));
		values.put("description", object.getString("description"));
		values.put("standard", standard);
		values.put("sync", "0");
		if (standard == 1) {
			values.put("modifyendtime",
					object.getInt("modifyendtime"));
			values.put("skipwithwhom",
					object.getInt("skipwithwhom"));
			values.put("singular", object.getInt("singular"));
		}
		// A JSON null parent_id reads back as the string "null" through getString, so such rows
		// leave parent_id unset; for example {"parent_id":null} adds nothing, while
		// {"parent_id":7} stores 7.
		if (!(object.getString("parent_id")).equals("null")) {
			values.put("parent_id",
					object.getInt("parent_id"));
		}
		return values;
	}

	/**
	 * Builds a fixed placeholder row with id 1000 whose parent_id points at itself and whose sync
	 * is already 1, so the sync=0 selections do not pick it.
	 */
	public static ContentValues getDummy() {
		ContentValues values = new ContentValues();
		values.put("name", "dummy");
		values.put("_id", 1000);
		values.put("description", "dummy");
		values.put("standard", "0");
		values.put("sync", "1");
		values.put("parent_id", 1000);

		return values;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("activities", null, values);
		// The returned uri is the content uri plus the row id, e.g. ".../activity/42"; insert
		// returns -1 on failure, giving ".../activity/-1".
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public boolean onCreate() {
		tboDBModel = TboDbModel.getInstance(getContext());
		db = tboDBModel.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Set the table
		queryBuilder.setTables("activities");

		// No patterns are registered on the matcher, so match returns NO_MATCH for every uri and
		// the query runs against the whole table, filtered only by the caller's selection.
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case UriMatcher.NO_MATCH:

			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		Cursor cursor = queryBuilder.query(tboDBModel.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);

		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Returns the number of rows changed; the uri does not narrow which rows are updated.
		return db.update("activities", values, selection,
				selectionArgs);
	}

}
