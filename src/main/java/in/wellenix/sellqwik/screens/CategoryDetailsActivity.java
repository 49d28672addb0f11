/*
 * Shows the products of one category in a list or a grid, picked by Constant.CONTAINER, and lets
 * the user open, order or search for products. onCreate either shows the products passed in the
 * intent or starts RetrieveProducts, depending on how old the category's stored fetch time is.
 * RetrieveProducts logs in over SOAP when the session is too old and fetches the category's
 * products. It writes them to the product content provider, then reloads them from the provider
 * into a fresh CustomArrayAdapter. The activity, the task and the adapter share the fields items,
 * task, adapter and the static isDialogDisplayed, while onResume refreshes the cart and favourite
 * counts that onCreateOptionsMenu draws as badges. Order buttons in the rows call placeOrder, and
 * a login started there re-enters placeOrder through onActivityResult.
 */
package in.wellenix.sellqwik.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dev.dworks.libs.astickyheader.loader.ImageLoader;
import dev.dworks.libs.astickyheader.loader.Utils;

import in.wellenix.sellqwik.DTO.AssociatedItem;
import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Praser.Parser;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Activity for one category's products; as the DialogClickListener its okClicked closes the
 * screen, which the error dialog, the dialog fragment and onStop all rely on.
 */
public class CategoryDetailsActivity extends BaseActivity implements
		DialogClickListener {
	/**
	 * List behind the adapter. Refresh and onPostExecute replace it with a new list instead of
	 * changing it, so the adapter is rebuilt each time it changes.
	 */
	ArrayList<ProductItem> items;
	ListView listView;
	GridView gridView;
	ProductItem category;
	/**
	 * Static, so it is shared by every instance and by MyAlertDialogFragment. It is true while an
	 * error dialog is up, and onStop reads it to finish the activity.
	 */
	public static boolean isDialogDisplayed = false;
	TextView txtCount;
	TextView txtBrandName;
	/**
	 * The fetch in progress. Back and onDestroy cancel it and set it to null, and showError treats
	 * null as "drop the message".
	 */
	RetrieveProducts task;
	/**
	 * True when opened from search results; onCreateOptionsMenu then hides the refresh item.
	 */
	public boolean isSearch ;
	String TAG = CategoryDetailsActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 isSearch = getIntent().getBooleanExtra("isSearch", false);

		// CONTAINER 0 uses the list layout and any other value uses the grid, so only one of
		// listView and gridView is ever non-null. Every later setAdapter call repeats this same
		// test.
		if (Constant.CONTAINER == 0) {
			setContentView(R.layout.activity_details_list);
			listView = (ListView) findViewById(R.id.product_details);
		} else {
			setContentView(R.layout.activity_details);
			gridView = (GridView) findViewById(R.id.product_details);
		}

		// A caller that sent no "products" extra gets an empty list, and an empty list triggers a
		// fetch below.
		items = (ArrayList<ProductItem>) getIntent().getSerializableExtra(
				"products");
		if (items == null) {
			items = new ArrayList<ProductItem>();
		}
		Log.d("CategoryDetails", "catdetails items " + items);


		// Stays -1 when there is no "cat" extra or no category row matches. -1 then takes the
		// cached branch below whenever PRO_EXPIRY is zero or more.
		long duration = -1;
		long currentTime = System.currentTimeMillis();

			Serializable objCat = getIntent().getSerializableExtra("cat");
						Log.d("CategoryDetails", "catdetails objCat " + objCat);

			// The extra is read a second time only to cast it. category stays null when the extra
			// is absent or of another type.
			if (objCat != null && objCat instanceof ProductItem) {
				category = (ProductItem) getIntent().getSerializableExtra(
						"cat");

				Log.d("CategoryDetails", "catdetails category " + category);

				// The category row's KEY_TIME holds the time of its last successful product fetch,
				// written at the end of doInBackground.
				Cursor cats = getContentResolver().query(
						Constant.CATEGORY_CONTENT_URI,
						null,
						CategoryItem.KEY_CATEGORY_ID + "=?",
						new String[] { category.productId }, null);
				Log.d("CatDetails", "expiry category.productId "+category.productId );
				Log.d("CatDetails", "expiry cursor "+cats );


				if (cats != null && cats.getCount() > 0) {
					// If several rows match, the last one sets duration. Example: stored time
					// 1,000 and current time 61,000 give a duration of 60,000 ms.
					while (cats.moveToNext()) {	
						Log.d("CatDetails", "expiry time "+Long.parseLong(cats.getString(cats
								.getColumnIndex(CategoryItem.KEY_TIME))) );

						duration = currentTime
								- Long.parseLong(cats.getString(cats
										.getColumnIndex(CategoryItem.KEY_TIME)));
						Log.d("CatDetails", "expiry duration "+duration );

					}
				}		
				if (cats != null) {
					cats.close();
				}
			}



		if (items != null) {
			Log.d("CatDetails", "expiry items size "+items.size());

		}
		// A young cache, or no timestamp at all, keeps the passed products. An older one goes
		// through refreshCalled, which deletes and refetches. That branch is reached only after
		// duration was computed, which needs category to be non-null.
		if (duration < Constant.PRO_EXPIRY) {
			Log.d("CatDetails", "expiry duration<expiry ");
			
			int count = -1;
			if (items != null) {
				count = items.size();
			}
			txtCount = (TextView) findViewById(R.id.txt_brand_count);
			// With zero products the count view keeps its layout text until onPostExecute fills
			// it.
			if (count != 0) {
				txtCount.setText("" + count);
			}

			adapter = new CustomArrayAdapter(this, items);
			if (Constant.CONTAINER == 0) {
				listView.setAdapter(adapter);
			} else {
				gridView.setAdapter(adapter);
			}

			Log.d("CatDetails", "expiry size "+count);
			Log.d("CatDetails", "expiry items "+items.size());

			// An empty list starts a fetch when online, and otherwise shows the no-internet
			// dialog, whose OK closes the screen.
			if (items != null && count == 0) {
				Log.d("CatDetails", "expiry items "+items.size());


				if (Wellenix.getInstance().isConnectingToInternet()) {
					Log.d("CatDetails", "expiry calling retProducts  ");

					task = new RetrieveProducts();
					task.execute();

				} else {
					showError(R.string.no_internet);
				}
			}

		} else {
			Log.d("CatDetails", "expiry refreshcalled ");

			// txtCount is looked up before refreshCalled because onPostExecute writes the final
			// count into it.
			txtCount = (TextView) findViewById(R.id.txt_brand_count);
			refreshCalled();
		}

		txtBrandName = (TextView) findViewById(R.id.txt_brand_name);
		if (category != null) {
			txtBrandName.setText(category.name);
		}

	}

	CustomArrayAdapter adapter;

	/**
	 * super.onBackPressed already finishes the activity. The task is then cancelled with
	 * interruption, which keeps AsyncTask from calling onPostExecute. Clearing task also makes
	 * showError ignore errors that doInBackground reports afterwards.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
		if (task != null) {
			task.dialog = null;
			task.cancel(true);
			task = null;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any exception here is printed and ignored so destruction always completes.
		try {
			items.clear();
			category = null;
			adapter = null;
			categories = null;

			if (task != null) {
				task.dialog = null;
				task.cancel(true);
				task = null;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	SearchView searchView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menudef, menu);

		if (isSearch) {
			menu.findItem(R.id.action_refresh).setVisible(false);
		}

	// -1 means no rows, so no badge is drawn. onResume sets both counts before it asks for the
	// menu to be rebuilt.
	if (Wellenix.count != -1) {
			Log.d("Productdetail", "Productdetail order onOrder onCreateOptionsMenu count " + Wellenix.count);
			final MenuItem cartMenu = menu.findItem(R.id.action_cart);

			Log.d("", "Productdetail order onOrder onCreateOptionsMenu item " + cartMenu);

			// The cast works only if the cart icon is a layer drawable, which is what
			// Utils.setBadgeCount draws the number into.
			LayerDrawable icon = (LayerDrawable) cartMenu.getIcon();
			Log.d("", "Productdetail order onOrder onCreateOptionsMenu icon " + icon);
			Utils.setBadgeCount(this, icon, Wellenix.count);
		}

		if (Wellenix.favcount != -1) {

			final MenuItem favMenu = menu.findItem(R.id.action_favorite);
			LayerDrawable icon = (LayerDrawable) favMenu.getIcon();
			Utils.setBadgeCount(this, icon, Wellenix.favcount);
		}


		// Binds the search view to this activity's searchable configuration. Submitting opens
		// SearchResultsActivity with the query under SearchManager.QUERY. Returning false leaves
		// the SearchView's own handling of the submit in place.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchViewMenuItem);
		ImageView v = (ImageView) searchView.findViewById(R.id.search_button);
		v.setImageResource(R.drawable.ic_action_search);
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent intent = new Intent(CategoryDetailsActivity.this, SearchResultsActivity.class);
				intent.putExtra(SearchManager.QUERY, query);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
		// Each case breaks to the final call to super, so subclasses and fragments still see every
		// item.
		switch (item.getItemId()) {

		case R.id.action_refresh: {
			refreshCalled();

		}
			break;

		case R.id.action_cart: {

			// Any count above zero opens the cart. A value of -1 from onResume, meaning no order
			// rows, only shows a toast.
			if (Wellenix.count > 0) {

				Log.d("", "Productdetail order onOrder onOptionsItemSelected count " + Wellenix.count);

				Intent intent;
				// With the quick cart enabled the cart is OrderScreen1. Otherwise it is
				// OrderScreen3, flagged as a cart view by the "isCart" extra.
				if(Constant.ENABLE_ORDER_QUICK_CART) {
					intent = new Intent(this, OrderScreen1.class);
				} else {
					intent = new Intent(this, OrderScreen3.class);
					intent.putExtra("isCart", true);
				}
				startActivity(intent);
			} else {

				Toast.makeText(this, "Cart is empty", Toast.LENGTH_LONG).show();
			}
		}

			break;
		case R.id.action_enquiry: {
			Intent intent = new Intent(this, EnquiryInputActivity.class);
			startActivity(intent);

		}
			break;
		case R.id.action_clearcust: {
			clearCustomer();

		}
			break;

		case R.id.action_favorite: {
			Wellenix.openFavorites();
		}
			break;

		case R.id.action_notifications: {
			Wellenix.openNotifications();
		}
			break;

		

		}

		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the stored favourite-user record in preferences and confirms with a toast.
	 */
	public void clearCustomer() {
		Wellenix.getInstance().getPrefs().setFavUserDTONull();
		Toast.makeText(CategoryDetailsActivity.this, "Customer info reset",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putString("query", "query");
		startSearch(null, false, appData, false);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Wellenix.getInstance().updateCounts();
		supportInvalidateOptionsMenu();
		
		Cursor cursor;
		// The quick-cart flag picks which order table is counted, matching the cart screen that
		// onOptionsItemSelected opens.
		if(Constant.ENABLE_ORDER_QUICK_CART) {
			cursor = getContentResolver().query(Constant.ORDER_SELECTED_URI, null, null, null, null);
		} else {
			cursor = getContentResolver().query(Constant.ORDER_CONTENT_URI, null, null, null, null);
		}
		if (cursor != null && cursor.getCount() > 0) {
			Wellenix.count = cursor.getCount();
		} else {
			Wellenix.count = -1;
		}
		if (cursor != null) {
			cursor.close();
		}

		
		

		
		
		// Favourites are product rows whose KEY_CATID holds the CategoryItem.KEY_FAV value. Only
		// the user column is fetched because just the row count is needed: 3 matching rows give a
		// favcount of 3.
		Cursor cFav = getContentResolver().query(Constant.FAVPRODUCT_CONTENT_URI,
				new String[] { ProductItem.KEY_USER },
				ProductItem.KEY_CATID + "=?",
	
				new String[] { CategoryItem.KEY_FAV }, null);
		if (cFav != null && cFav.getCount() > 0) {
			Wellenix.favcount = cFav.getCount();
		} else {
			Wellenix.favcount = -1;
		}
		if (cFav != null) {
			cFav.close();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isDialogDisplayed) {
			okClicked();
		}
	}

	/**
	 * Click handler that only writes a log line.
	 */
	public void onOrder(View v) {

		Log.d("CategoryDetails", "onOrder inside " );

	}


	/**
	 * Checks run in order. A login requirement comes first, so an item is held until login
	 * succeeds, and then configurable products go to OrderScreen1. Every other item goes to
	 * Order2Popup under request 101 after the cart counts are refreshed.
	 */
	public void placeOrder(ProductItem item) {
		Log.d("CatDetails", "placeOrder " + item);
		Log.d("CatDetails", "placeOrder isLogin " + Wellenix.getInstance().getPrefs().getIsLogin());
		if (Constant.ENABLE_LOGIN_FOR_ORDER && !Wellenix.getInstance().getPrefs().getIsLogin()) {
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("item", item);
			// Request 100 carries the item so that onActivityResult can retry the order after
			// login.
			startActivityForResult(i, 100);
		} else if (item.type != null && item.type.equals(Constant.PRODUCT_TYPE_CONFIGURABLE)) {
			Log.d("CatDetails", "placeOrder PRODUCT_TYPE_CONFIGURABLE ");
			Intent i = new Intent(this, OrderScreen1.class);
			i.putExtra("item", item);
			startActivity(i);
		} else {
			Log.d("CatDetails", "placeOrder calling OrderPopup ");

			Wellenix.getInstance().updateCounts();
			invalidateOptionsMenu();

			Log.d("CatDetails", "placeOrder not PRODUCT_TYPE_CONFIGURABLE ");
			Intent i = new Intent(this, Order2Popup.class);
			i.putExtra("item", item);
			startActivityForResult(i, 101);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		Log.d("CatDetails", "onActivityResult order placeOrder " + requestCode);
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				if (i != null) {
					ProductItem item = (ProductItem) i.getSerializableExtra("item");
					if (item != null) {
						placeOrder(item);
					}
				}
			}
		}
	}
	/**
	 * Needs category to be non-null. The cached products of this category are deleted before the
	 * network check, so they are gone even when offline. The new empty items list is not given to
	 * the adapter here: onPostExecute builds the adapter that shows the fetched rows.
	 */
	public void refreshCalled() {
		int val = getContentResolver()
				.delete(Constant.PRODUCT_CONTENT_URI,
						ProductItem.KEY_CATID + "=?",
						new String[] { category.productId });
		items = new ArrayList<ProductItem>();

		Log.e("Delete Count", "" + val);

		if (Wellenix.getInstance().isConnectingToInternet()) {


			task = new RetrieveProducts();
			task.execute();
		} else {
			showError(R.string.no_internet);
		}
	}

	public void showError(final int message) {
		// No dialog is shown for a fetch task that Back or onDestroy has cancelled and dropped. The
		// no-internet message comes before any task exists, so it is always shown. The dialog is
		// posted to the UI thread so doInBackground can call this method.
		if (task == null && message != R.string.no_internet) {
			return;
		}

		try {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Set before the dialog is built so that an onStop during display still
					// finishes the activity. OK finishes through okClicked. Cancelling only clears
					// the flag and leaves the screen open.
					isDialogDisplayed = true;

					// A themed dialog with a vertical layout that holds one padded TextView for
					// the message.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(
									CategoryDetailsActivity.this,
									android.R.style.Theme_Dialog));

					LinearLayout myLayout = new LinearLayout(
							CategoryDetailsActivity.this);
					myLayout.setOrientation(LinearLayout.VERTICAL);
					myLayout.setMinimumHeight(30);
					myLayout.setMinimumWidth(100);

					TextView t1 = new TextView(CategoryDetailsActivity.this);
					t1.setText(getResources().getString(message));
					t1.setTextSize(20);
					t1.setTextColor(getResources().getColor(R.color.actionbar_text));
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
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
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
	 * The fetch runs in three steps: onPreExecute shows a progress dialog, doInBackground does the
	 * SOAP calls and provider writes off the UI thread, and onPostExecute reads the provider back
	 * into a new adapter. No value passes between the steps; they talk through the provider and
	 * the activity's fields.
	 */
	class RetrieveProducts extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(CategoryDetailsActivity.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(true);
			// Back while loading finishes the activity and consumes the key, so the dialog's
			// cancel handling never runs for it. Other keys get the default handling.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean result = false;
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
						result = true;
					}
					return result;
				}
			});
			dialog.show();
		}

	
		@Override
		protected Void doInBackground(Void... params) {

			List<ContentValues> list = new ArrayList<ContentValues>();
			
			
			try {
				Log.d("RetrieveMainCategoryTask", "doInBackground ");
				// The one envelope, marked for .NET-style encoding, is used for both calls.
				// setOutputSoapObject swaps in each new request.
				SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				env.dotNet = true;
				env.xsd = SoapSerializationEnvelope.XSD;
				env.enc = SoapSerializationEnvelope.ENC;				
			SoapObject request;
			String sessionId;
			
			long lastLogin = Wellenix.getInstance().getLastLogin();
			long currentTime = System.currentTimeMillis();
			// A new login happens only when compareTime of the last login and now exceeds
			// SESSION_EXPIRY. The session id and login time are then stored in Wellenix and reused
			// by later fetches until they grow too old.
			if (Wellenix.getInstance().compareTime(lastLogin, currentTime) > Constant.SESSION_EXPIRY) {
				request = new SoapObject("urn:Magento", "login");
				request.addProperty("username", Constant.username);
				request.addProperty("apiKey", Constant.apikey);
				request.addProperty("Content-Type", "application/xml");
				Log.d("RetrieveMainCategoryTask", "request " + request);

				env.setOutputSoapObject(request);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						Constant.URL);
				androidHttpTransport.debug=true;
				androidHttpTransport.call("", env);
				Object result = env.getResponse();

				Log.d("RetrieveMainCategoryTask", "result " + result);
				Log.d("RetrieveMainCategoryTask -- sessionId",
						"result id " + result.toString());

				// The login response's text is the session id sent with the next request.
				sessionId = result.toString();
				Wellenix.getInstance().setSessionId(sessionId);
				Wellenix.getInstance().setLastLogin(System.currentTimeMillis());
			} else {
				sessionId = Wellenix.getInstance().getSessionId();
			}
			
				 // Asks for the products assigned to this category with the current session and
				 // the user's customer group.
				 request = new SoapObject("urn:Magento",
				 "catalogCategoryAssignedProducts");
				 Log.d("RetrieveProductTask", "result request " + request);
				 request.addProperty("sessionId",sessionId);
				 request.addProperty("categoryId", category.productId);
				 request.addProperty("customergroupId", Wellenix.getInstance().getPrefs().getGroupID());
				 Log.d("RetrieveMainCategoryTask ", "customergroupId -- "+ Wellenix.getInstance().getPrefs().getGroupID());
				

		
				env.setOutputSoapObject(request);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						Constant.URL);
				androidHttpTransport.debug=true;
				androidHttpTransport.call("", env);
				SoapObject response = (SoapObject) env.getResponse();

				Log.d("RetrieveMainCategoryTask ", "RetrieveMainCategoryTask Response -- " + response.toString());
				Log.e("DEVUSER -- ProductTask -- ", response.toString());
	
				// Hashtable enumeration has no set order, so rows go into the provider in any
				// order. The display order comes from the sort order applied in onPostExecute.
				Hashtable<String, ProductItem> productList = Parser
						.parseProducts(response);

				Log.d("RetrieveProductTask", "ProductItem size " + productList.size());
				if (!productList.isEmpty()) {

					for (Enumeration<ProductItem> en = productList.elements(); en
							.hasMoreElements();) {
						ProductItem item = en.nextElement();
						ContentValues values = new ContentValues();
						Log.d("RetrieveProductTask", "ProductItem " + item);

						if (item != null) {

							values.put(ProductItem.KEY_PRODUCT_ID,
									item.productId);
							Log.d("RetrieveProductTask",
									"ProductItem product.productId"
											+ item.productId);
							values.put(ProductItem.KEY_TYPE, item.type);
							values.put(ProductItem.KEY_SKU, item.sku);
							values.put(ProductItem.KEY_POSITION, item.position);

							if (category != null) {
								values.put(ProductItem.KEY_CATID,
										category.productId);
								Log.d("RetrieveProductTask",
										"ProductItem category.productId"
												+ category.productId);
							}

							values.put(ProductItem.KEY_NAME, item.name);
							values.put(ProductItem.KEY_DESCRIPTION,
									item.description);
							values.put(ProductItem.KEY_SHORTDESCRIPTION,
									item.shortDescription);
							values.put(ProductItem.KEY_VIDEOURL,
									item.videourl);
							Log.d("RetrieveProductTask",
									"ProductItem product.videourl "
											+ item.videourl);

							values.put(ProductItem.KEY_QTY,
									item.qty);
							Log.d("RetrieveProductTask",
									"ProductItem product.qty "
											+ item.qty);

							values.put(ProductItem.KEY_PRICE, item.price);
							values.put(ProductItem.KEY_IMAGE, item.imageId);
							// Each product row gets the fetch time in KEY_TIME, which
							// onPostExecute reads back into ins_time.
							values.put(ProductItem.KEY_TIME,
									System.currentTimeMillis());

						}
						Log.d("RetrieveProductTask", "ProductItem saveAssociatedProductOptions started----- ");
						Log.d("RetrieveProductTask", "ProductItem product.associatedItemList " + item.associatedItemList);

						list.add(values);


						// Options are saved before the product row is inserted.
						// saveAssociatedProductOptions first deletes the product's earlier
						// options, so a refetch replaces them instead of adding to them.
						if (item != null && item.associatedItemList != null) {
							Log.d("RetrieveProductTask", "ProductItem product.associatedItemList " + item.associatedItemList);
							saveAssociatedProductOptions(item.productId, item.associatedItemList);
						}

						getContentResolver().insert(Constant.PRODUCT_CONTENT_URI, values);

					}

					// Only a non-empty result updates the category's fetch time. An empty result
					// shows no_data and leaves the time unchanged, so the next visit fetches
					// again.
					ContentValues catValues = new ContentValues();
					// Remember when this category's products were fetched
					catValues.put(CategoryItem.KEY_TIME,
							System.currentTimeMillis());

					getContentResolver().update(
							Constant.CATEGORY_CONTENT_URI, catValues,
							CategoryItem.KEY_CATEGORY_ID + " =?",
							new String[] { category.productId });

				} else {
					showError(R.string.no_data);
			}

				try {

					// Clears and drops the Parser's static product list. Any exception, such as a
					// list that is already null, is ignored.
					Parser.productList.clear();
					Parser.productList = null;
				} catch (Exception e) {
				}
			
			} catch (SoapFault e) {
				
				e.printStackTrace();
				 
				showError(R.string.unknown_error);
			} catch (Exception e) {
				e.printStackTrace();
				showError(R.string.unknown_error);
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				String selection = ProductItem.KEY_CATID + "=?";
				CursorLoader loader = new CursorLoader(
						CategoryDetailsActivity.this,
						Constant.PRODUCT_CONTENT_URI, null, selection,
						new String[] { category.productId },
						Constant.getProductSortingOrder());
				items = new ArrayList<ProductItem>();
				Cursor cursor = loader.loadInBackground();
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						ProductItem item = new ProductItem();

						item.createdAt = cursor
								.getString(cursor
										.getColumnIndex(ProductItem.KEY_CREATED_AT));
						item.description = cursor
								.getString(cursor
										.getColumnIndex(ProductItem.KEY_DESCRIPTION));
						item.shortDescription = cursor
								.getString(cursor
										.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
						item.imageId = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_IMAGE));
						item.name = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_NAME));
						item.qty = cursor.getInt(cursor
								.getColumnIndex(ProductItem.KEY_QTY));
						// A price that cannot be read becomes 0.0, which the adapter shows as an
						// empty price.
						try {
							item.price = cursor.getDouble(cursor
									.getColumnIndex(ProductItem.KEY_PRICE));
						}catch(Exception e){
							item.price = 0.0;
							e.printStackTrace();
						}
						item.productId = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
						item.updatedAt = cursor
								.getString(cursor
										.getColumnIndex(ProductItem.KEY_UPDATED_AT));
						item.type = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_TYPE));
						item.sku = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_SKU));
						item.isFav = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_ISFAV));
						item.ins_time = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_TIME));
						// Every product gets the open category's name rather than a value from its
						// row.
						item.catName = category.name;
						item.catId = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_CATID));
						item.user = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_USER));
						item.email = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_EMAIL));
						item.videourl = cursor.getString(cursor
								.getColumnIndex(ProductItem.KEY_VIDEOURL));
						Log.e("CAT NAME -- ",item.catName);
						items.add(item);

					}
				}
				if (cursor != null) {
					cursor.close();
				}

				// Unlike onCreate, a count of zero is written too, showing "0".
				if (txtCount != null) {
					txtCount.setText(items.size() + "");
				}
				// A new adapter, with its own ImageLoader, replaces the old one on each load.
				adapter = new CustomArrayAdapter(CategoryDetailsActivity.this,
						items);

				if (Constant.CONTAINER == 0) {
					listView.setAdapter(adapter);
				} else {
					gridView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Blocking SOAP call, so it has to run off the UI thread, because Android rejects network
	 * access on the main thread. It fetches one product's details and updates the stored row with
	 * the same product id, setting name, dates, descriptions, price, image, quantity and a fresh
	 * KEY_TIME. Failures are logged and swallowed.
	 */
	public void getProductInfo(String sessionId, String productId,
			String catId) {
		try {
			try {
				Log.e("DEVUSER -- getProductInfo -- ", sessionId + " -- "
						+ productId);

				SoapSerializationEnvelope env = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				env.dotNet = true;
				env.xsd = SoapSerializationEnvelope.XSD;
				env.enc = SoapSerializationEnvelope.ENC;

				SoapObject request = new SoapObject("urn:Magento", "catalogProductInfo");
				Log.d("getProductInfo", "result request " + request);
				request.addProperty("sessionId", sessionId);
				request.addProperty("productId", productId);

				env.setOutputSoapObject(request);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						Constant.URL);
				Log.d("getProductInfo", "androidHttpTransport "
						+ androidHttpTransport);

				androidHttpTransport.debug = true;
				androidHttpTransport.call("", env);

				SoapObject response = (SoapObject) env.getResponse();
				Log.d("getProductInfo", "result response "
						+ response.toString());

				Hashtable<String, ProductItem> productList = Parser
						.parseProductsInfo(response);

				Log.d("onCreate", "ProductInfo List size " + productList.size());

				for (Enumeration<ProductItem> en = productList.elements(); en
						.hasMoreElements();) {
					ProductItem item = en.nextElement();
					ContentValues values = new ContentValues();
					if (item != null) {

						values.put(ProductItem.KEY_NAME, item.name);
						values.put(ProductItem.KEY_CREATED_AT,
								item.createdAt);

						values.put(ProductItem.KEY_DESCRIPTION,
								item.description);
						values.put(ProductItem.KEY_SHORTDESCRIPTION,
								item.shortDescription);
						values.put(ProductItem.KEY_PRICE, item.price);
						values.put(ProductItem.KEY_UPDATED_AT,
								item.updatedAt);
						values.put(ProductItem.KEY_IMAGE, item.imageId);
						values.put(ProductItem.KEY_TIME,
								System.currentTimeMillis());
						values.put(ProductItem.KEY_QTY,
								item.qty);

					}
					getContentResolver().update(
							Constant.PRODUCT_CONTENT_URI,
							values,
							ProductItem.KEY_PRODUCT_ID + "=?",
							new String[] { item.productId });
				}

			} catch (Exception e) {
				Log.d("44XXXXXXXXXXXXXXXXXXXXXX", "" + e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Dialog that shows a title resource with an OK button. The title is kept in the arguments so
	 * it survives recreation. The listener is a plain field, so after recreation OK only clears
	 * isDialogDisplayed.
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
			// Marks a dialog as showing so that onStop closes the activity if the user leaves
			// before answering.
			isDialogDisplayed = true;
			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (listener != null) {
										listener.okClicked();
									}
									isDialogDisplayed = false;

								}
							}).create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			isDialogDisplayed = false;
		}
	}

	@Override
	public void okClicked() {
		finish();

	}


	/*
	 * Save associated product options for configurable products
	 */
	private void saveAssociatedProductOptions(String productId,
			ArrayList<AssociatedItem> itemList) {
		Log.d(TAG, "ProductItem saveAssociatedProductOptions  " + productId);
		
		try {
			getContentResolver().delete(Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI,
					AssociatedItem.KEY_CONFIG_PROD_ID+ "=?",
					new String[] { productId });

		} catch (Exception e) {
		}
		if (productId != null && itemList != null && itemList.size() > 0) {
			
			Log.d(TAG, "ProductItem saveAssociatedProduct`Options list.size()  " + itemList.size());

			for (int i = 0; i < itemList.size(); i++) {
				AssociatedItem itm = itemList.get(i);

				if (itm != null) {
					ContentValues values = new ContentValues();

					if (productId != null) {
						values.put(AssociatedItem.KEY_CONFIG_PROD_ID,
								productId);
					}

					if (itm.getAssociatedProductid() != null) {
						values.put(AssociatedItem.KEY_ASSOCIATED_PROD_ID,
								itm.getAssociatedProductid());
					}
					
					Log.d(TAG, "ProductItem saveAssociatedProductOptions  infoTask insert assoId  " + itm.getAssociatedProductid());


					if (itm.getAttr_id() != null) {
						values.put(AssociatedItem.KEY_ATTRIBUTE_ID,
								itm.getAttr_id());
					}

					if (itm.getAttr_code() != null) {
						values.put(AssociatedItem.KEY_ATTRIBUTE_CODE,
								itm.getAttr_code());
					}
					Log.d(TAG, "ProductItem saveAssociatedProductOptions  infoTask insert attr getAttr_code " + itm.getAttr_code());

					

					if (itm.getAttr_value() != null) {
						values.put(AssociatedItem.KEY_ATTRIBUTE_VALUE,
								itm.getAttr_value());
					}

					if (itm.getAttr_code_label() != null) {
						values.put(AssociatedItem.KEY_ATTRIBUTE_CODE_LABEL,
								itm.getAttr_code_label());
					}
					Log.d(TAG, "ProductItem saveAssociatedProductOptions  infoTask insert attr code_label " + itm.getAttr_code_label());

					if (itm.getAttr_value_label() != null) {
						values.put(AssociatedItem.KEY_ATTRIBUTE_VALUE_LABEL,
								itm.getAttr_value_label());
					}
					Log.d(TAG, "ProductItem saveAssociatedProductOptions  infoTask insert attr value_label " + itm.getAttr_value_label());

					if (itm.getPrice() != null) {
						values.put(AssociatedItem.KEY_PRICE,
								itm.getPrice());
					}

					if (itm.getQty() != null) {
						values.put(AssociatedItem.KEY_QTY,
								itm.getQty());

					}
					Log.d(TAG, "ProductItem ScreenSlideFragment populateData option saving "
							+ itm.getAttr_value_label());

					values.put(AssociatedItem.KEY_INDEX, i);
					Log.d(TAG, "ProductItem ScreenSlideFragment populateData option index " + i);
					try {
						getContentResolver().insert(Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI, values);
					} catch (Exception e) {
						Log.d(TAG, "ProductItem saveAssociatedProductOptions infoTask exception " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * ArrayAdapter keeps the list it is given, so it shows the activity's items list directly.
	 * Rows are inflated from one of three layouts, picked by CATEGORY_ITEM_CONTAINER: 0 for the
	 * list item, 1 for the grid cell, and any other value for the grid cell with price and name.
	 */
	class CustomArrayAdapter  extends ArrayAdapter<ProductItem> {
		private LayoutInflater mInflater;
		ImageLoader loader;

		public CustomArrayAdapter(Context context, ArrayList<ProductItem> data) {
			super(context, R.layout.det_item_grid, data);
			mInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			loader = new ImageLoader(CategoryDetailsActivity.this, this);

		}

		/**
		 * Stored as the row's tag and, in list mode, as the order button's and text block's tag.
		 * This lets click handlers find the holder from the clicked view.
		 */
		class Holder {
			public ImageView img;
			public TextView txtName;
			public TextView txtDesc;
			public TextView txtPrice;
			public TextView txtStock;
			public LinearLayout lineartext;
			int pos;
			public Button orderButton;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			ProductItem itm = getItem(position);
			
			// New views are inflated and their child views looked up only once. Recycled views
			// reuse the holder in their tag.
			if (convertView == null) {
				if(Constant.CATEGORY_ITEM_CONTAINER == 0) {
					convertView = mInflater.inflate(R.layout.list_item_forlist,
							parent, false);
				}else if(Constant.CATEGORY_ITEM_CONTAINER == 1) {
					convertView = mInflater.inflate(R.layout.det_item_grid,
							parent, false);
				}else{
					convertView = mInflater.inflate(R.layout.det_item_grid_with_price_prod_name,
							parent, false);
				}
				holder = new Holder();

				holder.txtName = (TextView) convertView.findViewById(R.id.text1);
				holder.txtDesc= (TextView) convertView.findViewById(R.id.text2);
				holder.txtPrice = (TextView) convertView.findViewById(R.id.price);
				holder.txtStock = (TextView) convertView.findViewById(R.id.stock);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				// The text block and order button exist only in list mode. In grid mode they stay
				// null, and later code checks for that.
				if (Constant.CONTAINER == 0) {
					holder.lineartext = (LinearLayout) convertView.findViewById(R.id.linear1);
					holder.orderButton = (Button) convertView.findViewById(R.id.btnOrder);
					if(holder.orderButton != null) {
						holder.orderButton.setTag(holder);
					}
				}

				convertView.setTag(holder);

			} else {
				holder = (Holder) convertView.getTag();
			}
			
			// A quantity of zero or below shows the out-of-stock text in red. A quantity of 5
			// shows "Stock = 5" in green.
			if(Constant.ENABLE_STOCK_QTY_CHECK && holder.txtStock != null) {
				Log.d("", "itm"+ itm);
				Log.d("", "itm qty"+ itm.qty);
				

				if (itm.qty <= 0) {
					holder.txtStock.setTextColor(getResources().getColor(R.color.red_text_color));
					holder.txtStock.setText(R.string.out_of_stock);
				} else {

					holder.txtStock.setTextColor(getResources().getColor(R.color.green_text_color));
					holder.txtStock.setText("Stock = " + itm.qty + "");
				}
			}
			Log.d("", "itm.qty"+ itm.qty);


			// Rewritten on every bind, because a recycled view may now show a different position
			// and the click handlers read pos.
			holder.pos = position;
			holder.txtName.setText(itm.name);
			holder.txtDesc.setText(itm.shortDescription);
			if (Constant.CONTAINER == 0) {
				holder.lineartext.setTag(holder);
			}

			// Two decimal places are shown after the currency symbol, so 12.5 becomes "12.50". A
			// price of zero or below leaves the view empty.
			if(itm.price > 0.0 && holder.txtPrice != null) {
				holder.txtPrice.setText(Constant.CURRENCY_SYMBOL+String.format("%.2f", itm.price));
			} else if (holder.txtPrice != null) {
				holder.txtPrice.setText("");
			}
			
			Log.d("", "itm.price"+ itm.price);

			// A null image id clears the picture so that a recycled view does not keep the
			// previous product's image.
			if (itm.imageId != null) {
				loader.DisplayImage(itm.imageId, holder.img);
			} else {
				holder.img.setImageDrawable(null);
			}
			if (holder.orderButton != null) {
				Log.d("CatDeatails", "order holder.orderButton " + holder.orderButton);
				Log.d("CatDeatails", "order holder.orderButton.isShown " + holder.orderButton.isShown());

				Log.d("CatDeatails", "order button isShown ");
				// The handler takes the holder from the button's tag instead of the bound
				// position, so it always orders the row the button now shows.
				holder.orderButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d("CatDeatails", "order button onClick called ");
						Holder holder = (Holder) v.getTag();
						ProductItem item = getItem(holder.pos);
						Log.d("CatDeatails", "order button onClick item " + item);
						if (item != null) {
							Log.d("CatDeatails", "order button onClick item name " + item.name);
							placeOrder(item);
						}
					}
				});
			}
			
			// A tap anywhere on the row opens the paged product details for the item found through
			// the holder's current pos.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Holder holder = (Holder) v.getTag();
					ProductItem itm = getItem(holder.pos);
					Log.d("CatDeatails", "search itm.productId "+ itm.productId);
					
					Log.d("CatDeatails", "order ProductDetailsActivityWithPager ");				
					Intent i = new Intent(CategoryDetailsActivity.this, ProductDetailsActivityWithPager.class);				
					i.putExtra("item",itm);
					startActivity(i);
				}
			});
			return convertView;

		}

	}
}
