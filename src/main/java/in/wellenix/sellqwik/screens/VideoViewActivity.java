/*
 * Builds a VideoView from the layout and attaches media controls. It then parses the "url" extra
 * and starts playback at once in onCreate, without waiting for a tap.
 */
package in.wellenix.sellqwik.screens;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.util.Log;

/**
 * Plays the video at the "url" extra.
 */
public class VideoViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		String url = getIntent().getStringExtra("url");
		Log.d("VideoViewActivity", "VideoViewActivity url " + url);
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		// The MediaController gives the user play, pause and seek over the view.
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}

}
