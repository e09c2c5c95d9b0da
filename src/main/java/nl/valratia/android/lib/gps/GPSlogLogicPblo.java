/*
 * A state machine that moves between network listening (CHECK_IDLE), GPS listening
 * (CHECK_IDLE_GPS) and a pause (CHECK_IDLE_GPS_WAIT), driven by each location passed to
 * LocationChangedNeedsRestart. The current state sets the polling, age and restart intervals, and
 * the boolean that method returns asks the caller to restart listening. A location that comes too
 * soon after the stored one is rejected by exception. Accepted locations are merged into one
 * GPSLocation, given a street line by the geocoder and inserted as rows into the GPS provider.
 * Locations from the "forced" provider skip the age check and the merge.
 */
package nl.valratia.android.lib.gps;

import android.content.ContentUris;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.net.Uri;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import nl.valratia.android.lib.provider.GPS;

public class GPSlogLogicPblo implements GPSlogLogic {

	
	public static final String NL_CENTERDATA_ANDROID_GPSGEO_NOTIFICATION = "nl.valratia.android.gpsgeoNotification";
	private static final long millisecondsPerMinute = 60000L; 
	/**
	 * Minutes. It is the base of the polling, invalid-age and update intervals below.
	 */
	private int current_network_check_interval = 5;
	private int current_gps_check_interval = 5;
  private Context context;
  private boolean juststarted;
  private int state;

  public static final int CHECK_IDLE = -1;
  public static final int CHECK_IDLE_GPS_WAIT = 1;
  public static final int CHECK_IDLE_GPS = 0;
  GPSLocation GPSlocation;

  public GPSlogLogicPblo(Context context) {
    this.context = context;
    state = CHECK_IDLE;
    juststarted = true;
    GPSlocation = new GPSLocation(current_network_check_interval,8000,context);
  }

  public void setJustStarted() {
    this.juststarted = true;
  }

  public boolean GPSServiceOnlyNetwork() {
    // Uses local device time. Hours 0 to 8 and 23 count as network-only, so from 23:00 until 08:59
    // the idle state never switches to GPS.
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    return (hour <= 8 || hour >= 23);
  }
  public long getTimeIntervalInMillis() {
  	long gpsUpdateTimeIntervalWhenListenGPSOrPause = 20000;
  	// In GPS state the caller polls every 20 s. Otherwise it polls at the network interval, which
  	// is 5 min (300000 ms) by default.
  	return (this.listenGPS()) ? gpsUpdateTimeIntervalWhenListenGPSOrPause : current_network_check_interval * millisecondsPerMinute; 
  }
  public long getLocationInvalidUpdateTimeIntervalInMillis() {
  	// With the default interval of 5, this gives 3 minutes in the network and pause states and 1
  	// minute in the GPS state.
  	int old_location_invalid_interval = (this.current_network_check_interval - 2);
  	if (this.state == GPSlogLogicPblo.CHECK_IDLE_GPS) {
  		old_location_invalid_interval = 1;
  	}
  	return old_location_invalid_interval * millisecondsPerMinute;
  }
  public long getLocationUpdateTimeIntervalInMillis() {
  	// With the defaults, this gives 10 minutes in network state, 5 in GPS state and 5 in the pause
  	// state.
  	int update_interval = (this.current_network_check_interval + 5);
  	if (this.state == GPSlogLogicPblo.CHECK_IDLE_GPS) {
  		update_interval = this.current_gps_check_interval;
  	}
  	if (this.state == GPSlogLogicPblo.CHECK_IDLE_GPS_WAIT) {
  		update_interval = 5;
  	}
  	return update_interval * millisecondsPerMinute;
  } 
  public boolean needToRestart(long timeRan,GpsStatus gpsengine) {
  	// Example in GPS state: at 4 minutes the 5-minute limit has not passed, but if a status is
  	// given and the first entry from getSats is 0, a restart is requested. At 6 minutes a restart
  	// happens in any case.
  	boolean restart = timeRan > this.getLocationUpdateTimeIntervalInMillis();
  	if (!restart) {		    			  		
    		if ((this.state == CHECK_IDLE_GPS) && timeRan > 3 * millisecondsPerMinute && gpsengine != null) {
    			/*** check for satellites ***/
    	    int[] sats = GPSLogger.getSats(gpsengine);
    	    if (sats[0] == 0) {
    	      restart = true;
    	    } else {
    	      restart = false;
    	    }
    		}    	  		
  	}
  	return restart;
  }

