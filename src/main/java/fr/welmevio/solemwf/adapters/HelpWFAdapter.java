/*
 * Builds a Wi-Fi setup guide list: numbered instruction rows, a header row with a search spinner,
 * then one tappable row per product whose type is in the category's type list. Products are copied
 * from the shared list into filteredProducts only inside notifyDataSetChanged, so product rows
 * stay empty until that is called, and getCount and getView both read the filtered copy. For
 * category type 242 the guide has three steps and no header, done by getCount dropping two rows
 * and getView shifting later positions past them. Each row is inflated fresh, and a tap on a
 * product row hands that product to the activity's handleListClick.
 */
package fr.welmevio.solemwf.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.HelpWFActivity;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

public class HelpWFAdapter  extends ArrayAdapter<ArrayList<Bundle>>  {

	/**
	 * Position of the first product row: rows 0 to 3 are guide steps and row 4 is the header.
	 */
	public static final int START_INDEX_MODULE = 5;

	private HelpWFActivity mContext;
	
	/**
	 * When false, the header row's search spinner is hidden; read on each getView.
	 */
	private boolean mShow = true;
	
	private ArrayList<Product> products;
	private ArrayList<Product> filteredProducts;
	private ArrayList<Integer> typeFilter;
	private String typeLabel;
	
	/**
	 * Takes effect only on rows bound after the call.
	 */
	public void setShowSearch(boolean b){
		this.mShow = b;
	}
	
	public HelpWFAdapter(HelpWFActivity context, int layoutResourceId,final ArrayList<Product> products, final Product.ProductCategory cat) {
        super(context, layoutResourceId);
        
        mContext = context;
       	this.products = products;
       	this.filteredProducts = new ArrayList<>();
       	this.typeFilter = cat.getTypes();
       	this.typeLabel = cat.getDisplayName();
    }
	
	
	// Groups product types that are listed together
	private ArrayList<Integer> getFilterForType(int type)
	{
		// Paired types return both members, e.g. 9 gives [1, 9]; types without a case return just
		// themselves, e.g. 200 gives [200].
		ArrayList<Integer> types = new ArrayList<>();
		
		switch (type) {
			case 1:
			case 9:
				types.add(1);
				types.add(9);
				break;
			case 5:
			case 13:
				types.add(5);
				types.add(13);
				break;
			case 8:
			case 36:
				types.add(8);
				types.add(36);
				break;
			case 12:
			case 35:
				types.add(35);
				types.add(12);
				break;
			case 14:
			case 15:
				types.add(15);
				types.add(14);
				break;
			case 16:
			case 17:
				types.add(16);
				types.add(17);
				break;
			case 18:
				types.add(18);
				break;
			case 19:
			case 20:
				types.add(19);
				types.add(20);
				break;
			case 34:
				types.add(34);
				break;
			case 37:
			case 39:
				types.add(37);
				types.add(39);
				break;
			case 38:
			case 46:
				types.add(38);
				types.add(46);
				break;
			case 40:
			case 41:
				types.add(40);
				types.add(40);
				break;
			case 66:
				types.add(66);
				break;
			case 67:
				types.add(67);
				break;
			case 71:
			case 79:
				types.add(71);
				types.add(79);
				break;
			case 82:
				types.add(82);
				break;
			case 98:
				types.add(98);
				break;
			case 116:
			case 124:
				types.add(116);
				types.add(124);
				break;
			case 117:
			case 126:
				types.add(117);
				types.add(126);
				break;
			case 162:
				types.add(162);
				break;
			case 178:
				types.add(178);
				break;
			case 214:
			case 222:
				types.add(214);
				types.add(222);
				break;
			case 226:
				types.add(226);
				break;
			case 230:
			case 238:
				types.add(230);
				types.add(238);
				break;
			case 242:
			case 250:
				types.add(242);
				types.add(250);
				break;
			case 254:
				types.add(254);
				break;
			default:
				types.add(type);
				break;
		}
		
		return types;
	}
	
	

