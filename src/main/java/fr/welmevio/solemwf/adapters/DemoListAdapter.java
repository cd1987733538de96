/*
 * Shows one fixed row reading the demo-mode string in green, whatever items the adapter holds. The
 * row layout's info text, product image and alert image are hidden once, when the view is first
 * inflated.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;

public class DemoListAdapter extends ArrayAdapter<int[]>  {

    protected Context mContext;
    protected int mLayoutResourceId;
	
	/**
	 * The context must be an Activity, since getView casts it to get an inflater.
	 */
	public DemoListAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
	
        mContext = context;
        mLayoutResourceId = layoutResourceId;
    }
		
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		if(convertView == null) {
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			convertView = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new Holder();
			holder.titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
			// Hidden only at inflation; recycled views stay hidden because no code here shows
			// these views again.
			convertView.findViewById(R.id.infoTextView).setVisibility(View.GONE);
			convertView.findViewById(R.id.productImageView).setVisibility(View.GONE);
			convertView.findViewById(R.id.alertImageView).setVisibility(View.GONE);	
			
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}

		holder.titleTextView.setText(mContext.getString(R.string.demoMode));
		holder.titleTextView.setTextColor(ContextCompat.getColor(mContext,R.color.welmevio_green));
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		// Fixed at one, so items added through ArrayAdapter never appear as rows.
		return 1;
	}
	
	class Holder {
		TextView titleTextView;
	}
}
