/*
 * Backs the app's content URIs with one SQLite database: the last path segment of a URI names the
 * table, and query, insert, update and delete pass straight through to SQLiteDatabase on that
 * table. The inner helper creates all ten tables on first open; the category and product tables
 * replace a row on a conflicting key, so repeated inserts of the same item overwrite it. Callers
 * must use a URI whose last segment is a known table name, or the call throws.
 */
package in.wellenix.sellqwik.luxus.DTO.DB;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import in.wellenix.sellqwik.DTO.AssociatedItem;
import in.wellenix.sellqwik.DTO.AttrItem;
import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.DTO.OrderItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.screens.OrderScreen1;
import in.wellenix.sellqwik.screens.utils.Constant;

/**
 * The app's content provider: one table per content uri, named by the uri's last path segment.
 */
public class DB extends ContentProvider {

	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file and calls
	 * onUpgrade when it is higher.
	 */
	private static final int DB_VERSION = 1;

	private DBHelper dbHelper;

	@Override
	public boolean onCreate() {
		// The database itself is opened lazily by the first getReadableDatabase or
		// getWritableDatabase call, not here.
		dbHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// getTable has already thrown for any unknown URI, so the final return below is reached
		// only for the notification table.
		String table = getTable(uri);
		if (table.equals(Constant.TABLE_CATEGORY))
			return Constant.CATEGORY_CONTENT_TYPE;
		if (table.equals(Constant.TABLE_PRODUCT))
			return Constant.PRODUCT_CONTENT_TYPE;
		if (table.equals(Constant.TABLE_FAVPRODUCT))
			return Constant.FAVPRODUCT_CONTENT_TYPE;
		if (table.equals(Constant.TABLE_PRODUCT_DETAILS))
			return Constant.PRODUCT_DETAILS_CONTENT_TYPE;
		if (table.equals(Constant.TABLE_PRODUCT_IMAGES))
			return Constant.PRODUCT_IMAGES_CONTENT_TYPE;
		if (table.equals(Constant.TABLE_ORDER))
			return Constant.ORDER_CONTENT_TYPE;
		if (table.equals(Constant.TABLE_ORDER_SELECTED))
			return Constant.ORDER_SELECTED_TYPE;
		if (table.equals(Constant.TABLE_PRODUCT_ASSOCIATED_OPTIONS))
			return Constant.PRODUCT_ASSOCIATED_OPTIONS_CONTENT_TYPE;
		if (table.equals(Constant.TABLE_PRODUCT_ADDITIONAL_ATTRIBUTES))
			return Constant.PRODUCT_ADDITIONAL_ATTRIBUTES_CONTENT_TYPE;
		return Constant.NOTIFICATION_CONTENT_TYPE;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(getTable(uri), projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, which is reported as a null URI. On the
		// category and product tables a conflicting key makes SQLite replace the old row, so the
		// new row gets a fresh _id.
		long id = db.insert(getTable(uri), null, values);
		if (id < 0)
			return null;
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.update(getTable(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null where-clause is replaced with "1", which still deletes every row but makes SQLite
		// report how many it deleted.
		if (selection == null)
			selection = "1";
		return db.delete(getTable(uri), selection, selectionArgs);
	}

	private String getTable(Uri uri) {
		// Only the last segment counts, so a URI with an appended row id, such as one returned by
		// insert, names the id, not a table, and is rejected.
		String table = uri.getLastPathSegment();
		if (Constant.TABLE_CATEGORY.equals(table)
				|| Constant.TABLE_PRODUCT.equals(table)
				|| Constant.TABLE_FAVPRODUCT.equals(table)
				|| Constant.TABLE_PRODUCT_DETAILS.equals(table)
				|| Constant.TABLE_PRODUCT_IMAGES.equals(table)
				|| Constant.TABLE_ORDER.equals(table)
				|| Constant.TABLE_ORDER_SELECTED.equals(table)
				|| Constant.TABLE_PRODUCT_ASSOCIATED_OPTIONS.equals(table)
				|| Constant.TABLE_PRODUCT_ADDITIONAL_ATTRIBUTES.equals(table)
				|| Constant.TABLE_NOTIFICATION.equals(table))
			return table;
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static class DBHelper extends SQLiteOpenHelper {

		/**
		 * Every instance opens the same file named by Constant.DB_NAME.
		 */
		DBHelper(Context context) {
			super(context, Constant.DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// categoryId is unique and replaces on conflict, so saving a category again overwrites
			// its row.
			db.execSQL("CREATE TABLE " + Constant.TABLE_CATEGORY + " ("
					+ CategoryItem.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ CategoryItem.KEY_CATEGORY_ID + " TEXT UNIQUE ON CONFLICT REPLACE, "
					+ CategoryItem.KEY_NAME + " TEXT, "
					+ CategoryItem.KEY_PARENTID + " TEXT, "
					+ CategoryItem.KEY_IMAGE + " TEXT, "
					+ CategoryItem.KEY_LEVEL + " TEXT, "
					+ CategoryItem.KEY_POSTION + " INTEGER, "
					+ CategoryItem.KEY_CHILDREN_COUNT + " TEXT, "
					+ CategoryItem.KEY_TIME + " INTEGER)");
			// The unique pair is productId with catId, so the same product listed under two
			// categories keeps two rows, and a repeat in one category replaces the old row.
			db.execSQL("CREATE TABLE " + Constant.TABLE_PRODUCT + " ("
					+ productColumns() + ", UNIQUE (" + ProductItem.KEY_PRODUCT_ID
					+ ", " + ProductItem.KEY_CATID + ") ON CONFLICT REPLACE)");
			// The favourite table shares the product columns but has no unique key, so the same
			// product can be stored more than once.
			db.execSQL("CREATE TABLE " + Constant.TABLE_FAVPRODUCT + " ("
					+ productColumns() + ")");
			db.execSQL("CREATE TABLE " + Constant.TABLE_PRODUCT_DETAILS + " ("
					+ ProductItem.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ProductItem.KEY_PRODUCT_ID + " TEXT)");
			db.execSQL("CREATE TABLE " + Constant.TABLE_PRODUCT_IMAGES + " ("
					+ ProductItem.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ProductItem.KEY_PRODUCT_ID + " TEXT, "
					+ ProductItem.KEY_IMAGE + " TEXT)");
			// Holds the option rows Parser builds; OrderScreen1 reads them by the configurable
			// product's id, ordered by the index column.
			db.execSQL("CREATE TABLE " + Constant.TABLE_PRODUCT_ASSOCIATED_OPTIONS + " ("
					+ AssociatedItem.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ AssociatedItem.KEY_CONFIG_PROD_ID + " TEXT, "
					+ AssociatedItem.KEY_ASSOCIATED_PROD_ID + " TEXT, "
					+ AssociatedItem.KEY_ATTRIBUTE_CODE + " TEXT, "
					+ AssociatedItem.KEY_ATTRIBUTE_ID + " TEXT, "
					+ AssociatedItem.KEY_ATTRIBUTE_VALUE + " TEXT, "
					+ AssociatedItem.KEY_ATTRIBUTE_VALUE_LABEL + " TEXT, "
					+ AssociatedItem.KEY_ATTRIBUTE_CODE_LABEL + " TEXT, "
					+ AssociatedItem.KEY_PRICE + " TEXT, "
					+ AssociatedItem.KEY_QTY + " TEXT, "
					+ AssociatedItem.KEY_INDEX + " INTEGER)");
			db.execSQL("CREATE TABLE " + Constant.TABLE_PRODUCT_ADDITIONAL_ATTRIBUTES + " ("
					+ AttrItem.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ AttrItem.KEY_PRODUCT_ID + " TEXT, "
					+ AttrItem.KEY_ATTRIBUTE_CODE + " TEXT, "
					+ AttrItem.KEY_ATTRIBUTE_VALUE + " TEXT)");
			// Each row is one cart line: product fields, price as REAL, qty as INTEGER, the
			// associated product and two attribute slots, the second slot named by OrderScreen1's
			// KEY_ATTRIBUTE_*2 constants.
			db.execSQL("CREATE TABLE " + Constant.TABLE_ORDER + " ("
					+ OrderItem.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ProductItem.KEY_PRODUCT_ID + " TEXT, "
					+ ProductItem.KEY_NAME + " TEXT, "
					+ ProductItem.KEY_SKU + " TEXT, "
					+ ProductItem.KEY_IMAGE + " TEXT, "
					+ OrderItem.KEY_CONFIG_PROD_ID + " TEXT, "
					+ OrderItem.KEY_ASSOCIATED_PROD_ID + " TEXT, "
					+ OrderItem.KEY_PRICE + " REAL, "
					+ OrderItem.KEY_QTY + " INTEGER, "
					+ OrderItem.KEY_INDEX + " INTEGER, "
					+ OrderItem.KEY_ATTRIBUTE_CODE + " TEXT, "
					+ OrderItem.KEY_ATTRIBUTE_ID + " TEXT, "
					+ OrderItem.KEY_ATTRIBUTE_VALUE + " TEXT, "
					+ OrderItem.KEY_ATTRIBUTE_VALUE_LABEL + " TEXT, "
					+ OrderItem.KEY_ATTRIBUTE_CODE_LABEL + " TEXT, "
					+ OrderScreen1.KEY_ATTRIBUTE_CODE2 + " TEXT, "
					+ OrderScreen1.KEY_ATTRIBUTE_ID2 + " TEXT, "
					+ OrderScreen1.KEY_ATTRIBUTE_VALUE2 + " TEXT, "
					+ OrderScreen1.KEY_ATTRIBUTE_VALUE_LABEL2 + " TEXT, "
					+ OrderScreen1.KEY_ATTRIBUTE_CODE_LABEL2 + " TEXT)");
			// OrderScreen1 reads pid from this table ordered by time to build the quick cart.
			db.execSQL("CREATE TABLE " + Constant.TABLE_ORDER_SELECTED + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "pid TEXT, "
					+ "time INTEGER)");
			db.execSQL("CREATE TABLE " + Constant.TABLE_NOTIFICATION + " ("
					+ NotificationItem.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ NotificationItem.KEY_TYPE_MSG + " TEXT, "
					+ NotificationItem.KEY_ISREAD_NOTIFY + " INTEGER, "
					+ NotificationItem.KEY_TIME + " TEXT)");
		}

		/**
		 * Shared by the product and favourite tables so both keep the same columns; the text has
		 * no trailing comma because callers append either a constraint or the closing bracket.
		 */
		private static String productColumns() {
			return ProductItem.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ProductItem.KEY_PRODUCT_ID + " TEXT, "
					+ ProductItem.KEY_CATID + " TEXT, "
					+ ProductItem.KEY_NAME + " TEXT, "
					+ ProductItem.KEY_SKU + " TEXT, "
					+ ProductItem.KEY_TYPE + " TEXT, "
					+ ProductItem.KEY_POSITION + " INTEGER, "
					+ ProductItem.KEY_DESCRIPTION + " TEXT, "
					+ ProductItem.KEY_SHORTDESCRIPTION + " TEXT, "
					+ ProductItem.KEY_PRICE + " REAL, "
					+ ProductItem.KEY_QTY + " INTEGER, "
					+ ProductItem.KEY_IMAGE + " TEXT, "
					+ ProductItem.KEY_VIDEOURL + " TEXT, "
					+ ProductItem.KEY_CREATED_AT + " TEXT, "
					+ ProductItem.KEY_UPDATED_AT + " TEXT, "
					+ ProductItem.KEY_ISFAV + " TEXT, "
					+ ProductItem.KEY_TIME + " INTEGER, "
					+ ProductItem.KEY_USER + " TEXT, "
					+ ProductItem.KEY_EMAIL + " TEXT";
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
