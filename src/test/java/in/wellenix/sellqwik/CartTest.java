/*
 * Drives the cart flows against the catalog the base class serves. It covers a simple product
 * ordered through Order2Popup, and configurable products through OrderScreen1 with one quantity
 * field per option line. It also covers the quick cart built from ORDER_SELECTED_URI rows and the
 * quantity checks. Tests reach the order screens either through openMen, which runs the splash and
 * home screen first, or by building them from an Intent carrying a ProductItem. Results are read
 * back from the order provider through cart(), in insertion order.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dev.dworks.libs.astickyheader.loader.BadgeDrawable;

import in.wellenix.sellqwik.DTO.AssociatedItem;
import in.wellenix.sellqwik.DTO.OrderItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.CategoryDetailsActivity;
import in.wellenix.sellqwik.screens.HomeActivity;
import in.wellenix.sellqwik.screens.Order2Popup;
import in.wellenix.sellqwik.screens.OrderScreen1;
import in.wellenix.sellqwik.screens.OrderScreen3;
import in.wellenix.sellqwik.screens.ProductDetailsActivityWithPager;
import in.wellenix.sellqwik.screens.utils.Constant;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CartTest extends AppTestBase {

	@After
	public void resetCount() {
		// count is static and outlives a test in the same JVM, so it is put back after each one.
		// The tests assert it equals the lines they added.
		Wellenix.count = -1;
	}

	@Test
	public void simpleProductGoesToCartWithTypedQuantity() {
		CategoryDetailsActivity list = openMen();
		row(list, "102").findViewById(R.id.btnOrder).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(Order2Popup.class.getName(), next.getComponent().getClassName());
		Order2Popup popup = Robolectric.buildActivity(Order2Popup.class, next).setup().get();
		assertEquals("Slim Chinos", text(popup, R.id.order_name));
		assertEquals("Rs. 1499.00", text(popup, R.id.order_price));
		assertEquals("In stock: 25", text(popup, R.id.order_stock));
		// This 1 is the shipped CART_DEFAULT_QTY; quantityRulesMinimumStockAndDefault shows the
		// field follows that constant.
		assertEquals("1", text(popup, R.id.edtQty));
		((EditText) popup.findViewById(R.id.edtQty)).setText("3");
		popup.findViewById(R.id.btnAddToCart).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

		Cursor c = cart();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("102", col(c, ProductItem.KEY_PRODUCT_ID));
		assertEquals("MEN-CHN", col(c, ProductItem.KEY_SKU));
		assertEquals("3", col(c, OrderItem.KEY_QTY));
		assertEquals(1499.0, price(c), 0);
		// A simple product has no option line, so the associated id column stays null.
		assertNull(col(c, OrderItem.KEY_ASSOCIATED_PROD_ID));
		assertEquals(1, Wellenix.count);
		assertEquals("1", cartBadge(list));
	}

	@Test
	public void configurableProductGetsAQuantityPerOption() {
		CategoryDetailsActivity list = openMen();
		// Opened on the simple chinos and swiped to the shirt.
		row(list, "102").performClick();
		Intent pagerIntent = shadowOf(list).getNextStartedActivity();
		ProductDetailsActivityWithPager pager = Robolectric
				.buildActivity(ProductDetailsActivityWithPager.class, pagerIntent).setup().get();
		((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(0);
		// Idling lets the page change run before onOrder reads the current item.
		shadowOf(Looper.getMainLooper()).idle();
		pager.onOrder(null);
		Intent next = shadowOf(pager).getNextStartedActivity();
		assertEquals(OrderScreen1.class.getName(), next.getComponent().getClassName());
		OrderScreen1 screen = Robolectric.buildActivity(OrderScreen1.class, next).setup().get();
		assertEquals("Classic Oxford Shirt", text(screen, R.id.order_name));
		ViewGroup lines = (ViewGroup) screen.findViewById(R.id.order_lines);
		// One line per associated product of the shirt. Each line joins its option labels, its own
		// price and its own stock.
		assertEquals(4, lines.getChildCount());
		assertEquals("Size: M, Colour: Blue  Rs. 1299.00  In stock: 10", text(lines.getChildAt(0), R.id.line_detail));
		assertEquals("Size: L, Colour: White  Rs. 1349.00  In stock: 10", text(lines.getChildAt(3), R.id.line_detail));
		// Option lines start blank, unlike the popup's default, so untouched lines add nothing.
		assertEquals("", text(lines.getChildAt(0), R.id.edtQty));

		qty(lines, 0, "2");
		qty(lines, 2, "9");
		screen.findViewById(R.id.btnAddToCart).performClick();
		assertEquals("Only 8 in stock", ((EditText) lines.getChildAt(2).findViewById(R.id.edtQty)).getError().toString());
		assertEquals(0, cart().getCount());
		qty(lines, 2, "");
		qty(lines, 3, "1");
		screen.findViewById(R.id.btnAddToCart).performClick();
		assertTrue(screen.isFinishing());

		Cursor c = cart();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// A configurable row carries the parent id plus the chosen option's id and price, but the
		// parent's SKU.
		assertEquals("101", col(c, OrderItem.KEY_CONFIG_PROD_ID));
		assertEquals("111", col(c, OrderItem.KEY_ASSOCIATED_PROD_ID));
		assertEquals("2", col(c, OrderItem.KEY_QTY));
		assertEquals(1299.0, price(c), 0);
		assertEquals("MEN-OXF", col(c, ProductItem.KEY_SKU));
		// The first attribute fills the unsuffixed columns and the second the columns ending in 2.
		assertEquals("size|135|37|M|Size", attrs(c, ""));
		assertEquals("color|92|21|Blue|Colour", attrs(c, "2"));
		c.moveToNext();
		assertEquals("114", col(c, OrderItem.KEY_ASSOCIATED_PROD_ID));
		assertEquals(1349.0, price(c), 0);
		assertEquals("color|92|22|White|Colour", attrs(c, "2"));
		assertEquals(2, Wellenix.count);
	}

	@Test
	public void quickCartOrdersTheSelectedProducts() {
		Robolectric.buildActivity(OrderScreen1.class).setup();
		// With no item extra and nothing selected, OrderScreen1 only toasts the empty cart.
		assertEquals("Cart is empty", ShadowToast.getTextOfLatestToast());
		CategoryDetailsActivity list = openMen();
		// What the pager's onOrder writes with quick cart on.
		String[] pids = { "102", "101" };
		for (int n = 0; n < pids.length; n++) {
			ContentValues vals = new ContentValues();
			// Offsetting time by n keeps the two rows distinct, and the chinos come before the
			// shirt.
			vals.put("time", System.currentTimeMillis() + n);
			vals.put("pid", pids[n]);
			list.getContentResolver().insert(Constant.ORDER_SELECTED_URI, vals);
		}
		OrderScreen1 screen = Robolectric.buildActivity(OrderScreen1.class,
				new Intent(list, OrderScreen1.class)).setup().get();
		assertEquals("Quick cart", text(screen, R.id.order_name));
		ViewGroup lines = (ViewGroup) screen.findViewById(R.id.order_lines);
		// Five lines: one for the chinos and four for the shirt's options, in selection order.
		assertEquals(5, lines.getChildCount());
		assertEquals("Slim Chinos", text(lines.getChildAt(0), R.id.line_name));
		assertEquals("Rs. 1499.00  In stock: 25", text(lines.getChildAt(0), R.id.line_detail));
		// The simple product's line starts at the default quantity, while option lines start
		// blank.
		assertEquals("1", text(lines.getChildAt(0), R.id.edtQty));
		assertEquals("Size: L, Colour: Blue  Rs. 1299.00  In stock: 12", text(lines.getChildAt(2), R.id.line_detail));
		qty(lines, 0, "2");
		qty(lines, 2, "1");
		screen.findViewById(R.id.btnAddToCart).performClick();

		Cursor c = cart();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("102", col(c, ProductItem.KEY_PRODUCT_ID));
		assertEquals("MEN-CHN", col(c, ProductItem.KEY_SKU));
		assertEquals("2", col(c, OrderItem.KEY_QTY));
		c.moveToNext();
		assertEquals("112", col(c, OrderItem.KEY_ASSOCIATED_PROD_ID));
		// After a quick-cart add the screen moves on to OrderScreen3 with isCart set; the
		// single-product popup only finished.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(OrderScreen3.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isCart", false));
	}

	@Test
	public void quantityRulesMinimumStockAndDefault() {
		ProductItem item = new ProductItem();
		item.productId = "103";
		item.name = "Linen Kurta";
		item.sku = "MEN-KRT";
		item.type = "simple";
		item.price = 999;
		item.qty = 3;
		Intent i = new Intent().putExtra("item", item);
		// CART_DEFAULT_QTY is static and shared by all tests, so finally restores it even when an
		// assertion fails. The popup reads it while being built inside the try.
		int defaultQty = Constant.CART_DEFAULT_QTY;
		Order2Popup popup;
		try {
			Constant.CART_DEFAULT_QTY = 2;
			popup = Robolectric.buildActivity(Order2Popup.class, i).setup().get();
			assertEquals("2", text(popup, R.id.edtQty));
		} finally {
			Constant.CART_DEFAULT_QTY = defaultQty;
		}
		EditText edt = (EditText) popup.findViewById(R.id.edtQty);
		// The cases are blank, below the minimum of 1, and one over the stock of 3. Each shows the
		// same text as a field error and as a toast, and leaves the popup open.
		String[][] cases = { { "", "Enter a quantity" }, { "0", "Minimum quantity is 1" },
				{ "4", "Only 3 in stock" } };
		for (String[] k : cases) {
			edt.setText(k[0]);
			popup.findViewById(R.id.btnAddToCart).performClick();
			assertEquals(k[1], edt.getError().toString());
			assertEquals(k[1], ShadowToast.getTextOfLatestToast());
			assertFalse(popup.isFinishing());
		}
		assertEquals(0, cart().getCount());
		// 3 equals the stock and passes, so only a quantity above stock is refused.
		edt.setText("3");
		popup.findViewById(R.id.btnAddToCart).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(1, cart().getCount());

		// A product that is its own option line: all quantities blank or 0 adds nothing.
		OrderScreen1 screen = Robolectric.buildActivity(OrderScreen1.class, i).setup().get();
		ViewGroup lines = (ViewGroup) screen.findViewById(R.id.order_lines);
		assertEquals(1, lines.getChildCount());
		// On this screen 0 counts as no quantity and gives Enter a quantity; -1 gives the minimum
		// message instead.
		qty(lines, 0, "0");
		screen.findViewById(R.id.btnAddToCart).performClick();
		assertEquals("Enter a quantity", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		qty(lines, 0, "-1");
		screen.findViewById(R.id.btnAddToCart).performClick();
		assertEquals("Minimum quantity is 1", ShadowToast.getTextOfLatestToast());
		qty(lines, 0, "2");
		screen.findViewById(R.id.btnAddToCart).performClick();
		Cursor c = cart();
		// The test expects one row holding 2, not a second row beside the popup's 3.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("2", col(c, OrderItem.KEY_QTY));
	}

	@Test
	public void attributeSlotsComeFromTheOptionRows() {
		ProductItem item = new ProductItem();
		item.productId = "900";
		item.name = "Test Tee";
		item.type = Constant.PRODUCT_TYPE_CONFIGURABLE;
		item.price = 300;
		item.qty = 50;
		// Rows as CategoryDetailsActivity stores them, out of index order; 901 has three options,
		// 902 one, and 902 has no price or stock.
		option("901", 1, "color", "92", "21", "Blue", "Colour", "310.00", "4");
		option("901", 0, "size", "135", "37", "M", "Size", "310.00", "4");
		option("901", 2, "fit", "140", "5", "Slim", "Fit", "310.00", "4");
		option("902", 3, "size", "135", "38", "L", "Size", null, null);
		OrderScreen1 screen = Robolectric.buildActivity(OrderScreen1.class,
				new Intent().putExtra("item", item)).setup().get();
		ViewGroup lines = (ViewGroup) screen.findViewById(R.id.order_lines);
		assertEquals(2, lines.getChildCount());
		assertEquals("Size: M, Colour: Blue  Rs. 310.00  In stock: 4", text(lines.getChildAt(0), R.id.line_detail));
		// 902 has no option price or stock, so its line falls back to the product's 300 and shows
		// no stock.
		assertEquals("Size: L  Rs. 300.00", text(lines.getChildAt(1), R.id.line_detail));
		qty(lines, 0, "4");
		// 60 is above the product's qty of 50 yet is accepted, because this line has no stock of
		// its own to check against.
		qty(lines, 1, "60");
		screen.findViewById(R.id.btnAddToCart).performClick();
		Cursor c = cart();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("size|135|37|M|Size", attrs(c, ""));
		assertEquals("color|92|21|Blue|Colour", attrs(c, "2"));
		c.moveToNext();
		assertEquals("902", col(c, OrderItem.KEY_ASSOCIATED_PROD_ID));
		assertEquals(300.0, price(c), 0);
		assertEquals("60", col(c, OrderItem.KEY_QTY));
		assertEquals("size|135|38|L|Size", attrs(c, ""));
		// 902's single option leaves slot 2 unset. getString gives null there, and concatenation
		// prints it as null.
		assertEquals("null|null|null|null|null", attrs(c, "2"));
	}

	/** Opens Men from its section header on the shipped home screen, with the products home stored. */
	private CategoryDetailsActivity openMen() {
		Wellenix.getInstance().getPrefs().setIsLogin(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, startApp()).setup().get();
		ListView sections = (ListView) home.findViewById(R.id.sectionedGrid_list);
		// The home screen fills its sections in the background, so the adapter is null until that
		// work returns.
		waitFor(() -> sections.getAdapter() != null);
		// Position 1 of the sectioned list is the row whose header opens Men. The click starts
		// CategoryDetailsActivity, which next then checks and takes.
		sections.getAdapter().getView(1, null, sections).findViewById(R.id.bookRow_header).performClick();
		return Robolectric.buildActivity(CategoryDetailsActivity.class, next(CategoryDetailsActivity.class)).setup().get();
	}

	/**
	 * Builds the row view for a product id from the list's adapter, so clicks reach the listeners
	 * the adapter binds. An id not in the list fails with an AssertionError naming it.
	 */
	private static View row(CategoryDetailsActivity list, String productId) {
		ListView lv = (ListView) list.findViewById(R.id.product_details);
		ListAdapter a = lv.getAdapter();
		for (int p = 0; p < a.getCount(); p++) {
			if (productId.equals(((ProductItem) a.getItem(p)).productId))
				return a.getView(p, null, lv);
		}
		throw new AssertionError(productId);
	}

	/**
	 * Inserts one option row under configurable product 900. Price and stock are written together
	 * and only when price is given, so a null price leaves both columns unset.
	 */
	private static void option(String asso, int index, String code, String id, String value,
			String label, String codeLabel, String price, String stock) {
		ContentValues v = new ContentValues();
		v.put(AssociatedItem.KEY_CONFIG_PROD_ID, "900");
		v.put(AssociatedItem.KEY_ASSOCIATED_PROD_ID, asso);
		v.put(AssociatedItem.KEY_ATTRIBUTE_CODE, code);
		v.put(AssociatedItem.KEY_ATTRIBUTE_ID, id);
		v.put(AssociatedItem.KEY_ATTRIBUTE_VALUE, value);
		v.put(AssociatedItem.KEY_ATTRIBUTE_VALUE_LABEL, label);
		v.put(AssociatedItem.KEY_ATTRIBUTE_CODE_LABEL, codeLabel);
		if (price != null) {
			v.put(AssociatedItem.KEY_PRICE, price);
			v.put(AssociatedItem.KEY_QTY, stock);
		}
		v.put(AssociatedItem.KEY_INDEX, index);
		Wellenix.getInstance().getContentResolver().insert(Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI, v);
	}

	/**
	 * Sorted by id ascending, which is insertion order, so moveToFirst lands on the first line
	 * added.
	 */
	private static Cursor cart() {
		return Wellenix.getInstance().getContentResolver().query(Constant.ORDER_CONTENT_URI, null, null, null,
				OrderItem.KEY_ID + " ASC");
	}

	private static String col(Cursor c, String name) {
		return c.getString(c.getColumnIndex(name));
	}

	private static String cartBadge(Activity a) {
		// Rebuilding the menu and idling the looper lets the activity redraw its cart icon before
		// the badge layer's count is read.
		a.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar bar = (Toolbar) a.findViewById(R.id.action_bar);
		LayerDrawable icon = (LayerDrawable) bar.getMenu().findItem(R.id.action_cart).getIcon();
		return ((BadgeDrawable) icon.findDrawableByLayerId(R.id.ic_badge)).getCount();
	}

	private static double price(Cursor c) {
		return c.getDouble(c.getColumnIndex(OrderItem.KEY_PRICE));
	}

	private static String attrs(Cursor c, String slot) {
		// Joins one slot's five columns with pipes. Slot "" is the first attribute and "2" the
		// second, so a size option reads like size|135|37|M|Size.
		return col(c, "code" + slot) + "|" + col(c, "attrid" + slot) + "|" + col(c, "value" + slot) + "|"
				+ col(c, "optionslabel" + slot) + "|" + col(c, "label" + slot);
	}

	private static void qty(ViewGroup lines, int line, String text) {
		((EditText) lines.getChildAt(line).findViewById(R.id.edtQty)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
