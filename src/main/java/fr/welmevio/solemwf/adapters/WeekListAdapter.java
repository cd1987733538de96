/*
 * Shows exactly seven rows, one per weekday, beginning at the locale's first day of the week. Each
 * row gets a checkbox read from a Monday-first boolean table and the localized full day name in
 * sentence case. Rows are recycled through a Holder kept in the view tag. The row order follows
 * the locale, but the table index is converted back to Monday-first, so the caller's table layout
 * never depends on locale.
 */
package fr.welmevio.solemwf.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.Utilitaires;

import java.util.Calendar;

public class WeekListAdapter extends ArrayAdapter<int[]> {

    private Context mContext;
    private int mLayoutResourceId;
    private boolean mSelectedDays[];



    /**
     * The selection array is kept by reference, so the caller's later changes show on the next
     * getView; it needs seven entries, index 0 being Monday.
     */
    public WeekListAdapter(Context context, int layoutResourceId, boolean[] selectedDays) {
        super(context, layoutResourceId);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mSelectedDays = selectedDays;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        Holder holder;

        if (row == null) {
            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            holder = new Holder();

            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder.dayCheckBox = (CheckBox)row.findViewById(R.id.daySwitch);
            holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
            row.setTag(holder);

        } else {

            holder = (Holder)row.getTag();

        }

        Calendar myCalendar = Calendar.getInstance();


        // Index into the Monday-first selection table
        int posToShow = position + myCalendar.getFirstDayOfWeek() - 2;
        // Calendar numbers Sunday as 1 and Monday as 2. With a Sunday-first locale, row 0 gives 0
        // + 1 - 2 = -1, wrapped to 6, which is Sunday in the Monday-first table.
        if (posToShow < 0) posToShow += 7;
        if (posToShow > 6) posToShow -= 7;


        if (mSelectedDays[posToShow]) {
            holder.dayCheckBox.setChecked(true);
        } else {
            holder.dayCheckBox.setChecked(false);
        }



        // Access the chosen day row to load its name
        myCalendar.set(Calendar.DAY_OF_WEEK,(position + myCalendar.getFirstDayOfWeek()) % 7);
        // "cccc" gives the standalone full weekday name. With a Monday-first locale, row 0 sets
        // day 2 (Monday) and row 6 sets (6 + 2) % 7 = 1 (Sunday).
        holder.tvTitle.setText(Utilitaires.getSentenceCasedText(DateFormat.format("cccc", myCalendar.getTime()).toString()));

        return row;
    }


    static class Holder {

        CheckBox dayCheckBox;
        TextView tvTitle;

    }

    @Override
    public int getCount() {
        // Fixed at seven because the superclass was given no items.
        return 7;
    }
}
