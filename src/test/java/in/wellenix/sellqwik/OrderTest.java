/*
 * Drives the cart, order and enquiry screens under Robolectric against the test server, whose
 * recorded posts are read back through orders() and enquiries(). Cart lines are saved with
 * OrderScreen1.saveOrderItem, and the screens are reached from the menu of a
 * CategoryDetailsActivity built by openList, which NotificationScreensTest also uses. Each test
 * notes how many posts the server already holds and reads its own post at that index. resetCount
 * puts the static Wellenix.count back to -1 after every test, since these screens change it.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.wellenix.sellqwik.DTO.OrderItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.DTO.UserLoginDTO;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.CategoryDetailsActivity;
import in.wellenix.sellqwik.screens.DataInputActivity;
import in.wellenix.sellqwik.screens.EnquiryInputActivity;
import in.wellenix.sellqwik.screens.OrderScreen1;
import in.wellenix.sellqwik.screens.OrderScreen3;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StoreServer;

public class OrderTest extends AppTestBase {

	@After
	public void resetCount() {
		Wellenix.count = -1;
	}

	@Test
	public void cartShowsTotalsRemovesARowAndPlacesTheOrder() {
		// The group id set here must come back as the order's group_id.
		Wellenix.getInstance().getPrefs().setGroupID("2");
		// The line totals are 3 × 1499 = 4497 and 2 × 1299 = 2598, plus 1199, for 8294.00.
		// Removing the third line leaves 7095.00.
		addLine("102", "Slim Chinos", "MEN-CHN", "1499.0", "3", false);
		addLine("101", "Classic Oxford Shirt", "MEN-OXF", "1299.00", "2", true);
		addLine("303", "Aviator Sunglasses", "ACC-SUN", "1199.0", "1", false);
		CategoryDetailsActivity list = openList();
		shadowOf(list).clickMenuItem(R.id.action_cart);
		Intent next = shadowOf(list).getNextStartedActivity();
		// The cart menu marks the started screen as the cart with isCart set to true.
		assertTrue(next.getBooleanExtra("isCart", false));
		OrderScreen3 cart = Robolectric.buildActivity(OrderScreen3.class, next).setup().get();
		assertEquals("Cart", cart.getTitle().toString());
		ViewGroup rows = (ViewGroup) cart.findViewById(R.id.order_lines);
		assertEquals(3, rows.getChildCount());
		assertRow(rows.getChildAt(0), "Slim Chinos", "3 x Rs. 1499.00", "Rs. 4497.00");
		// A line with options prefixes each attribute's code label and value label, separated by a
		// comma, then two spaces before quantity × price.
		assertRow(rows.getChildAt(1), "Classic Oxford Shirt", "Size: M, Colour: Blue  2 x Rs. 1299.00", "Rs. 2598.00");
		assertEquals("Total: Rs. 8294.00", text(cart, R.id.order_total));

		// Removing the row updates the view, the provider, the total and Wellenix.count together.
		rows.getChildAt(2).findViewById(R.id.btnRemove).performClick();
		assertEquals(2, rows.getChildCount());
		assertEquals("Total: Rs. 7095.00", text(cart, R.id.order_total));
		assertEquals(2, cart().getCount());
		assertEquals(2, Wellenix.count);

		// No stored shop details: the customer form comes first.
		cart.findViewById(R.id.btnPlaceOrder).performClick();
		// The customer form is started for a result. Its ten fields are filled in ids order, and
		// the same index links each value to the name it is posted under below.
		ShadowActivity.IntentForResult form = shadowOf(cart).getNextStartedActivityForResult();
		assertEquals(DataInputActivity.class.getName(), form.intent.getComponent().getClassName());
		DataInputActivity data = Robolectric.buildActivity(DataInputActivity.class, form.intent).setup().get();
		int[] ids = { R.id.edtShopName, R.id.edtTinNo, R.id.edtPerson, R.id.edtEmail, R.id.edtContactno,
				R.id.edtAddress, R.id.edtShipAddress, R.id.edtCity, R.id.edtPin, R.id.edtTransport };
		String[] values = { "Bright Store", "TIN42", "Asha Rao", "asha@brightstore.example", "9876543210",
				"12 MG Road", "4 Depot Lane", "Pune", "411001", "VRL" };
		for (int k = 0; k < ids.length; k++)
			((EditText) data.findViewById(ids[k])).setText(values[k]);
		data.findViewById(R.id.btn).performClick();
		assertTrue(data.isFinishing());
		int n = server.orders().size();
		// Robolectric does not deliver the form's result on its own, so it is handed to the cart
		// here. Only then does the cart post the order.
		shadowOf(cart).receiveResult(form.intent, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
		// Waits for both the post to arrive and the cart rows to clear.
		waitFor(() -> server.orders().size() == n + 1 && rows.getChildCount() == 0);

		StoreServer.Post order = server.orders().get(n);
		String[] sent = { "shopname", "tinno", "person", "email", "contactno", "address", "shippingaddress",
				"city", "pin", "transport" };
		for (int k = 0; k < sent.length; k++)
			assertEquals(sent[k], values[k], order.get(sent[k]));
		assertEquals("2", order.get("group_id"));
		// Per-line fields are lists in cart order, with "" where the plain line has no option.
		// Prices go out as "1299.0" although the line stored "1299.00".
		assertEquals("2", order.get("lines"));
		assertEquals("7095.0", order.get("grand_total"));
		assertLines(order, "product_id", "102", "101");
		assertLines(order, "associated_product_id", "", "111");
		assertLines(order, "sku", "MEN-CHN", "MEN-OXF");
		assertLines(order, "name", "Slim Chinos", "Classic Oxford Shirt");
		assertLines(order, "qty", "3", "2");
		assertLines(order, "price", "1499.0", "1299.0");
		assertLines(order, "total", "4497.0", "2598.0");
		assertLines(order, "attr1_code", "", "size");
		// The posted attribute values are the option values 37 and 21 with their labels, not the
		// ids set in addLine.
		assertLines(order, "attr1_value", "", "37");
		assertLines(order, "attr1_label", "", "M");
		assertLines(order, "attr2_code", "", "color");
		assertLines(order, "attr2_value", "", "21");
		assertLines(order, "attr2_label", "", "Blue");

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// After success, the dialog shows the server's order number, the cart is emptied,
		// Wellenix.count returns to -1 and the total reads 0.00. OK then finishes the cart.
		assertEquals("Order placed. Order number: " + order.number, shadowOf(done).getMessage().toString());
		assertEquals(0, cart().getCount());
		assertEquals(-1, Wellenix.count);
		assertEquals("Total: Rs. 0.00", text(cart, R.id.order_total));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cart.isFinishing());
	}

	@Test
	public void enquiryReachesTheEndpointWithTheShopDetails() {
		UserLoginDTO dto = new UserLoginDTO();
		dto.setShopName("Star Traders");
		dto.setAddress("4 Market Road");
		dto.setCity("Nagpur");
		dto.setPin("440001");
		dto.setPerson("Ravi Jain");
		dto.setContactno("9822012345");
		// The stored login details prefill the person and contact fields checked below.
		Wellenix.getInstance().getPrefs().setUserLoginDTO(dto);
		Wellenix.getInstance().getPrefs().setGroupID("2");
		CategoryDetailsActivity list = openList();
		shadowOf(list).clickMenuItem(R.id.action_enquiry);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(EnquiryInputActivity.class.getName(), next.getComponent().getClassName());
		EnquiryInputActivity enq = Robolectric.buildActivity(EnquiryInputActivity.class, next).setup().get();
		assertEquals("Ravi Jain", text(enq, R.id.edtPerson));
		assertEquals("9822012345", text(enq, R.id.edtContactno));
		EditText message = (EditText) enq.findViewById(R.id.edtMessage);
		EditText email = (EditText) enq.findViewById(R.id.edtEmail);
		int n = server.enquiries().size();

		enq.findViewById(R.id.btn).performClick();
		// Validation checks the empty message first, then the malformed email. Idling lets any
		// posted work run before the test confirms that nothing reached the server.
		assertEquals("Enter your enquiry", message.getError().toString());
		email.setText("ravi@");
		message.setText("40 Oxford shirts, size M?");
		enq.findViewById(R.id.btn).performClick();
		assertEquals("Enter proper email id.", email.getError().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, server.enquiries().size());

		email.setText("ravi@startraders.example");
		String url = Constant.ENQUIRY_URL;
		try {
			// Points the enquiry at a path the server does not serve. The screen shows the server
			// error and stays open. The URL is restored in finally.
			Constant.ENQUIRY_URL = "http://shop.example/store/missing.php";
			enq.findViewById(R.id.btn).performClick();
			assertEquals(enq.getString(R.string.error_in_server), awaitDialog());
			assertFalse(enq.isFinishing());
		} finally {
			Constant.ENQUIRY_URL = url;
		}
		enq.findViewById(R.id.btn).performClick();
		waitFor(() -> enq.isFinishing());
		assertEquals("Enquiry sent", ShadowToast.getTextOfLatestToast());
		assertEquals(n + 1, server.enquiries().size());
		StoreServer.Post e = server.enquiries().get(n);
		// Besides the typed fields, the post carries product_id "1", sku "enquiry", the shop
		// fields from the stored login, and the group id.
		String[] names = { "product_id", "sku", "person", "contactno", "email", "message", "shopname", "address",
				"city", "pin", "group_id" };
		String[] values = { "1", "enquiry", "Ravi Jain", "9822012345", "ravi@startraders.example",
				"40 Oxford shirts, size M?", "Star Traders", "4 Market Road", "Nagpur", "440001", "2" };
		for (int k = 0; k < names.length; k++)
			assertEquals(names[k], values[k], e.get(names[k]));
	}

	@Test
	public void emptyCartAndFailedOrderKeepTheCart() {
		CategoryDetailsActivity list = openList();
		shadowOf(list).clickMenuItem(R.id.action_cart);
		// With an empty cart, the menu toasts and starts nothing. Resetting the toast ensures the
		// next check sees a new toast from the directly built cart screen, which also finishes
		// itself.
		assertEquals("Cart is empty", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		ShadowToast.reset();
		OrderScreen3 empty = Robolectric.buildActivity(OrderScreen3.class,
				new Intent(list, OrderScreen3.class).putExtra("isCart", true)).setup().get();
		assertEquals("Cart is empty", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());

		UserLoginDTO dto = new UserLoginDTO();
		dto.setShopName("Corner Shop");
		// With a shop name stored, Place Order goes to the server without opening the form, as the
		// error dialog right after the click shows.
		Wellenix.getInstance().getPrefs().setUserLoginDTO(dto);
		addLine("301", "Leather Watch", "ACC-WATCH", "10999.99", "2", false);
		addLine("204", "Striped Tee", "WMN-TEE", "449.5", "3", false);
		OrderScreen3 cart = Robolectric.buildActivity(OrderScreen3.class,
				new Intent(list, OrderScreen3.class).putExtra("isCart", true)).setup().get();
		ViewGroup rows = (ViewGroup) cart.findViewById(R.id.order_lines);

		int n = server.orders().size();
		String url = Constant.ORDER_URL;
		try {
			// One URL is a path the server lacks and the other uses port 1. Each must give the
			// same server error and leave both rows on screen and in the provider.
			for (String bad : new String[] { "http://shop.example/store/missing.php",
					"http://shop.example:1/store/order.php" }) {
				Constant.ORDER_URL = bad;
				cart.findViewById(R.id.btnPlaceOrder).performClick();
				assertEquals(bad, cart.getString(R.string.error_in_server), awaitDialog());
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				assertFalse(cart.isFinishing());
				assertEquals(2, rows.getChildCount());
				assertEquals(2, cart().getCount());
			}
		} finally {
			Constant.ORDER_URL = url;
		}
		// Neither failed attempt reached the server.
		assertEquals(n, server.orders().size());
	}

	/**
	 * ProgressDialog extends AlertDialog, so a progress dialog shown during the request would
	 * otherwise match first. Only a showing, non-progress dialog ends the wait.
	 */
	private static String awaitDialog() {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Builds a product list holding one product in the "products" extra. Callers use it only for
	 * its toolbar menu.
	 */
	static CategoryDetailsActivity openList() {
		ProductItem item = new ProductItem();
		item.productId = "102";
		item.name = "Slim Chinos";
		ArrayList<ProductItem> products = new ArrayList<ProductItem>();
		products.add(item);
		return Robolectric.buildActivity(CategoryDetailsActivity.class,
				new Intent().putExtra("products", products)).setup().get();
	}

	/**
	 * With option set, the line gets an associated product and two attributes, each with a code,
	 * id, value and labels. Without it, those fields are left unset.
	 */
	private static void addLine(String id, String name, String sku, String price, String qty, boolean option) {
		OrderItem o = new OrderItem();
		o.setProductid(id);
		o.setProductName(name);
		o.setSku(sku);
		o.setPrice(price);
		o.setQty(qty);
		if (option) {
			o.setAssociatedProductid("111");
			o.setAttr1_code("size");
			o.setAttr1_id("135");
			o.setAttr1_value("37");
			o.setAttr1_value_label("M");
			o.setAttr1_code_label("Size");
			o.setAttr2_code("color");
			o.setAttr2_id("92");
			o.setAttr2_value("21");
			o.setAttr2_value_label("Blue");
			o.setAttr2_code_label("Colour");
		}
		OrderScreen1.saveOrderItem(Wellenix.getInstance(), o);
	}

	/**
	 * Returns a cursor over every cart row. Callers only read its count.
	 */
	private static Cursor cart() {
		return Wellenix.getInstance().getContentResolver().query(Constant.ORDER_CONTENT_URI, null, null, null, null);
	}

	private static void assertLines(StoreServer.Post order, String name, String... values) {
		// fields maps each name to its values, one per line in cart order.
		assertEquals(name, Arrays.asList(values), order.fields.get(name));
	}

	private static void assertRow(View row, String name, String detail, String total) {
		assertEquals(name, text(row, R.id.line_name));
		assertEquals(detail, text(row, R.id.line_detail));
		assertEquals(total, text(row, R.id.line_total));
	}

	private static String text(Activity a, int id) {
		// Looks the view up from the window's decor view, so any view in the activity can be
		// found.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
