/*
 * Shows a main category's subcategories as titled sections, each holding up to four products read
 * from the local product content provider. onCreate takes the subcategory list and the main
 * category id from the intent; when the list is non-empty and this main category's downloaded flag
 * is set, it starts loader TOP straight away. Otherwise, when online, RetrieveMainCategoryTask
 * reuses or renews a SOAP session, fetches products for each subcategory that has no stored rows
 * and inserts them; onPostExecute then rebuilds the subcategory list from the category provider,
 * sets the flag and starts the loader. onLoadFinished groups products by subcategory name, fills
 * sectionHeaders and sectionItems, and hands them to BookcaseAdapter, which reads both by section
 * index. Errors go through showError, whose OK button finishes the activity; the static
 * isDialogDisplayed flag lets onStop do the same while an error dialog is open.
 */
package in.wellenix.sellqwik.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dev.dworks.libs.astickyheader.loader.ImageLoader;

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

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import velosmobile.utils.SectionableAdapter;

/**
 * okClicked, required by DialogClickListener, finishes the activity, so dismissing any error
 * dialog through OK closes this screen.
 */
public class SubCategoryListingActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, DialogClickListener {

	/**
	 * Parent category id from the intent extra "id"; it keys the downloaded flag in preferences
	 * and selects the child categories in onPostExecute.
	 */
	String mainId;

	/**
	 * Subcategories shown as sections; productId holds each subcategory's category id and name
	 * becomes its section title. Element 0 is queried by loader TOP, the rest inside
	 * onLoadFinished.
	 */
	ArrayList<ProductItem> items;

	ListView list;
	/**
	 * Maps a subcategory name to its products and is rebuilt on every load; two subcategories with
	 * the same name share one key, so the later put replaces the earlier list.
	 */
	Hashtable<String, ArrayList<ProductItem>> parentCategories;
	/**
	 * Id of the single loader this activity uses; onCreateLoader and onLoadFinished only act on
	 * this id.
	 */
	private final int TOP = 1;

