package nl.valratia.android.nscr.cit;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class NotificationService extends IntentService {
	
	
	/**
	 * NOTIFICATION_TYPE the type of notification esm=1, tbo=3 smsm=2
	 */
	public static final String NOTIFICATION_TYPE = "notification_type";
	
		
	public static final String NOTIFICATION_MESSAGE = "notification_message";

	/**
	 * NOTIFICATION_ACTION possibel actions of service 
	 */
	public static final String NOTIFICATION_ACTION = "notification_action";
	
	/**
	 * action = NOTIFY
	 * 
	 * with the NOTIFICATION_TYPE and message notification call the notification bar is filled.
	 */
	public static final int NOTIFY = 1;
	
	/**
	 * action = CLEAR
	 * the notification of the given NOTIFICATION_TYPE is removed from the notification bar.
	 */
	public static final int CLEAR = 2;
	

	/**
	 * staic to identifier of the notification (esm)
	 */
	static public final int ESM_IDENTIFIER = 1;
	
	/**
	 * smsm identifier
	 */
	static public final int SMSM_IDENTIFIER = 2;
	
	/**
	 * tbo identifier
	 */
	static public final int TBO_IDENTIFIER = 3;
	private NotificationManager mNM;
	
	public NotificationService() {
		super("NotificationService");
	}

	/**
	 * shows or clears a notification depending on NOTIFICATION_ACTION.
	 * based on the NOTIFICAITON_TYPE the app with the corresponding activity is opened.
	 * 
	 * @param intent
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// An intent without an action shows a notification. Only CLEAR removes one.
		int action = intent.getIntExtra(NotificationService.NOTIFICATION_ACTION, NotificationService.NOTIFY);
		
		Log.d("esm","not service action: "+String.valueOf(action));
		switch(action)
		{
			case NotificationService.CLEAR:
				clearNotification(intent);
			break;
			default:
			{
				showNotification(intent);
			}
		}
		
		return;
	}

	private void showNotification(Intent intent) {
		String message = intent.getStringExtra(NotificationService.NOTIFICATION_MESSAGE);
		// A missing type counts as TBO, which opens TboActivity with the default sound.
		int notificationtype = intent.getIntExtra(NotificationService.NOTIFICATION_TYPE, NotificationService.TBO_IDENTIFIER);
		
		// open notification window.
		Notification notification = new Notification(R.drawable.ico, message, System.currentTimeMillis());
		
		// remove the notification when it is clicked
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
		// This sound is only used for ESM and SMSM notifications.
		Uri notificationsound=Uri.parse("android.resource://nl.valratia.android.tbo/" + R.raw.prompt);
		

		// Setup the notification
		// Define the Notification's expanded message and Intent:
		Intent pushIntent;
		
		switch (notificationtype)
		{
		case NotificationService.ESM_IDENTIFIER:
			pushIntent = new Intent(this, ExperienceActivity.class);
			notification.sound = notificationsound;
			notification.vibrate = new long[]{0, 100, 200, 300, 300, 300, 300};
			
			break;
		case NotificationService.SMSM_IDENTIFIER:
			pushIntent = new Intent(this, SocialmediaQuestionsActivity.class);
			notification.sound = notificationsound;
			notification.vibrate = new long[]{0, 100, 200, 300, 300, 300, 300};
						
			break;
	    default:
	    	pushIntent = new Intent(this, TboActivity.class);
			notification.defaults |= Notification.DEFAULT_SOUND;
	    
		}

		pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 and flags 0 are the same for every type, so all three share one
		// PendingIntent. A later notification can reuse an existing one for another type.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, pushIntent, 0);
		// Set the info using setLatestEventInfo() for backward compatible.
		notification.setLatestEventInfo(this,"TBO",message, contentIntent);
		notification.when=0;
		// Set the text to be appeared in the status bar when the notification pops up
		notification.tickerText=message;
		
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Pass the Notification object to the system.
		mNM.notify(notificationtype, notification);
		
		
	}

	private void clearNotification(Intent intent)
	{
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int notification_id = intent.getIntExtra(NotificationService.NOTIFICATION_TYPE, NotificationService.TBO_IDENTIFIER);
		// when this is an esm or SMSM notification remove the shared preference SHOWESMONSTARTUP
		if (notification_id==NotificationService.ESM_IDENTIFIER ||
				notification_id==NotificationService.SMSM_IDENTIFIER	)
		{
			// get the settings.
			final SharedPreferences settings = Settings.getSettings(getBaseContext());
			final SharedPreferences.Editor editor = settings.edit(); 
			// remove the esm at startup key.
			editor.putLong("SHOWESMONSTARTUP", 0);
			editor.commit();
		}
		
		mNM.cancel(notification_id);
	}
	
}
