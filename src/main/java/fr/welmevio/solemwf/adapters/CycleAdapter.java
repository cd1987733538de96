/*
 * Lists cycle names from the ArrayList given to the constructor, one row each, drawing the row at
 * the current index in the install colour and every other row in black. getCount and getView read
 * that list directly, not the adapter's own item store, so edits to it show on the next redraw.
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

import java.util.ArrayList;

public class CycleAdapter extends ArrayAdapter<String[]>{

	/**
	 * Cast to Activity in getView to get a layout inflater, so it must be an Activity.
	 */
	private Context mContext;
	private int mLayoutResourceId;
    private ArrayList<String> mCycles;
	private int mCurrent ;
	
	static class Holder {
        TextView cycleTextView;
    } 
	
	public CycleAdapter(Context context, int layoutResourceId, ArrayList<String> cycles) {
		super(context, layoutResourceId);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mCurrent=0;
        mCycles = cycles;
    }
	
	/**
	 * Only stores the index; rows already on screen keep their colours until the list is redrawn.
	 */
	public void setCurrentCycle(int cycle){
		mCurrent=cycle;
	}
	
	@Override
	public int getCount() {
		return mCycles.size();
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null) {
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			convertView = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new Holder();
			holder.cycleTextView = (TextView)convertView.findViewById(android.R.id.text1);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}

		String cycle=mCycles.get(position);
		holder.cycleTextView.setText(cycle);
		
		// Both branches set a colour because a recycled view may still carry the highlight from an
		// earlier position.
		if (position==mCurrent)
			holder.cycleTextView.setTextColor(ContextCompat.getColor(mContext,R.color.install_color));
		else
			holder.cycleTextView.setTextColor(ContextCompat.getColor(mContext,R.color.blackcolor));
		
		return convertView;
	}

}
