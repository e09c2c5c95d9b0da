package nl.valratia.android.lib.gps;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Holds location information such as lon,lat, accuracy, speed, and type
 * @see GPSlogLogic
 */
public class GPSLocation {
	/**
	 * The current and previous location
	 */
	private Location location, previous;
	/**
	 * Id of the location
	 */
	private int id, gps_state;
	/**
	 * The area type, default not set
	 */
	private int areatype, previousAreaType;
	/**
	 * The outcome of the location questionnaire
	 */
	private String outcome;
	
	private int map;
	
	/**
	 * Area type meaning not yet determined; maps to main type 0.
	 */
	public static final int INITIAL = -1;
	public static final int maxDailytypeQuotum = 1;
	public static final int maxDailyNaturetypeQuotum = 3;
	
	/**
	 * Maps an area type to its main area type
	 */
	private Hashtable<Integer, Integer> types;


	private int movedToFast, moved;
	
	private String street;
	private Context context;
	/**
	 * Area type for built-up area.
	 */
	private final int BUILDING = 1;
	/**
	 * Area type for an inaccurate fix; maps to its own main type 3.
	 */
	private final int INACCURATE = 15;
	
	/**
	 * moved and movedToFast are distance thresholds in meters compared with Location.distanceTo.
	 */
	public GPSLocation(int moved, int movedToFast, Context context) {
		types = new Hashtable<Integer, Integer>();
		this.context = context;
		// Main types: 0 undetermined or unknown, 1 built-up, 2 for every nature type 2 to 14, 3
		// inaccurate.
		types.put(INITIAL, 0);
		types.put(0, 0);
		types.put(BUILDING, 1);
		types.put(2, 2);
		types.put(3, 2);

		types.put(4, 2);
		types.put(5, 2);
		types.put(6, 2);
		types.put(7, 2);
		types.put(8, 2);
		types.put(9, 2);
		types.put(10, 2);
		types.put(11, 2);
		types.put(12, 2);
		types.put(13, 2);
		types.put(14, 2);
		types.put(INACCURATE, 3);
		
		this.moved = moved;
		this.movedToFast = movedToFast;
	}

	public static String getTypeDescription(int type) {
		Hashtable<Integer, String> typesExplanation = new Hashtable<Integer, String>();
		typesExplanation.put(-1, "niet bepaald");
		typesExplanation.put(0, "onbekend");
		typesExplanation.put(1, "bebouwd gebied");
		typesExplanation.put(2, "semi openbaar groen");
		typesExplanation.put(3, "park en plantsoen");
		typesExplanation.put(4, "agarisch gebied");
		typesExplanation.put(5, "bos");
		typesExplanation.put(6, "open droog natuurlijk terrein");
		typesExplanation.put(7, "open nat natuurlijk terrein");
		typesExplanation.put(8, "water");
		typesExplanation.put(9, "loofbos");
		typesExplanation.put(10, "naaldbos");
		typesExplanation.put(11, "strand");
		typesExplanation.put(12, "duinen");
		typesExplanation.put(13, "heide");
		typesExplanation.put(14, "natuurgrasland");
		typesExplanation.put(15, "Onnauwkeurige plaatsbepaling");
		// Unknown type codes fall back to the description for 0.
		return typesExplanation.containsKey(type) ? typesExplanation.get(type) : typesExplanation.get(0);
	}
	
	/**
	 * Reset the area type to not set
	 */
	public void resettype(){
		areatype = INITIAL;
	}
	
	
	public void setInaccurate(){
		areatype = INACCURATE;
	}
	
	/**
	 * Stores the new location and keeps the old one as previous
	 */
	public void updateLocation(Location loc) {
		// Keeps one step of history so distance, movement and area type checks compare against the
		// prior fix.
		previous = location;
		previousAreaType = areatype;
		location = loc; 
	}
	
	public long getTime() {
		// Returns -1 when no location has been set yet.
		return location != null ? location.getTime() : -1;
	}
	
	public Location getLocation(){
		return location;
	}
	
	/**
	 * Sets the street of the current location
	 * @param s the street
	 */
	public void setStreet(String s){
		street = s;
	}
	
	/**
	 * Describes the current location
	 * @return location values 
	 */
	public ContentValues getLocationValues() {
		ContentValues values = new ContentValues();
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		Calendar cal = Calendar.getInstance(); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d HH:mm:ss");
		// insert_timestamp is the logging time, while gps_timestamp below is the fix time; both
		// use the pattern GPSListFragment parses.
		values.put("insert_timestamp",sdf.format(cal.getTime()));
		values.put("provider",location.getProvider() );
		cal.setTimeInMillis(location.getTime());
		values.put("gps_timestamp", sdf.format(cal.getTime()) );
		values.put("sync", 0);
		values.put("accuracy", location.getAccuracy());
		values.put("altitude", location.getAltitude());
		values.put("speed", location.getSpeed());
		values.put("state", gps_state);
		values.put("state_customer", outcome);
		values.put("areatype", areatype );
		// An areatype outside -1 to 15 stores a null main type.
		values.put("mainareatype", types.get(areatype));
		values.put("map", map);
		values.put("street", street);
		
		if (previous != null && location != null) {
			values.put("distance", previous.distanceTo(location));
		} else {
			// -99 marks a row without a previous fix to measure from.
			values.put("distance", -99);
		}
		return values;
	}
	
	public boolean hasPrevious(){

		return previous != null;
	}
	
	/**
	 * False when there is no previous fix.
	 */
	public boolean moved() {
		Boolean re = false;
		if (previous != null
				&& previous.distanceTo(location) > moved) {
			re = true;
		}
		
		return re;
	}
	
	/**
	 * Requires both a previous and a current location.
	 */
	public boolean movedToFast() {
		return previous.distanceTo(location) > movedToFast;
	}
	
	public boolean isDayQuotumReached(){
		return false;
	}
	
	public boolean isTypeQuotumReached(){
		return false;
	}
	
	/**
	 * is the accuracy of the location good enough,
	 * accuracy smaller then 100 meters is accepted
	 * @return true when accurate
	 */
	public boolean isAccurate(){
		boolean re = false;
		if(location != null ){
			// A location without an accuracy value counts as inaccurate.
			if(location.hasAccuracy() && location.getAccuracy() < 100){
				re = true;
			}
		}
		return re;
	}
	
	public boolean IsSameType(){
		return this.areatype == this.previousAreaType;
	}
	
	public boolean isNature(){
		// For a forced location the previous area type decides; requires a previous fix, and a
		// type missing from the map throws on unboxing.
		return previous.getProvider().equals(GPSLogger.FORCED) ? types.get(previousAreaType) == 2 : types.get(areatype)== 2; 
	}
	
	
	public boolean isSameMainType(){
		// Throws when the current area type is not in the map.
		return types.get(this.areatype).equals(types.get(this.previousAreaType));
	}
	
	public int getId() {
		return id;
	}

	public int getAreatype() {
		return areatype;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGps_state() {
		return gps_state;
	}
	
	public void setGps_state(int gps_state) {
		this.gps_state = gps_state;
	}
	
	public void setOutcome(String o) {
		outcome = o;
	}
	
	public Location getcurrent(){
		return location;
	}

	public int getMap() {
		return map;
	}

	public void setMap(int map) {
		this.map = map;
	}
}
