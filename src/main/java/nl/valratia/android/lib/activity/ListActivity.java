/*
 * Hosts a list fragment, looks it up by the id in fragmentlayout on each resume and asks it to
 * reload; back moves the task to the background instead of finishing.
 */
package nl.valratia.android.lib.activity;

import android.content.Intent;
import android.os.Bundle;

import nl.valratia.android.lib.provider.AbstractListFragment;
import nl.valratia.android.nscr.cit.GlobalFragmentActivity;

public class ListActivity extends GlobalFragmentActivity{
	protected int fragmentlayout;
		
	AbstractListFragment fwf;
	private Intent newintent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}
	 
	@Override
	public void onBackPressed() {
		// Keeps the activity alive in the background rather than finishing it on back.
		moveTaskToBack(true);
	}
	
	@Override
	public void onResume(){
		// Looked up before reload runs; fragmentlayout must name the fragment's container, or fwf
		// is null and reload throws.
		fwf = (AbstractListFragment) this.getSupportFragmentManager().findFragmentById(fragmentlayout);
		super.onResume();
		if (newintent == null) {
			reload();
		}
	}
		
	@Override
	public void onPause(){
		super.onPause();	
	}
	
	protected void reload(){
		fwf.reload();
	}
	
	protected void update(Intent intent) {
		reload();		
	}
}
