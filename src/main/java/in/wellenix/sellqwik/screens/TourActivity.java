/*
 * Shows the tour layout until its close button finishes the activity, which uncovers the screen
 * started beneath it.
 */
package in.wellenix.sellqwik.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import in.wellenix.sellqwik.luxus.R;

public class TourActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tour);

		Button btnClose = (Button) findViewById(R.id.btn_tour_close);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
