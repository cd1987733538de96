/*
 * Lists a program's start times, each stored as minutes after midnight, where -1 marks an unset
 * entry. The superclass receives no data, so getCount and getView read the mTimes array directly.
 * The count runs up to and including the first unset entry, capped by IrrigationData's maximum, so
 * one empty slot is shown. Times are formatted as 24-hour or 12-hour depending on the device
 * setting.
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
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.models.IrrigationData;

import java.util.Locale;

/**
 * Adaptateur pour la liste des horaires de départ d'un programme
 */
public class ProgramStartTimesListAdapter extends ArrayAdapter<int[]>
{
    private Context mContext;
    private int mLayoutResourceId;
    private int[] mTimes;

    static class Holder
    {
        TextView rankTextView;
        TextView timeTextView;
    }

    public ProgramStartTimesListAdapter(Context context, int layoutResourceId, int[] times)
    {
        // No list is passed, so the ArrayAdapter's own item list stays empty and the overrides
        // below supply the count and the values.
        super(context, layoutResourceId);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mTimes = times;
    }

    /**
     * Replaces the array without notifying the list; the caller has to trigger the redraw.
     */
    public void setTimes(int[] times)
    {
        mTimes = times;
    }

    @Override
    public int getCount()
    {
        // Show the start times up to and including the first unset one
        for(int i = 0; i < mTimes.length && i < IrrigationData.getMaximumStartTimes(); ++i)
        {
            if(mTimes[i] == -1)
                return i+1;
        }
        return IrrigationData.getMaximumStartTimes();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        View row = convertView;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            // Do not attach the view to the root here
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();
            holder.rankTextView = row.findViewById(R.id.rankTextView);
            holder.timeTextView = row.findViewById(R.id.timeTextView);

            row.setTag(holder);
        }
        else
            holder = (Holder) row.getTag();

        int minutesAfterMidnight = mTimes[position];
        String fmt_horaire_depart = mContext.getString(R.string.depart);
        holder.rankTextView.setText(String.format(Locale.FRANCE, "%s %d", fmt_horaire_depart, position+1));

        // Any negative value, not just -1, shows the placeholder.
        if(minutesAfterMidnight < 0)
        {
            holder.timeTextView.setText("-- : --");
        }
        else
        {
            int hours = minutesAfterMidnight / 60;
            int minutes = minutesAfterMidnight % 60;

            // Reads the 24-hour preference through the application instance rather than the
            // adapter's context.
            if(DateFormat.is24HourFormat(App.getInstance()))
            {
                holder.timeTextView.setText(String.format(Locale.FRANCE, "%02d:%02d", hours, minutes));
            }
            else
            {
                // For example, 0 minutes becomes "12:00 AM", 785 (13 h 05) becomes "01:05 PM", and
                // 750 (12 h 30) stays "12:30 PM".
                if(hours < 12)
                    holder.timeTextView.setText(String.format(Locale.FRANCE, "%02d:%02d AM", hours == 0 ? 12 : hours, minutes));
                else
                    holder.timeTextView.setText(String.format(Locale.FRANCE, "%02d:%02d PM", hours > 12 ? hours-12 : hours, minutes));
            }
        }
        return row;
    }
}
