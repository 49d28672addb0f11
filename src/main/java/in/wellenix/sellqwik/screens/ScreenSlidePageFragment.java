/*
 * Shows one product as a pager page: image, name, price, stock, description, plus rows for the
 * stored extra attributes and associated options read from the content provider. The page can save
 * the product as a favourite, optionally tied to a customer. It can also refresh itself from the
 * catalog web service through RetrieveProductInfoTask, which writes the fresh product, options and
 * attributes to the provider, copies the fields into productItem and calls populateData again.
 * create sets productItem and listener directly, but only productItem is also kept in the
 * arguments, so a page rebuilt from saved state has no listener and no thumbnail url.
 */
package in.wellenix.sellqwik.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.dworks.libs.astickyheader.loader.ImageLoader;

import in.wellenix.sellqwik.DTO.AssociatedItem;
import in.wellenix.sellqwik.DTO.AttrItem;
import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.DTO.UserLoginDTO;
import in.wellenix.sellqwik.Praser.Parser;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * One page of the product pager. The order, share and video buttons call the pager activity
 * through android:onClick in the page layout; the favourite button is handled here.
 */
public class ScreenSlidePageFragment extends Fragment {

	String TAG = ScreenSlidePageFragment.class.getName();
	/**
	 * Shared by display, favourites and refresh; the refresh task overwrites its fields in place.
	 */
	public ProductItem productItem;
	/**
	 * Fallback image used when the product has no image id; it is not saved in the arguments.
	 */
	String thumnailUrl;
	/**
	 * May be null on a restored page, which is why showError checks it.
	 */
	DialogClickListener listener;
	View rootView;
	ImageLoader imageLoader;
	ProgressDialog progressDialog;

	public static ScreenSlidePageFragment create(Context context,
			ProductItem item, DialogClickListener listener) {
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		args.putSerializable("item", item);
		fragment.setArguments(args);
		// Setting the field directly means a refresh updates the caller's object in place; the
		// argument copy is used only when onCreate finds the field null.
		fragment.productItem = item;
		fragment.listener = listener;
		return fragment;
	}

	public void setThumnailUrl(String url) {
		thumnailUrl = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page rebuilt by the pager from saved state gets its product back from the arguments.
		if (productItem == null) {
			productItem = (ProductItem) getArguments().getSerializable("item");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_screen_slide_page,
				container, false);
		// populateData needs both rootView and imageLoader, so both are set before it runs.
		imageLoader = new ImageLoader(getActivity());
		populateData();
		return rootView;
	}

