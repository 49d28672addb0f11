// Stands in for the badge drawable used with astickyheader's loader Utils.setBadgeCount: a red circle with the count, drawn at the top right of its bounds.
package dev.dworks.libs.astickyheader.loader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class BadgeDrawable extends Drawable {

	private Paint badgePaint;
	private Paint textPaint;
	private Rect textRect = new Rect();
	private String count = "";
	private boolean willDraw;

	public BadgeDrawable(Context context) {
		float textSize = 10 * context.getResources().getDisplayMetrics().scaledDensity;
		badgePaint = new Paint();
		badgePaint.setColor(Color.RED);
		badgePaint.setAntiAlias(true);
		badgePaint.setStyle(Paint.Style.FILL);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setCount(int count) {
		this.count = Integer.toString(count);
		willDraw = count > 0;
		invalidateSelf();
	}

	public String getCount() {
		return count;
	}

	@Override
	public void draw(Canvas canvas) {
		if (!willDraw) {
			return;
		}
		Rect bounds = getBounds();
		float width = bounds.right - bounds.left;
		float height = bounds.bottom - bounds.top;
		float radius = ((Math.max(width, height) / 2)) / 2;
		float centerX = bounds.right - radius;
		float centerY = bounds.top + radius;
		canvas.drawCircle(centerX, centerY, radius, badgePaint);
		textPaint.getTextBounds(count, 0, count.length(), textRect);
		float textHeight = textRect.bottom - textRect.top;
		canvas.drawText(count, centerX, centerY + textHeight / 2f, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