	/**
	 * Without type 242 the count is the number of products plus five, so the header row shows even
	 * with no products (0 products gives 5 rows). With type 242 two rows are taken off (the fourth
	 * guide step and the header), so 3 products give 6 rows.
	 */
	public int getCount() {
		int length = typeFilter.contains(242) ? 2 : 0;
		return filteredProducts.size()+START_INDEX_MODULE-length;
	}
	
	
    @Override
    public void notifyDataSetChanged() {
    	// Rebuilt from scratch on each call, keeping only products whose type is in the category's
    	// list, in their original order.
    	this.filteredProducts.clear();
    	
    	for (Product p : products) {
    		if (typeFilter.contains(p.manufacturerData.getType()))
    			filteredProducts.add(p);
    	}

    	super.notifyDataSetChanged();
    }
	
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mContext.getLayoutInflater();
		View layout;
		// Type 242's product rows follow its third guide step.
		if (typeFilter.contains(242) && position >= 3) position += 2;
		// With type 242 and 3 products getCount gives 6, and positions 3, 4 and 5 become 5, 6 and
		// 7, i.e. products 0 to 2, so the fourth step and the header never show.
		if (position < 4) {
			layout = inflater.inflate(R.layout.help_listitem, parent, false);
			TextView titleTv = (TextView)layout.findViewById(R.id.titleTextView);
			TextView numberTv = (TextView)layout.findViewById(R.id.numberTextView);
			TextView didacTv = (TextView)layout.findViewById(R.id.didacTextView);
			ImageView didacIv = (ImageView)layout.findViewById(R.id.didacImageView);
			
			// Only the first row carries the guide title; for type 242 the WF part of the title is
			// replaced by the category label.
			if (position == 0) {
				if (!typeFilter.contains(242))
					titleTv.setText(R.string.guidewf);
				else 
					titleTv.setText(mContext.getString(R.string.guidewf).replace("WF", typeLabel));
			}
			else
				titleTv.setVisibility(View.GONE);
			
			// Zero means no value: text is set only when non-zero, while the image is always set,
			// so a 0 clears any background left in the layout.
			int number = 0, img = 0, didac = 0;
			if (!typeFilter.contains(242)) {
				switch (position) {
					case 0:
						number = R.string.onedot;
						didac = R.string.didac1;
						break;
					case 1:
						number = R.string.twodot;
						didac = R.string.didac2;
						img = R.drawable.settings;
						break;
					case 2:
						number = R.string.threedot;
						didac = R.string.didac3;
						img = R.drawable.settings_wifi;
						break;
					case 3:
						number = R.string.fourdot;
						didac = R.string.didac4;
						break;
					default:
						break;
				}
			}
			else {
				switch (position) {
					case 0:
						number = R.string.onedot;
						didac = R.string.WFIPGuide1;
						break;
					case 1:
						number = R.string.twodot;
						didac = R.string.WFIPGuide2;
						break;
					case 2:
						number = R.string.threedot;
						didac = R.string.WFIPGuide3;
						break;
					default:
						break;
				}
			}
			if (number > 0) numberTv.setText(number);
			if (didac > 0) didacTv.setText(didac);
			didacIv.setBackgroundResource(img);
		}
    	else {
			layout = inflater.inflate(R.layout.help_listitem_wf, parent, false);
			
    		TextView typeTv = (TextView)layout.findViewById(R.id.titleTextView);
    		TextView nameTv = (TextView)layout.findViewById(R.id.nameTextView);
    		ProgressBar waiting = (ProgressBar)layout.findViewById(R.id.searchProgressBar);
    		View container = layout.findViewById(R.id.container);
    		
    		// The header row shows the category label and, unless search display is off, a
    		// progress spinner; it has no product name.
    		if(position == 4) {
    			typeTv.setText(String.format(mContext.getString(R.string.selectmodule), typeLabel));
        		if (!mShow)
        			waiting.setVisibility(View.GONE);
        		nameTv.setVisibility(View.GONE);
        	}
    		else
    			typeTv.setVisibility(View.GONE);
				
    		if (position >= START_INDEX_MODULE) {
				waiting.setVisibility(View.GONE);
				
    			// In range for every row getCount allows: the last position is the filtered size
    			// plus 4 after any shift, giving index size minus 1.
    			final Product p = filteredProducts.get(position-START_INDEX_MODULE);
    			Product c = null;
    			int nameColor = ContextCompat.getColor(mContext,R.color.blackcolor);
    			
    			String deviceName = p.generalData.getName();
    			// Module still on its own access point with hotspots found: installation colour
    			if (p.communicationData.getIPAddress().equals("192.168.240.1") && p.installationData.listeHotSpots.size() > 0)
    				nameColor = ContextCompat.getColor(mContext,R.color.install_color);
    			
	    		// A last-known device with the same serial number, if DataManager has one,
	    		// supplies the displayed name.
	    		c = DataManager.getInstance().getLastDevice(p.manufacturerData.getSN()); 
	    		if (c != null)
	    			deviceName = c.generalData.getName();
	    		
				nameTv.setText(deviceName);
				nameTv.setTextColor(nameColor);

    			// A tap hands this row's product to the activity.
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
