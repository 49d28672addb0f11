/*
 * Tests, run under Robolectric against the shop's SOAP service through ksoap2, cover how Parser
 * turns the service's answers into tables keyed by id and how the app's content provider stores
 * rows. The first test logs in once and passes the returned session id to every later call,
 * covering the category tree, products assigned to a category (with their options and extra
 * attributes), product info and a text search. The second test drives every provider table through
 * insert, update, delete and query, then checks which tables the application's expiry call
 * empties. The third sets the shared sort-order setting and checks the order of provider queries.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import in.wellenix.sellqwik.DTO.AssociatedItem;
import in.wellenix.sellqwik.DTO.AttrItem;
import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Praser.Parser;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.junit.Test;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.RuntimeEnvironment;

public class ParserProviderTest extends AppTestBase {

	@Test
	public void parserReadsTreeProductsOptionsAttributesInfoAndSearchAnswers() throws Exception {
		// The string form of the login response is the session id, so login must come first and
		// each later request carries it as "sessionId".
		String session = call("login", "username", Constant.username, "apiKey", Constant.apikey).toString();

		// Lookups below use ids as strings because parseCategories keys the table by category id.
		Hashtable<String, CategoryItem> tree = Parser.parseCategories((SoapObject) call("catalogCategoryTree", "sessionId", session));
		assertEquals(12, tree.size());
		CategoryItem home = tree.get("3");
		assertEquals("Home", home.name);
		assertEquals("2", home.parentId);
		assertEquals("2", home.level);
		assertEquals("5", home.childrenCount);
		CategoryItem dresses = tree.get("10");
		assertEquals("9", dresses.parentId);
		assertEquals("4", dresses.level);
		assertEquals(1, dresses.position);
		assertEquals("0", dresses.childrenCount);
		assertEquals("http://shop.example/magento/media/catalog/category/dresses.png", dresses.imageId);
		// A category without an image leaves imageId null, not an empty string.
		assertNull(tree.get("1").imageId);

		Hashtable<String, ProductItem> men = Parser.parseProducts((SoapObject) call("catalogCategoryAssignedProducts",
				"sessionId", session, "categoryId", "8", "customergroupId", "2"));
		assertEquals(new HashSet<String>(Arrays.asList("101", "102", "103")), men.keySet());
		ProductItem shirt = men.get("101");
		assertEquals("configurable", shirt.type);
		assertEquals("MEN-OXF", shirt.sku);
		assertEquals(1, shirt.position);
		assertEquals(1099.0, shirt.price, 0);
		assertEquals(40, shirt.qty);
		assertEquals("8", shirt.catId);
		assertEquals("Men", shirt.catName);
		assertEquals("http://shop.example/magento/media/catalog/product/oxford-shirt.png", shirt.imageId);
		assertNull(shirt.videourl);
		// Option getters return text, so an option's price reads "1099.00" while the product's own
		// price is a double.
		assertEquals(8, shirt.associatedItemList.size());
		AssociatedItem option = shirt.associatedItemList.get(1);
		assertEquals(Arrays.asList("111", "92", "color", "Colour", "21", "Blue", "1099.00", "10"),
				Arrays.asList(option.getAssociatedProductid(), option.getAttr_id(), option.getAttr_code(),
						option.getAttr_code_label(), option.getAttr_value(), option.getAttr_value_label(),
						option.getPrice(), option.getQty()));
		assertEquals(3, shirt.additionalAttributeList.size());
		assertEquals("Fit", shirt.additionalAttributeList.get(1).getAttr_code());
		assertEquals("Regular", shirt.additionalAttributeList.get(1).getAttr_value());
		ProductItem kurta = men.get("103");
		assertEquals(999.0, kurta.price, 0);
		assertEquals(3, kurta.qty);
		// A product without options still gets empty lists rather than null, since size() is
		// called on both.
		assertEquals(0, kurta.associatedItemList.size());
		assertEquals(0, kurta.additionalAttributeList.size());

		// parseProductsInfo also returns a table keyed by product id, even for a single product,
		// hence the get("301").
		ProductItem watch = Parser.parseProductsInfo((SoapObject) call("catalogProductInfo", "sessionId", session,
				"productId", "301")).get("301");
		assertEquals("http://shop.example/magento/media/video/leather-watch.mp4", watch.videourl);
		assertEquals("12", watch.catId);
		assertEquals("Accessories", watch.catName);
		assertEquals(3499.0, watch.price, 0);
		assertEquals("2014-06-17 10:00:00", watch.updatedAt);

		// A search uses the same operation with "searchText" in place of "categoryId", and the
		// same parser reads the answer.
		assertEquals(new HashSet<String>(Arrays.asList("201", "202")), Parser.parseProducts((SoapObject) call(
				"catalogCategoryAssignedProducts", "sessionId", session, "searchText", "DRESS")).keySet());
	}

	@Test
	public void providerKeepsEachTableAndUpdatesAndDeletesBySelection() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Each entry pairs a content URI with a column to filter on; the selected-order table is
		// filtered on the literal "pid".
		Object[][] tables = { { Constant.CATEGORY_CONTENT_URI, CategoryItem.KEY_CATEGORY_ID },
				{ Constant.PRODUCT_CONTENT_URI, ProductItem.KEY_PRODUCT_ID },
				{ Constant.FAVPRODUCT_CONTENT_URI, ProductItem.KEY_PRODUCT_ID },
				{ Constant.PRODUCT_DETAILS_CONTENT_URI, ProductItem.KEY_PRODUCT_ID },
				{ Constant.PRODUCT_IMAGES_CONTENT_URI, ProductItem.KEY_PRODUCT_ID },
				{ Constant.ORDER_CONTENT_URI, ProductItem.KEY_PRODUCT_ID },
				{ Constant.ORDER_SELECTED_URI, "pid" },
				{ Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI, AssociatedItem.KEY_CONFIG_PROD_ID },
				{ Constant.PRODUCT_ADDITIONAL_ATTRIBUTES_CONTENT_URI, AttrItem.KEY_PRODUCT_ID },
				{ Constant.NOTIFICATION_CONTENT_URI, NotificationItem.KEY_TYPE_MSG } };
		for (Object[] t : tables) {
			Uri uri = (Uri) t[0];
			String col = (String) t[1];
			for (String v : new String[] { "a", "b", "c" })
				assertNotNull(cr.insert(uri, values(col, v)));
			// With rows "a", "b", "c", one update and one delete by bound argument each touch
			// exactly one row, leaving "z" and "c".
			assertEquals(1, cr.update(uri, values(col, "z"), col + "=?", new String[] { "a" }));
			assertEquals(1, cr.delete(uri, col + "=?", new String[] { "b" }));
			// A descending sort puts "z" before "c", so the first row proves the update, and the
			// URI in the message names a failing table.
			Cursor c = cr.query(uri, new String[] { col }, null, null, col + " DESC");
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals(uri.toString(), "z", c.getString(0));
		}

		// A category id and a product in one category are kept once; the same product may sit in two.
		cr.insert(Constant.CATEGORY_CONTENT_URI, values(CategoryItem.KEY_CATEGORY_ID, "c"));
		assertEquals(2, cr.query(Constant.CATEGORY_CONTENT_URI, null, null, null, null).getCount());
		ContentValues p = values(ProductItem.KEY_PRODUCT_ID, "101");
		p.put(ProductItem.KEY_CATID, "8");
		cr.insert(Constant.PRODUCT_CONTENT_URI, p);
		// A second insert of the same product and category adds no row; only the change of catId
		// to "4" adds one, giving two rows for "101".
		cr.insert(Constant.PRODUCT_CONTENT_URI, p);
		p.put(ProductItem.KEY_CATID, "4");
		cr.insert(Constant.PRODUCT_CONTENT_URI, p);
		assertEquals(2, cr.query(Constant.PRODUCT_CONTENT_URI, null, ProductItem.KEY_PRODUCT_ID + "=?",
				new String[] { "101" }, null).getCount());

		// The refresh of the home screens clears the catalogue and keeps favourites and orders.
		Wellenix.getInstance().expirData();
		// The four catalogue tables must be empty, while the other six still hold their two rows
		// each; the == tests rely on the Constant URIs being the same objects.
		for (Object[] t : tables) {
			int left = cr.query((Uri) t[0], null, null, null, null).getCount();
			assertEquals(t[0].toString(), t[0] == Constant.CATEGORY_CONTENT_URI || t[0] == Constant.PRODUCT_CONTENT_URI
					|| t[0] == Constant.PRODUCT_DETAILS_CONTENT_URI || t[0] == Constant.PRODUCT_IMAGES_CONTENT_URI ? 0 : 2, left);
		}
		try {
			// A path the provider does not serve must throw IllegalArgumentException; fail() runs
			// only if the query returns.
			cr.query(Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/other"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void productSortingOrderFollowsSettingInProviderQueries() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Each row's name, position and update time are chosen so that each sort setting gives a
		// different order.
		String[][] rows = { { "Slim Chinos", "1", "2014-06-11" }, { "Linen Kurta", "2", "2014-06-10" },
				{ "Classic Oxford Shirt", "3", "2014-06-12" } };
		for (String[] r : rows) {
			ContentValues v = values(ProductItem.KEY_NAME, r[0]);
			v.put(ProductItem.KEY_POSITION, Integer.parseInt(r[1]));
			v.put(ProductItem.KEY_UPDATED_AT, r[2]);
			cr.insert(Constant.PRODUCT_CONTENT_URI, v);
		}
		// PRODUCT_SORT_ORDER is static and shared by all tests, so it is restored in finally even
		// when an assertion fails.
		int saved = Constant.PRODUCT_SORT_ORDER;
		try {
			// Setting 0 and setting 4 both give the rows in position order 1, 2, 3; setting 1
			// gives the names alphabetically; setting 2 gives the oldest update first.
			String[][] expected = { { "Slim Chinos", "Linen Kurta", "Classic Oxford Shirt" },
					{ "Classic Oxford Shirt", "Linen Kurta", "Slim Chinos" },
					{ "Linen Kurta", "Slim Chinos", "Classic Oxford Shirt" }, null,
					{ "Slim Chinos", "Linen Kurta", "Classic Oxford Shirt" } };
			for (int order = 0; order < expected.length; order++) {
				Constant.PRODUCT_SORT_ORDER = order;
				// Setting 3 gives a random order, so only its clause is checked, and the rows are
				// not compared one by one.
				if (expected[order] == null)
					assertEquals("RANDOM()", Constant.getProductSortingOrder());
				Cursor c = cr.query(Constant.PRODUCT_CONTENT_URI, new String[] { ProductItem.KEY_NAME }, null, null,
						Constant.getProductSortingOrder());
				HashSet<String> seen = new HashSet<String>();
				for (int i = 0; c.moveToNext(); i++) {
					seen.add(c.getString(0));
					if (expected[order] != null)
						assertEquals(expected[order][i], c.getString(0));
				}
				// For every setting, including the random one, all three rows must come back with
				// none repeated.
				assertEquals(3, seen.size());
			}
		} finally {
			Constant.PRODUCT_SORT_ORDER = saved;
		}
	}

	/**
	 * Builds a one-column row; callers put further columns on the returned object.
	 */
	private static ContentValues values(String column, String value) {
		ContentValues v = new ContentValues();
		v.put(column, value);
		return v;
	}

	/** One SOAP call as the app's tasks make it. */
	private static Object call(String operation, String... args) throws Exception {
		// The envelope uses SOAP 1.1 with the dotNet flag and the standard XSD and encoding
		// namespaces.
		SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		env.dotNet = true;
		env.xsd = SoapSerializationEnvelope.XSD;
		env.enc = SoapSerializationEnvelope.ENC;
		SoapObject request = new SoapObject(Constant.NAMESPACE, operation);
		// The arguments are read as name/value pairs, so an odd count would index past the end of
		// args.
		for (int i = 0; i < args.length; i += 2)
			request.addProperty(args[i], args[i + 1]);
		env.setOutputSoapObject(request);
		// The call uses an empty SOAP action, and getResponse returns either a SoapObject or a
		// primitive such as the login answer, which is why callers cast.
		new HttpTransportSE(Constant.URL).call("", env);
		return env.getResponse();
	}
}
