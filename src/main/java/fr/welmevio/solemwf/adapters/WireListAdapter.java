/*
 * Lists relay time slots, one row each, with a start time, an end time and the slot's day text.
 * Times come from RelaySlot.getTime as minutes since midnight, written into one-element arrays. A
 * start of 1440 (24 × 60) is shown as dashes with the day text hidden. Otherwise times follow the
 * device's 12- or 24-hour setting. Rows are recycled through a Holder stored in the view tag.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.models.RelaySlot;

import java.util.Locale;

public class WireListAdapter extends ArrayAdapter<RelaySlot> {

    private Context mContext;
    private int mLayoutResourceId;
    private RelaySlot mSlotTbl[] = null;


    public WireListAdapter(Context context, int layoutResourceId, RelaySlot[] slotTbl) {
        // The same array goes to the superclass and to mSlotTbl; the row count comes from its
        // length.
        super(context, layoutResourceId, slotTbl);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mSlotTbl = slotTbl;
    }


    @Override
    public int getCount() {
        return mSlotTbl.length;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        Holder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();


            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new Holder();

            holder.tvFromTime = (TextView) row.findViewById(R.id.fromTimeTextView);
            holder.tvUptoTime = (TextView) row.findViewById(R.id.uptoTimeTextView);
            holder.tvRunningDays = (TextView) row.findViewById(R.id.daysTextView);
            row.setTag(holder);

        } else {

            holder = (Holder) row.getTag();

        }

        // One-element arrays act as out parameters that getTime fills.
        int from[] = new int[1];
        int upto[] = new int[1];

        mSlotTbl[position].getTime(from, upto);

        if (from[0] == 1440) {
            holder.tvFromTime.setText("-- : --");
            holder.tvUptoTime.setText("-- : --");

            for (int i=0; i<7; i++) {
                holder.tvRunningDays.setVisibility(View.INVISIBLE);
            }

            // Returning early skips the day text, so a recycled row keeps its old text, but
            // hidden.
            return row;
        }


        // Test of time format
        if (DateFormat.is24HourFormat(mContext)) {
            // Time shown using a 24:00 format
            holder.tvFromTime.setText(String.format(Locale.FRANCE, "%02d:%02d" , from[0] / 60, from[0] % 60));
            // Locale.FRANCE fixes the digit formatting. For example, 570 minutes gives "09:30".
            holder.tvUptoTime.setText(String.format(Locale.FRANCE, "%02d:%02d" , upto[0] / 60, upto[0] % 60));
        } else {
            // Time shown using a 12:00 AM/PM format

            int heures = from[0] / 60;
            int minutes = from[0] % 60;
            String ampm = "AM";
            if (heures >= 12)
            {
                heures -= 12;
                ampm = "PM";
            }
            // Hour 0 becomes 12. For example, 0 gives "12:00 AM" and 780 (13:00) gives "01:00 PM".
            holder.tvFromTime.setText(String.format(Locale.FRANCE, "%02d:%02d %s" , heures != 0 ? heures : 12, minutes, ampm));

            heures = upto[0] / 60;
            minutes = upto[0] % 60;
            ampm = "AM";
            if (heures >= 12)
            {
                heures -= 12;
                ampm = "PM";
            }
            holder.tvUptoTime.setText(String.format(Locale.FRANCE, "%02d:%02d %s" , heures != 0 ? heures : 12, minutes, ampm));
        }


        // Visibility must be restored here, because a recycled row may have been hidden by an
        // empty slot.
        holder.tvRunningDays.setVisibility(View.VISIBLE);

        // The text is stored in a Spannable buffer.
        holder.tvRunningDays.setText(mSlotTbl[position].getDaysStringRepresentation(), TextView.BufferType.SPANNABLE);

        return row;
    }


    static class Holder {

        TextView tvFromTime;
        TextView tvUptoTime;
        TextView tvRunningDays;

    }


}
