/*
 * Stand-in for the kankan wheel widget (android-wheel), which no registry serves. A platform
 * ListView does the work: it shows the adapter's items, keeps the current item checked and calls
 * the clicking, changing and scrolling listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends ListView {
	private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final ArrayList<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final ArrayList<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private int currentItem = 0;
	private int visibleItems = 5;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChoiceMode(CHOICE_MODE_SINGLE);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for (OnWheelClickedListener listener : clickingListeners)
					listener.onItemClicked(WheelView.this, position);
			}
		});
		setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean scrolling = false;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				boolean nowScrolling = scrollState != SCROLL_STATE_IDLE;
				if (nowScrolling != scrolling) {
					scrolling = nowScrolling;
					for (OnWheelScrollListener listener : scrollingListeners) {
						if (scrolling)
							listener.onScrollingStarted(WheelView.this);
						else
							listener.onScrollingFinished(WheelView.this);
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		setAdapter(adapter);
		setItemChecked(currentItem, true);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index, boolean animated) {
		int old = currentItem;
		currentItem = index;
		setItemChecked(index, true);
		if (animated)
			smoothScrollToPosition(index);
		else
			setSelection(index);
		if (old != index)
			for (OnWheelChangedListener listener : changingListeners)
				listener.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	/**
	 * The wheel is as high as its visible items.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getChildCount() > 0) {
			int height = getChildAt(0).getMeasuredHeight() * Math.min(visibleItems, getCount());
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}
}