	public void populateData() {
		ImageView img = (ImageView) rootView.findViewById(R.id.img);
		String url = productItem.imageId;
		// A blank or missing image id falls back to thumnailUrl, which stays null if
		// setThumnailUrl was never called.
		if (url == null || url.trim().length() == 0) {
			url = thumnailUrl;
		}
		final String imageUrl = url;
		imageLoader.DisplayImage(imageUrl, img);
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The image opens the zoom screen only when zooming is enabled; otherwise the tap
				// does nothing.
				if (Constant.ZOOM_ENABLE) {
					Intent i = new Intent(getActivity(), TranparentActivity.class);
					i.putExtra("url", imageUrl);
					startActivity(i);
				}
			}
		});

		((TextView) rootView.findViewById(R.id.txt_name)).setText(productItem.name);

		TextView txtPrice = (TextView) rootView.findViewById(R.id.txt_price);
		// No space after the symbol here, and two decimals: 99.5 shows as symbol + "99.50".
		txtPrice.setText(Constant.CURRENCY_SYMBOL
				+ String.format("%.2f", productItem.price));

		TextView txtStock = (TextView) rootView.findViewById(R.id.txt_stock);
		if (Constant.ENABLE_STOCK_DISPLAY) {
			txtStock.setVisibility(View.VISIBLE);
			// Zero or a negative quantity shows out of stock in red; any positive quantity is
			// shown in green.
			if (productItem.qty <= 0) {
				txtStock.setTextColor(getResources().getColor(R.color.red_text_color));
				txtStock.setText(R.string.out_of_stock);
			} else {
				txtStock.setTextColor(getResources().getColor(R.color.green_text_color));
				txtStock.setText("Stock = " + productItem.qty);
			}
		} else {
			txtStock.setVisibility(View.GONE);
		}

		TextView txtDesc = (TextView) rootView.findViewById(R.id.txt_desc);
		// Description is rendered as HTML. A null description clears the text, so a refreshed page
		// does not keep the old one.
		if (productItem.description != null) {
			txtDesc.setText(Html.fromHtml(productItem.description));
		} else {
			txtDesc.setText("");
		}

		Button btnVideo = (Button) rootView.findViewById(R.id.btn_video);
		// The button shows only for a non-blank video url; its click is handled by the activity.
		if (productItem.videourl != null
				&& productItem.videourl.trim().length() > 0) {
			btnVideo.setVisibility(View.VISIBLE);
		} else {
			btnVideo.setVisibility(View.GONE);
		}

		Button btnFav = (Button) rootView.findViewById(R.id.btn_fav);
		btnFav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addToFavourites();
			}
		});

		LinearLayout attrLayout = (LinearLayout) rootView
				.findViewById(R.id.attr_layout);
		// Both lists are cleared first because populateData runs again on the same view after a
		// refresh.
		attrLayout.removeAllViews();
		// Rows reflect whatever saveAdditionalAttributes and saveAssociatedProductOptions last
		// stored for this product id.
		Cursor c = getActivity().getContentResolver().query(
				Constant.PRODUCT_ADDITIONAL_ATTRIBUTES_CONTENT_URI, null,
				AttrItem.KEY_PRODUCT_ID + "=?",
				new String[] { productItem.productId }, null);
		if (c != null) {
			while (c.moveToNext()) {
				addRow(attrLayout,
						c.getString(c.getColumnIndex(AttrItem.KEY_ATTRIBUTE_CODE)),
						c.getString(c.getColumnIndex(AttrItem.KEY_ATTRIBUTE_VALUE)));
			}
			c.close();
		}

		LinearLayout optionsLayout = (LinearLayout) rootView
				.findViewById(R.id.options_layout);
		optionsLayout.removeAllViews();
		// Sorted by KEY_INDEX, the list position saveAssociatedProductOptions gave each option, so
		// the server's order is kept.
		c = getActivity().getContentResolver().query(
				Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI, null,
				AssociatedItem.KEY_CONFIG_PROD_ID + "=?",
				new String[] { productItem.productId },
				AssociatedItem.KEY_INDEX + " ASC");
		if (c != null) {
			while (c.moveToNext()) {
				addRow(optionsLayout,
						c.getString(c.getColumnIndex(AssociatedItem.KEY_ATTRIBUTE_CODE_LABEL)),
						c.getString(c.getColumnIndex(AssociatedItem.KEY_ATTRIBUTE_VALUE_LABEL)));
			}
			c.close();
		}
	}

	private void addRow(LinearLayout layout, String label, String value) {
		TextView txt = new TextView(getActivity());
		txt.setText(label + " : " + value);
		layout.addView(txt);
	}

	/**
	 * With FAV_TYPE 1 the row belongs to the favourites' customer, asked for once and kept until
	 * the customer is cleared.
	 */
	public void addToFavourites() {
		// A saved customer whose person is null triggers the prompt; any other FAV_TYPE saves the
		// row with no customer.
		if (Constant.FAV_TYPE == 1) {
			UserLoginDTO user = Wellenix.getInstance().getPrefs().getFavUserDTO();
			if (user.getPerson() == null) {
				askCustomer();
			} else {
				insertFavourite(user.getPerson(), user.getEmail());
			}
		} else {
			insertFavourite(null, null);
		}
	}

	/**
	 * An empty name only shows a toast while the dialog closes, so nothing is saved and the user
	 * must tap favourite again. A valid name is stored as the favourites' customer before the
	 * insert, so later taps skip this prompt.
	 */
	private void askCustomer() {
		LinearLayout myLayout = new LinearLayout(getActivity());
		myLayout.setOrientation(LinearLayout.VERTICAL);
		final EditText edtName = new EditText(getActivity());
		edtName.setHint("Name");
		final EditText edtEmail = new EditText(getActivity());
		edtEmail.setHint("Email");
		myLayout.addView(edtName);
		myLayout.addView(edtEmail);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Customer");
		builder.setView(myLayout);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String name = edtName.getText().toString().trim();
						String email = edtEmail.getText().toString().trim();
						if (name.length() == 0) {
							Toast.makeText(getActivity(), "Enter customer name",
									Toast.LENGTH_LONG).show();
							return;
						}
						UserLoginDTO user = new UserLoginDTO();
						user.setPerson(name);
						user.setEmail(email);
						Wellenix.getInstance().getPrefs().setFUserLoginDTO(user);
						insertFavourite(name, email);
					}
				});
		builder.show();
	}

	/**
	 * Looks for an existing row with the same product in the favourites category, also matching
	 * the customer when one is given. It inserts only when none exists.
	 */
	private void insertFavourite(String user, String email) {
		Cursor c;
		if (user != null) {
			c = getActivity().getContentResolver().query(
					Constant.FAVPRODUCT_CONTENT_URI, null,
					ProductItem.KEY_CATID + "=? AND " + ProductItem.KEY_PRODUCT_ID
							+ "=? AND " + ProductItem.KEY_USER + "=?",
					new String[] { CategoryItem.KEY_FAV, productItem.productId, user },
					null);
		} else {
			// Without a customer the check ignores KEY_USER, so a product already favoured for any
			// customer counts as present.
			c = getActivity().getContentResolver().query(
					Constant.FAVPRODUCT_CONTENT_URI, null,
					ProductItem.KEY_CATID + "=? AND " + ProductItem.KEY_PRODUCT_ID + "=?",
					new String[] { CategoryItem.KEY_FAV, productItem.productId },
					null);
		}
		if (c != null && c.getCount() > 0) {
			c.close();
			Toast.makeText(getActivity(), "Product already in favourites",
					Toast.LENGTH_LONG).show();
			return;
		}
		if (c != null) {
			c.close();
		}

		// The row copies the product fields plus the favourite flag, the category, the time of
		// adding and the customer name and email, which are null in the no-customer case.
		ContentValues values = new ContentValues();
		values.put(ProductItem.KEY_PRODUCT_ID, productItem.productId);
		values.put(ProductItem.KEY_NAME, productItem.name);
		values.put(ProductItem.KEY_TYPE, productItem.type);
		values.put(ProductItem.KEY_SKU, productItem.sku);
		values.put(ProductItem.KEY_DESCRIPTION, productItem.description);
		values.put(ProductItem.KEY_SHORTDESCRIPTION, productItem.shortDescription);
		values.put(ProductItem.KEY_PRICE, productItem.price);
		values.put(ProductItem.KEY_QTY, productItem.qty);
		values.put(ProductItem.KEY_IMAGE, productItem.imageId);
		values.put(ProductItem.KEY_VIDEOURL, productItem.videourl);
		values.put(ProductItem.KEY_CREATED_AT, productItem.createdAt);
		values.put(ProductItem.KEY_UPDATED_AT, productItem.updatedAt);
		values.put(ProductItem.KEY_ISFAV, "1");
		values.put(ProductItem.KEY_TIME, System.currentTimeMillis());
		values.put(ProductItem.KEY_CATID, CategoryItem.KEY_FAV);
		values.put(ProductItem.KEY_USER, user);
		values.put(ProductItem.KEY_EMAIL, email);
		getActivity().getContentResolver().insert(Constant.FAVPRODUCT_CONTENT_URI, values);

		// Counts are refreshed and the options menu rebuilt after the insert.
		Wellenix.getInstance().updateCounts();
		getActivity().supportInvalidateOptionsMenu();
		Toast.makeText(getActivity(), "Product added to favourites",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Starts a refresh of this page; without a connection it shows the error dialog instead.
	 */
	public void refreshCalled() {
		if (Wellenix.getInstance().isConnectingToInternet()) {
			RetrieveProductInfoTask task = new RetrieveProductInfoTask();
			task.execute();
		} else {
			showError(R.string.no_internet);
		}
	}

	/**
	 * Called from onPostExecute; the reference is cleared only when the dialog was still showing.
	 */
	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * OK hands over to the pager's okClicked, as the other screens' error dialogs do.
	 */
	public void showError(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(messageId));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (listener != null) {
							listener.okClicked();
						}
					}
				});
		builder.show();
	}

	/**
	 * Fetches catalogProductInfo for this page's product, updates its product row, options and
	 * attributes, then redraws the page. Returns null on success and the message id on failure.
	 */
	class RetrieveProductInfoTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the page cannot be used while the task writes to the provider and
			// to productItem.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				SoapSerializationEnvelope env = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// The same envelope and transport serve both the login call and the product call;
				// each call replaces the output object.
				env.dotNet = true;
				env.xsd = SoapSerializationEnvelope.XSD;
				env.enc = SoapSerializationEnvelope.ENC;
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						Constant.URL);
				androidHttpTransport.debug = true;

				String sessionId;
				// A fresh login happens only when compareTime between the last login and now
				// exceeds SESSION_EXPIRY; otherwise the cached session id is reused. After a
				// login, the new session id and login time are stored for later requests.
				long lastLogin = Wellenix.getInstance().getLastLogin();
				if (Wellenix.getInstance().compareTime(lastLogin,
						System.currentTimeMillis()) > Constant.SESSION_EXPIRY) {
					SoapObject request = new SoapObject("urn:Magento", "login");
					request.addProperty("username", Constant.username);
					request.addProperty("apiKey", Constant.apikey);
					request.addProperty("Content-Type", "application/xml");
					env.setOutputSoapObject(request);
					androidHttpTransport.call("", env);
					Object result = env.getResponse();
					sessionId = result.toString();
					Wellenix.getInstance().setSessionId(sessionId);
					Wellenix.getInstance().setLastLogin(System.currentTimeMillis());
				} else {
					sessionId = Wellenix.getInstance().getSessionId();
				}

				SoapObject request = new SoapObject("urn:Magento",
						"catalogProductInfo");
				request.addProperty("sessionId", sessionId);
				request.addProperty("productId", productItem.productId);
				request.addProperty("customergroupId", Wellenix.getInstance().getPrefs().getGroupID());
				env.setOutputSoapObject(request);
				androidHttpTransport.call("", env);
				SoapObject response = (SoapObject) env.getResponse();
				Log.d(TAG, "RetrieveProductInfoTask response " + response);

				// Only the first product in the parsed table is used; an empty table returns
				// no_data and changes nothing.
				Hashtable<String, ProductItem> list = Parser
						.parseProductsInfo(response);
				Enumeration<ProductItem> en = list.elements();
				if (!en.hasMoreElements()) {
					return R.string.no_data;
				}
				ProductItem item = en.nextElement();
				ContentValues values = new ContentValues();
				values.put(ProductItem.KEY_NAME, item.name);
				values.put(ProductItem.KEY_CREATED_AT, item.createdAt);
				values.put(ProductItem.KEY_DESCRIPTION, item.description);
				values.put(ProductItem.KEY_SHORTDESCRIPTION, item.shortDescription);
				values.put(ProductItem.KEY_PRICE, item.price);
				values.put(ProductItem.KEY_UPDATED_AT, item.updatedAt);
				values.put(ProductItem.KEY_IMAGE, item.imageId);
				values.put(ProductItem.KEY_QTY, item.qty);
				values.put(ProductItem.KEY_TIME, System.currentTimeMillis());
				// Only the listed fields are updated in the product row; type, sku and video url
				// keep their stored values.
				getActivity().getContentResolver().update(
						Constant.PRODUCT_CONTENT_URI, values,
						ProductItem.KEY_PRODUCT_ID + "=?",
						new String[] { productItem.productId });

				// Options and attributes are replaced only when the response included them; a null
				// list leaves the stored rows alone.
				if (item.associatedItemList != null) {
					saveAssociatedProductOptions(getActivity(), productItem.productId, item.associatedItemList);
				}
				if (item.additionalAttributeList != null) {
					saveAdditionalAttributes(item.additionalAttributeList);
				}

				// productItem is updated after the provider writes and before returning null, so
				// populateData in onPostExecute draws the new values.
				productItem.name = item.name;
				productItem.createdAt = item.createdAt;
				productItem.description = item.description;
				productItem.shortDescription = item.shortDescription;
				productItem.price = item.price;
				productItem.updatedAt = item.updatedAt;
				productItem.imageId = item.imageId;
				productItem.qty = item.qty;
				return null;
			} catch (SoapFault f) {
				Log.e(TAG, "" + f.faultstring);
				return R.string.error_in_server;
			} catch (Exception e) {
				Log.e(TAG, "RetrieveProductInfoTask ", e);
				return R.string.unknown_error;
			}
		}

		@Override
		protected void onPostExecute(Integer error) {
			hideProgress();
			// The dialog is dismissed first; if the fragment has since left its activity, nothing
			// more is drawn or shown.
			if (getActivity() == null) {
				return;
			}
			if (error == null) {
				// rootView is null if onCreateView never ran; then only productItem and the
				// provider are updated.
				if (rootView != null) {
					populateData();
				}
			} else {
				showError(error);
			}
		}
	}

	/**
	 * Replaces all options of one configurable product: it deletes that product's rows, then
	 * inserts each option with KEY_INDEX set to its list position (0, 1, 2 …), which populateData
	 * sorts by. It needs only a Context, not a fragment instance.
	 */
	static void saveAssociatedProductOptions(Context context, String productId, ArrayList<AssociatedItem> itemList) {
		context.getContentResolver().delete(
				Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI,
				AssociatedItem.KEY_CONFIG_PROD_ID + "=?",
				new String[] { productId });
		for (int i = 0; i < itemList.size(); i++) {
			AssociatedItem itm = itemList.get(i);
			ContentValues values = new ContentValues();
			values.put(AssociatedItem.KEY_CONFIG_PROD_ID, productId);
			values.put(AssociatedItem.KEY_ASSOCIATED_PROD_ID, itm.getAssociatedProductid());
			values.put(AssociatedItem.KEY_ATTRIBUTE_ID, itm.getAttr_id());
			values.put(AssociatedItem.KEY_ATTRIBUTE_CODE, itm.getAttr_code());
			values.put(AssociatedItem.KEY_ATTRIBUTE_VALUE, itm.getAttr_value());
			values.put(AssociatedItem.KEY_ATTRIBUTE_CODE_LABEL, itm.getAttr_code_label());
			values.put(AssociatedItem.KEY_ATTRIBUTE_VALUE_LABEL, itm.getAttr_value_label());
			values.put(AssociatedItem.KEY_PRICE, itm.getPrice());
			values.put(AssociatedItem.KEY_QTY, itm.getQty());
			values.put(AssociatedItem.KEY_INDEX, i);
			context.getContentResolver().insert(
					Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI, values);
		}
	}

	/**
	 * Same delete-then-insert replacement for this product's extra attributes. There is no index
	 * column, so display order is whatever the provider returns.
	 */
	private void saveAdditionalAttributes(ArrayList<AttrItem> attrList) {
		getActivity().getContentResolver().delete(
				Constant.PRODUCT_ADDITIONAL_ATTRIBUTES_CONTENT_URI,
				AttrItem.KEY_PRODUCT_ID + "=?",
				new String[] { productItem.productId });
		for (int j = 0; j < attrList.size(); j++) {
			AttrItem attrItem = attrList.get(j);
			ContentValues values = new ContentValues();
			values.put(AttrItem.KEY_PRODUCT_ID, productItem.productId);
			values.put(AttrItem.KEY_ATTRIBUTE_CODE, attrItem.getAttr_code());
			values.put(AttrItem.KEY_ATTRIBUTE_VALUE, attrItem.getAttr_value());
			getActivity().getContentResolver().insert(
					Constant.PRODUCT_ADDITIONAL_ATTRIBUTES_CONTENT_URI, values);
		}
	}
}
