/*
 * Base activity for the app's screens: onCreate loads settings, installs a default uncaught
 * exception handler, reads the RETURN and MAKEMENU extras, sets the title, builds the sync dialogs
 * around the shared SyncService and a SyncHandler, and warns when GPS or network location is off.
 * onResume checks the static currentinfo shared by all screens, and it can either hand a close-app
 * result back or redirect to a question activity. The options menu comes from TboMainMenu.
 * onActivityResult passes RESULT_OK and RESULT_CLOSE_APP up the stack, so a chain of started
 * activities finishes together.
 */
package nl.valratia.android.nscr.cit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

import nl.valratia.android.lib.gps.GPSLogger;
import nl.valratia.android.nscr.cit.sync.SyncHandler;
import nl.valratia.android.nscr.cit.sync.SyncService;

/**
 * This activity contains code that all activities can use so I don't have to copy paste.
 */
public class GlobalFragmentActivity extends ActionBarActivity {
	/**
	 * Extra key set to true on the intent that onResume uses to redirect to a question activity.
	 */
	public static final String APPLAUNCH = "applaunch";
	/**
	 * Read in onCreate with a default of true; when it is false, onCreateOptionsMenu returns false
	 * and no menu is shown.
	 */
	public static final String MAKEMENU = "makemenu";
	
	/**
	 * the currentinfo keeps te info for the selected button in the list view.
	 */
	public static CategoryInfo currentinfo = new CategoryInfo();
	
	/**
	 * Read into mustReturn in onCreate, with a default of false.
	 */
	public static final String RETURN = "return";
	
	static public final int CHANGETIME = 2;
	static public final int DAYQUESTIONS_COMPLETED = 4;
	public static final String EDITACTIVITY = "editactivity";
	public final int OK = 1;
	public final int EXPERIENCE_QUESTION = 5;
	/**
	 * Result code that onResume sets and onActivityResult passes on with its data, together with a
	 * message stored under RESULT_CLOSE_APP_MESSAGE.
	 */
	public final int RESULT_CLOSE_APP = 99;
	public final String RESULT_CLOSE_APP_MESSAGE = "error_messge_close";
	
	static public final String NOTIFICATIONLAUNCH = "notificationlaunch";
	
	static public final int TIMESLOT_COMPLETED = 3;
	
	// demo account
	static public String DEMOACCOUNT = "999999";
	
	protected boolean mustReturn;
	
	protected boolean makeMenu;

	/**
	 * Set to this in onCreate; the location-settings button listener uses it to start the settings
	 * screen.
	 */
	protected Context context;
	
	/**
	 * Static, so it is shared by every instance; each onCreate assigns it again from
	 * SyncService.getInstance.
	 */
	static protected SyncService syncService;
	
	/**
	 * The title of the activity shown at the top of the screen.
	 */
	protected String title;
	
	/**
	 * use this variable to start background tasks. Set to true in onCreate.
	 */
	protected boolean startBackgroundTasks;
	
	/**
	 * Use this class to save preferences
	 */
	protected SharedPreferences settings;
	
	/**
	 * Created in CreateSyncDialogs, so startsyncservice needs onCreate to have run first.
	 */
	protected ProgressDialog progressDialog;
	protected SyncHandler handler;
	
	protected AlertDialog dialog;
	
	protected AlertDialog phoneDialog;
		
