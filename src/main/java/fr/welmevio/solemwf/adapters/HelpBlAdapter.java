/*
 * Builds a Bluetooth setup guide list: two numbered instruction rows, then one tappable row per
 * product whose type is in the category's type list, the first of them carrying a header. Products
 * are copied from the shared list into filteredProducts only inside notifyDataSetChanged, so
 * product rows stay absent until that is called. getView inflates a fresh row on every call
 * instead of reusing convertView, so no state carries over between positions. A tap on a product
 * row passes that product to the activity's handleListClick.
 */
package fr.welmevio.solemwf.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.HelpBlActivity;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.Locale;

public class HelpBlAdapter extends ArrayAdapter<ArrayList<Bundle>> {

    private HelpBlActivity mContext;
	private ArrayList<Product> products;
	/**
	 * Subset of products rebuilt by notifyDataSetChanged; empty after construction.
	 */
	private ArrayList<Product> filteredProducts;
	private ArrayList<Integer> typeFilter;
	private String typeLabel;
	private int codeClient;
	
	
	public HelpBlAdapter(final HelpBlActivity context, int layoutResourceId, final ArrayList<Product> products, final Product.ProductCategory cat, int codeClient) {
        super(context, layoutResourceId);

        mContext = context;
       	this.products = products;
       	this.filteredProducts = new ArrayList<>();
       	this.typeFilter = cat.getTypes();
       	this.codeClient = codeClient;
       	this.typeLabel = cat.getDisplayName();
    }
	

	public int getCount() {
		// Two guide rows come before the products, so 3 products give 5 rows and none gives 2.
		return filteredProducts.size()+2;
	}
	
	
    @Override
    public void notifyDataSetChanged() {
    	this.filteredProducts.clear();
    	
    	// Rebuilt from scratch on each call, keeping the order of products; a product listed twice
    	// in products appears twice.
    	for (Product p : products) {
    		if (typeFilter.contains(p.manufacturerData.getType())) {
    			if (typeFilter.contains(226)) {
    				filteredProducts.add(p);
    			} else
    				filteredProducts.add(p);
    		}
    	}

    	super.notifyDataSetChanged();
    }
	
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mContext.getLayoutInflater();
		View layout;
		if (position < 2) {
			layout = inflater.inflate(R.layout.help_listitem, parent, false);
			TextView titleTv = (TextView)layout.findViewById(R.id.titleTextView);
			TextView numberTv = (TextView)layout.findViewById(R.id.numberTextView);
			TextView didacTv = (TextView)layout.findViewById(R.id.didacTextView);
			ImageView didacIv = (ImageView)layout.findViewById(R.id.didacImageView);
			titleTv.setVisibility(View.GONE);
			
			switch (position) {
				case 0:
					numberTv.setText(String.valueOf(1)+".");
					didacIv.setBackgroundResource(R.drawable.settings_bluetooth);
					didacTv.setText(R.string.didacBL1);
					break;
				case 1:
					numberTv.setText(String.valueOf(2)+".");
					didacIv.setBackgroundResource(0);
					didacTv.setText(R.string.didacBL2);
					break;
				default:
					break;
			}
		}
    	else {
			layout = inflater.inflate(R.layout.help_listitem_bl, parent, false);
			
    		TextView typeTv = (TextView)layout.findViewById(R.id.titleTextView);
    		TextView nameTv = (TextView)layout.findViewById(R.id.nameTextView);
    		ImageView rssiIv = (ImageView)layout.findViewById(R.id.rssiImageView);
    		View container = layout.findViewById(R.id.container);
    		
    		// The header sits on the first product row rather than on a row of its own.
    		if(position == 2) {
    			typeTv.setText(String.format(mContext.getString(R.string.selectmodule), typeLabel));
    			typeTv.setVisibility(View.VISIBLE);
        	}
    		else
    			typeTv.setVisibility(View.GONE);
				
    		// Row 2 maps to filtered product 0, row 3 to product 1, and so on.
    		final int index = position-2;
    		if (index < filteredProducts.size()) {
    			final Product p = filteredProducts.get(index);
    			Product c = null;
    			int nameColor = ContextCompat.getColor(mContext,R.color.blackcolor);
    			
    			if (p.communicationData.communicationMode == CommunicationData.CommunicationMode.I) {
    				nameColor = ContextCompat.getColor(mContext,R.color.install_color);
    			}
    			
    			// DFU rows show the name followed by the BLE address in brackets and skip the
    			// device cache.
    			if (p.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
    	    		nameTv.setText(String.format("%s (%s)", p.generalData.getName(), p.manufacturerData.getBleAddress()));
    			} else {
    				nameTv.setText(p.generalData.getName());
    				nameTv.setTextColor(nameColor);
    				// A cached copy of the device, if DataManager has one, supplies the displayed
    				// name instead.
    				c = DataManager.getInstance().getDeviceCache(p);
        			if (c != null)
        				nameTv.setText(c.generalData.getName());
    			}

    			int resourceId = 0;
    			// The signal icon is found by building a drawable name from the RSSI value, so a
    			// value of 3 looks up the drawable named rssi3.
    			String rssiName = String.format(Locale.FRANCE,"rssi%d", p.generalData.getRssi());
    			resourceId = mContext.getResources().getIdentifier(rssiName, "drawable", mContext.getPackageName());
    			rssiIv.setImageDrawable(ContextCompat.getDrawable(mContext, resourceId));
    			
    			container.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					mContext.handleListClick(p);
    				}
    			});
    		}
        }

		return layout;
	}
}
