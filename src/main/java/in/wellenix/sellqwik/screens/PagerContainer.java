/*
 * getViewPager returns null until onFinishInflate has run, and the first child must be a ViewPager
 * or the cast there throws.
 */
package in.wellenix.sellqwik.screens;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout around the ViewPager given as its first child.
 */
public class PagerContainer extends FrameLayout {

	private ViewPager mPager;

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mPager = (ViewPager) getChildAt(0);
	}

	public ViewPager getViewPager() {
		return mPager;
	}
}
