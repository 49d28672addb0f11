/*
 * Shows the child categories of the locally stored category named "Home" as a list or a grid,
 * chosen by Constant.HOME_ITEM_CONTAINER. A tap opens a subcategory screen, or a product screen
 * built from the local product table. onResume counts cart, favorite and unread-notification rows
 * so that onCreateOptionsMenu can draw badges on the menu icons. Refresh clears the local catalog
 * tables and runs background SOAP tasks: a login task when the stored login is older than
 * Constant.SESSION_EXPIRY, which chains into the category download, or the download alone. The
 * download writes categories back and restarts this activity, so onCreate rereads them; the
 * session id is shared through the sessionId field and the Wellenix singleton.
 */
package in.wellenix.sellqwik.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import dev.dworks.libs.astickyheader.loader.ImageLoader;
import dev.dworks.libs.astickyheader.loader.Utils;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Praser.Parser;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.HomeActivity.MyAlertDialogFragment;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressLint("NewApi")
public class HomeActivityList extends BaseActivity implements DialogClickListener, AdapterView.OnItemClickListener {
	String TAG = HomeActivityList.class.getName();
	/**
	 * Session id from the launching intent's "session" extra, later overwritten by refreshCalled
	 * and the background tasks.
	 */
	String sessionId;
	/**
	 * Created only by refreshCalled; hideProgress dismisses it and sets it back to null, so later
	 * calls to hideProgress do nothing.
	 */
	ProgressDialog progressDialog;
	ListView list;
	/**
	 * Rows behind the adapter, filled by loadData1; onItemClick reads this same list by position,
	 * so adapter positions and list indexes always match.
	 */
	ArrayList<ProductItem> topData = new ArrayList<ProductItem>();
	GridView gridView;
	MyAdapter adapter;
	
	private SearchView mSearchView;
    private TextView mStatusView;

	SearchView searchView;

	/**
	 * Badge counts set in onResume: -1 means no rows or no cursor and tells onCreateOptionsMenu to
	 * skip that badge, any other value is a row count.
	 */
	int count = -1;
	int favcount = -1;
	int notifycount = -1;
	int searchcount = -1;
	ProductItem productItem;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate HomeActivity onCreate home ");
		setContentView(R.layout.activity_main_list);
		
		// The branch decides the final layout, because a later setContentView replaces the earlier
		// one: 0 gives the list layout, any other value the grid layout.
		if(Constant.HOME_ITEM_CONTAINER == 0){
			setContentView(R.layout.activity_main_list);
		}else{
			setContentView(R.layout.activity_main_grid);
		}
		

		Log.d(TAG, "onCreate HomeActivity setView ");
		sessionId = getIntent().getStringExtra("session");