	/**
	 * Static, so it is shared by every instance and by MyAlertDialogFragment; set when an error
	 * dialog is built and cleared on OK or cancel.
	 */
	public static boolean isDialogDisplayed = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_list_activity);

		items = (ArrayList<ProductItem>) getIntent().getSerializableExtra(
				"subcats");
		mainId = getIntent().getStringExtra("id");

		list = (ListView) findViewById(R.id.sectionedGrid_list);

		parentCategories = new Hashtable<String, ArrayList<ProductItem>>();

		// got the items from intent
		if (items.size() > 0 && getIsProductsDownloaded()) {
			getSupportLoaderManager().initLoader(TOP, null, this);
		} else {
			if (Wellenix.getInstance().isConnectingToInternet()) {
				task = new RetrieveMainCategoryTask();
				task.execute();
			} else {
				showError(R.string.no_internet);
			}
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Cancelling the running task means onPostExecute will not run, so the loader is not
		// started on a finishing activity; the dialog reference is dropped with it.
		if (task != null) {
			task.cancel(true);
			task.dialog = null;
			task = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onStop() {
		// An error dialog still open when the activity stops is treated as if OK were pressed,
		// finishing the activity, and the shared flag is reset.
		super.onStop();
		if (isDialogDisplayed) {
			okClicked();
			isDialogDisplayed = false;
		}
	}

	/**
	 * Opens CategoryDetailsActivity for the first subcategory with an empty product list; items
	 * must hold at least one entry.
	 */
	public void viewAll(View v) {
		Intent i = new Intent(this, CategoryDetailsActivity.class);
		i.putExtra("products", new ArrayList<ProductItem>());
		i.putExtra("cat", items.get(0));
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		switch (id) {
		case TOP:
			cursorLoader = new CursorLoader(this, Constant.PRODUCT_CONTENT_URI,
					null, ProductItem.KEY_CATID + "=?",
					new String[] { items.get(0).productId },
					Constant.getProductSortingOrder());
			break;
		}
		return cursorLoader;
	}

	private ProductItem[][] sectionItems;
	String[] sectionHeaders;
	BookcaseAdapter adapter;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// Reset on every delivery so sections from an earlier load do not carry over.
		parentCategories = new Hashtable<String, ArrayList<ProductItem>>();
		String catId;
		switch (loader.getId()) {
		case TOP:
			// Starting with the first subcategory's name means an empty cursor still yields a
			// section, with no products, under that name.
			String catNames = items.get(0).name;
			ArrayList<ProductItem> mItems = new ArrayList<ProductItem>();
			if (c != null && c.getCount() > 0) {
				// The loader delivers the same cursor again when the screen returns, so it is read
				// from its start.
				c.moveToPosition(-1);
				while (c.moveToNext()) {
					ProductItem item = new ProductItem();
					item.createdAt = c.getString(c
							.getColumnIndex(ProductItem.KEY_CREATED_AT));
					item.description = c.getString(c
							.getColumnIndex(ProductItem.KEY_DESCRIPTION));
					item.shortDescription = c.getString(c
							.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
					item.imageId = c.getString(c
							.getColumnIndex(ProductItem.KEY_IMAGE));
					item.name = c.getString(c
							.getColumnIndex(ProductItem.KEY_NAME));
					// A price that cannot be read as a double becomes 0.0, so the row is kept
					// instead of stopping the loop.
					try {
						item.price = c.getDouble(c
								.getColumnIndex(ProductItem.KEY_PRICE));
					} catch (Exception e) {
						item.price = 0.0;
						e.printStackTrace();
					}
					item.productId = c.getString(c
							.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
					item.updatedAt = c.getString(c
							.getColumnIndex(ProductItem.KEY_UPDATED_AT));
					item.type = c.getString(c
							.getColumnIndex(ProductItem.KEY_TYPE));
					item.ins_time = c.getString(c
							.getColumnIndex(ProductItem.KEY_TIME));
					item.isFav = c.getString(c
							.getColumnIndex(ProductItem.KEY_ISFAV));
					catId = c.getString(c
							.getColumnIndex(ProductItem.KEY_CATID));

					item.catId = catId;

					// The section title comes from the subcategory, not from the row, so all
					// products in one section share its header.
					item.catName = items.get(0).name;

					catNames = item.catName;
					Log.e("CAT NAME -- ", item.catName);

					mItems.add(item);

				}
			}
			parentCategories.put(catNames, mItems);
			// Subcategories after the first are queried one at a time by calling loadInBackground
			// directly, which runs each query synchronously on the thread executing
			// onLoadFinished.
			for (int i = 1; i < items.size(); i++) {
				CursorLoader cursorLoader = new CursorLoader(this,
						Constant.PRODUCT_CONTENT_URI, null,
						ProductItem.KEY_CATID + "=?",
						new String[] { items.get(i).productId },
						Constant.getProductSortingOrder());

				mItems = new ArrayList<ProductItem>();
				// Reset per subcategory so one with no products still gets its own empty section
				// instead of reusing the previous name.
				catNames = items.get(i).name;
				Cursor cc = cursorLoader.loadInBackground();
				if (cc != null && cc.getCount() > 0) {
					while (cc.moveToNext()) {
						ProductItem item = new ProductItem();
						item.createdAt = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_CREATED_AT));
						item.description = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_DESCRIPTION));
						item.shortDescription = cc
								.getString(cc
										.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
						item.imageId = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_IMAGE));
						item.name = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_NAME));
						try {
							item.price = cc.getDouble(cc
									.getColumnIndex(ProductItem.KEY_PRICE));
						} catch (Exception e) {
							item.price = 0.0;
							e.printStackTrace();
						}
						item.productId = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
						item.updatedAt = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_UPDATED_AT));
						item.type = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_TYPE));
						item.isFav = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_ISFAV));
						item.ins_time = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_TIME));
						catId = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_CATID));

						item.catId = catId;
						item.catName = items.get(i).name;

						catNames = item.catName;
						Log.e("CAT NAME -- ", item.catName);
						mItems.add(item);

					}
				}
				// These cursors are opened here and closed here; the TOP cursor belongs to the
				// loader and is left open.
				if (cc != null)
					cc.close();
				parentCategories.put(catNames, mItems);
			}

			// add your data to sectionHeaders (section title) and sectionItems (products)
			sectionHeaders = new String[parentCategories.size()];
			// Sized by the map, which can be smaller than items when subcategory names repeat.
			sectionItems = new ProductItem[parentCategories.size()][];

			// Hashtable iteration order is not insertion order, so sections may appear in a
			// different order from the subcategories in items; sectionHeaders and sectionItems share this order
			// by index.
			Set<String> keys = parentCategories.keySet();
			int sectionIndex = 0;
			for (String key : keys) {
				sectionHeaders[sectionIndex++] = key;
			}

			// each section shows at most 4 products
			for (int i = 0; i < parentCategories.size(); i++) {
				// Looking each list up by its header keeps sectionItems[i] aligned with
				// sectionHeaders[i].
				ArrayList<ProductItem> itms = parentCategories.get(sectionHeaders[i]);
				{
					// A section with 7 products keeps the first 4 in cursor order, one with 2
					// keeps 2, and one with 0 gets an empty array, showing a header with no items.
					int mx = Math.min(4, itms.size());
					sectionItems[i] = new ProductItem[mx];
					for (int j = 0; j < mx; j++) {
						ProductItem itm;
						itm = itms.get(j);
						sectionItems[i][j] = itm;
					}
				}
			}

			// A new adapter is built on each load; it holds no copy of the data and reads the
			// activity's sectionItems and sectionHeaders whenever it is asked.
			adapter = new BookcaseAdapter(this, getLayoutInflater(),
					R.layout.book_row_vary_columns, R.id.bookRow_header,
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
	 * Kept as a field so onBackPressed can cancel it and drop its dialog.
	 */
	RetrieveMainCategoryTask task;

	/**
	 * Declared to return SplashScreen.ResponseData, but doInBackground returns null on every path,
	 * so onPostExecute works only from what was stored in the content providers.
	 */
	class RetrieveMainCategoryTask extends
			AsyncTask<String, Void, SplashScreen.ResponseData> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(SubCategoryListingActivity.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			// setCancelable(false) stops back from dismissing the dialog, so this listener turns
			// the back key into finishing the activity and consumes it; other keys are not
			// consumed.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent event) {
					boolean isConsumed = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						isConsumed = true;
						SubCategoryListingActivity.this.finish();
					}
					return isConsumed;
				}
			});
			dialog.show();
		}

		@Override
		protected SplashScreen.ResponseData doInBackground(String... params) {

			try {
				try {
					Log.d("RetrieveMainCategoryTask",
							"RetrieveMainCategoryTask doInBackground  ");
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapSerializationEnvelope.VER11);

					envelope.dotNet = true;

					envelope.xsd = "http://www.w3.org/2001/XMLSchema";

					envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";

					SoapObject request;

					Object result;
					String sessionIdOrKey = null;
					long timeDiff;
					// time VALIDATION
					long latLogin = Wellenix.getInstance().getLastLogin();
					// When the gap between the stored last login and now exceeds
					// Constant.SESSION_EXPIRY a fresh login is made; otherwise the stored session
					// id is reused.
					timeDiff = Wellenix.getInstance().compareTime(latLogin,
							System.currentTimeMillis());
					if (timeDiff > Constant.SESSION_EXPIRY) {
						request = new SoapObject("urn:Magento", "login");
						request.addProperty("username", Constant.username);
						request.addProperty("apiKey", Constant.apikey);
						request.addProperty("Content-Type", "application/xml");

						Log.d("RetrieveMainCategoryTask", "request " + request);

						// Assign it as part of the envelope
						envelope.setOutputSoapObject(request);

						// All envelope properties are added to androidHttp to
						// for SOAP request
						HttpTransportSE androidHttpTransport = new HttpTransportSE(
								Constant.URL);
						androidHttpTransport.debug = true;
						// The soap object blocking call is made(i.e call method of
						// class android http transport class)
						androidHttpTransport
								.call("", envelope);

						result = envelope.getResponse();

						Log.d("RetrieveMainCategoryTask", "result " + result);

						Log.d("RetrieveMainCategoryTask -- sessionId", "result id "
								+ result.toString());
						// The login response's string form is the session id; storing it with the
						// current time resets the expiry window for later calls.
						sessionIdOrKey = result.toString();
						Wellenix.getInstance().setSessionId(sessionIdOrKey);
						Wellenix.getInstance().setLastLogin(
								System.currentTimeMillis());
					} else {
						sessionIdOrKey = Wellenix.getInstance().getSessionId();
					}

					// Only subcategories with no stored product rows are fetched, so running again
					// after a partial failure fetches only the missing ones. With an empty items
					// list nothing is fetched and onPostExecute still reloads from the provider.
					if (items != null && items.size() > 0) {
						int size = items.size();
						for (int i = 0; i < size; i++) {
							String catId = items.get(i).productId;
							Cursor cc = getContentResolver().query(
									Constant.PRODUCT_CONTENT_URI, null,
									ProductItem.KEY_CATID + "=?",
									new String[] { catId },
									Constant.getProductSortingOrder());
							if (cc == null || cc.getCount() == 0) {
								retrieveProducts(sessionIdOrKey, catId);
							}
						}
					}
				} catch (SoapFault e) {
					e.printStackTrace();
					showError(R.string.error_in_server);
				} catch (Exception ex) {
					try {
						if (dialog.isShowing())
							dialog.dismiss();
					} catch (Exception e) {
						Log.e("11XXXXXXXXXXXXXXXXXXXXXX", "" + e);
					}
					Log.e("11XXXXXXXXXXXXXXXXXXXXXX", "" + ex);
					showError(R.string.unknown_error);
				}
			} catch (Exception e) {
				try {
					if (dialog.isShowing())
						dialog.dismiss();
				} catch (Exception ex) {

					Log.e("11XXXXXXXXXXXXXXXXXXXXXX", "" + ex);

				}
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(SplashScreen.ResponseData result) {
			// Runs after failures as well: subcategories are rebuilt as children of mainId ordered
			// by position, with isSubCat set and the category id stored in productId.
			Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI,
					null,
					CategoryItem.KEY_PARENTID + "=?",
					new String[] { mainId },
					CategoryItem.KEY_POSTION + " ASC");
			items = new ArrayList<ProductItem>();
			if (c != null) {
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
			}
			// The downloaded flag is set whenever at least one subcategory exists, even if some
			// product downloads failed; with none, the progress dialog is only dismissed.
			if (items.size() > 0) {
				getSupportLoaderManager().initLoader(TOP, null,
						SubCategoryListingActivity.this);
				setIsProductsDownloaded(true);
			}
			try {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Called from doInBackground on the background thread; asks the server for the products
	 * assigned to catId under the session and the stored customer group, parses them and inserts
	 * each product as its own row.
	 */
	public void retrieveProducts(String sessionId, String catId) {

		List<ContentValues> data = new ArrayList<ContentValues>();
		try {
			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.xsd = "http://www.w3.org/2001/XMLSchema";
				envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";

				SoapObject request = new SoapObject("urn:Magento",
						"catalogCategoryAssignedProducts");
				Log.d("RetrieveProductTask","result request "+request);
				request.addProperty("sessionId",
						sessionId);
				request.addProperty("categoryId",
						catId);
				request.addProperty("customergroupId",Wellenix.getInstance().getPrefs().getGroupID());
				Log.d("RetrieveMainCategoryTask ","customergroupId -- "+Wellenix.getInstance().getPrefs().getGroupID());
				envelope.setOutputSoapObject(request);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						Constant.URL);
				androidHttpTransport.debug = true;
				androidHttpTransport.call("", envelope);

				SoapObject result = (SoapObject) envelope.getResponse();
				Log.e("ALEX -- ProductTask -- ", result.toString());
				Hashtable<String,ProductItem> list = Parser.parseProducts(result);// productList
				Log.d("RetrieveProductTask", "ProductItem size "+ list.size());
				Enumeration<ProductItem> en = list.elements();

				ProductItem product;
				ContentValues values;
				while (en.hasMoreElements()) {
					product = en.nextElement();
					values = new ContentValues();
					Log.d("RetrieveProductTask", "ProductItem "+ product);
					if (product != null) {
						values.put(ProductItem.KEY_PRODUCT_ID, product.productId);
						values.put(ProductItem.KEY_TYPE, product.type);
						values.put(ProductItem.KEY_SKU, product.sku);
						// The category id comes from the argument, not from the product, so the
						// rows match the KEY_CATID query used by the loader and by
						// doInBackground's check.
						values.put(ProductItem.KEY_CATID, catId);
						values.put(ProductItem.KEY_QTY, product.qty);
						Log.d("RetrieveProductTask", "ProductItem product.qty "+ product.qty);
						values.put(ProductItem.KEY_NAME, product.name);
						values.put(ProductItem.KEY_DESCRIPTION,
								product.description);
						values.put(ProductItem.KEY_SHORTDESCRIPTION,
								product.shortDescription);
						values.put(ProductItem.KEY_PRICE, product.price);
						values.put(ProductItem.KEY_IMAGE, product.imageId);
						// Insertion time in milliseconds; it is read back as ins_time when
						// products are loaded.
						values.put(ProductItem.KEY_TIME, System.currentTimeMillis());
						values.put(ProductItem.KEY_POSITION, product.position);
					}
					data.add(values);
					getContentResolver().insert(Constant.PRODUCT_CONTENT_URI,
							values);
				}
				try {
					// Parser's static productList is emptied and dropped after each category, and
					// any exception from doing so is ignored.
					Parser.productList.clear();
					Parser.productList = null;
				} catch (Exception e) {
				}
			} catch (SoapFault e) {
				e.printStackTrace();
				showError(R.string.error_in_server);
			} catch (Exception ex) {
				Log.d("33XXXXXXXXXXXXXXXXXXXXXX", "" + ex);
				showError(R.string.unknown_error);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callable from any thread because the dialog is built on the UI thread; the message is a
	 * string resource, and OK finishes the activity through okClicked.
	 */
	public void showError(final int messageId) {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					isDialogDisplayed = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(
									SubCategoryListingActivity.this,
									android.R.style.Theme_Dialog));

					LinearLayout myLayout = new LinearLayout(
							SubCategoryListingActivity.this);
					myLayout.setOrientation(LinearLayout.VERTICAL);
					myLayout.setMinimumHeight(30);
					myLayout.setMinimumWidth(100);

					TextView t1 = new TextView(
							SubCategoryListingActivity.this);
					t1.setText(getResources().getString(messageId));
					t1.setTextSize(20);
					t1.setTextColor(getResources().getColor(
							R.color.actionbar_text));
					t1.setPadding(5, 5, 5, 5);
					myLayout.addView(t1);

					builder.setView(myLayout);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									okClicked();
									isDialogDisplayed = false;
								}
							});
					AlertDialog alertDialog = builder.show();

					alertDialog.show();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flat positions run through the sections in order; every count and lookup here is derived
	 * from sectionItems, and headers come from sectionHeaders at the same index.
	 */
	class BookcaseAdapter extends SectionableAdapter implements View.OnClickListener {
		ImageLoader loader;

		public BookcaseAdapter(Activity activity, LayoutInflater inflater,
				int rowLayoutID, int headerID, int itemHolderID, int resizeMode) {
			super(inflater, rowLayoutID, headerID, itemHolderID, resizeMode);
			loader = new ImageLoader(activity, this);
		}

		/**
		 * Maps a flat position to a product by skipping whole sections. With section sizes 4, 2
		 * and 3, position 5 skips 4, leaves 1 and returns sectionItems[1][1]. Returns null for a position
		 * past the last section.
		 */
		@Override
		public Object getItem(int global_position) {
			ProductItem itm = null;
			for (int i = 0; i < sectionItems.length; i++) {
				if (global_position < sectionItems[i].length) {
					itm = sectionItems[i][global_position];
					break;
				} else {
					global_position -= sectionItems[i].length;
				}
			}
			return itm;
		}

		@Override
		protected int getDataCount() {
			int count = 0;
			for (int i = 0; i < sectionItems.length; i++) {
				count += sectionItems[i].length;
			}
			return count;
		}

		@Override
		protected int getSectionsCount() {
			return sectionItems.length;
		}

		@Override
		protected int getCountInSection(int section) {
			return sectionItems[section].length;
		}

		@Override
		protected int getTypeFor(int global_position) {
			int g_pos = 0;
			for (int i = 0; i < sectionItems.length; i++) {
				int c = sectionItems[i].length;
				if (global_position < g_pos + c) {
					return (i);
				} else {
					g_pos += c;
				}
			}
			return -1;
		}

		@Override
		protected String getHeaderForSection(int section) {
			return sectionHeaders[section];
		}

		@Override
		protected void bindView(View v, int position) {
			ImageView img = (ImageView) v.findViewById(R.id.img);
			TextView txt1 = (TextView) v.findViewById(R.id.text1);
			TextView txt2 = (TextView) v.findViewById(R.id.text2);
			ProductItem itm = (ProductItem) getItem(position);
			txt1.setText(itm.name);
			txt2.setText(itm.shortDescription);
			if (itm.imageId != null) {
				loader.DisplayImage(itm.imageId, img);
			}
			v.setOnClickListener(this);
			v.setTag(itm);
		}

		@Override
		public void onClick(View v) {
			ProductItem itm = (ProductItem) v.getTag();
			Intent i = new Intent(SubCategoryListingActivity.this,
					ProductDetailsActivityWithPager.class);
			i.putExtra("item", itm);
			startActivity(i);
		}

		@Override
		protected void onHeaderClick(String caption) {
			ProductItem category = null;
			Cursor c = getContentResolver()
					.query(Constant.CATEGORY_CONTENT_URI,
							null,
							CategoryItem.KEY_NAME + "=?",
							new String[] { caption },
							CategoryItem.KEY_POSTION + " ASC");
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				category = new ProductItem();
				category.productId = c.getString(c
						.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
				category.name = c.getString(c
						.getColumnIndex(CategoryItem.KEY_NAME));
				category.catId = c.getString(c
						.getColumnIndex(CategoryItem.KEY_PARENTID));
				category.imageId = c.getString(c
						.getColumnIndex(CategoryItem.KEY_IMAGE));
				c.close();
			}
			if (category != null && category.productId != null) {
				CursorLoader cursorLoader = new CursorLoader(
						SubCategoryListingActivity.this,
						Constant.PRODUCT_CONTENT_URI, null,
						ProductItem.KEY_CATID + "=?",
						new String[] { category.productId },
						Constant.getProductSortingOrder());

				// This local list hides the activity's items field within this method.
				ArrayList<ProductItem> items = new ArrayList<ProductItem>();
				Cursor cc = cursorLoader.loadInBackground();
				if (cc != null && cc.getCount() > 0) {
					while (cc.moveToNext()) {
						ProductItem item = new ProductItem();

						item.createdAt = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_CREATED_AT));

						item.description = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_DESCRIPTION));

						item.shortDescription = cc
								.getString(cc
										.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));

						item.imageId = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_IMAGE));

						item.name = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_NAME));

						try {
							item.price = cc.getDouble(cc
									.getColumnIndex(ProductItem.KEY_PRICE));
						} catch (Exception e) {
							item.price = 0.0;
							e.printStackTrace();
						}

						item.productId = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_PRODUCT_ID));

						item.updatedAt = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_UPDATED_AT));

						item.type = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_TYPE));

						item.isFav = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_ISFAV));

						item.ins_time = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_TIME));

						item.catId = cc.getString(cc
								.getColumnIndex(ProductItem.KEY_CATID));
						items.add(item);
					}
				}

				Intent i = new Intent(SubCategoryListingActivity.this,
						CategoryDetailsActivity.class);
				i.putExtra("products", items);
				i.putExtra("cat", category);
				startActivity(i);
			}

		}
	}

	/**
	 * The title resource id travels in the fragment arguments, while the listener is kept in a
	 * plain field set by newInstance.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {

		DialogClickListener listener;

		public static MyAlertDialogFragment newInstance(int title,
				DialogClickListener listener) {
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			frag.setArguments(args);

			frag.listener = listener;

			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt("title");
			// Setting the shared flag here lets the activity's onStop finish the screen while this
			// dialog is open.
			isDialogDisplayed = true;
			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									listener.okClicked();
									isDialogDisplayed = false;
								}
							}).create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Cancelling clears the shared flag without calling okClicked, so the activity is not
			// finished.
			isDialogDisplayed = false;
		}
	}

	/**
	 * Stored in this activity's private preferences, one flag per main category (mainId). commit
	 * writes synchronously.
	 */
	public void setIsProductsDownloaded(boolean state) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("downloaded" + mainId, state);
		editor.commit();
	}

	/**
	 * Defaults to false, so a main category never marked downloaded always goes through the
	 * download path in onCreate.
	 */
	public boolean getIsProductsDownloaded() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		return prefs.getBoolean("downloaded" + mainId, false);
	}

	@Override
	public void okClicked() {
		finish();
	}

}
