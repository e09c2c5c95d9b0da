/*
 * Uploads the unsynced rows of one table per instance, then moves on to the next table. run()
 * collects the rows that match the table's not-synced filter and marks each one in sync. It posts
 * them as one JSON array and, on an "ok" status, marks them synced; otherwise they are set back to
 * not synced. After a success or an empty table, the chain goes from notifications through
 * experiences, social-media questions and activities to observations. After observations, finished
 * fieldworks are marked synced. Progress and the closing of the dialog are reported through
 * service.handleMessage with SyncHandler codes.
 */
package nl.valratia.android.nscr.cit.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import nl.valratia.android.lib.provider.GetJson;
import nl.valratia.android.nscr.cit.RegisterActivity;
import nl.valratia.android.nscr.cit.SecureHttpClient;
import nl.valratia.android.nscr.cit.TimeSlot;
import nl.valratia.android.nscr.cit.provider.ActivityEntity;
import nl.valratia.android.nscr.cit.provider.CitFieldWork;
import nl.valratia.android.nscr.cit.provider.DayQuestions;
import nl.valratia.android.nscr.cit.provider.Experience;
import nl.valratia.android.nscr.cit.provider.Notification;
import nl.valratia.android.nscr.cit.provider.Observation;
import nl.valratia.android.nscr.cit.provider.SocialmediaQuestions;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check the database for unsynchronised information and submit to the service
 */

public class Sync implements Runnable {
	/**
	 * Type codes for getInstance. GPS and day-question syncs run alone, because getNextJsonClass
	 * gives them no successor.
	 */
	public static final int GPS = 1;
	public static final int NOTIFICATIONS = 2;
	public static final int ACTIVITIES = 3;
	protected static final int OBSERVATIONS = 4;
	protected static final int DAY_QUESTIONS = 5;
	public static final int EXPERIENCE = 6;
	public static final int SOCIALMEDIA = 7;
	/**
	 * Default server root; when the system property tbo.server is set, it replaces this root, and
	 * one of the PUT_ paths below is appended.
	 */
	public static final String BASE_URL = "https://sync-server.example/tbo/apis/";
	private static final String PUT_SOCIALMEDIAS = "put_socialmedias.json";
	private static final String PUT_EXPERIENCE = "put_experience.json";
	private static final String PUT_NOTIFICATIONS = "put_notifications.json";
	private static final String PUT_DAY_QUESTIONS = "put_day_questions.json";
	private static final String PUT_ACTIVITIES = "put_activities.json";
	private static final String PUT_OBSERVATIONS = "put_observations.json";
	private static final String PUT_GPS = "put_gps_observations.json";

	/**
	 * Supplies the table's URI, projection, sync filters, update values and the mapping from a row
	 * to JSON.
	 */
	protected GetJson jsonclass;
	/**
	 * Key under which the rows are placed in the posted JSON object.
	 */
	protected String arrayname;
	protected String url;

	protected SyncService service;
	protected Context context;

	protected Sync(SyncService service) {
		this.context = service.getContext();
	}

	protected Sync(GetJson jsonclass, String arrayname, String url,
			SyncService service) {
		this.jsonclass = jsonclass;
		this.arrayname = arrayname;
		// Example: with the property unset, the GPS sync posts to the default root followed by
		// put_gps_observations.json.
		this.url = System.getProperty("tbo.server", Sync.BASE_URL) + url;
		this.service = service;
		this.context = service.getContext();
	}

	/**
	 * Builds the sync for a type code with its table class, array key and endpoint; a code with no
	 * case gives null.
	 */
	public static Sync getInstance(SyncService service, int type) {
		Sync sync = null;
		switch (type) {
		case GPS:
			sync = new Sync(new nl.valratia.android.lib.provider.GPS(),
					"gps_observations", Sync.PUT_GPS, service);
			break;
		case NOTIFICATIONS:
			sync = new Sync(new nl.valratia.android.nscr.cit.provider.Notification(),
					"notifications", Sync.PUT_NOTIFICATIONS, service);
			break;
		case ACTIVITIES:
			sync = new Sync(new nl.valratia.android.nscr.cit.provider.ActivityEntity(),
					"activities", Sync.PUT_ACTIVITIES, service);
			break;
		case OBSERVATIONS:
			sync = new Sync(new nl.valratia.android.nscr.cit.provider.Observation(),
					"observations", Sync.PUT_OBSERVATIONS, service);
			break;
		case DAY_QUESTIONS:
			sync = new Sync(new nl.valratia.android.nscr.cit.provider.DayQuestions(),
					"day_questions", Sync.PUT_DAY_QUESTIONS, service);
			break;
		case EXPERIENCE:
			sync = new Sync(new nl.valratia.android.nscr.cit.provider.Experience(),
					"experiences", Sync.PUT_EXPERIENCE, service);
			break;
		case SOCIALMEDIA:
			sync = new Sync(new nl.valratia.android.nscr.cit.provider.SocialmediaQuestions(),
					"socialmedias", Sync.PUT_SOCIALMEDIAS, service);
			break;
		default:
			break;
		}
		return sync;
	}

