/*
 * Stand-in for the kankan wheel widget (android-wheel), which no registry serves.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
