package in.wellenix.sellqwik.luxus;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Receiver that intercepts the GCM messages.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

	/**
	 * Returns the name of the service that handles the GCM intents.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// The GCM library starts whichever service class this name returns.
		return "in.wellenix.sellqwik.luxus.GCMIntentService";
	}    
}
