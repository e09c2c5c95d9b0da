/*
 * Exposes one SQLite table per subclass as a ContentProvider. onCreate opens the writable database
 * from TboDbModel, then writes go through getupdateTable() and queries through gettable(), while
 * each subclass supplies the table name, URI and projection. The sync helpers build values and
 * selections over the shared sync column, using the states 0, 1 and 2.
 */
package nl.valratia.android.lib.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import nl.valratia.android.nscr.cit.TboDbModel;

public abstract class AbstractContent extends ContentProvider implements GetJson {

	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	/**
	 * Static, so every subclass shares the handle opened by whichever provider's onCreate ran
	 * last; delete, insert and update need some onCreate to have run first.
	 */
	private static SQLiteDatabase db;
	protected TboDbModel dbModel;

	public abstract String gettable();

	public abstract String getContentType();

	/**
	 * Defaults to the query table; a subclass can override it so that writes go to a different
	 * table than the one queries read.
	 */
	protected String getupdateTable() {
		return gettable();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(getupdateTable(), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	public static Integer readInt(Cursor c, int i) {
		// A null column yields -999 rather than 0, so callers can tell a missing value from a
		// stored zero.
		Integer code = -999;
		if (!c.isNull(i)) {
			code = c.getInt(i);
		}
		return code;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = -1;
		try {
			id = db.insertOrThrow(getupdateTable(), null, values);
		} catch (SQLException e) {

		}

		// If insertOrThrow threw, id is still -1 and the returned URI ends in /-1.
		return ContentUris.withAppendedId(getContentUri(), id);

	}

	@Override
	public boolean onCreate() {
		dbModel = TboDbModel.getInstance(getContext());
		db = dbModel.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(gettable());

		// No URIs are ever added to this matcher, so every uri matches NO_MATCH and the query goes
		// ahead; any other result would throw.
		int uriType = sURIMatcher.match(uri);
		switch (uriType) {
		case UriMatcher.NO_MATCH:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		// Reads through the helper's readable database rather than the shared static handle.
		Cursor cursor = queryBuilder.query(dbModel.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int rowsUpdated = db.update(getupdateTable(), values, selection,
				selectionArgs);
		return rowsUpdated;
	}

	@Override
	public ContentValues getsyncUpdateValues() {
		ContentValues values = new ContentValues();
		values.put(DatabaseModel.SYNC, 1);
		return values;
	}

	@Override
	public ContentValues getInSyncUpdateValues() {
		ContentValues values = new ContentValues();
		values.put(DatabaseModel.SYNC, 2);
		return values;
	}

	@Override
	public ContentValues getNotSyncUpdateValues() {
		ContentValues values = new ContentValues();
		values.put(DatabaseModel.SYNC, 0);
		return values;
	}

	@Override
	public String getNotSynced() {
		// Selects rows whose sync value is 0, the value written by getNotSyncUpdateValues.
		return DatabaseModel.SYNC + "=0";
	}

	@Override
	public String getNotCompleteSynced() {
		// Selects rows that are not yet marked 1, that is, rows in state 0 or 2.
		return DatabaseModel.SYNC + " in(0,2)";
	}

	@Override
	public String getInSync() {
		return DatabaseModel.SYNC + "=2";
	}

}
