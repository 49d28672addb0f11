/*
 * Shows received notifications as a list. onCreate takes the list from the "products" extra, marks
 * every stored notification as read through the content provider and binds CustomArrayAdapter when
 * Constant.CONTAINER is 0. The adapter shows each notification's text, cut before a '#' or a link,
 * together with its time. Tapping a row posts the full text again as a system notification through
 * GCMIntentService. The refresh menu entry and the else branch of onCreate only show a toast.
 */
package in.wellenix.sellqwik.screens;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.wellenix.sellqwik.DTO.NotificationItem;
import in.wellenix.sellqwik.luxus.GCMIntentService;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;
import in.wellenix.sellqwik.util.Log;

import java.util.ArrayList;

public class NotificationDetailActivity extends BaseActivity implements DialogClickListener {

    private static final String TAG = "NotificationDetailActivity";

    NotificationItem notification;
    /**
     * Notification list from the "products" extra. The adapter is built directly on it, and
     * onDestroy clears it.
     */
    ArrayList<NotificationItem> items;
    CustomArrayAdapter adapter;
    ListView listView;

    TextView txtBrandName;
    String customerEmailId;
    String strdesc;
    /**
     * strdesc and strindex are scratch values shared by every getView call, so they hold only the
     * last row's cut text.
     */
    int strindex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_list);
        listView = (ListView)findViewById(R.id.product_details);
        items = (ArrayList<NotificationItem>)getIntent().getSerializableExtra("products");
        notification = (NotificationItem)getIntent().getSerializableExtra("cat");
        long timeStamp = -1;

        ContentValues cv = new ContentValues();
        cv.put(NotificationItem.KEY_ISREAD_NOTIFY,  1);

        // A null selection updates every row, so all notifications become read when this screen
        // opens, not only the ones shown.
        getContentResolver().update(Constant.NOTIFICATION_CONTENT_URI,cv,null,null);

        // Queried only to log the row count; the cursor is closed right away.
        Cursor c = getContentResolver().query(Constant.NOTIFICATION_CONTENT_URI, new String[]{NotificationItem.KEY_TIME}, null //do not set selection for well formed SQL statement
                , null //do not set arguments for use inside the selection variable
                , NotificationItem.KEY_TIME + " DESC");
        Log.d(TAG,"NotificationDetailActivity oncreate c count" + c.getCount());
        c.close();

        timeStamp = System.currentTimeMillis();
        // the time stamp is always reset, so the list is shown without refreshing
        timeStamp = -1;
        if(timeStamp < Constant.CAT_EXPIRY){
            txtBrandName  = (TextView) findViewById(R.id.txt_brand_name);
            if(items!=null && items.size()>0){
            }
            // The heading is set only when a "cat" notification was passed in.
            if(notification!=null){
                txtBrandName.setText(getString(R.string.action_notify));
            }
            adapter = new CustomArrayAdapter(this,items);
            // The adapter is attached only when CONTAINER is 0, which is the only case in which
            // getView inflates a row.
            if(Constant.CONTAINER == 0) {
                 listView.setAdapter(adapter);
            }

        } else {
            refreshCalled();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Clears the list that came in the intent. The catch absorbs the NullPointerException
            // thrown when no list was given.
            items.clear();
            notification = null;
            adapter = null;
            categories = null;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh action exists only when FAV_TYPE is 1.
        if(Constant.FAV_TYPE==1){
            getMenuInflater().inflate(R.menu.fmenu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshCalled();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dialog still open when the screen stops is handled as if OK had been clicked, through
        // DialogClickListener.okClicked.
        if (isDialogDisplayed) {
            okClicked();
        }
    }

    /**
     * Only shows a toast; nothing is reloaded.
     */
    public void refreshCalled(){

        Toast.makeText(this, "Sending Email", Toast.LENGTH_LONG).show();
    }

    class CustomArrayAdapter extends ArrayAdapter<NotificationItem> {

        private LayoutInflater mInflater;

        public CustomArrayAdapter(Context context, ArrayList<NotificationItem> data) {
            super(context, R.layout.det_item,data);
            this.mInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final NotificationItem itm = getItem(position);
            if(Constant.CONTAINER == 0 ) {
                // A fresh row is inflated on every call, so convertView is never reused.
                convertView = mInflater.inflate(R.layout.activity_notification_list, parent, false);

            }
            Holder holder = new Holder();
            holder.txtdesc = (TextView) convertView.findViewById(R.id.text1);
            holder.txtdatetime = (TextView) convertView.findViewById(R.id.text2);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            convertView.setTag(holder);
            if(itm.notification_text!=null && itm.notification_text.contains("#")) {
                strindex = itm.notification_text.indexOf("#");
                strdesc = itm.notification_text.substring(0,strindex);
                holder.txtdesc.setText(strdesc);
                holder.txtdatetime.setText(itm.time);

            } else if (itm.notification_text!=null && itm.notification_text.contains("http")) {
                strindex = itm.notification_text.indexOf("http");
                strdesc = itm.notification_text.substring(0,strindex);
                holder.txtdesc.setText(strdesc);
                holder.txtdatetime.setText(itm.time);

            } else {
                holder.txtdesc.setText(itm.notification_text);
                holder.txtdatetime.setText(itm.time);
            }
            final String message = itm.notification_text;
            // This replaces the holder set as the tag above with the item, so the holder is never
            // read back.
            convertView.setTag(itm);

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap posts the full, uncut text again as a notification.
                    GCMIntentService.generateNotification(NotificationDetailActivity.this, message,false );
                }
            });

            return convertView;
        }

        private class Holder {
            public TextView txtdesc;
            public TextView txtdatetime;
            public TextView txtisread;
            public ImageView img;
        }
    }
}
