/*
 * Describes what each table provider offers to loaders and sync code: content URI, projection and
 * sort order, the sync-flag values and selections, and the conversion of one cursor row into JSON.
 */
package nl.valratia.android.lib.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public interface GetJson {

	public Uri getContentUri();

	public String getSortOrder();

	public ContentValues getsyncUpdateValues();

	public ContentValues getInSyncUpdateValues();

	public ContentValues getNotSyncUpdateValues();

	public String getNotSynced();

	public String getNotCompleteSynced();

	public String getInSync();

	/**
	 * Reads columns from the cursor's current row, so the cursor must already be positioned on a
	 * row.
	 */
	public JSONObject getJsonObject(Cursor cursor) throws JSONException;

	public String[] getProjection();


}
