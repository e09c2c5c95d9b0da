/*
 * Shows the registered activities of the current fieldwork as rows of begin time plus two activity
 * names, and turns a tapped row into an edit session. The column list, view ids, selection and
 * binder given here are overrides of AbstractListFragment. After each load, onLoadFinished pins
 * the list to its bottom and, when the host is an ObservationListActivity, calls its checktime. A
 * click copies the row's activities, with-whom flags, start slot, _id and eleven context flags
 * into the shared GlobalFragmentActivity.currentinfo, then starts TimeActivity with the
 * editactivity extra, so the edit screen works from that shared state rather than from intent
 * data.
 */
package nl.valratia.android.lib.provider;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import nl.valratia.android.nscr.cit.Act;
import nl.valratia.android.nscr.cit.CategoryInfo;
import nl.valratia.android.nscr.cit.GlobalFragmentActivity;
import nl.valratia.android.nscr.cit.ObservationListActivity;
import nl.valratia.android.nscr.cit.R;
import nl.valratia.android.nscr.cit.Settings;
import nl.valratia.android.nscr.cit.TimeActivity;
import nl.valratia.android.nscr.cit.TimeSlot;
import nl.valratia.android.nscr.cit.provider.Observation;

public class ObservationListFragment extends AbstractListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout field and TimeSlot's start hour are both set before super.onCreate, so they
		// are ready by the time the base onCreate runs and before the binder formats any
		// begin_timeslot value through TimeSlot.
		layout = R.layout.listobservation;
		TimeSlot.setStartHourAndTime();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		ListView v = getListView();
		// Always-scroll transcript mode with stacking from the bottom keeps the last rows of the
		// cursor in view whenever the data changes.
		v.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		v.setStackFromBottom(true);
		// Only an ObservationListActivity host gets the checktime call; under any other host this
		// step is skipped.
		if (v.getContext() instanceof ObservationListActivity) {
			ObservationListActivity ola = (ObservationListActivity) v.getContext();
			ola.checktime();
		}
	}

	@Override
	protected GetJson GetJson() {
		return new Observation();
	}

	@Override
	protected String[] getDatacolumns() {
		// These three columns pair in order with the three view ids below. The binder formats only
		// begin_timeslot and returns false for val1 and val2, so the adapter sets their text
		// itself.
		return new String[] { "begin_timeslot",
				"val1", "val2" };
	}

	@Override
	protected int[] getViewColumns() {
		return new int[] { R.id.column_time, R.id.column_first,
				R.id.column_second };
	}

	@Override
	public String getSelection() {
		// The fieldwork id comes from the settings and falls back to 0 when none is stored.
		int fieldworkId = Settings.getSettings(getActivity()).getInt(
				"fieldwork", 0);
		// Only registered activities (action=1) of the current fieldwork are
		// shown.
		return "action=1 and fieldwork_id="
				+ String.valueOf(fieldworkId);
	}

	@Override
	protected SimpleCursorAdapter.ViewBinder getViewBinder() {
		return new ObservationViewBinder();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter returns its cursor moved to the clicked row, so every read below refers to
		// that row.
		Cursor cursor = ((Cursor) l.getItemAtPosition(position));

		// The primary activity goes first and the secondary second, with an empty description and
		// all numeric options at 0. setInfo keeps only Acts whose name is not an empty string, so
		// a row with an empty val2 opens as a single-activity edit.
		ArrayList<Act> actList = new ArrayList<Act>();
		actList.add(new Act(cursor.getInt(cursor
				.getColumnIndex("primary_activity_id")), cursor
				.getString(cursor.getColumnIndex("val1")), "", 0, 0, 0, 0));

		actList.add(new Act(cursor.getInt(cursor
				.getColumnIndex("secondary_activity_id")), cursor
				.getString(cursor.getColumnIndex("val2")), "", 0, 0, 0, 0));

		HashMap<String, Integer> flags = new HashMap<String, Integer>();
		flags.put(CategoryInfo.WITH_NOONE, cursor.getInt(cursor
				.getColumnIndex("flag_alone")));
		flags.put(CategoryInfo.WITH_KIDS, cursor.getInt(cursor
				.getColumnIndex("flag_with_kids")));
		flags.put(CategoryInfo.WITH_PARTNER, cursor.getInt(cursor
				.getColumnIndex("flag_with_partner")));
		flags.put(CategoryInfo.WITH_HOUSEHOLD, cursor.getInt(cursor
				.getColumnIndex("flag_with_household")));
		// The custom_alt1 and custom_alt2 columns are stored under the WITH_FRIENDS and
		// WITH_OTHERS keys respectively.
		flags.put(CategoryInfo.WITH_FRIENDS, cursor.getInt(cursor
				.getColumnIndex("flag_with_others_custom_alt1")));
		flags.put(CategoryInfo.WITH_OTHERS, cursor.getInt(cursor
				.getColumnIndex("flag_with_others_custom_alt2")));

		GlobalFragmentActivity.currentinfo.setInfo(actList, cursor
				.getInt(cursor
						.getColumnIndex("begin_timeslot")),
				flags);

		// This call has to come after setInfo: setInfo starts with reset, which sets dbposition
		// back to -1, and isupdate would then treat the edit as a new entry.
		GlobalFragmentActivity.currentinfo.setDbPosition(cursor.getInt(cursor
				.getColumnIndex("_id")));

		// Context flags are copied one by one under indexes 1 to 11, matching the column numbers.
		GlobalFragmentActivity.currentinfo.setContextFlag(1,cursor.getInt(cursor
				.getColumnIndex("context_flag_1")));
		GlobalFragmentActivity.currentinfo.setContextFlag(2,cursor.getInt(cursor
				.getColumnIndex("context_flag_2")));
		GlobalFragmentActivity.currentinfo.setContextFlag(3,cursor.getInt(cursor
				.getColumnIndex("context_flag_3")));
		GlobalFragmentActivity.currentinfo.setContextFlag(4,cursor.getInt(cursor
				.getColumnIndex("context_flag_4")));
		GlobalFragmentActivity.currentinfo.setContextFlag(5,cursor.getInt(cursor
				.getColumnIndex("context_flag_5")));
		GlobalFragmentActivity.currentinfo.setContextFlag(6,cursor.getInt(cursor
				.getColumnIndex("context_flag_6")));
		GlobalFragmentActivity.currentinfo.setContextFlag(7,cursor.getInt(cursor
				.getColumnIndex("context_flag_7")));
		GlobalFragmentActivity.currentinfo.setContextFlag(8,cursor.getInt(cursor
				.getColumnIndex("context_flag_8")));
		GlobalFragmentActivity.currentinfo.setContextFlag(9,cursor.getInt(cursor
				.getColumnIndex("context_flag_9")));
		GlobalFragmentActivity.currentinfo.setContextFlag(10,cursor.getInt(cursor
				.getColumnIndex("context_flag_10")));
		GlobalFragmentActivity.currentinfo.setContextFlag(11,cursor.getInt(cursor
				.getColumnIndex("context_flag_11")));

		Intent intent = new Intent(getActivity(), TimeActivity.class);
		intent.putExtra("editactivity", true);
		startActivity(intent);
	}

	/**
	 * Only the begin_timeslot column is bound here; every other column gets false, which lets the
	 * adapter apply its default text binding.
	 */
	private class ObservationViewBinder implements SimpleCursorAdapter.ViewBinder {
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			TextView tx = (TextView) view;

			boolean returnvalue = false;

			if (columnIndex == cursor
					.getColumnIndex("begin_timeslot")) {
				String text = TimeSlot.toStartTimeString(cursor
						.getInt(columnIndex));

				// On the last row only, the end time of the same slot is appended after a dash on
				// a new line, giving start, "-", newline, end.
				if (cursor.isLast()) {
					text += "-\n"
							+ TimeSlot
									.toEndTimeString(cursor.getInt(columnIndex));
				}

				returnvalue = true;
				tx.setText(text);
			}
			return returnvalue;
		}
	}

}
