/*
 * A list of pending intents is drained each round: each one is built into an activity, the main
 * looper is idled, and its view tree is printed. Next, the latest dialog is printed if it is new
 * and showing, and the activities started meanwhile are collected for the next round. The quiet
 * deadline moves five seconds ahead of each screen built, so the loop ends five seconds after the
 * last new screen or at sixty seconds, and the server is stopped either way.
 */
package in.wellenix.sellqwik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StoreServer;

/**
 * The app's start, with Robolectric as its host: starts the stand-in store server on the data file
 * -Dcatalog names (stubs/catalog.properties by default), then the launcher activity, and does the host's
 * part only: each activity the app opens is started in turn, and each screen and dialog it reaches is
 * printed with its visible text. Not a test (surefire skips it unless asked for): see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		// Port 80 must be free for the server to start.
		StoreServer server = StoreServer.start(80, Paths.get(System.getProperty("catalog", "stubs/catalog.properties")));
		try {
			Application app = RuntimeEnvironment.getApplication();
			List<Intent> pending = new ArrayList<Intent>();
			pending.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			Dialog shown = null;
			long quiet = System.currentTimeMillis() + 5000, end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < quiet && System.currentTimeMillis() < end) {
				for (Intent intent : pending) {
					Activity screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
					shadowOf(Looper.getMainLooper()).idle();
					System.out.println("== screen " + screen.getClass().getSimpleName());
					print(screen.getWindow().getDecorView());
					quiet = System.currentTimeMillis() + 5000;
				}
				pending.clear();
				Dialog dialog = ShadowDialog.getLatestDialog();
				// shown keeps the last printed dialog, so the same one is not printed again every
				// 50 ms round.
				if (dialog != null && dialog != shown && dialog.isShowing()) {
					shown = dialog;
					System.out.println("== dialog");
					print(dialog.getWindow().getDecorView());
				}
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				// Every start recorded since the last round is drained, so none is missed when one
				// screen opens several.
				for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;)
					pending.add(next);
				Collections.reverse(pending);
			}
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	/**
	 * Walks the tree depth-first, skipping any view not shown along with its children, and prints
	 * the text of every TextView subclass, buttons and fields included.
	 */
	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
