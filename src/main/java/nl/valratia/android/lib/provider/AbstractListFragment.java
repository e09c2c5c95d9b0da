/*
 * Lists a provider's rows through a SimpleCursorAdapter fed by a CursorLoader. onCreate builds the
 * adapter without a cursor and starts loader 0; onCreateLoader then asks the subclass's GetJson
 * for the URI, projection and sort order, and onLoadFinished swaps the loaded cursor in.
 * Subclasses supply the column-to-view mapping and the binder, and may set layout before onCreate
 * runs.
 */
package nl.valratia.android.lib.provider;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class AbstractListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private SimpleCursorAdapter adapter;
	protected Integer layout;

	protected abstract GetJson GetJson();

	protected abstract String[] getDatacolumns();

	protected abstract int[] getViewColumns();

	protected abstract SimpleCursorAdapter.ViewBinder getViewBinder();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A subclass that sets layout before calling super.onCreate keeps its own layout;
		// otherwise the built-in two-line layout is used.
		if (layout == null) {
			layout = android.R.layout.simple_list_item_2;
		}
		// Lets fill the list from the provider
		adapter = new SimpleCursorAdapter(getActivity().getApplicationContext(),
				layout, null, getDatacolumns(), getViewColumns(), CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// The binder decides per view how each cursor column is shown.
		adapter.setViewBinder(getViewBinder());
		setListAdapter(adapter);
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Create a new Loader when needed

		Uri baseUri;

		baseUri = GetJson().getContentUri();

		String selection = getSelection();

		// Selection arguments are always null, so getSelection must return a complete clause or
		// null for all rows.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), baseUri,
				GetJson().getProjection(), selection, null, GetJson()
						.getSortOrder());
		// After a content change the cursor is reloaded at most once every 2000 ms.
		cursorLoader.setUpdateThrottle(2000);
		return cursorLoader;
	}
	public String getSelection()
	{
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		ListView listView = getListView();
		// layout is unboxed here, so resource ids are compared by value.
		if (layout == android.R.layout.simple_list_item_multiple_choice) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}

		listView.setVerticalFadingEdgeEnabled(true);
		listView.setVisibility(View.VISIBLE);
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's reference to the old cursor before the loader closes it.
		adapter.swapCursor(null);
	}
	public void reload() {
		// Restarts the same loader id 0 that onCreate initialised, and only while the fragment is
		// added.
		if (isAdded()) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

}
