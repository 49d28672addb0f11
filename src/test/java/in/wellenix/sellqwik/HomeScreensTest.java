/*
 * Robolectric tests of the home screens and how they navigate: the plain list, the circle grid and
 * the bookcase screen with its product slider. They also cover the refresh menu action and the
 * tour shown once after install or update. Each test starts a screen, reads the rows its adapter
 * builds from the stored category tree, clicks rows, cells or slides, and checks the intent the
 * screen starts next. Layout choices live in static Constant fields. Tests that change them
 * restore them in finally blocks, so later tests run on the shipped values.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.CategoryDetailsActivity;
import in.wellenix.sellqwik.screens.CategoryListingActivity;
import in.wellenix.sellqwik.screens.HomeActivity;
import in.wellenix.sellqwik.screens.HomeActivityCircle;
import in.wellenix.sellqwik.screens.HomeActivityList;
import in.wellenix.sellqwik.screens.PagerContainer;
import in.wellenix.sellqwik.screens.ProductDetailsActivityWithPager;
import in.wellenix.sellqwik.screens.SplashScreen;
import in.wellenix.sellqwik.screens.TourActivity;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class HomeScreensTest extends AppTestBase {

	/**
	 * Shadow of the application, taken fresh before each test and used to read the activities the
	 * screens start.
	 */
	ShadowApplication app;

	@Before
	public void shadowApp() {
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	@Test
	public void homeListShowsHomeChildrenAndOpensThem() {
		// HOME_SCREEN 0 selects the list home screen, and the shipped value is restored afterwards
		// because the field is static.
		int shipped = Constant.HOME_SCREEN;
		Constant.HOME_SCREEN = 0;
		try {
			HomeActivityList home = Robolectric.buildActivity(HomeActivityList.class, start()).setup().get();
			ListView list = (ListView) home.findViewById(R.id.sectionedGrid_list);
			assertEquals(Arrays.asList("New Products", "Banner Categories", "Men", "Women", "Accessories"), names(list));
			// The rows are Home's direct children in this order. Clicking Women, which has
			// subcategories, opens CategoryListingActivity with its id, name and subcategories.
			// Clicking Men, which holds only products, opens CategoryDetailsActivity.
			click(list, 3);
			Intent listing = next(CategoryListingActivity.class);
			assertEquals("9", listing.getStringExtra("id"));
			assertEquals("Women", listing.getStringExtra("name"));
			assertEquals(Arrays.asList("Dresses", "Tops"), names(listing.getSerializableExtra("subcats")));
			click(list, 2);
			Intent details = next(CategoryDetailsActivity.class);
			assertEquals("8", ((ProductItem) details.getSerializableExtra("cat")).productId);
			// The list hands over an empty products list, leaving the details screen to fill it
			// itself.
			assertTrue(((List<?>) details.getSerializableExtra("products")).isEmpty());
		} finally {
			Constant.HOME_SCREEN = shipped;
		}
	}

	@Test
	public void homeCircleShowsHomeChildrenInTheGrid() {
		// HOME_SCREEN 2 makes start() target HomeActivityCircle, and HOME_ITEM_CONTAINER 1 lays
		// the items out in a grid, read here through the AbsListView base class. Both statics are
		// put back afterwards.
		int shipped = Constant.HOME_SCREEN, container = Constant.HOME_ITEM_CONTAINER;
		Constant.HOME_SCREEN = 2;
		Constant.HOME_ITEM_CONTAINER = 1;
		try {
			Intent intent = start();
			assertEquals(HomeActivityCircle.class.getName(), intent.getComponent().getClassName());
			Activity home = Robolectric.buildActivity(HomeActivityCircle.class, intent).setup().get();
			AbsListView grid = (AbsListView) home.findViewById(R.id.sectionedGrid_list);
			assertEquals(Arrays.asList("New Products", "Banner Categories", "Men", "Women", "Accessories"), names(grid));
			// Position 4 is Accessories, the last of Home's children.
			click(grid, 4);
			Intent details = next(CategoryDetailsActivity.class);
			assertEquals("Accessories", ((ProductItem) details.getSerializableExtra("cat")).name);
		} finally {
			Constant.HOME_SCREEN = shipped;
			Constant.HOME_ITEM_CONTAINER = container;
		}
	}

	@Test
	public void bookcaseHomeShowsSliderAndSectionsAndOpensThem() {
		// Counts Timer- threads before the screen starts, so the end of the test can check that
		// the slider's timer thread is gone.
		long timers = timers();
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class, start()).setup();
		HomeActivity home = screen.get();
		JazzyViewPager pager = (JazzyViewPager) home.findViewById(R.id.jazzy_pager);
		ListView list = (ListView) home.findViewById(R.id.sectionedGrid_list);
		// Both adapters are set only after loading, so the wait ends once the slider has its four
		// New Products slides.
		waitFor(() -> list.getAdapter() != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
		// New Products slides in their position order.
		PagerAdapter slides = pager.getAdapter();
		List<String> names = new ArrayList<String>();
		// Each slide is built through instantiateItem and its title read from text1. The expected
		// order is the products' position order, not alphabetical.
		for (int i = 0; i < slides.getCount(); i++)
			names.add(((TextView) ((View) slides.instantiateItem(pager, i)).findViewById(R.id.text1)).getText().toString());
		assertEquals(Arrays.asList("Classic Oxford Shirt", "Slim Chinos", "Floral Maxi Dress", "Leather Watch"), names);
		// The timer moves the slider on; the indicator drives the same pager.
		waitFor(() -> pager.getCurrentItem() > 0);
		((CirclePageIndicator) home.findViewById(R.id.indicator)).setCurrentItem(3);
		// Choosing page 3 on the indicator moves the pager to page 3, which shows that both drive
		// one pager.
		assertEquals(3, pager.getCurrentItem());
		((View) slides.instantiateItem(pager, 3)).performClick();
		// Clicking the fourth slide opens the pager detail screen for product 301, whose page
		// shows the video button.
		Intent slide = next(ProductDetailsActivityWithPager.class);
		assertEquals("301", ((ProductItem) slide.getSerializableExtra("item")).productId);
		View page = Robolectric.buildActivity(ProductDetailsActivityWithPager.class, slide).setup().get()
				.getVisibleFragment().getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_video).getVisibility());

		// One section per child of Home below the slider, sorted by name.
		List<String> headers = new ArrayList<String>();
		for (int row = 0; row < list.getAdapter().getCount(); row++)
			headers.add(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.bookRow_header)).getText().toString());
		assertEquals(Arrays.asList("Accessories", "Men", "Women"), headers);
		// Row 2 is Women. Its header opens the listing with the subcategories, and its first cell,
		// Dresses with id 10, opens the details screen.
		View women = list.getAdapter().getView(2, null, list);
		women.findViewById(R.id.bookRow_header).performClick();
		Intent listing = next(CategoryListingActivity.class);
		assertEquals("9", listing.getStringExtra("id"));
		assertEquals(Arrays.asList("Dresses", "Tops"), names(listing.getSerializableExtra("subcats")));
		cell(women, 0).performClick();
		Intent details = next(CategoryDetailsActivity.class);
		assertEquals("10", ((ProductItem) details.getSerializableExtra("cat")).productId);
		// In a section of products, here Accessories, a cell opens the product pager instead.
		cell(list.getAdapter().getView(0, null, list), 0).performClick();
		assertEquals("Leather Watch", ((ProductItem) next(ProductDetailsActivityWithPager.class).getSerializableExtra("item")).name);
		// The header of Men, a products-only section, opens the details screen with all of Men's
		// products. They are compared as a set, so only membership is checked.
		list.getAdapter().getView(1, null, list).findViewById(R.id.bookRow_header).performClick();
		details = next(CategoryDetailsActivity.class);
		assertEquals("Men", ((ProductItem) details.getSerializableExtra("cat")).name);
		assertEquals(new HashSet<String>(Arrays.asList("Classic Oxford Shirt", "Slim Chinos", "Linen Kurta")),
				new HashSet<String>(names(details.getSerializableExtra("products"))));
		// The slider's timer ends with the screen.
		screen.pause().stop().destroy();
		// Destroying the screen must stop its timer, bringing the Timer- thread count back to the
		// count taken at the start.
		waitFor(() -> timers() == timers);
	}

	private static long timers() {
		// Counts live threads whose name starts with Timer-, the default naming of java.util.Timer
		// threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void bookcaseWalkMapsEachPositionToItsSectionItem() {
		// The first load, with the plain pager as the slider's container.
		int container = Constant.JEZZYVIEW_CONTAINER;
		// JEZZYVIEW_CONTAINER 1 puts the slider in PagerContainer's plain ViewPager. The field is
		// restored in finally.
		Constant.JEZZYVIEW_CONTAINER = 1;
		try {
			HomeActivity first = Robolectric.buildActivity(HomeActivity.class, start()).setup().get();
			ViewPager slider = ((PagerContainer) first.findViewById(R.id.pager_container)).getViewPager();
			waitFor(() -> ((ListView) first.findViewById(R.id.sectionedGrid_list)).getAdapter() != null
					&& slider.getAdapter() != null && slider.getAdapter().getCount() == 4);
			// A later start builds its slider from the stored products, and the timer moves it on.
			JazzyViewPager cached = (JazzyViewPager) Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.jazzy_pager);
			// The wait ends once the timer has moved the slider built from stored products past
			// its first page.
			waitFor(() -> cached.getCurrentItem() > 0);
		} finally {
			Constant.JEZZYVIEW_CONTAINER = container;
		}
		// Products are now stored: the next home screen builds its bookcase from them.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.sectionedGrid_list);
		// The bookcase adapter is built from the products the loads above stored, so the test
		// waits until it is set.
		waitFor(() -> list.getAdapter() != null);
		Adapter adapter = list.getAdapter();
		List<String> walk = new ArrayList<String>();
		// Collects the titles of visible cells row by row, so walk lists items in the same flat
		// order the adapter numbers them.
		for (int row = 0; row < adapter.getCount(); row++) {
			ViewGroup cells = (ViewGroup) adapter.getView(row, null, list).findViewById(R.id.bookRow_itemHolder);
			for (int i = 0; i < cells.getChildCount(); i++)
				if (cells.getChildAt(i).getVisibility() == View.VISIBLE)
					walk.add(((TextView) cells.getChildAt(i).findViewById(R.id.text1)).getText().toString());
		}
		// Eight items in all: positions 0 to 2 belong to the first section, 3 to 5 are Men's
		// products, and 6 and 7 are Women's subcategories.
		assertEquals(8, walk.size());
		// Men, the first products-only section, in position order.
		assertEquals(Arrays.asList("Classic Oxford Shirt", "Slim Chinos", "Linen Kurta"), walk.subList(3, 6));
		assertEquals(Arrays.asList("Dresses", "Tops"), walk.subList(6, 8));
		// getItem maps a flat position across sections. For example, position 4 is the second cell
		// of the Men row, Slim Chinos, and the position one past the last item gives null.
		for (int p = 0; p < walk.size(); p++)
			assertEquals(walk.get(p), ((ProductItem) adapter.getItem(p)).name);
		assertNull(adapter.getItem(walk.size()));
	}

	@Test
	public void refreshReloadsTheTreeAndRestartsHome() {
		Application context = RuntimeEnvironment.getApplication();
		// HomeActivityCircle is built but held as HomeActivityList, which compiles only because it
		// extends HomeActivityList.
		HomeActivityList home = Robolectric.buildActivity(HomeActivityCircle.class, start()).setup().get();
		ContentValues stale = new ContentValues();
		stale.put(ProductItem.KEY_PRODUCT_ID, "999");
		stale.put(ProductItem.KEY_CATID, "8");
		// A stale product row under category 8 that the refresh must wipe.
		context.getContentResolver().insert(Constant.PRODUCT_CONTENT_URI, stale);
		shadowOf(home).clickMenuItem(R.id.action_refresh);
		// The product table is already empty when the menu click returns, before the reload has
		// finished.
		assertEquals(0, context.getContentResolver().query(Constant.PRODUCT_CONTENT_URI, null, null, null, null).getCount());
		waitFor(() -> app.peekNextStartedActivity() != null);
		// After reloading, the screen restarts its own class and finishes the old instance, and
		// the tree is back to 12 categories.
		assertEquals(HomeActivityCircle.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertEquals(12, context.getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, null, null, null).getCount());

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network ConnectivityManager reports is marked disconnected, so the refreshes below
		// run offline.
		for (NetworkInfo info : cm.getAllNetworkInfo())
			shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		// Offline, the bookcase and the list keep the stored catalogue and close their progress dialog.
		shadowOf(Robolectric.buildActivity(HomeActivity.class).setup().get()).clickMenuItem(R.id.action_refresh);
		home = Robolectric.buildActivity(HomeActivityList.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.action_refresh);
		// Idling the main looper runs the work the offline refreshes posted before the checks read
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, context.getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, null, null, null).getCount());
		// The stored 12 categories survive the failed refresh, and no progress dialog is left
		// showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.no_internet), shadowOf(error).getTitle().toString());
		// Offline the screen starts nothing, and pressing OK on the no_internet dialog finishes
		// it.
		assertNull(app.getNextStartedActivity());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void tourShowsOncePerVersionCode() {
		Application context = RuntimeEnvironment.getApplication();
		// On the first start the splash opens the tour, followed by the next screen, which the
		// second getNextStartedActivity discards.
		Robolectric.buildActivity(SplashScreen.class).setup();
		waitFor(() -> app.peekNextStartedActivity() != null);
		assertEquals(TourActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		app.getNextStartedActivity();
		int version = in.wellenix.sellqwik.util.Utils.getAppVersionCode(context);
		// Once the installed version code is stored, start() no longer leads to the tour and
		// nothing further is started.
		assertEquals(version, Preferences.getAppPrefInt(context, "version_code"));
		assertFalse(TourActivity.class.getName().equals(start().getComponent().getClassName()));
		assertNull(app.getNextStartedActivity());
		// An update: the stored code is older than the installed one.
		Preferences.putAppPrefInt(context, "version_code", version - 1);
		// With the stored code one below the installed one, the tour shows again and the stored
		// code is brought up to date.
		Robolectric.buildActivity(SplashScreen.class).setup();
		waitFor(() -> app.peekNextStartedActivity() != null);
		Intent tour = next(TourActivity.class);
		assertEquals(version, Preferences.getAppPrefInt(context, "version_code"));
		TourActivity screen = Robolectric.buildActivity(TourActivity.class, tour).setup().get();
		// The close button finishes the tour.
		screen.findViewById(R.id.btn_tour_close).performClick();
		assertTrue(screen.isFinishing());
	}
	/**
	 * Clicks the row view the adapter builds for the position, passing the position also as the
	 * item id.
	 */
	private static void click(AbsListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Gives cell i of a bookcase row, a child of its bookRow_itemHolder, whether visible or not.
	 */
	private static View cell(View row, int i) {
		return ((ViewGroup) row.findViewById(R.id.bookRow_itemHolder)).getChildAt(i);
	}

	/**
	 * Titles of every adapter row, read from text1, in adapter order.
	 */
	private static List<String> names(AbsListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1)).getText().toString());
		return names;
	}
}
