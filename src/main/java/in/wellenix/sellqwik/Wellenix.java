/*
 * Holds process-wide state for the app: the single Application instance in a static field, a
 * Preferences object over the "Cache" file, and three static badge counts refreshed by
 * updateCounts. Session id, registration id and last-login time are stored separately in the
 * "Wellenix" preferences file. The favourite and notification methods query content providers
 * through Constant URIs and copy each cursor row into DTOs. They then start a list screen with
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a non-activity
 * context; an empty or null result shows a toast instead. The static helpers rely on onCreate
 * having set app before they run.
 */
package in.wellenix.sellqwik;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import dev.dworks.libs.astickyheader.loader.ImageLoader;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.screens.FCategoryDetailsActivity;
import in.wellenix.sellqwik.screens.NotificationDetailActivity;
import in.wellenix.sellqwik.screens.UserList;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.io.File;
import java.util.ArrayList;

public class Wellenix extends Application {
	Preferences prefs;

	static Wellenix app;
	/**
	 * Each count holds the number of matching rows, or -1 when the query found none or returned
	 * null, so 0 never appears; all three stay -1 until updateCounts first runs.
	 */
	public static int count = -1;
	public static int favcount = -1;
	public static int notifycount = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so the static helpers that call getInstance see this object.
		app = this;
		prefs = new Preferences(this);

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Removes a "SigmaEmail" entry from external storage if present; File.delete removes only
		// files or empty directories, and any exception is just printed.
		try {
			File f = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "SigmaEmail");
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clears the favourite-customer keys so that profile does not outlive the process.
		prefs.setFavUserDTONull();
	}

	/**
	 * Null until onCreate has run.
	 */
	public static Wellenix getInstance() {
		return app;
	}

	/**
	 * A null selection deletes every row behind each of the four URIs, clearing cached categories,
	 * products, product details and images.
	 */
	public void expirData() {
		getContentResolver().delete(Constant.CATEGORY_CONTENT_URI, null, null);
		getContentResolver().delete(Constant.PRODUCT_CONTENT_URI, null, null);
		getContentResolver().delete(Constant.PRODUCT_DETAILS_CONTENT_URI, null, null);
		getContentResolver().delete(Constant.PRODUCT_IMAGES_CONTENT_URI, null, null);


	}

	public Preferences getPrefs() {
		return prefs;
	}

	public void setSessionId(String session) {
		// Session, registration id and last login live in the "Wellenix" file, not the "Cache"
		// file that Preferences uses.
		SharedPreferences prefs = getSharedPreferences("Wellenix",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("session", session);
		editor.commit();
	}

	public String getSessionId() {
		SharedPreferences prefs = getSharedPreferences("Wellenix",
				MODE_PRIVATE);
		return prefs.getString("session", null);
	}

	public void setRegId(String regId) {
		SharedPreferences prefs = getSharedPreferences("Wellenix",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("regID", regId);
		editor.commit();
	}

	public String getRegId() {
		SharedPreferences prefs = getSharedPreferences("Wellenix",
				MODE_PRIVATE);
		return prefs.getString("regID", null);
	}

	public void setLastLogin(long time) {
		SharedPreferences prefs = getSharedPreferences("Wellenix",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lastLogin", time);
		editor.commit();
	}

	public long getLastLogin() {
		SharedPreferences prefs = getSharedPreferences("Wellenix",
				MODE_PRIVATE);
		// 86,400,000 ms, returned when no login time was ever stored.
		long oneDay = 24 * 60 * 60 * 1000;
		return prefs.getLong("lastLogin", oneDay);
	}

	/**
	 * Positive when currentTime is later; e.g. prevTime 1,000 and currentTime 86,401,000 give
	 * 86,400,000, one day in milliseconds.
	 */
	public long compareTime(long prevTime, long currentTime) {

		return currentTime - prevTime;
	}

	// Shares the image at the given URL together with a caption text.
	public void share(final Context activity, String imageUrl, String text) {
		if (activity != null) {
			if (activity != null) {
				Log.d("Msg", "onClick url " + imageUrl);
				// Only URLs starting with "http" are acted on; anything else, including null,
				// returns without sharing.
				if (imageUrl != null && imageUrl.startsWith("http")) {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					share.setType("image/jpeg");
					ImageLoader imgload = new ImageLoader(Wellenix.this);
					try {
						// The cached file for the URL is renamed to TEMP.jpg at the external
						// storage root and shared from there by file Uri; any exception in these
						// steps is logged and no chooser is shown.
						File f = imgload.getFile(imageUrl);
						Log.d("Msg", "onClick f " + f);
						File newfile = Environment
								.getExternalStorageDirectory();
						Log.d("Msg", "onClick newfile " + newfile);
						String filename = "TEMP.jpg";
						File dest = new File(newfile, filename);
						Log.d("Msg", "onClick dest " + dest);
						boolean result = f.renameTo(dest);
						Log.d("Msg", "onClick result " + result);
						Uri uri = Uri.fromFile(dest);
						share.putExtra(Intent.EXTRA_TEXT, text);
						share.putExtra(Intent.EXTRA_STREAM, uri);
						activity.startActivity(Intent.createChooser(share,
								"Share Via"));
					} catch (Exception e) {
						Log.d("Msg", "onClick exception " + e);
					}
				}
			}
		}

	}

	// Does nothing.
	private void startActivity(Intent createChooser, int requestCode) {
	}

	public void openFavorite() {
		// FAV_TYPE 1 only checks that favourites exist and opens UserList; any other value loads
		// the favourite rows and opens FCategoryDetailsActivity directly.
		if (Constant.FAV_TYPE == 1) {
			// Only the user column is requested because this branch uses just the row count, not
			// the row values.
			Cursor cc = getContentResolver()
					.query(Constant.FAVPRODUCT_CONTENT_URI, new String[]{ProductItem.KEY_USER},
							ProductItem.KEY_CATID + "=?", new String[]{CategoryItem.KEY_FAV}, null);
			if (cc != null && cc.getCount() > 0) {


				Intent intent = new Intent(this,
						UserList.class);

				// UserList hands this on to FCategoryDetailsActivity as its category.
				ProductItem catItem = new ProductItem();
				catItem.productId = CategoryItem.KEY_FAV;
				catItem.name = CategoryItem.KEY_FAV;
				intent.putExtra("data", catItem);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Resolves to the one-argument Context.startActivity, not the private two-argument
				// method above.
				startActivity(intent);
			} else {
				Toast.makeText(Wellenix.this, "No favourites items found.", Toast.LENGTH_LONG).show();
			}
			if (cc != null)
				cc.close();
		} else {
			Cursor cc = getContentResolver()
					.query(Constant.FAVPRODUCT_CONTENT_URI, null,
							ProductItem.KEY_CATID + "=?", new String[]{CategoryItem.KEY_FAV}, null);
			ArrayList<ProductItem> products = new ArrayList<ProductItem>();

			if (cc != null && cc.getCount() > 0) {

				// Each row becomes a ProductItem; unlike openFavorites, email is not copied here.
				while (cc.moveToNext()) {
					ProductItem product = new ProductItem();
					product.createdAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_CREATED_AT));
					product.description = cc.getString(cc.getColumnIndex(ProductItem.KEY_DESCRIPTION));
					product.shortDescription = cc.getString(cc.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
					product.imageId = cc.getString(cc.getColumnIndex(ProductItem.KEY_IMAGE));
					product.name = cc.getString(cc.getColumnIndex(ProductItem.KEY_NAME));

					// If the price column cannot be read as a double, the product keeps 0.0 and
					// the loop continues.
					try {
						product.price = cc.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
					} catch (Exception e) {
						product.price = 0.0;
						e.printStackTrace();
					}

					product.productId = cc.getString(cc.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
					product.updatedAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_UPDATED_AT));
					product.type = cc.getString(cc.getColumnIndex(ProductItem.KEY_TYPE));
					product.isFav = cc.getString(cc.getColumnIndex(ProductItem.KEY_ISFAV));
					product.ins_time = cc.getString(cc.getColumnIndex(ProductItem.KEY_TIME));
					product.user = cc.getString(cc.getColumnIndex(ProductItem.KEY_USER));
					product.catId = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
					products.add(product);

				}

				Intent intent = new Intent(this,
						FCategoryDetailsActivity.class);
				intent.putExtra("products", products);

				intent.putExtra("name", "");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				Toast.makeText(Wellenix.this, "No favourites items found.", Toast.LENGTH_LONG).show();
			}

			if (cc != null)
				cc.close();
		}
	}


	public void updateCounts() {
		Cursor c = null;
		// The cart count comes from selected orders when the quick cart is on, otherwise from all
		// orders.
		if (Constant.ENABLE_ORDER_QUICK_CART)
			c = getContentResolver().query(Constant.ORDER_SELECTED_URI, null,
					null, null, null);
		else
			c = getContentResolver().query(Constant.ORDER_CONTENT_URI, null,
					null, null, null);
		if (c != null && c.getCount() > 0) {
			count = c.getCount();

		} else   {
			count = -1;
		}
		if (c != null)
			c.close();
		Cursor cc = getContentResolver()
				.query(Constant.FAVPRODUCT_CONTENT_URI, new String[]{ProductItem.KEY_USER},
						ProductItem.KEY_CATID + "=?", new String[]{CategoryItem.KEY_FAV}, null);
		if (cc != null && cc.getCount() > 0) {
			favcount = cc.getCount();
		}else {
			favcount = -1;
		}
		if (cc != null)
			cc.close();


		// Unread notifications are rows whose read flag equals "0"; e.g. three such rows set
		// notifycount to 3, none set it to -1.
		Cursor crows = getContentResolver()
				.query(Constant.NOTIFICATION_CONTENT_URI,
						new String[]{NotificationItem.KEY_TYPE_MSG},
						NotificationItem.KEY_ISREAD_NOTIFY + "=?",
						new String[]{String.valueOf(0)}, null);

		if (crows != null && crows.getCount() > 0) {
			notifycount = crows.getCount();

		} else {
			notifycount = -1;
		}
		if (crows != null)
			crows.close();

		Log.i("wellenix","updateCounts notify count" + notifycount);
	}

	/**
	 * Returns a new bitmap 96 pixels wider and taller than src with a white blurred glow behind
	 * it; src is drawn at the origin, so the added margin lies on the right and bottom, and glow
	 * at a negative offset falls outside the canvas.
	 */
	public static Bitmap highlightImage(Bitmap src) {
		// create new bitmap, which will be painted and becomes result image
		Bitmap bmOut = Bitmap.createBitmap(src.getWidth() + 96, src.getHeight() + 96,
				Bitmap.Config.ARGB_8888);
		// setup canvas for painting
		Canvas canvas = new Canvas(bmOut);
		// clear to transparent
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// create a blur paint for capturing alpha
		Paint ptBlur = new Paint();
		// Blur radius 15; extractAlpha fills offsetXY with where the blurred alpha must be drawn
		// relative to the source, so glow and image line up.
		ptBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
		int[] offsetXY = new int[2];
		// capture alpha into a bitmap
		Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);
		// create a color paint
		Paint ptAlphaColor = new Paint();
		ptAlphaColor.setColor(Color.WHITE);
		// paint color for captured alpha region (bitmap)
		canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);
		// free memory
		bmAlpha.recycle();

		// paint the image source
		canvas.drawBitmap(src, 0, 0, null);

		// return out final image
		return bmOut;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// True as soon as any network the system reports, of any type, is CONNECTED;
					// false if none is or the service is unavailable.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	public static void openNotifications() {
		// catItem is filled with the column key names themselves, not row values, and sent as the
		// "cat" extra.
		NotificationItem catItem = new NotificationItem();
		catItem.notification_id = NotificationItem.KEY_ID;
		catItem.notification_text = NotificationItem.KEY_TYPE_MSG;
		catItem.time = NotificationItem.KEY_TIME;
		// Newest first by the time column; every notification row is loaded, read or not.
		Cursor cc = getInstance().getContentResolver()
				.query(Constant.NOTIFICATION_CONTENT_URI, null, null,
						null, NotificationItem.KEY_TIME + " DESC");
		ArrayList<NotificationItem> notifications = new ArrayList<NotificationItem>();
		Log.d("Wellenix", " openNotifications cc count " + (cc != null ? cc.getCount() : 0));
		if (cc != null && cc.getCount() > 0) {

			while (cc.moveToNext()) {
				NotificationItem notification = new NotificationItem();
				notification.notification_id = cc
						.getString(cc.getColumnIndex(NotificationItem.KEY_ID));
				notification.notification_text = cc
						.getString(cc.getColumnIndex(NotificationItem.KEY_TYPE_MSG));
				notification.time = cc
						.getString(cc.getColumnIndex(NotificationItem.KEY_TIME));
				notifications.add(notification);

			}

			Intent intent1 = new Intent(getInstance(), NotificationDetailActivity.class);
			intent1.putExtra("products", notifications);
			intent1.putExtra("cat", catItem);
			intent1.putExtra("name", "");
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getInstance().startActivity(intent1);
		} else {
			Toast.makeText(getInstance(), "No notification found.", Toast.LENGTH_LONG).show();
		}
		if (cc != null)
			cc.close();
	}

	public static void openFavorites() {
		// Favourite category descriptor passed as "cat": its product id, name and category id are
		// all set to KEY_FAV, and it has no image.
		ProductItem catItem = new ProductItem();
		catItem.isSubCat = false;
		catItem.productId = CategoryItem.KEY_FAV;
		catItem.name = CategoryItem.KEY_FAV;
		catItem.catId = CategoryItem.KEY_FAV;
		catItem.imageId = null;
		Cursor cc = getInstance().getContentResolver()
				.query(Constant.FAVPRODUCT_CONTENT_URI, null,
						ProductItem.KEY_CATID + "=?", new String[]{CategoryItem.KEY_FAV}, null);
		ArrayList<ProductItem> products = new ArrayList<ProductItem>();

		if (cc != null && cc.getCount() > 0) {

			while (cc.moveToNext()) {
				ProductItem product = new ProductItem();
				product.createdAt = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_CREATED_AT));
				product.description = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_DESCRIPTION));
				product.shortDescription = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
				product.imageId = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_IMAGE));
				product.name = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_NAME));
				try {
					product.price = cc.getDouble(cc
							.getColumnIndex(ProductItem.KEY_PRICE));
				} catch (Exception e) {
					product.price = 0.0;
					e.printStackTrace();
				}
				product.productId = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
				product.updatedAt = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_UPDATED_AT));
				product.type = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_TYPE));
				product.isFav = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_ISFAV));
				product.ins_time = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_TIME));
				product.user = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_USER));
				product.email = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_EMAIL));
				product.catId = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_CATID));
				products.add(product);

			}

			Intent intent1 = new Intent(getInstance(), FCategoryDetailsActivity.class);
			intent1.putExtra("products", products);
			intent1.putExtra("cat", catItem);
			intent1.putExtra("name", "");
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getInstance().startActivity(intent1);
		} else {
			Toast.makeText(getInstance(), "No favourites items found.", Toast.LENGTH_LONG).show();
		}
		// The cursor is closed after the activity starts; its rows were already copied into
		// products.
		if (cc != null)
			cc.close();
	}

}
