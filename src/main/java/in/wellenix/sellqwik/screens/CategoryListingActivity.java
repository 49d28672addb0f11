/*
 * Shows the child entries of one category as a grid or a list, and, when the passed entries
 * include one named "New Products", an auto-advancing pager of that category's products above
 * them. onCreate reads the "subcats", "id" and "name" extras and takes out the "New Products"
 * entry. initTop then either fills the pager from the local product content provider or first runs
 * RetrieveProducts, which fetches products over SOAP, stores them, and calls populateData on the
 * UI thread. Tapping a cell opens either another instance of this screen for its child categories
 * or CategoryDetailsActivity with its cached products. onResume counts cart rows into count, which
 * gates the cart action, and invalidates the menu. The Timer field is shared by pageSwitcher,
 * which replaces it, and onDestroy, which cancels it.
 */
package in.wellenix.sellqwik.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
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

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import dev.dworks.libs.astickyheader.loader.ImageLoader;
import dev.dworks.libs.astickyheader.loader.TiltImageLoader;
import dev.dworks.libs.astickyheader.loader.Utils;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Praser.Parser;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CategoryListingActivity extends BaseActivity {
	
	GridView gridView;
	
	ListView listView;
	
	TextView txtBrandName;
	
	/**
	 * Child entries from the "subcats" extra, minus the "New Products" entry; they back the grid
	 * or list adapter. This is null when the extra is absent.
	 */
	ArrayList<ProductItem> items;
	
	String mainId;
	
	String name;
	
	CustomArrayAdapter adapter;
	
	/**
	 * Progress dialog that RetrieveProducts.onPreExecute creates and populateData dismisses; it
	 * stays null when the products were already cached.
	 */
	ProgressDialog dialog;
	
	/**
	 * Set to the container most recently passed to MyAdapter.instantiateItem.
	 */
	ViewGroup topContainer;
	
	private JazzyViewPager mJazzy;
	
	MyAdapter topAdapter ;
	
	PageIndicator mIndicator;
	
	String TAG = CategoryListingActivity.class.getName();
	
	ArrayList topData = new ArrayList();
	
	LinearLayout layout;
	
	/**
	 * Product id of the "New Products" entry. It is used as the category id in the product
	 * queries, in the SOAP request and in viewAll. While it is null, no top pager is set up.
	 */
	String  new_product_id;
	
	/**
	 * Products shown in the top pager. MyAdapter reads this field directly, so populateData must
	 * assign it before the adapter is built.
	 */
	ArrayList<ProductItem> newitems;
	
	LinearLayout linearlayout;
	
	/**
	 * Auto-advance timer for the top pager; pageSwitcher replaces it and onDestroy cancels it.
	 */
	Timer timer;
	
	SearchView searchView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A SUBCAT_CONTAINER value of 1 selects the grid layout, and any other value selects the
		// list layout. The same test at the bottom of onCreate picks the matching view class for
		// R.id.product_details.
		if(Constant.SUBCAT_CONTAINER==1){
			setContentView(R.layout.activity_details);
		}else{
			setContentView(R.layout.activity_details_list);
		}
		// This is an unchecked cast of the serialized extra, so items is null when the caller
		// passed no "subcats".
		items = (ArrayList<ProductItem>) getIntent().getSerializableExtra("subcats");
		
		if ( items != null ) {
			// Only the first entry whose name equals "New Products" exactly is removed. Removing
			// inside the loop is harmless because the loop breaks straight after.
			for ( int i = 0 ; i < items.size(); i++ ) {
				ProductItem item = items.get(i);
				Log.d("CategoryListingActivity", "CategoryListingActivity getitem Name" + item.name);
				if ( item.name.equals("New Products")) {
					new_product_id = item.productId;
					Log.d("CategoryListingActivity", "CategoryListingActivity getItem id" + new_product_id );
					items.remove(i);
					break;
				}
			}
			// The switcher container is made visible and filled only when a "New Products" entry
			// was found.
			if ( new_product_id != null) {
				
				linearlayout = (LinearLayout) findViewById(R.id.switcherContainer);
				linearlayout.setVisibility(View.VISIBLE);
				initTop();
				Log.d(TAG, "Init method");
			}
		}
		mainId = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");
		txtBrandName = (TextView) findViewById(R.id.txt_brand_name);
		// This local count shadows the field count set by onResume. It is never shown, because
		// txtCount is made invisible below.
		int count = 0;
		if(items != null )
		count = items.size();
		TextView txtCount = (TextView) findViewById(R.id.txt_brand_count);
		txtBrandName.setText(name);
		Log.d(TAG, "Textname" + name);
		Log.d(TAG, "txtCount" + mainId);
		
		txtBrandName.setVisibility(View.VISIBLE);
		txtCount.setVisibility(View.INVISIBLE);
		if ( Constant.SUBCAT_CONTAINER == 1 ) {
			gridView = (GridView) findViewById(R.id.product_details);			
			adapter = new CustomArrayAdapter(this, items, R.layout.det_item_grid);
			gridView.setAdapter(adapter);
		} else {
			listView = (ListView) findViewById(R.id.product_details);
			adapter = new CustomArrayAdapter(this, items, R.layout.list_item);
			listView.setAdapter(adapter);
		}		
		
	}
	
	/**
	 * Fills the top pager from the product rows stored under new_product_id when any exist.
	 * Otherwise it starts RetrieveProducts, whose onPostExecute calls populateData once the rows
	 * are stored, so the pager appears only after the download.
	 */
	public void initTop() {
		
		Cursor c =  getContentResolver().query(Constant.PRODUCT_CONTENT_URI, null, ProductItem.KEY_CATID + "=?", new String[]{new_product_id}, null);
		
		
		Log.d(TAG, "Init Inside initTop cursor " + c);
		Log.d(TAG, "Init Inside cursor " + c.getCount());
		if ( c.getCount() > 0 ) {
			// With getCount above zero the first moveToNext succeeds, so populateData runs
			// whenever cached rows exist.
			if (c.moveToNext()) {
				populateData();
			}}
		else {
			Log.d(TAG, "Init Inside RetrieveProducts");
			RetrieveProducts task = new RetrieveProducts();
			task.execute();
			
		}
		c.close();
		
	}
	
	
	/**
	 * Rebuilds newitems from the stored product rows of new_product_id, creates a fresh MyAdapter
	 * and binds it to the pager through setupJazziness, which also restarts the auto-advance
	 * timer. It first dismisses any progress dialog left by RetrieveProducts. Any exception is
	 * printed and swallowed, which leaves the pager unset.
	 */
	public void populateData() {

		try {

			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			

			// loadInBackground is called directly, so the query runs on the calling thread. That
			// is the UI thread for both callers here. Rows are ordered by
			// Constant.getProductSortingOrder().
			CursorLoader loader = new CursorLoader(this,
					Constant.PRODUCT_CONTENT_URI, null,
					ProductItem.KEY_CATID + "=?",
					new String[] { new_product_id },
					Constant.getProductSortingOrder());
			// Each call makes a new list, so repeated calls replace the pager data instead of
			// appending to it.
			newitems = new ArrayList<ProductItem>();
			Cursor c = loader.loadInBackground();
			if (c != null) {
				if (c.getCount() > 0) {
					while (c.moveToNext()) {
						ProductItem item = new ProductItem();
						item.createdAt = c.getString(c
								.getColumnIndex(ProductItem.KEY_CREATED_AT));
						Log.d(TAG,"Init onPostExecute item.createdAt "  + item.createdAt );
						item.description = c.getString(c
								.getColumnIndex(ProductItem.KEY_DESCRIPTION));
						Log.d(TAG,"Init onPostExecute item.description "  + item.description );
						item.shortDescription = c.getString(c
								.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
						Log.d(TAG,"Init onPostExecute item.shortDescription "  + item.shortDescription );
						item.imageId = c.getString(c
								.getColumnIndex(ProductItem.KEY_IMAGE));
						Log.d(TAG,"Init onPostExecute item.imageId "  + item.imageId );
						item.name = c.getString(c
								.getColumnIndex(ProductItem.KEY_NAME));
						Log.d(TAG,"Init onPostExecute item.name "  + item.name );
						item.position= c.getInt(c
								.getColumnIndex(ProductItem.KEY_POSITION));
						Log.d(TAG,"Init onPostExecute item.position "  + item.position );
						// If the price column cannot be read as a double, the price falls back to
						// 0.
						try {
							item.price = c.getDouble(c
									.getColumnIndex(ProductItem.KEY_PRICE));
							Log.d(TAG,"Init onPostExecute item.price "  + item.price );
						} catch (Exception ex) {
							item.price = 0d;
							ex.printStackTrace();
						}
						item.productId = c.getString(c
								.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
						Log.d(TAG,"Init onPostExecute item.productId "  + item.productId );
						item.updatedAt = c.getString(c
								.getColumnIndex(ProductItem.KEY_UPDATED_AT));
						Log.d(TAG,"Init onPostExecute item.updatedAt "  + item.updatedAt );
						item.type = c.getString(c
								.getColumnIndex(ProductItem.KEY_TYPE));
						Log.d(TAG,"Init onPostExecute item.type "  + item.type );
						item.isFav = c.getString(c
								.getColumnIndex(ProductItem.KEY_ISFAV));
						Log.d(TAG,"Init onPostExecute item.isFav "  + item.isFav );
						item.ins_time = c.getString(c
								.getColumnIndex(ProductItem.KEY_TIME));
						Log.d(TAG,"Init onPostExecute item.ins_time "  + item.ins_time );
						// catName takes the product's own name here, while the cell click handler
						// sets it to this screen's name.
						item.catName = item.name;
						Log.d(TAG,"Init onPostExecute item.catName "  + item.catName );
						item.catId = c.getString(c.getColumnIndex(ProductItem.KEY_CATID));
						Log.d(TAG,"Init onPostExecute item.catId "  + item.catId );
						item.user = c.getString(c.getColumnIndex(ProductItem.KEY_USER));
						Log.d(TAG,"Init onPostExecute item.user "  + item.user );
						item.email = c.getString(c.getColumnIndex(ProductItem.KEY_EMAIL));
						Log.d(TAG,"Init onPostExecute item.email "  + item.email );
						item.qty = c.getInt(c.getColumnIndex(ProductItem.KEY_QTY));
						Log.d(TAG,"Init onPostExecute item.qty "  + item.qty );
				
						Log.e("CAT NAME -- " , item.catName);
						newitems.add(item);
					}

				}

				c.close();
			}
			Log.d(TAG,"Init PostExecute -- " );
			topAdapter = new MyAdapter(newitems);
			Log.d(TAG,"Init PostExecute -- " + topAdapter );
			setupJazziness(JazzyViewPager.TransitionEffect.CubeOut, topAdapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Shows a string resource in an OK dialog. It is posted to the UI thread because it is called
	 * from RetrieveProducts.doInBackground. isDialogDisplayed stays true until OK is pressed, and
	 * then okClicked runs, or until the dialog is cancelled.
	 */
	public void showError(int message) {
		try {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					isDialogDisplayed = true;

					// The builder is wrapped in Theme_Dialog so the dialog uses that theme
					// regardless of the activity theme.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(
									CategoryListingActivity.this,
									android.R.style.Theme_Dialog));

					LinearLayout myLayout = new LinearLayout(
							CategoryListingActivity.this);
					myLayout.setOrientation(LinearLayout.VERTICAL);
					myLayout.setMinimumHeight(30);
					myLayout.setMinimumWidth(100);
					TextView t1 = new TextView(CategoryListingActivity.this);
					t1.setText(getResources().getString(message));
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
									// okClicked runs before the flag is cleared, so it still sees
									// isDialogDisplayed as true.
									CategoryListingActivity.this.okClicked();
									isDialogDisplayed = false;
								}
							});					
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									isDialogDisplayed = false;
								}
							});
					
					builder.show();

				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * This runs again after supportInvalidateOptionsMenu in onResume. Refresh is always hidden. A
	 * badge is drawn on the cart or favorites icon only when the matching Wellenix counter is not
	 * -1.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menudef, menu);
		MenuItem refreshMenu = menu.findItem(R.id.action_refresh);
		MenuItem cartMenu,favMenu;
		LayerDrawable icon = null;
		refreshMenu.setVisible(false);
		if(Wellenix.count!=-1){
			cartMenu = menu.findItem(R.id.action_cart);
			icon = (LayerDrawable) cartMenu.getIcon();
			Utils.setBadgeCount(this, icon, Wellenix.count);
		}
		if(Wellenix.favcount!=-1){
			favMenu = menu.findItem(R.id.action_favorite);
			icon = (LayerDrawable) favMenu.getIcon();
			Utils.setBadgeCount(this, icon, Wellenix.favcount);

		}
		// The search action view is configured from this activity's searchable info. A submitted
		// query opens SearchResultsActivity with a "query" extra. NEW_TASK with CLEAR_TOP brings
		// an existing results screen forward and clears the activities above it.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

	    MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
	    searchView = (SearchView) MenuItemCompat.getActionView(searchViewMenuItem);
	    // This replaces the SearchView's collapsed search icon with the app's own drawable.
	    ImageView v = (ImageView) searchView.findViewById(R.id.search_button);
	    v.setImageResource(R.drawable.ic_action_search);
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent intent = new Intent(CategoryListingActivity.this, SearchResultsActivity.class);
				intent.putExtra("query", query);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Returning false lets the SearchView also carry out its default submit handling
				// after the results screen is started.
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
		switch (item.getItemId()) {
		case R.id.action_refresh:
			
			break;
		case R.id.action_cart:
			// count comes from onResume: the number of order rows, or -1 when there are none, so
			// both an empty cart and a missing cursor lead to the toast.
			if(count>0){
				Intent i;
				// The same ENABLE_ORDER_QUICK_CART flag also chose which order table onResume
				// counted. When it is off, OrderScreen3 is opened with isCart set to true.
				if(Constant.ENABLE_ORDER_QUICK_CART){
					i = new Intent(this,OrderScreen1.class);
				}else{
					 i = new Intent(this,OrderScreen3.class);
					i.putExtra("isCart", true);
				}
				
				startActivity(i);
			}else{
				Toast.makeText(this, "Cart is empty", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.action_enquiry:
			
			Intent intent=new Intent(this,EnquiryInputActivity.class);
			startActivity(intent);
			
			break;
		case R.id.action_clearcust:
			clearCustomer();
			break;	
		case R.id.action_notifications:
			Wellenix.openNotifications();
			break;
		// This case falls through to default, which only breaks, so favorites behaves like the
		// other cases.
		case R.id.action_favorite:	
			Wellenix.openFavorites();				
		default:
			break;
		}
		// Every item, including those handled above, is then passed to the superclass, and its
		// result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onSearchRequested() {
		// The app-data bundle carries the literal string "query" under the key "query", not any
		// typed text. startSearch is called with no initial query, no text selection and global
		// search off.
		Bundle appDataBundle = new Bundle();
	    appDataBundle.putString("query", "query");
	    startSearch(null, false, appDataBundle, false);
		return true;
	}

	/**
	 * Clears the stored favorite-user record in the app preferences and confirms it with a toast.
	 */
	public void clearCustomer() {

		Wellenix.getInstance().getPrefs().setFavUserDTONull();
		Toast.makeText(this,"Customer info reset",Toast.LENGTH_LONG).show();

	}
	
	
	@Override
	protected void onResume() {	
		super.onResume();
		Cursor c;
		// The cart is counted from the selected-order table when quick cart is enabled and from
		// the order table otherwise. Zero rows or a null cursor both give -1.
		if(Constant.ENABLE_ORDER_QUICK_CART){
			c = getContentResolver().query(Constant.ORDER_SELECTED_URI, null, null, null, null);
		}else{
			c = getContentResolver().query(Constant.ORDER_CONTENT_URI, null, null, null, null);
		}
		if(c!=null && c.getCount()>0){
			count = c.getCount();
		}else{
			count = -1;
		}
		if(c!=null)
			c.close();
		// Favorites are the FAVPRODUCT rows whose catId equals CategoryItem.KEY_FAV. Only the user
		// column is requested, because only the row count is used.
		Cursor cFav = getContentResolver().query(Constant.FAVPRODUCT_CONTENT_URI, new String[]{ProductItem.KEY_USER}, ProductItem.KEY_CATID+"=?", new String[]{CategoryItem.KEY_FAV}, null);
		if(cFav!=null && cFav.getCount()>0){
			favcount = cFav.getCount();
		}else{
			favcount = -1;
		}
		if(cFav!=null)
			cFav.close();
		
		// This makes the menu be rebuilt, so onCreateOptionsMenu runs again and redraws the
		// badges.
		supportInvalidateOptionsMenu();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the Timer thread, so RemindTask no longer posts pager changes after the
		// activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Opens CategoryDetailsActivity for the "New Products" category. It passes an empty "products"
	 * list and a ProductItem built here that holds only the name and new_product_id.
	 */
	public void viewAll( View v){
		Intent i = new Intent(this,CategoryDetailsActivity.class);
		ProductItem pitm = new ProductItem();
		pitm.name = "New Products";
		pitm.productId = new_product_id;
		i.putExtra("products", new ArrayList<ProductItem>());
		i.putExtra("cat", pitm);
		
		startActivity(i);
		
	}
	/**
	 * Downloads the products assigned to the new_product_id category and inserts them into the
	 * product content provider. It then stamps the category row's time, and populateData runs on
	 * the UI thread. onPostExecute runs even after an error, so populateData is always called.
	 */
	class RetrieveProducts extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is cancelable, but the back key finishes the whole activity rather than
			// just closing the dialog. Returning true consumes the key.
			dialog = new ProgressDialog(CategoryListingActivity.this);	
			dialog.setMessage("Loading...");
			dialog.setCancelable(true);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent event) {
					boolean result = false;
					
					if (keyCode == KeyEvent.KEYCODE_BACK) {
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
			
			List<ContentValues> data = new ArrayList<ContentValues>();
			try {
				Log.d(TAG,"Init doinBackground---------");	
				SoapSerializationEnvelope env = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// The envelope is set for .NET-style encoding with explicit XSD and SOAP-encoding
				// namespaces. The same envelope is reused for the login call and the product call.
				env.dotNet = true;
				env.xsd = "http://www.w3.org/2001/XMLSchema";
				env.enc = "http://schemas.xmlsoap.org/soap/encoding/";
				String sessionId;
				long latLogin = Wellenix.getInstance().getLastLogin();
				// A new login happens only when compareTime between the last login and now exceeds
				// SESSION_EXPIRY. On success the new session id and login time are stored.
				// Otherwise the stored session id is reused.
				if(Wellenix.getInstance().compareTime(latLogin, System.currentTimeMillis()) > Constant.SESSION_EXPIRY ){
					SoapObject request = new SoapObject("urn:Magento",
							"login");
					request.addProperty("username", Constant.username);
					request.addProperty("apiKey", Constant.apikey);
					request.addProperty("Content-Type", "application/xml");
					Log.d("Init RetrieveMainCategoryTask", "request " + request.getName());
					env.setOutputSoapObject(request);
				
					HttpTransportSE androidHttpTransport = new HttpTransportSE(
							Constant.URL);
					androidHttpTransport.debug = true;	
					
					// The call uses an empty SOAP action and blocks this background thread until
					// the response is parsed into env.
					androidHttpTransport.call("", env);
					
					Object result = env.getResponse();
					
					Log.d("Init RetrieveMainCategoryTask", "result received");
					
					Log.d("Init RetrieveMainCategoryTask -- sessionId", "result id received");
					
					// The session id is taken as the string form of the login response.
					sessionId = result.toString();
					
					Wellenix.getInstance().setSessionId(sessionId);
					Wellenix.getInstance().setLastLogin(System.currentTimeMillis());
				}else{
					sessionId = Wellenix.getInstance().getSessionId();
				}
				SoapObject request1 = new SoapObject("urn:Magento",
						"catalogCategoryAssignedProducts");	
				
				Log.d("Init RetrieveProductTask", "result request " + request1);
				
				request1.addProperty("sessionId", sessionId);			
				
				// The category requested is new_product_id, and the customer group id from the
				// preferences is sent with it.
				request1.addProperty("categoryId", new_product_id);				
				
				request1.addProperty("customergroupId",Wellenix.getInstance().getPrefs().getGroupID());
				Log.d("RetrieveProductTask ", "customergroupId -- " + Wellenix.getInstance().getPrefs().getGroupID());
				
				// This replaces the login request in the shared envelope, so env.getResponse below
				// returns the product response.
				env.setOutputSoapObject(request1);
				
				HttpTransportSE androidHttpTransport1 = new HttpTransportSE(
						Constant.URL);

				androidHttpTransport1.debug = true;

				androidHttpTransport1.call("", env);				
				
				SoapObject resp = (SoapObject) env.getResponse();
				
				Log.d(TAG,"RetrieveProductTask Response -- " + resp.toString());
				
				Log.e("ALEX -- ProductTask -- " , resp.toString() );
			
				// Parser returns the products in a Hashtable, whose enumeration order is not
				// defined. Display order comes only from the sort order used in populateData.
				Hashtable<String, ProductItem> productList = Parser.parseProducts(resp);
				Log.d("RetrieveProductTask","ProductItem size " + productList.size());
				
				if(!productList.isEmpty()){
					Enumeration<ProductItem> it = productList.elements();

					while(it.hasMoreElements()){
					   ProductItem product = it.nextElement();
					   ContentValues values = new ContentValues();
					   Log.d("RetrieveProductTask","ProductItem " + product);
					if ( product != null ) {
					values.put(ProductItem.KEY_PRODUCT_ID,
								product.productId);
						values.put(ProductItem.KEY_TYPE, product.type);
						values.put(ProductItem.KEY_SKU, product.sku);
						values.put(ProductItem.KEY_POSITION, product.position);
						if ( new_product_id != null) {
						values.put(ProductItem.KEY_CATID,
								new_product_id);
						}
						values.put(ProductItem.KEY_NAME, product.name);
						values.put(ProductItem.KEY_DESCRIPTION,
								product.description);
					values.put(ProductItem.KEY_SHORTDESCRIPTION,
								product.shortDescription);
						values.put(ProductItem.KEY_PRICE, product.price);
						values.put(ProductItem.KEY_IMAGE, product.imageId);
						// Each row is stamped with the insert time in milliseconds, and catId is
						// set to new_product_id so initTop and populateData can find the rows.
						values.put(ProductItem.KEY_TIME,
								System.currentTimeMillis());
					values.put(ProductItem.KEY_QTY, product.qty);
					    Log.d("RetrieveProductTask", "ProductItem product.qty "+ product.qty);
					}	
					   data.add(values);				
					   // Each product becomes its own insert call on the provider.
					   getContentResolver().insert(Constant.PRODUCT_CONTENT_URI,
								values);					
						
					}			
					
					
					Cursor c = getContentResolver().query(Constant.PRODUCT_CONTENT_URI,
							null, ProductItem.KEY_CATID + "=?",
							new String[] { new_product_id }, null);
					
					Log.d(TAG, "Init asynctask cursor " + c);
					Log.d(TAG, "Init asynctask cursor count " + c.getCount());
					c.close();
					
					// The category row whose id equals new_product_id gets a new time stamp once
					// the products are stored.
					ContentValues catValues = new ContentValues();
					catValues.put(CategoryItem.KEY_TIME,
							System.currentTimeMillis());
					getContentResolver().update(Constant.CATEGORY_CONTENT_URI, catValues,
							CategoryItem.KEY_CATEGORY_ID + " =?",
							new String[] { new_product_id });	
					
				}else{
						// For an empty result the no-data dialog is shown. populateData still runs
						// afterwards and builds a pager with no pages.
						showError(R.string.no_data);
					}
				
				
				
			} catch (Exception et) {
				 et.printStackTrace();
				// On any failure the unknown-error dialog is shown and the method returns early,
				// skipping the Parser cleanup below.
				showError(R.string.unknown_error);
				return null;
			}

			try {
				// The shared static Parser.productList is cleared and nulled, and any exception
				// here, such as the list already being null, is ignored.
				Parser.productList.clear();
				Parser.productList = null;
			} catch (Exception ex) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);			
		
			populateData();
		}
	}
	/**
	 * Binds the adapter to the pager with the given transition and a 30-pixel page margin,
	 * attaches the circle indicator, and starts a 4-second auto-advance. Repeated calls restart
	 * the timer, because pageSwitcher cancels the previous one.
	 */
	private void setupJazziness(JazzyViewPager.TransitionEffect effect, PagerAdapter adapter) {
		mJazzy = (JazzyViewPager) findViewById(R.id.jazzy_pager);
		mJazzy.setTransitionEffect(effect);
		mJazzy.setAdapter(adapter);
		mJazzy.setPageMargin(30);
		mIndicator =null;
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
	    mIndicator.setViewPager(mJazzy);
	    pageSwitcher(4);
		
	}	
	
	/**
	 * Adapter for the grid or list of child entries, using the row layout passed as res. Each cell
	 * shows a name and an optional image and handles its own click.
	 */
	class CustomArrayAdapter extends ArrayAdapter<ProductItem> {
		
	
		private LayoutInflater mInflater;

		int layout;
		ImageLoader loader;
			
		public CustomArrayAdapter(Context context,
				ArrayList<ProductItem> data, int res) {

			super(context, res, data);
			layout = res;
			mInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			loader = new ImageLoader(CategoryListingActivity.this,this);
		}
		
		
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			
			
			final ProductItem itm = getItem(position);
			Log.d(TAG,"Rest ProductItem " + itm);
		
			// A fresh view is inflated on every call and the recycled convertView is ignored, so
			// the tags set below always belong to this view.
			convertView = mInflater.inflate(layout, parent, false);		
			Holder holder = new Holder();
			holder.txtName = (TextView) convertView
					.findViewById(R.id.text1);
			
			holder.img = (ImageView) convertView
					.findViewById(R.id.img);
			
			convertView.setTag(holder);
			
			holder.txtName.setText(itm.name);
			Log.d(TAG,"Rest item.name "  + itm.name );
			// An image is requested only when imageId is set; otherwise the layout's own image
			// stays.
			if(itm.imageId!=null){
				loader.DisplayImage(itm.imageId, holder.img);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ProductItem itm = (ProductItem) v.getTag();
				
						// Child categories of the tapped entry are looked up by parent id and
						// ordered by position. If there are any, a new instance of this screen is
						// opened with them. Otherwise the entry's cached products are loaded and
						// CategoryDetailsActivity is opened.
						Cursor c = getContentResolver().query(
								Constant.CATEGORY_CONTENT_URI,
								null,
								CategoryItem.KEY_PARENTID + "=?",
								new String[] { itm.productId },
								CategoryItem.KEY_POSTION + " ASC");	
						
						Log.d(TAG,"Rest product id  " + itm.productId );
						
						Log.d(TAG,"Rest cursor c " + c );
						Log.d(TAG,"Rest cursor count " + c.getCount() );
						
						ArrayList<ProductItem> items = new ArrayList<ProductItem>();
						if ((c != null && c.getCount() > 0)  )  {
							while(c.moveToNext()) {
							ProductItem item = new ProductItem();
							// For these child entries, productId holds the category id and catId
							// holds the parent id.
							item.isSubCat = true;
							item.productId = c.getString(c.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
							item.name = c.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
							item.catId = c.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
							item.imageId = c.getString(c.getColumnIndex(CategoryItem.KEY_IMAGE));
							items.add(item);
							}
							c.close();
						} else {
							
							CursorLoader loader = new CursorLoader(
									CategoryListingActivity.this,
									Constant.PRODUCT_CONTENT_URI, null,
									ProductItem.KEY_CATID + "=?",
									new String[] { itm.productId },
									Constant.getProductSortingOrder());
							Log.d(TAG, " parser sort order " + loader.getSortOrder());
							ArrayList<ProductItem> products = new ArrayList<ProductItem>();						
							// The empty child-category cursor is closed before the variable is
							// reused for the product cursor.
							c.close();
							c = loader.loadInBackground();
							Log.d(TAG, " parser sort count " + c.getCount());
							if (c != null) {
								if (c.getCount() > 0) {
									while (c.moveToNext()) {
										ProductItem item = new ProductItem();
										item.createdAt = c.getString(c
												.getColumnIndex(ProductItem.KEY_CREATED_AT));
										Log.d(TAG, " parser sort item.createdAt " + item.createdAt);
										item.description = c.getString(c
												.getColumnIndex(ProductItem.KEY_DESCRIPTION));
										item.shortDescription = c.getString(c
												.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
										item.imageId = c.getString(c
												.getColumnIndex(ProductItem.KEY_IMAGE));
										Log.d(TAG, " parser sort item.imageId " + item.imageId);
										item.name = c.getString(c
												.getColumnIndex(ProductItem.KEY_NAME));
										Log.d(TAG, " parser sort item.name " + item.name);
										try {
											item.price = c.getDouble(c
													.getColumnIndex(ProductItem.KEY_PRICE));
											Log.d(TAG, " parser sort item.price " + item.price);
										} catch (Exception ex) {
											item.price = 0d;
											ex.printStackTrace();
										}
										item.productId = c.getString(c
												.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
										Log.d(TAG, " parser sort item.productId " + item.productId);
										item.updatedAt = c.getString(c
												.getColumnIndex(ProductItem.KEY_UPDATED_AT));
										item.type = c.getString(c
												.getColumnIndex(ProductItem.KEY_TYPE));
										item.isFav = c.getString(c
												.getColumnIndex(ProductItem.KEY_ISFAV));
										item.ins_time = c.getString(c
												.getColumnIndex(ProductItem.KEY_TIME));
										String catId = c.getString(c.getColumnIndex(ProductItem.KEY_CATID));
										item.user = c.getString(c.getColumnIndex(ProductItem.KEY_USER));
										item.email = c.getString(c.getColumnIndex(ProductItem.KEY_EMAIL));
										item.videourl = c.getString(c.getColumnIndex(ProductItem.KEY_VIDEOURL));
										item.position= c.getInt(c.getColumnIndex(ProductItem.KEY_POSITION));
										// catName is set to this screen's name, the parent of the
										// tapped entry.
										item.catName = name;
										Log.d(TAG, " parser sort item.name " + item.name);
										Log.d(TAG, " parser sort item.position " + item.position);
										item.catId = catId;
										products.add(item);
										Log.d(TAG, " parser sort items.add(item) ");
									}			

								}
								c.close();

							}
							
							Intent i = new Intent(CategoryListingActivity.this,CategoryDetailsActivity.class);
							i.putExtra("products", products);
							i.putExtra("cat", itm);	
							startActivity(i);				
							// The return skips the child-category launch below.
							return;
						}

						Intent i = new Intent(CategoryListingActivity.this,CategoryListingActivity.class);
						i.putExtra("subcats", items);
						i.putExtra("id", itm.productId);
						i.putExtra("name", itm.name);
						startActivity(i);
					
				}
			});
			// This replaces the Holder tag set earlier, so the click handler reads the ProductItem
			// from the view's tag.
			convertView.setTag(itm);
			return convertView;
		}
		private class Holder {
			TextView txtName,txtDesc;
			ImageView img;
			public Button btnshare;
			
		}
	}
	/**
	 * Pager adapter for the top slider. Each page shows a product's name in a custom font, its
	 * short description and its image. Each page is registered with mJazzy so transitions and
	 * destroyItem can find it. array_top is stored, but counts and lookups use the newitems field,
	 * which populateData passes in, so both refer to the same list.
	 */
	private class MyAdapter extends PagerAdapter {

		ArrayList<ProductItem> array_top = null;
		private LayoutInflater mInflater;
		public ImageLoader imageLoader; 
		public TiltImageLoader tiltImageLoader;
		
		Typeface face;

		public MyAdapter( ArrayList<ProductItem> itemss) {
			Log.d(TAG,"Home MyAdapter top " );
			this.array_top = itemss;
			mInflater = getLayoutInflater();
			imageLoader = new ImageLoader(CategoryListingActivity.this);
			tiltImageLoader = new TiltImageLoader(CategoryListingActivity.this);
			// The font is loaded from the app assets once per adapter and applied to each page
			// title.
			face = Typeface.createFromAsset(getAssets(), "fonts/AllerDisplay.ttf");
			Log.d(TAG,"Home MyAdapter top constructor done " );
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d(TAG,"Home MyAdapter top instantiateItem " );
			ProductItem item = newitems.get(position);
			
			
			int layout = -1;
			// Layouts rotate every four pages. For example, position 5 gives 5 % 4 = 1, so
			// det_item_hori2 is used. Positions are non-negative, so one of the four cases always
			// matches.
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
			
			
			View convertView = mInflater.inflate(layout, container, false);
			ViewHolder1 holder = new ViewHolder1();
			Log.d(TAG,"Home MyAdapter top instantiateItem view holder " );
			holder.textView = (TextView) convertView
					.findViewById(R.id.text1);
			holder.textView1 = (TextView) convertView
					.findViewById(R.id.text2);
			
			holder.img = (ImageView) convertView
					.findViewById(R.id.img);
			
			holder.textView.setText(item.name);
			Log.d(TAG,"Home MyAdapter top item.name "  + item.name );
			holder.textView.setTypeface(face);
			Log.d(TAG,"Home MyAdapter top face "  + face );
			holder.textView1.setText(item.shortDescription);
			Log.d(TAG,"Home MyAdapter top item.shortDescription "  + item.shortDescription );
			
			
			if(item.imageId!=null){
				imageLoader.DisplayImage(item.imageId, holder.img);
				
				}
			
			final float density = getResources().getDisplayMetrics().density;
			int itemHeight =   (int) (150 * (density/DisplayMetrics.DENSITY_DEFAULT));
			
				// The page fills the pager's width and takes its height from its content.
				container.addView(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// JazzyViewPager keeps this position-to-view map for its transition effects, and
				// destroyItem uses it to find the view to remove.
				mJazzy.setObjectForPosition(convertView, position);
			 
			 convertView.setTag(item);
			 // When DISABLE_TOP_SLIDER_CLICK is set, pages get no click handler. Otherwise a tap
			 // opens the product details pager with the tagged item.
			 if(!Constant.DISABLE_TOP_SLIDER_CLICK){
			 convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ProductItem itm = (ProductItem) v.getTag();
					Intent i = new Intent(CategoryListingActivity.this,ProductDetailsActivityWithPager.class);
					i.putExtra("item", itm);
					startActivity(i);
				}
			});  
			 }
			topContainer = container;
			return convertView;

		}

		@Override
		public int getCount() {
			return newitems.size();
		
			
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// When the page view is an OutlineContainer, the key object is compared with its first
			// child; otherwise it is compared with the view itself.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// The view to remove is looked up by position through mJazzy rather than taken from
			// obj.
			container.removeView(mJazzy.findViewFromObject(position));
		}
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		protected class ViewHolder1 {
			public Button btnshare;
			public TextView textView;
			public TextView textView1;
			public ImageView img;
			
		}

	}
	
	/**
	 * The first advance runs at once (delay 0). The period is seconds * 1000, so 4 gives 4000 ms.
	 * Each call cancels the previous Timer and starts a new one; onDestroy cancels the last.
	 */
	public void pageSwitcher(int seconds) {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new RemindTask(), 0, seconds * 1000); // period in milliseconds
	}

	/**
	 * Next pager index for RemindTask. It is incremented after each page is shown and reset to 0
	 * after it passes the page count.
	 */
	int page = 0;
	
	/**
	 * Runs on the Timer's thread and posts each page change to the UI thread, because the pager
	 * must be changed there.
	 */
	class RemindTask extends TimerTask {

		@Override
		public void run() {
			CategoryListingActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					PagerAdapter pageAdapter ;
					if (topAdapter != null) {
						pageAdapter = topAdapter;
					} else {
						pageAdapter = topAdapter;
					}

					// Trace with 3 pages: successive ticks request pages 0, 1, 2 and 3. On the
					// next tick page is 4, which is greater than 3, so it is reset and page 0 is
					// requested without incrementing. The tick after that requests 0 again and
					// moves on to 1.
					if (page > pageAdapter.getCount()) {
						page = 0; // loop back to page 0
						mJazzy.setCurrentItem(page);
					} else {
						mJazzy.setCurrentItem(page++);
					}

				}
			});

		}

	}
	/**
	 * Set by onResume to the cart and favorite row counts, or -1 when there are none. count gates
	 * the cart menu action.
	 */
	int favcount = -1;int count = -1;
	
	

	
}