	public void run() {
		JSONObject jsonObject = null;
		boolean synced = false;
		try {
			// getdata has already marked the rows in sync before any upload is tried.
			jsonObject = getdata();
			service.handleMessage(SyncHandler.SYNC_MESSAGE, " data opgevraagd.");
			// A null object means nothing was pending, so no request is sent.
			if (jsonObject != null)
				synced = onPostsync(putdata(jsonObject));
		} catch (Exception e) {
			// A failed upload or an unreadable reply puts the rows back to not synced, so the next
			// run sends them again.
			context.getContentResolver().update(jsonclass.getContentUri(),
					jsonclass.getNotSyncUpdateValues(), jsonclass.getInSync(), null);
		}
		// check if more in the database to synchronize.
		GetJson nextJsonClass = getNextJsonClass(jsonclass);
		// The chain moves on only after a successful upload or when there was nothing to send.
		if (nextJsonClass != null && (synced || jsonObject == null)) {
			// Rows that still fail the table's complete-sync filter stop the chain: they are set
			// back to not synced and the dialog closes.
			Cursor cursor = context.getContentResolver().query(
					jsonclass.getContentUri(), jsonclass.getProjection(),
					jsonclass.getNotCompleteSynced(), null, null);
			if (!cursor.moveToFirst()) {
				Sync next = Sync.getInstance(service, getNextSync(nextJsonClass));
				// The next sync runs on the same thread before this run() returns.
				next.run();
			} else {
				context.getContentResolver()
						.update(jsonclass.getContentUri(),
								jsonclass.getNotSyncUpdateValues(),
								jsonclass.getInSync(), null);
				service.handleMessage(SyncHandler.CLOSE);
			}
			cursor.close();
		}
		// An upload of the chain that failed ends the run: the dialog closes and the next sync can
		// start.
		if (!synced && jsonObject != null && (nextJsonClass != null || jsonclass instanceof Observation)) {
			service.handleMessage(SyncHandler.CLOSE);
		}
		// Observations end the chain: after a success, or with nothing to send, finished
		// fieldworks are checked and the dialog closes.
		if ((synced || jsonObject == null) && jsonclass instanceof Observation) {	
			checkfieldworks();
			service.handleMessage(SyncHandler.CLOSE);
		}
	}

	private void checkfieldworks() {
		CitFieldWork f = new CitFieldWork();
		// Only fieldworks whose state column is 2 are checked.
		Cursor cursor = context.getContentResolver().query(
				f.getContentUri(), f.getProjection(), "state"
						+ "=" + String.valueOf(2),
				null, null);
		while (cursor.moveToNext()) {
			checkfieldwork(cursor.getInt(cursor
					.getColumnIndex("id")));
		}
		cursor.close();

	}

	/**
	 * Marks a fieldwork synced when exactly one of its observations starts at the last timeslot
	 * with action 1; zero matches or several matches leave its state unchanged.
	 */
	private void checkfieldwork(int id) {
		Observation day = new Observation();
		Cursor cursor = context.getContentResolver().query(day.getContentUri(),
				day.getProjection(),
				"fieldwork_id"+"="+String.valueOf(id)+" and "+"begin_timeslot"+" ="+String.valueOf(TimeSlot.getLastTimeSlot()+" and "+"action"+"="+1),
				null, null);
		if(cursor.getCount()==1){
			ContentValues fw_values = new ContentValues();
			fw_values.put("state", CitFieldWork.FW_STATUS_SYNCED);
			context.getContentResolver().update(CitFieldWork.CONTENT_URI, fw_values, "id"+"="+id,null);
		}
		cursor.close();
	}

