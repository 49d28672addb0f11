/*
 * Holds app-wide settings: server endpoints and login values, content-provider URIs with their
 * MIME types and table names, and feature flags and numeric limits read from string resources.
 * getProductSortingOrder turns the PRODUCT_SORT_ORDER setting into an ordering clause for product
 * queries. Many fields are public static but not final, so any code can reassign them at runtime,
 * and readers then see the changed value.
 */
package in.wellenix.sellqwik.screens.utils;

import android.net.Uri;

import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;

/**
 * Most values come from string resources when the class first loads, through
 * Wellenix.getInstance(). That instance must exist before any field here is touched. A
 * non-numeric resource behind any Integer.parseInt below throws during static initialisation,
 * which leaves the whole class unusable.
 */
public class Constant {

	//branding related information
	
	public static String URL = getString(R.string.url);
	/**
	 * Unlike most neighbouring values, this is a literal in code, so changing it needs a code edit
	 * rather than a resource change.
	 */
	public static String ORDER_URL = "http://shop.example/store/order.php";
	public static String LOGIN_URL = getString(R.string.loginurl);
	public static String ENQUIRY_URL = getString(R.string.enquiryurl);
	/**
	 * A fixed literal, not read from resources.
	 */
	public static final String NAMESPACE = "urn:Magento";
	/**
	 * Login name and API key are read from resources once and cannot be reassigned afterwards.
	 */
	public static final String username = getString(R.string.login_username);
	public static final String apikey = getString(R.string.apikey);
	/**
	 * Also a literal in code, as is the path segment below; both are kept separately from the
	 * resource-based values.
	 */
	public static String CAT_IMG_URL =  "http://shop.example/magento/media";
    public static String CAT_IMG_PATH =  "/catalog/category/";
    
	//branding related information
	
	public static final String DB_NAME = "QwikCell";

	/**
	 * MIME types for the provider's paths; most end in the same segment as their URI below, but
	 * the customer type ends in customert while its URI ends in customer.
	 */
	public static final String CATEGORY_CONTENT_TYPE = "vnd.android.cursor.dir/category";
	public static final String PRODUCT_CONTENT_TYPE = "vnd.android.cursor.dir/product";
	public static final String FAVPRODUCT_CONTENT_TYPE = "vnd.android.cursor.dir/favProduct";
	public static final String PRODUCT_DETAILS_CONTENT_TYPE = "vnd.android.cursor.dir/productDetails";
	public static final String PRODUCT_IMAGES_CONTENT_TYPE = "vnd.android.cursor.dir/productImages";
	public static final String ORDER_CONTENT_TYPE = "vnd.android.cursor.dir/ordert";
	public static final String ORDER_SELECTED_TYPE = "vnd.android.cursor.dir/orderselected";
	public static final String CUSTOMER_CONTENT_TYPE = "vnd.android.cursor.dir/customert";
	public static final String CUSTOMER_GROUP_CONTENT_TYPE = "vnd.android.cursor.dir/customergroup";
	public static final String PRODUCT_ASSOCIATED_SKUS_CONTENT_TYPE = "vnd.android.cursor.dir/productAssSkus";
	public static final String PRODUCT_ASSOCIATED_OPTIONS_CONTENT_TYPE = "vnd.android.cursor.dir/productAssOptions";
	public static final String PRODUCT_ADDITIONAL_ATTRIBUTES_CONTENT_TYPE = "vnd.android.cursor.dir/productaddattrs";
	public static final String NOTIFICATION_CONTENT_TYPE = "vnd.android.cursor.dir/notifications";

	/**
	 * All URIs share one authority; the last path segment of each equals the TABLE_ constant of
	 * the same name, for example favProduct for FAVPRODUCT_CONTENT_URI, which UserList queries.
	 */
	public static final Uri CATEGORY_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/category");
	public static final Uri PRODUCT_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/product");
	public static final Uri FAVPRODUCT_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/favProduct");
	public static final Uri PRODUCT_DETAILS_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/productDetails");
	public static final Uri PRODUCT_IMAGES_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/productImages");
	public static final Uri ORDER_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/ordert");
	public static final Uri ORDER_SELECTED_URI =  Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/orderselected");
	public static final Uri CUSTOMER_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/customer");
	public static final Uri CUSTOMER_GROUP_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/customergroup");
	public static final Uri PRODUCT_ASSOCIATED_SKUS_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/productAssSkus");
	public static final Uri PRODUCT_ASSOCIATED_OPTIONS_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/productAssOptions");
	public static final Uri PRODUCT_ADDITIONAL_ATTRIBUTES_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/productaddattrs");
	public static final Uri NOTIFICATION_CONTENT_URI = Uri.parse("content://in.wellenix.sellqwik.luxus.DTO.DB.DB/notifications");
	
