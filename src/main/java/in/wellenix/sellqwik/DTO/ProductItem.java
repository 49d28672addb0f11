/*
 * Carries one product as Parser fills it from the store's answer, with the KEY_ constants naming
 * the columns shared by DB's product and favourite tables.
 */
package in.wellenix.sellqwik.DTO;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductItem implements Serializable {

	private static final long serialVersionUID = 1L;

	// product columns
	public static String KEY_ID = "_id";
	public static String KEY_PRODUCT_ID = "productId";
	public static String KEY_CATID = "catId";
	public static String KEY_NAME = "name";
	public static String KEY_SKU = "sku";
	public static String KEY_TYPE = "type";
	public static String KEY_POSITION = "position";
	public static String KEY_DESCRIPTION = "description";
	public static String KEY_SHORTDESCRIPTION = "shortdescription";
	public static String KEY_PRICE = "price";
	public static String KEY_QTY = "qty";
	public static String KEY_IMAGE = "image";
	public static String KEY_VIDEOURL = "videourl";
	public static String KEY_CREATED_AT = "createdat";
	public static String KEY_UPDATED_AT = "updatedat";
	public static String KEY_ISFAV = "isfav";
	public static String KEY_TIME = "instime";
	public static String KEY_USER = "user";
	public static String KEY_EMAIL = "email";

	public String productId;
	public String catId;
	public String catName;
	public String name;
	public String sku;
	public String type;
	public int position;
	public String description;
	public String shortDescription;
	/**
	 * A missing price is parsed as 0, and qty and position default to 0 when missing or empty,
	 * because Parser does so.
	 */
	public double price;
	public int qty;
	public String imageId;
	public String videourl;
	public String createdAt;
	public String updatedAt;
	public String isFav;
	public String ins_time;
	public String user;
	public String email;
	/**
	 * Not set by Parser or by the shown database columns; it stays false unless a caller sets it.
	 */
	public boolean isSubCat;

	/**
	 * Transient, so these lists are skipped by Java serialization and come back null on an item
	 * that was serialized and read back, for example through a serializable extra; Parser always
	 * creates both lists, possibly empty.
	 */
	public transient ArrayList<AssociatedItem> associatedItemList;
	public transient ArrayList<AttrItem> additionalAttributeList;

}
