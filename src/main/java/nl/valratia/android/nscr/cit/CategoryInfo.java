/*
 * Tracks the activity entry being built or edited: up to two chosen Acts in infoList, the time
 * slots (first one is the start), the with-whom flags, the context flags and the database row id
 * in dbposition (-1 for a new entry). The main category list is static and shared by every
 * instance. Many methods read or replace the last element of infoList, so addActivity must supply
 * a slot before isSecondCategoryNeeded, IsOther, SetByIdlookup, setOtherActivity or
 * getSecondCategories are called. setInfo loads an existing row, and reset or resetFields clear
 * the choices.
 */
package nl.valratia.android.nscr.cit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CategoryInfo {
	private static ArrayList<Act> maincategories;

	/**
	 * SLEEPING and OtherText are matched against Act names by exact string equality, so they must
	 * equal the names used in the category data.
	 */
	private static final String SLEEPING = "Slapen";
	public static String WITH_NOONE = "with noone";
	public static String WITH_KIDS = "with kids";
	public static String WITH_HOUSEHOLD = "with household";
	public static String WITH_PARTNER = "with partner";
	public static String WITH_FRIENDS = "with friends";
	public static String WITH_OTHERS = "with others";
	private static String OtherText = "Anders, namelijk...";
	/**
	 * Starts as a single 0; the first element is the start slot and any further elements are extra
	 * slots.
	 */
	private ArrayList<Integer> times = new ArrayList<Integer>();
	private HashMap<String, Integer> flags = new HashMap<String, Integer>();
	private HashMap<Integer, Integer> contextflags = new HashMap<Integer, Integer>();
	/**
	 * -1 means a new entry; isupdate reports true for any value from 0 upward.
	 */
	private int dbposition = -1;

	private ArrayList<Act> infoList = new ArrayList<Act>();

	public CategoryInfo() {

		if (flags.size() == 0) {
			flags.put(WITH_NOONE, 0);
			flags.put(WITH_KIDS, 0);
			flags.put(WITH_PARTNER, 0);
			flags.put(WITH_HOUSEHOLD, 0);
			flags.put(WITH_FRIENDS, 0);
			flags.put(WITH_OTHERS, 0);
		}
		if (times.size() == 0) {
			times.add(0);
		}
	}

	public void checkInfoList() {
		if (infoList == null) {
			infoList = new ArrayList<Act>();
		}
	}

	public void addActivity() {

		infoList.add(new Act());
	}

	public void delActivity() {
		// Removes the last chosen Act; on an empty list ArrayList.remove(-1) throws
		// IndexOutOfBoundsException.
		infoList.remove(infoList.size() - 1);
	}
	public void delActivity(int position) {
		infoList.remove(position);
	}

	public void setOtherActivity(Act _current) {

		infoList.set(infoList.size() - 1, _current);
	}

	public void setTime(Integer integer) {
		times.clear();
		times.add(integer);
	}
	/*
	 * Replaces the time slots by the single slot following the last one.
	 * */
	public void updateTimeToNextTimeSlot(){
		// Example: times [5, 6, 7] becomes [8].
		Integer temp = times.get(times.size()-1);
		times.clear();
		times.add(temp + 1);
	}

	public boolean isflagged(String _flag) {

		return (getflag(_flag) == 1);

	}

	public void setflag(String _flag, int givenflagstatus) {

		flags.put(_flag, givenflagstatus);

	}

	public int getflag(String _flag) {
		// A flag that is missing from the map reads as 0, so isflagged returns false for it.
		int returnvalue = 0;
		if (flags.containsKey(_flag)) {
			returnvalue = flags.get(_flag);
		}
		return returnvalue;

	}

	public HashMap<String, Integer> getflags() {

		return flags;

	}

	public Integer getFirstTimeSlot() {

		return times.get(0);
	}

	public Integer getLastTimeSlot() {
		return times.get(times.size()-1);
	}

	public String getEndTime() {

		return TimeSlot.toEndTimeString(getLastTimeSlot());
	}

	public ArrayList<Integer> getTimeSlots() {
		return times;
	}

	public void setTimeSlots(ArrayList<Integer> values) {
		times = values;
	}
	public void setExtraTimeSlots(ArrayList<Integer> values) {
		// Keeps only the first slot and appends the given ones: times [5, 9] with values [6, 7]
		// becomes [5, 6, 7]. An empty times list makes subList throw.
		times = new ArrayList<Integer>(times.subList(0, 1));
		times.addAll(values);
	}

	public void clearExtraTimeSlots() {
		times = new ArrayList<Integer>(times.subList(0, 1));
	}

	public boolean CanAddActivity() {
		if (infoList == null) {
			infoList = new ArrayList<Act>();
		}
		// At most two Acts are allowed, and a second one only when the first is not singular; with
		// a singular first Act the answer is false.
		return infoList.size() < 2
				&& (infoList.size()==0
				|| !infoList.get(0).isSingular());
	}

	public boolean CanDelActivity() {
		return infoList.size() > 0;
	}

	public void setmain(ArrayList<Act> result) {
		maincategories = result;

	}
	public String getmaincategoryinfo(int position) {
		String returnvalue = "";
		// A position outside the main list gives an empty string instead of throwing.
		if ((position > -1 && position < maincategories
				.size())) {
			returnvalue = maincategories.get(position)
					.getDescription();
		}
		return returnvalue;
	}
	public ArrayList<Act> getMainCategories() {
		return maincategories;
	}

	public ArrayList<Act> getSecondCategories() {
		ArrayList<Act> currentlist = infoList.get(infoList.size() - 1)
				.getlist();
		// The other entry (id -1) is appended to the last Act's own sublist only when that list is
		// not empty and does not already end with it, so repeated calls add it once.
		if (currentlist.size()>0 && !currentlist.get(currentlist.size() - 1)
				.toString().equals(OtherText)) {
			currentlist.add(new Act(-1, OtherText,"", 0, 0, 0, 0));
		}
		return currentlist;
	}

	public void addOtherCategory(Act otherentry) {
		infoList.get(infoList.size() - 1).getotherlist().add(otherentry);
		ArrayList<Act> secondlist = infoList.get(infoList.size() - 1)
				.getlist();
		// Inserts just before the last element, so the trailing other entry stays last; this
		// assumes getSecondCategories has already added it.
		secondlist.add(secondlist.size() - 1, otherentry);

	}
	public ArrayList<Act> getSearchCategories() {
		ArrayList<Act> searchcategories = new ArrayList<Act>();		
		// Flattens the categories for searching: a main category with no subcategories is kept as
		// it is, and each subcategory becomes a new Act named "main\nsub" with standard set to 1.
		for (Act main : maincategories){		
			ArrayList<Act> sublist = main.getlist();
			if (sublist.size()==0){
			searchcategories.add(main);
			}
			else
{			for (Act sub : main.getlist()) {
				searchcategories.add(new Act(sub.getId(),main.getName()+"\n" + sub.getName(),sub.getDescription(), 1, 0, 0, 0));
			}}
		}

		return searchcategories;
	}

	public ArrayList<Act> getOtherCategories() {
		return infoList.get(infoList.size()-1).getotherlist();

	}

	public void SetByIdlookup(int activityid) {
		Act current = null;
		// Each main category is checked before its own subcategories, and the first match in list
		// order is placed in the last slot. An unknown id leaves infoList unchanged.
		for (Act main :maincategories){

			if (main.getId()==activityid){
				current = main;
			}
			else{
				ArrayList<Act> sublist = main.getlist();
				for (Act sub : sublist){
					if (sub.getId()==activityid){
						current = sub;
						break;
					}
				}}
			if (current !=null){
				set(current);
				break;
			}}
	}

	private void set(Act _current) {
		infoList.set(infoList.size() - 1, _current);	
	}

	public boolean isSecondCategoryNeeded(int position) {
		// Puts the main category at this position into the last slot, then reports whether it has
		// subcategories to pick from.
		infoList.set(infoList.size() - 1, maincategories.get(position));
		return infoList.get(infoList.size() - 1)
				.getlist().size() > 0;
	}

	public boolean MayModifyEndTime() {
		// The end time may be changed only for a new entry (not an update), and only when the
		// first Act allows it; an empty list gives false.
		return infoList.size() == 0?false:!isupdate()?infoList.get(0)
				.modifyendtime():false;
	}

	public boolean MaySkipWithWhom() {
		return infoList.size() == 0?false:infoList.get(0)
				.skipwithwhom();
	}

	public boolean IsOther(int position) throws IndexOutOfBoundsException {

		ArrayList<Act> activitylist = infoList
				.get(infoList.size() - 1).getlist();
		Act current = activitylist.get(position);
		boolean returnvalue = false;
		// Picking the other entry returns true and leaves the slot unchanged; any other pick
		// replaces the last slot with that subcategory. A position out of range throws
		// IndexOutOfBoundsException.
		if (current.toString().equals(OtherText)) {
			returnvalue = true;
		} else {
			infoList.set(infoList.size() - 1,
					current);
		}
		return returnvalue;
	}

	public int size() {

		return infoList.size();
	}

	public Act getChosen(int position) {
		Act returnvalue = null;
		// An index out of range gives null, because the exception is caught.
		try {
			returnvalue = infoList.get(position);
		} catch (Exception e) {
		}
		return returnvalue;
	}

	/**
	 * Unlike resetFields, this also sets dbposition back to -1. Neither method touches times or
	 * the context flags.
	 */
	public void reset() {
		infoList.clear();
		dbposition = -1;
		flags.clear();
		flags.put(WITH_NOONE, 0);
		flags.put(WITH_KIDS, 0);
		flags.put(WITH_PARTNER, 0);
		flags.put(WITH_HOUSEHOLD, 0);
		flags.put(WITH_FRIENDS, 0);
		flags.put(WITH_OTHERS, 0);


	}
	public void resetFields() {
		infoList.clear();
		flags.clear();
		flags.put(WITH_NOONE, 0);
		flags.put(WITH_KIDS, 0);
		flags.put(WITH_PARTNER, 0);
		flags.put(WITH_HOUSEHOLD, 0);
		flags.put(WITH_FRIENDS, 0);
		flags.put(WITH_OTHERS, 0);


	}

	public void setDbPosition(int nr) {
		dbposition = nr;
	}

	public void setContextFlag(int index, int value) {
		contextflags.put(index, value);
	}
	public int getContextflag(int index) {
		// The index must have been set through setContextFlag first; unboxing a missing entry
		// throws NullPointerException.
		return contextflags.get(index);
	}

	public void resetDbPosition() {
		dbposition = -1;

	}

	public int getDbPosition() {
		return dbposition;
	}

	public boolean isupdate() {

		return dbposition > -1;
	}

	public void setInfo(ArrayList<Act> _activities, Integer starttime,
			HashMap<String, Integer> contextFlags) {
		// reset clears dbposition, so callers set the row id after this call. The flags map passed
		// in is kept as the same object, not copied, and Acts with an empty name are skipped.
		reset();
		times.clear();
		times.add(0,starttime);
		flags = contextFlags;
		for (Act cat : _activities) {
			if (!cat.toString().equals("")) {
				infoList.add(cat);
			}
		}
	}
	public void updateInfo(ArrayList<Act> _activities,
			HashMap<String, Integer> contextFlags) {
		// Appends to the current choices without clearing them, and keeps times and dbposition as
		// they are.
		flags = contextFlags;
		for (Act cat : _activities) {
			if (!cat.toString().equals("")) {
				infoList.add(cat);
			}
		}
	}
	public Integer getSoftcheck(Integer actionCode) {
		Integer check = null;
		// Returns a string resource id for a sleep warning, or null when no check applies.
		if (infoList.size() > 1 && infoList.get(1).getName().equals(SLEEPING)){
			check = R.string.softcheck_second_sleep;}
		// The end time change (CHANGETIME) with a single-slot sleep as the first activity triggers the short-sleep
		// check. A second-activity sleep check above is overridden by it.
		if (actionCode != null && actionCode == GlobalFragmentActivity.CHANGETIME && infoList.size()>0 && getLastTimeSlot() - getFirstTimeSlot() == 0 && infoList.get(0).getName().equals(SLEEPING)){
			check = R.string.softcheck_short_sleep;
		}
		return check;
	}

}
