/*
 * Shows a single image in a zoomable PhotoView. The ImageLoader loads it from the URL in the
 * launching intent's "url" extra as soon as the activity is created.
 */
package in.wellenix.sellqwik.screens;

import android.app.Activity;
import android.os.Bundle;

import dev.dworks.libs.astickyheader.loader.ImageLoader;

import in.wellenix.sellqwik.luxus.R;

import uk.co.senab.photoview.PhotoView;

public class TranparentActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tranparentactivity);

		String url =getIntent().getStringExtra("url");
		PhotoView photoview = (PhotoView) findViewById(R.id.img);
		ImageLoader imageLoader= new ImageLoader(this);
		imageLoader.DisplayImage(url, photoview);
	}
	
}
