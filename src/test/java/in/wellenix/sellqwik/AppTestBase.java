/*
 * Base for Robolectric tests. Each test class gets its own StoreServer, started from the catalog
 * properties before the class and stopped after it. startApp and start run SplashScreen and return
 * the screen it opens. Because the splash's AsyncTask runs on a real thread, they first drive the
 * main looper through waitFor. next and names read back started screens and product lists for
 * assertions in subclasses.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.screens.SplashScreen;
import in.wellenix.sellqwik.screens.TourActivity;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.server.StoreServer;

/**
 * Runs each test class against its own stand-in store server on port 80 (shop.example points at this
 * machine through stubs/hosts), and waits for the app's background work as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StoreServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StoreServer.start(80, Paths.get("stubs/catalog.properties"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs the launcher and gives the screen it opens, past the tour. */
	protected static Intent startApp() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(SplashScreen.class).setup();
		// The start only happens once the task's onPostExecute has run on the main looper, so the
		// looper is idled until some start is recorded.
		waitFor(() -> app.peekNextStartedActivity() != null);
		// The most recent start comes back first. The splash starts the tour after its next
		// screen, so a tour intent is dropped and the start before it is returned.
		Intent next = app.getNextStartedActivity();
		if (next.getComponent().getClassName().equals(TourActivity.class.getName()))
			next = app.getNextStartedActivity();
		return next;
	}

	/** Runs the launcher logged in and gives the home screen it opens, past the tour. */
	protected static Intent start() {
		// With the login pref true, startNextActivity skips LoginActivity even when login is
		// enabled.
		Wellenix.getInstance().getPrefs().setIsLogin(true);
		return startApp();
	}

	/** The names of a list of products. */
	protected static List<String> names(Object items) {
		List<String> names = new ArrayList<String>();
		// Any item that is not a ProductItem, or an argument that is not a List, throws
		// ClassCastException and fails the test.
		for (Object item : (List<?>) items)
			names.add(((ProductItem) item).name);
		return names;
	}

	/** The screen started last, which must be the given one. */
	protected static Intent next(Class<?> screen) {
		// Takes the most recent start and fails unless it opens the given class; the intent is
		// returned for buildActivity.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Runs the main looper until the condition holds: AsyncTasks work on real threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// Each pass idles the main looper, tests the condition, then sleeps 20 ms; after 20 s the
		// test fails. Example: a condition met on the third pass returns after about 40 ms of
		// sleep.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not reached");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// BooleanSupplier loops cannot throw checked exceptions, so an interrupt is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}
}