  public boolean listenNetwork() {
  	return (this.state == CHECK_IDLE);
  }
  public boolean listenGPS() {
  	return (this.state == CHECK_IDLE_GPS);
  }  
  public boolean LocationChangedNeedsRestart(Location location) throws OldLocationException {
  	boolean restart = false;
  	// The first location after construction or after setJustStarted only clears the flag. It is
  	// not age-checked, merged or inserted.
  	if (this.juststarted) {
  		this.juststarted = false;        
      restart = false;
  	} else {
  		long locationtime = GPSlocation.getTime();
  		// A stored time of -1 skips the age check. Otherwise a non-forced location less than the
  		// invalid interval after the stored time is thrown out before anything is stored.
  		if (locationtime != -1) {
  			if (!location.getProvider().equals("forced")) {
  				if ((location.getTime() - locationtime) < this.getLocationInvalidUpdateTimeIntervalInMillis()) {
  					throw new OldLocationException();
  				}
  			}
  		}
  		if (!location.getProvider().equals("forced")) {
  			this.GPSlocation.updateLocation(location);
  		}

  		switch (this.state) {
  			// An inaccurate network fix in daytime is recorded as inaccurate, and then the state
  			// switches to GPS and asks for a restart.
  			case CHECK_IDLE    			 : if (!this.GPSlocation.isAccurate() && !this.GPSServiceOnlyNetwork()) {
  															GPSlocation.setInaccurate();
  															this.insertLocation();
                                restart = true;
                                this.state = CHECK_IDLE_GPS;
    		 														} else {
  																restart = this.newGPSstateByForced();
    		 														}
  																break;
  			// A non-forced fix in GPS state moves to the pause state. A forced fix toggles back to
  			// network listening through newGPSstateByForced.
  			case CHECK_IDLE_GPS  : restart = this.newGPSstateByForced();
  														 if (!restart) {
  															 this.state = CHECK_IDLE_GPS_WAIT;  															 
  															 restart = true;
  														 }
  														 break;                                                  
  			// After the pause, the next accepted location returns to network listening. That
  			// location is merged but not inserted.
  			case CHECK_IDLE_GPS_WAIT  : this.state = CHECK_IDLE; 
                            restart = true;
                            break;
  
  		}        			
  	}
  	return restart;
  }
  public void insertLocation() {
    this.setAddressinfo();
    // The row records the state in force when it was written.
    this.GPSlocation.setGps_state(state);
  	Uri uri = context.getContentResolver().insert(GPS.CONTENT_URI,GPSlocation.getLocationValues());
    // Keeps the new row id on GPSLocation. parseId reads it from the last path segment of the
    // returned URI.
    GPSlocation.setId((int)ContentUris.parseId(uri));
  }
  public void setAddressinfo() {
    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
    try {
      // Asks for one address. If there is an I/O failure or no result, the street stays as it was
      // and the insert still goes ahead.
      List<Address> addresses = geocoder.getFromLocation(this.GPSlocation.getLocation().getLatitude(), this.GPSlocation.getLocation().getLongitude(), 1);
      if (addresses != null && addresses.size() > 0) {
        Address address = addresses.get(0);
        GPSlocation.setStreet(address.getAddressLine(0));
      }
    } catch (IOException e) { }
      
  }

  public boolean newGPSstateByForced() {
    boolean restart = false;
    // Every call inserts the current location first, forced or not. Only a forced location changes
    // the state.
    this.insertLocation();
    if (GPSlocation.getcurrent().getProvider().equals("forced")) {
    	restart = true;
    	if (state == CHECK_IDLE && !this.GPSServiceOnlyNetwork()) {
        state = CHECK_IDLE_GPS;                                                  								
    	} else {
    		state = CHECK_IDLE;
    	}
    }                                                
    return restart;
  }
  public String getState() {
    return this.getState(state);
  }
  public static String getStateCustomer(int state) {
  	return "0";
  }
  /**
   * Both listening states map to the same label, so the label alone cannot tell network listening
   * from GPS listening.
   */
  public static String getState(int state) {
    String cstate = "";
    if (state == CHECK_IDLE) cstate = "luisteren";
    if (state == CHECK_IDLE_GPS_WAIT) cstate = "pause";
    if (state == CHECK_IDLE_GPS) cstate = "luisteren";
    return cstate;
  }
  public void noUpdateProblem() {

  }
	@Override
	public void forceQuestionnaire() {
		// Resets to network listening without asking for a restart. The change takes effect at the
		// next interval lookup or location.
		state = CHECK_IDLE;
	}
  @Override
  public Location getCurrentLocation() {
    return this.GPSlocation.getcurrent();
  }
	public boolean isSameLocationType() {
		return true;
	}
  
}
