/*
 * Lists the main categories from the shared currentinfo using an image button adapter. A tap
 * either opens SecondCategoryActivity for a result or finishes with RESULT_OK, and a RESULT_OK
 * from the second category is passed on so both screens close.
 */
package nl.valratia.android.nscr.cit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import nl.valratia.android.nscr.cit.arrayadapter.ArrayAdapterImage;

public class MainCategoryActivity extends GlobalFragmentActivity {
	
	
	
	protected AdapterView.OnItemClickListener nextClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			//use currentinfo
			if (currentinfo.isSecondCategoryNeeded(position))
			{

				Intent intent = new Intent(getApplicationContext(), SecondCategoryActivity.class);

				int requestcode = 1;
								
				startActivityForResult(intent, requestcode);
				
			} else {
					setResult(RESULT_OK);
					finish();
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate because the parent's onCreate calls setheader.
		title = getString(R.string.activity);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mainactivity);
		
		ArrayList<Act> maincategories = currentinfo.getMainCategories();
		// Missing categories end this screen with RESULT_CLOSE_APP, which the parent's
		// onActivityResult passes up the chain.
		if (maincategories==null)
		{
			Intent intent = new Intent();
			intent.putExtra(RESULT_CLOSE_APP_MESSAGE, getString(R.string.app_error_activity));
			setResult(RESULT_CLOSE_APP, intent);
			finish();
		} else {
			ListView lv = (ListView) findViewById(R.id.maincategory);
			/**
			 * only for rendering become pretty
			 */
			lv.setVerticalFadingEdgeEnabled(true);
			
			lv.setAdapter(new ArrayAdapterImage(this, R.layout.list_item_button, maincategories));

			lv.setOnItemClickListener(nextClickListener);
		}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
}
