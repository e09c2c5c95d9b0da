/*
 * Stand-in for the kankan wheel widget (android-wheel), which no registry serves: the items are
 * shown as single-choice rows of the platform list.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ArrayWheelAdapter<T> extends ArrayAdapter<T> {

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, android.R.layout.simple_list_item_single_choice, items);
	}
}