	/**
	 * Maps a table class to its type code by instanceof; a class with no match gives 0.
	 */
	private int getNextSync(GetJson nextJsonClass) {
		int ret = 0;
		if (nextJsonClass instanceof Experience)
			ret = Sync.EXPERIENCE;
		if (nextJsonClass instanceof SocialmediaQuestions)
			ret = Sync.SOCIALMEDIA;
		if (nextJsonClass instanceof ActivityEntity)
			ret = ACTIVITIES;
		if (nextJsonClass instanceof Observation)
			ret = OBSERVATIONS;
		if (nextJsonClass instanceof DayQuestions)
			ret = DAY_QUESTIONS;
		return ret;
	}

	/**
	 * Gives the next table in the chain, from notifications through experiences, social-media
	 * questions and activities to observations; any other class gives null.
	 */
	private GetJson getNextJsonClass(GetJson currentJsonClass) {
		GetJson ret = null;
		if (currentJsonClass instanceof Notification)
			ret = new Experience();
		if (currentJsonClass instanceof Experience)
			ret = new SocialmediaQuestions();
		if (currentJsonClass instanceof SocialmediaQuestions)
			ret = new ActivityEntity();
		if (currentJsonClass instanceof ActivityEntity)
			ret = new Observation();
		return ret;
	}

	/**
	 * Reads meta.status from the reply. "ok" sets the in-sync rows to synced, and any other status
	 * sets them back. A reply without meta or status throws JSONException, which run() handles
	 * like a failed upload.
	 */
	private boolean onPostsync(String result) throws JSONException {
		service.handleMessage(SyncHandler.SYNC_MESSAGE, "data opgestuurd.");
		boolean synced = false;
		JSONObject jsonObj = new JSONObject(result);
		JSONObject meta = jsonObj.getJSONObject("meta");
		String status = meta.getString("status");

		if (status.equals("ok")) {
			context.getContentResolver().update(jsonclass.getContentUri(),
					jsonclass.getsyncUpdateValues(), jsonclass.getInSync(),
					null);
			synced = true;
		}
		if (!synced) {
			context.getContentResolver()
					.update(jsonclass.getContentUri(),
							jsonclass.getNotSyncUpdateValues(),
							jsonclass.getInSync(), null);
		}
		return synced;
	}

	/**
	 * Example: two pending notification rows give {"notifications":[row1,row2]}, and both rows are
	 * now in sync. No pending rows give null.
	 */
	protected JSONObject getdata(String... urls) throws JSONException {
		Cursor cursor = context.getContentResolver().query(
				jsonclass.getContentUri(), jsonclass.getProjection(),
				jsonclass.getNotSynced(), null, null);
		JSONArray json = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		boolean hasdata = false;
		while (cursor.moveToNext()) {
			JSONObject obj = jsonclass.getJsonObject(cursor);
			json.put(obj);
			String where = "_id=" + cursor.getInt(cursor.getColumnIndex("_id"));
			// Marking each row as it is read keeps it out of later not-synced queries until
			// onPostsync or the catch in run() resets it.
			context.getContentResolver().update(jsonclass.getContentUri(),
					jsonclass.getInSyncUpdateValues(), where, null);
			hasdata = true;
		}
		cursor.close();
		jsonObject.put(arrayname, json);
		if (!hasdata)
			jsonObject = null;
		return jsonObject;
	}

	protected String putdata(JSONObject data) throws Exception {
		SecureHttpClient httpClient = new SecureHttpClient(context);

		HttpPost httpPost = new HttpPost(url);

		CharSequence[] credentials = RegisterActivity.getCredentials();
		// The Authorization header carries the username, password, API key and phone key in one
		// query-style string.
		httpPost.addHeader("Authorization", "TBOREST username="
				+ credentials[0]
						.toString()
				+ "&password="
				+ credentials[1].toString()
				+ "&apikey="
				+ RegisterActivity.getapikey()
				+ "&phonekey="
				+ credentials[2]
						.toString());

		httpPost.addHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
		// The whole JSON goes in one form field named "data", encoded as UTF-8 like the header says.
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		// Network errors are thrown from here, and run() handles them by resetting the rows.
		HttpResponse httpResponse = httpClient.execute(httpPost);
		HttpEntity httpEntity = httpResponse.getEntity();
		// Returns the whole response body as text for onPostsync to parse.
		String line = EntityUtils.toString(httpEntity);
		return line;
	}
}
