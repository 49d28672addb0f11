/*
 * Logs a user in with a typed name and the device id. onLogin starts RetrieveFeedTask, which shows
 * a progress dialog on the UI thread and then, in the background, reads the device id and calls
 * post to send both to Constant.LOGIN_URL. post reads the plain-text reply and either shows an
 * error dialog through showMyDialog or marks the user logged in, stores the group id and leaves
 * the screen. progressDialog is shared by the task and post, and hideProgress may be called
 * several times for one request. The "item" extra decides the exit: with a product the activity
 * returns it to its caller, and otherwise startHomeActivity opens the home screen.
 */
package in.wellenix.sellqwik.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.DTO.UserLoginDTO;
import in.wellenix.sellqwik.Wellenix;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Session value from the launching intent's "session" extra, passed on unchanged to
     * DataInputActivity and to the home screen.
     */
    String sessionId;;

    /**
     * Product from the "item" extra. When it is non-null, a successful login hands it back to the
     * caller with RESULT_OK instead of opening the home screen, and the OK button of an error
     * dialog may finish this screen.
     */
    ProductItem productItem;

    /**
     * Created in onPreExecute and set to null by hideProgress once dismissed, so it is non-null
     * only while a login request is running.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginactivity);
        getSupportActionBar().hide();

        sessionId = getIntent().getStringExtra("session");
        Log.d(TAG, "onCreate sessionId  " + sessionId);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        Button generatePinButton = (Button)findViewById(R.id.button2);
        // The whole label is underlined, from index 0 to its length, so the button reads like a
        // link.
        SpannableString content = new SpannableString(getResources().getString(R.string.generate_pin));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        generatePinButton.setText(content);

        productItem = (ProductItem) getIntent().getSerializableExtra("item");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Starts a request only for a non-empty name; an empty field only shows a toast.
     */
    public void onLogin(View v){
        EditText edt = (EditText)findViewById(R.id.editText1);
        if(edt.getText().toString().length()>0) {
            Log.d(TAG,"Rest RetrieveFeedTask ");
            RetrieveFeedTask r = new RetrieveFeedTask();
            r.execute(edt.getText().toString());
        }else {
            Toast.makeText(this, getString(R.string.username), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens DataInputActivity in PIN-generation mode and carries the current session along.
     */
    public void onGeneratePin(View v){
        Intent intent = new Intent(this, DataInputActivity.class);
        intent.putExtra("generatepin", true);
        intent.putExtra("session",sessionId);
        startActivity(intent);
    }

    /**
     * Can be called repeatedly: after the first dismissal the field is null and later calls do
     * nothing. post calls it on every exit path and onPostExecute calls it again.
     */
    public void hideProgress() {
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        }
    }

    /**
     * Runs one login request off the UI thread. The entered name arrives as names[0], and the
     * String result is always null and unused.
     */
    class RetrieveFeedTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the dialog exists before post tries
            // to hide it.
            LoginActivity.this.progressDialog = new ProgressDialog(LoginActivity.this);
            LoginActivity.this.progressDialog.setMessage("Loading...");
            LoginActivity.this.progressDialog.show();

            Log.d(TAG,"Rest RetrieveFeedTask PROGRESS ");
        }

        @Override
        protected String doInBackground(String... names) {
            try {
                Log.d(TAG,"Rest doInBackground inside ");

                String name = names[0];
                // A blank name is replaced by a fixed default before the request is built.
                if(name==null||name.length()==0){
                    name = "Alex";
                }
                TelephonyManager mTelephonyMgr;
                mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                String devIMEI = mTelephonyMgr.getDeviceId();
                // Only the name is URL-encoded in the query string; the device id is appended
                // exactly as returned. Example: name "A B" gives ?name=A+B&imei= followed by the
                // id.
                String serverUrl = Constant.LOGIN_URL + "?name=" + URLEncoder.encode(name, "UTF-8") + "&imei=" + devIMEI;

                Log.d(TAG,"Rest doInBackground serverUrl "+serverUrl);
                Log.d(TAG,"Rest doInBackground name "+name);

                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("imei", devIMEI);
                // post blocks this background thread for the whole HTTP exchange and handles the
                // reply itself, including the dialogs and navigation.
                post(serverUrl, params);
            } catch (Exception e) {
                // Any exception, including one from the telephony lookup or from post, ends in the
                // generic error dialog. showMyDialog posts its work to the UI thread, so it can be
                // called from here.
                Log.d(TAG,"Rest exception "+e);
                showMyDialog(R.string.unknown_error);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses the progress dialog if post has not already done so.
            hideProgress();
        }
    }

    /**
     * Builds a form body from params, sends it to endpoint and acts on the reply. It runs on the
     * task's background thread and reports every outcome through showMyDialog or by moving to
     * another screen.
     */
    private void post(String endpoint, Map<String, String> params) throws UnsupportedEncodingException {
        Log.d(TAG,"Rest inside post");

        URL url;
        try {
            url = new URL(endpoint);
            Log.d(TAG,"Rest inside post url"+url);

        } catch (MalformedURLException e) {
            // A malformed endpoint becomes an unchecked IllegalArgumentException, which
            // doInBackground catches and turns into the error dialog.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        String name = null;
        // Joins entries as key=value with '&' only between them, so {name=Bob, imei=1} gives
        // name=Bob&imei=1 or the reverse, since HashMap order is not fixed. A null value is sent
        // as the text null through String.valueOf. The raw name is kept for UserLoginDTO.
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            if (param.getKey().equals("name")) {
                name = param.getValue();
            }
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }

        String body = bodyBuilder.toString();
        Log.e(TAG, "Rest Posting '" + body + "' to " + url);
        // After URL-encoding the body is plain ASCII, so its byte count equals the fixed length
        // declared below.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Declares the exact body length in advance, so the body is streamed without
            // buffering; the bytes written must match this count.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");

            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();

            // handle the response
            int status = conn.getResponseCode();


            Log.e(TAG, "Rest status : " + status);

            // An HTTP error status makes getInputStream throw an IOException, which goes to the
            // catch below and shows the generic error.
            InputStream is = conn.getInputStream();

            if (is != null) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();

                int readBytes = 0;

                // Reads one byte at a time until end of stream, so the whole reply is collected
                // before it is decoded.
                while ((readBytes = is.read()) != -1) {
                    content.write(readBytes);
                }
                byte[] msgBytes = content.toByteArray();
                Log.e(TAG, "Rest msgBytes : " + msgBytes);
                Log.e(TAG, "Rest msgBytes responseBytes.toByteArray() : " + content.toByteArray());
                // Decoded with the platform default charset. The comparisons below are exact, so
                // "203" matches but "203" followed by a newline goes to the success branch.
                String message = new String(msgBytes);
                Log.e(TAG, "Rest message : " + message);

                // The progress dialog is hidden before the reply is acted on.
                LoginActivity.this.hideProgress();
                // the server answers with an error code, or with the group id on success
                if(message.equals("203")){
                    showMyDialog(R.string.already_login);
                } else {
                    if(message.equals("403")){
                        showMyDialog(R.string.user_not_exist);
                    } else {
                        if(message.equals("404")){
                            showMyDialog(R.string.invalid_request);
                        }
                        else {
                            // Any reply other than 203, 403 or 404 counts as success, and the
                            // login flag is stored first, so it is also set for "202".
                            Wellenix.getInstance().getPrefs().setIsLogin(true);

                            // With USE_LOGIN_ORDER, the name typed at login is saved as the shop
                            // name.
                            if (Constant.USE_LOGIN_ORDER) {
                                UserLoginDTO userLoginDTO = new UserLoginDTO();
                                userLoginDTO.setShopName(name);
                                Wellenix.getInstance().getPrefs().setUserLoginDTO(userLoginDTO);
                            }

                            Log.d(TAG, "setting login callin productItem  " + productItem);
                            // With a product, the product goes back to the caller in the result
                            // intent and this screen finishes. The CategoryDetailsActivity class
                            // named in that intent is not started here.
                            if (productItem != null) {
                                Log.d(TAG, "setting login callin details activity   ");
                                Intent intent = new Intent(this, CategoryDetailsActivity.class);
                                intent.putExtra("item", productItem );
                                LoginActivity.this.setResult(RESULT_OK, intent);
                                LoginActivity.this.finish();
                            } else {
                                // Without a product, the home screen opens and this activity
                                // finishes.
                                startHomeActivity(sessionId);
                            }
                            Log.d(TAG, "setting login response  " + message);

                            // "202" means success without a group id. Any other success reply, for
                            // example "57", is stored as the group id and then getRegId is called.
                            // This still runs after finish or startActivity, because those take
                            // effect only once control returns.
                            if (!message.equals("202")) {
                                Log.d(TAG, "setting group id " + message);
                                Wellenix.getInstance().getPrefs().setGroupID(message);
                                Wellenix.getInstance().getRegId();
                            }
                        }
                    }
                }

            }else {
                LoginActivity.this.hideProgress();
                showMyDialog(R.string.unknown_error);
            }

        } catch (IOException e) {
                // I/O failures, including HTTP error statuses, show the generic error.
                e.printStackTrace();
                this.hideProgress();
                showMyDialog(R.string.unknown_error);
        } finally {
            // The connection is closed on every path. The extra hideProgress does nothing if the
            // dialog is already gone.
            if (conn != null) {
                conn.disconnect();
                this.hideProgress();
            }
        }
    }

    /**
     * Shows a dialog with one message, taken from the string resource title. It can be called from
     * any thread because the work is posted with runOnUiThread.
     */
    public void showMyDialog(final int title) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isDialogDisplayed is a static flag, also written by MyAlertDialogFragment,
                    // that marks a dialog as open until OK is pressed.
                    isDialogDisplayed = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this,
                            android.R.style.Theme_Dialog));
                    LinearLayout myLayout = new LinearLayout(LoginActivity.this);
                    myLayout.setOrientation(LinearLayout.VERTICAL);
                    myLayout.setMinimumHeight(30);
                    myLayout.setMinimumWidth(100);
                    TextView t1 = new TextView(LoginActivity.this);
                    t1.setText(title);
                    t1.setTextSize(20);
                    t1.setTextColor(getResources().getColor(R.color.actionbar_text));
                    t1.setPadding(5, 5, 5, 5);

                    myLayout.addView(t1);
                    builder.setView(myLayout);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            isDialogDisplayed = false;
                            // In the order-login flow with a product, dismissing an error also
                            // closes the login screen.
                            if (Constant.ENABLE_LOGIN_FOR_ORDER && productItem != null) {
                                LoginActivity.this.finish();
                            }
                        }
                    });
                    AlertDialog alertDialog = builder.show();
                    alertDialog.show();
                }

            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dialog that keeps its title resource in the fragment arguments, so the title is still there
     * when the fragment is recreated. It sets the same static isDialogDisplayed flag on creation
     * and clears it on OK or cancel.
     */
    public static class MyAlertDialogFragment extends DialogFragment {

        public static MyAlertDialogFragment newInstance(int title) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
                int title = getArguments().getInt("title");
                isDialogDisplayed = true;
                return new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        isDialogDisplayed = false;
                                    }
                                }
                        )
                        .create();
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            isDialogDisplayed = false;
        }
    }

    /**
     * Picks the home screen from Constant.HOME_SCREEN: 0 gives the list, 1 gives HomeActivity and
     * any other value gives HomeActivityCircle. finish removes the login screen, so back does not
     * return to it.
     */
    public void startHomeActivity(String sessionId) {
        Intent i;
        if (Constant.HOME_SCREEN == 0) {
            i = new Intent(this, HomeActivityList.class);
        } else if (Constant.HOME_SCREEN == 1) {
            i = new Intent(this, HomeActivity.class);
        } else {
            i = new Intent(this, HomeActivityCircle.class);
        }
        i.putExtra("session", sessionId);
        startActivity(i);
        finish();
    }
}
