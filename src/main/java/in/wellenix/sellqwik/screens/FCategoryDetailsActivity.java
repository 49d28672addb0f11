/*
 * Shows the products of one category in a list or a grid, chosen by Constant.CONTAINER, using the
 * product list passed in the intent, or fetching over SOAP when that list is empty or the
 * category's stored time is older than Constant.CAT_EXPIRY. RetrieveProducts logs in again when
 * the session is old and asks for the category's products. It writes each product back through the
 * content resolver and stamps the category's time. It then reads the category's stored rows back
 * into items and builds a new adapter. The menu's refresh action runs ImageCreator, which gathers
 * one image URI per item and opens an email chooser with them attached. Errors go through
 * showError, which sets the static isDialogDisplayed flag that onStop checks to finish the
 * activity.
 */
package in.wellenix.sellqwik.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.CursorLoader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dev.dworks.libs.astickyheader.loader.ImageLoader;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Praser.Parser;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.io.File;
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
 * Acts as the DialogClickListener for its own error dialogs; okClicked finishes the activity.
 */
public class FCategoryDetailsActivity extends BaseActivity implements DialogClickListener{
	ListView listView;
	GridView gridView;
	/**
	 * Backing list of the current adapter; onPostExecute replaces it, and ImageCreator and email
	 * read it.
	 */
	ArrayList<ProductItem> items;
	/**
	 * The running fetch, kept so Back can cancel it.
	 */
	RetrieveProducts task;
	ProductItem category;
	TextView txtBrandName, txtCount;
	/**
	 * Static, so it is shared by every instance; set by showError and MyAlertDialogFragment,
	 * cleared when their dialogs are cancelled.
	 */
	public static boolean isDialogDisplayed = false;
	/**
	 * Assigned anew by each CustomArrayAdapter constructor; ImageCreator also uses it to turn
	 * image ids into URIs.
	 */
	ImageLoader loader;
	CustomArrayAdapter adapter;
	/**
	 * Taken from the "name" and "emailId" intent extras; customer greets the email and is passed
	 * on to the product details screen.
	 */
	String customer, customerEmailId;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout choice here and every later list/grid branch test the same constant, so only
		// one of listView and gridView is ever set.
		super.onCreate(savedInstanceState);
		if(Constant.CONTAINER == 0){
			setContentView(R.layout.activity_details_list);
			listView = (ListView)findViewById(R.id.product_details);
		}else{
			setContentView(R.layout.activity_details);
			gridView = (GridView)findViewById(R.id.product_details);
		}
		// A missing extra becomes an empty list, and an empty list later starts a fetch.
		items = (ArrayList<ProductItem>) getIntent().getSerializableExtra("products");
		if (items == null) {
			items = new ArrayList<ProductItem>();
		}
		Log.d("FCategoryDetails","Fcatdetails items "+items);
		Serializable objCat = getIntent().getSerializableExtra("cat");
		// The "cat" extra is used only when it is a ProductItem; otherwise category stays null.
		if(objCat instanceof ProductItem){
			category = (ProductItem) getIntent().getSerializableExtra("cat");
		}
		Log.d("FCategoryDetails","fcatdetails category "+category);
		customer = getIntent().getStringExtra("name");
		customerEmailId = getIntent().getStringExtra("emailId");
		long current = System.currentTimeMillis();
		// Starts at -1 so that, when no stored time is found, the value stays below a positive
		// CAT_EXPIRY and the passed list is used.
		long duration = -1;
		// Reads category.productId, so the "cat" extra must have supplied a category by this
		// point.
		Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI, null, CategoryItem.KEY_CATEGORY_ID + "=?", new String[] { category.productId }, null);
		Log.d("CatDetails",       "expiry category.productId " + category.productId);
		Log.d("CatDetails",       "expiry cursor " + c);
		if(items != null){
			Log.d("CatDetails",       "expiry items size " + items.size());
		}
		if (c != null && c.getCount() > 0) {
			// Each row overwrites duration, so the last matching row decides it. For example,
			// current 10,000 and a stored time of 4,000 give 6,000.
			while (c.moveToNext()) {
				Log.d("CatDetails",       "expiry time " + Long.parseLong(c.getString(c.getColumnIndex(CategoryItem.KEY_TIME))));
				duration = current - Long.parseLong(c.getString(c.getColumnIndex(CategoryItem.KEY_TIME)));
				Log.d("CatDetails", "expiry duration " + duration);
			}
		}
		if (c != null) {
			c.close();
		}
		try {
			// A category that carries its own ins_time overrides the cursor's value; if that value
			// does not parse, the earlier duration is kept.
			if (category != null && category.ins_time != null) {
				duration = current - Long.parseLong(category.ins_time);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Within the expiry the passed list is shown as is. Past it, the category is fetched
		// again and onPostExecute fills the count and the list.
		if (duration < Constant.CAT_EXPIRY) {
			txtBrandName = (TextView) findViewById(R.id.txt_brand_name);
			int size = -1;
			if (items != null) {
				size = items.size();
			}
			txtCount = (TextView) findViewById(R.id.txt_brand_count);
			if (category != null) {
				txtBrandName.setText(category.name);
			}
			// Size is never -1 here because items was made non-null above, so the count is left
			// blank only for an empty list.
			if (size != 0) {
				txtCount.setText(size + "");
			}
			adapter = new CustomArrayAdapter(this, items);
			if(Constant.CONTAINER == 0){
				listView.setAdapter(adapter);
			}else{
				gridView.setAdapter(adapter);
			}
				Log.d("FCatDetails", "expiry size " + size);
				Log.d("FCatDetails", "expiry items "+ items.size());
			// A fetch starts only when the list is empty, as it is when none was passed.
			if (items != null && size == 0) {
				Log.d("FCatDetails", "expiry items "+ items.size());
				// Without a connection the error dialog is shown instead, and its OK button
				// finishes the activity.
				if(Wellenix.getInstance().isConnectingToInternet()){
					task = new RetrieveProducts();
					task.execute();
				}else{
					showError(R.string.no_internet);
				}
			}
		} else {
			// In this branch the brand name is not set; onPostExecute fills in only the count and
			// the list.
			txtCount = (TextView) findViewById(R.id.txt_brand_count);
			task = new RetrieveProducts();
			task.execute();
		}
	}

	@Override
	public void onBackPressed() {
		// Cancelling with interrupt means AsyncTask runs onCancelled rather than onPostExecute, so
		// the list is not rebuilt after the activity has finished.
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
		// The catch absorbs a failure here, such as items already being null, so destruction
		// always completes.
		super.onDestroy();
		try{
			items.clear();
			category = null;
			adapter = null;
			categories = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu holding the refresh action is inflated only when FAV_TYPE is 1.
		if(Constant.FAV_TYPE == 1){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.fmenu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The refresh action sends the product images by email; it does not reload the list.
		case R.id.action_refresh:
			refreshCalled();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * When login is required for orders and the user is not logged in, LoginActivity starts with
	 * request code 100. Otherwise Order2Popup starts with request code 101. Either way the product
	 * travels as the "item" extra.
	 */
	public void placeOrder(ProductItem item) {
		Log.d("CatDetails","placeOrder "+item);
		Log.d("CatDetails","placeOrder isLogin "+Wellenix.getInstance().getPrefs().getIsLogin());
			if(Constant.ENABLE_LOGIN_FOR_ORDER){
		        if (!Wellenix.getInstance().getPrefs().getIsLogin()) {
					Intent i = new Intent(this, LoginActivity.class);
					i.putExtra("item", item);
					startActivityForResult(i,100);
		        } else {
		        	Log.d("FCatDetails", "placeOrder calling OrderPopup ");
		        	Intent i = new Intent(this, Order2Popup.class);
					i.putExtra("item", item);
					startActivityForResult(i,101);
		        }
			}else{
					Log.d("FCatDetails", "placeOrder calling OrderPopup ");
				Intent i = new Intent(this, Order2Popup.class);
				i.putExtra("item", item);
				startActivityForResult(i,101);
			}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// A pending error dialog finishes the activity once it is no longer visible.
		if(isDialogDisplayed){
			okClicked();
		}
	}
	
	/**
	 * Fetches the category's products on a worker thread, stores them, then rebuilds the list from
	 * storage on the UI thread.
	 */
	class RetrieveProducts extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, but Back finishes the activity; this does not cancel
			// the task itself.
			dialog = new ProgressDialog(FCategoryDetailsActivity.this);
	        dialog.setMessage("Loading...");
	        dialog.setCancelable(false);
	        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                   FCategoryDetailsActivity.this.finish();
	                    return true;
	                }
	                return false;
	            }
	        });
	        dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
		      List<ContentValues> data = new ArrayList<ContentValues>();
		      try {
		        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
		            SoapEnvelope.VER11);
		        // The envelope is set for .NET-style encoding and given explicit XSD and
		        // SOAP-encoding namespaces before any call.
		        envelope.dotNet = true;
		        envelope.xsd = "http://www.w3.org/2001/XMLSchema";
		        envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
				String sessionId ;
				long latLogin = Wellenix.getInstance().getLastLogin();
				// log in again once the stored session is older than the allowed age
				if(Wellenix.getInstance().compareTime(latLogin, System.currentTimeMillis()) > Constant.SESSION_EXPIRY){
					// The login reply string is the new session id; it is saved along with the
					// current time, which restarts the session age.
					SoapObject request_login = new SoapObject("urn:Magento", "login");
					request_login.addProperty("username", Constant.username);
					request_login.addProperty("apiKey", Constant.apikey);
					request_login.addProperty("Content-Type", "application/xml");
					Log.d("RetrieveMainCategoryTask","request " + request_login.getName());
					envelope.setOutputSoapObject(request_login);
					HttpTransportSE androidHttpTransport_login = new HttpTransportSE(Constant.URL);
					androidHttpTransport_login.debug = true;
					androidHttpTransport_login.call("", envelope);
					Object result = envelope.getResponse();
					Log.d("RetrieveMainCategoryTask","result received");
					Log.d("RetrieveMainCategoryTask -- sessionId", "result id received");
					sessionId = result.toString();
					Wellenix.getInstance().setSessionId(sessionId);
					Wellenix.getInstance().setLastLogin(System.currentTimeMillis());
				}else{
					sessionId = Wellenix.getInstance().getSessionId();
				}
		        // The request always carries the session and the customer group id; categoryId is
		        // added only when a category is set.
		        SoapObject request = new SoapObject("urn:Magento",
		            "catalogCategoryAssignedProducts");
		        Log.d("RetrieveProductTask","result request " + request);
		        request.addProperty("sessionId", sessionId);
		        if (category != null) {
		          request.addProperty("categoryId", category.productId);
		        }
				request.addProperty("customergroupId", Wellenix.getInstance().getPrefs().getGroupID());
				Log.d("RetrieveMainCategoryTask ","customergroupId -- " + Wellenix.getInstance().getPrefs().getGroupID());
		        envelope.setOutputSoapObject(request);
		        HttpTransportSE androidHttpTransport = new HttpTransportSE(Constant.URL);
		        androidHttpTransport.debug = true;
		        androidHttpTransport.call("", envelope);
		        SoapObject response = (SoapObject) envelope.getResponse();
		        Log.e("JORDAN -- ProductTask -- ",response.toString());
		        // The parser returns a Hashtable keyed by string, so products come out of the
		        // enumeration in no defined order.
		        Hashtable<String, ProductItem> list = Parser.parseProducts(response);
		        Log.d("RetrieveProductTask", "ProductItem size " + list.size());
		        if (list.isEmpty() == false) {
		          Enumeration<ProductItem> en = list.elements();
		          while (en.hasMoreElements()) {
		            ProductItem product = en.nextElement();
		            ContentValues values = new ContentValues();
		            Log.d("RetrieveProductTask", "ProductItem " + product);
		            // Each product row is stamped with the category id, which is the key
		            // onPostExecute reads by, and with the current time.
		            if (product != null) {
						values.put(ProductItem.KEY_PRODUCT_ID, product.productId);
						values.put(ProductItem.KEY_TYPE, product.type);
						values.put(ProductItem.KEY_SKU, product.sku);
						values.put(ProductItem.KEY_POSITION, product.position);
						if (category != null) {
							values.put(ProductItem.KEY_CATID, category.productId);
						}
						values.put(ProductItem.KEY_QTY, product.qty);
						Log.d("RetrieveProductTask", "ProductItem product.qty " + product.qty);
						values.put(ProductItem.KEY_NAME, product.name);
						values.put(ProductItem.KEY_DESCRIPTION, product.description);
						values.put(ProductItem.KEY_SHORTDESCRIPTION, product.shortDescription);
						values.put(ProductItem.KEY_PRICE, product.price);
						values.put(ProductItem.KEY_IMAGE, product.imageId);
						values.put(ProductItem.KEY_TIME, System.currentTimeMillis());
                    
		            }
		            data.add(values);
					// This update changes only rows that already hold this product id; it inserts
					// nothing new.
					getContentResolver().update(Constant.PRODUCT_CONTENT_URI,
							values,
							ProductItem.KEY_PRODUCT_ID + "=?",
							new String[] { product.productId });
		          }
		          // Once all products are written, the category's time is reset to now, so the
		          // next visit within CAT_EXPIRY uses the passed list.
		          ContentValues vals = new ContentValues();
		          vals.put(ProductItem.KEY_TIME, System.currentTimeMillis());
		          if (category != null) {
		        	  getContentResolver().update(Constant.CATEGORY_CONTENT_URI, vals, CategoryItem.KEY_CATEGORY_ID+" =?", new String[]{category.productId});
				  }
		        } else {
		          // An empty reply shows the no-data dialog, but onPostExecute still runs and
		          // lists whatever rows are stored.
		          showError(R.string.no_data);
		        }
		      } catch (SoapFault f) {
		        f.printStackTrace();
		        showError(R.string.error_in_server);
		        return null;
		      } catch (Exception e) {
		        e.printStackTrace();
		        showError(R.string.unknown_error);
		        return null;
		      }
		      try {
		        // Parser keeps its results in a static list; it is cleared and dropped here, and
		        // the empty catch covers the case where it is already null.
		        Parser.productList.clear();
		        Parser.productList = null;
		      } catch (Exception e) {
		      }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Reads category.productId; if category is null, the outer catch absorbs the
				// failure and the list stays as it was.
				CursorLoader loader = new CursorLoader(FCategoryDetailsActivity.this, Constant.PRODUCT_CONTENT_URI, null, ProductItem.KEY_CATID+"=?", new String[]{category.productId}, null);
				// A fresh list is built, so a new adapter is needed further down; the old one
				// still holds the old list.
				items = new ArrayList<ProductItem>();
				Cursor cc = loader.loadInBackground();
				if(cc != null && cc.getCount() > 0){
					while(cc.moveToNext()){
						ProductItem item = new ProductItem();
		            	   item.createdAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_CREATED_AT));
		            	   item.description = cc.getString(cc.getColumnIndex(ProductItem.KEY_DESCRIPTION));
		            	   item.shortDescription = cc.getString(cc.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
		            	   item.imageId = cc.getString(cc.getColumnIndex(ProductItem.KEY_IMAGE));
		            	   item.name = cc.getString(cc.getColumnIndex(ProductItem.KEY_NAME));
		            	   item.qty = cc.getInt(cc.getColumnIndex(ProductItem.KEY_QTY));
		            	   // A price that cannot be read becomes 0, and getView then leaves the
		            	   // price blank.
		            	   try{
		            		   item.price = cc.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
		            	   }catch(Exception e){
		            		   item.price = 0; 
		            		   e.printStackTrace();
		            	   }
		            	   item.productId = cc.getString(cc.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
		            	   item.updatedAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_UPDATED_AT));
		            	   item.type = cc.getString(cc.getColumnIndex(ProductItem.KEY_TYPE));
		            	   item.isFav = cc.getString(cc.getColumnIndex(ProductItem.KEY_ISFAV));
		            	   item.ins_time = cc.getString(cc.getColumnIndex(ProductItem.KEY_TIME));
		            	   // The category name comes from the current category, not from the
		            	   // stored row.
		            	   item.catName = category.name;
		            	   item.catId = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
		            	   item.user = cc.getString(cc.getColumnIndex(ProductItem.KEY_USER));
		            	   item.email = cc.getString(cc.getColumnIndex(ProductItem.KEY_EMAIL));
		            	   Log.e("CAT NAME -- ", item.catName);
		            	   items.add(item);
					}
				}
				if (cc != null) {
					cc.close();
				}
				// Unlike onCreate, the count is always written here, including "0".
				txtCount.setText(items.size()+"");
				adapter = new CustomArrayAdapter(FCategoryDetailsActivity.this, items);
				if(Constant.CONTAINER == 0){
					listView.setAdapter(adapter);
				}else{
					gridView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Constructing an adapter also replaces the activity's shared image loader.
	 */
	class CustomArrayAdapter extends ArrayAdapter<ProductItem>  {
		private LayoutInflater mInflater;
		public CustomArrayAdapter(Context context, ArrayList<ProductItem> data) {
			super(context,R.layout.det_item, data);
			mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loader = new ImageLoader(FCategoryDetailsActivity.this, this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProductItem itm = this.getItem(position);
			View view;
			if(Constant.CONTAINER == 0){
				view = mInflater.inflate(R.layout.list_item_forlist, parent,false);
			}else{
				view = mInflater.inflate(R.layout.det_item, parent,false);
			}
			Holder holder = new Holder();
			holder.txtName = (TextView) view.findViewById(R.id.text1);
			holder.txtDesc = (TextView) view.findViewById(R.id.text2);
			holder.txtStock =(TextView) view.findViewById(R.id.stock);
			holder.txtPrice =(TextView) view.findViewById(R.id.price);
			holder.img = (ImageView)view.findViewById(R.id.img);
			// The Holder sits in the view's tag only while the row is filled; at the end the tag
			// is replaced by the item.
			view.setTag(holder);
			if(Constant.CONTAINER == 0){
				// List rows have an order button, hidden with GONE. Its tag is the holder, so its
				// click handler can find the row position.
				holder.orderButton = (Button) view.findViewById(R.id.btnOrder);
				holder.orderButton.setTag(holder);
				holder.orderButton.setVisibility(View.GONE);
			}
			Holder holder1 = (Holder) view.getTag();
			holder1.pos = position;
			holder1.txtName.setText(itm.name);
			
			// The price is shown only when positive, with two decimals after the currency symbol;
			// for example, 12.5 shows as the symbol followed by "12.50".
			if(itm.price > 0){
				if(holder1.txtPrice != null){
				holder1.txtPrice.setText(Constant.CURRENCY_SYMBOL+String.format("%.2f", itm.price));
				}
			}
			
			Log.d("FCatDetails", " FCatDetails itm.name "+itm.name);
			Log.d("FCatDetails", " FCatDetails itm.qty "+itm.qty);
			Log.d("FCatDetails", " FCatDetails itm.price "+itm.price);
			
				holder1.txtDesc.setText(itm.shortDescription);
				
			
			// Images are requested only for items that have an image id.
			if(itm.imageId != null){
				loader.DisplayImage(itm.imageId, holder1.img);
			}
			if(holder1.orderButton != null){
				Log.d("CatDeatails", "order holder.orderButton "+holder1.orderButton);
				Log.d("CatDeatails", "order holder.orderButton.isShown "+holder1.orderButton.isShown());
				Log.d("CatDeatails", "order button isShown ");
				holder1.orderButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.d("CatDeatails", "order button onClick called ");
						// The button's tag is the holder set above, and holder.pos selects the
						// item from this adapter.
						Holder holder = (Holder) v.getTag();
						ProductItem itm = getItem(holder.pos);
						Log.d("CatDeatails", "order button onClick item "+itm);
						if (itm != null) {
							Log.d("CatDeatails", "order button onClick item name "+itm.name);
							placeOrder(itm);
						}
					}
				});
			}
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// At click time the row's tag is the item, set at the end of getView.
					ProductItem itm = (ProductItem) v.getTag();
					Intent i = new Intent(FCategoryDetailsActivity.this,ProductDetailsActivityWithPager.class);
					i.putExtra("item", itm);
					// Only the customer name goes on to the details screen, not the email address.
					i.putExtra("name", customer);
					startActivity(i);
				}
			});
			// the row's tag is replaced by the item for the row click handler
			view.setTag(itm);
			return view;
		}

		/**
		 * Holds one row's views plus the row position that the order button's click handler reads.
		 */
		private class Holder {
			public TextView txtName;
			public TextView txtStock;
			public TextView txtDesc;
			public TextView txtPrice;
			public ImageView img;
			public Button orderButton;
			public int pos;
		}
	}

	/**
	 * Shows a toast and then builds the attachment list off the UI thread.
	 */
	public void refreshCalled() {
		Toast.makeText(this, "Sending Email", Toast.LENGTH_LONG).show();
		ImageCreator iCreator = new ImageCreator();
		iCreator.execute();
	}
	
	public void Email(String[] paths) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT , "Email with attachmetn");
        String shareMessage= "\n";
        sendIntent.putExtra(Intent.EXTRA_TEXT , shareMessage);
        // Each pass writes the same EXTRA_STREAM key, so the intent ends up with only the last
        // path; an empty array leaves no stream.
        for (int i = 0; i < paths.length; i++) {
            sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(paths[i])));
		}
        startActivity(Intent.createChooser(sendIntent, "Please select sharing medium"));
	}
	
	/**
	 * Turns the shown items' images into URIs in the background, then opens the email chooser with
	 * them.
	 */
	class ImageCreator extends AsyncTask<Void, Void, ArrayList<Uri>>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Same non-cancelable dialog as RetrieveProducts; Back finishes the activity.
			dialog = new ProgressDialog(FCategoryDetailsActivity.this);
	        dialog.setMessage("Loading...");
	        dialog.setCancelable(false);
	        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                   FCategoryDetailsActivity.this.finish();
	                    return true;
	                }
	                return false;
	            }
	        });
	        dialog.show();
		}
		
		@Override
		protected ArrayList<Uri> doInBackground(Void... params) {
			// One URI per item, in list order, taken from the loader the latest adapter created;
			// an empty list yields no attachments.
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (int i = 0; i < items.size(); i++) {
				uris.add(loader.getUri(items.get(i).imageId));
			}
			return uris;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Uri> result) {
			try{
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// The recipient is the "emailId" extra, which email replaces with the first item's
			// address when it is null.
			email(customerEmailId, result);
		}
	}
	
	public void email(String emailTo, ArrayList<Uri> filePaths) {
		// SEND_MULTIPLE is used so that the whole list of image URIs can go as attachments.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		// Without an emailId extra, the first item's address is used when the list has one.
		if(emailTo == null && items.size() > 0){
			emailTo = items.get(0).email;
		}
		// Recipient, subject and body are added only for a non-empty address; the attachments are
		// added in every case. The body opens "Dear " plus the customer name, which reads "null"
		// when the "name" extra was absent.
		if(emailTo != null && emailTo.length() > 0){
			String subject = getString(R.string.subject);
			StringBuffer body = new StringBuffer("Dear "); 
			body.append(customer+", "+"\n");
			body.append(getString(R.string.body));
			
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { emailTo });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filePaths);
		
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	/**
	 * Makes the SOAP call on the calling thread, so it must not run on the UI thread. It updates
	 * each returned product's stored details and stamps them with the current time.
	 */
	public void getProductInfo(String sessionId,
			String productId, String catId) {
		try {
			try {
			Log.e("JORDAN -- getProductInfo -- ",
					"session -- " + productId);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.xsd = "http://www.w3.org/2001/XMLSchema";
			envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
			SoapObject request = new SoapObject("urn:Magento",
					"catalogProductInfo");
			Log.d("getProductInfo","result request " + request);
			request.addProperty("sessionId", sessionId);
			request.addProperty("productId", productId);
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					Constant.URL);
			Log.d("getProductInfo","androidHttpTransport "
					+ androidHttpTransport);
			androidHttpTransport.debug = true;
			// Any failure from here on, including a reply that is not a SoapObject, is only logged
			// by the inner catch.
			androidHttpTransport.call("", envelope);
			SoapObject response = (SoapObject) envelope.getResponse();
			Log.d("getProductInfo","result response " + response.toString());
			Hashtable<String, ProductItem> list = Parser
					.parseProductsInfo(response);
			Log.d("onCreate", "ProductInfo List size " + list.size());
			Enumeration<ProductItem> en = list.elements();
			while (en.hasMoreElements()) {
				ProductItem product = en.nextElement();
				ContentValues val = new ContentValues();
				if(product != null){
				   val.put(ProductItem.KEY_NAME,
				   product.name);
				   val.put(ProductItem.KEY_CREATED_AT,
				   product.createdAt);
				   val.put(ProductItem.KEY_DESCRIPTION,
				   product.description);
				   val.put(ProductItem.KEY_SHORTDESCRIPTION,
				   product.shortDescription);
				   val.put(ProductItem.KEY_PRICE,
				   product.price);
				   val.put(ProductItem.KEY_UPDATED_AT,
				   product.updatedAt);
				   val.put(ProductItem.KEY_IMAGE,
				   product.imageId);
				   val.put(ProductItem.KEY_QTY,
				   product.qty);
					val.put(ProductItem.KEY_TIME,
							System.currentTimeMillis());
				}
				getContentResolver().update(
						Constant.PRODUCT_CONTENT_URI,
						val,
						ProductItem.KEY_PRODUCT_ID + "=?",
						new String[] { product.productId });			}
		} catch (Exception e) {
			Log.d("44XXXXXXXXXXXXXXXXXXXXXX","" + e);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	}
	
	/**
	 * Callback for both error dialogs' OK button.
	 */
	public void okClicked() {
		finish();
	}

	/**
	 * Error dialog as a fragment. Its title id is kept in the arguments, and the listener is kept
	 * in a field set by newInstance.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {
		DialogClickListener listener;

		public static MyAlertDialogFragment newInstance(int title, DialogClickListener listener) {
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
			// Setting the shared flag makes onStop finish the activity while this dialog is up.
			isDialogDisplayed = true;
			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									listener.okClicked();
								}
							}).create();
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Back or an outside touch cancels the dialog and clears the flag; OK leaves it set
			// and calls the listener.
			isDialogDisplayed = false;
		}
	}
	
	/**
	 * May be called from any thread. The flag stays true until OK, which finishes the activity
	 * first, or until Back cancels the dialog.
	 */
	public void showError(final int messageId) {
		try{
			// Posted to the UI thread because RetrieveProducts calls this from doInBackground.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Set before the dialog shows, so stopping the activity while it is up
					// finishes the activity.
					isDialogDisplayed = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(FCategoryDetailsActivity.this);
					builder.setTitle(getResources().getString(messageId));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							okClicked();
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
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
