package nl.valratia.android.lib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Notification handler:
 * 1. add or cancel notification
 * 
 */
public class NotificationHandler {

	// manager used to add or cancel notifications
	private static NotificationManager mNM;
	private Context context;
    /**
     * The manager is static, so each new handler replaces the one every other instance uses.
     */
    public NotificationHandler(Context context) {
		this.context = context;
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Add a new notification to notification list, depending on type of notification various parts of a notification will be selected
	 * @param id Identifiation code of notification
	 * @param ico Icon of notification
	 * @param message Message to display
	 * @param title Title of notification
	 * @param intent Intent to fire on selecting notification
	 * @param onGoing Is notification on going? If not, vibrate and show it as a full screen notification
	 */
	public void sendNotification(int id, int ico, String message, String title, Intent intent, boolean onGoing) {
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setContentTitle(title)
			.setOngoing(onGoing)
			.setContentText(message)
			.setSmallIcon(ico);
		

		
		// The notification id is the request code, so each notification keeps its own PendingIntent;
		// FLAG_UPDATE_CURRENT lets a repeated id take the latest intent's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		mBuilder.setContentIntent(contentIntent);
	
		// Only non-ongoing notifications vibrate and are raised full screen.
		if(onGoing == false) {
			// Pattern alternates off and on durations in milliseconds, starting with a zero delay.
			mBuilder.setVibrate(new long[] { 0, 100, 200, 300, 300,300 ,300 });
			mBuilder.setFullScreenIntent(contentIntent, true);			

		} else {
            // Ongoing notifications expand to show the whole message.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
            .bigText(message));
		}


		Notification note = mBuilder.build();
		// Send the notification.
		mNM.notify(id,note);
	}

	public void cancelNotification(int id) {
		mNM.cancel(id);
	}
}
