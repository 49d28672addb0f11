/*
 * Robolectric tests of the login screen, LoginActivity, which sends the typed shop name to the
 * stub store server and acts on the answer. On success it stores the login, shop name and group id
 * and opens the home screen with the session extra. When opened for an order, it instead finishes
 * with RESULT_OK so the ordering screen can go on. Other answers and failures show a dialog after
 * the progress dialog. login types a name and presses button1, and answerDialog reads the
 * resulting message.
 */
package in.wellenix.sellqwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.CategoryDetailsActivity;
import in.wellenix.sellqwik.screens.HomeActivity;
import in.wellenix.sellqwik.screens.LoginActivity;
import in.wellenix.sellqwik.screens.Order2Popup;
import in.wellenix.sellqwik.screens.ProductDetailsActivityWithPager;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StoreServer;

public class LoginTest extends AppTestBase {

	/**
	 * Builds and starts a login screen; the intent's extras decide whether it leads home or back
	 * to an order.
	 */
	private static LoginActivity start(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static void login(LoginActivity a, String name) {
		((EditText) a.findViewById(R.id.editText1)).setText(name);
		a.findViewById(R.id.button1).performClick();
	}

	/** Waits for the answer's dialog (the progress dialog comes first) and gives its text. */
	private static String answerDialog() {
		// Skips the progress dialog, an AlertDialog subclass that comes first, so the wait ends at
		// the answer.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).getText().toString();
	}

	private static Preferences prefs() {
		return Wellenix.getInstance().getPrefs();
	}

	@Test
	public void knownNameStoresLoginAndGroupAndOpensHome() {
		Application app = RuntimeEnvironment.getApplication();
		LoginActivity a = start(new Intent(app, LoginActivity.class).putExtra("session", "S-1"));
		// The screen catches an empty name itself with a toast and starts nothing.
		login(a, "");
		assertEquals(app.getString(R.string.username), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedActivity());

		login(a, "Star Traders");
		// The test waits for the group id to be stored before reading the started activity.
		waitFor(() -> "2".equals(prefs().getGroupID()));
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("S-1", home.getStringExtra("session"));
		assertTrue(prefs().getIsLogin());
		assertEquals("Star Traders", prefs().getUserLoginDTO().getShopName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginAnswersShowTheirDialogs() {
		Application app = RuntimeEnvironment.getApplication();
		LoginActivity a = start(new Intent(app, LoginActivity.class).putExtra("session", "S-2"));
		// Corner Shop is bound to another phone.
		login(a, "Corner Shop");
		assertEquals(app.getString(R.string.already_login), answerDialog());
		login(a, "Nobody Here");
		assertEquals(app.getString(R.string.user_not_exist), answerDialog());
		// Blanks pass the screen's check but the server sees no name.
		login(a, "   ");
		assertEquals(app.getString(R.string.invalid_request), answerDialog());
		// None of the three failed answers logged in or opened a screen.
		assertFalse(prefs().getIsLogin());
		assertNull(shadowOf(app).peekNextStartedActivity());

		// 202: a user without a group logs in and keeps no group id.
		login(a, "open market");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs().getIsLogin());
		assertNull(prefs().getGroupID());

		// While ordering, OK on an answer's dialog closes the login screen without a result.
		ProductItem item = new ProductItem();
		item.productId = "102";
		// With an item extra the screen is in ordering mode.
		LoginActivity b = start(new Intent(app, LoginActivity.class).putExtra("item", item));
		login(b, "Nobody Here");
		answerDialog();
		// OK on the failure dialog finishes the screen with RESULT_CANCELED, so the ordering
		// screen does not go on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(b::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
	}

	@Test
	public void failedLoginShowsTheErrorAndClosesTheProgress() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LoginActivity a = start(new Intent(app, LoginActivity.class));
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// Without the phone permission the task fails before it reaches the server.
		phone.setReadPhoneStatePermission(false);
		login(a, "Star Traders");
		// Right after the click the latest dialog is the progress dialog. It is kept so the test
		// can check that it closes once the error shows.
		Dialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.unknown_error), answerDialog());
		waitFor(() -> !progress.isShowing());

		// The server cannot be reached.
		phone.setReadPhoneStatePermission(true);
		server.stop();
		try {
			login(a, "Star Traders");
			Dialog again = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.unknown_error), answerDialog());
			waitFor(() -> !again.isShowing());
		} finally {
			// The shared server is restarted in finally so later tests find it even if an
			// assertion fails.
			server = StoreServer.start(80, Paths.get("stubs/catalog.properties"));
		}
		// Neither failure logged in or started a screen.
		assertFalse(prefs().getIsLogin());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void orderWaitsForLoginThenGoesOnWithTheSameProduct() {
		ProductItem men = new ProductItem();
		men.productId = "8";
		men.name = "Men";
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailsActivity.class);
		// Opened for Men with an empty products list. The screen loads the products itself, and
		// the test waits until it has three.
		open.putExtra("products", new ArrayList<ProductItem>());
		open.putExtra("cat", men);
		CategoryDetailsActivity list = Robolectric.buildActivity(CategoryDetailsActivity.class, open).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.product_details);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);

		View row = lv.getAdapter().getView(1, null, lv);
		// Ordering row 1 while logged out sends the customer to log in first.
		row.findViewById(R.id.btnOrder).performClick();
		assertOrderAfterLogin(list);

		// The same from the pager, which stays open for the login.
		row.performClick();
		ProductDetailsActivityWithPager pager = Robolectric.buildActivity(ProductDetailsActivityWithPager.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// The first login set the flag, so it is cleared to make the pager ask for a login again.
		prefs().setIsLogin(false);
		// onOrder is called directly with a null view, and the pager stays open to receive the
		// login's result.
		pager.onOrder(null);
		assertFalse(pager.isFinishing());
		assertOrderAfterLogin(pager);
	}

	/** The screen has sent the customer to log in; after the login its order of Slim Chinos goes on. */
	private static void assertOrderAfterLogin(Activity screen) {
		ShadowActivity.IntentForResult toLogin = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		// The login is started for result with request code 100.
		assertEquals(100, toLogin.requestCode);

		LoginActivity login = start(toLogin.intent);
		login(login, "Bright Store");
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Delivering the login's result makes the screen resume the order: Order2Popup opens with
		// row 1's product, id 102, Slim Chinos.
		shadowOf(screen).receiveResult(toLogin.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());

		Intent order = shadowOf(screen).getNextStartedActivity();
		assertEquals(Order2Popup.class.getName(), order.getComponent().getClassName());
		ProductItem ordered = (ProductItem) order.getSerializableExtra("item");
		assertEquals("102", ordered.productId);
		assertEquals("Slim Chinos", ordered.name);
	}
}
