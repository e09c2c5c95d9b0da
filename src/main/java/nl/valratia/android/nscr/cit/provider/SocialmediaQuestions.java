/*
 * Exposes the "socialmedia_questions" table of TboDbModel's database as a ContentProvider and,
 * through GetJson, describes how its rows are projected, serialized and tracked for sync. onCreate
 * must run first, because insert, delete and update use the static writable database it stores.
 * query builds a fresh read through SQLiteQueryBuilder on the readable database. The sync column
 * moves between 0 (not synced), 2 (in sync) and 1, and the selection and value methods read and
 * set those states.
 */
package nl.valratia.android.nscr.cit.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import nl.valratia.android.lib.provider.GetJson;
import nl.valratia.android.nscr.cit.TboDbModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialmediaQuestions extends ContentProvider implements GetJson  {

	private static final String			AUTHORITY			= "nl.valratia.android.cit.socialmediaquestions";
	public static final String			CONTENT_TYPE		= "vnd.android.cursor.dir/tbo-smq/";
	public static final String			CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/tbo-smq/";
	public static final Uri			CONTENT_URI			= Uri.parse("content://" + AUTHORITY);
	/**
	 * Set in onCreate and shared by every instance of the provider; insert, delete and update
	 * write through it.
	 */
	private static SQLiteDatabase		db;
	/**
	 * No URIs are added to this matcher, so every URI matches as NO_MATCH.
	 */
	private static final UriMatcher	sURIMatcher			= new UriMatcher(UriMatcher.NO_MATCH);
	private TboDbModel					tboDBModel;

	@Override
	public boolean onCreate() {
		tboDBModel = TboDbModel.getInstance(getContext());
		db = tboDBModel.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("socialmedia_questions");
		int uriType = sURIMatcher.match(uri);
		// Because the matcher knows no URIs, every query takes the NO_MATCH branch and reads the
		// whole table, subject to the given selection.
		switch (uriType) {
		case UriMatcher.NO_MATCH:
			SQLiteDatabase database = tboDBModel.getReadableDatabase();
			Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
			// Registers the URI on the cursor so observers of that URI can see changes.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The uri argument is not used for routing; every insert goes into the same table.
		long row_id = db.insert("socialmedia_questions", null, values);

		// row_id is -1 if something went wrong.
		return ContentUris.withAppendedId(CONTENT_URI, row_id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Selection and arguments go straight to SQLite; a null selection deletes every row in the
		// table.
		return db.delete("socialmedia_questions", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("socialmedia_questions", values, selection, selectionArgs);
	}

	@Override
	public JSONObject getJsonObject(Cursor cursor) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
		json.put("fieldwork_id", cursor.getString(cursor.getColumnIndex("fieldwork_id")));
		json.put("insert_timestamp", cursor.getString(cursor.getColumnIndex("insert_timestamp")));
		
		json.put("answer_tweets_read", cursor.getString(cursor.getColumnIndex("answer_tweets_read")));
		json.put("answer_tweets_sent", cursor.getString(cursor.getColumnIndex("answer_tweets_sent")));
		json.put("answer_socialmedia_used", cursor.getString(cursor.getColumnIndex("answer_socialmedia_used")));
		json.put("answer_sms_sent", cursor.getString(cursor.getColumnIndex("answer_sms_sent")));
		json.put("answer_sms_web_sent", cursor.getString(cursor.getColumnIndex("answer_sms_web_sent")));
		
		return json;
	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}

	@Override
	public String[] getProjection() {
		return new String[] { BaseColumns._ID, "fieldwork_id", "insert_timestamp", "answer_tweets_read", "answer_tweets_sent",
				"answer_socialmedia_used", "answer_sms_sent", "answer_sms_web_sent", "sync" };
	}

	@Override
	public String getSortOrder() {
		return null;
	}

	@Override
	public String getNotSynced() {
		// Rows written with sync 0 are the ones still to be sent.
		return "sync=0";
	}
	
	@Override
	public String getNotCompleteSynced() {
		// Matches both unsent rows and rows in the middle of a sync (state 2), so an interrupted
		// sync can be retried.
		return "sync in(0,2)";
	}

	@Override
	public String getInSync() {
		return "sync=2";
	}
	
	@Override
	public ContentValues getsyncUpdateValues() {
		// State 1 matches none of the three selections above, so rows marked this way drop out of
		// every sync query.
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
}
