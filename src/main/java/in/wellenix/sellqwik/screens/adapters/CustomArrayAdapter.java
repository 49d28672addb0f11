/*
 * Binds a list of Product objects to rows inflated from product_item, filling the name and
 * description text views. Views are reused: the first inflation stores its child lookups in a
 * Holder attached as the view's tag, and later calls with a recycled view read them back instead
 * of searching again.
 */
package in.wellenix.sellqwik.screens.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.wellenix.sellqwik.DTO.Product;
import in.wellenix.sellqwik.luxus.R;

import java.util.ArrayList;

public class CustomArrayAdapter extends ArrayAdapter<Product>
{
         private LayoutInflater mInflater;
        
         public CustomArrayAdapter( Context context, ArrayList<Product> products) {
              super( context, R.layout.product_item, products);
               // The inflater is fetched once here and reused for every row.
               mInflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
         }
        
         @Override
         public View getView( int position, View convertView, ViewGroup parent) {
               Holder holder;
               
               // A new row is inflated only when there is no recycled view; parent is given for
               // layout parameters, and false keeps the row from being attached to it yet.
               if( convertView == null ) {
                    convertView = mInflater.inflate( R.layout.product_item, parent, false );
                    holder = new Holder();
                                        
                    holder.txtName = (TextView) convertView.findViewById( R.id.product_name );
                    holder.txtDesc = (TextView) convertView.findViewById( R.id.product_desc );
        
                    holder.img = (ImageView) convertView.findViewById( R.id.product_icon );
                    
                    convertView.setTag( holder );
               }
               else {
                    // Recycled views always carry a Holder, because every view this adapter
                    // creates has one set as its tag.
                    holder = (Holder) convertView.getTag();
               }
               
               
                                
               // Text is set on every call, since a recycled view still shows the previous item's
               // values.
               holder.txtName.setText( getItem(position).getProductName() );
               holder.txtDesc.setText( getItem(position).getProductDesc() );
               
               return convertView;
         }
        
         /**
          * Static, so it holds no reference to the adapter.
          */
         private static class Holder {
              public TextView txtName;
              public TextView txtDesc;
              public ImageView img;
         }
        
}
