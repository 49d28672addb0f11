/*
 * Robolectric tests of the customer form, DataInputActivity, in its two modes. With the
 * generatepin extra it sends a new customer to the stub store server and shows the answer in a
 * dialog. Without that extra it saves the entered profile to the app's preferences and returns
 * RESULT_OK. Each test builds the form through fill, presses btn, then reads the outcome from the
 * latest alert dialog, the latest toast, the server's customer and session lists or the stored
 * UserLoginDTO. The Wellenix singleton's session id and last login time decide whether a send
 * reuses the stored session or opens a new one on the server.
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
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.wellenix.sellqwik.DTO.UserLoginDTO;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.DataInputActivity;
import in.wellenix.sellqwik.screens.LoginActivity;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CustomerDataTest extends AppTestBase {

	/**
	 * FIELDS and VALUES are parallel, so VALUES[i] is typed into the EditText FIELDS[i]. Both
	 * arrays must keep the same length and order, and so must the messages array in
	 * failedRuleMarksItsFieldAndSendsNothing.
	 */
	private static final int[] FIELDS = { R.id.edtShopName, R.id.edtTinNo, R.id.edtPerson, R.id.edtEmail,
			R.id.edtContactno, R.id.edtAddress, R.id.edtShipAddress, R.id.edtCity, R.id.edtPin, R.id.edtTransport };
	private static final String[] VALUES = { "Green Grocers", "27AAB1234", "Ravi Kale", "ravi@green.example",
			"9876543210", "12 Market Road", "4 Depot Lane", "Nashik", "422001", "VRL Logistics" };

	/**
	 * Builds and starts a form with the given intent, then fills every field from VALUES except
	 * the email field. That field takes the email argument, so each test can give a new, taken,
	 * blank or malformed address.
	 */
	private static DataInputActivity fill(Intent intent, String email) {
		DataInputActivity a = Robolectric.buildActivity(DataInputActivity.class, intent).setup().get();
		for (int i = 0; i < FIELDS.length; i++) {
			((EditText) a.findViewById(FIELDS[i])).setText(FIELDS[i] == R.id.edtEmail ? email : VALUES[i]);
		}
		return a;
	}

	/**
	 * Intent for the form in PIN-request mode. The session extra is only what the screen is given:
	 * expiredSessionIsRenewedAndAFreshOneReused shows that a still-valid stored session wins over
	 * it.
	 */
	private static Intent generatePin(String session) {
		return new Intent(RuntimeEnvironment.getApplication(), DataInputActivity.class)
				.putExtra("generatepin", true).putExtra("session", session);
	}

	/** Waits for the result's dialog (the progress dialog comes first) and gives its text. */
	private static String resultDialog() {
		// ProgressDialog is itself an AlertDialog subclass and is the latest dialog while the
		// request runs. The wait therefore skips it and ends only when a non-progress dialog has
		// appeared.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read from the first child of the dialog's content view, which these tests
		// treat as the TextView carrying the text.
		return ((TextView) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).getText().toString();
	}

	/**
	 * Linear search of the server's customers by email that returns the first match, or null when
	 * no customer has that address.
	 */
	private static Map<String, String> customer(String email) {
		for (Map<String, String> c : server.customers().values()) {
			if (email.equals(c.get("email")))
				return c;
		}
		return null;
	}

	@Test
	public void generatePinCreatesTheCustomerAndOkOpensLogin() {
		Application app = RuntimeEnvironment.getApplication();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(app, LoginActivity.class).putExtra("session", "S-1")).setup().get();
		// button2 on the login screen opens the form, and the started intent is passed on
		// unchanged, so the form gets whatever extras the login screen put on it.
		login.findViewById(R.id.button2).performClick();
		Intent toForm = shadowOf(app).getNextStartedActivity();
		assertEquals(DataInputActivity.class.getName(), toForm.getComponent().getClassName());

		DataInputActivity a = fill(toForm, "ravi@green.example");
		a.findViewById(R.id.btn).performClick();
		// A successful send shows pinreq_success in a dialog plus a toast confirming the new
		// customer.
		assertEquals(app.getString(R.string.pinreq_success), resultDialog());
		assertEquals("Customer created successfully", ShadowToast.getTextOfLatestToast());
		Map<String, String> c = customer("ravi@green.example");
		// The server's customer record uses its own keys. As these asserts show, the shop name is
		// stored as firstname, the city as lastname and the contact number as suffix.
		assertEquals("Green Grocers", c.get("firstname"));
		assertEquals("12 Market Road", c.get("address"));
		assertEquals("Nashik", c.get("lastname"));
		assertEquals("9876543210", c.get("suffix"));
		assertEquals("422001", c.get("pin"));
		assertEquals("Ravi Kale", c.get("person"));

		// OK on the result dialog finishes the form and returns to the login screen. It carries
		// the session the singleton now holds, not the one the test started with.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Wellenix.getInstance().getSessionId(), back.getStringExtra("session"));
	}

	@Test
	public void failedRuleMarksItsFieldAndSendsNothing() {
		DataInputActivity a = fill(generatePin("S-1"), "ravi@green.example");
		// messages[i] is the error for blanking FIELDS[i]. Null marks the email field, which is
		// instead given a value without an at sign and must fail with the format message.
		String[] messages = { "Enter shop name", "Enter TIN no", "Enter person details", null, "Enter contact number",
				"Enter pin address", "Enter Shipping address", "Enter city", "Enter pin code", "Enter transport name" };
		int customers = server.customers().size();
		for (int i = 0; i < FIELDS.length; i++) {
			EditText field = (EditText) a.findViewById(FIELDS[i]);
			field.setText(messages[i] == null ? "ravi at green" : "");
			// Only one field is invalid per pass, and it is put back with its error cleared
			// afterwards. The next pass thus starts from a valid form, and the error read is the
			// current field's, not a leftover.
			a.findViewById(R.id.btn).performClick();
			assertEquals(messages[i] == null ? "Enter proper email id." : messages[i], String.valueOf(field.getError()));
			field.setText(VALUES[i]);
			field.setError(null);
		}
		// No dialog at all means not even the progress dialog opened, so no failing form reached
		// the server; the unchanged customer count and the open form confirm it.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(customers, server.customers().size());
		assertFalse(a.isFinishing());
	}

	@Test
	public void expiredSessionIsRenewedAndAFreshOneReused() {
		Application app = RuntimeEnvironment.getApplication();
		Wellenix.getInstance().setSessionId("expired-session");
		// Now minus SESSION_EXPIRY minus 60000 ms puts the last login one minute past expiry, so
		// the send must open a new session first.
		Wellenix.getInstance().setLastLogin(System.currentTimeMillis() - Constant.SESSION_EXPIRY - 60000);
		int sessions = server.sessions().size();
		fill(generatePin("expired-session"), "anil@corner.example").findViewById(R.id.btn).performClick();
		assertEquals(app.getString(R.string.pinreq_success), resultDialog());
		// Exactly one new server session was opened, and it became the singleton's session id.
		assertEquals(sessions + 1, server.sessions().size());
		String renewed = Wellenix.getInstance().getSessionId();
		assertTrue(server.sessions().contains(renewed));
		assertEquals("Green Grocers", customer("anil@corner.example").get("firstname"));

		// Within SESSION_EXPIRY the stored session is used, whatever the screen was given; no email gets one made up.
		ShadowAlertDialog.reset();
		// Counted after the first send, so the check below sees only the customer this second send
		// adds.
		int customers = server.customers().size();
		fill(generatePin("other-session"), "").findViewById(R.id.btn).performClick();
		assertEquals(app.getString(R.string.pinreq_success), resultDialog());
		assertEquals(sessions + 1, server.sessions().size());
		assertEquals(renewed, Wellenix.getInstance().getSessionId());
		assertEquals(customers + 1, server.customers().size());
		assertTrue(server.customers().get(customers + 1).get("email").endsWith("@customer.example"));
	}

	@Test
	public void customerDetailsAreSavedAndReturnOk() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataInputActivity.class);
		// Without the generatepin extra nothing is sent, so this count must be unchanged after the
		// click.
		int customers = server.customers().size();
		DataInputActivity a = fill(intent, "ravi@green.example");
		a.findViewById(R.id.btn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The profile is stored in the preferences as a UserLoginDTO with one property per form
		// field, checked against VALUES in order.
		UserLoginDTO dto = Wellenix.getInstance().getPrefs().getUserLoginDTO();
		assertEquals("Green Grocers", dto.getShopName());
		assertEquals("27AAB1234", dto.getTinno());
		assertEquals("Ravi Kale", dto.getPerson());
		assertEquals("ravi@green.example", dto.getEmail());
		assertEquals("9876543210", dto.getContactno());
		assertEquals("12 Market Road", dto.getAddress());
		assertEquals("4 Depot Lane", dto.getShippingaddress());
		assertEquals("Nashik", dto.getCity());
		assertEquals("422001", dto.getPin());
		assertEquals("VRL Logistics", dto.getTransport());
		assertEquals(customers, server.customers().size());

		// The next time the form shows the saved profile.
		DataInputActivity again = Robolectric.buildActivity(DataInputActivity.class, intent).setup().get();
		// A fresh form built with the same intent comes up prefilled from the stored profile.
		assertEquals("Green Grocers", ((EditText) again.findViewById(R.id.edtShopName)).getText().toString());
		assertEquals("422001", ((EditText) again.findViewById(R.id.edtPin)).getText().toString());
	}

	@Test
	public void serverFaultOrNoNetworkShowsInvalidRequest() {
		Application app = RuntimeEnvironment.getApplication();
		int customers = server.customers().size();
		// An email a customer already has: the server answers a fault.
		fill(generatePin("S-1"), "owner@brightstore.example").findViewById(R.id.btn).performClick();
		// The server's fault is shown as invalid_request, the same text the unreachable endpoint
		// below produces, and no customer is added.
		assertEquals(app.getString(R.string.invalid_request), resultDialog());
		assertEquals(customers, server.customers().size());

		// Constant.URL is a static field read by every test, so the original is saved and put back
		// in the finally block even when an assertion fails.
		String url = Constant.URL;
		try {
			Constant.URL = "http://offline.example/magento/index.php/api/v2_soap/";
			// The reset drops the earlier dialog; otherwise resultDialog would return it at once
			// instead of waiting for the new answer.
			ShadowAlertDialog.reset();
			fill(generatePin("S-1"), "neha@green.example").findViewById(R.id.btn).performClick();
			assertEquals(app.getString(R.string.invalid_request), resultDialog());
		} finally {
			Constant.URL = url;
		}
		// Neither failure created a customer.
		assertEquals(customers, server.customers().size());
	}
}
