/*
 * Lists the second-level categories from currentinfo. A tapped row either opens
 * OtherCategoryActivity for free-text entry or finishes with RESULT_OK.
 */
package nl.valratia.android.nscr.cit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import nl.valratia.android.nscr.cit.arrayadapter.ArrayAdapterImage;

public class SecondCategoryActivity extends GlobalFragmentActivity {
protected AdapterView.OnItemClickListener nextClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
			try{
				// IsOther is checked at click time against the row position; if the position is
				// out of range the screen finishes without setting a result.
				if (currentinfo.IsOther(position)){
					Intent intent = new Intent(getApplicationContext(), OtherCategoryActivity.class);
					// Request code 1 identifies this launch when its result comes back.
					int requestcode = 1;
					startActivityForResult(intent, requestcode);
				}
				else{
					setResult(RESULT_OK);
					finish();
				}
			}
			catch(IndexOutOfBoundsException e){
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		title = getString(R.string.observation);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);
		ListView lv = (ListView) findViewById(R.id.maincategory);
		lv.setVerticalFadingEdgeEnabled(true);
		lv.setAdapter(new ArrayAdapterImage(this, R.layout.list_item_button, currentinfo.getSecondCategories()));
		lv.setOnItemClickListener(nextClickListener);

	}


}
