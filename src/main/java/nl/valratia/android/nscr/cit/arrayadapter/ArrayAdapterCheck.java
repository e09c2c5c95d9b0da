/*
 * Renders list rows through the standard ArrayAdapter view and, when a row is a CheckedTextView,
 * sets its check mark from a map keyed by the row's displayed text.
 */
package nl.valratia.android.nscr.cit.arrayadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.HashMap;

public class ArrayAdapterCheck<T> extends ArrayAdapter<T> {

	/**
	 * Maps row text to a flag, and only the value 1 checks a row. It stays null until setflags is
	 * called, which leaves every row unchecked.
	 */
	private HashMap<String, Integer> flags;

	public ArrayAdapterCheck(Context context, int resource,
			int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public ArrayAdapterCheck(Context context, int textViewResourceId,
			T[] objects) {
		super(context, textViewResourceId, objects);
	}

	public void setflags(HashMap<String, Integer> flags) {
		this.flags = flags;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		if (view instanceof CheckedTextView) {
			CheckedTextView ctv = (CheckedTextView) view;
			String key = ctv.getText().toString();
			ctv.setChecked(flags != null && flags.containsKey(key)
					&& flags.get(key) == 1);
		}
		return view;
	}
}
