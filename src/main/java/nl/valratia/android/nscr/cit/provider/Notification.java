/*
 * Exposes the notifications table as a content provider with the sync helpers from GetJson; each
 * row holds a fieldwork id, an insert timestamp and a label. Writes use a static writable database
 * assigned in onCreate, and query opens a readable database from the model on each call. Callers
 * pick rows by the sync column through the selection strings and move rows between sync values 0,
 * 1 and 2 with the update-values methods. Unlike the other providers here, insert uses
 * insertOrThrow and swallows the error.
 */
package nl.valratia.android.nscr.cit.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import nl.valratia.android.lib.provider.GetJson;
import nl.valratia.android.nscr.cit.TboDbModel;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends ContentProvider implements GetJson {

	private TboDbModel tboDBModel;
	/**
	 * Shared across instances; set in onCreate and used by delete, insert and update.
	 */
	private static SQLiteDatabase db;

	public static final Uri CONTENT_URI = Uri
			.parse("content://nl.valratia.android.cit.notification");
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/tbo-noti/";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/tbo-noti/";

	private static final String AUTHORITY = "nl.valratia.android.cit.notification";

	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	@Override
	public String getInSync() {
		return "sync=2";
	}

	@Override
	public String[] getProjection() {
		// Includes sync for querying, although getJsonObject sends only the other four columns.
		String[] projection = { "_id",
				"fieldwork_id",
				"insert_timestamp",
				"label", "sync" };
		return projection;
	}

	@Override
	public String getNotSynced() {
		return "sync=0";
	}

	@Override
	public String getNotCompleteSynced() {
		return "sync in(0,2)";
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public JSONObject getJsonObject(Cursor c) throws JSONException {
		JSONObject row = new JSONObject();
		row.put("id",
				c.getString(c.getColumnIndex("_id")));
		row.put("fieldwork_id",
				c.getString(c
						.getColumnIndex("fieldwork_id")));
		row.put("insert_timestamp", c.getString(c
				.getColumnIndex("insert_timestamp")));
		row.put("label",
				c.getString(c.getColumnIndex("label")));
		return row;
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("notifications", selection,
				selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Starts at -1 so that a failed insert still produces a uri, one ending in -1.
		long id = -1;
		try {
			// insertOrThrow raises SQLException when the row cannot be inserted, for instance on a
			// constraint violation; the catch turns that into the -1 result.
			id = db.insertOrThrow("notifications", null, values);
		} catch (SQLException e) {
			// a failed insert is ignored; the returned uri then carries -1
		}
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

		queryBuilder.setTables("notifications");

		// With no patterns added, match gives NO_MATCH for every uri, so the query always runs
		// over the whole table, filtered by the selection.
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case UriMatcher.NO_MATCH:

			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		Cursor cursor = queryBuilder.query(tboDBModel.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);

		// Registers the cursor for change notifications on the requested uri.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return db.update("notifications", values, selection,
				selectionArgs);
	}

	@Override
	public String getSortOrder() {
		return null;
	}
}
