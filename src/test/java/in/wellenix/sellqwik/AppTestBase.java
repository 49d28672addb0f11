package in.wellenix.sellqwik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	/** Runs the main looper until the condition holds: AsyncTasks work on real threads. */
	protected static void waitFor(BooleanSupplier condition) {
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
				throw new RuntimeException(e);
			}
		}
	}
}
