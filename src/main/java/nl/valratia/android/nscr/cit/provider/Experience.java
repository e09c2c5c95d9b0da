/*
 * Exposes the experience table as a content provider with the sync helpers from GetJson; each row
 * records a fieldwork id, an insert timestamp, an orientation and three integer answers. delete,
 * insert and update use a static writable database set in onCreate, and query opens a readable one
 * on each call. The sync column drives syncing: the selection strings pick rows by its value, and
 * the update-values methods write 0, 1 or 2.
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

public class Experience extends ContentProvider implements GetJson {
	private TboDbModel tboDBModel;
	/**
	 * Shared by every instance and overwritten by each onCreate; it must be set before delete,
	 * insert or update is called.
	 */
	private static SQLiteDatabase db;

	public static final Uri CONTENT_URI = Uri
			.parse("content://nl.valratia.android.cit.experience");
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/tbo-exp/";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/tbo-exp/";

	private static final String AUTHORITY = "nl.valratia.android.cit.experience";

	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	@Override
	public String getNotSynced() {
		// Picks rows with sync 0; getNotCompleteSynced widens this to sync 0 or 2, and getInSync
		// picks 2 alone.
		return "sync=0";
	}

	@Override
	public String getNotCompleteSynced() {
		return "sync in(0,2)";
	}

	@Override
	public String getInSync() {
		return "sync=2";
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
		// Columns offered to callers for querying, including sync, which getJsonObject does not
		// send.
		String[] s = { "_id",
				"fieldwork_id",
				"insert_timestamp",
				"orientation",
				"answer_happy",
				"answer_relaxed",
				"answer_awake", "sync" };
		return s;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("experience", selection, selectionArgs);
	}

	@Override
	public JSONObject getJsonObject(Cursor c) throws JSONException {
		JSONObject row = new JSONObject();
		row.put("id", c.getString(c.getColumnIndex("_id")));
		row.put("fieldwork_id",
				c.getString(c.getColumnIndex("fieldwork_id")));
		row.put("insert_timestamp", c.getString(c
				.getColumnIndex("insert_timestamp")));
		row.put("orientation",
				c.getString(c.getColumnIndex("orientation")));
		row.put("answer_happy",
				c.getInt(c.getColumnIndex("answer_happy")));
		row.put("answer_relaxed",
				c.getInt(c.getColumnIndex("answer_relaxed")));
		row.put("answer_awake",
				c.getInt(c.getColumnIndex("answer_awake")));

		return row;

	}

	/**
	 * Copies only the id from the JSON; standard is ignored and no answer fields are read.
	 */
	public static ContentValues getContentValues(JSONObject object, int standard)
			throws JSONException {
		ContentValues values = new ContentValues();
		values.put("_id", object.getInt("id"));
		return values;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert yields -1 when the row cannot be stored, so the returned uri then ends in -1.
		long id = db.insert("experience", null, values);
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

		queryBuilder.setTables("experience");

		// Match yields NO_MATCH for every uri because no patterns are added, so every request
		// reaches the query.
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case UriMatcher.NO_MATCH:

			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		Cursor cursor = queryBuilder.query(tboDBModel.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);

		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Updates the rows chosen by the selection alone and returns how many changed.
		return db.update("experience", values, selection, selectionArgs);
	}

}
