/*
 * Order screen that shows one editable line per orderable item and saves the chosen quantities as
 * cart rows. With a "item" extra it lists that product's associated options; without one it builds
 * a quick cart from the selected-product table, reading each product from the product table. Lines
 * are kept in three parallel lists, the OrderItem, its stock (-1 when unknown) and its quantity
 * field, and onAddToCart walks them by index. The static helpers newOrderItem, attributesText and
 * saveOrderItem are also used by other screens.
 */
package in.wellenix.sellqwik.screens;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.wellenix.sellqwik.DTO.AssociatedItem;
import in.wellenix.sellqwik.DTO.OrderItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OrderScreen1 extends BaseActivity {

	private static final String TAG = "OrderScreen1";

	// ordert columns of the second attribute slot
	public static String KEY_ATTRIBUTE_CODE2 = "code2";
	public static String KEY_ATTRIBUTE_ID2 = "attrid2";
	public static String KEY_ATTRIBUTE_VALUE2 = "value2";
	public static String KEY_ATTRIBUTE_VALUE_LABEL2 = "optionslabel2";
	public static String KEY_ATTRIBUTE_CODE_LABEL2 = "label2";

	/**
	 * Null means quick-cart mode, which also decides whether saving opens the cart screen.
	 */
	ProductItem productItem;
	LinearLayout linesHolder;
	/**
	 * lines, stocks and qtyFields are kept in step by addLine; index i in each refers to the same
	 * line.
	 */
	ArrayList<OrderItem> lines = new ArrayList<OrderItem>();
	ArrayList<Integer> stocks = new ArrayList<Integer>();
	ArrayList<EditText> qtyFields = new ArrayList<EditText>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderscreen1);

		productItem = (ProductItem) getIntent().getSerializableExtra("item");
		linesHolder = (LinearLayout) findViewById(R.id.order_lines);
		TextView txtName = (TextView) findViewById(R.id.order_name);

		if (productItem != null) {
			Log.d(TAG, "onCreate item " + productItem.productId);
			txtName.setText(productItem.name);
			// A single product's option lines start with empty quantity fields, so the user must
			// enter at least one.
			addOptionLines(productItem, "");
		} else {
			txtName.setText(R.string.order_quick_cart);
			// Oldest selection first, since the rows are ordered by time ascending.
			Cursor c = getContentResolver().query(Constant.ORDER_SELECTED_URI,
					new String[] { "pid" }, null, null, "time ASC");
			if (c != null) {
				while (c.moveToNext()) {
					ProductItem product = getProduct(c.getString(0));
					Log.d(TAG, "onCreate quick cart product " + product);
					// A pid with no product row is skipped rather than shown.
					if (product == null) {
						continue;
					}
					// Configurable products expand into their option lines; anything else becomes
					// one line using the product's own stock.
					if (product.type != null
							&& product.type.equals(Constant.PRODUCT_TYPE_CONFIGURABLE)) {
						addOptionLines(product,
								String.valueOf(Constant.CART_DEFAULT_QTY));
					} else {
						addLine(newOrderItem(product), product.qty,
								String.valueOf(Constant.CART_DEFAULT_QTY));
					}
				}
				c.close();
			}
			// With nothing to show the screen closes right away with a toast.
			if (lines.size() == 0) {
				Toast.makeText(this, R.string.order_cart_empty, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Returns the first matching row or null; the product table can hold one row per category for
	 * the same product, and any of them may be taken.
	 */
	private ProductItem getProduct(String pid) {
		ProductItem product = null;
		Cursor c = getContentResolver().query(Constant.PRODUCT_CONTENT_URI, null,
				ProductItem.KEY_PRODUCT_ID + "=?", new String[] { pid }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				product = new ProductItem();
				product.productId = pid;
				product.name = c.getString(c.getColumnIndex(ProductItem.KEY_NAME));
				product.sku = c.getString(c.getColumnIndex(ProductItem.KEY_SKU));
				product.type = c.getString(c.getColumnIndex(ProductItem.KEY_TYPE));
				product.imageId = c.getString(c.getColumnIndex(ProductItem.KEY_IMAGE));
				product.price = c.getDouble(c.getColumnIndex(ProductItem.KEY_PRICE));
				product.qty = c.getInt(c.getColumnIndex(ProductItem.KEY_QTY));
			}
			c.close();
		}
		return product;
	}

	/*
	 * One line per associated product: its first option row fills attr1, the second attr2.
	 * A product without option rows is ordered as itself.
	 */
	private void addOptionLines(ProductItem product, String defaultQty) {
		// LinkedHashMap keeps the cursor's index order, so lines appear in the order the options
		// were stored.
		LinkedHashMap<String, OrderItem> options = new LinkedHashMap<String, OrderItem>();
		LinkedHashMap<String, Integer> optionStocks = new LinkedHashMap<String, Integer>();
		Cursor c = getContentResolver().query(
				Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI, null,
				AssociatedItem.KEY_CONFIG_PROD_ID + "=?",
				new String[] { product.productId },
				AssociatedItem.KEY_INDEX + " ASC");
		if (c != null) {
			while (c.moveToNext()) {
				String assoId = c.getString(c.getColumnIndex(AssociatedItem.KEY_ASSOCIATED_PROD_ID));
				String code = c.getString(c.getColumnIndex(AssociatedItem.KEY_ATTRIBUTE_CODE));
				String attrId = c.getString(c.getColumnIndex(AssociatedItem.KEY_ATTRIBUTE_ID));
				String value = c.getString(c.getColumnIndex(AssociatedItem.KEY_ATTRIBUTE_VALUE));
				String valueLabel = c.getString(c.getColumnIndex(AssociatedItem.KEY_ATTRIBUTE_VALUE_LABEL));
				String codeLabel = c.getString(c.getColumnIndex(AssociatedItem.KEY_ATTRIBUTE_CODE_LABEL));

				// The first row for an associated product creates its line and fills slot 1, the
				// second fills slot 2, and later rows are ignored; rows A/size, A/colour, B/size
				// give line A with both attributes and line B with size only.
				OrderItem order = options.get(assoId);
				if (order == null) {
					order = newOrderItem(product);
					order.setAssociatedProductid(assoId);
					String price = c.getString(c.getColumnIndex(AssociatedItem.KEY_PRICE));
					// An empty option price leaves the configurable product's own price set by
					// newOrderItem.
					if (price != null && price.length() > 0) {
						order.setPrice(price);
					}
					order.setAttr1_code(code);
					order.setAttr1_id(attrId);
					order.setAttr1_value(value);
					order.setAttr1_value_label(valueLabel);
					order.setAttr1_code_label(codeLabel);
					options.put(assoId, order);

					// Stock stays -1 when qty is missing or not numeric; a text such as "12.0000"
					// is parsed as a double and truncated to 12.
					int stock = -1;
					try {
						stock = (int) Double.parseDouble(c.getString(c
								.getColumnIndex(AssociatedItem.KEY_QTY)));
					} catch (Exception e) {
						Log.d(TAG, "addOptionLines no stock for " + assoId);
					}
					optionStocks.put(assoId, stock);
				} else if (order.getAttr2_code() == null) {
					order.setAttr2_code(code);
					order.setAttr2_id(attrId);
					order.setAttr2_value(value);
					order.setAttr2_value_label(valueLabel);
					order.setAttr2_code_label(codeLabel);
				}
			}
			c.close();
		}
		Log.d(TAG, "addOptionLines " + product.productId + " options " + options.size());

		// A product with no option rows is ordered as itself, taking defaultQty; option lines
		// always start empty.
		if (options.size() == 0) {
			addLine(newOrderItem(product), product.qty, defaultQty);
		} else {
			for (String assoId : options.keySet()) {
				addLine(options.get(assoId), optionStocks.get(assoId), "");
			}
		}
	}

	private void addLine(OrderItem order, int stock, String defaultQty) {
		// Inflated against the holder for layout parameters but not attached, since addView
		// attaches it below.
		View row = getLayoutInflater().inflate(R.layout.order_line_row, linesHolder, false);
		TextView txtName = (TextView) row.findViewById(R.id.line_name);
		TextView txtDetail = (TextView) row.findViewById(R.id.line_detail);
		EditText edtQty = (EditText) row.findViewById(R.id.edtQty);

		txtName.setText(order.getProductName());
		// Builds text such as "Size: M, Colour: Red  " followed by the currency symbol and
		// "450.00", then the stock when shown and known.
		String detail = attributesText(order);
		if (detail.length() > 0) {
			detail = detail + "  ";
		}
		detail = detail + Constant.CURRENCY_SYMBOL + " "
				+ String.format("%.2f", Double.parseDouble(order.getPrice()));
		// A stock of -1 means unknown and is never shown.
		if (Constant.ENABLE_STOCK_DISPLAY && stock >= 0) {
			detail = detail + "  " + getString(R.string.order_stock, stock);
		}
		txtDetail.setText(detail);
		edtQty.setText(defaultQty);

		linesHolder.addView(row);
		lines.add(order);
		stocks.add(stock);
		qtyFields.add(edtQty);
	}

	/**
	 * Every line is checked before anything is saved, so one bad quantity aborts with nothing
	 * written. Blank and zero lines are skipped; qtys keeps 0 for them, which the save loop uses
	 * to skip them too.
	 */
	public void onAddToCart(View v) {
		int[] qtys = new int[lines.size()];
		int count = 0;
		for (int i = 0; i < lines.size(); i++) {
			EditText edtQty = qtyFields.get(i);
			String text = edtQty.getText().toString().trim();
			if (text.length() == 0) {
				continue;
			}
			int qty;
			try {
				qty = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				showQtyError(edtQty, getString(R.string.order_qty_invalid));
				return;
			}
			if (qty == 0) {
				continue;
			}
			if (qty < Constant.MINIMUM_QTY_ALLOWED) {
				showQtyError(edtQty, getString(R.string.order_qty_minimum,
						Constant.MINIMUM_QTY_ALLOWED));
				return;
			}
			int stock = stocks.get(i);
			// Unknown stock (-1) skips the stock check for that line.
			if (Constant.ENABLE_STOCK_QTY_CHECK && stock >= 0 && qty > stock) {
				showQtyError(edtQty, getString(R.string.order_qty_stock, stock));
				return;
			}
			qtys[i] = qty;
			count++;
		}
		// All lines blank or zero counts as an invalid quantity.
		if (count == 0) {
			Toast.makeText(this, R.string.order_qty_invalid, Toast.LENGTH_SHORT).show();
			return;
		}

		for (int i = 0; i < lines.size(); i++) {
			if (qtys[i] > 0) {
				OrderItem order = lines.get(i);
				order.setQty(String.valueOf(qtys[i]));
				saveOrderItem(this, order);
			}
		}
		Log.d(TAG, "onAddToCart saved lines " + count);

		Wellenix.getInstance().updateCounts();
		Toast.makeText(this, R.string.order_added, Toast.LENGTH_SHORT).show();
		// In quick-cart mode the cart screen opens after saving.
		if (productItem == null) {
			Intent i = new Intent(this, OrderScreen3.class);
			i.putExtra("isCart", true);
			startActivity(i);
		}
		setResult(RESULT_OK);
		finish();
	}

	private void showQtyError(EditText edtQty, String message) {
		edtQty.requestFocus();
		edtQty.setError(message);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies the fields a cart line needs; the price becomes text from the double, so 450.0 is
	 * stored as "450.0".
	 */
	public static OrderItem newOrderItem(ProductItem product) {
		OrderItem order = new OrderItem();
		order.setProductid(product.productId);
		order.setProductName(product.name);
		order.setSku(product.sku);
		order.setImageId(product.imageId);
		order.setPrice(String.valueOf(product.price));
		return order;
	}

	/**
	 * Gives "Size: M, Colour: Red" for two labelled slots, "M" for one slot without a code label,
	 * and "" when slot 1 has no value label.
	 */
	public static String attributesText(OrderItem order) {
		String text = "";
		if (order.getAttr1_value_label() != null) {
			text = (order.getAttr1_code_label() != null ? order.getAttr1_code_label() + ": " : "")
					+ order.getAttr1_value_label();
		}
		if (order.getAttr2_value_label() != null) {
			text = text + ", "
					+ (order.getAttr2_code_label() != null ? order.getAttr2_code_label() + ": " : "")
					+ order.getAttr2_value_label();
		}
		return text;
	}

	/*
	 * One ordert row per line; a line already in the cart for the same product (and associated
	 * product) is replaced.
	 */
	public static void saveOrderItem(Context context, OrderItem order) {
		ContentValues values = new ContentValues();
		values.put(ProductItem.KEY_PRODUCT_ID, order.getProductid());
		values.put(ProductItem.KEY_NAME, order.getProductName());
		values.put(ProductItem.KEY_SKU, order.getSku());
		values.put(ProductItem.KEY_IMAGE, order.getImageId());
		values.put(OrderItem.KEY_PRICE, order.getPrice());
		values.put(OrderItem.KEY_QTY, order.getQty());

		// Lines for an associated product repeat the configurable product's id in the config
		// column and store both attribute slots.
		if (order.getAssociatedProductid() != null) {
			values.put(OrderItem.KEY_CONFIG_PROD_ID, order.getProductid());
			values.put(OrderItem.KEY_ASSOCIATED_PROD_ID, order.getAssociatedProductid());
			values.put(OrderItem.KEY_ATTRIBUTE_CODE, order.getAttr1_code());
			values.put(OrderItem.KEY_ATTRIBUTE_ID, order.getAttr1_id());
			values.put(OrderItem.KEY_ATTRIBUTE_VALUE, order.getAttr1_value());
			values.put(OrderItem.KEY_ATTRIBUTE_VALUE_LABEL, order.getAttr1_value_label());
			values.put(OrderItem.KEY_ATTRIBUTE_CODE_LABEL, order.getAttr1_code_label());
			values.put(KEY_ATTRIBUTE_CODE2, order.getAttr2_code());
			values.put(KEY_ATTRIBUTE_ID2, order.getAttr2_id());
			values.put(KEY_ATTRIBUTE_VALUE2, order.getAttr2_value());
			values.put(KEY_ATTRIBUTE_VALUE_LABEL2, order.getAttr2_value_label());
			values.put(KEY_ATTRIBUTE_CODE_LABEL2, order.getAttr2_code_label());

			// The earlier cart row for the same product and associated product is deleted first,
			// so the insert below replaces it.
			context.getContentResolver().delete(Constant.ORDER_CONTENT_URI,
					ProductItem.KEY_PRODUCT_ID + "=? AND "
							+ OrderItem.KEY_ASSOCIATED_PROD_ID + "=?",
					new String[] { order.getProductid(), order.getAssociatedProductid() });
		} else {
			// IS NULL is needed here because "=?" never matches a NULL column, so only the
			// product's plain line is replaced.
			context.getContentResolver().delete(Constant.ORDER_CONTENT_URI,
					ProductItem.KEY_PRODUCT_ID + "=? AND "
							+ OrderItem.KEY_ASSOCIATED_PROD_ID + " IS NULL",
					new String[] { order.getProductid() });
		}
		context.getContentResolver().insert(Constant.ORDER_CONTENT_URI, values);
	}
}
