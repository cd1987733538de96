/*
 * Holds one switching window for a relay line: a start and end time in minutes since midnight and
 * a day mask, with 1440 on both times marking an empty slot. setTime and setDays guard the values
 * set through them, while jsonDecode and the Parcel constructor store what they read without
 * checks. The mask is also rendered as a coloured row of weekday initials for display, and the
 * slot is written to and read back from JSON and a Parcel.
 */
package fr.welmevio.solemwf.data_model.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;

import fr.welmevio.solemwf.data_model.Utilitaires;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RelaySlot implements Parcelable {
    // Constantes pour interpretation du slot Json.
    private static final String JSON_CTES_FROMTIME = "FromTime";
    private static final String JSON_CTES_UPTOTIME = "UptoTime";
    private static final String JSON_CTES_RUNNINGDAYS = "RunningDays";

    /**
     * Start minute of the day: 0 to 1439 when set through setTime, or 1440 when empty.
     */
    private int mFrom;
    /**
     * End minute, same range; it may be lower than mFrom for a window that crosses midnight.
     */
    private int mTo;
    /**
     * Bit mask of active days, with bit 0 as Monday per the mapping in
     * getDaysStringRepresentation; setDays keeps it below 128.
     */
    private int mDays;

    public RelaySlot() {
        doReset();
    }

    public void doReset() {
        mFrom = 24*60;
        mTo = 24*60;
        mDays = 0;
    }

    public boolean isReset() {
        if (mFrom != 24*60) { return false;}
        if (mTo != 24*60) { return false;}
        if (mDays != 0) { return false;}

        return true;
    }

    /**
     * Both values must lie in 0..1439. If either is outside, both become 1440, so the slot is
     * emptied rather than half set: setTime(1200, 1440) stores 1440 and 1440.
     */
    public void setTime(int from, int to) {
        if (from < 0 || from>=24*60|| to < 0 || to>=24*60) {
            mFrom = 24*60;
            mTo = 24*60;
            return;
        }

        mFrom = from;
        mTo = to;
    }

    /**
     * Writes into element 0 of the caller's arrays, which must each have at least one element.
     */
    public void getTime(int[] from, int[] to) {
        from[0] = mFrom;
        to[0] = mTo;
    }

    /**
     * Counts minutes from start to end, wrapping past midnight when the end is not after the
     * start. For example, 1380 to 60 gives 1440 - (1380 - 60) = 120, and equal start and end give
     * 1440.
     */
    public int getDuration() {
        int l1 = 0;
        if (mFrom >= 0 ) {
            if (mFrom < mTo) {
                l1 = mTo - mFrom;
            } else {
                l1 = 24*60 - (mFrom - mTo);
            }
        }

        return l1;
    }

    public int getDays() {
        return mDays;
    }

    /**
     * Values of 128 or more are ignored and leave the previous mask in place.
     */
    public void setDays(int days) {
        if (days < 128)
            mDays = days;
    }

    /**
     * Moves a calendar to the first day of the week plus day, formats it with the stand-alone
     * weekday pattern "c", and applies sentence case.
     */
    public static String getWeekdayName(int day)
    {
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.set(Calendar.DAY_OF_WEEK, (myCalendar.getFirstDayOfWeek() + day) % 7);
        String dateString = DateFormat.format("c", myCalendar.getTime()).toString();
        return Utilitaires.getSentenceCasedText(dateString);
    }

    public Spannable getDaysStringRepresentation() {
        Calendar myCalendar = Calendar.getInstance();
        SpannableStringBuilder strDays = new SpannableStringBuilder();

        for (int i=0; i<7; i++)
        {
            // Maps the i-th displayed day to its bit so that bit 0 is Monday whatever the locale's
            // first day. With Monday first (Calendar value 2), i = 0 gives bit 0; with Sunday
            // first (value 1), i = 0 gives -1, corrected to bit 6.
            int ii = ((myCalendar.getFirstDayOfWeek() - 2) + i) % 7;
            if (ii < 0)
            {
                ii += 7;
            }

            myCalendar.set(Calendar.DAY_OF_WEEK, (myCalendar.getFirstDayOfWeek() + i) % 7);
            // "ccccc" gives the narrow stand-alone weekday name.
            String dateString = DateFormat.format("ccccc", myCalendar.getTime()).toString();
            dateString = Utilitaires.getSentenceCasedText(dateString);

            // A space separates each day from the one before it.
            if (strDays.length() > 0)
                dateString = " " + dateString;

            // Jour actif en vert, inactif en gris
            Spannable spannable = new SpannableString(dateString);
            if ((mDays & (1 << ii)) != 0) {
                spannable.setSpan(new ForegroundColorSpan(Color.argb(255,0,204,77)), 0, dateString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                spannable.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, dateString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            strDays.append(spannable);
        }

        return strDays;
    }

    /**
     * Goes through the setters, so out-of-range times empty the destination, and masks of 128 or
     * more leave its old mask in place.
     */
    public void copyFieldsTo(RelaySlot dest) {
        dest.setTime(mFrom,mTo);
        dest.setDays(mDays);
    }

    public boolean isDifferent(RelaySlot dest) {
        int[] from = new int[1];
        int[] to = new int[1];

        dest.getTime(from, to);

        return (from[0] != mFrom || to[0] != mTo || dest.getDays() != mDays);
    }

    //**************************************************************************
    // Methode jsonEncode
    // Utilisee pour formatage du slot Json
    //**************************************************************************
    public void jsonEncode(JSONObject json) {
        // Values are written as stored, including 1440 for an empty slot.
        try {
            json.put(JSON_CTES_FROMTIME, mFrom);
            json.put(JSON_CTES_UPTOTIME, mTo);
            json.put(JSON_CTES_RUNNINGDAYS, mDays);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    //**************************************************************************
    // Methode jsonDécode
    // Utilisee pour decoder le slot Json.
    //**************************************************************************
    public void jsonDecode(JSONObject json) {
        // No range check is applied here. A missing or non-integer key throws a RuntimeException;
        // fields assigned before the failing key keep their new values.
        try {
            mFrom = json.getInt(JSON_CTES_FROMTIME);
            mTo = json.getInt(JSON_CTES_UPTOTIME);
            mDays = json.getInt(JSON_CTES_RUNNINGDAYS);
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match RelaySlot(Parcel).
        parcel.writeInt(mFrom);
        parcel.writeInt(mTo);
        parcel.writeInt(mDays);
    }

    public static final Parcelable.Creator<RelaySlot> CREATOR
            = new Parcelable.Creator<RelaySlot>() {
        public RelaySlot createFromParcel(Parcel in) {
            return new RelaySlot(in);
        }

        public RelaySlot[] newArray(int size) {
            return new RelaySlot[size];
        }
    };

    private RelaySlot(Parcel in) {
        mFrom = in.readInt();
        mTo = in.readInt();
        mDays = in.readInt();
    }
}
