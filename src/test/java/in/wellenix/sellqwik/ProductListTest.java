/*
 * Robolectric tests, run against the same service, cover the category product list screen, the
 * search screen and the product pager. open() and intent() start the list from a category id and
 * name, wrapped in a ProductItem marked as a sub-category, with an optional "products" list of
 * cached items. The tests then wait for background loads and check what the list shows, which rows
 * the provider keeps, which message dialog appears for empty, unknown, offline and no-result
 * cases, and which screen each tap or button starts. They also check how the list, search and
 * pager screens behave when left with back, so a dialog never outlives its screen.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.CategoryDetailsActivity;
import in.wellenix.sellqwik.screens.HomeActivity;
import in.wellenix.sellqwik.screens.ProductDetailsActivityWithPager;
import in.wellenix.sellqwik.screens.SearchResultsActivity;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ProductListTest extends AppTestBase {

	@Test
	public void listFetchesStaleCategoryShowsPriceAndStockKeepsCacheRefreshesAndOpensPager() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues cat = new ContentValues();
		cat.put(CategoryItem.KEY_CATEGORY_ID, "8");
		// Dating the category's stored time PRO_EXPIRY plus one second in the past makes it stale
		// on purpose.
		cat.put(CategoryItem.KEY_TIME, System.currentTimeMillis() - Constant.PRO_EXPIRY - 1000);
		cr.insert(Constant.CATEGORY_CONTENT_URI, cat);
		ProductItem old = product("999", "Old Shirt", 10, 1);
		// A stored row for product "999" in category "8" shows what a fresh fetch does to rows the
		// service no longer returns.
		ContentValues row = new ContentValues();
		row.put(ProductItem.KEY_PRODUCT_ID, "999");
		row.put(ProductItem.KEY_CATID, "8");
		cr.insert(Constant.PRODUCT_CONTENT_URI, row);

		// A stale category is fetched again even though the caller passed its cached products.
		CategoryDetailsActivity stale = open("8", "Men", old);
		ListView list = (ListView) stale.findViewById(R.id.product_details);
		// The single passed item is replaced by the three the service returns, so the wait ends
		// when the adapter holds three rows.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("Men", text(stale, R.id.txt_brand_name));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Classic Oxford Shirt", text(first, R.id.text1));
		// The price shows "Rs." and two decimals, and the stock shows as "Stock = n".
		assertEquals("Rs.1299.00", text(first, R.id.price));
		assertEquals("Stock = 40", text(first, R.id.stock));
		assertEquals(Arrays.asList("Classic Oxford Shirt", "Slim Chinos", "Linen Kurta"), names(list.getAdapter()));
		// After the fetch exactly three rows remain for category "8", so the old row for "999" is
		// gone, and the category's time is reset to within a minute of now.
		Cursor c = cr.query(Constant.PRODUCT_CONTENT_URI, null, ProductItem.KEY_CATID + "=?", new String[] { "8" }, null);
		assertEquals(3, c.getCount());
		c = cr.query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_CATEGORY_ID + "=?", new String[] { "8" }, null);
		c.moveToFirst();
		assertTrue(System.currentTimeMillis() - c.getLong(c.getColumnIndex(CategoryItem.KEY_TIME)) < 60000);

		// Now fresh: the cached list is shown as passed, out of stock included, until refresh.
		CategoryDetailsActivity cached = open("8", "Men", product("103", "Linen Kurta", 999, 0));
		ListView cachedList = (ListView) cached.findViewById(R.id.product_details);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cachedList.getAdapter().getCount());
		assertEquals("1", text(cached, R.id.txt_brand_count));
		View kurta = cachedList.getAdapter().getView(0, null, cachedList);
		assertEquals("Rs.999.00", text(kurta, R.id.price));
		// A quantity of 0 shows the out-of-stock string rather than "Stock = 0".
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.out_of_stock), text(kurta, R.id.stock));
		// Refresh fetches even though the category is fresh, replacing the one item with three.
		shadowOf(cached).clickMenuItem(R.id.action_refresh);
		waitFor(() -> cachedList.getAdapter().getCount() == 3);
		assertEquals("3", text(cached, R.id.txt_brand_count));
		assertEquals("Stock = 3", text(cachedList.getAdapter().getView(2, null, cachedList), R.id.stock));

		cachedList.getAdapter().getView(1, null, cachedList).performClick();
		Intent pager = shadowOf(cached).getNextStartedActivity();
		assertEquals(ProductDetailsActivityWithPager.class.getName(), pager.getComponent().getClassName());
		// The tapped item reaches the pager with catId set to the list's category "8".
		ProductItem tapped = (ProductItem) pager.getSerializableExtra("item");
		assertEquals("102", tapped.productId);
		assertEquals("8", tapped.catId);

		// A product priced 0 on a recycled row shows no price, not the row's last one.
		CategoryDetailsActivity gift = open("8", "Men", product("103", "Linen Kurta", 999, 3), product("104", "Gift Wrap", 0, 9));
		ListView gifts = (ListView) gift.findViewById(R.id.product_details);
		// Row 0's view, priced 999, is passed back as the recycled view for row 1, priced 0, whose
		// price field must come out empty.
		assertEquals("", text(gifts.getAdapter().getView(1, gifts.getAdapter().getView(0, null, gifts), gifts), R.id.price));
		// Without a "products" extra the fresh category is fetched as for an empty list.
		CategoryDetailsActivity none = open("8", "Men", (ProductItem[]) null);
		ListView noneList = (ListView) none.findViewById(R.id.product_details);
		waitFor(() -> noneList.getAdapter().getCount() == 3);
		assertEquals("3", text(none, R.id.txt_brand_count));
	}

	@Test
	public void categoryWithoutProductsOrUnknownShowsMessageAndOkCloses() {
		// Each case pairs a category id with the message its fetch must show: "5" has no products,
		// and "404" gives the unknown-error message.
		Object[][] cases = { { "5", R.string.no_data }, { "404", R.string.unknown_error } };
		for (Object[] k : cases) {
			CategoryDetailsActivity screen = open((String) k[0], "Banner Categories");
			AlertDialog dialog = waitForMessage();
			assertEquals(screen.getString((Integer) k[1]), message(dialog));
			assertEquals(0, ((ListView) screen.findViewById(R.id.product_details)).getAdapter().getCount());
			ok(dialog);
			assertTrue(screen.isFinishing());
			// Clearing the recorded dialogs keeps the next waitForMessage from returning this
			// case's dialog.
			ShadowAlertDialog.reset();
		}
		// Back on the message leaves the screen, which then stops without finishing.
		ActivityController<CategoryDetailsActivity> empty = Robolectric.buildActivity(CategoryDetailsActivity.class,
				intent("5", "Banner Categories")).setup();
		waitForMessage().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing the message with back does not finish the screen, so after pause and stop it
		// is still not finishing.
		assertFalse(empty.pause().stop().get().isFinishing());

		// Offline, a category to fetch shows the no-internet message.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected, so the screen's connectivity check fails before
		// any fetch.
		for (NetworkInfo info : cm.getAllNetworkInfo())
			shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		ShadowAlertDialog.reset();
		CategoryDetailsActivity offline = open("8", "Men");
		AlertDialog dialog = waitForMessage();
		assertEquals(offline.getString(R.string.no_internet), message(dialog));
		ok(dialog);
		assertTrue(offline.isFinishing());
	}

	@Test
	public void searchSubmitListsMatchesAndNothingFoundGoesHome() {
		// The customer group set here is the one whose price the pager shows further down.
		Wellenix.getInstance().getPrefs().setGroupID("2");
		// The home screen stores New Products, Floral Maxi Dress (own category Dresses) among them.
		Wellenix.getInstance().getPrefs().setIsLogin(true);
		// The logged-in home screen stores its New Products list; the wait ends once product "201"
		// is stored under category "4".
		Robolectric.buildActivity(HomeActivity.class, startApp()).setup();
		waitFor(() -> stored("201", "4") == 1);
		CategoryDetailsActivity start = open("8", "Men", product("103", "Linen Kurta", 999, 3));
		MenuItem search = ((Toolbar) start.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("dress", true);
		Intent query = shadowOf(start).getNextStartedActivity();
		assertEquals(SearchResultsActivity.class.getName(), query.getComponent().getClassName());
		assertEquals("dress", query.getStringExtra(SearchManager.QUERY));

		SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, query).setup().get();
		// The results screen searches in the background, starts the list with the matches and
		// finishes itself.
		waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
		Intent found = shadowOf(results).getNextStartedActivity();
		assertTrue(results.isFinishing());
		CategoryDetailsActivity shown = Robolectric.buildActivity(CategoryDetailsActivity.class, found).setup().get();
		assertEquals(new HashSet<String>(Arrays.asList("Floral Maxi Dress", "Wrap Dress")),
				new HashSet<String>(names(((ListView) shown.findViewById(R.id.product_details)).getAdapter())));
		// The refresh action is hidden on a list built from search results.
		assertFalse(((Toolbar) shown.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_refresh).isVisible());
		// Each match is also stored under its own category "10", while the earlier row for "201"
		// under "4" stays, one row each.
		assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(stored("201", "4"), stored("201", "10"), stored("202", "10")));
		// Each result is stored with its description.
		Cursor d = shown.getContentResolver().query(Constant.PRODUCT_CONTENT_URI, new String[] { ProductItem.KEY_DESCRIPTION },
				ProductItem.KEY_PRODUCT_ID + "=? AND " + ProductItem.KEY_CATID + "=?", new String[] { "201", "10" }, null);
		d.moveToFirst();
		assertEquals("A flowing maxi dress in a floral print with a smocked waist.", d.getString(0));
		// A wholesale customer's result of a category never opened: its pager, at the group price.
		ListView rows = (ListView) shown.findViewById(R.id.product_details);
		// Rows are found by name because the set comparison above does not fix their order.
		rows.getAdapter().getView(names(rows.getAdapter()).indexOf("Floral Maxi Dress"), null, rows).performClick();
		View page = Robolectric.buildActivity(ProductDetailsActivityWithPager.class, shadowOf(shown).getNextStartedActivity())
				.setup().get().getVisibleFragment().getView();
		assertEquals("Floral Maxi Dress", text(page, R.id.txt_name));
		assertEquals("Rs.1599.00", text(page, R.id.txt_price));
		rows.getAdapter().getView(names(rows.getAdapter()).indexOf("Wrap Dress"), null, rows).performClick();
		Intent wrapPage = shadowOf(shown).getNextStartedActivity();
		assertEquals("Wrap Dress", text(Robolectric.buildActivity(ProductDetailsActivityWithPager.class,
				wrapPage).setup().get().getVisibleFragment().getView(), R.id.txt_name));

		// Changing the extra on the shared intent makes the next results screen search for text
		// that matches nothing.
		query.putExtra(SearchManager.QUERY, "no such thing");
		SearchResultsActivity none = Robolectric.buildActivity(SearchResultsActivity.class, query).setup().get();
		AlertDialog dialog = waitForMessage();
		assertEquals(none.getString(R.string.no_search_result_found), message(dialog));
		ok(dialog);
		// OK on the no-result message starts the home screen and finishes the search screen.
		assertEquals(HomeActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
		assertTrue(none.isFinishing());

		// Back on the message leaves the screen; a new search sent to it runs, and a pager stops without finishing.
		ShadowAlertDialog.reset();
		ActivityController<SearchResultsActivity> again = Robolectric.buildActivity(SearchResultsActivity.class, query).setup();
		waitForMessage().onBackPressed();
		Intent wrap = new Intent(query).putExtra(SearchManager.QUERY, "wrap");
		// The same activity gets a new intent with "wrap" and runs that search, sending one
		// matching product in the "products" extra.
		again.newIntent(wrap);
		waitFor(() -> shadowOf(again.get()).peekNextStartedActivity() != null);
		List<?> found2 = (List<?>) shadowOf(again.get()).getNextStartedActivity().getSerializableExtra("products");
		assertEquals(1, found2.size());
		assertEquals("Wrap Dress", ((ProductItem) found2.get(0)).name);
		// A pager that is paused and stopped does not finish.
		assertFalse(Robolectric.buildActivity(ProductDetailsActivityWithPager.class, wrapPage).setup().pause().stop().get().isFinishing());

		// Back while a search loads finishes the screen, and its message is not shown on it.
		SearchResultsActivity left = Robolectric.buildActivity(SearchResultsActivity.class, query).create().get();
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(left.isFinishing());
		// The next search's task runs after that one's.
		SearchResultsActivity later = Robolectric.buildActivity(SearchResultsActivity.class, wrap).setup().get();
		waitFor(() -> shadowOf(later).peekNextStartedActivity() != null);
		// The latest dialog is still a progress dialog, so the left screen's no-result message
		// never appeared after it finished.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	/**
	 * Counts rows for one product and category pair; since such a pair is kept once, callers
	 * expect 0 or 1.
	 */
	private static int stored(String productId, String catId) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Constant.PRODUCT_CONTENT_URI, null,
				ProductItem.KEY_PRODUCT_ID + "=? AND " + ProductItem.KEY_CATID + "=?", new String[] { productId, catId }, null);
		return c.getCount();
	}

	private static CategoryDetailsActivity open(String id, String name, ProductItem... cached) {
		// setup() takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(CategoryDetailsActivity.class, intent(id, name, cached)).setup().get();
	}

	/** The list's intent; null instead of cached products sends no "products" extra. */
	private static Intent intent(String id, String name, ProductItem... cached) {
		ProductItem category = new ProductItem();
		// The list screen reads its category from the "cat" extra as a ProductItem whose productId
		// holds the category id.
		category.isSubCat = true;
		category.productId = id;
		category.name = name;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailsActivity.class);
		if (cached != null)
			i.putExtra("products", new ArrayList<ProductItem>(Arrays.asList(cached)));
		i.putExtra("cat", category);
		return i;
	}

	private static ProductItem product(String id, String name, double price, int qty) {
		ProductItem p = new ProductItem();
		p.productId = id;
		p.name = name;
		p.price = price;
		p.qty = qty;
		return p;
	}

	/**
	 * Every adapter item is cast to ProductItem, so an adapter holding anything else throws
	 * ClassCastException.
	 */
	static List<String> names(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((ProductItem) adapter.getItem(i)).name);
		return names;
	}

	/**
	 * Progress dialogs are skipped, so the wait ends only when a message dialog is shown after
	 * loading.
	 */
	private static AlertDialog waitForMessage() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, such as finishing or starting a screen, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		// The message is read from the first child of the dialog's view, which must be a TextView.
		return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
	}

	private static String text(Object in, int id) {
		// A lookup accepts an Activity or a View, so one helper reads both screen fields and list
		// rows.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