		Log.d(TAG, "onCreate HomeActivity onCreate sessionId "+ sessionId);
		productItem = (ProductItem)getIntent().getSerializableExtra("item");
		// Must run after setContentView, because loadData1 looks up R.id.sectionedGrid_list in the
		// inflated layout.
		loadData1();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is ended in onStop, so each visible period is logged
		// as one session.
		FlurryAgent.onStartSession(this, Constant.FLURRY_ACCOUNT);
	     FlurryAgent.logEvent("Home screen launched ");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "Home onConfigurationChanged ");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An error dialog still showing when the activity stops counts as acknowledged: okClicked
		// finishes the activity.
		if (isDialogDisplayed) {
			okClicked();
		}
		FlurryAgent.onEndSession(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Performs the same preference reset as clearCustomer, so the stored customer does not
		// outlive this activity.
		Wellenix.getInstance().getPrefs().setFavUserDTONull();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Cursor c = null;
		// In quick-cart mode the badge counts rows from ORDER_SELECTED_URI, otherwise from
		// ORDER_CONTENT_URI; only the row count is used.
		if(Constant.ENABLE_ORDER_QUICK_CART){
			 c = getContentResolver().query(Constant.ORDER_SELECTED_URI, null,
						null, null,
						null );
			Log.d(TAG, "Cart ORDER_SELECTED_URI");
		}else{
			 c = getContentResolver().query(Constant.ORDER_CONTENT_URI, null,
					null, null,
					null );
			Log.d(TAG, "Cart ORDER_CONTENT_URI");
		}
		
		// For example, 3 rows give count 3 and a badge of 3; 0 rows or a null cursor give -1 and
		// no badge.
		if(c != null && c.getCount()>0){
			count = c.getCount();
		}else{
			count = -1;

		}
		if(c != null)
			c.close();
		// Counts favorite rows whose category column equals CategoryItem.KEY_FAV; only the user
		// column is projected, because only the number of rows matters.
		Cursor cc = getContentResolver().query(
				Constant.FAVPRODUCT_CONTENT_URI,
				new String[]{ProductItem.KEY_USER},
				ProductItem.KEY_CATID + "=?", new String[]{
						
						CategoryItem.KEY_FAV }, null);
		if(cc != null && cc.getCount()>0){
			favcount = cc.getCount();
		}else{
			favcount = -1;

		}
		if(cc != null)
			cc.close();
		
		// Unread notifications are the rows whose read flag is stored as the string "0".
		Cursor crows = getContentResolver().query(
				Constant.NOTIFICATION_CONTENT_URI,
				null,
			  NotificationItem.KEY_ISREAD_NOTIFY + "=?", new String[]{
						String.valueOf(0) }, null);
		
		Log.d(TAG, " onResume Notification crows count "+crows.getCount());
		if(crows != null && crows.getCount()>0){
			notifycount = crows.getCount();
		}else{
			notifycount = -1;

		}
		if(crows != null)
			crows.close();
		
		// Forces the menu to be rebuilt, so that onCreateOptionsMenu draws badges from the counts
		// just computed.
		supportInvalidateOptionsMenu();
		Wellenix.getInstance().updateCounts();
		
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menudef, menu);
		// The menu icons must be LayerDrawables for Utils.setBadgeCount; each badge is drawn only
		// when its count is not -1.
		if (count != -1) {
			MenuItem item = menu.findItem(R.id.action_cart);
			LayerDrawable icon = (LayerDrawable) item.getIcon();
			Utils.setBadgeCount(this, icon, count);
		}
		if (favcount != -1) {
			MenuItem item =  menu.findItem(R.id.action_favorite);
			LayerDrawable icon = (LayerDrawable) item.getIcon();
			Utils.setBadgeCount(this, icon, favcount);
		}
		
		if (notifycount != -1) {
			MenuItem item =  menu.findItem(R.id.action_notifications);
			LayerDrawable icon = (LayerDrawable) item.getIcon();
			Utils.setBadgeCount(this, icon, notifycount);
		}
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    final MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
	    // Rebound every time the menu is rebuilt, which happens on each onResume.
	    searchView = (SearchView) MenuItemCompat.getActionView(searchViewMenuItem);
	    int searchImgId = R.id.search_button; // I used the explicit layout ID of searchview's ImageView
	    ((ImageView)searchView.findViewById(searchImgId)).setImageResource(R.drawable.ic_action_search);
	    
	   // The searchable configuration is looked up by this activity's component name.
	   searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	   
	   // On submit, SearchResultsActivity starts with the text in the "query" extra; returning
	   // false leaves the SearchView free to run its default action as well.
	   searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				Intent intent = new Intent(HomeActivityList.this, SearchResultsActivity.class);
		        intent.putExtra("query", query);
		        // CLEAR_TOP makes an existing SearchResultsActivity in the task come forward, and
		        // the activities above it are cleared.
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
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refreshCalled();
			break;
		case R.id.action_cart:
			// count is positive only if the cart had rows at the last onResume; otherwise the -1
			// marker leads to the toast. The query below is closed without being read.
			if(count>0){
				Cursor c = getContentResolver().query(Constant.ORDER_CONTENT_URI, null,
						null, null,
						null );
				if(c != null)
					c.close();
				Intent i = null;
				// Quick-cart mode opens OrderScreen1; otherwise OrderScreen3 opens with isCart set
				// to true.
				if(Constant.ENABLE_ORDER_QUICK_CART){
					i = new Intent(this, OrderScreen1.class);
				}else{
					i = new Intent(this, OrderScreen3.class);
					i.putExtra("isCart", true);
				}
				
				
				startActivity(i);
			}else{
				Toast.makeText(this, "Cart is empty", Toast.LENGTH_LONG).show();
			}
			
			break;
		case R.id.action_enquiry:
			Intent intent = new Intent(this, EnquiryInputActivity.class);
			startActivity(intent);
			break;
		case R.id.action_clearcust:
			clearCustomer();
			break;

		case R.id.action_favorite:
			
			Wellenix.openFavorites();
			
			break;

		case R.id.action_notifications:
			
			Wellenix.openNotifications();

			break;
		
		
		default:
			break;
		}
		// Every case falls through to the base class, so its return value is the result for all
		// items.
		return super.onOptionsItemSelected(item);
	}
	
	 @Override
	    public boolean onSearchRequested() {
	        Bundle appData = new Bundle();
	        appData.putString("query", "query");
	        // Starts the system search with the bundle attached as app data, and reports the
	        // request as handled.
	        startSearch(null, false, appData, false);
	        return true;
	    }

	/**
	 * Resets the stored customer preference and confirms the reset with a toast.
	 */
	public void clearCustomer() {
		Wellenix.getInstance().getPrefs().setFavUserDTONull();		
		Toast.makeText(this, "Customer info reset", Toast.LENGTH_LONG).show();
	}
	/**
	 * With a connection, clears the local catalog, favorites included, before anything else. The
	 * progress dialog cannot be cancelled and is dismissed by hideProgress once the download ends,
	 * or at once when there is no connection.
	 */
	public void refreshCalled() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		// Deletes details, images, products, categories and favorites only when online, so with no
		// connection the existing catalog stays in place.
		if(Wellenix.getInstance().isConnectingToInternet()){
			getContentResolver().delete(Constant.PRODUCT_DETAILS_CONTENT_URI, null, null);
			getContentResolver().delete(Constant.PRODUCT_IMAGES_CONTENT_URI, null, null);
			getContentResolver().delete(Constant.PRODUCT_CONTENT_URI, null, null);
			getContentResolver().delete(Constant.CATEGORY_CONTENT_URI, null, null);
			getContentResolver().delete(Constant.FAVPRODUCT_CONTENT_URI, null, null);
		}
    	
    	long latLogin = Wellenix.getInstance().getLastLogin();
    	if(Wellenix.getInstance().isConnectingToInternet()){
    		// If compareTime between the stored login time and now exceeds
    		// Constant.SESSION_EXPIRY, the app logs in first; the "refresh" tag makes the login
    		// task chain into the category download.
    		if(Wellenix.getInstance().compareTime(latLogin, System.currentTimeMillis())> Constant.SESSION_EXPIRY){
    			//call login and reload
    			RetrieveLoginTask loginTask = new RetrieveLoginTask();
    			loginTask.execute("refresh");
    		}else{
    			// The session is still fresh, so the stored id is reused and only the category
    			// download runs.
    			sessionId = Wellenix.getInstance().getSessionId();
    			RetrieveMainCategoryTask1 task = new RetrieveMainCategoryTask1();
        		task.execute();
    		}
    		
    	}else {
			hideProgress();
			showError(R.string.no_internet);
		}
	}
	/**
	 * Dismisses only a dialog that is showing, and clears the field so repeated calls do nothing.
	 */
	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * Posts to the UI thread because it is also called from doInBackground. It sets
	 * isDialogDisplayed for onStop, and pressing OK finishes the activity through okClicked.
	 */
	public void showError(final int messageId) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isDialogDisplayed = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							HomeActivityList.this);
					builder.setTitle(getResources().getString(
							messageId));
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									okClicked();
									isDialogDisplayed = false;
								}
							});
					builder.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the first category named "Home" in position order, then loads its direct children in
	 * position order into topData. On each item, productId holds the category id and catId the
	 * parent id.
	 */
	public void loadData1() {
		Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI,
				null, CategoryItem.KEY_NAME + "=?",
				new String[] {"Home"},
				CategoryItem.KEY_POSTION + " ASC");

		String categoryIDForHome = null;
		// With no "Home" row, no adapter is attached and the screen stays empty until a refresh
		// stores categories.
		if (c != null && c.getCount()>0) {

			c.moveToFirst();
			categoryIDForHome = c.getString(c
					.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
			c.close();

			c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI,
					null, CategoryItem.KEY_PARENTID + "=?",
					new String[] { categoryIDForHome },
					CategoryItem.KEY_POSTION + " ASC");
			Log.d(TAG, "onCreate HomeActivity cursor home " + c);
			if (c != null) {
				while (c.moveToNext()) {
					ProductItem item = new ProductItem();
					
					item.isSubCat = true;
					item.productId = c.getString(c
							.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
					item.name = c
							.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
					item.catId = c
							.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
					item.imageId = c.getString(c
							.getColumnIndex(CategoryItem.KEY_IMAGE));
					
					topData.add(item);
				}
				c.close();
			}

			// Both layouts use the id sectionedGrid_list; the value 1 binds it as a GridView and
			// any other value as a ListView.
			if(Constant.HOME_ITEM_CONTAINER == 1){
				
				gridView = (GridView) findViewById(R.id.sectionedGrid_list);
			    adapter = new MyAdapter(topData,this,getLayoutInflater());
			    gridView.setAdapter(adapter);
			    gridView.setOnItemClickListener(this);
			}else{
				list = (ListView) findViewById(R.id.sectionedGrid_list);
			    adapter = new MyAdapter(topData,this,getLayoutInflater());
			    list.setAdapter(adapter);
			    list.setOnItemClickListener(this);
			}
			
		}

		

	}
	
	/**
	 * Wraps the topData list itself, so rows added to topData appear after a notify; each item's
	 * id is its position.
	 */
	class MyAdapter extends BaseAdapter {
		ArrayList<ProductItem> data;  
		Context context;
		LayoutInflater inflater;
		ImageLoader loader;
		public MyAdapter(ArrayList<ProductItem>data,Context context,LayoutInflater inflater){
			this.context = context;
			this.inflater = inflater;
			// The loader is given this adapter along with the context.
			loader = new ImageLoader(context,this);
			this.data = data;
		}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public ProductItem getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
        /**
         * Each call inflates a new row from the layout that matches HOME_ITEM_CONTAINER (0 gives a
         * list row, anything else a grid cell) and binds the name and image.
         */
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProductItem item = getItem(position);
			View view;
			if(Constant.HOME_ITEM_CONTAINER == 0){
				view = inflater.inflate(R.layout.big_list_item, parent, false);
			}else{
				view = inflater.inflate(R.layout.big_det_item_grid, parent, false);
			}
			
			
			ImageView img = (ImageView) view.findViewById(R.id.img);
			TextView txt = (TextView) view.findViewById(R.id.text1);
			txt.setText(item.name);
			Log.d("http", "imageView not null" + item.imageId);
			if(item.imageId != null)
			Log.d("http", "imageView length" + item.imageId.length());
			// A null or blank image id switches the scale type to CENTER, so whatever the loader
			// shows is not stretched; the loader is still called with that id.
			if (item.imageId == null || item.imageId.trim().length() == 0) {
				Log.d("http", "imageView null" + item.imageId);
				img.setScaleType(ImageView.ScaleType.CENTER);
			}
			loader.DisplayImage(item.imageId, img);
			return view;

		}
	
	}
	
	/**
	 * Logs in over SOAP with Constant.username and Constant.apikey, then stores the session id and
	 * login time in Wellenix. It returns the tag passed to execute, so onPostExecute knows whether
	 * to chain into the download. On failure it posts an error dialog and returns null.
	 */
	class RetrieveLoginTask extends AsyncTask<String, Void, String> {


		@Override
		protected String doInBackground(String... tags) {
			List<ContentValues> data = new ArrayList<ContentValues>();
			try {
				ArrayList<String> parentIds = new ArrayList<String>();
				ArrayList<String> subIds = new ArrayList<String>();
				ArrayList<String> hasSubIds = new ArrayList<String>();
				// Authenticate user credentials with server
				Log.d("RetrieveMainCategoryTask",
						"RetrieveMainCategoryTask doInBackground  ");

				// A SOAP 1.1 envelope with dotNet set, carrying the login request to Constant.URL.
				SoapSerializationEnvelope env = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				env.dotNet = true;
				env.xsd = "http://www.w3.org/2001/XMLSchema";
				env.enc = "http://schemas.xmlsoap.org/soap/encoding/";
				SoapObject request = new SoapObject("urn:Magento", "login");
				request.addProperty("username", Constant.username);
				request.addProperty("apiKey", Constant.apikey);
				request.addProperty("Content-Type", "application/xml");
				Log.d("RetrieveMainCategoryTask", "request " + request);
				env.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						Constant.URL);
				androidHttpTransport.debug = true;
				// The call uses an empty SOAP action; the session id is the string form of the
				// response.
				androidHttpTransport.call("", env);
				Object result = env.getResponse();
				Log.d("RetrieveMainCategoryTask", "result " + result);
				Log.d("RetrieveMainCategoryTask -- sessionId",
						"result id " + result.toString());
				
				String sessionId = result.toString();
				if(sessionId != null){
					HomeActivityList.this.sessionId = sessionId;
					Wellenix.getInstance().setSessionId(sessionId);
					Wellenix.getInstance().setLastLogin(System.currentTimeMillis());
				}
				// Returns the tag the caller passed, for example "refresh" from refreshCalled.
				return tags[0];
			} catch (SoapFault f) {
				f.printStackTrace();
				showError(R.string.error_in_server);
			} catch (Exception e) {
				Log.e("11XXXXXXXXXXXXXXXXXXXXXX", e + "");
				showError(R.string.unknown_error);
			}
			return null;

		}

		@Override
		protected void onPostExecute(String data) {
			
			// With a tag, "refresh" starts the category download and any other tag reloads from
			// the local tables. With null, the progress is hidden and no_data is shown, after the
			// error doBackground may already have posted.
			if (data != null){
				HomeActivityList.this.sessionId = data;
				if(data.equals("refresh")){
					RetrieveMainCategoryTask1 task = new RetrieveMainCategoryTask1();
	        		task.execute();
				}else{
					loadData1();
				}
	    		
			}else{
				hideProgress();
				showError(R.string.no_data);
			}
		}
	}
	
	
	
	
	/**
	 * Logs in again, then calls catalogCategoryTree with the new session id, parses the response
	 * into a Hashtable and inserts each category row. It returns ResponseData on success; on
	 * failure it shows a dialog fragment and returns null.
	 */
	class RetrieveMainCategoryTask1 extends AsyncTask<String, Void, ResponseData> {

		
		@Override
		protected ResponseData doInBackground(String... urls) {
			List<ContentValues> data = new ArrayList<ContentValues>();
			try {
				try {
					ArrayList<String> parentIds = new ArrayList<String>();
					ArrayList<String> subIds = new ArrayList<String>();
					ArrayList<String> hasSubIds = new ArrayList<String>();
					// Authenticate user credentials with server
					Log.d("RetrieveMainCategoryTask",
							"RetrieveMainCategoryTask doInBackground  ");

					SoapSerializationEnvelope env = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					env.dotNet = true;
					env.xsd = "http://www.w3.org/2001/XMLSchema";
					env.enc = "http://schemas.xmlsoap.org/soap/encoding/";
					SoapObject request = new SoapObject("urn:Magento", "login");
					request.addProperty("username", Constant.username);
					request.addProperty("apiKey", Constant.apikey);
					request.addProperty("Content-Type", "application/xml");
					Log.d("RetrieveMainCategoryTask", "request " + request);
					env.setOutputSoapObject(request);
					HttpTransportSE androidHttpTransport = new HttpTransportSE(
							Constant.URL);
					androidHttpTransport.debug = true;
					// A failed login call is only logged here; getResponse then reads whatever the
					// envelope holds, and an exception from that reaches the catch blocks below.
					try {
						androidHttpTransport.call("", env);
					} catch (Exception e) {
						Log.e(TAG + " RetrieveMainCategoryTask1 : ", e.toString());
						e.printStackTrace();
					}
					Object result = env.getResponse();
					Log.d("RetrieveMainCategoryTask", "result " + result);
					Log.d("RetrieveMainCategoryTask -- sessionId",
							"result id " + result.toString());
					
					
					
					String sessionId = result.toString();
					Wellenix.getInstance().setSessionId(sessionId);
					Wellenix.getInstance().setLastLogin(System.currentTimeMillis());

					Log.d("RetrieveMainCategoryTask -- ", "calling tree ");
					SoapObject treeRequest = new SoapObject("urn:Magento",
							"catalogCategoryTree");

					Log.d("RetrieveMainCategoryTask -- ", "result request "
							+ treeRequest);
					// The tree request reuses the same envelope and transport, and carries the
					// session id just obtained.
					treeRequest.addProperty("sessionId", sessionId);
					env.setOutputSoapObject(treeRequest);
					androidHttpTransport.debug = true;
					androidHttpTransport.call("", env);
					SoapObject response = (SoapObject) env.getResponse();
					Log.d("RetrieveMainCategoryTask -- catalogCategoryTree",
							"result response " + response.toString());

					Hashtable<String, CategoryItem> list = Parser
							.parseCategories(response);

					Log.d("RetrieveMainCategoryTask -- ", "CategoryList size "
							+ list.size());
					// Hashtable enumeration order is unspecified, so rows are inserted in no fixed
					// order; the screens sort by KEY_POSTION when they read.
					Enumeration<CategoryItem> elements = list.elements();
					while (elements.hasMoreElements()) {
						CategoryItem category = elements.nextElement();
						ContentValues values = new ContentValues();
						
						Log.d("RetrieveMainCategoryTask -- ", "CategoryList category "+category);
						if(category != null){
							
							values.put(CategoryItem.KEY_CATEGORY_ID, category.id);
							values.put(CategoryItem.KEY_IMAGE,category.imageId);
							values.put(CategoryItem.KEY_LEVEL,  category.level);
							values.put(CategoryItem.KEY_NAME, category.name);
							values.put(CategoryItem.KEY_PARENTID, category.parentId);
							values.put(CategoryItem.KEY_POSTION,category.position);
							// Each row is stamped with the insert time in milliseconds.
							values.put(CategoryItem.KEY_TIME,System.currentTimeMillis());
						}
						
						
						if (category.id != null)
							parentIds.add(category.id);
						if (category.parentId != null) {
							if (parentIds.contains(new String(category.parentId))
									&& !category.parentId.equals("3")) {
								subIds.add(category.id);
								hasSubIds.add(category.parentId);
							}
						}
						data.add(values);
						// Rows are inserted one at a time as they are enumerated.
						getContentResolver().insert(Constant.CATEGORY_CONTENT_URI,
								values);

					}
					// The parser's shared list is cleared and released after use; an exception
					// here, for example when it is already null, is ignored.
					try {
						Parser.categoryList.clear();
						Parser.categoryList = null;

					} catch (Exception e) {
						// the list may already have been released
					}
					ResponseData responseData = new ResponseData();
					responseData.sessionId = sessionId;
					return responseData;
				} catch (SoapFault f) {
					Log.e(TAG, "" + f.faultactor);
					Log.e(TAG, "" + f.faultcode);
					Log.e(TAG, "" + f.faultstring);
					f.printStackTrace();
					// On failure the progress dialog is dismissed and an error fragment is shown;
					// the method then returns null, so onPostExecute also shows no_data.
					hideProgress();
					DialogFragment newFragment = MyAlertDialogFragment
							.newInstance(R.string.error_in_server,
									HomeActivityList.this);
					newFragment.show(getSupportFragmentManager(), "dialog");
				} catch (Exception e) {
					Log.e(TAG, "" + e);
					hideProgress();
					DialogFragment newFragment = MyAlertDialogFragment
							.newInstance(R.string.unknown_error, HomeActivityList.this);
					newFragment.show(getSupportFragmentManager(), "dialog");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(ResponseData data) {
			// On success this activity relaunches itself with a fresh intent and finishes, so the
			// new onCreate runs loadData1 on the categories just written.
			hideProgress();
			if(data != null){
				
				Intent i = new Intent(HomeActivityList.this, HomeActivityList.this.getClass());	
				HomeActivityList.this.startActivity(i);
				HomeActivityList.this.finish();
			}else{
				DialogFragment newFragment = MyAlertDialogFragment.newInstance(
						R.string.no_data, HomeActivityList.this);
				newFragment.show(getSupportFragmentManager(), "dialog");
			}
		}
	}
	/**
	 * Carries the session id of a successful download; a non-null instance is what onPostExecute
	 * treats as success.
	 */
	class ResponseData{
		public String sessionId;
	}
	/**
	 * Each acknowledged error dialog ends the activity.
	 */
	@Override
	public void okClicked() {
		this.finish();
	}
	/**
	 * Looks up the children of the tapped category. If there are any, they open in
	 * CategoryListingActivity with their id and name; otherwise the category's products are read
	 * in position order and passed to CategoryDetailsActivity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProductItem category = topData.get(position);
		
		Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI,
				null, CategoryItem.KEY_PARENTID + "=?",
				new String[] { category.productId  },
				CategoryItem.KEY_POSTION + " ASC");
		Log.d(TAG, "onCreate HomeActivity cursor home " + c);
		ArrayList<ProductItem> items = new ArrayList<ProductItem>();
		if (c != null && c.getCount()>0) {
			while (c.moveToNext()) {
				ProductItem itm = new ProductItem();
				
				itm.isSubCat = true;
				itm.productId = c.getString(c
						.getColumnIndex(CategoryItem.KEY_CATEGORY_ID));
				itm.name = c
						.getString(c.getColumnIndex(CategoryItem.KEY_NAME));
				itm.catId = c
						.getString(c.getColumnIndex(CategoryItem.KEY_PARENTID));
				itm.imageId = c.getString(c
						.getColumnIndex(CategoryItem.KEY_IMAGE));
				
				items.add(itm);
			}
			c.close();
			
			Intent i = new Intent(this, CategoryListingActivity.class);
			i.putExtra("subcats", items);
			i.putExtra("id",category.productId);
			i.putExtra("name",category.name);
			startActivity(i);
		}else{
			CursorLoader loader1 = new CursorLoader(this,
					Constant.PRODUCT_CONTENT_URI, null,
					ProductItem.KEY_CATID + "=?", new String[] {
							category.productId },
					ProductItem.KEY_POSITION + " ASC");
			ArrayList<ProductItem> items1 = new ArrayList<ProductItem>();
			// loadInBackground is called directly, so the product query runs on the UI thread
			// before the next screen starts.
			Cursor cc = loader1.loadInBackground();
			if(cc != null && cc.getCount()> 0){
				while (cc.moveToNext()) {
					ProductItem item = new ProductItem();
					item.createdAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_CREATED_AT));
					item.description = cc.getString(cc.getColumnIndex(ProductItem.KEY_DESCRIPTION));
					item.shortDescription = cc.getString(cc.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
					item.imageId = cc.getString(cc.getColumnIndex(ProductItem.KEY_IMAGE));
					item.name = cc.getString(cc.getColumnIndex(ProductItem.KEY_NAME));
					try {
						// A price that cannot be read as a double is stored as 0.
						item.price = cc.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
					} catch (Exception e) {
						item.price = 0;
						e.printStackTrace();
					}
					item.qty = cc.getInt(cc.getColumnIndex(ProductItem.KEY_QTY));
					item.productId = cc.getString(cc.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
					item.updatedAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_UPDATED_AT));
					item.type = cc.getString(cc.getColumnIndex(ProductItem.KEY_TYPE));
					item.isFav = cc.getString(cc.getColumnIndex(ProductItem.KEY_ISFAV));
					item.user = cc.getString(cc.getColumnIndex(ProductItem.KEY_USER));
					item.email = cc.getString(cc.getColumnIndex(ProductItem.KEY_EMAIL));
					item.ins_time = cc.getString(cc.getColumnIndex(ProductItem.KEY_TIME));
					item.catId = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
					items1.add(item);
				}
			}
			// Here c is either null or an open cursor with no rows, and is closed in the second
			// case.
			if(c != null)
				c.close();
			if(cc != null)
				cc.close();
			
			Intent i = new Intent(this, CategoryDetailsActivity.class);
			i.putExtra("products", items1);
			// The tapped item itself is passed as "cat", so the next screen receives the category
			// id in productId and the name.
			i.putExtra("cat", category);
			startActivity(i);
		}
	}
	
}
