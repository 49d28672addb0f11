/*
 * Drives the product pager through Robolectric: openPager loads a category list, lowers the stored
 * price of product 101, taps a row and builds ProductDetailsActivityWithPager from the intent that
 * tap starts. The first test checks that the pager opens on the tapped page and that the page's
 * video, zoom and share intents are right. It then checks that refresh replaces the lowered price
 * with the server's price, options and attributes, and writes price and quantity back to the
 * product table. The second test walks favourites from first tap to the per-customer lists, their
 * email intents, and FCategoryDetailsActivity's refetch and error paths. The steps share state
 * through Wellenix's prefs, the static Wellenix.favcount and the content provider, so their order
 * within a test matters.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dev.dworks.libs.astickyheader.loader.BadgeDrawable;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.CategoryDetailsActivity;
import in.wellenix.sellqwik.screens.FCategoryDetailsActivity;
import in.wellenix.sellqwik.screens.ProductDetailsActivityWithPager;
import in.wellenix.sellqwik.screens.TranparentActivity;
import in.wellenix.sellqwik.screens.UserList;
import in.wellenix.sellqwik.screens.VideoViewActivity;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProductPagerTest extends AppTestBase {

	@Test
	public void pagerOpensAtTappedProductPagesRefreshesZoomsSharesAndPlaysVideo() {
		// Set before the pager opens, since the refreshed shirt price asserted below is the one
		// the server gives this group.
		Wellenix.getInstance().getPrefs().setGroupID("2");
		// Category "4" is opened and its row 3 tapped, so the pager must hold all four rows (count
		// 4) and open on index 3, not on index 0.
		ProductDetailsActivityWithPager pager = openPager("4", "New Products", 3);
		ViewPager vp = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(4, vp.getAdapter().getCount());
		assertEquals(3, vp.getCurrentItem());
		// The view is read again after every page change, because each page is a separate fragment
		// with its own view.
		View page = pager.getVisibleFragment().getView();
		assertEquals("Leather Watch", text(page, R.id.txt_name));
		assertEquals("Rs.2999.00", text(page, R.id.txt_price));
		assertEquals("Stock = 5", text(page, R.id.txt_stock));

		// The video button starts VideoViewActivity with the url extra, and building that activity
		// with setup checks that it can start from this intent without throwing.
		page.findViewById(R.id.btn_video).performClick();
		Intent video = shadowOf(pager).getNextStartedActivity();
		assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://shop.example/magento/media/video/leather-watch.mp4", video.getStringExtra("url"));
		Robolectric.buildActivity(VideoViewActivity.class, video).setup();

		String image = "http://shop.example/magento/media/catalog/product/leather-watch.png";
		page.findViewById(R.id.img).performClick();
		Intent zoom = shadowOf(pager).getNextStartedActivity();
		assertEquals(TranparentActivity.class.getName(), zoom.getComponent().getClassName());
		assertEquals(image, zoom.getStringExtra("url"));
		Robolectric.buildActivity(TranparentActivity.class, zoom).setup();

		// Share wraps an ACTION_SEND in a chooser, and the stream extra must point at a non-empty
		// file, so the page has written the image out before the intent is sent.
		page.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Leather Watch", share.getStringExtra(Intent.EXTRA_TEXT));
		// The Uri's path is used directly as a file path, which works only for a file Uri.
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		// Paging to the stale shirt and refreshing brings the server's product at the group's price.
		vp.setCurrentItem(0);
		// Idling lets the ViewPager attach page 0's fragment before getVisibleFragment is read.
		shadowOf(Looper.getMainLooper()).idle();
		page = pager.getVisibleFragment().getView();
		assertEquals("Classic Oxford Shirt", text(page, R.id.txt_name));
		// "Rs.1.00" shows that the page took its price from the local table, where openPager set
		// product 101 to 1.0.
		assertEquals("Rs.1.00", text(page, R.id.txt_price));
		shadowOf(pager).clickMenuItem(R.id.action_refresh);
		// The view is copied to a final local so that the lambda can capture it, since page is
		// reassigned.
		View shirt = page;
		// Refresh completes asynchronously, so the test polls until the price text changes instead
		// of asserting at once.
		waitFor(() -> text(shirt, R.id.txt_price).equals("Rs.1099.00"));
		assertEquals("Stock = 40", text(shirt, R.id.txt_stock));
		assertEquals("Size : M", ((TextView) ((ViewGroup) shirt.findViewById(R.id.options_layout)).getChildAt(0)).getText());
		assertEquals(8, ((ViewGroup) shirt.findViewById(R.id.options_layout)).getChildCount());
		assertEquals("Material : Cotton", ((TextView) ((ViewGroup) shirt.findViewById(R.id.attr_layout)).getChildAt(0)).getText());
		// The refresh also writes to the provider: the row for product 101 must now hold the
		// server's price and stock, not the 1.0 set earlier.
		Cursor c = pager.getContentResolver().query(Constant.PRODUCT_CONTENT_URI, null,
				ProductItem.KEY_PRODUCT_ID + "=?", new String[] { "101" }, null);
		c.moveToFirst();
		// A delta of 0 demands an exact match, 1099.0.
		assertEquals(1099.0, c.getDouble(c.getColumnIndex(ProductItem.KEY_PRICE)), 0);
		assertEquals(40, c.getInt(c.getColumnIndex(ProductItem.KEY_QTY)));
	}

	@Test
	public void favouritesAskCustomerCountListEmailPerCustomerAndClear() {
		ProductDetailsActivityWithPager pager = openPager("12", "Accessories", 0);
		// With no favourites stored, the menu item only shows a toast and opens nothing.
		shadowOf(pager).clickMenuItem(R.id.action_favorite);
		assertEquals("No favourites items found.", ShadowToast.getTextOfLatestToast());

		// No customer is set yet, so this first favourite must bring up the customer dialog, which
		// favourite fills with name and email.
		favourite(pager, "Asha", "asha@example.com");
		ViewPager vp = (ViewPager) pager.findViewById(R.id.pager);
		vp.setCurrentItem(1);
		// Passing a null name expects no dialog, because the customer from the previous step is
		// still in prefs.
		favourite(pager, null, null);
		// Idling lets the menu be rebuilt, so the badge shows the new count.
		shadowOf(Looper.getMainLooper()).idle();
		LayerDrawable icon = (LayerDrawable) ((Toolbar) pager.findViewById(R.id.action_bar)).getMenu()
				.findItem(R.id.action_favorite).getIcon();
		assertEquals("2", ((BadgeDrawable) icon.findDrawableByLayerId(R.id.ic_badge)).getCount());

		shadowOf(pager).clickMenuItem(R.id.action_favorite);
		// The started list is read from the application's shadow rather than the pager's.
		Intent all = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		FCategoryDetailsActivity favs = Robolectric.buildActivity(FCategoryDetailsActivity.class, all).setup().get();
		// The order follows the order of favouriting: page 0, then page 1.
		assertEquals(Arrays.asList("Leather Watch", "Canvas Backpack"),
				ProductListTest.names(((ListView) favs.findViewById(R.id.product_details)).getAdapter()));
		// Two products give two image attachments, and the recipient is the customer entered
		// first.
		assertEmail(favs, "asha@example.com", 2);

		shadowOf(pager).clickMenuItem(R.id.action_clearcust);
		assertEquals("Customer info reset", ShadowToast.getTextOfLatestToast());
		// Clearing resets the person in prefs to null, so the next favourite asks for a customer
		// again.
		assertNull(Wellenix.getInstance().getPrefs().getFavUserDTO().getPerson());
		vp.setCurrentItem(2);
		favourite(pager, "Ravi", "ravi@example.com");

		// Two customers now hold favourites, and opening favourites starts UserList, where Ravi is
		// the second entry, at index 1.
		Wellenix.getInstance().openFavorite();
		Intent users = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		UserList list = Robolectric.buildActivity(UserList.class, users).setup().get();
		ListView names = (ListView) list.findViewById(R.id.mylist);
		assertEquals(2, names.getAdapter().getCount());
		assertEquals("Ravi", names.getAdapter().getItem(1));
		// Tapping a customer opens a list of only that customer's products, here the one Ravi
		// favourited.
		shadowOf(names).performItemClick(1);
		Intent ravi = shadowOf(list).getNextStartedActivity();
		FCategoryDetailsActivity his = Robolectric.buildActivity(FCategoryDetailsActivity.class, ravi).setup().get();
		assertEquals(Arrays.asList("Aviator Sunglasses"),
				ProductListTest.names(((ListView) his.findViewById(R.id.product_details)).getAdapter()));
		assertEmail(his, "ravi@example.com", 1);

		// A list past its expiry is fetched again, not emailed.
		Intent stale = favList("12", "1").putExtra("products", new ArrayList<ProductItem>(Arrays.asList(new ProductItem())));
		// The products extra holds one item, yet the list ends with three rows fetched from the
		// server.
		FCategoryDetailsActivity again = Robolectric.buildActivity(FCategoryDetailsActivity.class, stale).setup().get();
		ListView againList = (ListView) again.findViewById(R.id.product_details);
		waitFor(() -> againList.getAdapter() != null && againList.getAdapter().getCount() == 3);
		// Opening the list started no activity, so no email intent was sent on opening.
		assertNull(shadowOf(again).getNextStartedActivity());
		// With no list and no email, Men (none stored) is fetched empty, and its email names no one.
		FCategoryDetailsActivity men = Robolectric.buildActivity(FCategoryDetailsActivity.class, favList("8", null)).setup().get();
		// The brand count text reaches "0" once the fetch for category "8" returns no products.
		waitFor(() -> "0".equals(((TextView) men.findViewById(R.id.txt_brand_count)).getText().toString()));
		shadowOf(men).clickMenuItem(R.id.action_refresh);
		waitFor(() -> shadowOf(men).peekNextStartedActivity() != null);
		Intent mail = shadowOf(men).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// No customer is tied to this list, so the email has no recipient extra and no
		// attachments.
		assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(0, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		// Back on an error leaves the list, which then stops without finishing.
		ShadowAlertDialog.reset();
		// Category "404" with an empty products extra makes the fetch fail, and the failure shows
		// an alert dialog.
		ActivityController<FCategoryDetailsActivity> gone = Robolectric.buildActivity(FCategoryDetailsActivity.class,
				favList("404", null).putExtra("products", new ArrayList<ProductItem>())).setup();
		// ProgressDialog is an AlertDialog subclass, so it is excluded in order to wait for the
		// error dialog itself; the reset above keeps dialogs from earlier activities out of this
		// check.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// After back on the error dialog, pausing and stopping must not leave the activity
		// finishing.
		assertFalse(gone.pause().stop().get().isFinishing());
	}

	/** The favourites list of a category, stored at insTime, without products or email. */
	private static Intent favList(String id, String insTime) {
		// A null insTime gives a list that has no stored time, as the Men case below uses.
		ProductItem category = new ProductItem();
		category.productId = id;
		category.name = "Category " + id;
		category.ins_time = insTime;
		return new Intent(RuntimeEnvironment.getApplication(), FCategoryDetailsActivity.class).putExtra("cat", category);
	}

	/**
	 * Package-private so other tests can reuse it; tap must be a row index that exists once the
	 * list has loaded.
	 */
	static ProductDetailsActivityWithPager openPager(String id, String name, int tap) {
		ProductItem category = new ProductItem();
		category.productId = id;
		category.name = name;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailsActivity.class);
		// An empty products extra makes the list load rows itself, hence the wait below.
		i.putExtra("products", new ArrayList<ProductItem>());
		i.putExtra("cat", category);
		CategoryDetailsActivity list = Robolectric.buildActivity(CategoryDetailsActivity.class, i).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.product_details);
		// The wait is for more than two rows, not for just a non-null adapter, so the load has
		// finished before the update.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 2);
		// The stored shirt (New Products) is made stale for the page's refresh.
		ContentValues stale = new ContentValues();
		stale.put(ProductItem.KEY_PRICE, 1.0);
		// The update runs after loading, so the row for 101 exists and the pager later reads 1.0
		// from it.
		list.getContentResolver().update(Constant.PRODUCT_CONTENT_URI, stale, ProductItem.KEY_PRODUCT_ID + "=?",
				new String[] { "101" });
		// A fresh row view from getView is clicked, so the row view itself must handle the click
		// that starts the pager.
		lv.getAdapter().getView(tap, null, lv).performClick();
		Intent tapped = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(ProductDetailsActivityWithPager.class, tapped).setup().get();
	}

	/** Taps the visible page's favourite button, answering the customer dialog when a name is given. */
	private static void favourite(ProductDetailsActivityWithPager pager, String name, String email) {
		// Idling first makes getVisibleFragment reflect any setCurrentItem call made just before.
		shadowOf(Looper.getMainLooper()).idle();
		// favcount can be below zero before anything is counted; Math.max below then expects 1
		// (from -1 to 1), while from 1 it expects 2.
		int before = Wellenix.favcount;
		pager.getVisibleFragment().getView().findViewById(R.id.btn_fav).performClick();
		if (name != null) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog's custom view holds the name field at child 0 and the email field at
			// child 1.
			ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
			((EditText) form.getChildAt(0)).setText(name);
			((EditText) form.getChildAt(1)).setText(email);
			ProductListTest.ok(dialog);
		}
		assertEquals(Math.max(before, 0) + 1, Wellenix.favcount);
		// Each favourite row is stored under category KEY_FAV and must record the person in prefs
		// when it was made, which is null when no customer is set.
		Cursor c = pager.getContentResolver().query(Constant.FAVPRODUCT_CONTENT_URI, null,
				ProductItem.KEY_CATID + "=? AND " + ProductItem.KEY_PRODUCT_ID + "=?",
				new String[] { CategoryItem.KEY_FAV, pager.getVisibleFragment().productItem.productId }, null);
		c.moveToFirst();
		assertEquals(Wellenix.getInstance().getPrefs().getFavUserDTO().getPerson(),
				c.getString(c.getColumnIndex(ProductItem.KEY_USER)));
	}

	/**
	 * Refresh on this screen starts a chooser around ACTION_SEND_MULTIPLE; this checks for a
	 * single recipient and that there are images non-empty attachments.
	 */
	private static void assertEmail(FCategoryDetailsActivity favs, String to, int images) {
		shadowOf(favs).clickMenuItem(R.id.action_refresh);
		waitFor(() -> shadowOf(favs).peekNextStartedActivity() != null);
		Intent mail = shadowOf(favs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals(Arrays.asList(to), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(images, files.size());
		for (Uri f : files)
			assertTrue(new File(f.getPath()).length() > 0);
	}

	private static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}
}
