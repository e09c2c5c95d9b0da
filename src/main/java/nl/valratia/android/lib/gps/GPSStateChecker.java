/*
 * A started service that, on creation, switches logging on through the shared GPSLogger and
 * registers two receivers guarded by a permission. It also schedules two periodic tasks on one
 * scheduler thread: a status check every 5 seconds and a sync attempt every 30 minutes that runs
 * only on Wi-Fi. Each status check, whether from the timer or from a request broadcast, calls
 * checkUpdate on the logger and broadcasts four of the logger's state strings. The other receiver
 * passes a force-questionnaire request on to the logger. onDestroy cancels the notification,
 * switches logging off, cancels both tasks, shuts the scheduler down and unregisters both
 * receivers.
 */
package nl.valratia.android.lib.gps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import nl.valratia.android.lib.notification.NotificationHandler;
import nl.valratia.android.nscr.cit.TboActivity;
import nl.valratia.android.nscr.cit.sync.SyncService;

public class GPSStateChecker extends Service {
	private String message;
	public static final String NL_CENTERDATA_ANDROID_GPSSTATEREQUEST = "nl.valratia.android.gpsstaterequest";
	public static final String NL_CENTERDATA_ANDROID_GPSSTATEQUESTIONNAIREUPDATE = "nl.valratia.android.gpsstatequestionnaireupdate";
	public static final String NL_CENTERDATA_ANDROID_GPSSTATE = "nl.valratia.android.gpsstate";
	private GPSLogger gpslogger;
	private GPSStateReceiverRequest stateReceiver;
	public static final String NL_CENTERDATA_ANDROID_GPSSTATEFORCEQUESTIONNAIRE = "nl.valratia.android.gpsstateforcequestionnaire";
	/**
	 * Signature permission a sender needs to reach the two receivers below, so only this app can ask
	 * for a state broadcast or force a questionnaire.
	 */
	public static final String NL_CENTERDATA_ANDROID_GPSSTATEPERMISSION = "nl.valratia.android.tbo.permission.GPSSTATE";
	private ScheduledFuture<?> scheduledTimeChecker;
	private ScheduledFuture<?> scheduledSync;
	private GPSForceQuestionnaire forceReceiver;
	private NotificationHandler nh;
	/**
	 * A fixed id, so each start command replaces the same notification and onDestroy can cancel
	 * it.
	 */
	private final int GPS_NOTIFICATION_ID = 88;
	private int ico = -1;
	private String title = "";
	/**
	 * One worker thread runs both periodic tasks, so a status check and a sync never overlap, and
	 * a long sync delays the status ticks behind it.
	 */
	private final ScheduledExecutorService checkCurrentTime = Executors.newScheduledThreadPool(1);
	private final Runnable timeChecker = new Runnable() {
		@Override
		public void run() {
			checkstate();
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("gpsgeo","GPS State Check");
		this.gpslogger = GPSLogger.getInstance(this.getApplicationContext(),new GPSlogLogicPblo(this.getApplicationContext()));		
		this.gpslogger.setgps(1);
	  this.startTimeChecker();
	  this.stateReceiver = new GPSStateReceiverRequest();
	  this.forceReceiver = new GPSForceQuestionnaire();
	  IntentFilter filter = new IntentFilter(GPSStateChecker.NL_CENTERDATA_ANDROID_GPSSTATEREQUEST);
	  // With the permission argument, the system drops request broadcasts from senders that lack
	  // it. The null handler makes onReceive run on the main thread.
	  this.registerReceiver(this.stateReceiver,filter,NL_CENTERDATA_ANDROID_GPSSTATEPERMISSION,null);
	  IntentFilter filter2 = new IntentFilter(GPSStateChecker.NL_CENTERDATA_ANDROID_GPSSTATEFORCEQUESTIONNAIRE);
	  this.registerReceiver(this.forceReceiver,filter2,NL_CENTERDATA_ANDROID_GPSSTATEPERMISSION,null);
	
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
				
		// The system delivers a null intent when it restarts this sticky service, so the
		// notification is posted only on explicit starts that carry the extras.
		if (intent != null) {
			this.ico = intent.getIntExtra("ico", -1);
			this.message = intent.getStringExtra("message");
			this.title = intent.getStringExtra("title");
			this.nh = new NotificationHandler(this);
			Intent notificationIntent = new Intent(this, TboActivity.class);										    
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.nh.sendNotification(GPS_NOTIFICATION_ID, this.ico, this.message, 
					this.title, notificationIntent, true);
		}
		
	    // START_STICKY asks the system to recreate the service after it has been killed.
	    return START_STICKY;
	}
	private final Runnable SyncRunner = new Runnable() {
		 public void run() {
			 checksync();
	  } };
	private void startTimeChecker() {
		// The null-or-cancelled guard keeps repeated calls from scheduling a second copy of either
		// task.
		if (scheduledTimeChecker == null || scheduledTimeChecker.isCancelled()) {
			this.scheduledTimeChecker = checkCurrentTime.scheduleAtFixedRate(
					this.timeChecker, 5, 5, TimeUnit.SECONDS);
		}
		if (scheduledSync == null || scheduledSync.isCancelled()) {
			this.scheduledSync = checkCurrentTime.scheduleAtFixedRate(
					this.SyncRunner, 5, 30, TimeUnit.MINUTES);
		}
	}
	private void stopTimeChecker() {
		if (scheduledTimeChecker != null) {
			// cancel(false) lets a run that is already in progress finish rather than interrupting
			// it.
			scheduledTimeChecker.cancel(false);
		}
		if (scheduledSync != null) {
			scheduledSync.cancel(false);
		}			
	}
	
	private void checksync() {
		if (isWifiConnected()) {
			SyncService.getInstance(getApplicationContext()).trysync(SyncService.SYNC_NORMAL);
		}
	}
	private boolean isWifiConnected() {
		ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();		
	}
	/**
	 * Runs on the scheduler thread for timed checks and on the main thread for request broadcasts,
	 * so it can be reached from either.
	 */
	private void checkstate() {
		String[] messages = GPSLogger.getState();
		this.gpslogger.checkUpdate();
		Intent stateIntent = new Intent();
		stateIntent.setAction(GPSStateChecker.NL_CENTERDATA_ANDROID_GPSSTATE);
		stateIntent.putExtra("gpsstate",messages[4]);
		stateIntent.putExtra("gpsListenState",messages[0]);
		stateIntent.putExtra("gpsupdate",messages[1]);
		stateIntent.putExtra("gpsstats",messages[2]);
		this.sendBroadcast(stateIntent);
	}

	@Override
  public void onDestroy() {  	
		if (nh != null) {
			//notification was given, so cancel it
			nh.cancelNotification(this.GPS_NOTIFICATION_ID);
		}
	  this.gpslogger.setgps(0);
  	this.stopTimeChecker();	  	
  	checkCurrentTime.shutdown();
	  this.unregisterReceiver(this.stateReceiver);
	  this.unregisterReceiver(this.forceReceiver);
  }	
	/**
	 * Gives other parts of the app a fresh state broadcast at once, instead of waiting up to 5
	 * seconds for the next tick.
	 */
	public class GPSStateReceiverRequest extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkstate();
		}
		
	}
	public class GPSForceQuestionnaire extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			gpslogger.forceQuestionnaire();
		}
		
	}
  
}
