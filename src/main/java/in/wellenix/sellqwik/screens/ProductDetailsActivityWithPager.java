/*
 * Shows a swipeable pager of product detail pages for the list the launching product belongs to,
 * and routes cart, order, share and video actions from the page on screen. onCreate marks every
 * notification read, reads the "item", "productId" and "name" extras and calls init, which queries
 * favourites or products by the item's category (or by its product id when it has none), builds
 * one ProductItem per row and opens the pager on the matching row. Button handlers reach the shown
 * page through getVisibleFragment, and onOrder either records the product in the quick cart table
 * or hands it to login or an order screen, with onActivityResult resuming after login. The options
 * menu draws cart and favourite badges from counts refreshed in onResume.
 */
package in.wellenix.sellqwik.screens;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import dev.dworks.libs.astickyheader.loader.FileCache;
import dev.dworks.libs.astickyheader.loader.ImageLoader;
import dev.dworks.libs.astickyheader.loader.Utils;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductDetailsActivityWithPager extends BaseActivity
		implements DialogClickListener {

	private ViewPager mPager;
	private ScreenSlidePagerAdapter mPagerAdapter;
	ArrayList<ProductItem> items;
	/**
	 * Products already added to the quick cart on this screen; onOrder checks it to skip repeat
	 * adds, and each init call replaces it with an empty list.
	 */
	ArrayList<ProductItem> itemsSelected;
	String TAG = ProductDetailsActivityWithPager.class
			.getName();
	/**
	 * Starts at 5 but init sets it to the row count before the adapter is attached, and getCount
	 * returns it as the page count.
	 */
	private int NUM_PAGES = 5;
	/**
	 * Page the pager opens on; init sets it to the launching product's row and the page listener
	 * keeps it in step with swipes.
	 */
	int currentItemIndex = 0;
	FileCache fileCache = new FileCache(this);
	private ImageSwitcher imageSwitcher;
	ImageLoader imageLoader;
	ImageLoader loader;
	int position;
	String productId;
	String customer;
	ArrayList<String> urlDetails;
	ProductItem productItem;
	SearchView searchView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ProductDetailsActivityWithPager onCreate ");
		setContentView(R.layout.activity_screen_slide);
		
		// Marks every notification row as read (no selection), then queries all rows only to log
		// their count before closing the cursor.
		ContentValues values = new ContentValues();
		values.put(NotificationItem.KEY_ISREAD_NOTIFY, 1);
		getContentResolver().update(Constant.NOTIFICATION_CONTENT_URI, values, null, null);
		Cursor c = getContentResolver().
				query(Constant.NOTIFICATION_CONTENT_URI, null, null,null, null);
				Log.d(TAG,"NotificationTextActivity oncreate c count" +c.getCount());
		c.close();

		// init reads productItem.catId at once, so the launching intent must carry a ProductItem
		// under "item".
		productItem = (ProductItem) getIntent()
				.getSerializableExtra(
						"item");
		 productId = getIntent().getStringExtra(
				"productId");
		 customer = getIntent().getStringExtra("name");
		Log.d(TAG,
				"ProductDetailsActivityWithPager productItem " + productItem);
		Log.d(TAG, "ProductDetailsActivityWithPager productId " + productId);
		Log.d(TAG, "ProductDetailsActivityWithPager customer " + customer);
		init();
	}

	/**
	 * Chooses one query from the launching item: the favourites table filtered to the favourite
	 * category key when catId equals it ignoring case, else products of that category, else
	 * products with that product id, the product queries using Constant's sort order. With neither
	 * catId nor productId no cursor is made, items stays empty and the pager is not set up.
	 */
	public void init() {
		Cursor cc;
		CursorLoader loadercursor = null;
		Log.d(TAG,
				"ProductDetailsActivityWithPager init productItem.catId "
						+ productItem.catId);
		if (productItem.catId != null
				&& productItem.catId
						.equalsIgnoreCase(CategoryItem.KEY_FAV)) {
			Log.d(TAG,
					"ProductDetailsActivityWithPager customer first case ");

			loadercursor = new CursorLoader(
					this,
					Constant.FAVPRODUCT_CONTENT_URI,
					null,
					ProductItem.KEY_CATID + "=?  ",
					new String[] { CategoryItem.KEY_FAV },
					null);
		}

		else {
			Log.d(TAG,
					"ProductDetailsActivityWithPager customer second case ");

			if (productItem.catId != null) {
				loadercursor = new CursorLoader(
						this,
						Constant.PRODUCT_CONTENT_URI,
						null,
						ProductItem.KEY_CATID + "=?",
						new String[] { productItem.catId },
						Constant.getProductSortingOrder());
			} else if (productItem.productId != null) {
				loadercursor = new CursorLoader(
						this,
						Constant.PRODUCT_CONTENT_URI,
						null,
						ProductItem.KEY_PRODUCT_ID
								+ "=?",
						new String[] { productItem.productId },
						Constant.getProductSortingOrder());

			}

		}
		items = new ArrayList<ProductItem>();
		cc = null;
		if (loadercursor != null) {
			// loadInBackground runs the query synchronously on the calling thread and returns the
			// cursor, so the rows are read right here.
			cc = loadercursor
					.loadInBackground();
		}

		Log.d(TAG,
				"ProductDetailsActivityWithPager fav db count "
						+ (cc != null ? cc.getCount() : 0));

		if (cc != null && cc.getCount() > 0) {
			int count = 0;
			while (cc.moveToNext()) {
				ProductItem item = new ProductItem();
				item.createdAt = cc
						.getString(cc
								.getColumnIndex(ProductItem.KEY_CREATED_AT));
				item.description = cc
						.getString(cc
								.getColumnIndex(ProductItem.KEY_DESCRIPTION));
				item.shortDescription = cc
						.getString(cc
								.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
		
				item.imageId = cc
						.getString(cc
								.getColumnIndex(ProductItem.KEY_IMAGE));
				item.name = cc
						.getString(cc
								.getColumnIndex(ProductItem.KEY_NAME));

				// If the price column cannot be read as a double, the row is kept with a price of
				// 0.
				try {
					item.price = cc
							.getDouble(cc
									.getColumnIndex(ProductItem.KEY_PRICE));
					Log.d(TAG,
							"ProductDetailsActivityWithPager item.price "
									+ item.price);
				} catch (Exception e) {
					item.price = 0;
					e.printStackTrace();
					Log.d(TAG,
							"ProductDetailsActivityWithPager item.price exception"
									+ e.getMessage());

				}

				
				item.productId = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
				item.updatedAt = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_UPDATED_AT));
				item.type = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_TYPE));
				item.sku = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_SKU));
				item.videourl = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_VIDEOURL));
				item.isFav = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_ISFAV));
				item.ins_time = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_TIME));
				item.catId = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_CATID));

			
					item.user = cc.getString(cc
							.getColumnIndex(ProductItem.KEY_USER));

			
					item.email = cc.getString(cc
							.getColumnIndex(ProductItem.KEY_EMAIL));

		
				// qty is read as text and parsed; a null or non-numeric value makes
				// Integer.parseInt throw NumberFormatException out of init.
				item.qty = Integer.parseInt(cc.getString(cc
						.getColumnIndex(ProductItem.KEY_QTY)));

				// Remembers the position of the launching product so the pager opens on it; if it
				// is the third row, currentItemIndex becomes 2, and if several rows match, the
				// last one wins.
				if (productItem.productId
						.equalsIgnoreCase(item.productId)) {
					currentItemIndex = count;
				}

				items.add(item);
				count++;
			}

			// The adapter, page listener and starting page are set only when rows exist; an empty
			// result leaves mPager and mPagerAdapter null.
			NUM_PAGES = items.size();
			mPager = (ViewPager) findViewById(R.id.pager);
			mPagerAdapter = new ScreenSlidePagerAdapter(
					getSupportFragmentManager());
			mPager.setAdapter(mPagerAdapter);
			mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Recreating the options menu on each page change redraws the badges for the
					// page now shown.
					supportInvalidateOptionsMenu();
					currentItemIndex = position;
				}
			});
			mPager.setCurrentItem(currentItemIndex);

		}
		if (cc != null) {
			cc.close();
		}

		itemsSelected = new ArrayList<ProductItem>();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Builds a ScreenSlidePageFragment for an entry of items when the pager asks;
	 * FragmentStatePagerAdapter may drop off-screen pages and call getItem again for the same
	 * position.
	 */
	private class ScreenSlidePagerAdapter
			extends
				FragmentStatePagerAdapter {
		/**
		 * Last fragment built for each position; entries are overwritten on rebuild and never
		 * removed, and only the refresh log line reads it.
		 */
		HashMap<Integer, ScreenSlidePageFragment> pageFragments = null;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			pageFragments = new HashMap<Integer, ScreenSlidePageFragment>();
		}

		@Override
		public Fragment getItem(int position) {
			ScreenSlidePageFragment fragment = ScreenSlidePageFragment
					.create(ProductDetailsActivityWithPager.this, items
							.get(position),
							ProductDetailsActivityWithPager.this);

			Log.d(TAG,
					"Productdetail order onOrder slide product name  "
							+ productItem.name);
	
			fragment.setThumnailUrl(productItem.imageId);
			String n = fragment.productItem.imageId;
			
			Log.d(TAG,"imageId n  " +n);
			
			pageFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

	/**
	 * Returns the first fragment whose user-visible hint is set, which FragmentStatePagerAdapter
	 * gives only to the current page, or null when no fragment has it; the cast expects every
	 * visible fragment to be a ScreenSlidePageFragment.
	 */
	public ScreenSlidePageFragment getVisibleFragment() {
		FragmentManager fragmentManager = ProductDetailsActivityWithPager.this
				.getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		for (Fragment fragment : fragments) {
			if (fragment != null && fragment.getUserVisibleHint()) {

				return (ScreenSlidePageFragment) fragment;
			}
		}
		return null;
	}

	/**
	 * Shares the shown product's image URL and name through Wellenix.
	 */
	public void onClick(View v) {
		ScreenSlidePageFragment fragment = getVisibleFragment();
		String url = fragment.productItem.imageId;
		String productname = fragment.productItem.name;
		Wellenix.getInstance().share(this,
				url, productname);
	}
	
	/**
	 * Opens VideoViewActivity with the shown product's video URL under the "url" extra.
	 */
	public void onCheckVideo(View v) { 
	    Intent myIntent = new Intent(this, VideoViewActivity.class); 
	    myIntent.putExtra("url", getVisibleFragment().productItem.videourl);
	    startActivity(myIntent); 
	}

	/**
	 * Acts on the shown page's product and ignores v, so onActivityResult can call it with null.
	 * With the quick cart on, the product is added once per init: the selected-order row for its
	 * id gets a fresh "time" if present, else a row is inserted, then counts, menu badges and a
	 * toast follow. Otherwise it starts login with request code 100 when login is required and
	 * absent, or opens OrderScreen1 for configurable products and Order2Popup for the rest and
	 * then finishes.
	 */
	public void onOrder(View v) {

		ScreenSlidePageFragment fragment = getVisibleFragment();
		Log.d("Msg", "Productdetail order onOrder fragment  " + fragment);
		if (fragment != null) {
			Log.d("Msg",
					"Productdetail order onOrder fragment.productItem  "
							+ fragment.productItem);
		}
		if (fragment != null && fragment.productItem != null) {
			Log.d("Msg",
					"Productdetail order onOrder product name  "
							+ fragment.productItem.name);
			Log.d("Msg",
					"Productdetail order onOrder product type  "
							+ fragment.productItem.type);
		}

		if (fragment != null && fragment.productItem != null) {

			Log.d("Msg",
					"Productdetail order onOrder product name  "
							+ fragment.productItem.name);

			if (Constant.ENABLE_ORDER_QUICK_CART) {
				Log.d("Msg",
						"Productdetail order onOrder enable quick cart  "
								+ Constant.ENABLE_ORDER_QUICK_CART);

				// contains compares with ProductItem's equals, so taps on a product already in
				// itemsSelected add nothing.
				if (!itemsSelected.contains(fragment.productItem)) {
					itemsSelected.add(fragment.productItem);
					ContentValues vals = new ContentValues();

					vals.put("time",
							System.currentTimeMillis());
					Log.d("OrderScreen3",
							"Productdetail order onOrder storing id "
									+ fragment.productItem.productId);

					vals.put("pid",
							fragment.productItem.productId);
					// Querying first and then updating or inserting keeps one row per product id
					// in the selected-order table.
					Cursor crows = getContentResolver()
							.query(Constant.ORDER_SELECTED_URI,
									new String[]{"pid"},
									"pid =? ",
									new String[]{fragment.productItem.productId},
									null);
					if (crows != null && crows.getCount() > 0) {

						getContentResolver().update(Constant.ORDER_SELECTED_URI,
								vals,
								"pid =? ",
								new String[]{fragment.productItem.productId});

						Log.d(TAG, "Productdetail order onOrder updated ");
					} else {
						getContentResolver().insert(
								Constant.ORDER_SELECTED_URI, vals);
					}
					if (crows != null) {
						crows.close();
					}
					Log.d(TAG, "Productdetail order onOrder Inserted ");
					Wellenix.getInstance().updateCounts();
					// Both invalidations make onCreateOptionsMenu run again so the cart badge
					// shows the count just updated.
					invalidateOptionsMenu();
					supportInvalidateOptionsMenu();
					Toast.makeText(this,
							"Product added to cart ", Toast.LENGTH_LONG)
							.show();

				}
			} else {
				if (Constant.ENABLE_LOGIN_FOR_ORDER && !Wellenix.getInstance().getPrefs().getIsLogin()) {

					Intent i = new Intent(this, LoginActivity.class);
					i.putExtra("item", fragment.productItem);
					// Request code 100 is the code onActivityResult checks before calling onOrder
					// again.
					startActivityForResult(i, 100);

				} else {
					// The type check reads the visible page's product, the one the extra sends.
					if(fragment.productItem.type.equals(Constant.PRODUCT_TYPE_CONFIGURABLE))
					{

				
					Log.d("Msg", "onOrder Productdetail type configurble  ");
					Intent i = new Intent(this, OrderScreen1.class);
					i.putExtra("item", fragment.productItem);
					startActivity(i);
				
					}else{
						Log.d("Msg", "onOrder Productdetail type not configurble  ");
						Intent i = new Intent(this, Order2Popup.class);
						i.putExtra("item", fragment.productItem);
						startActivity(i);
					
						}
					// The login path above keeps the pager open; onActivityResult goes on with the order.
					finish();
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		// Back from the login onOrder started: the order goes on with the page still shown.
		if (requestCode == 100 && resultCode == RESULT_OK)
			onOrder(null);
	}

	/**
	 * Clears the stored favourite-user data, then reruns init, which reloads the pages and empties
	 * itemsSelected so products can be added to the cart again.
	 */
	public void clearCustomer() {
		Wellenix.getInstance().getPrefs().setFavUserDTONull();

		init();
		Toast.makeText(this, "Customer info reset",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "Productdetail order onOrder onCreateOptionsMenu ");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menudef, menu);
		Log.d(TAG, "Productdetail order onOrder onCreateOptionsMenu inflate ");

		// set Badge Count
		if (Wellenix.count != -1) {
			MenuItem item = menu.findItem(R.id.action_cart);
			Log.d(TAG, "Productdetail order onOrder onCreateOptionsMenu item "
					+ item);
			// The cart icon must be a LayerDrawable for Utils.setBadgeCount to draw Wellenix.count
			// on it; a count of -1 skips the badge entirely.
			LayerDrawable icon = (LayerDrawable) item.getIcon();
			Log.d(TAG, "Productdetail order onOrder onCreateOptionsMenu icon "
					+ icon);

			Utils.setBadgeCount(this, icon, Wellenix.count);
		}

		// set Badge Count
		if (Wellenix.favcount != -1) {
			// Same as the cart badge, using Wellenix.favcount and the favourites item.
			MenuItem item = menu.findItem(R.id.action_favorite);
			LayerDrawable icon = (LayerDrawable) item.getIcon();
			Utils.setBadgeCount(this, icon, Wellenix.favcount);
		}
		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);

		searchView = (SearchView) MenuItemCompat
				.getActionView(searchViewMenuItem);
		int searchImgId = R.id.search_button; // I used the explicit layout ID
												// of searchview's ImageView
		ImageView v = (ImageView) searchView.findViewById(searchImgId);
		v.setImageResource(R.drawable.ic_action_search);

		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		// Submitting opens SearchResultsActivity with the query under "query", clearing any
		// activities above an existing instance; returning false also lets the SearchView run its
		// own default submit action.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent intent = new Intent(ProductDetailsActivityWithPager.this,
						SearchResultsActivity.class);
				intent.putExtra("query", query);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent i;
		switch (item.getItemId()) {

			case R.id.action_refresh :

				Log.d(TAG,
						"Productdetail order onOrder onCreateOptionsMenu refresh click ");
				Log.d(TAG,
						"Productdetail order onOrder onCreateOptionsMenu refresh click-- "
								+ mPagerAdapter.pageFragments.get(mPager
										.getCurrentItem()));
				ScreenSlidePageFragment fragment = getVisibleFragment();

				Log.d(TAG,
						"Productdetail order onOrder onCreateOptionsMenu refresh click fragment."
								+ "refreshCalled();");
				// Asks the shown page's fragment to refresh its own content; the pager and its
				// items are left as they are.
				fragment.refreshCalled();

				break;
			case R.id.action_cart :
				// The cart opens only with a positive count: quick-cart mode goes to OrderScreen1,
				// otherwise OrderScreen3 with "isCart" set to true.
				if (Wellenix.count > 0) {
					Log.d(TAG,
							"Productdetail order onOrder onOptionsItemSelected count "
									+ Wellenix.count);
					if (Constant.ENABLE_ORDER_QUICK_CART) {
						i = new Intent(this, OrderScreen1.class);
					} else {
						i = new Intent(this, OrderScreen3.class);
						i.putExtra("isCart", true);
					}
					startActivity(i);
				} else {
					Toast.makeText(this,
							"Cart is empty",
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.action_enquiry :
				Intent intent = new Intent(this,
						EnquiryInputActivity.class);
				startActivity(intent);
				break;
			case R.id.action_clearcust :
				clearCustomer();
				break;
			case R.id.action_favorite : {
				Wellenix.openFavorites();
			}
				break;
			case R.id.action_notifications :
				Wellenix.openNotifications();
				break;

			default :
				break;
		}
		// Reached after every case, handled or not, so the superclass also sees each selection.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSearchRequested() {
		// Starts the system search with no initial text and an app-data bundle whose "query" entry
		// holds the fixed string "query".
		Bundle appData = new Bundle();
		appData.putString("query", "query");
		startSearch(null, false, appData, false);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Update cart count and invalidate menu bar
		Wellenix.getInstance().updateCounts();
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session opened here is closed in onStop, giving one session per visible
		// period.
		FlurryAgent.onStartSession(this,
				Constant.FLURRY_ACCOUNT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// isDialogDisplayed is inherited state; when it is set on stop, okClicked finishes the
		// activity.
		if (isDialogDisplayed) {
			okClicked();
		}
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void okClicked() {
		finish();
	}
}
