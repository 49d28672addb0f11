/*
 * Collects an enquiry from the customer and posts it to the enquiry URL. onCreate prefills person,
 * contact and email from the stored login details; the submit button runs the Saripaar validator,
 * whose callbacks either mark the first failing field or build the form body. That body joins the
 * typed fields with the stored shop details and group id, and an AsyncTask posts it off the main
 * thread while a progress dialog shows. A 200 answer closes the screen with a toast, and any other
 * result shows an error dialog and keeps the form for another try.
 */
package in.wellenix.sellqwik.screens;

import static in.wellenix.sellqwik.gcm.ServerUtilities.append;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Required;

import in.wellenix.sellqwik.DTO.UserLoginDTO;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.gcm.ServerUtilities;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;


public class EnquiryInputActivity extends BaseActivity implements
		Validator.ValidationListener {

	/**
	 * The order values set the sequence in which the rules are checked; onValidationFailed
	 * receives one failed view and rule.
	 */
	@Required(message = "Enter person details", order = 1)
	EditText edtPerson;
	@Required(message = "Enter contact number", order = 2)
	EditText edtContact;
	/**
	 * The email field carries only the email rule, with no required rule of its own.
	 */
	@Email(message = "Enter proper email id.", order = 3)
	EditText edtEmail;
	@Required(message = "Enter your enquiry", order = 4)
	EditText edtMessage;
	Validator validator;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enquiry_main);

		edtPerson = (EditText) findViewById(R.id.edtPerson);
		edtContact = (EditText) findViewById(R.id.edtContactno);
		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtMessage = (EditText) findViewById(R.id.edtMessage);

		// Only non-empty stored values are copied, so an empty field keeps whatever the layout
		// shows; the stored DTO itself is used without a null check.
		UserLoginDTO dto = Wellenix.getInstance().getPrefs().getUserLoginDTO();
		if (dto.getPerson() != null && dto.getPerson().length() > 0) {
			edtPerson.setText(dto.getPerson());
		}
		if (dto.getContactno() != null && dto.getContactno().length() > 0) {
			edtContact.setText(dto.getContactno());
		}
		if (dto.getEmail() != null && dto.getEmail().length() > 0) {
			edtEmail.setText(dto.getEmail());
		}

		// Must exist before onSubmit runs; the listener routes results to the two callbacks below.
		validator = new Validator(this);
		validator.setValidationListener(this);
	}

	public void onSubmit(View v) {
		validator.validate();
	}

	@Override
	public void onValidationSucceeded() {
		// Form fields are url-encoded by ServerUtilities.append, and any null stored value is sent
		// as an empty field.
		UserLoginDTO dto = Wellenix.getInstance().getPrefs().getUserLoginDTO();
		StringBuilder b = new StringBuilder();
		append(b, "product_id", Constant.ENQUIRY_PRODUCT_ID);
		append(b, "sku", Constant.ENQUIRY_PRODUCT_SKU);
		append(b, "person", edtPerson.getText().toString());
		append(b, "contactno", edtContact.getText().toString());
		append(b, "email", edtEmail.getText().toString());
		append(b, "message", edtMessage.getText().toString());
		append(b, "shopname", dto.getShopName());
		append(b, "address", dto.getAddress());
		append(b, "city", dto.getCity());
		append(b, "pin", dto.getPin());
		append(b, "group_id", Wellenix.getInstance().getPrefs().getGroupID());

		// Connectivity is checked first, so offline the task never starts and only a dialog is
		// shown.
		if (Wellenix.getInstance().isConnectingToInternet()) {
			new EnquiryTask().execute(b.toString());
		} else {
			showMyDialog(R.string.no_internet);
		}
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();

		// EditText fields show the message inline and take focus; any other view falls back to a
		// toast.
		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(message);
		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	class EnquiryTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Kept in the activity field so onPostExecute can dismiss it; touching outside does
			// not cancel it.
			progressDialog = new ProgressDialog(EnquiryInputActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// True only when the server answered HTTP 200, since post returns null otherwise.
			return ServerUtilities.post(Constant.ENQUIRY_URL, params[0]) != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// On success the screen closes; on failure it stays open with the user's text intact.
			if (result) {
				Toast.makeText(EnquiryInputActivity.this, R.string.enq_sent,
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				showMyDialog(R.string.error_in_server);
			}
		}
	}

	public void showMyDialog(int message) {
		// Set true until the OK button is pressed, through the static flag shared with other
		// screens.
		isDialogDisplayed = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				EnquiryInputActivity.this, android.R.style.Theme_Dialog));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				isDialogDisplayed = false;
			}
		});
		builder.show();
	}
}
