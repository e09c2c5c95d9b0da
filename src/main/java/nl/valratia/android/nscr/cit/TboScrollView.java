/*
 * A ScrollView whose only change is the solid color it reports; the three constructors pass
 * straight through, so the view can be built from code or inflated from layouts with or without a
 * style.
 */
package nl.valratia.android.nscr.cit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class TboScrollView extends ScrollView {

	public TboScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TboScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TboScrollView(Context context) {
		super(context);
	}

	/**
	 * Makes the fading edge shadow black.
	 */
	@Override
	public int getSolidColor() {
		return getResources().getColor(android.R.color.black);
	}
}
