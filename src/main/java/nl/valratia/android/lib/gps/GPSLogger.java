package nl.valratia.android.lib.gps;

import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;

import nl.valratia.android.lib.util.SettingsUtil;

/**
 * Triggering the GPS listerner, and determine when to run  
 */
public class GPSLogger {

	/**
	 * Stop integer
	 */
	public static final int GPS_STATE_STOP = 0;
	
	/**
	 * Start integer
	 */
	public static final int GPS_STATE_START = 1;
	
	/**
	 * Pause integer
	 */
	public static final int GPS_STATE_PAUZE = 2;
	
	/**
	 * Provider name set on a location that is forced through the logic 
	 */
	public static final String FORCED = "forced"; 
	
	/**
	 * Bit flags: GPS adds 1 and network adds 2, so 3 means both.
	 */
	private final int LISTEN_GPS = 1;
	private final int LISTEN_NETWORK = 2;
	private final int LISTEN_BOTH = 3;
	GPSlogLogic logic;
	private int listener;
	/**
	 * Static so getState can report it; it keeps its last value across starts.
	 */
	private static String listenState="";
	private long lastUpdateTime;
	private GpsStatus gpsengine;
	
	/**
	 * Field to store the Location Manager
	 */
	LocationManager lm;
	
	/**
	 * Field to store the Location Listener
	 */
	LocationListener locationlistener;
	
	/**
	 * Field to store the current Context
	 */
	private Context context; 
	
	private GPSPTimeHandler mHandler;

	
	/**
	 * Field to define if the GPS has been started, stopped or paused
	 */
	protected int gps_state = GPS_STATE_STOP;
	/**
	 * Single shared instance; later getInstance calls ignore their arguments.
	 */
	protected static GPSLogger gpsLogger = null;

	private GPSLogger(Context context, GPSlogLogic logic) {
		this.context = context;
		listener = 0;
		lastUpdateTime = Calendar.getInstance().getTimeInMillis();	
		this.logic = logic;
		// Messages are handled on the main thread, as location updates requested here need a
		// looper.
		mHandler = new GPSPTimeHandler(Looper.getMainLooper());
	}
	
	public static GPSLogger getInstance(Context context, GPSlogLogic logic) {
		if (gpsLogger == null) {
			gpsLogger = new GPSLogger(context, logic);
		}
		return gpsLogger;
	}
	
	/**
	 * This method makes the Logger go to the method ForceQuestionnaire
	 */
	public void forceQuestionnaire() {
		Message m = new Message();
		m.what = 2;
		mHandler.sendMessage(m);
	}
	
	/**
	 * This method forces the state change of the GPS listener
	 */
	 public void forceStateChange() {
	 	Location loc = logic.getCurrentLocation();
	 	//During the first test to check if the gps works the current location might still be null
	 	if (loc == null) {
	 		loc = this.getLastBestLocation();
	 	}
	 	// Requires a location; loc is still null when no provider has a last known fix.
	 	loc.setProvider(FORCED);
	 	// Delivered twice in a row to the listener logic; requires start() to have created the
	 	// listener, or it throws.
	 	locationlistener.onLocationChanged(loc);
		locationlistener.onLocationChanged(loc);	 
	 }

	 /**
	  * This method makes the logger go to the method handleMessage
	  */
		public void checkUpdate() {
			Message m = new Message();
			m.what = 1;
			mHandler.sendMessage(m);
		}
	/**
	 * This method fetches current state of the GPS listener, indicating if the GPS
	 *  is listening, what the current state is, and how long has passe since the last location update
	 * @return The logger state
	 */ 
	public static String[] getState() {
		// Slots: 0 listen state, 1 minutes since last update, 2 used/visible satellites, 3 time to
		// first fix in seconds, 4 logic state.
		String[] messages = {"","","","",""};
		if (gpsLogger != null) {
			messages[0] = listenState;
			messages[4] = gpsLogger.logic.getState();
			Long now = Calendar.getInstance().getTimeInMillis();
			// Integer minutes, for example 150000 ms gives "2 minuten.".
			messages[1] = String.valueOf((now - gpsLogger.getLastUpdateTime() ) / 1000 / 60)  + " minuten."; 
			GpsStatus gpsengine = gpsLogger.getGpsengine();
			int[] sats = getSats(gpsengine);
			// Satellite details are only given when listening to GPS alone.
			if (gpsengine != null && listenState.equals("gps")) {
				messages[3] = String.valueOf(gpsengine.getTimeToFirstFix() / 1000);
				if (sats[1] > 0) {
					messages[2] =  sats[0] + "/" + sats[1];
				}
			}
		} else {
			messages[0] = "service niet gestart";
		}
		return messages;
	}

