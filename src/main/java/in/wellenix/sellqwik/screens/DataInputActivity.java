/*
 * Collects a retailer's shop, contact and address details, checks them with Saripaar annotation
 * rules and saves them as the UserLoginDTO in the app's prefs. If the intent carries "generatepin"
 * set to true, a successful check also starts GeneratePinTask. That task reuses or renews a SOAP
 * session and then sends customerCustomerCreate with the saved details. Otherwise the activity
 * returns RESULT_OK to its caller. The "session" extra is passed through the task and on to
 * LoginActivity once the result dialog is dismissed.
 */
package in.wellenix.sellqwik.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Required;

import in.wellenix.sellqwik.DTO.UserLoginDTO;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DataInputActivity extends BaseActivity implements
		Validator.ValidationListener {
	/**
	 * Saripaar finds these annotated fields by reflection, so each field must hold its view before
	 * validate() runs. The order values set which rule is checked first.
	 */
	@Required(message = "Enter shop name", order = 1)
	EditText edtShopName;
	@Required(message = "Enter TIN no", order = 2)
	EditText edtTinNo;
	@Required(message = "Enter pin address", order = 3)
	EditText edtAddress;
	@Required(message = "Enter Shipping address", order = 3)
	EditText edtShipAddress;
	@Required(message = "Enter city", order = 4)
	EditText edtCity;
	@Required(message = "Enter pin code", order = 5)
	EditText edtPin;
	@Email(message = "Enter proper email id.", order = 5)
	EditText edtEmail;
	@Required(message = "Enter transport name", order = 6)
	EditText edtTransport;
	@Required(message = "Enter contact number", order = 6)
	EditText edtContact;
	@Required(message = "Enter person details", order = 7)
	EditText edtPerson;
	Button btn;
	Validator validator;
	/**
	 * In onCreate this holds the stored details used to fill the form. The task later replaces it
	 * with a fresh copy read from prefs.
	 */
	UserLoginDTO dto;
	/**
	 * Taken from the intent and may be null. A null value makes GeneratePinTask log in again
	 * before creating the customer.
	 */
	String sessionId;
	/**
	 * Stays false when the extra is absent, so the default flow is to save and return.
	 */
	boolean isGeneratePin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_main);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);

		// The null check comes before the Boolean cast, because unboxing a missing extra would
		// throw.
		if (getIntent().getSerializableExtra("generatepin") != null) {
			isGeneratePin = (Boolean) getIntent().getSerializableExtra(
					"generatepin");
		}
		sessionId = getIntent().getStringExtra("session");
		// Can be null when nothing has been saved yet, which is why the prefill below is guarded.
		dto = Wellenix.getInstance().getPrefs().getUserLoginDTO();

		edtShopName = (EditText) findViewById(R.id.edtShopName);
		edtTinNo = (EditText) findViewById(R.id.edtTinNo);

		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtContact = (EditText) findViewById(R.id.edtContactno);
		edtCity = (EditText) findViewById(R.id.edtCity);
		edtPin = (EditText) findViewById(R.id.edtPin);
		edtAddress = (EditText) findViewById(R.id.edtAddress);
		edtShipAddress = (EditText) findViewById(R.id.edtShipAddress);
		edtPerson = (EditText) findViewById(R.id.edtPerson);
		edtTransport = (EditText) findViewById(R.id.edtTransport);
		btn = (Button) findViewById(R.id.btn);

		// A field is set only when its stored value is non-empty, so blank values leave the
		// layout's own text in place.
		if (dto != null) {
			if (dto.getShopName() != null && dto.getShopName().length() > 0) {
				edtShopName.setText(dto.getShopName());
			}
			if (dto.getEmail() != null && dto.getEmail().length() > 0) {
				edtEmail.setText(dto.getEmail());
			}
			if (dto.getContactno() != null && dto.getContactno().length() > 0) {
				edtContact.setText(dto.getContactno());
			}
			if (dto.getCity() != null && dto.getCity().length() > 0) {
				edtCity.setText(dto.getCity());
			}
			if (dto.getPin() != null && dto.getPin().length() > 0) {
				edtPin.setText(dto.getPin());
			}
			if (dto.getAddress() != null && dto.getAddress().length() > 0) {
				edtAddress.setText(dto.getAddress());
			}
			if (dto.getShippingaddress() != null
					&& dto.getShippingaddress().length() > 0) {
				edtShipAddress.setText(dto.getShippingaddress());
			}
			if (dto.getPerson() != null && dto.getPerson().length() > 0) {
				edtPerson.setText(dto.getPerson());
			}

			if (dto.getTinno() != null && dto.getTinno().length() > 0) {
				edtTinNo.setText(dto.getTinno());
			}

			if (dto.getTransport() != null && dto.getTransport().length() > 0) {
				edtTransport.setText(dto.getTransport());
			}
		}

		// Built after every findViewById call, because the validator reads the annotated EditText
		// fields of this activity.
		validator = new Validator(this);
		validator.setValidationListener(this);

	}

	/**
	 * Returns true without adding any items, so the menu has nothing to show.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * validate() reports back through onValidationSucceeded or onValidationFailed.
	 */
	public void onSubmit(View v) {
		validator.validate();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		DataInputActivity.this.setResult(RESULT_CANCELED);

	}

	@Override
	public void onValidationSucceeded() {

		// A new DTO is built from the form instead of updating the stored one, so any stored
		// property not set below is lost when it is saved.
		UserLoginDTO dto = new UserLoginDTO();

		String shop = edtShopName.getText().toString();
		Log.d("Generate", "shop name " + shop);
		String tinno = edtTinNo.getText().toString();

		String email = edtEmail.getText().toString();
		String contactno = edtContact.getText().toString();
		String city = edtCity.getText().toString();
		String pin = edtPin.getText().toString();
		String address = edtAddress.getText().toString();
		String shippingaddress = edtShipAddress.getText().toString();
		Log.d("sessionId", "save pin  " + pin);
		String person = edtPerson.getText().toString();
		String transport = edtTransport.getText().toString();

		dto.setAddress(address);
		dto.setShippingaddress(shippingaddress);
		dto.setEmail(email);
		dto.setContactno(contactno);
		dto.setCity(city);
		dto.setPin(pin);
		dto.setShopName(shop);
		dto.setPerson(person);
		dto.setTinno(tinno);
		dto.setTransport(transport);
		Wellenix.getInstance().getPrefs().setUserLoginDTO(dto);
		// Reading the DTO back from prefs makes the log show what storage actually returns.
		dto = Wellenix.getInstance().getPrefs().getUserLoginDTO();
		Log.d("Generate", "shop name saved " + dto.getShopName());

		// Only the generate-pin flow makes a network call. The plain flow finishes at once with
		// RESULT_OK.
		if (isGeneratePin) {
			GeneratePinTask task = new GeneratePinTask();
			task.execute("");

		} else {
			DataInputActivity.this.setResult(RESULT_OK);
			finish();
		}

	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();

		// An EditText gets focus and an inline error. Any other kind of view falls back to a short
		// Toast with the same message.
		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(message);

		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Returns the customer id parsed from the server reply. A null result means some step failed.
	 */
	private class GeneratePinTask extends AsyncTask<String, String, Integer> {
		private static final String TAG = "GeneratePinTask";
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(DataInputActivity.this);
			dialog.setMessage("Loading..");
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer response = null;
			try {
				Log.d(TAG, "RetrieveFeedTask doInBackground  ");

				SoapSerializationEnvelope env = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// These settings control how ksoap2 serialises the two requests below, which share
				// one envelope.
				env.dotNet = true;
				env.xsd = "http://www.w3.org/2001/XMLSchema";
				env.enc = "http://schemas.xmlsoap.org/soap/encoding/";

				long latLogin = Wellenix.getInstance().getLastLogin();
				Log.d(TAG, "request sessionId " + sessionId);

				// A login happens when no session id is held, or when compareTime on the last
				// login and now is above Constant.SESSION_EXPIRY. The returned id is stored with
				// the current time, so later tasks inside that window skip the login.
				if (sessionId == null
						|| Wellenix.getInstance().compareTime(latLogin,
								System.currentTimeMillis()) > Constant.SESSION_EXPIRY) {

					SoapObject request = new SoapObject("urn:Magento",
							"login");
					request.addProperty("username", Constant.username);
					request.addProperty("apiKey", Constant.apikey);
					request.addProperty("Content-Type", "application/xml");
					Log.d("RetrieveMainCategoryTask",
							"request " + request.toString());

					env.setOutputSoapObject(request);

					HttpTransportSE androidHttpTransport = new HttpTransportSE(
							Constant.URL);
					androidHttpTransport.debug = true;
					androidHttpTransport.call("", env);
					Object result = env.getResponse();
					Log.d("RetrieveMainCategoryTask", "result " + result);
					Log.d("RetrieveMainCategoryTask -- sessionId", "result id "
							+ result.toString());
					sessionId = result.toString();

					Wellenix.getInstance().setSessionId(sessionId);
					Wellenix.getInstance().setLastLogin(
							System.currentTimeMillis());

				} else {
					// session still valid, reuse the stored one
					sessionId = Wellenix.getInstance().getSessionId();
				}
				// Reloads the details that onValidationSucceeded just saved, so the request
				// matches stored state.
				dto = Wellenix.getInstance().getPrefs().getUserLoginDTO();
				Log.d("Generate", "shop name while request " + dto.getShopName());
				String emailID = dto.getEmail();
				Log.d("DataInputActivity", "generatepin task emailID " + emailID);
				// An empty email is replaced by Math.random() as text plus a fixed domain suffix.
				// For example, 0.4821 becomes "0.4821" with the suffix appended. Only a non-empty
				// email is written back to the DTO.
				if (emailID == null || emailID.length() == 0) {
					emailID = "" + Math.random();
					emailID = emailID + "@customer.example";
					Log.d("DataInputActivity", "generatepin task emailID saved "
							+ emailID);
				} else {
					dto.setEmail(emailID);
				}
				Log.d("DataInputActivity", "generatepin task emailID " + emailID);
				String address = dto.getAddress();
				// Empty address and pin fall back to string resources. Person falls back only when
				// null, so an empty person is sent unchanged.
				if (address == null || address.length() == 0) {
					address = DataInputActivity.this.getResources().getString(
							R.string.default_address);
					dto.setAddress(address);
				}
				String pin = dto.getPin();
				if (pin == null || pin.length() == 0) {
					pin = DataInputActivity.this.getResources().getString(
							R.string.default_pin);
					dto.setPin(pin);
				}
				String person = dto.getPerson();
				if (person == null) {
					person = DataInputActivity.this.getResources().getString(
							R.string.default_person);
					dto.setPerson(person);
				}
				// Saves the filled-in defaults so the next run starts from them.
				Wellenix.getInstance().getPrefs().setUserLoginDTO(dto);
				dto = Wellenix.getInstance().getPrefs().getUserLoginDTO();
				// Maps the form onto the customer fields: shop name goes to firstname, city to
				// lastname and contact number to suffix.
				SoapObject customerData = new SoapObject("urn:Magento",
						"customerCustomerCreate");
				Log.d("DataInputActivity",
						"generatepin shopname " + dto.getShopName());
				customerData.addProperty("email", emailID);
				customerData.addProperty("firstname", dto.getShopName());
				customerData.addProperty("address", address);
				customerData.addProperty("lastname", dto.getCity());
				customerData.addProperty("suffix", "" + dto.getContactno());
				customerData.addProperty("pin", pin);
				customerData.addProperty("person", person);
				customerData.addProperty("password", "YOUR_CUSTOMER_PASSWORD");
				customerData.addProperty("website_id", 1);
				customerData.addProperty("store_id", 1);
				customerData.addProperty("group_id", 1);

				Log.d("DataInputActivity", "request emailID " + emailID);
				Log.d("DataInputActivity",
						"request shop " + dto.getShopName());
				Log.d("DataInputActivity", "request address " + address);
				Log.d("DataInputActivity",
						"request lastname " + dto.getCity());
				Log.d("DataInputActivity", "request no " + dto.getContactno());
				Log.d("DataInputActivity", "request pin " + pin);
				Log.d("DataInputActivity", "request person " + person);

				// The outer call wraps the session id and customerData. Setting it on the envelope
				// replaces the login body used above.
				SoapObject request = new SoapObject("urn:Magento",
						"customerCustomerCreate");
				Log.d(TAG, " **** sessionId =  " + sessionId);

				request.addProperty("sessionId", sessionId);
				request.addProperty("customerData", customerData);

				env.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(Constant.URL);

				androidHttpTransport.debug = true;
				androidHttpTransport.call("", env);
				Object result = env.getResponse();
				Log.d(TAG, " **** Result =  " + result);

				// A reply that is not a number throws NumberFormatException. The generic catch
				// handles it and leaves response null.
				response = Integer.valueOf(result.toString());

			} catch (SoapFault f) {
				Log.e(TAG, "Soap Fault =  ", f);

			} catch (IOException e) {
				Log.e(TAG, "Excpetion =  ", e);

			} catch (Exception ex) {
				Log.e(TAG, "Excpetion =  " + ex);

			}

			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.cancel();
			}
			if (result != null) {
				Toast.makeText(DataInputActivity.this,
						"Customer created successfully", Toast.LENGTH_SHORT)
						.show();
				showMyDialog(R.string.pinreq_success);
				clearTextAll();
			} else {
				showMyDialog(R.string.invalid_request);
			}

		}

		private void clearTextAll() {

		}

		/**
		 * runOnUiThread lets this be called from any thread. From onPostExecute it runs at once,
		 * because that already runs on the UI thread.
		 */
		public void showMyDialog(final int titleId) {
			try {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// This flag is cleared again only when the OK button is pressed.
						isDialogDisplayed = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								new ContextThemeWrapper(DataInputActivity.this,
										android.R.style.Theme_Dialog));
						Context mContext = DataInputActivity.this;
						LinearLayout myLayout = new LinearLayout(mContext);
						myLayout.setOrientation(LinearLayout.VERTICAL);
						myLayout.setMinimumHeight(30);
						myLayout.setMinimumWidth(100);
						TextView t1 = new TextView(mContext);
						t1.setText(DataInputActivity.this.getResources()
								.getString(titleId));
						t1.setTextSize(20);
						t1.setTextColor(DataInputActivity.this.getResources()
								.getColor(R.color.actionbar_text));
						t1.setPadding(5, 5, 5, 5);
						myLayout.addView(t1);
						builder.setView(myLayout);

						// Success and failure both end here. OK opens LoginActivity with the
						// current session id and closes this screen, so the caller never receives
						// a result from this path.
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										isDialogDisplayed = false;
										Intent i = new Intent(
												DataInputActivity.this,
												LoginActivity.class);
										i.putExtra("session", sessionId);
										DataInputActivity.this.startActivity(i);
										DataInputActivity.this.finish();
									}
								});

						AlertDialog alertDialog = builder.show();

						alertDialog.show();

					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
