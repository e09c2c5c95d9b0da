/*
 * Exposes the day_questions table as a content provider with the sync helpers from GetJson.
 * delete, insert and update go through a static writable database set in onCreate, while query
 * fetches a readable one from the model on each call. The selection strings pick rows by the sync
 * column, which the update-values methods set to 0, 1 or 2. getJsonObject serialises one cursor
 * row with its fieldwork id and seven question answers.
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

public class DayQuestions extends ContentProvider implements GetJson {
	private TboDbModel tboDBModel;
	/**
	 * Shared by every instance; assigned in onCreate and used by delete, insert and update.
	 */
	private static SQLiteDatabase db;

	public static final Uri CONTENT_URI = Uri
			.parse("content://nl.valratia.android.cit.dayquestions");
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/tbo-dq/";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/tbo-dq/";

	private static final String AUTHORITY = "nl.valratia.android.cit.dayquestions";

	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	@Override
	public String getNotSynced() {
		return "sync=0";
	}

	@Override
	public String getInSync() {
		return "sync=2";
	}

	@Override
	public String getNotCompleteSynced() {
		return "sync in(0,2)";
	}

	/**
	 * Builds a selection by string concatenation; for example, 12 gives "fieldwork_id=12", and a
	 * null argument gives "fieldwork_id=null".
	 */
	public String getDayQuestionsFromFieldwork(Integer fieldWorkID) {
		return "fieldwork_id=" + fieldWorkID;
	}

	/**
	 * Matches only rows whose sync is 1, the value written by getsyncUpdateValues.
	 */
	public String getSyncedDays() {
		return "sync=1";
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
		String[] s = { "_id", "fieldwork_id",
				"sync", "question_1",
				"question_2", "question_3",
				"question_4", "question_5",
				"question_6", "question_7" };
		return s;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("day_questions", selection, selectionArgs);
	}

	@Override
	public JSONObject getJsonObject(Cursor c) throws JSONException {
		JSONObject row = new JSONObject();
		row.put("id", c.getString(c.getColumnIndex("_id")));
		row.put("fieldwork_id",
				c.getString(c.getColumnIndex("fieldwork_id")));
		row.put("question_1", c.getString(c.getColumnIndex("question_1")));
		row.put("question_2", c.getString(c.getColumnIndex("question_2")));
		row.put("question_3", c.getString(c.getColumnIndex("question_3")));
		row.put("question_4", c.getString(c.getColumnIndex("question_4")));
		row.put("question_5", c.getString(c.getColumnIndex("question_5")));
		row.put("question_6", c.getString(c.getColumnIndex("question_6")));
		row.put("question_7", c.getString(c.getColumnIndex("question_7")));

		return row;

	}

	/**
	 * Copies only the id from the JSON; the standard argument is not used, so every other column
	 * stays unset.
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
		// SQLiteDatabase.insert returns -1 on failure instead of throwing, so the returned uri
		// then ends in -1.
		long id = db.insert("day_questions", null, values);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public boolean onCreate() {
		this.tboDBModel = TboDbModel.getInstance(getContext());
		db = tboDBModel.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		queryBuilder.setTables("day_questions");

		// With no patterns registered, match returns NO_MATCH for every uri, so the default branch
		// is not reached and the query covers the whole table, narrowed only by the selection.
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case UriMatcher.NO_MATCH:

			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		Cursor cursor = queryBuilder.query(this.tboDBModel.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);

		// Registers the cursor for change notifications on the requested uri.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Returns the count of changed rows; the uri does not limit which rows change.
		return db.update("day_questions", values, selection,
				selectionArgs);
	}

}
