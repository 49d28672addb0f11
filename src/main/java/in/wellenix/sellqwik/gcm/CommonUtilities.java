package in.wellenix.sellqwik.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;

/**
 * Shared GCM constants and helpers.
 */
public final class CommonUtilities {

	/**
	 * Base URL of the server.
	 */
	public static final String SERVER_URL = getString(R.string.server_url);

	/**
	 * Google API project id registered to use GCM.
	 */
	public static  String SENDER_ID = getString(R.string.sender_id); 

	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = getString(R.string.tag);

	/**
	 * Intent used to display a message in the screen.
	 */
	public static final String DISPLAY_MESSAGE_ACTION =getString( R.string.display_message_action);

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	public static final String EXTRA_MESSAGE =getString( R.string.extra_messae);

	/**
	 * Notifies UI to display a message.
	 *
	 * @param context application's context.
	 * @param message message to be displayed.
	 */
	public static void displayMessage(Context context, String message) {
		// The action string comes from resources, so a receiver only gets this if it registers for
		// that same resource value.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
		// The broadcast goes out before the log line, so the log does not show whether any
		// receiver existed.
		Log.d(TAG, "Received message " + message);
	}

	/**
	 * This runs during static initialisation, so the Wellenix instance must exist before any
	 * field of this class is first read.
	 */
	private static String getString(int id) {
		return Wellenix.getInstance().getString(id);
	}
}
