package nl.valratia.android.nscr.cit;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Allow the user to specify when something happened to a time precision instead of the whole and a
 * quarter hour.
 */
public class ChangeTimeActivity extends Activity {
	/**
	 * @see Intent.putExtra(String, int)
	 */
	public static final String SLOT = "slot";

	protected int startslot;
	protected int position = 0;
	private boolean timeScrolled = false;

	ArrayList<WheelItem> items = new ArrayList<WheelItem>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.time_layout);

		Intent intent = getIntent();
		// Without the extra, startslot equals the current slot and the wheel holds a single item.
		startslot = intent.getIntExtra(SLOT, TimeSlot.getCurrentTimeSlot());
		int endslot = TimeSlot.getCurrentTimeSlot();

		// One item per slot from startslot through the current slot inclusive. For example,
		// startslot 10 and current slot 13 give four items at indexes 0 to 3.
		for (int i = startslot; i <= endslot; i++)
			items.add(new WheelItem(i));

		// Three rows are visible on the wheel, or five in portrait.
		int display = 3;
		if (Settings.getScreenOrientation(ChangeTimeActivity.this) == Configuration.ORIENTATION_PORTRAIT)
			display = 5;

		// set hour wheel
		final WheelView hours = (WheelView) findViewById(R.id.hour);

		hours.setVisibleItems(display);

		ArrayWheelAdapter<WheelItem> wheel = new ArrayWheelAdapter<WheelItem>(this,
				items.toArray(new WheelItem[items.size()]));

		hours.setViewAdapter(wheel);

		hours.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				timeScrolled = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				timeScrolled = false;
				// Position is taken once the scroll settles. The intermediate changes during a
				// scroll are ignored by the changing listener.
				position = hours.getCurrentItem();
			}
		});

		// set current time
		hours.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Outside a scroll, every change updates position directly.
				if (!timeScrolled)
					position = hours.getCurrentItem();
			}
		});

		hours.addClickingListener(new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
			}
		});

		/**
		 * OK button
		 */
		Button setButton = (Button) findViewById(R.id.time_set);
		setButton.setOnClickListener(new OnClickListener() {

			/**
			 * Create a new {@link ArrayList} from the start slot and up to the selected position in
			 * {@link ChangeTimeActivity#items}. Use this as list for the time slots in the
			 * {@link GlobalFragmentActivity#currentinfo} object. Send {@code RESULT_OK} activity
			 * result and finish this activity.
			 */
			public void onClick(View arg0) {
				setResult(RESULT_OK);
				// Keeps indexes 0 through position inclusive, so the list always begins at
				// startslot. For example, position 2 gives startslot, startslot+1 and startslot+2.
				List<WheelItem> selectedItems = items.subList(0, position + 1);
				ArrayList<Integer> extratimeslots = new ArrayList<Integer>();
				for (WheelItem item : selectedItems)
					extratimeslots.add(item.slot);
				// The chosen slots go into the shared currentinfo, not into the result intent. The
				// caller must read them from there.
				GlobalFragmentActivity.currentinfo.setTimeSlots(extratimeslots);
				finish();
			}
		});

		/**
		 * Cancel button
		 */
		Button cancelButton = (Button) findViewById(R.id.time_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private class WheelItem {
		public Integer slot;

		@Override
		public String toString() {
			// The wheel labels each slot with this string, which is the slot's end time.
			return TimeSlot.toEndTimeString(slot);
		}

		public WheelItem(Integer slot) {
			this.slot = slot;
		}
	}

}
