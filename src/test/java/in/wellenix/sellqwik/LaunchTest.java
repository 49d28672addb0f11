/*
 * Robolectric tests of app start. The launcher's splash screen logs in to the stub store server,
 * stores the category tree and shows the tour for a new version. It then opens the login screen
 * or, once logged in, the home screen that Constant.HOME_SCREEN picks. The server's session
 * travels in the session extra and is reused until Constant.SESSION_EXPIRY has passed since the
 * last login. Failures keep the splash open with an error dialog whose title tells a server fault,
 * an unreachable server and no network apart.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.HomeActivity;
import in.wellenix.sellqwik.screens.HomeActivityCircle;
import in.wellenix.sellqwik.screens.HomeActivityList;
import in.wellenix.sellqwik.screens.LoginActivity;
import in.wellenix.sellqwik.screens.SplashScreen;
import in.wellenix.sellqwik.screens.TourActivity;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.StoreServer;

public class LaunchTest extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void launcherLogsInStoresTreeAndOpensLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The splash class is taken from the package's launcher intent and loaded by name, so the
		// test follows the manifest rather than naming the screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(launch);
		Class<? extends Activity> splash = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Robolectric.buildActivity(splash, launch).setup();
		ShadowApplication shadowApp = shadowOf(app);
		waitFor(() -> shadowApp.peekNextStartedActivity() != null);
		// The tour comes on top of the first screen of a new version.
		assertEquals(TourActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		// The tour was started first; the next started activity is the login screen, given the
		// first session the server opened.
		Intent next = shadowApp.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(server.sessions().get(0), next.getStringExtra("session"));
		// The whole tree is stored, each category under its parent.
		Cursor c = app.getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_NAME + "=?",
				new String[] { "Dresses" }, null);
		// Dresses is stored with id 10 under parent 9, Women, and the tree holds 12 categories in
		// all.
		assertTrue(c.moveToFirst());
		assertEquals("10", c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID)));
		assertEquals("9", c.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID)));
		assertEquals(12, app.getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void loggedInStartOpensTheHomeScreenSettingPicks() {
		// Marking the user as logged in makes start-up skip the login screen.
		Wellenix.getInstance().getPrefs().setIsLogin(true);
		Intent home = startApp();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Wellenix.getInstance().getSessionId(), home.getStringExtra("session"));
		int shipped = Constant.HOME_SCREEN;
		try {
			// HOME_SCREEN 0 leads to the list screen and 2 to the circle screen. The shipped value
			// is restored since the field is static.
			Constant.HOME_SCREEN = 0;
			assertEquals(HomeActivityList.class.getName(), startApp().getComponent().getClassName());
			Constant.HOME_SCREEN = 2;
			assertEquals(HomeActivityCircle.class.getName(), startApp().getComponent().getClassName());
		} finally {
			Constant.HOME_SCREEN = shipped;
		}
	}

	@Test
	public void sessionIsReusedWithinExpiryAndRenewedAfter() {
		Wellenix w = Wellenix.getInstance();
		// The first start opens a session, and the count is taken after it.
		String first = startApp().getStringExtra("session");
		int open = server.sessions().size();
		// Now minus SESSION_EXPIRY plus 60000 ms puts the last login one minute inside expiry, so
		// the same session is passed on and the server opens none.
		w.setLastLogin(System.currentTimeMillis() - Constant.SESSION_EXPIRY + 60000);
		assertEquals(first, startApp().getStringExtra("session"));
		assertEquals(open, server.sessions().size());
		// One minute past expiry, start-up opens a new session, passes it on and stores it in the
		// singleton.
		w.setLastLogin(System.currentTimeMillis() - Constant.SESSION_EXPIRY - 60000);
		String renewed = startApp().getStringExtra("session");
		assertNotEquals(first, renewed);
		assertTrue(server.sessions().contains(renewed));
		assertEquals(renewed, w.getSessionId());
	}

	@Test
	public void serverFaultShowsTheErrorAndTheSplashStays() throws Exception {
		// A temporary copy of the stub catalogue with api.apikey changed. The other server started
		// from it answers with a fault, which the splash shows as error_in_server.
		Path data = Files.createTempFile("catalog", ".properties");
		Files.write(data, Files.readAllLines(Paths.get("stubs/catalog.properties")).stream()
				.map(l -> l.startsWith("api.apikey=") ? "api.apikey=another" : l).collect(Collectors.toList()));
		// The shared server is stopped so the other one can take port 80. The finally block always
		// restarts the shared one and deletes the copy, so later tests see the normal catalogue.
		server.stop();
		try {
			StoreServer other = StoreServer.start(80, data);
			try {
				assertStaysWithError(R.string.error_in_server);
			} finally {
				other.stop();
			}
			// With no server on port 80 at all, the error is unknown_error.
			assertStaysWithError(R.string.unknown_error);
		} finally {
			server = StoreServer.start(80, Paths.get("stubs/catalog.properties"));
			Files.delete(data);
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// All networks are then marked disconnected, which gives no_internet.
		for (NetworkInfo info : cm.getAllNetworkInfo())
			shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		assertStaysWithError(R.string.no_internet);
	}

	/**
	 * Starts a new splash and waits for an alert dialog that is neither the one shown before nor a
	 * progress dialog. It then checks the dialog's title, that the dialog is showing, that the
	 * splash stays open and that no screen was started.
	 */
	private void assertStaysWithError(int message) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(message), shadowOf(error).getTitle().toString());
		assertTrue(error.isShowing());
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
