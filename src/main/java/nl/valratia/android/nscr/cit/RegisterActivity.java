/*
 * Registers the device with the remote API and records the outcome in shared preferences. The
 * panel member id and password are hashed with salts from Settings, then joined with a phone key
 * and the chosen spinner position. These values go to a RestApiGet task, whose JSON reply comes
 * back through checkloginresult. That method either shows an error toast or stores the hashed
 * credentials and the registered flag, then finishes with RESULT_OK. The credentials array and
 * apikey are static shared state, and getapikey returns null until isRegisterd has run once in the
 * process.
 */
package nl.valratia.android.nscr.cit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String IS_REGISTERD = "is_registerd";

	/**
	 * Static, so the flag, dialog, credentials and task outlive one instance; onResume of a
	 * recreated screen can still find a running task and show the dialog again.
	 */
	private static boolean registerd = false;
	private static ProgressDialog progress;
	private static CharSequence credentials[] = null;
	private static RegisterTask task;

	private static String apikey;

	/**
	 * Besides reading the stored flag, this loads apikey from resources and, when registered,
	 * rebuilds credentials from the stored hashes plus a freshly computed phone key. That array
	 * has three elements, so requests made with it carry no extra part.
	 */
	public static boolean isRegisterd(Context context) {
		SharedPreferences settings = Settings.getSettings(context);
		boolean isregisterd = settings.getBoolean(IS_REGISTERD, false);

		apikey = context.getString(R.string.apikey);
		if (isregisterd) {
			credentials = new CharSequence[] { settings.getString(USERNAME, ""), settings.getString(PASSWORD, ""),
					getPhoneKey(context, settings.getString(USERNAME, ""), settings.getString(PASSWORD, "")) };
		}
		return isregisterd;
	}

	public static String getapikey() {
		return apikey;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.register);

		super.onCreate(savedInstanceState);

		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.login_progress_message));

		EditText password = (EditText) findViewById(R.id.reg_password);
		password.setTypeface(Typeface.DEFAULT);
		password.setTransformationMethod(new PasswordTransformationMethod());
		// go to register

		Button saveButton = (Button) findViewById(R.id.reg_save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	public static CharSequence[] getCredentials() {
		return credentials;
	}

	// is it the demo account
	public static boolean isDemo(Context context) {
		// The short-circuit means credentials is read only after isRegisterd has just refilled it.
		return isRegisterd(context) && credentials[0].toString().equals(Settings.md5(GlobalFragmentActivity.DEMOACCOUNT, Settings.SALTUSERNAME));
	}

	protected void register() {

		Spinner spinner = (Spinner) findViewById(R.id.respondent_extra);
		int respondent_extra = spinner.getSelectedItemPosition();
		// Spinner position 0 counts as nothing chosen: a toast is shown and no request is sent.
		if (respondent_extra!=0){
			progress.show();

			TextView panelMemberText = (TextView) findViewById(R.id.reg_panelmember);
			// Only hashes are kept: the id gets md5 with the username salt appended, the password
			// a truncated sha1 with the password salt prepended.
			CharSequence username = Settings.md5(panelMemberText.getText().toString(), Settings.SALTUSERNAME);

			TextView passwordText = (TextView) findViewById(R.id.reg_password);
			CharSequence password = Settings.sha1(passwordText.getText().toString(), Settings.SALTPASSWORD);
			// Four elements, so RestApiGet adds the spinner position as extra in the Authorization
			// header.
			credentials = new CharSequence[] { username, password, getPhoneKey(this, username.toString(), password.toString()),
					String.valueOf(respondent_extra) };
			task = new RegisterTask(this);
			task.execute(credentials);
		}
		else{
			Toast.makeText(getApplicationContext(), "selecteer een cadeaubon", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Uses the device id, unless both hashes match the demo account hashed the same way; then the
	 * plain demo name is returned. Entering the demo name as both id and password therefore yields
	 * the shared demo key.
	 */
	public static String getPhoneKey(Context context, String username, String password) {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String phonekey = tel.getDeviceId();

		if (username.equals(Settings.md5(GlobalFragmentActivity.DEMOACCOUNT, Settings.SALTUSERNAME))
				&& password.equals(Settings.sha1(GlobalFragmentActivity.DEMOACCOUNT, Settings.SALTPASSWORD))) {
			phonekey = GlobalFragmentActivity.DEMOACCOUNT;
		}
		return phonekey;
	}

	/**
	 * A network failure reaches this method as an empty string, which throws JSONException and
	 * shows the no-internet toast. A non-JSON 401 reply arrives as meta error "Unauthorized" and
	 * maps to the phone key message.
	 */
	protected void checkloginresult(String result) {

		try {

			// check for error
			JSONObject json = new JSONObject(result);

			JSONObject meta = json.getJSONObject("meta");
			if (meta.getString("status").equals("error")) {
				int id = R.string.login_failed;
				if (meta.has("error") && meta.getString("error").equals("Unauthorized")) {
					id = R.string.app_error_phonekey;
				} else if (meta.has("feedback")) {
					// Only the first feedback entry is checked; any other message keeps the
					// generic login failure text.
					JSONObject messageobject = meta.getJSONArray("feedback").getJSONObject(0);
					if (messageobject.getString("message").equals("Your account is registered to a different phone.")) {
						id = R.string.app_error_phonekey;
					}
					if (messageobject.getString("message").equals("Invalid API key. Please upgrade your app.")) {
						id = R.string.app_error_apikey;
					}
				}

				Toast.makeText(getApplicationContext(), getString(id), Toast.LENGTH_SHORT).show();
			} else {
				registerd = true;

				SharedPreferences.Editor editor = Settings.getSettingsEditor(this);

				// Only the hashed username and password are stored; isRegisterd recomputes the
				// phone key on every call.
				editor.putString(USERNAME, credentials[0].toString());
				editor.putString(PASSWORD, credentials[1].toString());

				editor.putBoolean(IS_REGISTERD, registerd);
				editor.commit();
				setResult(RESULT_OK);
				finish();
			}
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), getString(R.string.app_error_no_internet), Toast.LENGTH_SHORT).show();
		}
		// Reached on every path, so the dialog closes after errors as well as success.
		if (progress.isShowing()) {
			progress.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume shows it again if the task is still running.
		if (progress != null) {
			progress.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				if (progress != null) {
					progress.show();
				}
			}
		}
	}

	private class RegisterTask extends RestApiGet {

		public RegisterTask(Context context) {
			super(REGISTER, context);
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread, so the handler can show toasts and finish the
			// activity.
			checkloginresult(result);
		}
	}
}
