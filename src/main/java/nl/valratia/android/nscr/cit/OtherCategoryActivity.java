/*
 * Lets the user choose or type a free-text category below the first chosen category. Search
 * categories from the shared currentinfo feed an autocomplete list, and tapping a suggestion sets
 * the choice by id. The Next button instead looks the typed text up among the other categories. If
 * the text is new, it is inserted through the content provider and registered, then stored as the
 * other activity. Both paths set RESULT_OK and finish, so the caller reads the outcome from
 * currentinfo.
 */
package nl.valratia.android.nscr.cit;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import nl.valratia.android.nscr.cit.provider.ActivityEntity;

public class OtherCategoryActivity extends GlobalFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so anything the inherited onCreate does with title already
		// sees this screen's text.
		title = getString(R.string.other_activity_title);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.othercategory);
		Button nextButton = (Button) findViewById(R.id.next);
		// One map per search category; the adapter shows only title and desc, while id rides along
		// so the item click handler can tell which category was picked.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (Act act : currentinfo.getSearchCategories()) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("id", String.valueOf(act.getId()));
			item.put("title", act.getName());
			item.put("desc", act.getDescription());
			list.add(item);
		}

		MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView) findViewById(R.id.othercategory);

		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.list_item_3, new String[] { "title", "desc" }, new int[] { R.id.text1,
				R.id.text2});
		// Tokens break at spaces, so suggestions match and replace only the word under the cursor,
		// not the whole field.
		textView.setTokenizer(new SpaceTokenizer());
		// Suggestions are attached only when the display is not wider than tall. In landscape no
		// suggestion can be tapped, and the Next button is the only way forward. A threshold of 1
		// starts suggesting after the first character.
		if (Settings.getScreenOrientation(this)!=Configuration.ORIENTATION_LANDSCAPE){
			textView.setAdapter(adapter);
			textView.setThreshold(1);
		}

		textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		
		
		
		textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings({ "rawtypes" })
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleAdapter simpleAdapter = (SimpleAdapter) parent.getAdapter();
				// The row map holds id as a string, so it is parsed back to the int that
				// SetByIdlookup takes.
				String activityId = (String) ((HashMap) simpleAdapter.getItem(position)).get("id");
				GlobalFragmentActivity.currentinfo.SetByIdlookup(Integer.parseInt(activityId));
				setResult(RESULT_OK);
				finish();
			}

		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AutoCompleteTextView autoText = (AutoCompleteTextView) findViewById(R.id.othercategory);
				CharSequence text = autoText.getText().toString();
				// Empty text does nothing and leaves the screen open.
				if (!text.equals("")) {
					Act act = null;
					// check if the name is in the filled in names
					for (Act tempact : currentinfo.getOtherCategories()) {
						// Exact, case-sensitive name match; the first existing category with that
						// name is reused instead of adding a duplicate.
						if (tempact.getName().equals(text)) {
							act = tempact;
							break;
						}
					}
					// add it
					if (act == null) {

						// add activity to local db
						ContentValues values = new ContentValues();
						values.put("name", text.toString());
						values.put("description", "");
						values.put("standard", 0);
						values.put("sync", 0);
						// get root activity
						values.put("parent_id", currentinfo.getChosen(0).getId());

						Uri uri = getContentResolver().insert(ActivityEntity.CONTENT_URI, values);

						// The uri returned by the provider ends in the new row id; Integer.valueOf
						// throws if that segment is not a number.
						String id = uri.getLastPathSegment();
						act = new Act(Integer.valueOf(id), autoText.getText().toString(), "", 1, 0, 0, 0);
						currentinfo.addOtherCategory(act);
					}
					currentinfo.setOtherActivity(act);

					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

	// autocomplete activity stuff
	public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

		/**
		 * Walks back to just after the previous space, then forward past any spaces up to the
		 * cursor; for "foo bar" with cursor 7 it returns 4.
		 */
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;

			while (i > 0 && text.charAt(i - 1) != ' ') {
				i--;
			}
			while (i < cursor && text.charAt(i) == ' ') {
				i++;
			}

			return i;
		}

		/**
		 * Returns the first space at or after the cursor, or the text length; for "foo bar" with
		 * cursor 1 that is 3.
		 */
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			int len = text.length();

			while (i < len) {
				if (text.charAt(i) == ' ') {
					return i;
				} else {
					i++;
				}
			}

			return len;
		}

		public CharSequence terminateToken(CharSequence text) {
			int i = text.length();

			while (i > 0 && text.charAt(i - 1) == ' ') {
				i--;
			}

			if (i > 0 && text.charAt(i - 1) == ' ') {
				return text;
			} else {
				// Appends one space so the next word starts a new token; for Spanned input every
				// span over the original range is copied onto the longer copy so styling survives.
				if (text instanceof Spanned) {
					SpannableString sp = new SpannableString(text + " ");
					TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
					return sp;
				} else {
					return text + " ";
				}
			}
		}
	}

}
