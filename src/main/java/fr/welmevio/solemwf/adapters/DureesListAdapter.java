/*
 * Lists a product's outputs, one row per output, with the output's name and a duration read from a
 * separate array at the same index. The row count comes from the product's output count, so the
 * times array and the outputs list must each hold at least that many entries.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

public class DureesListAdapter  extends ArrayAdapter<int[]>{

	private Context mContext;
	private int mLayoutResourceId;

	private int[] mTimes;
	private Product mProduct;

	
	static class Holder {
        TextView rankTextView;
        TextView timeTextView;
    } 
	
	
	/**
	 * Replaces the array read by getView; rows on screen change only when redrawn.
	 */
	public void setTimes(int[] times) {
		this.mTimes = times;
	}
	
	public DureesListAdapter(Context context, int layoutResourceId, Product product, int[] times) {
		super(context, layoutResourceId);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mTimes = times;
        mProduct = product;
    }

	@Override
	public int getCount() {
		return mProduct.manufacturerData.getNbOut();
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null) {
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			convertView = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new Holder();
			holder.rankTextView = (TextView)convertView.findViewById(R.id.rankTextView);
			holder.timeTextView = (TextView)convertView.findViewById(R.id.timeTextView);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}

		int duration = mTimes[position];
				
		String name = mProduct.outputs.get(position).getName();
		// Unnamed outputs fall back to the station label and a 1-based number, so position 0 shows
		// the label followed by 1.
		if (name==null || name.equals(""))
			name = getContext().getString(R.string.station) + " " + Integer.toString(position + 1);

		holder.rankTextView.setText(String.format("%s",name));
				
	    // Zero means no duration and shows a placeholder instead of 00:00.
	    if (duration == 0) {
			holder.timeTextView.setText("-- : --");
	    }
	    else {
			// Durations are in seconds: 5430 gives 1 hour and (5430 % 3600) / 60 = 30 minutes,
			// shown as 01:30; leftover seconds are dropped.
			int hours = duration / 3600;
			int minutes = (duration % 3600) / 60;
			
			holder.timeTextView.setText(String.format(Locale.FRANCE,"%02d:%02d", hours, minutes));
	    }
			    
		return convertView;
	}
	

}
