/*
 * Runs a product search in the background and hands the results to CategoryDetailsActivity.
 * RetrieveSearchTask first logs in with a SOAP login call and stores the returned session id. It
 * then sends a product search for the current intent's "query" extra. Each parsed product is
 * copied into the shared items list and written to the product content provider, and its
 * associated options and additional attributes are deleted and rewritten. When there are no
 * results or an error occurs, showMyDialog shows a message whose OK button opens the home screen
 * chosen by Constant.HOME_SCREEN.
 */
package in.wellenix.sellqwik.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.wellenix.sellqwik.DTO.AssociatedItem;
import in.wellenix.sellqwik.DTO.AttrItem;
import in.wellenix.sellqwik.DTO.PriceItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Praser.Parser;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SearchResultsActivity extends BaseActivity implements DialogClickListener{
	TextView txtquery;
	String TAG = SearchResultsActivity.class.getName();
	/**
	 * Created by the task's onPreExecute and dismissed before the results screen opens when
	 * products are found.
	 */
	ProgressDialog dialog;
	/**
	 * Rebuilt for each search with copies of the parsed products, and passed whole to the results
	 * screen as the "products" extra.
	 */
	ArrayList<ProductItem> items;
	ArrayList<PriceItem> priceItems;
	ProductItem category;
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.search_activity);
	        getSupportActionBar().hide();
	        // The search starts as soon as the screen is created, with no user action on this
	        // screen.
	        handleIntent(getIntent());
	    }
	 @Override
	 protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Needed because handleIntent and the task read getIntent() rather than the passed intent.
	    // Without it, a second search would repeat the first query.
	    setIntent(intent);
	    handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String query = getIntent().getStringExtra("query");
		Log.d("SearchResultActivity", "SearchResultActivity handle query"+query);
		showResults(query);
	}
	
	private void showResults(String query) {
		// A fresh task is made on each call because an AsyncTask can run only once. The task reads
		// the query from the current intent itself.
		RetrieveSearchTask retrieveProductTask = new RetrieveSearchTask();
		retrieveProductTask.execute();
		
	}

	@Override
	public void okClicked() {
		
	}
	
	/**
	 * Called from doInBackground, so the dialog is built inside runOnUiThread. The id must be a
	 * string resource, such as R.string.no_data, because it is resolved with getString.
	 */
	public void showMyDialog(final int id){
		
		
		
		try{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Back while loading has finished the screen, so no dialog is shown on it.
					if (isFinishing()) {
						return;
					}
					// Set while the message dialog is up and cleared when OK or Back closes it.
					isDialogDisplayed = true;
					
					
					AlertDialog.Builder alert;
					// Wrapping the activity in Theme_Dialog gives the builder dialog styling,
					// whatever the activity's own theme is.
					alert = new AlertDialog.Builder(new ContextThemeWrapper(SearchResultsActivity.this,android.R.style.Theme_Dialog));
					LinearLayout myLayout = new LinearLayout(SearchResultsActivity.this);
					myLayout.setOrientation(LinearLayout.VERTICAL);
					myLayout.setMinimumHeight(30);
					myLayout.setMinimumWidth(100);
						
					TextView t1 = new TextView(SearchResultsActivity.this);
					t1.setText(SearchResultsActivity.this.getResources().getString(id));
					t1.setTextSize(20);
					t1.setTextColor(getResources().getColor(R.color.actionbar_text));
			
					t1.setPadding(5,5,5,5);
					myLayout.addView(t1);
					
					alert.setView(myLayout);
					alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	isDialogDisplayed = false;
					        Intent i;
							 // HOME_SCREEN chooses the home screen: 0 opens HomeActivityList, 1
							 // opens HomeActivity, and any other value opens HomeActivityCircle.
							 // For example, 2 opens HomeActivityCircle.
							 if(Constant.HOME_SCREEN == 0){
								 i = new Intent(SearchResultsActivity.this, HomeActivityList.class);
								}
								else  if(Constant.HOME_SCREEN == 1){
									i = new Intent(SearchResultsActivity.this, HomeActivity.class);
								}else{
									i = new Intent(SearchResultsActivity.this, HomeActivityCircle.class);
								}
							 startActivity(i);
							 // Finishing takes this results-less screen off the back stack, so
							 // Back from the home screen does not return here.
							 finish();
					    }
					});
					// Cancelling only clears the flag, so the user stays on this search screen.
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							isDialogDisplayed = false;
						}
					});
					
					AlertDialog alertDialog = alert.show();
					alertDialog.show();
				}
			});
			
			
		}catch(Exception e){
			Log.d(TAG,"products Exception"+e.getMessage());
		}
	}
	class ResponseData{
		public String sessionId;
		
	}
	 /**
	  * Takes no parameters and returns nothing useful. All of its work, including opening the next
	  * screen, is done in doInBackground.
	  */
	 class  RetrieveSearchTask extends AsyncTask<String, String, String> {
		 /**
		  * Read from the activity's current intent when the task object is created; onNewIntent
		  * makes a new search's intent the current one first.
		  */
		 String query = getIntent().getStringExtra("query");
		 @Override
		 protected void onPreExecute() {
			  super.onPreExecute();
			  // Stored in the activity's field so that doInBackground can dismiss it later.
			  dialog = new ProgressDialog(SearchResultsActivity.this);
				dialog.setMessage("Loading...");
				dialog.setCancelable(true);
				// Back is consumed here, so instead of only cancelling the dialog it closes this
				// screen. The background task is not cancelled by this, and its message dialog is
				// then not shown.
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				    @Override
				    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				        if (keyCode == KeyEvent.KEYCODE_BACK) {
				            finish();
				            return true;
				        }
				        return false;
				    }
				});
				dialog.show();
		 }
		 @Override
		 protected String doInBackground(String... uri) {
			 
			 List<ContentValues> data= new ArrayList<ContentValues>();
			 try {
				 Log.d(TAG, "RetrieveSearchTask doinBackground---------");
			  // One envelope serves both calls. After the login reply is read, setOutputSoapObject
			  // swaps in the search request, so the login response must be read before that swap.
			  SoapSerializationEnvelope env  = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
			  env.dotNet = true; 
			  env.xsd = "http://www.w3.org/2001/XMLSchema"; 
			  env.enc = "http://schemas.xmlsoap.org/soap/encoding/"; 
			  // The login request carries the user name and API key from Constant, and its reply
			  // is the session id used below.
			  SoapObject request = new SoapObject("urn:Magento","login"); 
			  
			    
			    request.addProperty("username", Constant.username);
			    request.addProperty("apiKey", Constant.apikey);
			   
			    
			    // addProperty puts this into the SOAP body as a parameter; it does not set an HTTP
			    // header.
			    request.addProperty("Content-Type","application/xml");
			    Log.d(TAG, "RetrieveSearchTask request "+request.getName());
			    env.setOutputSoapObject(request); 

			    HttpTransportSE androidHttpTransport= new HttpTransportSE(Constant.URL);

			    androidHttpTransport.debug = true; 
			    
			    // A failed login call is only logged; reading the response below then fails
			    try {
			   // The SOAP action is empty, so the request object alone selects the operation.
			   androidHttpTransport.call("", env);
			    }
			  catch (Exception e) {
			         Log.e(TAG + " RetrieveSearchTask : ", e.toString());
			         e.printStackTrace();
			  }
			  
			    // If the login call threw an exception, this line or result.toString() fails, and
			    // the outer catch shows the unknown-error dialog.
			    Object result=env.getResponse(); 
			    
			   
			    
			    Log.d(TAG, "RetrieveSearchTask result received");
			    String sessionId = result.toString();
			    // The session id and the login time in milliseconds are kept on the Wellenix
			    // singleton.
			    Wellenix.getInstance().setSessionId(sessionId);
			    Wellenix.getInstance().setLastLogin(System.currentTimeMillis());
			    
			    // The search request carries the new session, the query text and the customer
			    // group id from the saved preferences. It is sent through a fresh transport.
			    SoapObject request1 = new SoapObject("urn:Magento","catalogCategoryAssignedProducts"); 
			    request1.addProperty("sessionId",sessionId);
			    request1.addProperty("searchText",query);
			    request1.addProperty("customergroupId", Wellenix.getInstance().getPrefs().getGroupID());
			    Log.d(TAG, "RetrieveSearchTask query "+query);
			    Log.d(TAG, "RetrieveSearchTask catalogProductList request "+request1.getName());
			    env.setOutputSoapObject(request1); 

			    HttpTransportSE androidHttpTransport1= new HttpTransportSE(Constant.URL);
			    androidHttpTransport1.debug = true; 
			    androidHttpTransport1.call("", env);
			    // A reply that is not a SoapObject throws a ClassCastException here, which ends in
			    // the unknown-error dialog.
			    SoapObject response  =  (SoapObject)env.getResponse();
			    
			    
			    
			    Log.d(TAG, "RetrieveSearchTask response1 -- "+env.getResponse());
				   Log.d(TAG, "RetrieveSearchTask response2 -- "+response);
				   if(response != null){
				   
				   Log.d(TAG, "RetrieveSearchTask response3 -- "+response.toString());
				   
				   Log.e("MORGAN -- ProductTask -- ", response.toString());
				   
					  
				   // Enumerating the returned Hashtable gives no fixed order, so the results list
				   // may not follow the server's order.
				   Hashtable<String,ProductItem> products = Parser.parseProducts(response);
				   Log.d(TAG, "RetrieveSearchTask ProductItem size "+products.size());
				   // A missing or empty table leads to the no-search-result message.
				   if(products != null && products.size() != 0){
				   if(!products.isEmpty()){
					   Enumeration<ProductItem> en = products.elements();
					   
					   items = new ArrayList<ProductItem>();
					   while(en.hasMoreElements()){
						  ProductItem product =   en.nextElement();
						  // Only the fields assigned below are carried into the results list. The
						  // parsed product itself is still used afterwards for its id and option
						  // lists.
						  ProductItem item  = new ProductItem();
						  ContentValues values = new ContentValues();
						  Log.d(TAG, "RetrieveSearchTask ProductItem products "+product);
						  Log.d(TAG, "RetrieveSearchTask ProductItem products item "+item);
						  
//						  CATNAME
						  	item.catName = product.catName;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.catName "+item.catName);
//							NAME
							item.name = product.name;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.name "+item.name);
//							SKU
							item.sku = product.sku;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.sku "+item.sku);
//							CAT_NAME
							item.catName = product.catName;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.catName "+item.catName);
							
//							PROD_ID
							item.productId = product.productId;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.productId "+item.productId);
//							price
							item.price = product.price;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.price "+item.price);
//							qty
							item.qty = product.qty;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.qty "+item.qty);
//							short description
							item.shortDescription = product.shortDescription;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.shortDescription "+item.shortDescription);
//							description
							item.description = product.description;
//							imageid
							item.imageId = product.imageId;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.imageId "+item.imageId);
//							catid
							item.catId = product.catId;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.catId "+item.catId);
//							position
							item.position = product.position;
							item.type = product.type;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.position "+item.position);
							item.videourl = product.videourl;
							Log.d(TAG, "RetrieveSearchTask ProductItem items item.position "+item.videourl);
							
							items.add(item);
							
							
							
							// The content values mirror the copied fields, but leave out the
							// category id. That id is added only when a row is inserted.
							if(item!=null) {
								
								values.put(ProductItem.KEY_PRODUCT_ID, item.productId);
								values.put(ProductItem.KEY_TYPE, item.type);
								values.put(ProductItem.KEY_SKU, item.sku);
								values.put(ProductItem.KEY_POSITION, item.position);
								values.put(ProductItem.KEY_NAME, item.name);
								values.put(ProductItem.KEY_DESCRIPTION, item.description);
								values.put(ProductItem.KEY_SHORTDESCRIPTION, item.shortDescription);
								values.put(ProductItem.KEY_PRICE, item.price);
								values.put(ProductItem.KEY_IMAGE, item.imageId);
								// Save time in milliseconds, refreshed on every update as well as
								// on insert.
								values.put(ProductItem.KEY_TIME, System.currentTimeMillis());
								values.put(ProductItem.KEY_QTY, item.qty);
								values.put(ProductItem.KEY_VIDEOURL, item.videourl);
								Log.d("RetrieveProductTask", "ProductItem product.videourl "+item.videourl);
								

							}
							data.add(values);
							// Options and attributes are replaced for every product that has them,
							// before the product row itself is written.
							if(product != null && product.associatedItemList != null){
								Log.d("RetrieveProductTask", "ProductItem product.associatedItemList "+product.associatedItemList);
								saveAssociatedProductOptions(product.productId,product.associatedItemList);

							}
							if(product != null && product.additionalAttributeList != null){
								
								saveAdditionalAttributes(product.productId,product.additionalAttributeList);

							}
							
							// Update the stored product if it already exists under this category, otherwise insert it
							Cursor c = getContentResolver().query(Constant.PRODUCT_CONTENT_URI, null,ProductItem.KEY_PRODUCT_ID+"=? AND "+ProductItem.KEY_CATID+"=?", new String[]{product.productId, item.catId}, null);
							Log.d(TAG, "Init search cursor count "+c.getCount());
							if(c != null && c.getCount() > 0){

								Log.d(TAG, "Init search updating ");


								// The update matches on product id alone, so every stored row for
								// this product, in any category, gets these values.
								getContentResolver().update(Constant.PRODUCT_CONTENT_URI, values,ProductItem.KEY_PRODUCT_ID+" =?" , new String[]{product.productId});

							}else{
								// The category id is added here so that a later search finds this
								// row through the id and category lookup above.
								values.put(ProductItem.KEY_CATID, item.catId);
								
								getContentResolver().insert(Constant.PRODUCT_CONTENT_URI, values);
								
								
							}
							c.close();
							// This second query only logs how many rows now hold this product id.
							c = getContentResolver().query(Constant.PRODUCT_CONTENT_URI, null,ProductItem.KEY_PRODUCT_ID+"=?", new String[]{product.productId}, null);
							Log.d(TAG, "Init search after update count "+c.getCount());
							c.close();
					   }
					   Log.d(TAG, "RetrieveSearchTask ProductItem items size "+items.size());
					   // Dismissed before navigating, so the progress dialog does not outlive this
					   // screen.
					   if(dialog != null && dialog.isShowing()) {	    	
					    	dialog.dismiss();    	
					    }
					   
					   Log.d(TAG, "RetrieveSearchTask ProductItem calling activity ");
					   // The ArrayList is passed as a Serializable extra, so every ProductItem in
					   // it must serialize for this to work. "isSearch" tells the details screen
					   // the list came from a search.
					   Intent i = new Intent(SearchResultsActivity.this,CategoryDetailsActivity.class);
					   i.putExtra("products", items);
					   i.putExtra("isSearch", true);
					   startActivity(i);
					   // Finishing keeps this loading screen out of the back stack, so Back from
					   // the results skips it.
					   finish();
				   }
				   else{
					 
					   showMyDialog(R.string.no_data);
				   }
				   }else{
					   showMyDialog(R.string.no_search_result_found);
				   }
				   try{
					    // Parser's shared product list is emptied and set to null after each
					    // search. Any exception here, including one from an already-null list, is
					    // only logged.
					    Parser.productList.clear();
					    Parser.productList = null;
			    	 } catch(Exception e) {
						Log.d(TAG, "products Exception-----"+e.getMessage());
					}
				}
				else{
					
					Log.d(TAG, "RetrieveSearchTask response2 -- "+response);
					showMyDialog(R.string.no_search_result_found);
				}
				   
		  }catch (Exception e) {
			  e.printStackTrace();
			  Log.d(TAG,"products Exception"+e.getMessage());
			  showMyDialog(R.string.unknown_error);
		  }
			
		  return null;
		 }
		 
		 @Override
		 protected void onPostExecute(String result) {
			    super.onPostExecute(result);
			}
	 }
	 /**
	  * Replaces the stored options of one configurable product. It deletes every row with this
	  * config product id, then inserts one row for each non-null item in list order. A null or
	  * empty list leaves the product with no options. A failed delete is ignored.
	  */
	 private void saveAssociatedProductOptions(String productId, ArrayList<AssociatedItem> list){
				

			    Log.d(TAG, "ProductItem saveAssociatedProductOptions  "+productId);
				try{
					getContentResolver().delete(Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI, AssociatedItem.KEY_CONFIG_PROD_ID+"=?", new String[]{productId});
			    } catch(Exception e) {}

				
				
				if(productId != null && list!= null && list.size() > 0){

				
				Log.d(TAG, "ProductItem saveAssociatedProduct`Options list.size()  "+list.size());
				for(int i=0;i<list.size();i++){
				AssociatedItem item  = list.get(i);
				if(item!=null) {
					ContentValues values = new ContentValues();
					// Null fields are simply left out of the row instead of being stored as empty
					// values.
					if(productId != null){
						values.put(AssociatedItem.KEY_CONFIG_PROD_ID,  productId);
					}
					if(item.getAssociatedProductid() != null){
						values.put(AssociatedItem.KEY_ASSOCIATED_PROD_ID, item.getAssociatedProductid());
					}
					Log.d(TAG, "ProductItem saveAssociatedProductOptions  infoTask insert assoId  "+ item.getAssociatedProductid());
					if(item.getAttr_id() != null){
						values.put(AssociatedItem.KEY_ATTRIBUTE_ID, item.getAttr_id());
					}
						
//# Attr_code
					if(item.getAttr_code() != null){
						values.put(AssociatedItem.KEY_ATTRIBUTE_CODE, item.getAttr_code());
					}
					Log.d(TAG, "ProductItem saveAssociatedProductOptions  infoTask insert attr getAttr_code "+item.getAttr_code());
//# Attr_value
					if(item.getAttr_value() != null){
						values.put(AssociatedItem.KEY_ATTRIBUTE_VALUE, item.getAttr_value());
					}
//# Attr_code_label
					if(item.getAttr_code_label() != null){
						values.put(AssociatedItem.KEY_ATTRIBUTE_CODE_LABEL, item.getAttr_code_label());
					}
					
					Log.d(TAG, "ProductItem saveAssociatedProductOptions  infoTask insert attr code_label "+item.getAttr_code_label());
//# Attr_value_label
					if(item.getAttr_value_label() != null){
						values.put(AssociatedItem.KEY_ATTRIBUTE_VALUE_LABEL, item.getAttr_value_label());
					}
					
					Log.d(TAG, "ProductItem saveAssociatedProductOptions  infoTask insert attr value_label "+item.getAttr_value_label());
//Price
					if(item.getPrice() != null){
						values.put(AssociatedItem.KEY_PRICE, item.getPrice());
					}
//Qty
					if(item.getQty() != null){
						values.put(AssociatedItem.KEY_QTY, item.getQty());
					}
					
					Log.d(TAG, "ProductItem ScreenSlideFragment populateData option saving "+ item.getAttr_value_label());
					// Records the item's position in the list, e.g. the third item gets index 2,
					// so the options can be read back in their original order.
					values.put(AssociatedItem.KEY_INDEX, i);
					Log.d(TAG, "ProductItem ScreenSlideFragment populateData option index "+ i);
					try{
						// A failed insert skips only this option and is logged; the remaining
						// options are still saved.
						getContentResolver().insert(Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI, values);
				    }catch(Exception e){
				    	Log.d(TAG, "ProductItem saveAssociatedProductOptions infoTask exception "+ e.getMessage());
				    }
					

				}
				
			}
	}
	 }
	 
	 /**
	  * Replaces a product's extra attributes. It deletes all rows for the product id, then inserts
	  * a code/value row for each non-null item, leaving out null fields. Unlike the options, no
	  * index is stored, and insert failures are logged and skipped.
	  */
	 private void saveAdditionalAttributes(String productId, ArrayList<AttrItem> additionalAttributeList) {

			Log.d(TAG, "saveAdditionalAttributes inside   ");
			try{
				getContentResolver().delete(Constant.PRODUCT_ADDITIONAL_ATTRIBUTES_CONTENT_URI, AttrItem.KEY_PRODUCT_ID+"=?", new String[]{productId});
		    } catch(Exception e) {}
			if(additionalAttributeList != null){
			 for(int j=0; j<additionalAttributeList.size(); j++){

				AttrItem attrItem  = additionalAttributeList.get(j);
				if(attrItem!=null){
					ContentValues cv_additional = new ContentValues();
					if(productId != null){
					cv_additional.put(AttrItem.KEY_PRODUCT_ID, productId);
					}
					if(attrItem.getAttr_code() !=null){
						cv_additional.put(AttrItem.KEY_ATTRIBUTE_CODE, attrItem.getAttr_code());
					}
					if(attrItem.getAttr_value() !=null){
						cv_additional.put(AttrItem.KEY_ATTRIBUTE_VALUE, attrItem.getAttr_value());
					}
				    Log.d(TAG, "saveAdditionalAttributes saving attrItem.getAttr_code   "+ attrItem.getAttr_code());
				    Log.d(TAG, "saveAdditionalAttributes saving attrItem.getAttr_value()  "+ attrItem.getAttr_value());
					try{
						getContentResolver().insert(Constant.PRODUCT_ADDITIONAL_ATTRIBUTES_CONTENT_URI, cv_additional);
				    }catch(Exception e){
				    	Log.d(TAG, "saveAdditionalAttributes infoTask exception "+ e);
				    }
				}
			}
			}
		}
}
