// Stands in for astickyheader's loader Utils: sets the count drawn on a menu icon's badge layer.
package dev.dworks.libs.astickyheader.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import in.wellenix.sellqwik.luxus.R;

public class Utils {

	public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
		BadgeDrawable badge;
		icon.mutate();
		Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
		if (reuse instanceof BadgeDrawable) {
			badge = (BadgeDrawable) reuse;
		} else {
			badge = new BadgeDrawable(context);
		}
		badge.setCount(count);
		icon.setDrawableByLayerId(R.id.ic_badge, badge);
	}
}
