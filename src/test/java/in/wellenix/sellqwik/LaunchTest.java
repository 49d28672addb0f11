package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import in.wellenix.sellqwik.screens.LoginActivity;
import in.wellenix.sellqwik.screens.TourActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class LaunchTest extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void launcherLogsInStoresTreeAndOpensLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(launch);
		Class<? extends Activity> splash = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Robolectric.buildActivity(splash, launch).setup();
		ShadowApplication shadowApp = shadowOf(app);
		waitFor(() -> shadowApp.peekNextStartedActivity() != null);
		// The tour comes on top of the first screen of a new version.
		assertEquals(TourActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		Intent next = shadowApp.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(server.sessions().get(0), next.getStringExtra("session"));
	}
}
