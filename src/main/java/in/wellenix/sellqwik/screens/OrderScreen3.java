/*
 * Shows the stored order lines as a cart, lets the user remove lines, and posts the whole cart to
 * the order server. loadCart rebuilds three pieces of state together from the order content
 * provider: the items list, the row views in linesHolder and grandTotal. Every change to the
 * stored rows is therefore followed by a loadCart call to keep them in step. Placing an order may
 * first go through DataInputActivity for customer details and come back through onActivityResult
 * with request code 102. It then runs PlaceOrderTask, which builds the body on the UI thread,
 * posts it in the background and clears the cart when the server answers with a non-empty order
 * number.
 */
package in.wellenix.sellqwik.screens;

import static in.wellenix.sellqwik.gcm.ServerUtilities.append;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.wellenix.sellqwik.DTO.OrderItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.DTO.UserLoginDTO;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.gcm.ServerUtilities;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.util.ArrayList;

public class OrderScreen3 extends BaseActivity {

	private static final String TAG = "OrderScreen3";

	LinearLayout linesHolder;
	TextView txtTotal;
	/**
	 * Parsed cart lines in the same order as the rows in linesHolder; PlaceOrderTask sends exactly
	 * this list.
	 */
	ArrayList<OrderItem> items = new ArrayList<OrderItem>();
	/**
	 * Sum of qty times price over items, recomputed from zero on every loadCart.
	 */
	double grandTotal;
	/**
	 * Shared by PlaceOrderTask and hideProgress; null when no dialog is up.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderscreen3);

		// The cart title is applied only when the caller sets isCart; otherwise the default title
		// stays.
		if (getIntent().getBooleanExtra("isCart", false)) {
			setTitle(R.string.order_cart);
		}
		linesHolder = (LinearLayout) findViewById(R.id.order_lines);
		txtTotal = (TextView) findViewById(R.id.order_total);

		// If the stored cart has no rows, the screen reports it and closes rather than showing an
		// empty list.
		loadCart();
		if (items.size() == 0) {
			Toast.makeText(this, R.string.order_cart_empty, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void loadCart() {
		// Clearing the list, the rows and the total first lets loadCart run again after a removal
		// or a placed order without duplicating rows or totals.
		items.clear();
		linesHolder.removeAllViews();
		grandTotal = 0;

		// Rows are sorted ascending by KEY_ID, and the row id is kept per line for removal.
		Cursor c = getContentResolver().query(Constant.ORDER_CONTENT_URI, null,
				null, null, OrderItem.KEY_ID + " ASC");
		if (c != null) {
			while (c.moveToNext()) {
				OrderItem order = new OrderItem();
				order.setProductid(c.getString(c.getColumnIndex(ProductItem.KEY_PRODUCT_ID)));
				order.setProductName(c.getString(c.getColumnIndex(ProductItem.KEY_NAME)));
				order.setSku(c.getString(c.getColumnIndex(ProductItem.KEY_SKU)));
				order.setImageId(c.getString(c.getColumnIndex(ProductItem.KEY_IMAGE)));
				order.setAssociatedProductid(c.getString(c.getColumnIndex(OrderItem.KEY_ASSOCIATED_PROD_ID)));
				// Price is read as a double and stored as text, so a stored 250 becomes "250.0" in
				// the item and later in the posted body.
				order.setPrice(String.valueOf(c.getDouble(c.getColumnIndex(OrderItem.KEY_PRICE))));
				order.setQty(c.getString(c.getColumnIndex(OrderItem.KEY_QTY)));
				order.setAttr1_code(c.getString(c.getColumnIndex(OrderItem.KEY_ATTRIBUTE_CODE)));
				order.setAttr1_id(c.getString(c.getColumnIndex(OrderItem.KEY_ATTRIBUTE_ID)));
				order.setAttr1_value(c.getString(c.getColumnIndex(OrderItem.KEY_ATTRIBUTE_VALUE)));
				order.setAttr1_value_label(c.getString(c.getColumnIndex(OrderItem.KEY_ATTRIBUTE_VALUE_LABEL)));
				order.setAttr1_code_label(c.getString(c.getColumnIndex(OrderItem.KEY_ATTRIBUTE_CODE_LABEL)));
				order.setAttr2_code(c.getString(c.getColumnIndex(OrderScreen1.KEY_ATTRIBUTE_CODE2)));
				order.setAttr2_id(c.getString(c.getColumnIndex(OrderScreen1.KEY_ATTRIBUTE_ID2)));
				order.setAttr2_value(c.getString(c.getColumnIndex(OrderScreen1.KEY_ATTRIBUTE_VALUE2)));
				order.setAttr2_value_label(c.getString(c.getColumnIndex(OrderScreen1.KEY_ATTRIBUTE_VALUE_LABEL2)));
				order.setAttr2_code_label(c.getString(c.getColumnIndex(OrderScreen1.KEY_ATTRIBUTE_CODE_LABEL2)));

				// Line total is qty times price: qty "3" and price "250.0" give 750.0. qty must be
				// an integer string or parseInt throws.
				double total = Integer.parseInt(order.getQty()) * Double.parseDouble(order.getPrice());
				order.setTotal(String.valueOf(total));
				grandTotal = grandTotal + total;
				items.add(order);

				// The stored row id, not the list index, goes to the row, so removal targets the
				// stored row directly.
				addRow(order, c.getLong(c.getColumnIndex(OrderItem.KEY_ID)));
			}
			c.close();
		}
		Log.d(TAG, "loadCart rows " + items.size() + " total " + grandTotal);
		// Shown with two decimals after the currency symbol and a space: 750.0 becomes symbol + "
		// 750.00", inside the order_grand_total string.
		txtTotal.setText(getString(R.string.order_grand_total, Constant.CURRENCY_SYMBOL
				+ " " + String.format("%.2f", grandTotal)));
	}

	private void addRow(OrderItem order, long id) {
		// Inflated without attaching (false) so addView can append it at the end of linesHolder.
		View row = getLayoutInflater().inflate(R.layout.order_cart_row, linesHolder, false);
		TextView txtName = (TextView) row.findViewById(R.id.line_name);
		TextView txtDetail = (TextView) row.findViewById(R.id.line_detail);
		TextView txtLineTotal = (TextView) row.findViewById(R.id.line_total);
		Button btnRemove = (Button) row.findViewById(R.id.btnRemove);

		txtName.setText(order.getProductName());
		String detail = OrderScreen1.attributesText(order);
		// The two-space separator is added only when there is attribute text, so a plain product
		// shows just "qty x price".
		if (detail.length() > 0) {
			detail = detail + "  ";
		}
		txtDetail.setText(detail + order.getQty() + " x " + Constant.CURRENCY_SYMBOL
				+ " " + String.format("%.2f", Double.parseDouble(order.getPrice())));
		txtLineTotal.setText(Constant.CURRENCY_SYMBOL + " "
				+ String.format("%.2f", Double.parseDouble(order.getTotal())));
		// The remove button carries the stored row id as a Long tag, which onRemove reads back.
		btnRemove.setTag(id);

		linesHolder.addView(row);
	}

	/**
	 * Wired from the row's remove button. It deletes the one stored row whose id matches the tag,
	 * refreshes counts and rebuilds the cart. Unlike onCreate, it keeps the screen open when the
	 * cart becomes empty.
	 */
	public void onRemove(View v) {
		long id = (Long) v.getTag();
		Log.d(TAG, "onRemove row " + id);
		getContentResolver().delete(Constant.ORDER_CONTENT_URI, OrderItem.KEY_ID + "=?",
				new String[] { String.valueOf(id) });
		Wellenix.getInstance().updateCounts();
		loadCart();
		if (items.size() == 0) {
			Toast.makeText(this, R.string.order_cart_empty, Toast.LENGTH_LONG).show();
		}
	}