	/**
	 * Table names match the URI path segments above one for one, so a new table needs an entry in
	 * both places.
	 */
	public static final String TABLE_CATEGORY = "category";
	public static final String TABLE_PRODUCT = "product";
	public static final String TABLE_FAVPRODUCT = "favProduct";
	public static final String TABLE_PRODUCT_DETAILS = "productDetails";
	public static final String TABLE_PRODUCT_IMAGES = "productImages";
	public static final String TABLE_ORDER = "ordert";
	public static final String TABLE_ORDER_SELECTED = "orderselected";
	public static final String TABLE_CUSTOMER = "customer";
	public static final String TABLE_CUSTOMER_GROUP = "customergroup";
	public static final String TABLE_PRODUCT_ASSOCIATED_SKUS = "productAssSkus";
	public static final String TABLE_PRODUCT_ASSOCIATED_OPTIONS = "productAssOptions";
	public static final String TABLE_PRODUCT_ADDITIONAL_ATTRIBUTES = "productaddattrs";	
	public static final String TABLE_NOTIFICATION = "notifications";
	
	/**
	 * Integer.parseInt accepts only an optional sign and decimal digits, so a resource value such
	 * as " 5" with a space or "5.0" throws.
	 */
	public static final int DISTRIBUTOR_LIST_EXPIRY = Integer.parseInt(getString(R.string.distributor_list_expiry));
	public static final int CAT_EXPIRY =Integer.parseInt(getString(R.string.cat_expiry));
	public static final int PRO_INFO_EXPIRY =Integer.parseInt(getString(R.string.pro_info_expiry));
	public static final int PRO_EXPIRY =  Integer.parseInt(getString(R.string.pro_expiry));
	public static final int SESSION_EXPIRY = Integer.parseInt(getString(R.string.session_expiry));
	/**
	 * Boolean.parseBoolean never throws; it gives true only for "true" in any case, and every
	 * other text, including "1" or "yes", gives false.
	 */
	public static final boolean DEBUG = Boolean.parseBoolean(getString(R.string.debug));

	public static final boolean ENABLE_LOGIN = Boolean.parseBoolean(getString(R.string.enable_login));
	
	public static final boolean ENABLE_LOGIN_FOR_ORDER = Boolean.parseBoolean(getString(R.string.enable_login_for_order));
	
	public static final boolean ENABLE_ORDER_QUICK_CART = Boolean.parseBoolean(getString(R.string.enable_order_quick_cart));
	
	public static final String PRODUCT_TYPE_CONFIGURABLE = getString(R.string.product_type_configurable);
	
	public static final String PRODUCT_TYPE_ASSOCIATED_SIMPLE = getString(R.string.product_type_associated_simple);
	
	
	
	public static final String ENQUIRY_PRODUCT_ID = getString(R.string.enquiry_product_id);
	public static final String ENQUIRY_PRODUCT_SKU = getString(R.string.enquiry_product_sku);
	
	public static final String CUSTOMER_GROUP_TYPE = getString(R.string.customer_group_type);
	
	public static final boolean ALIGN_TITLE_LEFT = Boolean.parseBoolean(getString(R.string.align_title_left));

	public static final boolean ENABLE_PRODUCTINFO = Boolean.parseBoolean(getString(R.string.enable_productinfo));

	public static final boolean ENABLE_STOCK_QTY_CHECK = Boolean.parseBoolean(getString(R.string.enable_stock_qty_check));

	public static final boolean ENABLE_STOCK_DISPLAY = Boolean.parseBoolean(getString(R.string.enable_stock_display));
	
	public static final boolean ENABLE_PRODUCTINFO_REFRESH_ALWAYS = Boolean.parseBoolean(getString(R.string.enable_productinfo_refresh_always));
	
	/**
	 * Parsed like the other integers; a non-numeric resource stops the class from loading.
	 */
	public static final int FAV_TYPE = Integer.parseInt(getString(R.string.fav_type));
	
	public static final boolean ENABLE_IMAGE_TITLE = Boolean.parseBoolean(getString(R.string.enable_image_title));

	public static final boolean ENABLE_PRODUCT_IMAGE_DISPLAY_FIX = Boolean.parseBoolean(getString(R.string.enable_product_image_display_fix));

