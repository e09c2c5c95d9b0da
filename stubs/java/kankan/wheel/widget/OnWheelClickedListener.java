/*
 * Stand-in for the kankan wheel widget (android-wheel), which no registry serves.
 */
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