	public void onPlaceOrder(View v) {
		if (items.size() == 0) {
			Toast.makeText(this, R.string.order_cart_empty, Toast.LENGTH_LONG).show();
			return;
		}
		UserLoginDTO dto = Wellenix.getInstance().getPrefs().getUserLoginDTO();
		// Customer details are asked for when the configuration always asks or when the saved
		// login has no shop name; otherwise the order is sent directly.
		if (Constant.DISPLAY_CUSTOMER_DATA_ALWAYS || dto.getShopName() == null
				|| dto.getShopName().length() == 0) {
			Intent i = new Intent(this, DataInputActivity.class);
			// Request code 102 must match the check in onActivityResult. The order is sent only on
			// RESULT_OK, so cancelling leaves the cart untouched.
			startActivityForResult(i, 102);
		} else {
			sendOrder();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
		if (requestCode == 102 && resultCode == RESULT_OK) {
			sendOrder();
		}
	}

	private void sendOrder() {
		// Without a connection no task starts, and the dialog keeps the screen open so the user
		// can retry.
		if (Wellenix.getInstance().isConnectingToInternet()) {
			new PlaceOrderTask().execute();
		} else {
			showMyDialog(getString(R.string.no_internet), false);
		}
	}

	/**
	 * Does nothing but clear the reference when no dialog is showing, so it can be called
	 * unconditionally.
	 */
	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * One order submission. body is built in onPreExecute on the UI thread, so it captures items
	 * and grandTotal before the background post begins.
	 */
	class PlaceOrderTask extends AsyncTask<Void, Void, String> {

		String body;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(OrderScreen3.this);
			progressDialog.setMessage("Loading...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			UserLoginDTO dto = Wellenix.getInstance().getPrefs().getUserLoginDTO();
			// Header fields come first, then lines and grand_total, then the same thirteen keys
			// repeated per item in list order. The receiver pairs repeated keys by position.
			StringBuilder b = new StringBuilder();
			append(b, "shopname", dto.getShopName());
			append(b, "address", dto.getAddress());
			append(b, "shippingaddress", dto.getShippingaddress());
			append(b, "city", dto.getCity());
			append(b, "pin", dto.getPin());
			append(b, "contactno", dto.getContactno());
			append(b, "email", dto.getEmail());
			append(b, "person", dto.getPerson());
			append(b, "tinno", dto.getTinno());
			append(b, "transport", dto.getTransport());
			append(b, "group_id", Wellenix.getInstance().getPrefs().getGroupID());
			// lines tells the server how many repeated item groups follow.
			append(b, "lines", String.valueOf(items.size()));
			append(b, "grand_total", String.valueOf(grandTotal));
			for (OrderItem order : items) {
				append(b, "product_id", order.getProductid());
				append(b, "associated_product_id", order.getAssociatedProductid());
				append(b, "sku", order.getSku());
				append(b, "name", order.getProductName());
				append(b, "qty", order.getQty());
				append(b, "price", order.getPrice());
				append(b, "total", order.getTotal());
				append(b, "attr1_code", order.getAttr1_code());
				append(b, "attr1_value", order.getAttr1_value());
				append(b, "attr1_label", order.getAttr1_value_label());
				append(b, "attr2_code", order.getAttr2_code());
				append(b, "attr2_value", order.getAttr2_value());
				append(b, "attr2_label", order.getAttr2_value_label());
			}
			body = b.toString();
		}

		@Override
		protected String doInBackground(Void... params) {
			// A non-empty result is taken in onPostExecute as the new order number; null or empty
			// means failure.
			return ServerUtilities.post(Constant.ORDER_URL, body);
		}

		@Override
		protected void onPostExecute(String orderNo) {
			super.onPostExecute(orderNo);
			hideProgress();
			if (orderNo != null && orderNo.length() > 0) {
				// On success both the order rows and the selected rows are deleted, counts
				// refreshed and the cart reloaded. The screen shows an empty cart behind the
				// confirmation, and OK closes it.
				getContentResolver().delete(Constant.ORDER_CONTENT_URI, null, null);
				getContentResolver().delete(Constant.ORDER_SELECTED_URI, null, null);
				Wellenix.getInstance().updateCounts();
				loadCart();
				showMyDialog(getString(R.string.order_placed, orderNo), true);
			} else {
				showMyDialog(getString(R.string.error_in_server), false);
			}
		}
	}
	/**
	 * close decides whether OK finishes the activity: true after a placed order, false for errors.
	 * isDialogDisplayed comes from BaseActivity and stays true while the dialog is up.
	 */
	public void showMyDialog(String message, final boolean close) {
		isDialogDisplayed = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				OrderScreen3.this, android.R.style.Theme_Dialog));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				isDialogDisplayed = false;
				if (close) {
					finish();
				}
			}
		});
		builder.show();
	}
}