	public static final boolean ENABLE_SPEC_TABLE_MULTI_COLUMNS_FIT_OK = Boolean.parseBoolean(getString(R.string.enable_spec_table_multi_columns_fit_ok));
	
	public static final boolean ENABLE_ASSOCIATED_TABLE_VERTICAL = Boolean.parseBoolean(getString(R.string.enable_associated_table_vertical));
	
	public static final int MINIMUM_QTY_ALLOWED = Integer.parseInt(getString(R.string.minimum_qty_allowed));

	public static final int NUM_OF_ROWS = Integer.parseInt(getString(R.string.num_of_rows));

	public static final int NUM_OF_COLUMNS = Integer.parseInt(getString(R.string.num_of_columns));

	/**
	 * These container values are not final, so code elsewhere can reassign them after loading.
	 */
	public static int CONTAINER= Integer.parseInt(getString(R.string.container));

	public static int JEZZYVIEW_CONTAINER=Integer.parseInt(getString(R.string.jezzyview_container));

	public static int HOME_ITEM_CONTAINER=Integer.parseInt(getString(R.string.home_item_container));

	public static int CATEGORY_ITEM_CONTAINER=Integer.parseInt(getString(R.string.category_item_container));

	public static int SUBCAT_CONTAINER=Integer.parseInt(getString(R.string.subcat_container));

	public static int HOME_SCREEN=Integer.parseInt(getString(R.string.home_screen));
	
	/**
	 * Used exactly as written in the resource, without trimming.
	 */
	public static final String CURRENCY_SYMBOL = getString(R.string.currency_symbol);
	
	public static final int MIN_EMS = Integer.parseInt(getString(R.string.min_ems));

	public static final boolean USE_LOGIN_ORDER = Boolean.parseBoolean(getString(R.string.use_login_order));
	
	public static final boolean ENABLE_DISTRIBUTOR_SELECTION = Boolean.parseBoolean(getString(R.string.enable_distributor_selection));
	
	public static final boolean DISABLE_TOP_SLIDER_CLICK = Boolean.parseBoolean(getString(R.string.disable_slider_click));
	
	public static final String CHECK_UPDATE_URL = getString(R.string.updateurl);
	
	/**
	 * A literal category name, not a resource, so it does not change with the resource set.
	 */
	public static final String BANNER_CAT_NAME = "Banner Categories";
	
	public static String FLURRY_ACCOUNT = getString(R.string.flurry_account);
	
	public static boolean ZOOM_ENABLE = Boolean.parseBoolean(getString(R.string.zoom_enable));
	
	/**
	 * Not final, so a reassignment changes what getProductSortingOrder returns on its next call.
	 */
	public static int PRODUCT_SORT_ORDER = Integer.parseInt(getString(R.string.product_sort_order));
	
	public static boolean DISPLAY_CUSTOMER_DATA_ALWAYS = Boolean.parseBoolean(getString(R.string.display_customer_data_always));
	
	public static boolean DISPLAY_TOUR_ACTIVITY = Boolean.parseBoolean(getString(R.string.display_tour_activity));
	
	public static int CART_DEFAULT_QTY = Integer.parseInt(getString(R.string.cart_default_qty));

	/**
	 * Every lookup goes through the Wellenix instance, so these calls depend on it being
	 * initialised.
	 */
	public static String getString(int id){
		// Fields above call this only once, while the class loads, so a later change in resources
		// does not reach them; only direct calls made afterwards see current values.
		return Wellenix.getInstance().getString(id);
	}
	
	/**
	 * Maps PRODUCT_SORT_ORDER to an ordering clause without the ORDER BY keyword: 0 sorts by
	 * position, 1 by name, 2 by update time, all ascending, and 3 gives a random order. For
	 * example, a setting of 1 yields KEY_NAME followed by " ASC".
	 */
	public static String getProductSortingOrder(){		
		String order = null;
		switch (PRODUCT_SORT_ORDER) {
		case 0:
			order = ProductItem.KEY_POSITION + " ASC";
			break;
		case 1:
			order = ProductItem.KEY_NAME + " ASC";
			break;
		case 2:
			order = ProductItem.KEY_UPDATED_AT + " ASC";
			break;
		case 3:
			// RANDOM() is evaluated by SQLite for each row, so every query returns a different
			// order.
			order = "RANDOM()";
			break;
		// Negative or unknown values such as 7 fall back to the same position ordering as case 0,
		// so an ordering string is always returned.
		default:
			order = ProductItem.KEY_POSITION + " ASC";
			break;
		}		
		return order;
	}
}
