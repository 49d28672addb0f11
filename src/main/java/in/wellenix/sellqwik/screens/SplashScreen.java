/*
 * Opens the app: it asks for a push registration id if none is held, then, when online, runs
 * RetrieveSessionTask to get a store API session and refresh the stored category rows before
 * choosing the next screen. The task shares the progressDialog field with the activity.
 * onPreExecute creates the dialog and hideProgress dismisses it. errorId is set on the worker
 * thread and read in onPostExecute. The login call must come first, because the category request
 * sends the session id it returns. The next screen is opened only when the task returns a result.
 * Otherwise an error dialog appears and the splash stays open.
 */
package in.wellenix.sellqwik.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.Praser.Parser;
import in.wellenix.sellqwik.Preferences;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.gcm.CommonUtilities;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Start screen: logs in, stores the category tree when it is missing or older than CAT_EXPIRY,
 * registers for push, then opens the login or the home screen with the session.
 */
public class SplashScreen extends BaseActivity {

	String TAG = SplashScreen.class.getName();
	/**
	 * Set only by the task's onPreExecute; hideProgress nulls it after dismissing, so a second
	 * call does nothing.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		getSupportActionBar().hide();

		// Registration is started and the splash carries on without waiting for it; an id already
		// held skips it.
		if (Wellenix.getInstance().getRegId() == null) {
			Log.d(TAG, "SplashScreen registering for push ");
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
		}

		// Offline, no task runs and there is no retry, so this launch never reaches
		// startNextActivity.
		if (Wellenix.getInstance().isConnectingToInternet()) {
			RetrieveSessionTask task = new RetrieveSessionTask();
			task.execute();
		} else {
			showError(R.string.no_internet);
		}
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The splash stays on screen behind the message; OK only closes the dialog.
	 */
	public void showError(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
		builder.setTitle(getResources().getString(messageId));
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	public void startNextActivity(String sessionId) {
		Intent i;
		// The login screen wins whenever login is enabled and the prefs say not logged in,
		// whatever HOME_SCREEN is. Otherwise HOME_SCREEN 0 picks the list, 1 the grid, and any
		// other value the circle screen.
		if (Constant.ENABLE_LOGIN && !Wellenix.getInstance().getPrefs().getIsLogin()) {
			i = new Intent(this, LoginActivity.class);
		} else if (Constant.HOME_SCREEN == 0) {
			i = new Intent(this, HomeActivityList.class);
		} else if (Constant.HOME_SCREEN == 1) {
			i = new Intent(this, HomeActivity.class);
		} else {
			i = new Intent(this, HomeActivityCircle.class);
		}
		i.putExtra("session", sessionId);
		startActivity(i);
		// The tour is started after the next screen, so it opens on top of it. finish then takes
		// the splash off the back stack, so Back never returns to it.
		if (Constant.DISPLAY_TOUR_ACTIVITY)
			checkShowTutorial();
		finish();
	}

	private void checkShowTutorial() {
		// Same key as HomeActivity, so the tour shows once per version whichever screen comes first.
		int oldVersionCode = Preferences.getAppPrefInt(this, "version_code");
		int currentVersionCode = in.wellenix.sellqwik.util.Utils.getAppVersionCode(this);
		// Example: stored 4 and installed 5 shows the tour and stores 5. On the next launch 5 > 5
		// is false, so there is no tour until the version rises again.
		if (currentVersionCode > oldVersionCode) {
			startActivity(new Intent(this, TourActivity.class));
			Preferences.putAppPrefInt(this, "version_code", currentVersionCode);
		}
	}

	/**
	 * True when no category is stored or the oldest stored category is older than CAT_EXPIRY.
	 */
	private boolean isCategoryExpired() {
		// Sorted oldest first, so only the first row's time is read. A null cursor or an empty
		// table keeps expired true, so a fresh install fetches the tree.
		Cursor c = getContentResolver().query(Constant.CATEGORY_CONTENT_URI,
				new String[] { CategoryItem.KEY_TIME }, null, null,
				CategoryItem.KEY_TIME + " ASC");
		boolean expired = true;
		if (c != null) {
			if (c.moveToFirst()) {
				long time = c.getLong(0);
				expired = Wellenix.getInstance().compareTime(time,
						System.currentTimeMillis()) > Constant.CAT_EXPIRY;
			}
			c.close();
		}
		return expired;
	}

	/**
	 * Returns the session on success and null on failure, with the message to show in errorId.
	 */
	class RetrieveSessionTask extends AsyncTask<String, Void, ResponseData> {

		/**
		 * Stays unknown_error unless a catch below replaces it; onPostExecute reads it only when
		 * the result is null.
		 */
		int errorId = R.string.unknown_error;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SplashScreen.this);
			progressDialog.setMessage("Loading...");
			// Not cancelable, so the user cannot dismiss it while the network calls run.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected ResponseData doInBackground(String... urls) {
			try {
				SoapSerializationEnvelope env = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				env.dotNet = true;
				env.xsd = "http://www.w3.org/2001/XMLSchema";
				env.enc = "http://schemas.xmlsoap.org/soap/encoding/";
				// One envelope and one transport serve both calls below; each call sets its own
				// output object before calling.
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						Constant.URL);
				androidHttpTransport.debug = true;

				String sessionId = Wellenix.getInstance().getSessionId();
				long lastLogin = Wellenix.getInstance().getLastLogin();
				// The session is renewed when none is held or its age passes SESSION_EXPIRY. The
				// new id and time are stored in Wellenix so the next launch can reuse them.
				if (sessionId == null
						|| Wellenix.getInstance().compareTime(lastLogin,
								System.currentTimeMillis()) > Constant.SESSION_EXPIRY) {
					SoapObject request = new SoapObject("urn:Magento", "login");
					request.addProperty("username", Constant.username);
					request.addProperty("apiKey", Constant.apikey);
					request.addProperty("Content-Type", "application/xml");
					Log.d(TAG, "RetrieveSessionTask request " + request);
					env.setOutputSoapObject(request);
					androidHttpTransport.call("", env);
					Object result = env.getResponse();
					Log.d(TAG, "RetrieveSessionTask result " + result);
					// A null response throws here and ends in the generic catch with
					// unknown_error.
					sessionId = result.toString();
					Wellenix.getInstance().setSessionId(sessionId);
					Wellenix.getInstance().setLastLogin(System.currentTimeMillis());
				}

				if (isCategoryExpired()) {
					Wellenix.getInstance().expirData();
					SoapObject request = new SoapObject("urn:Magento",
							"catalogCategoryTree");
					request.addProperty("sessionId", sessionId);
					env.setOutputSoapObject(request);
					androidHttpTransport.call("", env);
					// A response that is not a SoapObject fails this cast and also lands in the
					// generic catch.
					SoapObject response = (SoapObject) env.getResponse();
					Log.d(TAG, "RetrieveSessionTask catalogCategoryTree response " + response);
					Hashtable<String, CategoryItem> list = Parser
							.parseCategories(response);
					Log.d(TAG, "RetrieveSessionTask CategoryList size " + list.size());
					// Each category becomes its own row stamped with the current time. Since
					// isCategoryExpired reads the oldest stamp, the first row written decides when
					// the next refresh happens.
					Enumeration<CategoryItem> elements = list.elements();
					while (elements.hasMoreElements()) {
						CategoryItem category = elements.nextElement();
						ContentValues values = new ContentValues();
						values.put(CategoryItem.KEY_CATEGORY_ID, category.id);
						values.put(CategoryItem.KEY_IMAGE, category.imageId);
						values.put(CategoryItem.KEY_LEVEL, category.level);
						values.put(CategoryItem.KEY_NAME, category.name);
						values.put(CategoryItem.KEY_PARENTID, category.parentId);
						values.put(CategoryItem.KEY_POSTION, category.position);
						values.put(CategoryItem.KEY_TIME, System.currentTimeMillis());
						getContentResolver().insert(Constant.CATEGORY_CONTENT_URI, values);
					}
					try {
						Parser.categoryList.clear();
						Parser.categoryList = null;
					} catch (Exception e) {
						// the list may already have been released
					}
				}

				ResponseData responseData = new ResponseData();
				responseData.sessionId = sessionId;
				return responseData;
			} catch (SoapFault f) {
				Log.e(TAG, "" + f.faultcode);
				Log.e(TAG, "" + f.faultstring);
				errorId = R.string.error_in_server;
			} catch (Exception e) {
				Log.e(TAG, "RetrieveSessionTask ", e);
				errorId = R.string.unknown_error;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ResponseData data) {
			// The dialog is dismissed before either branch, so it neither sits over the error
			// dialog nor outlives the finished activity.
			hideProgress();
			if (data != null) {
				startNextActivity(data.sessionId);
			} else {
				showError(errorId);
			}
		}
	}

	/**
	 * A non-null result carries the session id to the next screen.
	 */
	static class ResponseData {
		public String sessionId;
	}
}
