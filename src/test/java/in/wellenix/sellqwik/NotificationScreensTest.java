/*
 * Drives the notification screens under Robolectric: the list opened from several screens' menus,
 * the single-message text screen, the unread badges on toolbar icons, the static counts in
 * Wellenix, and messages received while logged out. Messages are written straight into the
 * notification provider with store, the screens are then driven, and unread re-queries the
 * provider to see which rows a screen marked read. Wellenix.count, favcount and notifycount are
 * static and are changed by the screens, so keepCounts snapshots them before each test and
 * restoreCounts writes them back after it. Tests that change Constant.HOME_SCREEN put it back in a
 * finally block.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import dev.dworks.libs.astickyheader.loader.BadgeDrawable;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.luxus.GCMIntentService;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.HomeActivity;
import in.wellenix.sellqwik.screens.HomeActivityCircle;
import in.wellenix.sellqwik.screens.HomeActivityList;
import in.wellenix.sellqwik.screens.NotificationDetailActivity;
import in.wellenix.sellqwik.screens.NotificationTextActivity;
import in.wellenix.sellqwik.screens.utils.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class NotificationScreensTest extends AppTestBase {

	private Application app;
	/**
	 * Holds the cart, favourite and notification counts in that order; restoreCounts reads indices
	 * 0, 1 and 2 in the same order.
	 */
	private int[] counts;

	@Before
	public void keepCounts() {
		app = RuntimeEnvironment.getApplication();
		counts = new int[] { Wellenix.count, Wellenix.favcount, Wellenix.notifycount };
	}

	@After
	public void restoreCounts() {
		Wellenix.count = counts[0];
		Wellenix.favcount = counts[1];
		Wellenix.notifycount = counts[2];
	}

	/**
	 * The read argument is 0 for unread and 1 for read, matching the "0" that unread filters on.
	 * The time is stored as text, and the list's ordering by it is what the first test checks.
	 */
	private void store(String message, String time, int read) {
		ContentValues v = new ContentValues();
		v.put(NotificationItem.KEY_TYPE_MSG, message);
		v.put(NotificationItem.KEY_ISREAD_NOTIFY, read);
		v.put(NotificationItem.KEY_TIME, time);
		app.getContentResolver().insert(Constant.NOTIFICATION_CONTENT_URI, v);
	}

	/**
	 * Counts rows whose read flag is "0". It returns 0 once a screen has marked every message
	 * read.
	 */
	private int unread() {
		return app.getContentResolver().query(Constant.NOTIFICATION_CONTENT_URI, null,
				NotificationItem.KEY_ISREAD_NOTIFY + "=?", new String[] { "0" }, null).getCount();
	}

	/**
	 * Writes a one-column row. It gives the cart and favourite providers rows to count for the
	 * badges and for updateCounts.
	 */
	private void insert(Uri uri, String column, String value) {
		ContentValues v = new ContentValues();
		v.put(column, value);
		app.getContentResolver().insert(uri, v);
	}

	/** Opens the notifications list from the home list's menu. */
	private NotificationDetailActivity openList() {
		// The menu starts the list as an intent. The test checks that intent's target and then
		// builds the activity from that same intent, so any extras the menu sets reach the screen.
		HomeActivityList home = Robolectric.buildActivity(HomeActivityList.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.action_notifications);
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationDetailActivity.class.getName(), list.getComponent().getClassName());
		return Robolectric.buildActivity(NotificationDetailActivity.class, list).setup().get();
	}

	private void tap(NotificationDetailActivity screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.product_details);
		// getView with a null convert view builds a fresh row rather than the one on screen.
		// Clicking it runs the row's own click listener, as a user tap would.
		list.getAdapter().getView(row, null, list).performClick();
	}

	@Test
	public void menuListsMessagesNewestFirstMarksThemReadAndTapReopens() {
		HomeActivityList home = Robolectric.buildActivity(HomeActivityList.class).setup().get();
		// With no stored messages, the menu only shows a toast and starts no activity.
		shadowOf(home).clickMenuItem(R.id.action_notifications);
		assertEquals("No notification found.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		Wellenix.getInstance().getPrefs().setIsLogin(true);
		// The messages are inserted out of time order: 10:00, 11:30, then 10:05, and only the
		// third is already read.
		store("Kurta sale #product=103", "05-03-2026 10:00:00 AM", 0);
		store("Store opens at 9", "05-03-2026 11:30:00 AM", 0);
		store("New catalogue http://shop.example/catalogue.pdf", "05-03-2026 10:05:00 AM", 1);
		// These three screens must each open the list from the same menu id. Building them can
		// start activities of their own, so those intents are cleared first and next only sees the
		// menu's.
		Activity[] screens = { Robolectric.buildActivity(HomeActivity.class).setup().get(), OrderTest.openList(),
				ProductPagerTest.openPager("4", "New Products", 0) };
		shadowOf(app).clearNextStartedActivities();
		for (Activity from : screens) {
			shadowOf(from).clickMenuItem(R.id.action_notifications);
			next(NotificationDetailActivity.class);
		}
		NotificationDetailActivity screen = openList();
		assertEquals("Notifications", ((TextView) screen.findViewById(R.id.txt_brand_name)).getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.product_details);
		// Newest first: 11:30, then 10:05, then 10:00. As the expected texts show, each row
		// displays the message with its link or product marker removed.
		String[][] rows = { { "Store opens at 9", "05-03-2026 11:30:00 AM" }, { "New catalogue ", "05-03-2026 10:05:00 AM" },
				{ "Kurta sale ", "05-03-2026 10:00:00 AM" } };
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.text1)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.text2)).getText().toString());
		}
		// Opening the list marks every stored message read, so no row keeps flag 0.
		assertEquals(0, unread());

		// Row 1 carries a link, so tapping it starts ACTION_VIEW on that link. Row 0 is plain
		// text, so it opens the text screen with the message in the "message" extra.
		tap(screen, 1);
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://shop.example/catalogue.pdf"), link.getData());
		tap(screen, 0);
		Intent text = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationTextActivity.class.getName(), text.getComponent().getClassName());
		assertEquals("Store opens at 9", text.getStringExtra("message"));
	}

	@Test
	public void textScreenShowsMessageAndOkOpensHome() {
		// The loop below overwrites HOME_SCREEN. The original is restored in finally, even when an
		// assertion fails.
		int homeScreen = Constant.HOME_SCREEN;
		try {
			Wellenix.getInstance().getPrefs().setIsLogin(true);
			store("Store opens at 9", "05-03-2026 11:30:00 AM", 0);
			// While logged in, this call starts the text screen, and the test builds the screen
			// from that started intent.
			GCMIntentService.generateNotification(app, "Store opens at 9", false);
			ActivityController<NotificationTextActivity> screen = Robolectric.buildActivity(NotificationTextActivity.class,
					shadowOf(app).getNextStartedActivity()).setup();
			assertEquals("Store opens at 9", ((TextView) screen.get().findViewById(R.id.txtdetails)).getText().toString());
			// Showing the message marks its stored row read.
			assertEquals(0, unread());

			// HOME_SCREEN index i selects homes[i]: 0 is the list, 1 is HomeActivity, 2 is the
			// circle screen. OK must open it with exactly NEW_TASK and CLEAR_TASK and no other
			// flags.
			Class<?>[] homes = { HomeActivityList.class, HomeActivity.class, HomeActivityCircle.class };
			for (int i = 0; i < homes.length; i++) {
				Constant.HOME_SCREEN = i;
				screen.get().findViewById(R.id.ok_button).performClick();
				Intent home = shadowOf(screen.get()).getNextStartedActivity();
				assertEquals(homes[i].getName(), home.getComponent().getClassName());
				assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
			}
		} finally {
			Constant.HOME_SCREEN = homeScreen;
		}
	}

	/**
	 * Each menu icon is a LayerDrawable. The method returns the count text of the layer with id
	 * ic_badge when that layer is a BadgeDrawable, and null otherwise, which the test reads as no
	 * badge.
	 */
	private String badge(Activity screen, int item) {
		Menu menu = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
		Drawable layer = ((LayerDrawable) menu.findItem(item).getIcon()).findDrawableByLayerId(R.id.ic_badge);
		return layer instanceof BadgeDrawable ? ((BadgeDrawable) layer).getCount() : null;
	}

	@Test
	public void menuIconsShowCartFavouriteAndUnreadCounts() {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Runs work posted to the main looper, such as menu refreshes, before the icons are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(badge(home.get(), R.id.action_cart));
		assertNull(badge(home.get(), R.id.action_favorite));
		assertNull(badge(home.get(), R.id.action_notifications));

		insert(Constant.ORDER_CONTENT_URI, ProductItem.KEY_PRODUCT_ID, "102");
		insert(Constant.FAVPRODUCT_CONTENT_URI, ProductItem.KEY_CATID, CategoryItem.KEY_FAV);
		insert(Constant.FAVPRODUCT_CONTENT_URI, ProductItem.KEY_CATID, CategoryItem.KEY_FAV);
		store("Store opens at 9", "05-03-2026 11:30:00 AM", 0);
		store("New catalogue http://shop.example/catalogue.pdf", "05-03-2026 10:05:00 AM", 1);
		// Pausing and resuming makes the screen reread the counts. One cart row, two favourites
		// and one unread of the two messages give badges of 1, 2 and 1.
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", badge(home.get(), R.id.action_cart));
		assertEquals("2", badge(home.get(), R.id.action_favorite));
		assertEquals("1", badge(home.get(), R.id.action_notifications));
		Menu menu = ((Toolbar) home.get().findViewById(R.id.action_bar)).getMenu();
		// The notification item must be shown as a toolbar action button, not in the overflow, so
		// its badge is visible.
		assertTrue(((MenuItemImpl) menu.findItem(R.id.action_notifications)).isActionButton());

		ContentValues read = new ContentValues();
		read.put(NotificationItem.KEY_ISREAD_NOTIFY, 1);
		// A null selection updates every row, which marks all messages read. After the next resume
		// the notification badge is gone and the cart badge stays at 1.
		app.getContentResolver().update(Constant.NOTIFICATION_CONTENT_URI, read, null, null);
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", badge(home.get(), R.id.action_cart));
		assertNull(badge(home.get(), R.id.action_notifications));
	}

	@Test
	public void unreadCountLeavesOutReadMessagesAndEmptyIsMinusOne() {
		// On an empty store, each of the three counts is -1 rather than 0.
		Wellenix.getInstance().updateCounts();
		assertEquals(-1, Wellenix.count);
		assertEquals(-1, Wellenix.favcount);
		assertEquals(-1, Wellenix.notifycount);

		// Two cart rows give count 2, and the row in ORDER_SELECTED_URI does not change it. Of the
		// two favourites, only the one under KEY_FAV counts, giving 1. Two of the three messages
		// are unread, giving 2.
		insert(Constant.ORDER_CONTENT_URI, ProductItem.KEY_PRODUCT_ID, "102");
		insert(Constant.ORDER_CONTENT_URI, ProductItem.KEY_PRODUCT_ID, "103");
		insert(Constant.ORDER_SELECTED_URI, "pid", "102");
		insert(Constant.FAVPRODUCT_CONTENT_URI, ProductItem.KEY_CATID, CategoryItem.KEY_FAV);
		insert(Constant.FAVPRODUCT_CONTENT_URI, ProductItem.KEY_CATID, "8");
		store("a", "05-03-2026 10:00:00 AM", 0);
		store("b", "05-03-2026 10:01:00 AM", 0);
		store("c", "05-03-2026 10:02:00 AM", 1);
		Wellenix.getInstance().updateCounts();
		assertEquals(2, Wellenix.count);
		assertEquals(1, Wellenix.favcount);
		assertEquals(2, Wellenix.notifycount);
	}

	@Test
	public void loggedOutMessagesAreStoredButNeitherNotifiedNorOpened() {
		// The receive broadcast is sent to the app's own package. Idling lets the receiver run and
		// start the service, which the test then builds from that started intent and runs once
		// until it stops itself.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Store opens at 9");
		message.setPackage(app.getPackageName());
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		// While logged out, the message is still stored unread, but no system notification is
		// posted.
		assertEquals(1, unread());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

		NotificationDetailActivity screen = openList();
		// While logged out, tapping the row starts nothing. After login, the same row opens the
		// text screen with the message.
		tap(screen, 0);
		assertNull(shadowOf(app).getNextStartedActivity());

		Wellenix.getInstance().getPrefs().setIsLogin(true);
		tap(screen, 0);
		assertEquals("Store opens at 9", shadowOf(app).getNextStartedActivity().getStringExtra("message"));
	}
}
