/*
 * A popup that adds one simple product to the cart: it shows the product's name, price and
 * optionally stock, takes a quantity, checks it, and saves it through OrderScreen1's shared
 * helpers. Success returns RESULT_OK and cancel returns RESULT_CANCELED to the calling screen.
 */
package in.wellenix.sellqwik.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.wellenix.sellqwik.DTO.OrderItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

public class Order2Popup extends BaseActivity {

	private static final String TAG = "Order2Popup";

	ProductItem productItem;
	EditText edtQty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order2popup);

		// The caller must pass the product as the "item" extra; it is used below without a null
		// check.
		productItem = (ProductItem) getIntent().getSerializableExtra("item");
		Log.d(TAG, "onCreate item " + productItem);

		TextView txtName = (TextView) findViewById(R.id.order_name);
		TextView txtPrice = (TextView) findViewById(R.id.order_price);
		TextView txtStock = (TextView) findViewById(R.id.order_stock);
		edtQty = (EditText) findViewById(R.id.edtQty);

		txtName.setText(productItem.name);
		// Price shows with two decimals after the currency symbol, so 12.5 becomes "12.50".
		txtPrice.setText(Constant.CURRENCY_SYMBOL + " "
				+ String.format("%.2f", productItem.price));
		if (Constant.ENABLE_STOCK_DISPLAY) {
			txtStock.setText(getString(R.string.order_stock, productItem.qty));
		} else {
			txtStock.setVisibility(View.GONE);
		}
		edtQty.setText(String.valueOf(Constant.CART_DEFAULT_QTY));
	}

	public void onAddToCart(View v) {
		int qty;
		try {
			// Blank or non-numeric text throws NumberFormatException here, so an empty field gets
			// the invalid-quantity message.
			qty = Integer.parseInt(edtQty.getText().toString().trim());
		} catch (NumberFormatException e) {
			showQtyError(getString(R.string.order_qty_invalid));
			return;
		}
		// Checked before stock, so a quantity both too low and above stock reports the minimum
		// first.
		if (qty < Constant.MINIMUM_QTY_ALLOWED) {
			showQtyError(getString(R.string.order_qty_minimum,
					Constant.MINIMUM_QTY_ALLOWED));
			return;
		}
		// Compares with the product's qty as it arrived in the extra, only when the stock check is
		// enabled.
		if (Constant.ENABLE_STOCK_QTY_CHECK && qty > productItem.qty) {
			showQtyError(getString(R.string.order_qty_stock, productItem.qty));
			return;
		}

		// Saving through OrderScreen1 replaces any cart line for this product that has no
		// associated product, so adding again overwrites the quantity rather than adding to it.
		OrderItem order = OrderScreen1.newOrderItem(productItem);
		order.setQty(String.valueOf(qty));
		OrderScreen1.saveOrderItem(this, order);
		Log.d(TAG, "onAddToCart saved " + productItem.productId + " qty " + qty);

		// Called after the row is saved, so the counts it updates include this line.
		Wellenix.getInstance().updateCounts();
		Toast.makeText(this, R.string.order_added, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}

	public void onCancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void showQtyError(String message) {
		edtQty.requestFocus();
		edtQty.setError(message);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
