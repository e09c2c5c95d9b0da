/*
 * A policy interface whose methods choose which provider to listen to, how often to poll, when to
 * restart listening, and how to treat each new location.
 */
package nl.valratia.android.lib.gps;

import android.location.GpsStatus;
import android.location.Location;

public interface GPSlogLogic {
	public long getTimeIntervalInMillis(); 
	public boolean listenNetwork();
	public boolean listenGPS();	
	public boolean LocationChangedNeedsRestart(Location location) throws OldLocationException;
	public void noUpdateProblem();
	public String getState();
	public void setJustStarted();	
	public boolean needToRestart(long timeRan, GpsStatus gpsengine);
	public void forceQuestionnaire();
	public Location getCurrentLocation();
}
