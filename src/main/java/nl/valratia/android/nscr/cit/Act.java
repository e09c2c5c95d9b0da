/*
 * Holds one activity category: an id, name and description, integer options in which exactly 1
 * means enabled, and two lists, one of subcategories and one of user-added other entries. The
 * Cursor constructor reads a row by column name into the full constructor. toString returns the
 * name, and CategoryInfo compares that against fixed texts.
 */
package nl.valratia.android.nscr.cit;

import android.database.Cursor;

import java.util.ArrayList;

public class Act {
	protected String name;
	protected String description = "";
	protected int id;
	protected int standard;
	protected ArrayList<Act> standardlist = new ArrayList<Act>();
	protected ArrayList<Act> otherlist = new ArrayList<Act>();
	protected int modifyendtime;
	protected int singular;
	protected int skipwithwhom;

	public Act(){

		// An id of -1 marks an empty placeholder, such as the one CategoryInfo.addActivity appends
		// before a choice is made.
		id = -1;
	}
	public Act(int _id, String _name,String _description, int _standard, int _modifyendtime,
			int _skipwithwhom, int _singular) {
		id = _id;
		name = _name;
		description = _description;
		standard = _standard;
		modifyendtime = _modifyendtime;
		skipwithwhom = _skipwithwhom;
		singular = _singular;

	}
	public boolean modifyendtime() {
		// Only the value 1 counts as true; 0, 2 or any other value reads as false. The same holds
		// for isSingular and skipwithwhom.
		return modifyendtime == 1;
	}

	public boolean isSingular() {
		return singular == 1;
	}

	public boolean skipwithwhom() {
		return skipwithwhom == 1;
	}

	public int getModifyendtime() {
		return modifyendtime;
	}
	public int getSingular() {
		return singular;
	}
	public int getSkipwithwhom() {
		return skipwithwhom;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Act(Cursor cursor) {
		this(cursor.getInt(cursor.getColumnIndex("_id")), cursor
				.getString(cursor.getColumnIndex("name")), cursor
				.getString(cursor.getColumnIndex("description")), cursor
				.getInt(cursor.getColumnIndex("standard")), cursor
				.getInt(cursor.getColumnIndex("modifyendtime")), cursor
				.getInt(cursor.getColumnIndex("skipwithwhom")), cursor
				.getInt(cursor.getColumnIndex("singular")));
	}

	public int getStandard() {
		return standard;
	}

	public void setStandard(int standard) {
		this.standard = standard;
	}

	public ArrayList<Act> getlist() {
		// The list itself is returned, not a copy. CategoryInfo appends to it, and every holder of
		// this Act sees those changes.
		return standardlist;
	}

	public void setList(ArrayList<Act> list) {
		standardlist = list;
	}
	public ArrayList<Act> getotherlist() {
		return otherlist;
	}

	public void setotherList(ArrayList<Act> list) {
		otherlist = list;
	}
	@Override
	public String toString() {
		// Returns the name, which is null when the no-argument constructor was used and setName
		// was never called.
		return name;
	}

	public int getId() {

		return id;
	}
	public String getDescription() {
		return description;}

}
