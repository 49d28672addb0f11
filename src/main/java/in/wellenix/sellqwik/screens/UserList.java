/*
 * Shows one list row per distinct user name found among favourite-product rows whose category id
 * equals the value of CategoryItem.KEY_FAV, and opens FCategoryDetailsActivity for the tapped
 * user. onCreate fills two parallel lists, data with names and infoList with name and email, so
 * one list position indexes both. startDetails queries the same table again for that user's rows,
 * rebuilds each row as a ProductItem, and passes them on. The ProductItem received as the "data"
 * extra is never read here; it is only passed on as "cat".
 */
package in.wellenix.sellqwik.screens;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import in.wellenix.sellqwik.DTO.CategoryItem;
import in.wellenix.sellqwik.DTO.ProductItem;
import in.wellenix.sellqwik.luxus.R;
import in.wellenix.sellqwik.screens.utils.Constant;

import java.util.ArrayList;

public class UserList extends BaseActivity {

	/**
	 * Names shown in the list, kept the same length and order as infoList so that a tapped
	 * position finds the matching UserInfo.
	 */
	ArrayList<String> data;
	ArrayList<UserInfo> infoList;
	ListView listView;
	ProductItem categoryItem;
	
	private class UserInfo
	{
		String name;
		String emailId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		
		listView = (ListView) findViewById(R.id.mylist);

		// Null when the extra is absent; the cast throws if the extra holds some other type.
		categoryItem=(ProductItem)getIntent().getSerializableExtra("data");
		Log.d("UserList","UserList categoryItem " + categoryItem);
		data = new ArrayList<String>();
		infoList = new ArrayList<UserList.UserInfo>();
		
		
		Log.d("UserList","UserList data " + data);
		// Column order matters: the loop reads the user name by index 0, so KEY_USER must stay
		// first in this projection.
		String[] from = new String[] { ProductItem.KEY_USER,ProductItem.KEY_EMAIL };
		String[] fromCat = { CategoryItem.KEY_FAV };
        // Selects only rows whose KEY_CATID equals the value of CategoryItem.KEY_FAV, bound as a
        // selection argument rather than written into the SQL text.
        Cursor cc = getContentResolver().query(Constant.FAVPRODUCT_CONTENT_URI, from, ProductItem.KEY_CATID+"=?", fromCat, null);
        ArrayList<String> nameList = new ArrayList<String>();
         
        Log.d("UserList","UserList data cc " + cc);
        if(cc != null && cc.getCount() > 0)
        {
        	Log.d("UserList","UserList data cc getcount " + cc.getCount());
        	while(cc.moveToNext())
        	{
        		String name = cc.getString(0);
        		Log.d("UserList","UserList data str " + name);
        		// Rows with a null user name are skipped, so they never appear in the list.
        		if(name != null)
        		{
        			// The index lookup succeeds because KEY_EMAIL is in the projection; a null
        			// email leaves info.emailId null.
        			String emailId = cc.getString(cc.getColumnIndex(ProductItem.KEY_EMAIL));
        			UserInfo info = new UserInfo();
        			info.name = name;
        			if(emailId != null)
        			{
        				info.emailId = emailId;
        			}
        			Log.d("UserList","UserList data email " + cc.getString(cc.getColumnIndex(ProductItem.KEY_EMAIL)));
	        		// each user name is listed only once
	        		if(!data.contains(name))
	        		{
	        			// Both lists are appended together to keep them aligned; for a repeated
	        			// name the first row's email is kept. Example: rows (a, x), (a, y), (b,
	        			// null) give data [a, b] and emails [x, null].
	        			data.add(name);
	        			infoList.add(info);
	        		}
        		}	
        	}
        }		
        // The cursor is closed whether or not it had rows; with no rows the list simply stays
        // empty.
        if(cc != null)
        	cc.close();

        listView.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,android.R.id.text1, data));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position comes from the adapter over data, and infoList shares its indexing, so
				// both lookups refer to the same user.
				startDetails(data.get(position),infoList.get(position));
				
			}

			
        	
        });
	}
	/**
	 * Loads every favourite row for the given user under the same category filter as onCreate,
	 * copies each row into a ProductItem, and starts the details screen. If the query returns null
	 * or no rows, nothing is started.
	 */
	public void startDetails(String name,UserInfo info)
	{
        // A null projection returns all columns, which the loop needs because it reads many fields
        // by name.
        String[] from = null;
        String[] fromCat = { CategoryItem.KEY_FAV, name };
        Cursor cc = getContentResolver().query(Constant.FAVPRODUCT_CONTENT_URI, from, ProductItem.KEY_CATID+"=? AND "+ProductItem.KEY_USER+"=?", fromCat, null);
        Log.d("UserList","UserList selected user name  " + info.name);
        Log.d("UserList","UserList selected user emailId  " + info.emailId);
        ArrayList<ProductItem> items = new ArrayList<ProductItem>();
        
        if(cc == null || cc.getCount() < 1) {
            if(cc != null)
                cc.close();
            return;
        }
       	ProductItem item = null;
       	while (cc.moveToNext())
       	{
       		item = new ProductItem();
       		item.createdAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_CREATED_AT));
       		item.description = cc.getString(cc.getColumnIndex(ProductItem.KEY_DESCRIPTION));
       		item.shortDescription = cc.getString(cc.getColumnIndex(ProductItem.KEY_SHORTDESCRIPTION));
       		item.imageId = cc.getString(cc.getColumnIndex(ProductItem.KEY_IMAGE));
       		item.name = cc.getString(cc.getColumnIndex(ProductItem.KEY_NAME));
       		// If reading the price throws, the price falls back to 0 and the row is still added.
       		try{
       			item.price = cc.getDouble(cc.getColumnIndex(ProductItem.KEY_PRICE));
       		}catch(Exception e){
       			item.price = 0;
       			e.printStackTrace();
       		}
       		item.productId = cc.getString(cc.getColumnIndex(ProductItem.KEY_PRODUCT_ID));
       		item.updatedAt = cc.getString(cc.getColumnIndex(ProductItem.KEY_UPDATED_AT));
       		item.type = cc.getString(cc.getColumnIndex(ProductItem.KEY_TYPE));
       		item.isFav = cc.getString(cc.getColumnIndex(ProductItem.KEY_ISFAV));
       		item.ins_time = cc.getString(cc.getColumnIndex(ProductItem.KEY_TIME));
       		item.user = cc.getString(cc.getColumnIndex(ProductItem.KEY_USER));
       		item.catId = cc.getString(cc.getColumnIndex(ProductItem.KEY_CATID));
       		items.add(item);       		
       	}
       	cc.close();
        // The extras are "products" (the rows), "cat" (the item received by onCreate, possibly
        // null) and "name"; "emailId" is added only when the user had one.
        Intent i=new Intent(this,FCategoryDetailsActivity.class);
		i.putExtra("products",items);
		i.putExtra("cat",categoryItem);
		i.putExtra("name",name);
		if(info != null && info.emailId != null)
		{
			i.putExtra("emailId",info.emailId);
		}
		startActivity(i);
	}
	
	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
