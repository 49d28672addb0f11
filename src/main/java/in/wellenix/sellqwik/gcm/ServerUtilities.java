/*
 * Registers and unregisters the device's push id with the app's server by posting a url-encoded
 * form, and offers the form builder and POST helper that other screens reuse. register and
 * unregister build a one-field body with append, send it with post, and only when post returns
 * text do they store or clear the id in Wellenix and set GCMRegistrar's registered-on-server flag.
 * post blocks on the network, so callers run it off the main thread, as the enquiry screen's
 * AsyncTask does.
 */
package in.wellenix.sellqwik.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the app's server about the device's push registration id.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	/**
	 * Posts regId to SERVER_URL/register. On success the id is kept and the device is marked as
	 * registered on the server.
	 */
	public static void register(final Context context, final String regId) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		StringBuilder body = new StringBuilder();
		append(body, "regId", regId);
		// Success means HTTP 200; on any failure the stored id and the registered-on-server flag
		// are left as they were.
		if (post(CommonUtilities.SERVER_URL + "/register", body.toString()) != null) {
			Wellenix.getInstance().setRegId(regId);
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
	}

	/**
	 * Posts regId to SERVER_URL/unregister. On success the kept id is cleared.
	 */
	public static void unregister(final Context context, final String regId) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		StringBuilder body = new StringBuilder();
		append(body, "regId", regId);
		if (post(CommonUtilities.SERVER_URL + "/unregister", body.toString()) != null) {
			// Clearing is done only after the server answered 200; a failed call keeps the old id
			// stored.
			Wellenix.getInstance().setRegId(null);
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	/**
	 * Adds one form field to a url-encoded body; a null value is sent empty.
	 */
	public static void append(StringBuilder b, String key, String value) {
		// The separator goes only between fields, so two calls give "a=1&b=2".
		if (b.length() > 0) {
			b.append('&');
		}
		try {
			// Only the value is encoded; keys are written as given, so they must already be safe
			// form names.
			b.append(key).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback, which sends
			// the key with an empty value, is not expected to run.
			b.append(key).append('=');
		}
	}

	/**
	 * Posts the form body; the answer's text on HTTP 200, else null.
	 */
	public static String post(String endpoint, String body) {
		Log.d(TAG, "post '" + body + "' to " + endpoint);
		HttpURLConnection conn = null;
		try {
			// The byte count, not the character count, feeds the fixed length, so a body with
			// multi-byte characters is sized correctly.
			byte[] bytes = body.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length streaming makes the connection send exactly bytes.length bytes without
			// buffering the whole body first.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			int status = conn.getResponseCode();
			Log.d(TAG, "post status " + status);
			// Any status other than 200, including other 2xx codes, is treated as failure and the
			// answer body is not read.
			if (status != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			int readBytes;
			// Reads one byte at a time into memory until end of stream, then decodes the whole
			// answer as UTF-8 and trims it.
			while ((readBytes = is.read()) != -1) {
				content.write(readBytes);
			}
			is.close();
			String message = new String(content.toByteArray(), "UTF-8").trim();
			Log.d(TAG, "post answer " + message);
			return message;
		} catch (IOException e) {
			Log.e(TAG, "post failed", e);
			return null;
		} finally {
			// Runs on every path, including early returns, so the connection is always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
