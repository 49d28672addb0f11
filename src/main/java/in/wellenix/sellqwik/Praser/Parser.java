/*
 * Converts ksoap2 SoapObject trees from the store's catalog calls into CategoryItem and
 * ProductItem maps keyed by id. Each public parse replaces the matching static table and fills it,
 * and the private helpers read single properties, giving null for a missing one or 0 for a missing
 * number. Categories are walked depth first, so one call flattens the whole tree. Products also
 * get their additional attributes and one AssociatedItem per pair of associated product and
 * option. The static tables are shared by all callers, so each parse overwrites what the last one
 * left.
 */
package in.wellenix.sellqwik.Praser;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.SoapObject;

import in.wellenix.sellqwik.DTO.AssociatedItem;
import in.wellenix.sellqwik.DTO.AttrItem;
import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.screens.utils.Constant;

/**
 * Turns the store's SOAP answers into the app's items. The last parse is also kept in the static
 * lists, which the callers clear when they are done.
 */
public class Parser {

	/**
	 * Filled by parseCategory during the recursion, so parseCategories must create it before the
	 * walk starts.
	 */
	public static Hashtable<String, CategoryItem> categoryList;

	public static Hashtable<String, ProductItem> productList;

	/**
	 * catalogCategoryTree: the tree is flattened into one item per category, keyed by id.
	 */
	public static Hashtable<String, CategoryItem> parseCategories(SoapObject tree) {
		// Replaced, not cleared, so a map returned by an earlier call keeps its contents.
		categoryList = new Hashtable<String, CategoryItem>();
		parseCategory(tree);
		return categoryList;
	}

	/**
	 * Adds the node before its children, depth first. A category id seen twice keeps the later
	 * item, and because Hashtable rejects null keys, a node with no category_id throws
	 * NullPointerException.
	 */
	private static void parseCategory(SoapObject category) {
		CategoryItem item = new CategoryItem();
		item.id = getString(category, "category_id");
		item.parentId = getString(category, "parent_id");
		item.name = getString(category, "name");
		item.level = getString(category, "level");
		item.position = getInt(category, "position");
		String image = getString(category, "image");
		// Only a non-empty image name becomes a URL, built as CAT_IMG_URL + CAT_IMG_PATH + name;
		// otherwise imageId stays null.
		if (image != null && image.length() > 0) {
			item.imageId = Constant.CAT_IMG_URL + Constant.CAT_IMG_PATH + image;
		}
		SoapObject children = getObject(category, "children");
		// A missing children property counts as 0, which also stops the recursion at that node.
		int count = children == null ? 0 : children.getPropertyCount();
		item.childrenCount = String.valueOf(count);
		categoryList.put(item.id, item);
		for (int i = 0; i < count; i++) {
			parseCategory((SoapObject) children.getProperty(i));
		}
	}

	/**
	 * catalogCategoryAssignedProducts: one item per product, keyed by product id.
	 */
	public static Hashtable<String, ProductItem> parseProducts(SoapObject products) {
		// Each property of the answer is taken as one product; a product id repeated in the answer
		// keeps only its last item.
		productList = new Hashtable<String, ProductItem>();
		for (int i = 0; i < products.getPropertyCount(); i++) {
			ProductItem item = parseProduct((SoapObject) products.getProperty(i));
			productList.put(item.productId, item);
		}
		return productList;
	}

	/**
	 * catalogProductInfo: the one product, keyed by its id.
	 */
	public static Hashtable<String, ProductItem> parseProductsInfo(SoapObject product) {
		// Wraps the single product in a one-entry map, so callers handle catalogProductInfo the
		// same way as a product list.
		productList = new Hashtable<String, ProductItem>();
		ProductItem item = parseProduct(product);
		productList.put(item.productId, item);
		return productList;
	}

	private static ProductItem parseProduct(SoapObject product) {
		ProductItem item = new ProductItem();
		item.productId = getString(product, "product_id");
		item.type = getString(product, "type");
		item.sku = getString(product, "sku");
		item.position = getInt(product, "position");
		item.name = getString(product, "name");
		item.shortDescription = getString(product, "short_description");
		item.description = getString(product, "description");
		String price = getString(product, "price");
		// A missing price becomes 0.0; a price text that is not a number throws
		// NumberFormatException out of the parse.
		item.price = price == null ? 0 : Double.parseDouble(price);
		item.qty = getInt(product, "qty");
		item.imageId = getString(product, "image");
		item.videourl = getString(product, "video_url");
		item.catId = getString(product, "category_id");
		item.catName = getString(product, "category_name");
		item.createdAt = getString(product, "created_at");
		item.updatedAt = getString(product, "updated_at");

		// Always created, so callers get an empty list rather than null when the answer has no
		// additional_attributes.
		item.additionalAttributeList = new ArrayList<AttrItem>();
		SoapObject attributes = getObject(product, "additional_attributes");
		for (int i = 0; attributes != null && i < attributes.getPropertyCount(); i++) {
			SoapObject attribute = (SoapObject) attributes.getProperty(i);
			AttrItem attr = new AttrItem();
			attr.setAttr_code(getString(attribute, "key"));
			attr.setAttr_value(getString(attribute, "value"));
			item.additionalAttributeList.add(attr);
		}

		// one option row per associated product and configurable attribute
		item.associatedItemList = new ArrayList<AssociatedItem>();
		SoapObject associated = getObject(product, "associated");
		// Rows are flattened, with the simple product's id, sku, price and qty repeated on each of
		// its option rows: two associated products with two options each give four items. An
		// associated product without options adds none.
		for (int i = 0; associated != null && i < associated.getPropertyCount(); i++) {
			SoapObject simple = (SoapObject) associated.getProperty(i);
			SoapObject options = getObject(simple, "options");
			for (int j = 0; options != null && j < options.getPropertyCount(); j++) {
				SoapObject option = (SoapObject) options.getProperty(j);
				AssociatedItem ass = new AssociatedItem();
				ass.setAssociatedProductid(getString(simple, "product_id"));
				ass.setSku(getString(simple, "sku"));
				ass.setPrice(getString(simple, "price"));
				ass.setQty(getString(simple, "qty"));
				ass.setAttr_id(getString(option, "attribute_id"));
				ass.setAttr_code(getString(option, "attribute_code"));
				ass.setAttr_code_label(getString(option, "attribute_label"));
				ass.setAttr_value(getString(option, "value"));
				ass.setAttr_value_label(getString(option, "value_label"));
				item.associatedItemList.add(ass);
			}
		}
		return item;
	}

	/**
	 * Returns null when the property is absent; a present property must be a SoapObject or the
	 * cast fails.
	 */
	private static SoapObject getObject(SoapObject object, String name) {
		if (!object.hasProperty(name)) {
			return null;
		}
		return (SoapObject) object.getProperty(name);
	}

	/**
	 * Null for an absent or null property; any other value is turned into text with toString.
	 */
	private static String getString(SoapObject object, String name) {
		if (!object.hasProperty(name) || object.getProperty(name) == null) {
			return null;
		}
		return object.getProperty(name).toString();
	}

	/**
	 * Missing or empty gives 0, and " 5 " gives 5 after trim; non-numeric text such as "5.0"
	 * throws NumberFormatException.
	 */
	private static int getInt(SoapObject object, String name) {
		String value = getString(object, name);
		return value == null || value.length() == 0 ? 0 : Integer.parseInt(value.trim());
	}
}
