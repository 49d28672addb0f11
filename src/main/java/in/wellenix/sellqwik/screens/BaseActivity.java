/*
 * Base screen for the app's activities: okClicked finishes the screen, and isDialogDisplayed is
 * one static flag shared by every screen, set while an alert is showing.
 */
package in.wellenix.sellqwik.screens;

import android.support.v7.app.AppCompatActivity;

import in.wellenix.sellqwik.DTO.CategoryItem;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

	public static boolean isDialogDisplayed = false;

	ArrayList<CategoryItem> categories;

	public void okClicked() {
		finish();
	}
}
