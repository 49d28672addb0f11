/*
 * Shows the text of one notification from the "message" extra and marks every stored notification
 * as read when opened. Its OK button starts the configured home screen as a fresh task, which
 * drops the back stack.
 */
package in.wellenix.sellqwik.screens;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

public class NotificationTextActivity extends Activity {

    private static final String TAG = "NotificationTextActivity";

    Button btnok;
    TextView txtDetails;
    String message;
    NotificationItem notification;
    boolean isNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_text);

        message = getIntent().getStringExtra("message");
        txtDetails = (TextView) findViewById(R.id.txtdetails);
        txtDetails.setText(message);

        btnok = (Button) findViewById(R.id.ok_button);

        btnok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent in = null;
                // Constant.HOME_SCREEN picks the target: 0 gives HomeActivityList, 1 gives
                // HomeActivity and any other value gives HomeActivityCircle.
                if (Constant.HOME_SCREEN == 0) {
                    in = new Intent(getApplicationContext(), HomeActivityList.class);
                } else if (Constant.HOME_SCREEN == 1) {
                    in = new Intent(getApplicationContext(), HomeActivity.class);
                } else {
                    in = new Intent(getApplicationContext(), HomeActivityCircle.class);
                }
                // NEW_TASK together with CLEAR_TASK clears the existing task, so back from the
                // home screen does not return here, even though this activity never calls finish.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                NotificationTextActivity.this.startActivity(in);

            }
        });

        // A null selection marks every notification as read, not only the message shown here.
        ContentValues cv = new ContentValues();
        cv.put(NotificationItem.KEY_ISREAD_NOTIFY,  1);

        getContentResolver().update(Constant.NOTIFICATION_CONTENT_URI,cv,null,null);

        // Queried only to log the row count, and the cursor is closed at once.
        Cursor c = getContentResolver().query(Constant.NOTIFICATION_CONTENT_URI, null, null //do not set selection for well formed SQL statement
                , null //do not set arguments for use inside the selection variable
                , null);
        Log.d(TAG,"NotificationTextActivity oncreate c count" + c.getCount());
        c.close();

    }

}
