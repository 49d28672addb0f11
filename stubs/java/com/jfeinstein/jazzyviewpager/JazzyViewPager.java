// Stands in for JazzyViewPager (com.jfeinstein.jazzyviewpager): a ViewPager whose transition effect is a page transformer.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Accordion, CubeOut
	}

	private HashMap<Integer, Object> mObjs = new HashMap<Integer, Object>();

	/**
	 * Reads no style attributes, unlike the library, which takes the effect, fading and outline
	 * from them.
	 */
	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Effects run as a PageTransformer, unlike the library, which moves pages itself in
	 * onPageScrolled.
	 */
	public void setTransitionEffect(TransitionEffect effect) {
		switch (effect) {
		case Accordion:
			setPageTransformer(false, new AccordionTransformer());
			break;
		case CubeOut:
			setPageTransformer(false, new CubeOutTransformer());
			break;
		}
	}

	public void setObjectForPosition(Object obj, int position) {
		mObjs.put(Integer.valueOf(position), obj);
	}

	public View findViewFromObject(int position) {
		Object o = mObjs.get(Integer.valueOf(position));
		PagerAdapter adapter = getAdapter();
		if (o == null || adapter == null) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (adapter.isViewFromObject(v, o)) {
				return v;
			}
		}
		return null;
	}

	private static class AccordionTransformer implements PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			if (position <= -1 || position >= 1) {
				page.setScaleX(1f);
				return;
			}
			page.setPivotX(position < 0 ? 0 : page.getWidth());
			page.setScaleX(position < 0 ? 1f + position : 1f - position);
		}
	}

	private static class CubeOutTransformer implements PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			if (position <= -1 || position >= 1) {
				page.setRotationY(0f);
				return;
			}
			page.setPivotX(position < 0 ? page.getWidth() : 0f);
			page.setPivotY(page.getHeight() * 0.5f);
			page.setRotationY(90f * position);
		}
	}
}
