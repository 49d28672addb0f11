/*
 * Exercises the app's GCM handling with no real push service. deliver sends a broadcast in GCM's
 * format to the app's own receiver and then runs the GCMIntentService that receiver starts,
 * waiting until it stops itself. Results are read from the notification table, the posted
 * notifications, the DISPLAY_MESSAGE_ACTION broadcasts, the prefs' registration id and
 * server.registrations(). Each test starts with the login flag set, and lastNotification cancels
 * what it reads, so every check sees only the newest notification.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.google.android.gcm.GCMRegistrar;

import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.gcm.CommonUtilities;
import in.wellenix.sellqwik.luxus.GCMIntentService;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.NotificationTextActivity;
import in.wellenix.sellqwik.screens.ProductDetailsActivityWithPager;
import in.wellenix.sellqwik.screens.SplashScreen;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class PushTest extends AppTestBase {

	private Application app;

	@Before
	public void logIn() {
		app = RuntimeEnvironment.getApplication();
		Wellenix.getInstance().getPrefs().setIsLogin(true);
	}

	/** Broadcasts what the push service would send to the app, and runs the service its receiver starts. */
	private Intent deliver(Intent broadcast) {
		// Setting the package limits delivery to this app's receivers.
		broadcast.setPackage(app.getPackageName());
		app.sendBroadcast(broadcast);
		return runStartedService();
	}

	private Intent runStartedService() {
		// Idling delivers any pending broadcast, so its receiver has started the service before
		// that start is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// IntentService handles the intent on its worker thread and calls stopSelf when done, so
		// the test waits for that stop rather than returning after startCommand.
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		// The start intent is returned so that callers can read its extras, such as
		// registration_id.
		return started;
	}

	private Intent message(String text) {
		// A null text is allowed, as the deleted-messages case uses.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", text);
	}

	/** Checks the one notification posted since the last call, and gives its content intent. */
	private Intent lastNotification(String text) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// There must be exactly one notification; cancelAll then clears it, so the next call
		// counts only new ones.
		List<Notification> all = shadowOf(manager).getAllNotifications();
		assertEquals(1, all.size());
		manager.cancelAll();
		Notification n = all.get(0);
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content PendingIntent's saved intent is what tapping the notification would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private boolean displayed(String text) {
		// All broadcasts since the test began are scanned, so a message counts even if later ones
		// followed it.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(i.getAction()) && text.equals(i.getStringExtra(CommonUtilities.EXTRA_MESSAGE)))
				return true;
		return false;
	}

	@Test
	public void startRegistersOnceServerHoldsIdAndUnregisterDropsIt() {
		Robolectric.buildActivity(SplashScreen.class).setup();
		// Starting the splash screen registers the device, and the id carried by the start intent
		// must be the same on the server and in prefs.
		String regId = runStartedService().getStringExtra("registration_id");
		assertTrue(server.registrations().contains(regId));
		assertEquals(regId, Wellenix.getInstance().getRegId());
		assertTrue(displayed("Device registered for notifications."));
		// The splash screen moves on to its next screen; that start is cleared, so the second
		// launch is checked on its own.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		shadowOf(app).clearNextStartedActivities();

		Robolectric.buildActivity(SplashScreen.class).setup();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Once a registration id is stored, a second start does not start the service again.
		assertNull(shadowOf(app).getNextStartedService());

		// Unregistering starts the service once more, and the result clears the id on the server
		// and in prefs.
		GCMRegistrar.unregister(app);
		runStartedService();
		assertFalse(server.registrations().contains(regId));
		assertNull(Wellenix.getInstance().getRegId());
	}

	@Test
	public void deliveredMessageIsStoredUnreadAndNotified() throws Exception {
		// The stored time has only second precision, so before is cut to whole seconds; at
		// 12:00:05.700 it becomes 12:00:05.000, and a stored 12:00:05 still passes.
		long before = System.currentTimeMillis() / 1000 * 1000;
		deliver(message("Store opens at 9 tomorrow"));
		long after = System.currentTimeMillis();

		Cursor c = app.getContentResolver().query(Constant.NOTIFICATION_CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Store opens at 9 tomorrow", c.getString(c.getColumnIndex(NotificationItem.KEY_TYPE_MSG)));
		assertEquals(0, c.getInt(c.getColumnIndex(NotificationItem.KEY_ISREAD_NOTIFY)));
		// hh with a is a 12-hour clock, so the stored text must carry AM or PM.
		long time = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a").parse(c.getString(c.getColumnIndex(NotificationItem.KEY_TIME))).getTime();
		assertTrue(time >= before && time <= after);

		Intent open = lastNotification("Store opens at 9 tomorrow");
		assertEquals(NotificationTextActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Store opens at 9 tomorrow", open.getStringExtra("message"));
	}

	@Test
	public void messageKindsOpenLinkOrProduct() {
		deliver(message("New catalogue http://shop.example/catalogue.pdf"));
		// The notification text is the message cut before the URL, trailing space included, and
		// tapping it views the URL.
		Intent link = lastNotification("New catalogue ");
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://shop.example/catalogue.pdf"), link.getData());
		// "http" comes first: a link with a fragment is still a link.
		deliver(message("Offer http://shop.example/offer#id=103"));
		// Even with "#id=" in it, the message is treated as a link, and the whole URL, fragment
		// included, becomes the data.
		assertEquals(Uri.parse("http://shop.example/offer#id=103"), lastNotification("Offer ").getData());

		// Two products are stored in category 8 at positions 2 and 3, so product 103 should be the
		// second page.
		for (String[] p : new String[][] { { "102", "Slim Chinos", "2" }, { "103", "Linen Kurta", "3" } }) {
			ContentValues v = new ContentValues();
			v.put(ProductItem.KEY_PRODUCT_ID, p[0]);
			v.put(ProductItem.KEY_CATID, "8");
			v.put(ProductItem.KEY_NAME, p[1]);
			v.put(ProductItem.KEY_POSITION, p[2]);
			v.put(ProductItem.KEY_TYPE, "simple");
			v.put(ProductItem.KEY_QTY, "5");
			app.getContentResolver().insert(Constant.PRODUCT_CONTENT_URI, v);
		}
		deliver(message("Kurta sale #product=103"));
		Intent product = lastNotification("Kurta sale ");
		assertEquals(ProductDetailsActivityWithPager.class.getName(), product.getComponent().getClassName());
		assertEquals("103", product.getStringExtra("productId"));
		assertEquals("Linen Kurta", ((ProductItem) product.getSerializableExtra("item")).name);
		// The pager built from the notification holds the category's two products and opens on
		// 103, at index 1.
		ProductDetailsActivityWithPager pager = Robolectric.buildActivity(ProductDetailsActivityWithPager.class, product).setup().get();
		ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
	}

	@Test
	public void deletedMessagesAndErrorCallbacks() {
		// A deleted-messages message is routed to onDeletedMessages with a total of 3; it is
		// notified but not stored as a notification row.
		deliver(message(null).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		Intent open = lastNotification("The server deleted 3 pending messages.");
		assertEquals("The server deleted 3 pending messages.", open.getStringExtra("message"));
		assertEquals(0, app.getContentResolver().query(Constant.NOTIFICATION_CONTENT_URI, null, null, null, null).getCount());

		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		// A non-recoverable registration error is only displayed, and no further service start
		// follows.
		deliver(new Intent(registration).putExtra("error", "ACCOUNT_MISSING"));
		assertTrue(displayed("Notification error: ACCOUNT_MISSING"));
		assertNull(shadowOf(app).getNextStartedService());

		// A recoverable error is retried: the push service is asked again and its answer registers the device.
		deliver(new Intent(registration).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// SERVICE_NOT_AVAILABLE leads to a new register call, whose answer starts the service
		// again; that run stores the id.
		assertTrue(displayed("Notification error, retrying: SERVICE_NOT_AVAILABLE"));
		String regId = runStartedService().getStringExtra("registration_id");
		assertTrue(server.registrations().contains(regId));
		assertEquals(regId, Wellenix.getInstance().getRegId());
	}
}
