package nl.valratia.android.nscr.cit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import java.util.Hashtable;

/**
 * A class for retrieving the call and SMS log.
 */
public class GetCallLog {

	/**
	 * Get the call log since the begin of the day.
	 * 
	 * @return a {@code Hashtable} with all call statuses (key: call type,
	 *         value: number of calls). This Hashtable will always have as keys 1
	 *         (incoming), 2 (outgoing) and 3 (missed).
	 */
	public Hashtable<Integer, Integer> getSyncPhonelog(Context context) {
		final String[] projection = new String[] { CallLog.Calls.DATE,
				CallLog.Calls.TYPE };
		// Calls.DATE is in epoch milliseconds, so getBeginOfDate must use the same unit.
		final String selection = CallLog.Calls.DATE + ">="
				+ Settings.getBeginOfDate();
		final Cursor calllog = context.getContentResolver().query(
				CallLog.Calls.CONTENT_URI, projection, selection, null, null);
		final Hashtable<Integer, Integer> calls = new Hashtable<Integer, Integer>();

		// The three call types are seeded with 0 so they exist even with no calls. Other TYPE
		// values are skipped by the containsKey check.
		calls.put(CallLog.Calls.INCOMING_TYPE, 0);
		calls.put(CallLog.Calls.OUTGOING_TYPE, 0);
		calls.put(CallLog.Calls.MISSED_TYPE, 0);

		while (calllog.moveToNext()) {
			final Integer type = calllog.getInt(calllog
					.getColumnIndex(CallLog.Calls.TYPE));
			if (calls.containsKey(type))
				calls.put(type, calls.get(type) + 1);
		}
		calllog.close();

		return calls;
	}

	/**
	 * Get the SMS log since the begin of the day.
	 * 
	 * @return a {@code Hashtable} with the incoming and outgoing SMS counts
	 *         (keys 1 (incoming) and 2 (outgoing), values: count). This
	 *         Hashtable will always have these keys.
	 */
	public Hashtable<Integer, Integer> getSyncSMSlog(Context context) {
		String[] projection = new String[] { "_id", "thread_id", "person",
				"date" };
		// The SMS date column is also compared in epoch milliseconds.
		String selection = "date>=" + Settings.getBeginOfDate();
		Hashtable<Integer, Integer> sms = new Hashtable<Integer, Integer>();
		sms.put(1, 0);
		sms.put(2, 0);

		Cursor calllog = context.getContentResolver().query(
				Uri.parse("content://sms/inbox/"), projection, selection, null,
				null);
		// Only the row count is used; the projected columns are never read.
		sms.put(1, calllog.getCount());
		calllog.close();

		calllog = context.getContentResolver().query(
				Uri.parse("content://sms/sent/"), projection, selection, null,
				null);
		sms.put(2, calllog.getCount());

		calllog.close();

		return sms;
	}

}