	/**
	 * Both dialogs must exist before the SyncHandler is built, because the handler receives them
	 * in its constructor.
	 */
	protected void CreateSyncDialogs()
	{
		// Create progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getApplicationContext().getString(R.string.sync_to_server));
		progressDialog.setCancelable(true);
		// set a neutral cancel button that stops the sync
		progressDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				getApplicationContext().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Stops the running sync through the shared service before it closes the
						// progress dialog.
						syncService.stopsync();
						dialog.cancel();
					}
		});
		
		// Create user data dialog
		phoneDialog = new AlertDialog.Builder(this).create();
		phoneDialog.setMessage("ophalen gebruikers data");
		// set a neutral cancel button
		phoneDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				getApplicationContext().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
		});		
		
		handler = new SyncHandler(progressDialog, phoneDialog, getBaseContext());
	}
	
	/**
	 * Settings are loaded before super.onCreate. setheader runs inside this method and reads
	 * title, so a subclass must set title before calling super, or call setheader again
	 * afterwards.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// get the settings.
		settings = Settings.getSettings(getApplicationContext());
		// Setup Exception Handler
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		super.onCreate(savedInstanceState);
		
		syncService = SyncService.getInstance(this);
		
		Intent myIntent = getIntent();
		mustReturn = myIntent.getBooleanExtra(GlobalFragmentActivity.RETURN, false);
		makeMenu = myIntent.getBooleanExtra(GlobalFragmentActivity.MAKEMENU, true);
		setheader();
		CreateSyncDialogs();
		startBackgroundTasks = true;
		context=this;
		//before an activity is shown past test to make sure gps is enabled.
		if (!GPSLogger.isLocationGPSEnabled(this)||!GPSLogger.isLocationNetworkEnabled(this))
		{
			// Shown when either the GPS provider or the network provider is disabled. The positive
			// button opens the system location settings; the negative button only dismisses.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder
		        .setMessage(getResources().getString(R.string.gps_network_not_enabled))
		        .setPositiveButton(getResources().getString(R.string.open_location_settings),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						context.startActivity(myIntent);
					}
				  })
		        .setNegativeButton(getString(R.string.ignore),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface paramDialogInterface, int paramInt) {	
									
								}
				  });
	
			// show it
			dialog = builder.create();
			dialog.show();
	 
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		ArrayList<Act> maincategories = currentinfo.getMainCategories();
		// The two question activities skip the category check and the checkInfoList call.
		if (!(this instanceof SocialmediaQuestionsActivity) && 
				!(this instanceof ExperienceActivity)) {
			// For a registered user with no main categories, the activity returns RESULT_CLOSE_APP
			// with an error message, and the return skips the redirect below. An unregistered user
			// goes straight to checkInfoList.
			if (RegisterActivity.isRegisterd(this))
			{
				 //try to go back to start app and do reload.
				if (maincategories==null)
				{
					Intent intent = new Intent();
					intent.putExtra(RESULT_CLOSE_APP_MESSAGE, getString(R.string.app_error_activity));
					setResult(RESULT_CLOSE_APP, intent);
					finish();
					return;
				}
			
			}
			// reset and initialize if list is empty.
			currentinfo.checkInfoList();
		}
		
		// Redirect check: SHOWESMONSTARTUP holds a time in millis, and clearing an ESM or SMSM
		// notification resets it to 0. If it was stored 5 minutes ago, the difference is 300000,
		// which is below 600000, so the redirect happens; a value of 0 never triggers it.
		if (this instanceof FieldWorkActivity || this instanceof ObservationListActivity)
		{
			// check if the question activity is started
			Long note = settings.getLong("SHOWESMONSTARTUP", 0);
			// last 10 min
			if( (Settings.getTimeInMillis()-note)< 600000 )
			{
				Intent intent;
				// With "current_not" missing, the default 1 falls to the default branch and opens
				// ExperienceActivity; the value 2 (SMSM_IDENTIFIER) opens
				// SocialmediaQuestionsActivity.
				int notificationid = Settings.getSettings(this).getInt("current_not",1);
				
				switch (notificationid)
				{
				case NotificationService.SMSM_IDENTIFIER:
					intent = new Intent(getApplicationContext(), SocialmediaQuestionsActivity.class);	
					break;
				default:
					intent = new Intent(getApplicationContext(), ExperienceActivity.class);
				}
				intent.putExtra(GlobalFragmentActivity.APPLAUNCH, true);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so going back from the
				// question screen skips it.
				finish();
			}	
						
		}
		
	}
		
	protected void setheader()
	{
		
		setTitle(title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The question screen ExperienceActivity never gets a menu, even when makeMenu is true.
		if (makeMenu && !(this instanceof ExperienceActivity)) {
			MenuInflater inflator = getMenuInflater();
			inflator.inflate(TboMainMenu.getMainMenu(), menu);
			
			// The fieldwork overview item is disabled only while FieldWorkActivity itself is
			// showing.
			MenuItem m= menu.findItem(R.id.menu_fieldworkoverview);
			if(this instanceof FieldWorkActivity){
				m.setEnabled(false);
			}
			else{
				m.setEnabled(true);
			}
			
		}
		
		return makeMenu;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true; //click processed

		//check what the id is of the item clicked.
		if (R.id.menu_calldesk==item.getItemId()) {
			// help
			// create dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(GlobalFragmentActivity.this);
	
			// The "%1" placeholder in the helpdesk text is replaced with the helpdesk_uri string.
			builder.setMessage(getApplicationContext().getString(R.string.helpdesk_text)
					.replace("%1", getApplicationContext()
					.getString(R.string.helpdesk_uri)));
			
			
			builder.setNegativeButton(getApplicationContext().getString(R.string.set),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
			});
	
			builder.setTitle(getApplicationContext().getString(R.string.call_helpdesk_title));
	
			AlertDialog alert = builder.create();
			alert.show();
		} else if (R.id.menu_web==item.getItemId()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(getApplicationContext().getString(R.string.website)));
			// An exception from startActivity, for example when no app can open the link, is
			// printed and swallowed, and the click still counts as handled.
			try {
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// After a sync starts, the item id is still passed to TboMainMenu.getIntent, so the
			// sync item can also open an activity if an intent is returned for it.
			if (R.id.menu_sync==item.getItemId())//sync click
			{
				startsyncservice();
			}
			Intent intent = TboMainMenu.getIntent(item.getItemId(), getApplicationContext());
			if(intent!=null) {
				startActivity(intent);
			} else {
				// Ids with no intent fall back to the framework, whose return value becomes the
				// result.
				result = super.onOptionsItemSelected(item);
			}
		}
		
		
		return result;
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Any other result code, such as a cancel, leaves this activity open.
		if(resultCode == RESULT_OK)
		{
			setResult(resultCode);
			finish();
		}
		else if(resultCode == RESULT_CLOSE_APP)
		{
			setResult(resultCode, data);
			finish();
		}
	}
	
	//sync click
	public void startsyncservice()
	{
		// In demo mode only the progress dialog with the demo message is shown and no sync is
		// requested. Otherwise the handler is added to the service on every call before the manual
		// sync starts.
		if (!RegisterActivity.isDemo(this)) {
			progressDialog.setMessage(getApplicationContext().getString(R.string.sync_to_server ));
			syncService.addHandler(handler);
			syncService.trysync(SyncService.SYNC_MANUALLY);
			
		} else {
			progressDialog.setMessage(getApplicationContext().getString(R.string.sync_to_server_demo ));
		}
		progressDialog.show();
	}

}
