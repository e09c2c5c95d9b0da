/*
 * Decides where the app goes at launch. onCreate calls checkRegisterState, which sends an
 * unregistered user to RegisterActivity and continues in onActivityResult. For a registered user
 * on the current day, a prompt raised less than ten minutes ago reopens the matching question
 * screen; otherwise the startapp task loads the activity tree from the provider. On another day,
 * updateFieldWork refreshes fieldwork first and then runs startapp. When the tree is empty,
 * startapp downloads the activities once through getActivities, and the startapp method finally
 * sets the alarm and opens FieldWorkActivity.
 */
package nl.valratia.android.nscr.cit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import nl.valratia.android.nscr.cit.provider.ActivityEntity;
import nl.valratia.android.nscr.cit.provider.CitFieldWork;
import nl.valratia.android.nscr.cit.receiver.NotificationReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TboActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkRegisterState();
	}

	/**
	 * Passes quick as true, so every call reschedules the repeating alarm; startapp relies on
	 * this, which restarts the 15-minute cycle on each launch.
	 */
	public static void setAlarm(Context context) {
		setAlarm(context, true);
	}

	/**
	 * With quick false, an existing alarm is left alone. With quick true, the repeating alarm is
	 * always rescheduled. Both cases use request code 0 and the same extra, so the same
	 * PendingIntent is replaced and never duplicated.
	 */
	public static void setAlarm(Context context, boolean quick) {
		Intent i = new Intent(context, NotificationReceiver.class);
		i.putExtra(NotificationService.NOTIFICATION_TYPE, NotificationService.TBO_IDENTIFIER);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// FLAG_NO_CREATE returns null when no matching PendingIntent exists yet, which serves as
		// the test for whether the alarm is already set.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE);

		if (pendingIntent == null || quick) {
			// Flags 0 creates the PendingIntent or returns the existing one; the first alarm fires
			// about one second from now.
			pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);
			// repeat every 15 minutes
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
		}
	}

	/**
	 * Request code that onActivityResult uses to recognise the return from RegisterActivity.
	 */
	private final int	REGISTER	= 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if we return from register with succes
		if (requestCode == REGISTER && resultCode == RESULT_OK) {
			// register if current day open activty
			if (Settings.isCurrentDay(this)) {
				startapp task = new startapp();
				task.execute();
			} else { // update fieldwork, startapp is called within update

				// An AsyncTask instance can run only once, and a second execute throws
				// IllegalStateException, so the task starts only while it is still PENDING.
				if (updateFieldWork.getStatus().equals(AsyncTask.Status.PENDING))
					updateFieldWork.execute(RegisterActivity.getCredentials());
			}
		} else {
			// Any other result, such as cancelled registration, closes this screen and leaves the
			// app.
			finish();
		}
	}

	protected void checkRegisterState() {
		if (!RegisterActivity.isRegisterd(this)) {
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent, REGISTER);
			// Shows the updating layout behind the registration screen while this activity waits
			// for its result.
			setContentView(R.layout.updating);
		} else {
			setContentView(R.layout.updating);

			SharedPreferences settings = Settings.getSettings(getApplicationContext());

			if (Settings.isCurrentDay(this)) {
				// A missing timestamp reads as 0, so the ten-minute window below is only met after
				// a recent prompt was recorded.
				Long lastRing = settings.getLong("SHOWESMONSTARTUP", 0);

				// Ten minutes is 600,000 ms; for example, a prompt 4 minutes ago gives 240,000,
				// which is below the limit and reopens the question screen.
				if (Settings.getTimeInMillis() - lastRing < 10 * 60 * 1000) {
					Intent intent;

					// The stored notification type chooses the screen: the social media value
					// opens SocialmediaQuestionsActivity, and any other value, including the
					// default 1, opens ExperienceActivity.
					int current_not = Settings.getSettings(this).getInt("current_not", 1);
					switch (current_not) {
						case NotificationService.SMSM_IDENTIFIER:
							intent = new Intent(getApplicationContext(), SocialmediaQuestionsActivity.class);
							break;
						default:
							intent = new Intent(getApplicationContext(), ExperienceActivity.class);
							break;
					}
					intent.putExtra("applaunch", true);
					startActivity(intent);
					// Finishes this screen so that Back does not return to it.
					finish();
				}

				else {
					startapp task = new startapp();
					task.execute();
				}
			} else { // update fieldwork, startapp is called within update
				if (updateFieldWork.getStatus().equals(AsyncTask.Status.PENDING))
					updateFieldWork.execute(RegisterActivity.getCredentials());
			}
		}
	}

	private RestApiGet	getActivities		= new RestApiGet(RestApiGet.GETACTIVITY, this) {
													@Override
													protected String doInBackground(
															CharSequence[]... params) {
														return super.doInBackground(params);
													}

													@Override
													protected void onPostExecute(
															String result) {
														try {
															JSONObject jsonObj = new JSONObject(
																	result);
															// Common activities are saved with standard 1 and
															// personal ones with 0; each list replaces only rows
															// with its own flag.
															saveactivity(jsonObj.getJSONObject("data").getJSONArray("commonactivities"), 1);
															saveactivity(
																	jsonObj.getJSONObject("data")
																			.getJSONArray(
																					"personalactivities"),
																	0);

															// insert dummy
															// record
															getContentResolver().insert(ActivityEntity.CONTENT_URI,
																	ActivityEntity.getDummy());

														} catch (JSONException e) {
														} catch (Exception e) {
															e.getMessage();
														}
														// Also after an unreadable reply: startapp then
														// shows the connection error and closes.
														startapp task = new startapp();
														task.execute();
													}
												};

	/**
	 * Refreshes fieldwork before the app starts, taking a local demo path when the first
	 * credential equals the salted md5 of the demo account name.
	 */
	private RestApiGet	updateFieldWork		= new RestApiGet(RestApiGet.GETFIELDWORK, this) {

													@Override
													protected String doInBackground(
															CharSequence[]... params) {
														return params[0][0].toString().equals(Settings.md5(GlobalFragmentActivity.DEMOACCOUNT, Settings.SALTUSERNAME)) ? getDemoFieldwork(params)
																: getFieldwork(params);
													}

													// Looks for demo fieldwork that begins today or
													// yesterday; if none exists, it inserts a test
													// fieldwork for today with the next id. For example,
													// a highest id of 7 gives 8, and an empty table
													// gives 1.
													protected String getDemoFieldwork(CharSequence[]... params) {
														Calendar cal = Calendar.getInstance();
														String curdate = DateFormat.format("yyyy-MM-dd", cal).toString();

														String where = "begin_date='" + curdate + "'";
														// Moves the calendar back one day, so fieldwork that
														// began yesterday also counts as current.
														cal.add(Calendar.DATE, -1);
														where += " or begin_date='" + DateFormat.format("yyyy-MM-dd", cal).toString() + "'";
														Cursor c = getContentResolver().query(CitFieldWork.CONTENT_URI, CitFieldWork.getcolumns(), where, null, null);
														if (!c.moveToFirst()) {
															c.close();
															// Sorting by id descending puts the highest id in
															// the first row.
															c = getContentResolver().query(CitFieldWork.CONTENT_URI, CitFieldWork.getcolumns(), null, null, "id desc");
															int id = 1;
															if (c.moveToFirst()) {
																id = c.getInt(c.getColumnIndex("id")) + 1;
															}

															ContentValues values = new ContentValues();
															values.put("id", id);
															values.put("begin_date", curdate);

															values.put("name", "test");
															values.put("state", CitFieldWork.FW_STATUS_NOT_STARTED);
															Random r = new Random();
															values.put("popup_condition", r.nextInt(2) + 1); // random 1-2
															getContentResolver().insert(CitFieldWork.CONTENT_URI, values);
														}

														// Closes whichever cursor is current: the first
														// query's cursor when a match was found, or the
														// second query's cursor, since the first was already
														// closed above.
														c.close();
														Settings.checkfieldwork(getApplicationContext());

														return "";
													}

													// Fetches the fieldwork JSON through the base
													// request and hands it to UpdateFieldwork;
													// onPostExecute does not use the returned string.
													protected String getFieldwork(CharSequence[]... params) {
														String jsonString = super.doInBackground(params);
														UpdateFieldwork updatefieldwork = new UpdateFieldwork(getApplicationContext());
														return updatefieldwork.Updatedatabase(jsonString);
													}

													@Override
													protected void onPostExecute(
															String result) {
														// Continues to startapp whatever the update
														// returned.
														startapp task = new startapp();
														task.execute();
													}
												};

	/**
	 * Deletes old rows with the same standard flag only when the new list has items, so an empty
	 * list keeps the activities already stored.
	 */
	protected void saveactivity(JSONArray jsonArray, int standard) throws JSONException {
		// first delete previous records
		if (jsonArray.length() > 0)
			getContentResolver().delete(ActivityEntity.CONTENT_URI, TboDbModel.ACT_STANDARD + "=" + String.valueOf(standard), null);

		for (int i = 0; i < jsonArray.length(); ++i) {
			JSONObject jsonObj = jsonArray.getJSONObject(i);
			getContentResolver().insert(ActivityEntity.CONTENT_URI, ActivityEntity.getContentValues(jsonObj, standard));
		}
	}

	/**
	 * Shares its name with the inner task class: new startapp() builds the task, while startapp()
	 * calls this method.
	 */
	protected void startapp() {
		setAlarm(this);

		Intent intent = new Intent(getApplicationContext(), FieldWorkActivity.class);
		intent.putExtra("applaunch", true);

		startActivity(intent);

		finish();
	}

	/**
	 * Builds a two-level activity tree from the provider, made of top-level rows with a null
	 * parent and their children, and publishes it on a background thread.
	 */
	private class startapp extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			ActivityEntity model = new ActivityEntity();
			String[] columns = model.getProjection();

			Cursor maincursor = getContentResolver().query(ActivityEntity.CONTENT_URI, columns, TboDbModel.ACT_PARENT + " is null", null, null);
			ArrayList<Act> mainlist = new ArrayList<Act>();
			// An empty table returns false, which makes onPostExecute try the download.
			if (maincursor.getCount() == 0) {
				maincursor.close();
				return false;
			}
			while (maincursor.moveToNext()) {
				int id = maincursor.getInt(maincursor.getColumnIndex(TboDbModel.TABLE_ROW_ID));
				// Runs one child query per top-level row, matching parent_id against that row's
				// _id.
				Cursor secondcursor = getContentResolver().query(ActivityEntity.CONTENT_URI, columns, TboDbModel.ACT_PARENT + "=" + String.valueOf(id), null, null);

				ArrayList<Act> secondlist = new ArrayList<Act>();
				ArrayList<Act> otherlist = new ArrayList<Act>();
				while (secondcursor.moveToNext()) {
					Act act = new Act(secondcursor);
					int standard = secondcursor.getInt(secondcursor.getColumnIndex(TboDbModel.ACT_STANDARD));
					// Standard activities go only into the full list; the others go into both
					// lists, so otherlist holds just the non-standard children.
					if (standard==1) {
						secondlist.add(act);
					} else {
						secondlist.add(act);
						otherlist.add(act);
					}
				}
				secondcursor.close();

				Act act = new Act(maincursor);
				act.setList(secondlist);
				act.setotherList(otherlist);
				mainlist.add(act);
			}
			maincursor.close();

			// Publishes the tree through the static currentinfo that later screens read.
			GlobalFragmentActivity.currentinfo.setmain(mainlist);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result && GlobalFragmentActivity.currentinfo.getMainCategories() != null) {
				startapp();
			} else {
				// Downloads once; if the tree is still missing after that, getActivities is no
				// longer PENDING, so a connection error is shown and the screen closes.
				if (getActivities.getStatus().equals(Status.PENDING))
					getActivities.execute(RegisterActivity.getCredentials());
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.connection_failed), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
}
