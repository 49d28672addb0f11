/*
 * Handles Google Cloud Messaging callbacks for the app: each one broadcasts a status text through
 * CommonUtilities.displayMessage, and registration events are passed on to ServerUtilities. An
 * incoming message is first saved as an unread row in the notification content provider, then
 * turned into a status-bar notification by generateNotification. generateNotification picks the
 * screen to open from the message text: a URL, a product looked up in the product provider by
 * getItem, or a plain text view. The static helpers generateNotification and getItem need only a
 * Context, so they can also be called from outside the service.
 */
package in.wellenix.sellqwik.luxus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.CursorLoader;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.gcm.CommonUtilities;
import in.wellenix.sellqwik.gcm.ServerUtilities;
import in.wellenix.sellqwik.screens.NotificationTextActivity;
import in.wellenix.sellqwik.screens.ProductDetailsActivityWithPager;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	ArrayList<NotificationItem> notificationItems;
	/**
	 * Reading SENDER_ID triggers CommonUtilities' static initialisation, so the Wellenix instance
	 * must already exist when this service is created.
	 */
	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.e(TAG, "push Device registered: regId = " + registrationId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));		
		Log.d("BaseActivity","Notificationflow GCMIntentService onRegistered register called ");
		// Sends the new registration id to the app server after the UI has been told about it.
		ServerUtilities.register(context, registrationId);
	}
	/**
	 * Method called on device un registred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
		// The server is asked to drop the id only when GCMRegistrar records that it was registered
		// there; otherwise the callback is just logged.
		if (GCMRegistrar.isRegisteredOnServer(context)) {			
			ServerUtilities.unregister(context, registrationId);			
		} else {			
			Log.i(TAG, "Ignoring unregister callback");
		}
	}
	/**
	 * Method called on Receiving a message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getExtras().getString("message");
		Log.i(TAG, "Received onMessage message " + message);
		CommonUtilities.displayMessage(context, message);
		// The message is stored before the notification is built, so it is in the stored list even
		// if the user never opens the notification.
		storedMsg(message);
		Log.i(TAG, "Received onMessage message insert" + message);
		// This query only logs the current number of stored notifications, and the cursor is
		// closed at once.
		Cursor crows = getContentResolver().query(Constant.NOTIFICATION_CONTENT_URI, null, null, null, null);
		Log.d(TAG, "GCM Notification crows count "+crows.getCount());
		crows.close();
		// notifies user
		generateNotification(context, message, true);
	}
	/**
	 * Method called on Receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		// The count of deleted messages is formatted into the gcm_deleted string and shown, but
		// not stored.
		String message = getString(R.string.gcm_deleted, total);
		// notifies user
		generateNotification(context, message, true);
	}
	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
	}
	/**
	 * Method called on a recoverable error
	 * */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,errorId));
		// The base class decides whether to retry.
		return super.onRecoverableError(context, errorId);
	}
	
	/**
         * Issues a notification to inform the user that server has sent a message
         */
	public static void generateNotification(Context context, String message,
			boolean isnotifyonbar) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		// Parses as (ENABLE_LOGIN && logged in) || !ENABLE_LOGIN, so nothing is shown only when
		// login is enabled and the user is not logged in.
		if (Constant.ENABLE_LOGIN && Wellenix.getInstance().getPrefs().getIsLogin() 
				|| !Constant.ENABLE_LOGIN
				) {
			Log.i(TAG, "Received generateNotification ");
			String displayMessage = null;
			Intent notificationIntent = null;
			// http is checked before #, so a message containing both is treated as a link.
			// Everything before the first http is displayed and everything from it on becomes the
			// URL; for "Sale now http..." the display text is "Sale now ".
			if (message!=null && message.contains("http")) {
				displayMessage = message.substring(0, message.indexOf("http"));
				Log.i(TAG, "Received generateNotification displayMessage "+displayMessage);
				String url = message.substring(message.indexOf("http"));
				Log.i(TAG, "Received generateNotification url "+url);

				notificationIntent = new  Intent(Intent.ACTION_VIEW, Uri.parse(url));			
			}else if (message!=null && message.contains("#")) {
				// For "New offer #id=42" the display text is "New offer ", and productId, taken
				// after the first = anywhere in the message, is "42".
				displayMessage = message.substring(0, message.indexOf("#"));
				Log.i(TAG, "Received generateNotification displayMessage "+displayMessage);
				Log.i(TAG, "Received generateNotification contain # ");
				notificationIntent = new Intent(context, ProductDetailsActivityWithPager.class);
				String productId = message.substring(message.indexOf("=")+1);
				Log.i(TAG, "Received generateNotification productId "+productId);
				// Runs a provider query on the current thread; item is null when no product row
				// matches.
				ProductItem item = getItem(context,productId);
				Log.i(TAG, "Received generateNotification productId item "+item);
				notificationIntent.putExtra("productId",productId);			
				Log.i(TAG, "Received generateNotification productId item "+productId);
				notificationIntent.putExtra("isNotification",true);			

				notificationIntent.putExtra("item",item);

			}else {
				// Plain text, or a null message, opens NotificationTextActivity with the full
				// message.
				displayMessage=message;
				notificationIntent = new Intent(context, NotificationTextActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.putExtra("isNotification",true);			
				notificationIntent.putExtra("message",message);	

			}
			if (isnotifyonbar) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The request code comes from the current time, so each notification gets its own
				// PendingIntent instead of reusing an earlier one with older extras.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(
						context, (int) System.currentTimeMillis(),
						notificationIntent, 0);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				String title = context.getString(R.string.app_name);

				// setWhen is called twice; the later setWhen(when) is the value that takes effect.
				Notification notification = mBuilder.setSmallIcon(icon).setTicker(title).setWhen(0)
						.setAutoCancel(true)
						.setWhen(when).setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(displayMessage))
						.setContentIntent(resultPendingIntent)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_launcher))
								.setContentText(displayMessage).build();
				// Using the truncated timestamp as the id gives each message its own notification
				// instead of replacing the last one.
				notificationManager.notify((int) when, notification);
			} else {
				// Opens the chosen screen directly instead of posting a notification; both calls
				// in this class pass true.
				context.startActivity(notificationIntent);
			}
		}
	}

	/**
	 * Inserts the message as an unread row (read flag 0). The receive time is formatted as 12-hour
	 * day-month-year text with an AM/PM marker, in the device's default locale and time zone.
	 */
	public void storedMsg(String msg) {
		notificationItems = new ArrayList<NotificationItem>();
		
		long timeStamp = System.currentTimeMillis();		
		Log.d(TAG, "Received storedMsg  timeStamp " + timeStamp);
		Date dateObj = new Date(timeStamp);
		Log.d(TAG, "Received storedMsg  dateObj " + dateObj);			
		SimpleDateFormat dateformatddmmyyyy = new SimpleDateFormat(
				"dd-MM-yyyy hh:mm:ss a");
		String dateString = dateformatddmmyyyy.format(dateObj);
		Log.d(TAG, "Received storedMsg  dateString " + dateString);
		ContentValues values = new ContentValues();
		Log.d("GCM", "GCM Notification ");
		values.put(NotificationItem.KEY_TYPE_MSG, msg);//type
		values.put(NotificationItem.KEY_ISREAD_NOTIFY, 0);	
		values.put(NotificationItem.KEY_TIME, dateString);	
		this.getContentResolver().insert(Constant.NOTIFICATION_CONTENT_URI, values);

	}
	/**
	 * Looks up a product by id in the product provider; loadInBackground runs the query
	 * synchronously on the calling thread. If several rows match, each one overwrites item, so the
	 * last row wins; with no rows or a null cursor it returns null.
	 */
	public static ProductItem getItem(Context context,String productId) {
		CursorLoader loader = new CursorLoader(context,Constant.PRODUCT_CONTENT_URI,null,ProductItem.KEY_PRODUCT_ID+"=?",new String[] { productId }, null);
		Cursor cc = loader.loadInBackground();
		Log.i(TAG, "getItem productId "+productId);
		ProductItem item = null;
		if (cc != null && cc.getCount() > 0) {
			while (cc.moveToNext()) {				
				item = new ProductItem();
				item.createdAt = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_CREATED_AT));				
				item.description = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_DESCRIPTION));
				item.shortDescription = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
				item.imageId = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_IMAGE));
				item.name = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_NAME));
				Log.i(TAG, "getItem item.name "+item.name);
				// A price that cannot be read as a double falls back to 0.
				try {
					item.price = cc
							.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
				} catch (Exception e) {
					item.price = 0;
					e.printStackTrace();
				}
				item.productId = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
				item.updatedAt = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_UPDATED_AT));
				// If reading the type column throws, the error is logged and type stays unset.
				try {
					item.type = cc.getString(cc
							.getColumnIndex(ProductItem.KEY_TYPE));
					Log.i(TAG, "getItem item.type "+item.type);
				} catch (Exception e) {
					Log.i(TAG, "getItem item.type  e"+e.getMessage());
				}
				item.isFav= cc.getString(cc
						.getColumnIndex(ProductItem.KEY_ISFAV));
				item.ins_time= cc.getString(cc
						.getColumnIndex(ProductItem.KEY_TIME));
				String catId = cc.getString(cc
						.getColumnIndex(ProductItem.KEY_CATID));
				item.catId = catId;
				// catName receives the category id, not a looked-up name.
				item.catName= catId;
			
			}
			cc.close();
			return item;
		}
		if (cc != null)
			cc.close();
		return item;
	}
}
