/*
 * Holds one misting schedule: an on/off flag, span, interval, running-days bitfield, a state
 * value, eight start/end slots and two timestamp strings. The constructor builds the eight slots
 * before resetting, because resetAll resets each slot in place. Other methods copy the schedule
 * into another instance, compare two schedules, sort the slots by start hour, validate them for
 * one product type, and move the whole object through a Parcel or a JSON object. The Parcel writer
 * and reader must use the same field order, and the JSON encoder and decoder must use the same
 * keys.
 */
package fr.welmevio.solemwf.data_model.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MistingData implements Parcelable {
    private static final String JSON_CTES_MISTING = "Misting";
    private static final String JSON_CTES_SPAN = "Span";
    private static final String JSON_CTES_INTERVAL = "Interval";
    private static final String JSON_CTES_RUNNINGDAYS = "RunningDays";
    private static final String JSON_CTES_MISTINGSTATE = "MistingState";
    private static final String JSON_CTES_STARTENDS = "StartEnds";
    private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    private static final String JSON_CTES_SENT_AT = "sentAt";
    private boolean mMisting;
    private int mSpan;
    private int mInterval;
    private int mRunningDays; // Bitfield of running days
    private int mMistingState;
    public IrrigationStartEnd[] mStartEnds;
    private String updatedAt;
    private String sentAt;

    public MistingData() {
        // Both constructors allocate exactly eight slots. copyFieldsToMisting, isDifferent and
        // jsonDecode index the other array or JSON array with this length, so every instance must
        // keep eight entries.
        mStartEnds = new IrrigationStartEnd[8];
        for (int i = 0; i < mStartEnds.length; i++) {
            mStartEnds[i] = new IrrigationStartEnd();
        }
        // This must run after the slots exist, since resetAll calls doReset on every slot.
        doReset();
    }

    /**
     * Unlike resetAll, this also switches the misting flag off. resetAll keeps mMisting as it is.
     */
    public void doReset() {
        mMisting = false;
        resetAll();
    }

    public void resetAll() {
        mSpan = 5;
        mInterval = 30;
        // 2^7 - 1 = 127, which sets the low seven bits (0 to 6).
        mRunningDays = 2 * 2 * 2 * 2 * 2 * 2 * 2 - 1; // every day
        mMistingState = 2;
        for (IrrigationStartEnd irrigationStartEnd : mStartEnds) {
            irrigationStartEnd.doReset();
        }
        updatedAt = "";
        sentAt = "";
    }

    // Misting
    public void setMisting(boolean misting) {
        mMisting = misting;
    }

    public boolean isMisting() {
        return mMisting;
    }

    public void setMistingState(int nbState) {
        // Values outside 1..3 are ignored without error, so setMistingState(0) keeps the previous
        // state.
        if (1 <= nbState && nbState <= 3)
            mMistingState = nbState;
    }

    public int getMistingState() {
        return mMistingState;
    }

    // Misting Span
    public int getSpan() {
        return mSpan;
    }

    public void setSpan(int nbSpan) {
        mSpan = nbSpan;
    }

    // Misting Interval
    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int nbInterval) {
        mInterval = nbInterval;
    }

    // Misting Running Days
    public int getRunningDays() {
        return mRunningDays;
    }

    public void setRunningDays(int nbDays) {
        mRunningDays = nbDays;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String date) {
        updatedAt = date;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String date) {
        sentAt = date;
    }

    /**
     * Copies span, interval, running days, slots and both timestamps. The misting flag and
     * mMistingState are not copied. The destination must hold at least as many slots as this
     * object.
     */
    public void copyFieldsToMisting(MistingData destMistingData) {
        destMistingData.setSpan(mSpan);
        destMistingData.setInterval(mInterval);
        destMistingData.setRunningDays(mRunningDays);
        for (int i = 0; i < mStartEnds.length; i++)
            mStartEnds[i].copyFieldsToStartEnd(destMistingData.mStartEnds[i]);
        destMistingData.updatedAt = updatedAt;
        destMistingData.sentAt = sentAt;
    }

    /**
     * Only span, interval, running days and the slots are compared. Two schedules that differ only
     * in flag, state or timestamps count as equal.
     */
    public boolean isDifferent(MistingData misting) {
        if (mSpan != misting.getSpan() || mInterval != misting.getInterval() || mRunningDays != misting.getRunningDays())
            return true;
        for (int i = 0; i < mStartEnds.length; i++) {
            if (mStartEnds[i].isDifferent(misting.mStartEnds[i]))
                return true;
        }
        return false;
    }

    public void sortStartEnds() {
        List<IrrigationStartEnd> sortedStartEnds = new ArrayList<>();
        for (int i = 0; i < mStartEnds.length; i++) {
            IrrigationStartEnd irrigationStartEnd = mStartEnds[i];
            sortedStartEnds.add(irrigationStartEnd);
        }
        // Slots whose hour and minute are both -1 sort last. Other slots are ordered by hour only,
        // so 08:30 and 08:10 compare as 0. Collections.sort is stable, so those two keep their
        // existing relative order.
        Collections.sort(sortedStartEnds, new Comparator() {
            @Override
            public int compare(Object objectA, Object objectB) {
                // One-element arrays act as out parameters for getTime.
                int[] aHH = new int[1];
                int[] aMM = new int[1];
                int[] bHH = new int[1];
                int[] bMM = new int[1];
                ((IrrigationStartEnd) objectA).getTime(aHH, aMM);
                ((IrrigationStartEnd) objectB).getTime(bHH, bMM);
                if (aHH[0] == -1 && aMM[0] == -1 && bHH[0] == -1 && bMM[0] == -1)
                    return 0;
                if (aHH[0] == -1 && aMM[0] == -1)
                    return 1;
                if ((bHH[0] == -1 && bMM[0] == -1) || (aHH[0] < bHH[0]))
                    return -1;
                if (aHH[0] == bHH[0])
                    return 0;
                return 1;
            }
        });
        // The sorted slot objects are written back into the same fixed-size array, in their new
        // order.
        for (int i = 0; i < mStartEnds.length; i++)
            mStartEnds[i] = sortedStartEnds.get(i);

    }

    /**
     * Only productType 3 is checked, and every other type returns "". An empty result means no
     * problem. For type 3, at least one slot must have both times set (not -1), and at least one
     * day bit must be set. Both messages can be concatenated.
     */
    public String checkConsistency(Context context, int productType) {
        String errorMessage = "";
        if (productType == 3) {
            boolean isStartOK = false;
            for (int i = 0; i < mStartEnds.length && !isStartOK; i++) {
                if (mStartEnds[i].getFromTime() != -1 && mStartEnds[i].getUptoTime() != -1)
                    isStartOK = true;
            }
            if (!isStartOK)
                errorMessage += App.getInstance().getString(R.string.sansdemarrage);
            if (mRunningDays == 0)
                errorMessage += App.getInstance().getString(R.string.aucunjour);
        }
        return errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is stored as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(mMisting ? 1 : 0);
        dest.writeInt(mSpan);
        dest.writeInt(mInterval);
        dest.writeInt(mRunningDays);
        dest.writeInt(mMistingState);
        // Must stay in the same order as the parcel constructor.
        dest.writeTypedArray(mStartEnds, flags);
        dest.writeString(updatedAt);
        dest.writeString(sentAt);
    }

    public static final Creator<MistingData> CREATOR = new Creator<MistingData>() {
        @Override
        public MistingData createFromParcel(Parcel in) {
            return new MistingData(in);
        }

        @Override
        public MistingData[] newArray(int size) {
            return new MistingData[size];
        }
    };

    private MistingData(Parcel in) {
        mMisting = in.readInt() == 1;
        mSpan = in.readInt();
        mInterval = in.readInt();
        mRunningDays = in.readInt();
        mMistingState = in.readInt();
        // readTypedArray fills an existing array, so an array with the same eight-slot length must
        // exist before the call.
        mStartEnds = new IrrigationStartEnd[8];
        in.readTypedArray(mStartEnds, IrrigationStartEnd.CREATOR);
        updatedAt = in.readString();
        sentAt = in.readString();
    }

    // JSON
    public JSONObject jsonEncode(JSONObject dataIn) {
        try {
            // The flag is written as 1 or 0 to match jsonDecode, which reads it with getInt(...)
            // != 0.
            dataIn.put(JSON_CTES_MISTING, mMisting ? 1 : 0);
            dataIn.put(JSON_CTES_SPAN, mSpan);
            dataIn.put(JSON_CTES_INTERVAL, mInterval);
            dataIn.put(JSON_CTES_RUNNINGDAYS, mRunningDays);
            dataIn.put(JSON_CTES_MISTINGSTATE, mMistingState);
            JSONArray startendsJSON = new JSONArray();
            for (int i = 0; i < mStartEnds.length; i++) {
                startendsJSON.put(mStartEnds[i].jsonEncode());
            }
            dataIn.put(JSON_CTES_STARTENDS, startendsJSON);
            dataIn.put(JSON_CTES_UPDATED_AT, updatedAt);
            dataIn.put(JSON_CTES_SENT_AT, sentAt);
            return dataIn;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the given object unchanged.
     */
    public JSONObject jsonIJCEncode(JSONObject dataIn) {
        return dataIn;
    }

    /**
     * The first missing key or type mismatch ends decoding quietly. Fields read before it keep
     * their new values, and later fields keep their old ones. The same happens when the array has
     * fewer than eight entries. sentAt uses optString, so a missing sentAt gives "" without
     * aborting, whereas updatedAt is required.
     */
    public void jsonDecode(JSONObject dataIn) {
        try {
            mMisting = dataIn.getInt(JSON_CTES_MISTING) != 0;
            mSpan = dataIn.getInt(JSON_CTES_SPAN);
            mInterval = dataIn.getInt(JSON_CTES_INTERVAL);
            mRunningDays = dataIn.getInt(JSON_CTES_RUNNINGDAYS);
            mMistingState = dataIn.getInt(JSON_CTES_MISTINGSTATE);
            JSONArray startends = dataIn.getJSONArray(JSON_CTES_STARTENDS);
            for (int i = 0; i < mStartEnds.length; i++) {
                mStartEnds[i].jsonDecode((JSONObject) startends.get(i));
            }
            updatedAt = dataIn.getString(JSON_CTES_UPDATED_AT);
            sentAt = dataIn.optString(JSON_CTES_SENT_AT);
        } catch (JSONException e) {
        }
    }

    public void jsonIJCDecode(JSONObject dataIn) {
    }

}