	public static int[] getSats(GpsStatus state) {
		int[] r = new int[2];
		if (state != null) {
			Iterable<GpsSatellite> satellites = state.getSatellites();
			Iterator<GpsSatellite> sat = satellites.iterator();
			int maxsatellites = 0;
			int usedinfix = 0;
			while (sat.hasNext()) {
				maxsatellites++;
				if (sat.next().usedInFix()){
					usedinfix++;
				}
			}
			r[0] = usedinfix;
			r[1] = maxsatellites;
		}
		return  r;
	}
	
	public static GPSlogLogic getCurrentLogic(){
		return gpsLogger != null ? gpsLogger.logic : null; 
	}

	
	/**
	 * This method determines the inner workings of the GPS listener. 
	 * This is made depending on the previous state of the GPS listener.
	 * @param state the current state of the GPS listener 
	 */
	public void setgps(int state) {
		//If the user had given permission the GPS is allowed
		if (SettingsUtil.getSettings(context).getBoolean("gpsdata", true)) {
			switch (state) {
			case GPS_STATE_STOP:
				if (gps_state != GPS_STATE_STOP) {
					this.stop(locationlistener);
				}
				break;
			case GPS_STATE_START:
				if (gps_state == GPS_STATE_STOP){
					this.stop(locationlistener);
					start();
				}
				break;
			case GPS_STATE_PAUZE:
				int listen = listener();
				// On pause, restarts only when the available providers changed to a usable set.
				if (listener != listen && this.isListining(listen)){
					start();
				}
				break;
			default: 
			}
			// Recorded after the switch so the cases compare against the prior state.
			gps_state = state;
		}
	}
	
