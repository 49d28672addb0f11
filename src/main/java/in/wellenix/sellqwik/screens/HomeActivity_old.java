/*
 * Builds a home screen from the category and product content providers: a pager of "New Products"
 * tiles on top and a sectioned grid below, showing up to four items per category. onCreate reads
 * the child categories of a fixed parent id. Categories that have their own children become
 * subcategory sections in parentCategories, and the rest stay in pendingCatIds. It then starts the
 * TOP and BOTTOM loaders. onLoadFinished fills topData for the pager, or turns parentCategories
 * into the parallel sectionHeaders and sectionItems arrays that BookcaseAdapter reads. A tap opens
 * product details, a subcategory listing or a category's product list, depending on the tapped
 * item.
 */
package in.wellenix.sellqwik.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;

import dev.dworks.libs.astickyheader.loader.ImageLoader;
import dev.dworks.libs.astickyheader.loader.TiltImageLoader;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import velosmobile.utils.SectionableAdapter;

@SuppressLint("NewApi")
public class HomeActivity_old extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	MyAdapter topAdapter;
	BookcaseAdapter adapter;
	ListView list;
	/**
	 * Pages of the top pager. MyAdapter reads it by position, and the TOP branch of onLoadFinished
	 * replaces its contents.
	 */
	ArrayList<ProductItem> topData = new ArrayList<ProductItem>();
	/**
	 * One row per section, each holding at most four items, in the same order as sectionHeaders.
	 * BookcaseAdapter indexes both arrays by section.
	 */
	private ProductItem[][] sectionItems;
	private JazzyViewPager mJazzy;
	/**
	 * catIds and catNames are parallel lists of the top-level categories. A product's category id
	 * is found in catIds, and its name is read from catNames at the same index.
	 */
	private ArrayList<String> catIds = new ArrayList<String>();
	private ArrayList<String> catNames = new ArrayList<String>();
	/**
	 * These start as copies of the full lists without "New Products". onCreate then removes each
	 * entry that has child categories, so the ids and names that remain are aligned by index and
	 * name categories whose products are listed directly.
	 */
	private ArrayList<String> pendingCatIds = new ArrayList<String>();
	private ArrayList<String> pendingCatNames = new ArrayList<String>();
	String[] sectionHeaders;
	/**
	 * Section name mapped to its tiles. Values are subcategory tiles from onCreate or product
	 * lists from the BOTTOM loader.
	 */
	Hashtable<String, ArrayList<ProductItem>> parentCategories;
	String[] params = null;
	/**
	 * Loader ids passed to initLoader and matched again through loader.getId() in the callbacks.
	 */
	private final int TOP = 1, BOTTOM = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		list = (ListView) findViewById(R.id.sectionedGrid_list);

		// Reads the name and id of every category whose parent id is the fixed value "3".
		Cursor c = getContentResolver()
				.query(Constant.CATEGORY_CONTENT_URI,
						new String[] { CategoryItem.KEY_NAME,
								CategoryItem.KEY_CATEGORY_ID },
						CategoryItem.KEY_PARENTID + "=?",
						new String[] { "3" }, null);
		if (c != null && c.getCount() > 0) {
			while (c.moveToNext()) {
				catIds.add(c.getString(c
						.getColumnIndex(CategoryItem.KEY_CATEGORY_ID)));
				catNames.add(c.getString(c.getColumnIndex(CategoryItem.KEY_NAME)));
			}
			// The pending lists are copies, so catIds and catNames stay complete for name lookups
			// while the pending lists shrink.
			pendingCatIds = new ArrayList<String>(catIds);
			pendingCatNames = new ArrayList<String>(catNames);
			// indexOf compares with equals, so the new String instance still matches an equal
			// element. Removing at the same index from both lists keeps them aligned.
			int index = catNames.indexOf(new String("New Products"));
			if (index != -1) {
				pendingCatIds.remove(index);
				pendingCatNames.remove(index);
			}
		}
		if (c != null)
			c.close();
		// The adapter must exist before setupJazziness attaches it to the pager.
		topAdapter = new MyAdapter();
		setupJazziness(JazzyViewPager.TransitionEffect.CubeOut);
		parentCategories = new Hashtable<String, ArrayList<ProductItem>>();
		// An entry with child categories is stored as a section of them and removed, and i is
		// stepped back so the entry shifted into slot i is checked next. Entries without children
		// stay in pendingCatIds for the BOTTOM loader, which lists their products.
		for (int i = 0; i < pendingCatIds.size(); i++) {
			// With pending names A, B, C where only B has children, i=1 stores B's tiles and
			// removes B. i drops to 0, the loop increments it to 1 and checks C, so A and C
			// remain.
			c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null,
					CategoryItem.KEY_PARENTID + "=?",
					new String[] { pendingCatIds.get(i) }, null);
			ArrayList<ProductItem> items = new ArrayList<ProductItem>();
			if (c != null) {
				while (c.moveToNext()) {
					ProductItem item = new ProductItem();
					// isSubCat marks a category tile, so onClick treats productId as a category id
					// rather than a product id.
					item.isSubCat = true;
					item.productId = c.getString(c
							.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
					item.name = c.getString(c
							.getColumnIndex(CategoryItem.KEY_NAME));
					item.catId = c.getString(c
							.getColumnIndex(CategoryItem.KEY_PARENTID));
					item.imageId = c.getString(c
							.getColumnIndex(CategoryItem.KEY_IMAGE));
					items.add(item);
				}
				c.close();
			}
			if (items.size() > 0) {
				parentCategories.put(pendingCatNames.get(i), items);
				pendingCatIds.remove(i);
				pendingCatNames.remove(i);
				i--;
			}
		}
		// TOP reads the id of "New Products", so it starts only when that child exists.
		if (catNames.contains("New Products")) {
			getSupportLoaderManager().initLoader(TOP, null, this);
		}
		// onCreateLoader reads pendingCatIds.get(0) for BOTTOM, so this loader starts only when
		// that list has an entry.
		if (pendingCatIds.size() > 0) {
			getSupportLoaderManager().initLoader(BOTTOM, null, this);
		}

	}

	private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
		mJazzy = (JazzyViewPager) findViewById(R.id.jazzy_pager);
		mJazzy.setTransitionEffect(effect);
		mJazzy.setAdapter(topAdapter);
		// The page margin is passed as a raw value of 30 and is not scaled by screen density.
		mJazzy.setPageMargin(30);
	}

	/**
	 * Returning true with nothing added leaves the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Takes the clicked view as its only parameter, in the form of a view click handler, and opens
	 * SearchActivity.
	 */
	public void onSearch(View v) {
		Intent i = new Intent(HomeActivity_old.this,
				SearchActivity.class);
		startActivity(i);
	}

	/**
	 * Pager adapter over topData. Each page is inflated fresh, registered with the pager by
	 * position, and removed again in destroyItem through that registration.
	 */
	private class MyAdapter extends PagerAdapter {

		private LayoutInflater mInflater = getLayoutInflater();
		public ImageLoader imageLoader = new ImageLoader(HomeActivity_old.this);
		public TiltImageLoader tiltImageLoader = new TiltImageLoader(
				HomeActivity_old.this);

		public MyAdapter() {
			super();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			int resId = -1;
			final ProductItem item = topData.get(position);
			// The layout cycles through four variants. Position 6 gives 6 % 4 = 2 and uses
			// det_item_hori3, while position 4 returns to det_item_hori1.
			switch (position % 4) {
			case 0:
				resId = R.layout.det_item_hori1;
				break;
			case 1:
				resId = R.layout.det_item_hori2;
				break;
			case 2:
				resId = R.layout.det_item_hori3;
				break;
			case 3:
				resId = R.layout.det_item_hori4;
				break;
			}

			View convertView = mInflater.inflate(resId, null, false);
			ViewHolder1 holder = new ViewHolder1();
			holder.textView = (TextView) convertView.findViewById(R.id.text1);
			holder.textView1 = (TextView) convertView.findViewById(R.id.text2);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.textView.setText(item.name);
			holder.textView1.setText(item.description);
			// Only pages with the first layout variant load their image through tiltImageLoader.
			if (position % 4 == 0) {
				tiltImageLoader.DisplayImage(item.imageId, holder.img);
			} else {
				imageLoader.DisplayImage(item.imageId, holder.img);
			}
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = (int) (150.0f * (getResources().getDisplayMetrics().density / DisplayMetrics.DENSITY_DEFAULT));
			container.addView(convertView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Registering the view under its position lets destroyItem find it later with
			// findViewFromObject.
			mJazzy.setObjectForPosition(convertView, position);
			// The tag carries the item, so the click listener reads it back from the clicked view.
			convertView.setTag(item);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ProductItem itm = (ProductItem) v.getTag();
					Intent i = new Intent(HomeActivity_old.this,
							ProductDetailsActivityWithPager.class);
					i.putExtra("item", itm);
					startActivity(i);
				}
			});

			return convertView;
		}

		@Override
		public int getCount() {
			return topData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// When the pager hands over an OutlineContainer, the page is its first child, so that
			// child is compared with the object returned by instantiateItem.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView(mJazzy.findViewFromObject(position));
		}

		protected class ViewHolder1 {
			public TextView textView;
			public TextView textView1;
			public ImageView img;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		// index is -1 when "New Products" is absent. onCreate starts TOP only when the name is
		// present, so catIds.get(index) gets a valid index in that case.
		int index = catNames.indexOf(new String("New Products"));
		switch (id) {
		case TOP:
			String param = catIds.get(index);
			loader = new CursorLoader(this, Constant.PRODUCT_CONTENT_URI, null,
					ProductItem.KEY_CATID + "=? ", new String[] { param }, null);
			break;
		// BOTTOM loads the products of the first pending category only. onLoadFinished queries the
		// remaining categories itself.
		case BOTTOM:
			loader = new CursorLoader(this, Constant.PRODUCT_CONTENT_URI, null,
					ProductItem.KEY_CATID + "=?",
					new String[] { pendingCatIds.get(0) }, null);
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

		switch (loader.getId()) {
		case TOP:
			// A null or empty cursor leaves the previous pages in place.
			if (c != null && c.getCount() > 0) {
				// A new delivery holds every row again, so the pages are rebuilt from it.
				topData.clear();
				while (c.moveToNext()) {
					ProductItem item = new ProductItem();
					item.createdAt = c.getString(c
							.getColumnIndex(ProductItem.KEY_CREATED_AT));
					item.description = c.getString(c
							.getColumnIndex(ProductItem.KEY_DESCRIPTION));
					item.imageId = c.getString(c
							.getColumnIndex(ProductItem.KEY_IMAGE));
					item.name = c.getString(c
							.getColumnIndex(ProductItem.KEY_NAME));
					// If reading the price throws, the price falls back to 0 and the row is still
					// added.
					try {
						item.price = c.getDouble(c
								.getColumnIndex(ProductItem.KEY_PRICE));
					} catch (Exception e) {
						item.price = 0d;
						e.printStackTrace();
					}
					item.productId = c.getString(c
							.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
					item.updatedAt = c.getString(c
							.getColumnIndex(ProductItem.KEY_UPDATED_AT));
					item.type = c.getString(c
							.getColumnIndex(ProductItem.KEY_TYPE));
					item.sku = c.getString(c
					.getColumnIndex(ProductItem.KEY_SKU));
					// Every TOP product gets this fixed category name instead of a name looked up
					// from its category id.
					item.catName = "New Products";
					topData.add(item);
				}

				topAdapter.notifyDataSetChanged();
			}

			break;
		case BOTTOM:
			ArrayList<ProductItem> items = new ArrayList<ProductItem>();
			if (c != null && c.getCount() > 0) {

				while (c.moveToNext()) {
					ProductItem item = new ProductItem();
					item.createdAt = c.getString(c
							.getColumnIndex(ProductItem.KEY_CREATED_AT));
					item.description = c.getString(c
							.getColumnIndex(ProductItem.KEY_DESCRIPTION));
					item.imageId = c.getString(c
							.getColumnIndex(ProductItem.KEY_IMAGE));
					item.name = c.getString(c
							.getColumnIndex(ProductItem.KEY_NAME));
					try {
						item.price = c.getDouble(c
								.getColumnIndex(ProductItem.KEY_PRICE));
					} catch (Exception e) {
						item.price = 0d;
						e.printStackTrace();
					}
					item.productId = c.getString(c
							.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
					item.updatedAt = c.getString(c
							.getColumnIndex(ProductItem.KEY_UPDATED_AT));
					item.type = c.getString(c
							.getColumnIndex(ProductItem.KEY_TYPE));
					// The row's category id is mapped to a name through the parallel catIds and
					// catNames lists.
					String s = c.getString(c.getColumnIndex(ProductItem.KEY_CATID));
					int i = catIds.indexOf(new String(s));
					item.catName = catNames.get(i);
					Log.e("CAT NAME -- ", item.catName);
					items.add(item);
				}

			}
			// The first pending category's section is filled from the loader's cursor.
			parentCategories.put(pendingCatNames.get(0), items);
			// The loop starts at 0, so the first category's entry is queried again and replaced.
			// Each remaining category is queried in turn, and its list is stored under its name.
			for (int i = 0; i < pendingCatIds.size(); i++) {
				CursorLoader productLoader = new CursorLoader(this,
						Constant.PRODUCT_CONTENT_URI, null, ProductItem.KEY_CATID + "=?",
						new String[] { pendingCatIds.get(i) }, null);
				items = new ArrayList<ProductItem>();
				// loadInBackground runs the query on the calling thread and returns the cursor
				// directly. That cursor is closed here after it is read.
				Cursor cc = productLoader.loadInBackground();
				if (cc != null && cc.getCount() > 0) {
					while (cc.moveToNext()) {
						ProductItem item = new ProductItem();
						item.createdAt = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_CREATED_AT));
						item.description = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_DESCRIPTION));
						item.imageId = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_IMAGE));
						item.name = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_NAME));
						try {
							item.price = cc.getDouble(cc
									.getColumnIndex(ProductItem.KEY_PRICE));
						} catch (Exception e) {
							item.price = 0d;
							e.printStackTrace();
						}
						item.productId = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
						item.updatedAt = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_UPDATED_AT));
						item.type = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_TYPE));
						String s = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
						int index = catIds.indexOf(new String(s));
						item.catName = catNames.get(index);
						Log.e("CAT NAME -- ", item.catName);
						items.add(item);
					}
				}
				if (cc != null)
					cc.close();
				parentCategories.put(pendingCatNames.get(i), items);
				// Both arrays are rebuilt from the whole map on every pass. After the last pass
				// they cover every section, including the subcategory sections added in onCreate.
				sectionHeaders = new String[parentCategories.size()];
				sectionItems = new ProductItem[parentCategories.size()][];
				// Hashtable key order is not insertion order. sectionHeaders and sectionItems are both filled in
				// this one order, so header i always matches item row i.
				Set<String> keys = parentCategories.keySet();
				int itr = 0;
				for (String key : keys) {
					sectionHeaders[itr] = key;
					itr++;
				}

				// Each section shows at most four items
				for (int row = 0; row < parentCategories.size(); row++) {
					ArrayList<ProductItem> itms = parentCategories
							.get(sectionHeaders[row]);
					// A section with 7 products gives a row of 4, a section with 2 gives a row of
					// 2, and an empty list gives a zero-length row.
					final int mx = Math.min(4, itms.size());
					sectionItems[row] = new ProductItem[mx];
					for (int col = 0; col < mx; col++) {
						ProductItem itm = itms.get(col);
						sectionItems[row][col] = itm;
					}
				}
				// A new adapter is created and set on each pass, so the list ends up showing the
				// one built on the last pass.
				adapter = new BookcaseAdapter(HomeActivity_old.this,
						getLayoutInflater(), R.layout.book_row_vary_columns,
						R.id.bookRow_header, R.id.bookRow_itemHolder, 1);
				list.setAdapter(adapter);
				list.setDividerHeight(0);
			}
			break;
		}

	}

	/**
	 * No loader cursor is kept in a field, because every row is copied into ProductItem lists in
	 * onLoadFinished. This leaves nothing here to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Sectioned grid over sectionItems and sectionHeaders. Both arrays are filled before the adapter is created
	 * and attached.
	 */
	class BookcaseAdapter extends SectionableAdapter implements
			View.OnClickListener {
		/**
		 * Loads images for the grid tiles. It is created with the activity passed to the
		 * constructor.
		 */
		ImageLoader loader;

		public BookcaseAdapter(Activity activity,
                               LayoutInflater inflater, int rowLayoutID,
                               int headerID, int itemHolderID, int resizeMode) {
			super(inflater, rowLayoutID, headerID, itemHolderID, resizeMode);
			loader = new ImageLoader(activity);
		}

		/**
		 * Maps a flat position across all sections to an item. With row lengths 4, 2, 3, position 5
		 * gives row 1, index 1, and positions from 9 up return null.
		 */
		@Override
		public Object getItem(int position) {
			for (int i = 0; i < sectionItems.length; i++) {
				if (position < sectionItems[i].length)
					return sectionItems[i][position];
				position -= sectionItems[i].length;
			}
			return null;
		}

		@Override
		protected int getDataCount() {
			// Sums the row lengths. Rows of 4, 2 and 3 give 9.
			int total = 0;
			for (int i = 0; i < sectionItems.length; i++) {
				total += sectionItems[i].length;
			}
			return total;
		}

		@Override
		protected int getSectionsCount() {
			return sectionItems.length;
		}

		@Override
		protected int getCountInSection(int index) {
			return sectionItems[index].length;
		}

		@Override
		protected int getTypeFor(int position) {
			// Returns the index of the section that holds the flat position. With rows 4, 2, 3,
			// position 5 fails 5 < 4, then passes 5 < 6 and returns 1. Positions 9 and up return
			// -1.
			int runningTotal = 0;
			for (int i = 0; i < sectionItems.length; i++) {
				int sectionCount = sectionItems[i].length;
				if (position < runningTotal + sectionCount)
					return i;
				runningTotal += sectionCount;
			}
			return -1;
		}

		@Override
		protected String getHeaderForSection(int section) {
			return sectionHeaders[section];
		}

		@Override
		protected void bindView(View convertView, int position) {
			ImageView img = (ImageView) convertView.findViewById(R.id.img);
			TextView txt1 = (TextView) convertView.findViewById(R.id.text1);
			TextView txt2 = (TextView) convertView.findViewById(R.id.text2);
			// getItem resolves the flat position across sections in the same way getTypeFor does.
			ProductItem itm = (ProductItem) getItem(position);
			txt1.setText(itm.name);
			txt2.setText(itm.description);
			loader.DisplayImage(itm.imageId, img);
			// The adapter itself handles tile clicks, and the tag lets onClick recover the item.
			convertView.setOnClickListener(this);
			convertView.setTag(itm);
		}

		@Override
		protected void onHeaderClick(String header) {

		}

		@Override
		public void onClick(View v) {
			ProductItem itm = (ProductItem) v.getTag();
			// A subcategory tile with child categories opens them. One without children lists
			// the category's products directly.
			if (itm.isSubCat) {
				// For a subcategory tile, productId holds a category id set in onCreate, so it is
				// used here as the parent id to look for children.
				Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI,
						null, CategoryItem.KEY_PARENTID + "=?",
						new String[] { itm.productId }, null);
				ArrayList<ProductItem> items = new ArrayList<ProductItem>();
				// Children become tiles marked isSubCat, with the same fields onCreate reads. They
				// are passed on together with the tapped category's id.
				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {
						ProductItem item = new ProductItem();
						item.isSubCat = true;
						item.productId = c.getString(c
								.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
						item.name = c.getString(c
								.getColumnIndex(CategoryItem.KEY_NAME));
						item.catId = c.getString(c
								.getColumnIndex(CategoryItem.KEY_PARENTID));
						item.imageId = c.getString(c
								.getColumnIndex(CategoryItem.KEY_IMAGE));
						items.add(item);
					}
					Intent i = new Intent(HomeActivity_old.this,
							SubCategoryListingActivity.class);
					i.putExtra("subcats", items);
					i.putExtra("id", itm.productId);
					startActivity(i);

				} else {
					// Reads the tapped category's products synchronously through loadInBackground
					// on this thread.
					CursorLoader loader = new CursorLoader(
							HomeActivity_old.this, Constant.PRODUCT_CONTENT_URI, null,
							ProductItem.KEY_CATID + "=?",
							new String[] { itm.productId }, null);
					items = new ArrayList<ProductItem>();
					Cursor cc = loader.loadInBackground();
					if (cc != null && cc.getCount() > 0) {
						while (cc.moveToNext()) {
							ProductItem item = new ProductItem();
							item.createdAt = cc.getString(cc
									.getColumnIndex(ProductItem.KEY_CREATED_AT));
							item.description = cc.getString(cc
									.getColumnIndex(ProductItem.KEY_DESCRIPTION));
							item.imageId = cc.getString(cc
									.getColumnIndex(ProductItem.KEY_IMAGE));
							item.name = cc.getString(cc
									.getColumnIndex(ProductItem.KEY_NAME));
							try {
								item.price = cc.getDouble(cc
										.getColumnIndex(ProductItem.KEY_PRICE));
							} catch (Exception e) {
								item.price = 0d;
								e.printStackTrace();
							}
							item.productId = cc
									.getString(cc
											.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
							item.updatedAt = cc
									.getString(cc
											.getColumnIndex(ProductItem.KEY_UPDATED_AT));
							item.type = cc.getString(cc
									.getColumnIndex(ProductItem.KEY_TYPE));
							String s = cc
									.getString(cc
											.getColumnIndex(ProductItem.KEY_CATID));
							int index = catIds.indexOf(new String(s));
							// The products are those of the tapped subcategory.
							item.catName = itm.name;
							Log.e("CAT NAME -- ", item.catName);
							items.add(item);
						}
					}
					if (cc != null)
						cc.close();
					Intent i = new Intent(HomeActivity_old.this,
							CategoryDetailsActivity.class);
					i.putExtra("products", items);
					i.putExtra("cat", itm);
					startActivity(i);
				}
			} else {
				// A tile that is not a subcategory is a product, and it opens the same details
				// screen as a pager page click.
				Intent i = new Intent(HomeActivity_old.this,
						ProductDetailsActivityWithPager.class);
				i.putExtra("item", itm);
				startActivity(i);
			}
		}
	}

	class ViewHolder {
		TextView txt1, txt2;
		ImageView img;
	}
}
