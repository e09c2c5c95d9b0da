package nl.valratia.android.lib.provider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import nl.valratia.android.nscr.cit.R;
import nl.valratia.android.nscr.cit.Settings;
import nl.valratia.android.nscr.cit.TimeSlot;
import nl.valratia.android.nscr.cit.provider.Observation;

/**
 * Multiple-choice list of registered activities, used to set one context flag column per row. The
 * column and timeslot are static, so they must be set before the fragment loads and they are
 * shared by every instance.
 */
public class ObervationContextListFragment extends AbstractListFragment {
	protected AlertDialog contextDialog;
	static String currentColumn;
	static int currentTimeslot;
	/**
	 * Checked state keyed by row _id, both on click and in the binder.
	 */
	static SparseBooleanArray state = new SparseBooleanArray();

	public static void setCurrentColumn(String c) {
		currentColumn = c;
	}

	public static void setCurrentTimeslot(int t) {
		currentTimeslot = t;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be assigned before super.onCreate, which is assumed to read it.
		layout = android.R.layout.simple_list_item_multiple_choice;
		TimeSlot.setStartHourAndTime();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected GetJson GetJson() {
		return new Observation();
	}

	@Override
	protected String[] getDatacolumns() {

		// Only the first three columns feed the projection for display. The remaining flag columns
		// have no matching view id.
		return new String[] { "_id",
				"begin_timeslot", "val1",
				"context_flag_1", "context_flag_2",
				"context_flag_3", "context_flag_4",
				"context_flag_5", "context_flag_6",
				"context_flag_7", "context_flag_8",
				"context_flag_9", "context_flag_10",
				"context_flag_11" };
	}

	@Override
	protected int[] getViewColumns() {
		return new int[] { android.R.id.text1 };
	}

	@Override
	public String getSelection() {
		// only activities starting at or after the current timeslot
		int fieldworkId = Settings.getSettings(getActivity()).getInt(
				"fieldwork", 0);
		// currentTimeslot is concatenated raw into the selection. With timeslot 5 this yields "...
		// and begin_timeslot >=5".
		return "action=1 and fieldwork_id="
				+ String.valueOf(fieldworkId) + " and "+
				"begin_timeslot >=" + currentTimeslot;
	}

	@Override
	protected SimpleCursorAdapter.ViewBinder getViewBinder() {
		return new ContextViewBinder();
	}

	@Override
	public void onListItemClick(ListView l, final View v, int position, long id) {
		final Cursor cursor = (Cursor) l.getItemAtPosition(position);

		ContentValues values = new ContentValues();
		CheckedTextView tx = (CheckedTextView) v;
		boolean clicked = tx.isChecked();
		// Newer platforms report the state after the toggle, so the value is only flipped below
		// Honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// below API 11 the reported checked state is inverted
			if (!tx.isChecked()) {
				clicked = true;

			} else {
				clicked = false;
			}
		}
		// The flag is stored as yes when checked and no when unchecked. The dialog below can later
		// overwrite yes with happen or find out.
		if (clicked) {
			values.put(currentColumn, Observation.OV_CONTEXT_YES);

		} else {
			values.put(currentColumn, Observation.OV_CONTEXT_NO);

		}
		state.put((int) id, clicked);

		// The where clause is final because both dialog listeners reuse it after this method
		// returns.
		final String where = "_id="
				+ cursor.getInt(cursor.getColumnIndex("_id"));
		getActivity().getContentResolver().update(Observation.CONTENT_URI,
				values, where, null);

		// Follow-up question for context flags 1 and 2
		if (clicked
				&& (currentColumn.equals("context_flag_1") || currentColumn
						.equals("context_flag_2"))) {

			// Only checking flags 1 or 2 asks the follow-up question. Unchecking never shows the
			// dialog.
			contextDialog = new AlertDialog.Builder(getActivity()).create();
			contextDialog.setMessage(getString(R.string.happenOrFindOut));
			contextDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getActivity().getString(R.string.happen),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Happen
							ContentValues values = new ContentValues();
							values.put(currentColumn, Observation.OV_CONTEXT_HAPPEN);
							getActivity().getContentResolver().update(
									Observation.CONTENT_URI, values, where,
									null);
							dialog.cancel();
						}
					});
			contextDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getActivity().getString(R.string.findout),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Find out
							ContentValues values = new ContentValues();
							values.put(currentColumn, Observation.OV_CONTEXT_FINDOUT);
							getActivity().getContentResolver().update(
									Observation.CONTENT_URI, values, where,
									null);
							dialog.cancel();
						}
					});
			// Touching outside the dialog cannot dismiss it, so the user has to pick happen or find
			// out.
			contextDialog.setCanceledOnTouchOutside(false);
			contextDialog.show();

		}
		// The result is OK while any row anywhere in the shared state is checked, not just the row
		// clicked here.
		if (isChecked()) {
			getActivity().setResult(Activity.RESULT_OK);
		} else {
			getActivity().setResult(Activity.RESULT_CANCELED);
		}

	}

	private class ContextViewBinder implements SimpleCursorAdapter.ViewBinder {
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			Integer rowId = cursor.getInt(cursor
					.getColumnIndex("_id"));
			CheckedTextView tx = (CheckedTextView) view;
			tx.setTextColor(getResources().getColor(R.color.black));
			String text = TimeSlot.toStartTimeString(cursor.getInt(cursor
					.getColumnIndex("begin_timeslot")));

			text += " "
					+ cursor.getString(cursor
							.getColumnIndex("val1"));
			// use the flag of the current column to check what to show: 0 or less
			// unchecked, 1 (or 2 and 3 after the follow-up question) checked
			int value = cursor.getInt(cursor
					.getColumnIndex(currentColumn));
			state.put(rowId, value > 0);
			tx.setChecked(state.get(rowId, false));

			tx.setTag(rowId);
			tx.setText(text);

			return true;
		}
	}

	/**
	 * The state is static, so it has to be reset between uses or checks from an earlier screen
	 * will leak into isChecked.
	 */
	public static void resetstates() {
		state = new SparseBooleanArray();
	}

	/**
	 * Returns true if at least one entry is checked. An empty state returns false.
	 */
	public static boolean isChecked() {
		for (int i = 0, l = state.size(); i < l; i++) {
			if (state.valueAt(i)) {
				return true;
			}
		}
		return false;
	}
}
