/*
 * Stores one misting time window: start and end as minutes of the day, with -1 meaning unset, plus
 * a misting time and an interval time. From these it derives the window length, which wraps past
 * midnight, and a length and end time scaled by a water-budget percentage. It also derives a clap
 * count, a total watering time and display strings in 12- or 24-hour form. The four values travel
 * through a Parcel and through JSON under two key sets, one for jsonDecode and one for
 * jsonIJCDecode.
 */
package fr.welmevio.solemwf.data_model.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BLAGMistingStartEnd implements Parcelable {

	private static final String		JSON_CTES_FROMTIME = "FromTime";
	private static final String		JSON_CTES_UPTOTIME = "UptoTime";
	private static final String     JSON_CTES_MISTINGTIME = "MistingTime";
	private static final String     JSON_CTES_INTERVALTIME = "IntervalTime";

	/**
	 * This key set is used only by jsonIJCEncode and jsonIJCDecode.
	 */
	private static final String		JSON_CTES_WEB_FROMTIME = "start";
	private static final String		JSON_CTES_WEB_UPTOTIME = "end";
    private static final String     JSON_CTES_WEB_MISTINGTIME = "on";
    private static final String     JSON_CTES_WEB_INTERVALTIME = "off";

	// Variables membres
	private int mFromTime;
	private int mUptoTime;
    private int mMistingTime;
    private int mIntervalTime;

	public BLAGMistingStartEnd() {
		doReset();
	}

	/**
	 * These values are the reset state that isReset checks for.
	 */
	public void doReset() {
		mFromTime = -1;
		mUptoTime = -1;
        mMistingTime = 0;
        mIntervalTime = 0;
	}
	
	public boolean isReset()
	{
		return ( mFromTime == -1 &&
				 mUptoTime == -1 &&
                 mMistingTime == 0 &&
                 mIntervalTime == 0);
	}
	
	/**
	 * Both times must lie in 0 to 1439; if either does not, both become -1. setFromTime and
	 * setUptoTime below skip this check.
	 */
	public void setTime(int fromtime, int uptotime) {
		if (fromtime < 0 || fromtime >= (24 * 60) ||
				uptotime < 0 || uptotime >= (24 * 60)) {
			mFromTime = -1;
			mUptoTime = -1;
		}
		else		{
			mFromTime = fromtime;
			mUptoTime = uptotime;
		}
	}

	/**
	 * Results come back in the first slot of each caller-supplied array, so each array needs
	 * length at least 1.
	 */
	public void getTime(int[] mFromTime, int[] mUptoTime) {
		mFromTime[0] = this.mFromTime;
		mUptoTime[0] = this.mUptoTime;
	}

	public int getFromTime() {
		return this.mFromTime;
	}

	public int getUptoTime() {
		return this.mUptoTime;
	}

	
	/**
	 * Adds the budget-scaled length to the start and wraps within the day. Example: start 1380
	 * (23:00) and end 60 give a length of 120; a budget of 150 makes that 180, and (1380 + 180) %
	 * 1440 = 120, which is 02:00. A reset window returns its end time, -1.
	 */
	public int getEndTimeWithWaterBudget(int waterBudget)
	{
		if(isReset())
			return mUptoTime;

		int minutesDuration = getDurationWithWaterBudget(waterBudget);
		int minFromTime = getFromTime();
		return (minFromTime + minutesDuration) % 1440;
	}
	
	public void setFromTime(int value) {
		this.mFromTime = value;
	}

	public void setUptoTime(int value) {
		this.mUptoTime = value;
	}
	
	/**
	 * Equal start and end count as a full 1440-minute day. A window that crosses midnight wraps:
	 * start 1380 and end 60 give 1440 - 1320 = 120.
	 */
	public int getDuration() {
		if (mFromTime < 0) {
			return 0;
		}

		if (mFromTime < mUptoTime) {
			return (mUptoTime - mFromTime);
		}

		return (24 * 60 - (mFromTime - mUptoTime));
	}
	
	/**
	 * A zero budget never spans two days. Otherwise the window is on two days when the scaled end
	 * is at or before the start. Start 1380 with end 120 returns true, and so does a full
	 * 1440-minute length, whose end equals the start.
	 */
	public boolean isOnTwoDays(int budgetPercent) {
		if(budgetPercent == 0) {
			return false;
		}
		
		int minutesDuration = getDurationWithWaterBudget(budgetPercent);
		if(minutesDuration > 1440)
			return true;
		
		int minBeginTime = mFromTime;
		int minEndTime = getEndTimeWithWaterBudget(budgetPercent);
		
		if(minBeginTime >= minEndTime)
			return true;
		return false;
	}

	/**
	 * Converts the minute length to seconds by multiplying by 60, divides by one
	 * misting-plus-interval cycle, rounds a partial cycle up and counts two claps per cycle.
	 * Example: 10 minutes gives 600; with misting 30 and interval 60 that is 6 full cycles with 60
	 * left, so 7 cycles and 14 claps. A zero interval always gives 2.
	 */
	public int getClapNumber(){

		if(getDuration() == 0)
			return 0;

		if(mIntervalTime == 0)
			return 2;

		int nbClap = 0;

		nbClap = getDuration() * 60 / (mMistingTime + mIntervalTime);

		if(((getDuration() * 60) % (mMistingTime + mIntervalTime)) != 0)
			nbClap++;

		nbClap *= 2;

		return nbClap;
	}
	
	
	/**
	 * Each full cycle contributes its whole misting time, and a partial cycle contributes at most
	 * its misting time. With the values above, 6 * 30 + min(60, 30) = 210, in the misting time's
	 * unit. A zero cycle length returns 0 before any division.
	 */
	public int getTotalWateringTime() {
		if(getDuration() == 0 || (mMistingTime + mIntervalTime) == 0)
			return 0;
		
		int totalNbMinutes = 0;
		int nbClaps = getDuration() * 60 / (mMistingTime + mIntervalTime);
		int remainTime = getDuration() * 60 % (mMistingTime + mIntervalTime);
		
		totalNbMinutes =  nbClaps * mMistingTime;
		
		if(remainTime != 0) {
			totalNbMinutes += Math.min(remainTime, mMistingTime);
		}
		
		return totalNbMinutes;
	}
	
	/**
	 * The 12-hour form maps hour 0 to 12 AM, hour 12 to 12 PM, and hours 13 to 23 to 1 to 11 PM,
	 * so 1380 prints as 11:00 PM.
	 */
	public String getStringRepresentation(Context context)
	{
		int hFrom = getFromTime() / 60;
		int mFrom = getFromTime() % 60;
		int hUpto = getUptoTime() / 60;
		int mUpto = getUptoTime() % 60;

		String		stime;
		
		if(DateFormat.is24HourFormat(context))		{
			stime = String.format("%02d:%02d / %02d:%02d", hFrom, mFrom, hUpto, mUpto);
		}
		else		{
			if(hFrom < 12) {
				if (hFrom == 0) {
					stime = String.format("%02d:%02d AM", 12, mFrom);
				} else {
					stime = String.format("%02d:%02d AM", hFrom, mFrom);
				}
			}
			else  {
				if(hFrom > 12) {
					stime = String.format("%02d:%02d PM", hFrom - 12, mFrom);
				} else {
					stime = String.format("%02d:%02d PM", hFrom, mFrom);
				}
			}
			if(hUpto < 12) {
				if(hUpto == 0) {
					stime += String.format(" / %02d:%02d AM", 12, mUpto);
				} else {
					stime += String.format(" / %02d:%02d AM", hUpto, mUpto);
				}
			} else {
				if(hUpto > 12) {
					stime += String.format(" / %02d:%02d PM", hUpto - 12, mUpto);
				} else {
					stime += String.format(" / %02d:%02d PM", hUpto, mUpto);
				}
			}
		}
		return stime;
	}

	/**
	 * Formats like getStringRepresentation, but the end comes from getEndTimeWithWaterBudget, so
	 * it can differ from the stored end.
	 */
	public String getStringRepresentationWithWaterBudget(Context context, int waterBudgetPercent)
	{
		int hFrom = getFromTime() / 60;
		int mFrom = getFromTime() % 60;
		int hUpto = getEndTimeWithWaterBudget(waterBudgetPercent) / 60;
		int mUpto = getEndTimeWithWaterBudget(waterBudgetPercent) % 60;

		String		stime;

		if(DateFormat.is24HourFormat(context))		{
			stime = String.format("%02d:%02d / %02d:%02d", hFrom, mFrom, hUpto, mUpto);
		}
		else		{
			if(hFrom < 12) {
				if (hFrom == 0) {
					stime = String.format("%02d:%02d AM", 12, mFrom);
				} else {
					stime = String.format("%02d:%02d AM", hFrom, mFrom);
				}
			}
			else  {
				if(hFrom > 12) {
					stime = String.format("%02d:%02d PM", hFrom - 12, mFrom);
				} else {
					stime = String.format("%02d:%02d PM", hFrom, mFrom);
				}
			}
			if(hUpto < 12) {
				if(hUpto == 0) {
					stime += String.format(" / %02d:%02d AM", 12, mUpto);
				} else {
					stime += String.format(" / %02d:%02d AM", hUpto, mUpto);
				}
			} else {
				if(hUpto > 12) {
					stime += String.format(" / %02d:%02d PM", hUpto - 12, mUpto);
				} else {
					stime += String.format(" / %02d:%02d PM", hUpto, mUpto);
				}
			}
		}
		return stime;
	}

    public int getMistingTime() {
        return mMistingTime;
    }

    public int getIntervalTime() {
        return mIntervalTime;
    }

    public void setMistingTime(int value) {
        this.mMistingTime = value;
    }
	
	/**
	 * Integer arithmetic truncates and the result is capped at one day. For example, 120 minutes
	 * at 150 percent gives 180, and 1000 minutes at 200 percent gives 1440.
	 */
	public int getDurationWithWaterBudget(int waterBudgetPercent)
	{
		return Math.min(getDuration() * waterBudgetPercent/100, 1440);
	}

	/**
	 * With a zero interval, the whole budget-scaled length, converted from minutes by multiplying
	 * by 60, is one on period. Otherwise the on time is the misting time, unaffected by the
	 * budget.
	 */
	public int getOnTimeWithWaterBudget(int waterBudgetPercent)
	{
        // Burst mode
        if(mIntervalTime == 0)
            return getDurationWithWaterBudget(waterBudgetPercent) * 60;
        // Normal Mode
        else
            return getMistingTime();
	}

    public void setIntervalTime(int value) {
        this.mIntervalTime = value;
    }

	/**
	 * Goes through setTime, so an out-of-range time in this window arrives in the target as -1 for
	 * both ends.
	 */
	public void copyFieldsToStartEnd(BLAGMistingStartEnd startend) {
		startend.setTime(mFromTime, mUptoTime);
        startend.setMistingTime(mMistingTime);
        startend.setIntervalTime(mIntervalTime);
	}
	
	/**
	 * Non-short-circuit | makes every comparison run; the result is true if any of the four values
	 * differ.
	 */
	public boolean isDifferent(BLAGMistingStartEnd startend) {

		int[] uFrom = new int[1];
		int[] uUpto = new int[1];

		startend.getTime(uFrom, uUpto);

		return ( false |
				uFrom[0] != mFromTime |
				uUpto[0] != mUptoTime |
                startend.mMistingTime != mMistingTime |
                startend.mIntervalTime != mIntervalTime |
                startend.getMistingTime() != getMistingTime() |
                startend.getIntervalTime() != getIntervalTime());
	}

	//
	// Parcelable support
	//
	
	// Constructeur pour récupérer la structure depuis un parcelable
	private BLAGMistingStartEnd(Parcel in) {
		// The read order must match writeToParcel: from, upto, misting, interval.
		mFromTime = in.readInt();
		mUptoTime = in.readInt();
        mMistingTime = in.readInt();
        mIntervalTime = in.readInt();
	}
	
	// Sauvegarde dans un parcelable les valeurs internes de la structure
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mFromTime);
		dest.writeInt(mUptoTime);
		dest.writeInt(mMistingTime);
		dest.writeInt(mIntervalTime);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Creator<BLAGMistingStartEnd> CREATOR = new Creator<BLAGMistingStartEnd>() {
		@Override
		public BLAGMistingStartEnd createFromParcel(Parcel in)
		{
			return new BLAGMistingStartEnd(in);
		}
		
		@Override
		public BLAGMistingStartEnd[] newArray(int size)
		{
			return new BLAGMistingStartEnd[size];
		}
	};

	// Save misting start end data to JSON structure
	public JSONObject jsonEncode()
	{
		JSONObject jMistingStartEnd = new JSONObject();
		try {
			// Errors are swallowed, so the returned object may lack keys.
			jMistingStartEnd.put(JSON_CTES_FROMTIME, mFromTime);
			jMistingStartEnd.put(JSON_CTES_UPTOTIME, mUptoTime);
			jMistingStartEnd.put(JSON_CTES_MISTINGTIME, mMistingTime);
			jMistingStartEnd.put(JSON_CTES_INTERVALTIME, mIntervalTime);
		} catch (JSONException e) {
		}
		return jMistingStartEnd;
	}

	// Update misting start end data from JSON structure
	public void jsonDecode(JSONObject json)
	{
		try {
			// Fields are read in order. The first missing or non-integer key stops decoding and
			// leaves that field and later ones unchanged, while earlier fields are already
			// overwritten.
			mFromTime = json.getInt(JSON_CTES_FROMTIME);
			mUptoTime = json.getInt(JSON_CTES_UPTOTIME);
			mMistingTime = json.getInt(JSON_CTES_MISTINGTIME);
			mIntervalTime = json.getInt(JSON_CTES_INTERVALTIME);
		} catch (JSONException e) {
		}
	}

	// Save misting start end data to JSON structure for IJC
	public JSONObject jsonIJCEncode()
	{
		JSONObject jUnicasseStartEnd = new JSONObject();
		try {
			jUnicasseStartEnd.put(JSON_CTES_WEB_FROMTIME, mFromTime);
			jUnicasseStartEnd.put(JSON_CTES_WEB_UPTOTIME, mUptoTime);
			jUnicasseStartEnd.put(JSON_CTES_WEB_MISTINGTIME, mMistingTime);
			jUnicasseStartEnd.put(JSON_CTES_WEB_INTERVALTIME, mIntervalTime);
		} catch (JSONException e) {
		}
		return jUnicasseStartEnd;
	}

	// Update misting start end data from JSON structure
	public void jsonIJCDecode(JSONObject json)
	{
		try {
			// Same partial-update behaviour as jsonDecode, using the start, end, on and off keys.
			mFromTime = json.getInt(JSON_CTES_WEB_FROMTIME);
			mUptoTime = json.getInt(JSON_CTES_WEB_UPTOTIME);
			mMistingTime = json.getInt(JSON_CTES_WEB_MISTINGTIME);
			mIntervalTime = json.getInt(JSON_CTES_WEB_INTERVALTIME);
		} catch (JSONException e) {
		}
	}
}
