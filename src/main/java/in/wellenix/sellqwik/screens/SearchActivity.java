/*
 * Shows the search layout and, when the launching intent carries an "app_data" bundle, reads its
 * "hello" string; the options menu is left to the base Activity.
 */
package in.wellenix.sellqwik.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import in.wellenix.sellqwik.luxus.R;

public class SearchActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		
		Bundle appData = getIntent().getBundleExtra("app_data");
		if (null != appData) {
			appData.getString("hello");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		return super.onCreateOptionsMenu(menu);
	}

	public void onSearch(View V) {
		
	}
}
