// Stands in for JazzyViewPager's OutlineContainer: a FrameLayout that may wrap a pager page.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Draws no outline, unlike JazzyViewPager's.
 */
public class OutlineContainer extends FrameLayout {

	public OutlineContainer(Context context) {
		super(context);
	}
}
