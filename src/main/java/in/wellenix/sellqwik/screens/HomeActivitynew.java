/*
 * Shows a home screen with a paged strip of "New Products" on top and, below it, a sectioned grid
 * of the categories whose parent id is "3", all read from the app's content provider. When the
 * provider holds no products yet, the screen first gets a session (RetrieveLoginTask) if none came
 * in the intent. loadData1 then picks the category ids, and the fetch tasks call the SOAP service
 * for each category and insert the products into the provider. Each task's onPostExecute reruns
 * init, which splits categories into sections and starts the TOP and BOTTOM loaders. Those
 * loaders' onLoadFinished fills topData for MyAdapter and builds sectionHeaders and sectionItems
 * for BookcaseAdapter. The parallel lists catIds/catNames and pendingCatIds/pendingCatNames,
 * together with the static parentCategories, are the state these steps share.
 */
package in.wellenix.sellqwik.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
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
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;

import dev.dworks.libs.astickyheader.loader.ImageLoader;
import dev.dworks.libs.astickyheader.loader.TiltImageLoader;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Praser.Parser;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import velosmobile.utils.SectionableAdapter;

@SuppressLint("NewApi")
public class HomeActivitynew extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Shows the BookcaseAdapter sections built at the end of the BOTTOM branch of onLoadFinished.
	 */
	ListView list;
	/**
	 * Child 1 is the loaded view. onCreate shows it at once when products are already stored;
	 * otherwise each fetch task switches its own switcher in onPostExecute.
	 */
	ViewSwitcher topSwitcher, bottomSwitcher;
	/**
	 * Pages topData in the JazzyViewPager. init replaces it with a new instance each time it runs.
	 */
	MyAdapter topAdapter;
	/**
	 * Filled by the TOP branch of onLoadFinished, which appends rows and then notifies topAdapter.
	 */
	ArrayList<ProductItem> topData = new ArrayList<ProductItem>();
	private JazzyViewPager mJazzy;
	/**
	 * catIds and catNames are parallel: the same index names the same child category of parent
	 * "3".
	 */
	private ArrayList<String> catIds = new ArrayList<String>();
	private ArrayList<String> catNames = new ArrayList<String>();
	/**
	 * Loader ids, also used as the switch cases in onCreateLoader and onLoadFinished.
	 */
	private final int TOP = 1, BOTTOM = 2;
	/**
	 * Categories not yet placed in parentCategories, kept parallel by removing the same index from
	 * both lists.
	 */
	private ArrayList<String> pendingCatIds = new ArrayList<String>();
	private ArrayList<String> pendingCatNames = new ArrayList<String>();
	String[] params = null;
	BookcaseAdapter adapter;
	/**
	 * sectionHeaders[row] names the section whose items are sectionItems[row]. Each row holds at
	 * most four items.
	 */
	String[] sectionHeaders;
	private ProductItem[][] sectionItems;
	/**
	 * Static, so it is shared by every instance of this activity and outlives a single one. Keys
	 * are category names. Each put is guarded by containsKey, so the first list stored for a name
	 * is kept.
	 */
	static Hashtable<String, ArrayList<ProductItem>> parentCategories = null;
	/**
	 * Comes from the "session" intent extra or from RetrieveLoginTask, and is sent with every
	 * product request.
	 */
	String sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		sessionId = getIntent().getStringExtra("session");
		list = (ListView) findViewById(R.id.sectionedGrid_list);
		topSwitcher = (ViewSwitcher) findViewById(R.id.switcher1);
		bottomSwitcher = (ViewSwitcher) findViewById(R.id.switcher2);
		// This query only tests whether any product rows are already stored.
		Cursor c = getContentResolver().query(Constant.PRODUCT_CONTENT_URI, null, null, null, null);

		// Stored products mean the screen can be built from the provider without network calls, so
		// both switchers move straight to their loaded child.
		if (c != null && c.getCount() > 0) {

			init();
			topSwitcher.setDisplayedChild(1);
			bottomSwitcher.setDisplayedChild(1);
		} else {
			// No stored products: without a session the login runs first, and its onPostExecute
			// calls loadData1 once a session string is returned.
			if (sessionId == null) {
				RetrieveLoginTask task = new RetrieveLoginTask();
				task.execute();
			} else {
				loadData1();
			}
		}
		// The cursor is closed after either branch, because only its count was needed.
		if (c != null)
			c.close();
	}

	/**
	 * Rebuilds the category model from the provider and starts the loaders. It runs from onCreate
	 * and again at the end of each fetch task. It reads the children of parent "3", drops "New
	 * Products" from the pending copies, and moves every pending category that has child
	 * categories into parentCategories. The remaining pending categories are leaves, whose
	 * products the BOTTOM loader and onLoadFinished read.
	 */
	public void init() {
		// Only the name and id columns are needed to fill the two parallel lists.
		Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI,
				new String[] { CategoryItem.KEY_NAME, CategoryItem.KEY_CATEGORY_ID },
				CategoryItem.KEY_PARENTID + "=?", new String[] { "3" }, null);

		if (c != null && c.getCount() > 0) {
			// init runs again when each fetch ends, so the lists are read afresh and hold each
			// category once.
			catIds.clear();
			catNames.clear();
			while (c.moveToNext()) {
				catIds.add(c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID)));
				catNames.add(c.getString(c.getColumnIndex(CategoryItem.KEY_NAME)));
			}
			// Copies are taken so that removing pending categories from pendingCatIds and pendingCatNames
			// leaves catIds and catNames whole. Later code looks up a category name by the index
			// of its id in those full lists.
			pendingCatIds = new ArrayList<String>(catIds);
			pendingCatNames = new ArrayList<String>(catNames);

			// "New Products" feeds the pager, not the sections, so it leaves the pending lists.
			// Because the lists are parallel, one index removes it from both.
			int index = catNames.indexOf(new String("New Products"));
			if (index != -1) {
				pendingCatIds.remove(index);
				pendingCatNames.remove(index);
			}
		}

		if (c != null)
			c.close();

		// A new adapter is created and attached to the pager in setupJazziness on every init call.
		topAdapter = new MyAdapter();
		setupJazziness(JazzyViewPager.TransitionEffect.CubeOut);

		// Created only once per process because the field is static. Later init calls add to the
		// same table.
		if (parentCategories == null) {
			parentCategories = new Hashtable<String, ArrayList<ProductItem>>();
		}
		for (int i = 0; i < pendingCatIds.size(); i++) {

			// One query per pending id returns that category's child categories, if it has any.
			c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_PARENTID + "=?",
					new String[] { pendingCatIds.get(i) }, null);
			ArrayList<ProductItem> items = new ArrayList<ProductItem>();
			if (c != null) {
				while (c.moveToNext()) {
					ProductItem item = new ProductItem();
					// isSubCat marks the entry as a category, not a product, which
					// BookcaseAdapter.onClick uses to choose the next screen. For such entries
					// productId holds the category id.
					item.isSubCat = true;
					item.productId = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
					item.name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
					item.catId = c.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
					item.imageId = c.getString(c.getColumnIndex(CategoryItem.KEY_IMAGE));
					items.add(item);
				}
				c.close();
			}

			// A category with child categories becomes a section of them and leaves the pending
			// lists, and i is stepped back so the entry shifted into slot i is checked next. One
			// without children stays pending, and the BOTTOM loader reads its products.
			if (items.size() > 0) {
				if (!parentCategories.containsKey(pendingCatNames.get(i)))
					parentCategories.put(pendingCatNames.get(i), items);
				pendingCatIds.remove(i);
				pendingCatNames.remove(i);
				// For example, with pending [A, B] where A has children, A is removed and i
				// becomes -1. The loop's i++ makes it 0, so B, now in slot 0, is checked next.
				i--;
			}
		}

		// The TOP loader reads the id of "New Products", so it is started only when that
		// category is present.
		if (catNames.contains("New Products"))
			getSupportLoaderManager().initLoader(TOP, null, this);
		// The BOTTOM loader reads pendingCatIds.get(0), so it is started only while at least one
		// category is still pending.
		if (pendingCatIds.size() > 0)
			getSupportLoaderManager().initLoader(BOTTOM, null, this);
	}

	/**
	 * Looks up the pager, sets its transition effect and adapter, and sets a 30-pixel gap between
	 * pages.
	 */
	private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
		mJazzy = (JazzyViewPager) findViewById(R.id.jazzy_pager);
		mJazzy.setTransitionEffect(effect);
		mJazzy.setAdapter(topAdapter);
		mJazzy.setPageMargin(30);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Takes a View so it fits the click-handler signature, and opens SearchActivity.
	 */
	public void onSearch(View v) {
		Intent i = new Intent(this, SearchActivity.class);
		startActivity(i);
	}

	/************************ Loader callback ****************************/

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;

		// The id of "New Products" is found through its name's index, because catIds and catNames
		// share indexes.
		int index = catNames.indexOf(new String("New Products"));

		switch (id) {
		case TOP:

			String param = catIds.get(index);

			loader = new CursorLoader(this, Constant.PRODUCT_CONTENT_URI, null, ProductItem.KEY_CATID + "=? ",
					new String[] { param }, null);
			break;

		case BOTTOM:
			loader = new CursorLoader(this, Constant.PRODUCT_CONTENT_URI, null, ProductItem.KEY_CATID + "=?",
					new String[] { pendingCatIds.get(0) }, null);
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		switch (loader.getId()) {
		case TOP:
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					ProductItem item = new ProductItem();
					item.createdAt = c.getString(c.getColumnIndex(ProductItem.KEY_CREATED_AT));
					item.description = c.getString(c.getColumnIndex(ProductItem.KEY_DESCRIPTION));
					item.imageId = c.getString(c.getColumnIndex(ProductItem.KEY_IMAGE));
					item.name = c.getString(c.getColumnIndex(ProductItem.KEY_NAME));

					// A price that cannot be read as a double falls back to 0.
					try {
						item.price = c.getDouble(c.getColumnIndex(ProductItem.KEY_PRICE));
					} catch (Exception e) {
						item.price = 0.0f;
						e.printStackTrace();
					}

					item.productId = c.getString(c.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
					item.updatedAt = c.getString(c.getColumnIndex(ProductItem.KEY_UPDATED_AT));
					item.type = c.getString(c.getColumnIndex(ProductItem.KEY_TYPE));
					item.sku = c.getString(c.getColumnIndex(ProductItem.KEY_SKU));
					// Every pager item is labelled with the same category name, since the TOP
					// loader reads only the "New Products" category.
					item.catName = "New Products";
					topData.add(item);
				}
				// The pager is notified only when the cursor had rows.
				topAdapter.notifyDataSetChanged();
			}
			break;

		case BOTTOM:
			// Holds the rows of pendingCatIds.get(0), the category the BOTTOM loader was created
			// for.
			ArrayList<ProductItem> items = new ArrayList<ProductItem>();
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					ProductItem item = new ProductItem();
					item.createdAt = c.getString(c.getColumnIndex(ProductItem.KEY_CREATED_AT));
					item.description = c.getString(c.getColumnIndex(ProductItem.KEY_DESCRIPTION));
					item.imageId = c.getString(c.getColumnIndex(ProductItem.KEY_IMAGE));
					item.name = c.getString(c.getColumnIndex(ProductItem.KEY_NAME));

					try {
						item.price = c.getDouble(c.getColumnIndex(ProductItem.KEY_PRICE));
					} catch (Exception e) {
						item.price = 0.0f;
						e.printStackTrace();
					}

					item.productId = c.getString(c.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
					item.updatedAt = c.getString(c.getColumnIndex(ProductItem.KEY_UPDATED_AT));
					item.type = c.getString(c.getColumnIndex(ProductItem.KEY_TYPE));
					String s = c.getString(c.getColumnIndex(ProductItem.KEY_CATID));
					// The row's category id is mapped to its display name through the shared index
					// of catIds and catNames.
					int i = catIds.indexOf(new String(s));
					item.catName = catNames.get(i);
					Log.e("CAT NAME -- ", item.catName);
					items.add(item);
				}
			}
			// The first pending category becomes a section and leaves the pending lists, so the
			// loop below starts from what was the second.
			if (pendingCatNames != null && pendingCatNames.size() > 0) {
				if (!parentCategories.containsKey(pendingCatNames.get(0))) {
					parentCategories.put(pendingCatNames.get(0), items);
					pendingCatIds.remove(0);
					pendingCatNames.remove(0);
				}
			}

			// loadInBackground is called directly, so each remaining category is queried on the
			// thread running this callback, not through the loader manager.
			for (int i = 0; i < pendingCatIds.size(); i++) {
				CursorLoader productLoader = new CursorLoader(this, Constant.PRODUCT_CONTENT_URI, null,
						ProductItem.KEY_CATID + "=?", new String[] { pendingCatIds.get(i) }, null);
				items = new ArrayList<ProductItem>();
				Cursor cc = productLoader.loadInBackground();
				if (cc != null && cc.getCount() > 0) {
					while (cc.moveToNext()) {
						ProductItem item = new ProductItem();
						item.createdAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_CREATED_AT));
						item.description = cc.getString(cc.getColumnIndex(ProductItem.KEY_DESCRIPTION));
						item.imageId = cc.getString(cc.getColumnIndex(ProductItem.KEY_IMAGE));
						item.name = cc.getString(cc.getColumnIndex(ProductItem.KEY_NAME));
						try {
							item.price = cc.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
						} catch (Exception e) {
							item.price = 0.0f;
							e.printStackTrace();
						}
						item.productId = cc.getString(cc.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
						item.updatedAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_UPDATED_AT));
						item.type = cc.getString(cc.getColumnIndex(ProductItem.KEY_TYPE));
						String s = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
						int index = catIds.indexOf(new String(s));
						item.catName = catNames.get(index);
						Log.e("CAT NAME -- ", item.catName);
						items.add(item);
					}
				}
				if (cc != null)
					cc.close();
				// A category with no product rows still gets an entry with an empty list, which
				// later becomes a section row of length 0.
				if (!parentCategories.containsKey(pendingCatNames.get(i))) {
					parentCategories.put(pendingCatNames.get(i), items);
				}
			}

				// sectionHeaders and sectionItems are built from the whole of parentCategories once the loop has
				// read every pending category. sectionHeaders[row] is the header for sectionItems[row]. Hashtable key
				// order is unspecified, so section order does not follow insertion order.
				sectionHeaders = new String[parentCategories.size()];
				sectionItems = new ProductItem[parentCategories.size()][];
				Set<String> keys = parentCategories.keySet();
				int itr = 0;
				for (String key : keys) {
					sectionHeaders[itr] = key;
					itr++;
				}

				// Each row is capped at four items: a section with 7 products keeps the first 4,
				// and one with 2 keeps both.
				for (int row = 0; row < parentCategories.size(); row++) {

					ArrayList<ProductItem> itms = parentCategories.get(sectionHeaders[row]);
					int mx = Math.min(4, itms.size());
					sectionItems[row] = new ProductItem[mx];

					for (int col = 0; col < mx; col++) {
						ProductItem itm = itms.get(col);
						sectionItems[row][col] = itm;
					}
				}

				// Created only after both arrays are filled, because its counts, headers and items
				// read sectionItems and sectionHeaders directly.
				adapter = new BookcaseAdapter(this, getLayoutInflater(), R.layout.book_row_vary_columns, R.id.bookRow_header,
						R.id.bookRow_itemHolder, 1);
				list.setAdapter(adapter);

				list.setDividerHeight(0);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Reads every category and treats those that are not "New Products" and whose parent is not
	 * "3" as parents. A later row whose parent is already in that list counts as a subcategory and
	 * marks its parent in hasSubCategories. Parents never marked become leafCatIds. It then starts
	 * the top fetch for the "New Products" id and the bottom fetch for the leaves.
	 */
	public void loadData() {
		ArrayList<String> parentids = new ArrayList<String>();
		ArrayList<String> subids = new ArrayList<String>();
		ArrayList<String> hasSubCategories = new ArrayList<String>();
		String newProductId = null;
		Cursor cc = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, null, null, null);
		if (cc != null && cc.getCount() > 0) {

			while (cc.moveToNext()) {
				CategoryItem item = new CategoryItem();
				item.id = cc.getString(cc.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
				item.imageId = cc.getString(cc.getColumnIndex(CategoryItem.KEY_IMAGE));
				item.name = cc.getString(cc.getColumnIndex(CategoryItem.KEY_NAME));
				item.parentId = cc.getString(cc.getColumnIndex(CategoryItem.KEY_PARENTID));
				if (item != null && item.name != null && !item.name.equals("New Products")) {
					if (item.id != null && !item.parentId.equals("3")) {
						parentids.add(item.id);
					}
					// contains only sees parents already read, so a child marks its parent only
					// when the parent's row came first in the cursor.
					if (item.parentId != null && parentids.contains(new String(item.parentId)) && !item.parentId.equals("3")) {
						subids.add(item.id);
						hasSubCategories.add(item.parentId);
					}
				}else{
					newProductId = item.id ;
				}
			}
			if (parentids != null && parentids.size() > 0) {
				int size = parentids.size();
				ArrayList<String> leafCatIds = new ArrayList<String>();
				for (int i = 0; i < size; i++) {
					String id = parentids.get(i);
					if (!hasSubCategories.contains(new String(id))) {
						leafCatIds.add(parentids.get(i));
					}
				}
				// The top fetch starts only when a "New Products" category was seen.
				if (newProductId != null && newProductId.length() > 0) {
					RetrieveTopTask task = new RetrieveTopTask();
					task.execute(new String[] { newProductId });
				}
				if (leafCatIds != null && leafCatIds.size() > 0) {
					RetrieveBottomTask task = new RetrieveBottomTask();
					task.execute(leafCatIds.toArray(new String[leafCatIds.size()]));
				}
			}
		}
	}
	
	/**
	 * Reads the children of parent "3" and sets aside "New Products", matched without regard to
	 * case, as the top category. Of the rest, it keeps only those with no child categories and
	 * hands them to RetrieveBottomTask. onCreate calls it when a session is known, and
	 * RetrieveLoginTask calls it once a session is returned.
	 */
	public void loadData1() {
		ArrayList<String> parentids = new ArrayList<String>();
		String newProductId = null;
		String[] toFetch = { CategoryItem.KEY_CATEGORY_ID, CategoryItem.KEY_NAME };
				Cursor cc = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_PARENTID + " =?",
						new String[] { "3" }, null);
		
		if (cc != null && cc.getCount() > 0) {

			while (cc.moveToNext()) {
				
				String id = cc.getString(cc.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
				String name = cc.getString(cc.getColumnIndex(CategoryItem.KEY_NAME));
				
				if (name != null && !name.equalsIgnoreCase("New Products")) {
					parentids.add(id);
					
				}else if(name.equalsIgnoreCase("New Products")){
					newProductId = id;
				}
			}
			
			// keep only the categories that have no subcategories
			ArrayList<String> leafCatIds = new ArrayList<String>(parentids);
			if(leafCatIds.size() > 0) {
				// Removing an entry shifts the next one into slot i, so i-- makes the loop check
				// that slot again. With [A, B] where A has children, B is checked at index 0.
				for (int i = 0; i < leafCatIds.size(); i++) {
					Cursor c1 = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_PARENTID + " =?",
							new String[] { leafCatIds.get(i) }, null);
					if (c1 != null && c1.getCount() > 0) {
						leafCatIds.remove(i);
						i--;
						c1.close();
					}
				}
			}
		
			// Only the first array element is read by RetrieveTopTask.
			if (newProductId != null && newProductId.length() > 0) {
				RetrieveTopTask task = new RetrieveTopTask();
				task.execute(new String[] { newProductId != null ? newProductId : "" });
			}
			// RetrieveBottomTask fetches at most the first four of these ids.
			if (leafCatIds != null && leafCatIds.size() > 0) {
				RetrieveBottomTask task = new RetrieveBottomTask();
				task.execute(leafCatIds.toArray(new String[leafCatIds.size()]));
			}
		}
	}

	/************************ TopView ****************************/

	class ViewHolder {
		ImageView img;
		TextView txt1, txt2;
	}

	/**
	 * PagerAdapter over topData for the JazzyViewPager. Each page is inflated fresh and registered
	 * with the pager so it can be found again by position.
	 */
	private class MyAdapter extends PagerAdapter {

		private LayoutInflater mInflater = getLayoutInflater();
		/**
		 * The tilt loader draws the image on every fourth page (positions 0, 4, 8 and so on). This
		 * loader draws the image on the others.
		 */
		public ImageLoader imageLoader = new ImageLoader(HomeActivitynew.this);
		public TiltImageLoader tiltImageLoader = new TiltImageLoader(HomeActivitynew.this);

		public MyAdapter() {

		}

		/**
		 * Used only inside instantiateItem. The page's tag holds the ProductItem, not this holder.
		 */
		protected class ViewHolder1 {
			public TextView textView;
			public TextView textView1;
			public ImageView img;

		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			ProductItem item = topData.get(position);
			int layout = -1;
			// The layout cycles through four designs. For example, position 5 gives 5 % 4 = 1 and
			// det_item_hori2, and position 8 gives det_item_hori1 with the tilt image.
			switch (position % 4) {
			case 0:
				layout = R.layout.det_item_hori1;
				break;
			case 1:
				layout = R.layout.det_item_hori2;
				break;
			case 2:
				layout = R.layout.det_item_hori3;
				break;
			case 3:
				layout = R.layout.det_item_hori4;
				break;
			}

			View convertView = mInflater.inflate(layout, null, false);
			ViewHolder1 holder = new ViewHolder1();

			holder.textView = (TextView) convertView.findViewById(R.id.text1);
			holder.textView1 = (TextView) convertView.findViewById(R.id.text2);
			holder.img = (ImageView) convertView.findViewById(R.id.img);

			holder.textView.setText(item.name);
			holder.textView1.setText(item.description);
			if (position % 4 == 0)
				tiltImageLoader.DisplayImage(item.imageId, holder.img);
			else
				imageLoader.DisplayImage(item.imageId, holder.img);

			final float density = getResources().getDisplayMetrics().density;
			int px = (int) (150 * (density / DisplayMetrics.DENSITY_DEFAULT));
			// Pages fill the pager's width and wrap their content's height.
			container.addView(convertView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Registers the page so destroyItem can find it through findViewFromObject.
			mJazzy.setObjectForPosition(convertView, position);

			// The item kept as the tag is what the click listener reads back to open its details.
			convertView.setTag(item);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final ProductItem itm = (ProductItem) v.getTag();
					Toast.makeText(HomeActivitynew.this, itm.name, Toast.LENGTH_LONG).show();

					Intent i = new Intent(HomeActivitynew.this, ProductDetailsActivityWithPager.class);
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
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mJazzy.findViewFromObject(position));
		}

	}

	/************************ Top ****************************/
	class RetrieveTopTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... categoryIds) {

			try {
				retrieveTopProducts(categoryIds[0]);
			} catch (Exception e) {
				try {
					Log.e("11XXXXXXXXXXXXXXXXXXXXXX", e + "");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void data) {
			// The loaded child is shown and init reruns so the loaders read whatever rows were
			// stored.
			topSwitcher.setDisplayedChild(1);
			init();
		}



	}

	/************************ Bottom ****************************/
	class RetrieveBottomTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... categoryIds) {

			try {
				// At most four categories are fetched. With six leaf ids only the first four are
				// requested. retrieveBottomProducts catches Exception itself, so one failed
				// category does not stop the loop.
				int mx = Math.min(categoryIds.length, 4);
				for (int i = 0; i < mx; i++) {
					retrieveBottomProducts(categoryIds[i]);
				}
			} catch (Exception e) {
				Log.e("11XXXXXXXXXXXXXXXXXXXXXX", e + "");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void data) {
			bottomSwitcher.setDisplayedChild(1);
			// The category model is rebuilt whether or not any request succeeded.
			init();
		}

	}

	/************************ Login *******************************/
	class RetrieveLoginTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {

			ArrayList<String> ids = new ArrayList<String>();
			String result = null;
			try {
				ArrayList<String> parentids = new ArrayList<String>();
				ArrayList<String> subids = new ArrayList<String>();
				ArrayList<String> hasSubCategories = new ArrayList<String>();
				Log.d("RetrieveMainCategoryTask", "RetrieveMainCategoryTask doInBackground  ");
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.xsd = "http://www.w3.org/2001/XMLSchema";
				envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";

				SoapObject req = new SoapObject("urn:Magento", "login");
				req.addProperty("username", Constant.username);
				req.addProperty("apiKey", Constant.apikey);
				req.addProperty("Content-Type", "application/xml");

				Log.d("RetrieveMainCategoryTask", "request " + req.getName());
				envelope.setOutputSoapObject(req);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(Constant.URL);
				androidHttpTransport.debug = true;

				// The SOAP action is empty; the operation is named by the request object.
				androidHttpTransport.call("", envelope);

				Object response = envelope.getResponse();
				Log.d("RetrieveMainCategoryTask", "result received");

				Log.d("RetrieveMainCategoryTask -- sessionId", "result id received");
				// A null response throws here and is caught below, leaving result null.
				result = response.toString();
				if(result!=null)
				sessionId = result;
				

			} catch (Exception e) {
				try {
					Log.e("11XXXXXXXXXXXXXXXXXXXXXX", e + "");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String data) {
			// On a failed login nothing further runs, so neither fetch task starts and the
			// switchers are not changed.
			if (data != null) {
				sessionId = data;
				loadData1();
			}

		}

	}
	/*********
	 * Product method
	 **************************************/
	public void retrieveTopProducts(String cat_id) {

		List<ContentValues> data = new ArrayList<ContentValues>();
		try {

			try {

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.xsd = "http://www.w3.org/2001/XMLSchema";
				envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";

				SoapObject req = new SoapObject("urn:Magento", "catalogCategoryAssignedProducts");
				Log.d("RetrieveProductTask", "result request " + req);

				req.addProperty("sessionId", sessionId);
				req.addProperty("categoryId", cat_id);
				req.addProperty("customergroupId", Wellenix.getInstance().getPrefs().getGroupID());
				Log.d("RetrieveMainCategoryTask ", "customergroupId -- " + Wellenix.getInstance().getPrefs().getGroupID());

				envelope.setOutputSoapObject(req);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(Constant.URL);
				androidHttpTransport.debug = true;
				androidHttpTransport.call("", envelope);

				// A response that is not a SoapObject throws a ClassCastException, which the catch
				// below logs.
				SoapObject resultDom = (SoapObject) envelope.getResponse();
				Log.e("TRACE -- ProductTask -- ", resultDom.toString());

				Hashtable<String, ProductItem> list = Parser.parseProducts(resultDom);
				Log.d("RetrieveProductTask", "ProductItem size " + list.size());
				// Hashtable enumeration order is unspecified, so rows are inserted in no
				// particular product order.
				for (Enumeration<ProductItem> e1 = list.elements(); e1.hasMoreElements();) {
					ProductItem product = e1.nextElement();
					ContentValues values = new ContentValues();
					Log.d("RetrieveProductTask", "ProductItem " + product);
					// For a null entry the values stay empty and are still passed to insert.
					if (product != null) {
						values.put(ProductItem.KEY_PRODUCT_ID, product.productId);
						values.put(ProductItem.KEY_TYPE, product.type);
						values.put(ProductItem.KEY_SKU, product.sku);
						// Rows are stored under the requested category id, which later loaders
						// filter on.
						values.put(ProductItem.KEY_CATID, cat_id);
						values.put(ProductItem.KEY_POSITION, product.position);

						values.put(ProductItem.KEY_QTY, product.qty);
						Log.d("RetrieveProductTask", "ProductItem product.qty " + product.qty);
						values.put(ProductItem.KEY_NAME, product.name);
						values.put(ProductItem.KEY_DESCRIPTION, product.description);
						values.put(ProductItem.KEY_PRICE, product.price);
						values.put(ProductItem.KEY_IMAGE, product.imageId);

					}
					data.add(values);
					getContentResolver().insert(Constant.PRODUCT_CONTENT_URI, values);
				}

			} catch (Exception e) {
				Log.d("33XXXXXXXXXXXXXXXXXXXXXX", "" + e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same request and stores rows the same way as retrieveTopProducts.
	 * RetrieveBottomTask calls it once for each leaf category id.
	 */
	public void retrieveBottomProducts(String cat_id) {

		List<ContentValues> data = new ArrayList<ContentValues>();

		try {

			try {

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.xsd = "http://www.w3.org/2001/XMLSchema";
				envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";

				SoapObject req = new SoapObject("urn:Magento", "catalogCategoryAssignedProducts");
				Log.d("RetrieveProductTask", "result request " + req);

				req.addProperty("sessionId", sessionId);
				req.addProperty("categoryId", cat_id);
				req.addProperty("customergroupId", Wellenix.getInstance().getPrefs().getGroupID());
				Log.d("RetrieveMainCategoryTask ", "customergroupId -- " + Wellenix.getInstance().getPrefs().getGroupID());

				envelope.setOutputSoapObject(req);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(Constant.URL);
				androidHttpTransport.debug = true;
				androidHttpTransport.call("", envelope);

				SoapObject resultDom = (SoapObject) envelope.getResponse();
				Log.e("TRACE -- ProductTask -- ", resultDom.toString());

				Hashtable<String, ProductItem> list = Parser.parseProducts(resultDom);
				Log.d("RetrieveProductTask", "ProductItem size " + list.size());
				for (Enumeration<ProductItem> e1 = list.elements(); e1.hasMoreElements();) {
					ProductItem product = e1.nextElement();
					ContentValues values = new ContentValues();
					Log.d("RetrieveProductTask", "ProductItem " + product);
					if (product != null) {
						values.put(ProductItem.KEY_PRODUCT_ID, product.productId);
						values.put(ProductItem.KEY_TYPE, product.type);
						values.put(ProductItem.KEY_SKU, product.sku);
						values.put(ProductItem.KEY_CATID, cat_id);
						values.put(ProductItem.KEY_POSITION, product.position);
						values.put(ProductItem.KEY_QTY, product.qty);
						Log.d("RetrieveProductTask", "ProductItem product.qty " + product.qty);
						values.put(ProductItem.KEY_NAME, product.name);
						values.put(ProductItem.KEY_DESCRIPTION, product.description);
						values.put(ProductItem.KEY_PRICE, product.price);
						values.put(ProductItem.KEY_IMAGE, product.imageId);

					}
					data.add(values);
					getContentResolver().insert(Constant.PRODUCT_CONTENT_URI, values);
				}
			} catch (Exception e) {
				Log.d("33XXXXXXXXXXXXXXXXXXXXXX", "" + e);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*********************************************************************************************/
	/********************** ContentProvider Parsing Adapter *****************************/

	class BookcaseAdapter extends SectionableAdapter implements android.view.View.OnClickListener {
		ImageLoader loader;

		public BookcaseAdapter(Activity activity, LayoutInflater inflater, int rowLayoutID, int headerID, int itemHolderID,
				int resizeMode) {
			super(inflater, rowLayoutID, headerID, itemHolderID, resizeMode);
			if (loader == null)
				loader = new ImageLoader(activity);
		}

		@Override
		public Object getItem(int position) {

			ProductItem itm = null;

			// Maps a flat position onto the jagged sectionItems rows by subtracting each row's length
			// until it fits. For example, with row lengths {4, 2, 3}, position 5 skips row 0 (5 -
			// 4 = 1) and returns sectionItems[1][1]. A position at or past the total returns null.
			for (int i = 0; i < sectionItems.length; i++) {
				if (position < sectionItems[i].length) {
					itm = sectionItems[i][position];
					break;
				} else
					position -= sectionItems[i].length;
			}
			return itm;
		}

		@Override
		protected int getDataCount() {

			// Sums the row lengths. With rows {4, 2, 3} it returns 9.
			int total = 0;
			for (int i = 0; i < sectionItems.length; i++)
				total += sectionItems[i].length;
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
		protected String getHeaderForSection(int section) {
			// Section indexes match the rows of sectionItems, so header and items stay paired.
			return sectionHeaders[section];

		}

		@Override
		protected void bindView(View convertView, int position) {

			ImageView img = (ImageView) convertView.findViewById(R.id.img);
			TextView txt1 = (TextView) convertView.findViewById(R.id.text1);
			TextView txt2 = (TextView) convertView.findViewById(R.id.text2);
			ProductItem itm = (ProductItem) getItem(position);
			txt1.setText(itm.name);
			txt2.setText(itm.description);
			loader.DisplayImage(itm.imageId, img);

			// The adapter itself handles the click and reads the item from the tag set on the next
			// line.
			convertView.setOnClickListener(this);
			convertView.setTag(itm);
		}

		@Override
		public void onClick(View v) {

			final ProductItem itm = (ProductItem) v.getTag();

			// A subcategory entry with child categories opens the subcategory list. One without
			// them opens the list of its products.
			if (itm.isSubCat == true) {
				// For a category entry productId holds the category id, so this finds its child
				// categories.
				Cursor c = HomeActivitynew.this.getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null,
						CategoryItem.KEY_PARENTID + "=?", new String[] { itm.productId }, null);
				ArrayList<ProductItem> items = new ArrayList<ProductItem>();
				if (c != null && c.getCount() > 0) {
					while (c.moveToNext()) {
						ProductItem item = new ProductItem();
						item.isSubCat = true;
						item.productId = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
						item.name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
						item.catId = c.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
						item.imageId = c.getString(c.getColumnIndex(CategoryItem.KEY_IMAGE));
						items.add(item);
					}

					Intent i = new Intent(HomeActivitynew.this, SubCategoryListingActivity.class);
					i.putExtra("subcats", items);
					i.putExtra("id", itm.productId);
					HomeActivitynew.this.startActivity(i);

				} else {

					// loadInBackground is called directly, so the product query runs on the
					// click's thread.
					CursorLoader loader = new CursorLoader(HomeActivitynew.this, Constant.PRODUCT_CONTENT_URI, null,
							ProductItem.KEY_CATID + "=?", new String[] { itm.productId }, null);
					ArrayList<ProductItem> items1 = new ArrayList<ProductItem>();
					Cursor cc = loader.loadInBackground();
					if (cc != null && cc.getCount() > 0) {
						while (cc.moveToNext()) {
							ProductItem item = new ProductItem();
							item.createdAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_CREATED_AT));
							item.description = cc.getString(cc.getColumnIndex(ProductItem.KEY_DESCRIPTION));
							item.imageId = cc.getString(cc.getColumnIndex(ProductItem.KEY_IMAGE));
							item.name = cc.getString(cc.getColumnIndex(ProductItem.KEY_NAME));
							try {
								item.price = cc.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
							} catch (Exception e) {
								item.price = 0.0f;
								e.printStackTrace();
							}
							item.productId = cc.getString(cc.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
							item.updatedAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_UPDATED_AT));
							item.type = cc.getString(cc.getColumnIndex(ProductItem.KEY_TYPE));

							String s = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
							// The products are those of the tapped subcategory, so its name is
							// their category name.
							int index = HomeActivitynew.this.catIds.indexOf(new String(s));
							item.catName = itm.name;
							
							
							Log.e("CAT NAME -- ", item.catName);

							items1.add(item);
						}
					}
					if (cc != null)
						cc.close();

					// Passes the collected products and the tapped category entry to the details
					// screen.
					Intent i = new Intent(HomeActivitynew.this, CategoryDetailsActivity.class);
					i.putExtra("products", items1);
					i.putExtra("cat", itm);
					HomeActivitynew.this.startActivity(i);

				}

			} else {

				Toast.makeText(HomeActivitynew.this, itm.name, Toast.LENGTH_LONG).show();
				Intent i = new Intent(HomeActivitynew.this, ProductDetailsActivityWithPager.class);
				i.putExtra("item", itm);
				startActivity(i);
			}

		}

		@Override
		protected int getTypeFor(int position) {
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
		protected void onHeaderClick(String header) {
		}
	}
}