	public int listener(){
		int listen = 0;
		// Also sets lm, which stop and setgpListener use.
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(lm.isProviderEnabled( LocationManager.GPS_PROVIDER) && logic.listenGPS() ){
			listen += LISTEN_GPS;
		}
		
		if(lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER) && logic.listenNetwork() ){
			listen += LISTEN_NETWORK;
		}
		return listen;
	}
	
	public static boolean isLocationNetworkEnabled(Context context) {
		LocationManager 
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER);
	}
	
	public static boolean isLocationGPSEnabled(Context context) {
		LocationManager 
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled( LocationManager.GPS_PROVIDER);
	}
	
	
	/**
	 * Removes the old listener before a new one is created; otherwise two listeners would get
	 * updates.
	 */
	public void start() {
		this.stop();
		logic.setJustStarted();		
		this.listener =listener();
		// Cleared so status reports do not show satellites from the previous session.
		this.gpsengine = null;
		setgpListener();
	}

	public boolean isListining(){
		return isListining(this.listener);
	}
	
	public boolean isListining(int check){
		return (check == LISTEN_GPS || check == LISTEN_BOTH || check == LISTEN_NETWORK);
	}
	
	public void stop() {
		this.stop(locationlistener);
		listenState ="geen updates";
	}

	public void stop(LocationListener locationListener) {
		if (lm != null && locationListener != null) {
			lm.removeUpdates(locationListener);
			// The status listener is only added while GPS is listened to.
			if ((listener & LISTEN_GPS) != 0) {
				lm.removeGpsStatusListener((GpsStatus.Listener) locationListener);
			}
		}
	}
	
	public void stopservice(){
		Intent service = new Intent(context, GPSStateChecker.class);
		context.stopService(service);
	}
	
	/**
	 * instantiation of the GPS Listener
	 */
	private void setgpListener(){
		if (listener != 0) {
			locationlistener = new GpsgeoListener();	
			// The value is passed as a minimum time, which requestLocationUpdates takes in
			// milliseconds.
			long updateTime =  logic.getTimeIntervalInMillis();
			int distance = 0;
			switch (listener) {
			case LISTEN_GPS:
				listenState = "gps";
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateTime, distance,locationlistener);
				lm.addGpsStatusListener((GpsStatus.Listener) locationlistener);
				break;
			case LISTEN_NETWORK:
				listenState = "network";
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateTime, distance,locationlistener);
				break;
			case LISTEN_BOTH:
				listenState ="gps + netwerk";
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateTime, distance,locationlistener);
				// Network updates come at half the GPS rate when both are used.
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,updateTime * 2, distance,locationlistener);
				lm.addGpsStatusListener((GpsStatus.Listener) locationlistener);
				break;
			default:
			break;
			}
		}
	}
	
	public void RemoveListener(LocationListener sgl) {
		lm.removeUpdates(sgl);
	}
	
	/**
	 * Gets the last known good location
	 * @return last known position
	 */
	public Location getLastBestLocation(){
		if(lm == null){
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		Location loc =  lm.getLastKnownLocation( LocationManager.GPS_PROVIDER);
		if (loc == null) {
			loc =  lm.getLastKnownLocation( LocationManager.NETWORK_PROVIDER);
		}
		return loc;
	}
	
	/**
	 * Location listener
	 */
	private class GpsgeoListener implements LocationListener,
			GpsStatus.NmeaListener, GpsStatus.Listener {

		public static final int AVAILABLE = 2;
		public static final int OUT_OF_SERVICE = 0;
		public static final int TEMPORARILY_UNAVAILABLE = 1;
		
		public void onLocationChanged(Location location) {
			try {
				// Update time is only refreshed when the logic accepts the location;
				// OldLocationException skips it.
				boolean restart = logic.LocationChangedNeedsRestart(location);
				setLastUpdateTime(Calendar.getInstance().getTimeInMillis());
				if (restart) {
					start();
				}			
			} catch (OldLocationException e) {
			} 
		}

		/**
		 * Called when the provider is disabled by the user. If requestLocationUpdates  is called on an already disabled provider, 
		 * this method is called immediately.
		 * @param provider the provider which is disabled
		 */
		public void onProviderDisabled(String provider) {
			Log.d("test provider disabled", provider);
		}
			
		/**
		 * Called when the provider is enabled by the user.
		 * @param provider the provider which is enabled
		 */
		public void onProviderEnabled(String provider) {
			Log.d("testproviderenabled", provider);
		}
			
		/**
		 * Called when the provider status changes. This method is called when a provider is unable to fetch a location or if the provider has recently become available after a period of unavailability.
		 * @param provider the provider that changes status
		 * @param status the provider new status
		 * @param extras an optional Bundle which will contain provider specific status variables.
		 */

		public void onStatusChanged(String provider, int status, Bundle extras) {
			String log = "onbekend";
			switch (status) {
			case (OUT_OF_SERVICE):
				log = " niet beschikbaar";
			break;
			case (TEMPORARILY_UNAVAILABLE):
				log = " tijdelijk niet beschikbaar";
			break;
			case (AVAILABLE):
				log = " beschikbaar";
			break;
			}
			Log.d("teststatuschanges", provider + " " + log);
		}

		
		/**
		 * Logs each received NMEA sentence
		 */
		public void onNmeaReceived(long timestamp, String nmea) {
			Log.d("testnmea", nmea);
		}

		/**
		 * Stores the latest GPS status
		 */
		public void onGpsStatusChanged(int event) {
			setGpsengine(lm.getGpsStatus(null));	
		}
			
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public GpsStatus getGpsengine() {
		return gpsengine;
	}

	public void setGpsengine(GpsStatus gpsengine) {
		this.gpsengine = gpsengine;
	}
	
	public class GPSPTimeHandler extends Handler {
		
		public GPSPTimeHandler(Looper mainLooper) {
			super(mainLooper);
		}

		public void handleMessage(Message m) {
			switch (m.what) {	
				case (1): {
					Long now = Calendar.getInstance().getTimeInMillis();
					// Restarts the listener when the logic finds updates overdue for the elapsed
					// time and satellite status.
					if (logic.needToRestart(now - gpsLogger.getLastUpdateTime(), gpsengine)) {
						logic.noUpdateProblem();
						gpsLogger.forceStateChange();
						// Reset so the next check measures from this restart.
						gpsLogger.setLastUpdateTime(now);
						start();
					}
					break;
				}				
				case (2): {
					Long now = Calendar.getInstance().getTimeInMillis();
					logic.forceQuestionnaire();
					gpsLogger.setLastUpdateTime(now);
					start();
					break;
				}
			}
		}
	}
}
