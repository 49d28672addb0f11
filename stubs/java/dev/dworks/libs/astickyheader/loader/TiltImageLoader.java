// Stands in for astickyheader's loader TiltImageLoader: an ImageLoader that shows the picture slightly tilted.
package dev.dworks.libs.astickyheader.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

public class TiltImageLoader extends ImageLoader {

	private static final float TILT_DEGREES = -6f;

	public TiltImageLoader(Context context) {
		super(context);
	}

	@Override
	protected Bitmap prepare(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(TILT_DEGREES);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
