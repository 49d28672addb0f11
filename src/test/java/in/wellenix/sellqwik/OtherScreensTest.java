/*
 * Drives the category listing, the newer and older home screens, search, the subcategory listing
 * and CustomArrayAdapter under Robolectric. The screens fetch categories and products from the
 * test server and store them in the category and product providers, so the tests wait until an
 * adapter is set and then read the rendered views. slides reads each pager page's text1. sections
 * maps each section header to the set of its visible cell names. texts and cells read row text the
 * same way. Several tests swap the session id or HOME_SCREEN and put it back to make a fetch fail
 * or to pick a home screen.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.Product;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.CategoryDetailsActivity;
import in.wellenix.sellqwik.screens.CategoryListingActivity;
import in.wellenix.sellqwik.screens.HomeActivity;
import in.wellenix.sellqwik.screens.HomeActivityList;
import in.wellenix.sellqwik.screens.HomeActivity_old;
import in.wellenix.sellqwik.screens.HomeActivitynew;
import in.wellenix.sellqwik.screens.ProductDetailsActivityWithPager;
import in.wellenix.sellqwik.screens.SearchActivity;
import in.wellenix.sellqwik.screens.SubCategoryListingActivity;
import in.wellenix.sellqwik.screens.adapters.CustomArrayAdapter;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

public class OtherScreensTest extends AppTestBase {

	/**
	 * Used to clear started intents so that later lookups see only new ones.
	 */
	ShadowApplication app;

	@Before
	public void shadowApp() {
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	@Test
	public void categoryListingShowsSubcategoriesAndNewProductsSliderAndOpensThem() {
		ListView homeList = homeList();
		// Position 3 of the home list opens Women here, and position 1 opens Banner Categories
		// further down.
		homeList.performItemClick(null, 3, 3);
		CategoryListingActivity women = Robolectric.buildActivity(CategoryListingActivity.class,
				next(CategoryListingActivity.class)).setup().get();
		assertEquals("Women", ((TextView) women.findViewById(R.id.txt_brand_name)).getText().toString());
		// Women shows no New Products slider; its switcher container is gone.
		assertEquals(View.GONE, women.findViewById(R.id.switcherContainer).getVisibility());
		ListView rows = (ListView) women.findViewById(R.id.product_details);
		assertEquals(Arrays.asList("Dresses", "Tops"), texts(rows, R.id.text1));
		// Tapping the first row, Dresses, opens its products with cat productId "10".
		rows.getAdapter().getView(0, null, rows).performClick();
		assertEquals("10", ((ProductItem) next(CategoryDetailsActivity.class).getSerializableExtra("cat")).productId);

		// Home's children, as the home list builds them, hold New Products: they fill the slider.
		ArrayList<ProductItem> children = new ArrayList<ProductItem>();
		for (int i = 0; i < homeList.getAdapter().getCount(); i++)
			children.add((ProductItem) homeList.getAdapter().getItem(i));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryListingActivity.class)
				.putExtra("subcats", children).putExtra("id", "3").putExtra("name", "Home");
		// A failed fetch of New Products says why; Back closes the message.
		String session = Wellenix.getInstance().getSessionId();
		// An expired session makes the New Products fetch fail. The pager adapter being set marks
		// the end of that fetch, and only then is the real session restored for later screens.
		Wellenix.getInstance().setSessionId("expired");
		CategoryListingActivity failed = Robolectric.buildActivity(CategoryListingActivity.class,
				new Intent(intent).putExtra("subcats", new ArrayList<ProductItem>(children))).setup().get();
		waitFor(() -> ((ViewPager) failed.findViewById(R.id.jazzy_pager)).getAdapter() != null);
		Wellenix.getInstance().setSessionId(session);
		assertEquals(failed.getString(R.string.unknown_error), dialogText());
		// Cancelling stands in for Back.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Intent cached = new Intent(intent).putExtra("subcats", new ArrayList<ProductItem>(children));
		CategoryListingActivity home = Robolectric.buildActivity(CategoryListingActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.jazzy_pager);
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(View.VISIBLE, home.findViewById(R.id.switcherContainer).getVisibility());
		assertEquals(Arrays.asList("Classic Oxford Shirt", "Slim Chinos", "Floral Maxi Dress", "Leather Watch"), slides(pager));
		// The successful fetch stored four New Products under category "4", the same four the
		// slider shows.
		assertEquals(4, stored("4"));
		// From the stored New Products one timer moves the slider, and none once the screen is gone.
		ActivityController<CategoryListingActivity> again = Robolectric.buildActivity(CategoryListingActivity.class, cached).setup();
		ViewPager cachedPager = (ViewPager) again.get().findViewById(R.id.jazzy_pager);
		idleFor(1000);
		assertEquals(0, cachedPager.getCurrentItem());
		again.destroy();
		idleFor(4500);
		assertEquals(0, cachedPager.getCurrentItem());
		// View all opens the product list, which must load the same four products in the slider's
		// order.
		home.viewAll(null);
		CategoryDetailsActivity all = Robolectric.buildActivity(CategoryDetailsActivity.class, next(CategoryDetailsActivity.class)).setup().get();
		ListView allList = (ListView) all.findViewById(R.id.product_details);
		waitFor(() -> allList.getAdapter() != null && allList.getAdapter().getCount() == 4);
		assertEquals(slides(pager), ProductListTest.names(allList.getAdapter()));
		((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
		Intent slide = next(ProductDetailsActivityWithPager.class);
		assertEquals("102", ((ProductItem) slide.getSerializableExtra("item")).productId);
		// With that message gone, the product page stays when it stops.
		ActivityController<ProductDetailsActivityWithPager> page = Robolectric.buildActivity(ProductDetailsActivityWithPager.class, slide).setup();
		// The error dialog was cancelled earlier, so pausing and stopping the product page must
		// not finish it.
		page.pause().stop();
		assertFalse(page.get().isFinishing());
		rows = (ListView) home.findViewById(R.id.product_details);
		// Home's listing rows are its children in stored order. Row 0, Banner Categories, opens a
		// listing with id "5" and its two subcategories.
		assertEquals(Arrays.asList("Banner Categories", "Men", "Women", "Accessories"), texts(rows, R.id.text1));
		rows.getAdapter().getView(0, null, rows).performClick();
		Intent banners = next(CategoryListingActivity.class);
		assertEquals("5", banners.getStringExtra("id"));
		assertEquals(Arrays.asList("Summer Sale", "Festive Picks"), names(banners.getSerializableExtra("subcats")));
	}

	@Test
	public void olderHomeScreensShowSliderAndSections() {
		// Sections compare as sets of names, so the test does not depend on cell order.
		HashSet<String> newProducts = new HashSet<String>(Arrays.asList("Classic Oxford Shirt", "Slim Chinos", "Floral Maxi Dress", "Leather Watch"));
		Map<String, HashSet<String>> sections = new HashMap<String, HashSet<String>>();
		sections.put("Banner Categories", new HashSet<String>(Arrays.asList("Summer Sale", "Festive Picks")));
		sections.put("Women", new HashSet<String>(Arrays.asList("Dresses", "Tops")));
		// The newer one fetches with the session it is given. Its leaf sections are read as soon as the
		// New Products arrive, whether or not their own products are stored yet, so only the sections
		// of subcategories are sure to be full.
		// Women, a category with subcategories, is stored last among Home's children.
		Intent start = start();
		// Parent "3" makes Women a child of Home, stored after those already in the store.
		category("9", "Women");
		HomeActivitynew fetching = Robolectric.buildActivity(HomeActivitynew.class, start).setup().get();
		ViewPager pager = (ViewPager) fetching.findViewById(R.id.jazzy_pager);
		ListView list = (ListView) fetching.findViewById(R.id.sectionedGrid_list);
		// The wait ends only once four slides are shown, categories 8 and 12 each hold three
		// stored products, and the Banner and Women sections are full.
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4 && stored("8") == 3 && stored("12") == 3 && list.getAdapter() != null
				&& sections(list).entrySet().containsAll(sections.entrySet()));
		assertEquals(newProducts, new HashSet<String>(slides(pager)));
		// New Products feeds the slider only, never a section.
		assertFalse(sections(list).containsKey("New Products"));
		// A subcategory without subcategories of its own lists its products.
		tap(list, "Women");
		// "9" is the id that category() gave Women.
		assertEquals("9", ((ProductItem) next(CategoryDetailsActivity.class).getSerializableExtra("cat")).catId);
		// The old one builds from what is stored.
		sections.put("Men", new HashSet<String>(Arrays.asList("Classic Oxford Shirt", "Slim Chinos", "Linen Kurta")));
		sections.put("Accessories", new HashSet<String>(Arrays.asList("Leather Watch", "Canvas Backpack", "Aviator Sunglasses")));
		HomeActivity_old old = Robolectric.buildActivity(HomeActivity_old.class).setup().get();
		ViewPager oldPager = (ViewPager) old.findViewById(R.id.jazzy_pager);
		ListView oldList = (ListView) old.findViewById(R.id.sectionedGrid_list);
		waitFor(() -> oldPager.getAdapter() != null && oldPager.getAdapter().getCount() == 4 && oldList.getAdapter() != null);
		assertEquals(newProducts, new HashSet<String>(slides(oldPager)));
		assertEquals(sections, sections(oldList));
		tap(oldList, "Women");
		assertEquals("9", ((ProductItem) next(CategoryDetailsActivity.class).getSerializableExtra("cat")).catId);

		// Without a session the newer one logs in with the app's API account before it fetches.
		RuntimeEnvironment.getApplication().getContentResolver().delete(Constant.PRODUCT_CONTENT_URI, null, null);
		HomeActivitynew signedIn = Robolectric.buildActivity(HomeActivitynew.class).setup().get();
		ViewPager loggedIn = (ViewPager) signedIn.findViewById(R.id.jazzy_pager);
		// Its fetch of the sections ends too, so that it reads no categories stored below.
		ViewSwitcher bottom = (ViewSwitcher) signedIn.findViewById(R.id.switcher2);
		// Displayed child 1 of the bottom switcher marks the end of the section fetch.
		waitFor(() -> loggedIn.getAdapter() != null && loggedIn.getAdapter().getCount() == 4 && bottom.getDisplayedChild() == 1);

		// Without New Products, and with one category of products that is new to the screens.
		RuntimeEnvironment.getApplication().getContentResolver().delete(Constant.CATEGORY_CONTENT_URI,
				CategoryItem.KEY_NAME + " IN ('New Products', 'Men', 'Accessories')", null);
		// Shoes, id 13, is stored with one product of its own.
		category("13", "Shoes");
		ContentValues shoe = new ContentValues();
		shoe.put(ProductItem.KEY_PRODUCT_ID, "901");
		shoe.put(ProductItem.KEY_CATID, "13");
		shoe.put(ProductItem.KEY_NAME, "Canvas Shoe");
		RuntimeEnvironment.getApplication().getContentResolver().insert(Constant.PRODUCT_CONTENT_URI, shoe);
		ListView shoes = (ListView) Robolectric.buildActivity(HomeActivitynew.class).setup().get().findViewById(R.id.sectionedGrid_list);
		waitFor(() -> shoes.getAdapter() != null && sections(shoes).containsKey("Shoes"));
		// After the deletions, the old screen's sections are exactly Banner Categories, Women and
		// Shoes.
		sections.remove("Men");
		sections.remove("Accessories");
		sections.put("Shoes", new HashSet<String>(Arrays.asList("Canvas Shoe")));
		ListView oldShoes = (ListView) Robolectric.buildActivity(HomeActivity_old.class).setup().get().findViewById(R.id.sectionedGrid_list);
		waitFor(() -> oldShoes.getAdapter() != null);
		assertEquals(sections, sections(oldShoes));
	}

	/** Stores a child of Home, after the categories stored so far. */
	private static void category(String id, String name) {
		ContentValues values = new ContentValues();
		values.put(CategoryItem.KEY_CATEGORY_ID, id);
		values.put(CategoryItem.KEY_PARENTID, "3");
		values.put(CategoryItem.KEY_NAME, name);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Constant.CATEGORY_CONTENT_URI, values);
	}

	/** Taps the first tile of the section with that header. */
	private static void tap(ListView list, String header) {
		// Every row is scanned, so each section with a matching header has its first tile clicked.
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			View v = list.getAdapter().getView(row, null, list);
			if (header.equals(((TextView) v.findViewById(R.id.bookRow_header)).getText().toString()))
				((ViewGroup) v.findViewById(R.id.bookRow_itemHolder)).getChildAt(0).performClick();
		}
	}

	private static int stored(String category) {
		// Counts stored products whose category id matches.
		return RuntimeEnvironment.getApplication().getContentResolver().query(Constant.PRODUCT_CONTENT_URI, null,
				ProductItem.KEY_CATID + "=?", new String[] { category }, null).getCount();
	}

	@Test
	public void searchSubCategoryListingAndProductRows() {
		Application context = RuntimeEnvironment.getApplication();
		HomeActivity bare = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The search button opens the search screen. An app_data bundle is added before it is
		// built.
		bare.findViewById(R.id.btnSearch).performClick();
		Intent search = next(SearchActivity.class);
		Bundle appData = new Bundle();
		appData.putString("hello", "world");
		SearchActivity searching = Robolectric.buildActivity(SearchActivity.class, search.putExtra("app_data", appData)).setup().get();
		ViewGroup content = (ViewGroup) ((ViewGroup) searching.findViewById(android.R.id.content)).getChildAt(0);
		// The second child of the content view shows the searching text.
		assertEquals(context.getString(R.string.searching), ((TextView) content.getChildAt(1)).getText().toString());
		app.clearNextStartedActivities();

		ListView home = homeList();
		home.performItemClick(null, 3, 3);
		// Copies the extras of the intent that the Women tap started into a
		// SubCategoryListingActivity intent.
		Intent intent = new Intent(context, SubCategoryListingActivity.class).putExtras(next(CategoryListingActivity.class));
		ActivityController<SubCategoryListingActivity> listing = Robolectric.buildActivity(SubCategoryListingActivity.class, intent).setup();
		SubCategoryListingActivity women = listing.get();
		ListView list = (ListView) women.findViewById(R.id.sectionedGrid_list);
		waitFor(() -> list.getAdapter() != null);
		// Kept here as ordered lists, so cell order is checked as well. Women must have exactly
		// two sections.
		Map<String, List<String>> sections = new HashMap<String, List<String>>();
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			View v = list.getAdapter().getView(row, null, list);
			sections.put(((TextView) v.findViewById(R.id.bookRow_header)).getText().toString(), cells(v));
		}
		assertEquals(Arrays.asList("Floral Maxi Dress", "Wrap Dress"), sections.get("Dresses"));
		assertEquals(Arrays.asList("Silk Blouse", "Striped Tee"), sections.get("Tops"));
		assertEquals(2, sections.size());
		women.viewAll(null);
		Intent all = next(CategoryDetailsActivity.class);
		assertEquals("10", ((ProductItem) all.getSerializableExtra("cat")).productId);
		// View all passes Women's cat, id "10", with an empty products list.
		assertTrue(((List<?>) all.getSerializableExtra("products")).isEmpty());
		((ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.bookRow_itemHolder)).getChildAt(1).performClick();
		assertTrue(Arrays.asList("202", "204").contains(
				((ProductItem) next(ProductDetailsActivityWithPager.class).getSerializableExtra("item")).productId));
		// A header opens its category; the sections stay for the return below.
		Map<String, HashSet<String>> shown = sections(list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.bookRow_header).performClick();
		assertTrue(shown.containsKey(((ProductItem) next(CategoryDetailsActivity.class).getSerializableExtra("cat")).name));
		// Home's own products are fetched after Women's, and its subcategories without products
		// leave the others' sections as they are.
		ArrayList<ProductItem> children = new ArrayList<ProductItem>();
		for (int i = 0; i < home.getAdapter().getCount(); i++)
			children.add((ProductItem) home.getAdapter().getItem(i));
		// Home's listing must show New Products, Men and Accessories among its sections, with Men
		// holding exactly these three names.
		ListView homeSections = (ListView) Robolectric.buildActivity(SubCategoryListingActivity.class, new Intent(context,
				SubCategoryListingActivity.class).putExtra("subcats", children).putExtra("id", "3")).setup().get().findViewById(R.id.sectionedGrid_list);
		waitFor(() -> homeSections.getAdapter() != null);
		Map<String, HashSet<String>> homeShown = sections(homeSections);
		assertTrue(homeShown.keySet().containsAll(Arrays.asList("New Products", "Men", "Accessories")));
		assertEquals(new HashSet<String>(Arrays.asList("Classic Oxford Shirt", "Slim Chinos", "Linen Kurta")), homeShown.get("Men"));
		// Banners' fetch fails: no sections and an error, and stopping with it up closes that screen only.
		String session = Wellenix.getInstance().getSessionId();
		// The expired session makes the Banner fetch fail. The screen shows no sections and the
		// server error. The session is restored once the adapter is set.
		Wellenix.getInstance().setSessionId("expired");
		home.performItemClick(null, 1, 1);
		ActivityController<SubCategoryListingActivity> banners = Robolectric.buildActivity(SubCategoryListingActivity.class,
				new Intent(context, SubCategoryListingActivity.class).putExtras(next(CategoryListingActivity.class))).setup();
		ListView empty = (ListView) banners.get().findViewById(R.id.sectionedGrid_list);
		waitFor(() -> empty.getAdapter() != null);
		Wellenix.getInstance().setSessionId(session);
		assertEquals(0, empty.getAdapter().getCount());
		assertEquals(context.getString(R.string.error_in_server), dialogText());
		// Stopping with the error up finishes the Banner screen only. Women, stopped and
		// restarted, is not finishing and keeps the same sections after 100 ms.
		banners.pause().stop();
		assertTrue(banners.get().isFinishing());
		// Back on Women, its sections are as they were.
		listing.pause().stop();
		assertFalse(women.isFinishing());
		listing.restart().resume();
		idleFor(100);
		assertEquals(shown, sections(list));

		Product shirt = new Product(), tee = new Product();
		shirt.setProductName("Classic Oxford Shirt");
		shirt.setProductDesc("Button-down oxford shirt in soft cotton.");
		tee.setProductName("Striped Tee");
		tee.setProductDesc("Breton striped cotton tee.");
		ListView rows = new ListView(context);
		// The adapter fills the name and description for each Product in list order.
		rows.setAdapter(new CustomArrayAdapter(context, new ArrayList<Product>(Arrays.asList(shirt, tee))));
		assertEquals(Arrays.asList("Classic Oxford Shirt", "Striped Tee"), texts(rows, R.id.product_name));
		assertEquals(Arrays.asList("Button-down oxford shirt in soft cotton.", "Breton striped cotton tee."), texts(rows, R.id.product_desc));
		View recycled = rows.getAdapter().getView(0, null, rows);
		// Passing a row back as the convert view makes the adapter reuse it, and that row then
		// shows the second product.
		assertEquals(recycled, rows.getAdapter().getView(1, recycled, rows));
		assertEquals("Striped Tee", ((TextView) recycled.findViewById(R.id.product_name)).getText().toString());
	}

	/** The home list of a logged-in start. */
	private ListView homeList() {
		// HOME_SCREEN is 0 only while this screen is built and is restored in finally.
		int shipped = Constant.HOME_SCREEN;
		Constant.HOME_SCREEN = 0;
		try {
			return (ListView) Robolectric.buildActivity(HomeActivityList.class, start()).setup().get().findViewById(R.id.sectionedGrid_list);
		} finally {
			Constant.HOME_SCREEN = shipped;
		}
	}

	/** Runs the main looper for the given time. */
	private static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition turns true only after millis of wall-clock time have passed.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The text of the error dialog shown last. */
	private static String dialogText() {
		// Reads the first child of the dialog's custom view as the message text.
		return ((TextView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).getText().toString();
	}

	private static List<String> slides(ViewPager pager) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			names.add(((TextView) ((View) pager.getAdapter().instantiateItem(pager, i)).findViewById(R.id.text1)).getText().toString());
		return names;
	}

	private static Map<String, HashSet<String>> sections(ListView list) {
		Map<String, HashSet<String>> sections = new HashMap<String, HashSet<String>>();
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			View v = list.getAdapter().getView(row, null, list);
			// A repeated header overwrites the earlier entry for that header.
			sections.put(((TextView) v.findViewById(R.id.bookRow_header)).getText().toString(), new HashSet<String>(cells(v)));
		}
		return sections;
	}

	private static List<String> cells(View row) {
		List<String> names = new ArrayList<String>();
		ViewGroup cells = (ViewGroup) row.findViewById(R.id.bookRow_itemHolder);
		// Only VISIBLE cells are read; hidden cells in a row are skipped.
		for (int i = 0; i < cells.getChildCount(); i++)
			if (cells.getChildAt(i).getVisibility() == View.VISIBLE)
				names.add(((TextView) cells.getChildAt(i).findViewById(R.id.text1)).getText().toString());
		return names;
	}

	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return texts;
	}
}
