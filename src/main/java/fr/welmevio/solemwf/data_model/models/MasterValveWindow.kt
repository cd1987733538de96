/*
 * Models one daily misting window: a start and end in minutes since midnight, per-cycle misting
 * and pause times in seconds, a cycle value, a weekday mask and a periodic start date with its
 * length. Derived values are computed on each read from these fields: the duration, the number of
 * shots, the misting seconds, and the end time after scaling by a water budget percentage. The
 * object is reset by construction through doReset, and isReset recognises that state. A Parcel
 * carries all eight fields in a fixed order. Both JSON forms carry only six of them, leaving
 * periodLength and periodicStartDate out.
 */
package fr.welmevio.solemwf.data_model.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class MasterValveWindow : Parcelable {
    /**
     * Both bounds at -1 mark an empty window, which makes duration 0.
     */
    private var mFromTime = -1 // Min since midnight
    private var mUptoTime = -1 // Min since midnight
    var cycle = 0
    /**
     * Bit mask of days; doReset sets the seven low bits.
     */
    var weekDays = 0
    /**
     * Length of the periodic cycle in days, used as the modulus in synchroDay; 0 makes synchroDay
     * return 0.
     */
    var periodLength = 0
    /**
     * Parsed by WFBLUtils.getDateMillis in synchroDay, and rewritten by its setter; when empty,
     * synchroDay returns 0.
     */
    var periodicStartDate: String? = null
    /**
     * Seconds of misting per cycle, since duration is multiplied by 60 before it is divided by
     * misting plus interval.
     */
    private var mMistingTime = 0
    /**
     * Seconds of pause per cycle; 0 is treated specially by clapNumber and
     * getOnTimeWithWaterBudget.
     */
    private var mIntervalTime = 0

    constructor() {
        doReset()
    }

    /**
     * Used only by CREATOR.
     */
    private constructor(inParcel: Parcel) {
        // Reads must follow writeToParcel's order.
        mFromTime = inParcel.readInt()
        mUptoTime = inParcel.readInt()
        mMistingTime = inParcel.readInt()
        mIntervalTime = inParcel.readInt()
        cycle = inParcel.readInt()
        weekDays = inParcel.readInt()
        periodLength = inParcel.readInt()
        periodicStartDate = inParcel.readString()
    }

    /**
     * In minutes. Equal bounds fall to the last branch and give a full day of 1440. Example: from
     * 1320 (22:00) up to 120 gives 1440 - 1200 = 240.
     */
    val duration: Int
        get() = if (mFromTime < 0) {
            0
        } else if (mFromTime < mUptoTime) {
            mUptoTime - mFromTime
        } else {
            60 * 24 - (mFromTime - mUptoTime) // On the next day
        }

    /**
     * A budget of 0 gives false. Otherwise the result is true when the budget-scaled end does not
     * come after the start. Example: from 1320 with 240 minutes at 100 ends at (1320 + 240) % 1440
     * = 120, and 1320 >= 120.
     */
    fun isOnTwoDays(waterBudget: Int): Boolean {
        return if (waterBudget == 0) false else getDurationWithWaterBudget(waterBudget) > 60 * 24 || mFromTime >= getEndTimeWithWaterBudget(waterBudget)
    }

    /**
     * With a pause, partial cycles count as a whole shot and the total is doubled. Example: 10
     * minutes, on 50, off 120 gives 600 / 170 = 3 with a remainder of 90, so 4, then 8.
     */
    val clapNumber: Int
        get() {
            if (duration == 0) {
                return 0
            }
            if (mIntervalTime == 0) { // No acclimatization
                return 2
            }
            var res = duration * 60 / (mMistingTime + mIntervalTime)
            if (duration * 60 % (mMistingTime + mIntervalTime) != 0) res++ // One more shoot
            res *= 2 // On two days
            return res
        }

    /**
     * Uses the raw duration and ignores any water budget.
     */
    val totalWateringTime: Int
        get() {
            if (duration == 0) {
                return 0
            }
            // Full on+off cycles in the window; the result is in seconds of misting. Example: 600
            // s, on 50, off 120 gives 3 cycles, 90 s left, so 150 + min(90, 50) = 200. Gives 0
            // when both on and off are 0.
            if (mMistingTime + mIntervalTime == 0) {
                return 0
            }
            val clapNbPerDay = duration * 60 / (mMistingTime + mIntervalTime)
            var res: Int
            res = if (duration * 60 % (mMistingTime + mIntervalTime) != 0) { // Remaining minutes
                clapNbPerDay * mMistingTime + Math.min(duration * 60 % (mMistingTime + mIntervalTime), mMistingTime)
            } else {
                clapNbPerDay * mMistingTime
            }
            return res
        }

    /**
     * Also clears periodicStartDate and sets periodLength to 2, neither of which isReset checks.
     */
    fun doReset() {
        mFromTime = -1
        mUptoTime = -1
        mMistingTime = 0
        mIntervalTime = 0
        cycle = 0
        weekDays = 0x7F // Each day to 1 for all week
        periodicStartDate = ""
        periodLength = 2
    }

    /**
     * True only when the six compared fields hold doReset's values.
     */
    val isReset: Boolean
        get() = mFromTime == -1 && mUptoTime == -1 && mMistingTime == 0 && mIntervalTime == 0 && cycle == 0 && weekDays == 0x7F

    /**
     * If either bound lies outside 0..1439, both bounds become -1. The single setters below skip
     * this check.
     */
    fun setTime(fromTime: Int, uptoTime: Int) {
        if (fromTime < 0 || fromTime >= 24 * 60 || uptoTime < 0 || uptoTime >= 24 * 60) { // Reset window
            mFromTime = -1
            mUptoTime = -1
        } else {
            mFromTime = fromTime
            mUptoTime = uptoTime
        }
    }

    /**
     * Writes into index 0 of each array, so both need at least one element.
     */
    fun getTime(ftime: IntArray, utime: IntArray) {
        ftime[0] = mFromTime
        utime[0] = mUptoTime
    }

    val fromTime: Int
        get() = mFromTime

    val uptoTime: Int
        get() = mUptoTime

    fun setFromTime(fromTime: Int) {
        mFromTime = fromTime
    }

    fun setUptoTime(uptoTime: Int) {
        mUptoTime = uptoTime
    }

    /**
     * A reset window returns uptoTime as it is. Otherwise the scaled duration is added to the
     * start and wrapped at midnight. Example: from 1320 with 240 minutes at budget 50 gives (1320
     * + 120) % 1440 = 0.
     */
    fun getEndTimeWithWaterBudget(waterBudget: Int): Int {
        return (if (isReset) uptoTime else (mFromTime + getDurationWithWaterBudget(waterBudget)) % (60 * 24)) % (60 * 24)
    }

    /**
     * The 24-hour form is "HH:MM / HH:MM". In the 12-hour form, hour 0 shows as 12 AM and hour 12
     * as 12 PM. Example: 810 minutes gives 13:30, shown as 01:30 PM.
     */
    fun getStringRepresentation(ctx: Context): String {
        var res: String
        val ftHours = fromTime / 60
        val ftMin = fromTime % 60
        val utHours = uptoTime / 60
        val utMin = uptoTime % 60
        if (DateFormat.is24HourFormat(ctx)) {
            res = String.format("%02d:%02d / %02d:%02d", ftHours, ftMin, utHours, utMin)
        } else {
            res = if (ftHours < 12) {
                String.format("%02d:%02d AM", if (ftHours == 0) 12 else ftHours, ftMin)
            } else {
                String.format("%02d:%02d PM", if (ftHours > 12) ftHours - 12 else ftHours, ftMin)
            }
            res += if (utHours < 12) {
                String.format(" / %02d:%02d AM", if (utHours == 0) 12 else utHours, utMin)
            } else {
                String.format(" / %02d:%02d PM", if (utHours > 12) utHours - 12 else utHours, utMin)
            }
        }
        return res
    }

    /**
     * Same layout as getStringRepresentation, but the end comes from getEndTimeWithWaterBudget.
     */
    fun getStringRepresentationWithWaterBudget(ctx: Context?, waterBudget: Int): String {
        var res: String
        val ftHours = fromTime / 60
        val ftMin = fromTime % 60
        val utHours = getEndTimeWithWaterBudget(waterBudget) / 60
        val utMin = getEndTimeWithWaterBudget(waterBudget) % 60
        if (DateFormat.is24HourFormat(ctx)) {
            res = String.format("%02d:%02d / %02d:%02d", ftHours, ftMin, utHours, utMin)
        } else {
            res = if (ftHours < 12) {
                String.format("%02d:%02d AM", if (ftHours == 0) 12 else ftHours, ftMin)
            } else {
                String.format("%02d:%02d PM", if (ftHours > 12) ftHours - 12 else ftHours, ftMin)
            }
            res += if (utHours < 12) {
                String.format(" / %02d:%02d AM", if (utHours == 0) 12 else utHours, utMin)
            } else {
                String.format(" / %02d:%02d PM", if (utHours > 12) utHours - 12 else utHours, utMin)
            }
        }
        return res
    }

    val mistingTime: Int
        get() = mMistingTime

    val intervalTime: Int
        get() = mIntervalTime

    fun setMistingTime(mistingTime: Int) {
        mMistingTime = mistingTime
    }

    fun setIntervalTime(intervalTime: Int) {
        mIntervalTime = intervalTime
    }

    /**
     * The budget is a percentage, truncated by integer division and capped at one day. Example:
     * 240 minutes at 75 gives 180, and at 700 gives 1440.
     */
    fun getDurationWithWaterBudget(waterBudget: Int): Int {
        return Math.min(duration * waterBudget / 100, 60 * 24)
    }

    /**
     * Without a pause, the window runs as one shot of the scaled duration in seconds, so 240
     * minutes at 50 gives 7200. Otherwise it returns the per-cycle misting time and ignores the
     * budget.
     */
    fun getOnTimeWithWaterBudget(waterBudget: Int): Int {
        if (mIntervalTime == 0) {
            val duration = 60 * getDurationWithWaterBudget(waterBudget)
            return duration
        }
        return mistingTime
    }

    var synchroDay: Int
        get() {
            if (periodicStartDate!!.isEmpty() || periodLength == 0) {
                return 0
            }
            // Today truncated to local midnight, so counting starts on whole days.
            val reference = Calendar.getInstance()
            reference[Calendar.HOUR_OF_DAY] = 0
            reference[Calendar.MINUTE] = 0
            reference[Calendar.SECOND] = 0
            reference[Calendar.MILLISECOND] = 0
            val startDate = Calendar.getInstance()
            startDate.setTimeInMillis(WFBLUtils.getDateMillis(periodicStartDate!!))
            // Adding the DST offset difference keeps a clock change between the two dates from
            // cutting a day, because toDays truncates.
            val days = TimeUnit.MILLISECONDS.toDays(reference.timeInMillis - startDate.timeInMillis
                    + reference[Calendar.DST_OFFSET] - startDate[Calendar.DST_OFFSET])
            // Days left until the next period start. Example: with periodLength 3, 4 elapsed days
            // give (3 - 1) % 3 = 2. A start one day ahead gives -1 days, and (3 + 1) % 3 = 1.
            return ((periodLength - days % periodLength) % periodLength).toInt()
        }
        set(synchroDay) {
            // Nothing to change if already on this day
            if (synchroDay == this.synchroDay) {
                return
            }
            // Storing today plus synchroDay makes the getter return synchroDay for any value in
            // 0..periodLength-1. Example: for 2 with a length of 3, days is -2 and (3 + 2) % 3 =
            // 2.
            val reference = Calendar.getInstance()
            reference[Calendar.HOUR_OF_DAY] = 0
            reference[Calendar.MINUTE] = 0
            reference[Calendar.SECOND] = 0
            reference[Calendar.MILLISECOND] = 0
            reference.add(Calendar.DATE, synchroDay) // Day in the week for which the acclimatization date is
            periodicStartDate = WFBLUtils.getTimeRepresentation(reference.time.time) // Reference date is in acclimatization period
        }

    /**
     * Times go through setTime, so out-of-range bounds arrive as -1. Cycle, weekDays and the
     * periodic fields are not copied.
     */
    fun copyFieldsToStartEnd(dstStartEnd: MasterValveWindow) {
        dstStartEnd.setTime(mFromTime, mUptoTime)
        dstStartEnd.setMistingTime(mMistingTime)
        dstStartEnd.setIntervalTime(mIntervalTime)
    }

    /**
     * Returns false only when this is an instance of the other's runtime class and the times,
     * misting, pause, cycle and weekDays all match. periodLength and periodicStartDate are not
     * compared.
     */
    fun isDifferent(dstStartEnd: MasterValveWindow): Boolean {
        var res = true
        if (dstStartEnd::class.java.isInstance(this)) {
            val fromTimeArr = IntArray(1)
            val uptoTimeArr = IntArray(1)
            dstStartEnd.getTime(fromTimeArr, uptoTimeArr)
            if (fromTimeArr[0] == mFromTime && uptoTimeArr[0] == mUptoTime &&
                    dstStartEnd.mMistingTime == mMistingTime && dstStartEnd.mIntervalTime == mIntervalTime &&
                    dstStartEnd.cycle == cycle && dstStartEnd.weekDays == weekDays &&
                    dstStartEnd.mistingTime == mistingTime && dstStartEnd.intervalTime == intervalTime) {
                res = false
            }
        }
        return res
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order must match the private Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(mFromTime)
        dest.writeInt(mUptoTime)
        dest.writeInt(mMistingTime)
        dest.writeInt(mIntervalTime)
        dest.writeInt(cycle)
        dest.writeInt(weekDays)
        dest.writeInt(periodLength)
        dest.writeString(periodicStartDate)
    }

    /**
     * A JSONException leaves the object with the keys already put.
     */
    fun jsonEncode(): JSONObject {
        val res = JSONObject()
        try {
            res.put(JSON_CTES_FROMTIME, mFromTime)
            res.put(JSON_CTES_UPTOTIME, mUptoTime)
            res.put(JSON_CTES_MISTINGTIME, mMistingTime)
            res.put(JSON_CTES_INTERVALTIME, mIntervalTime)
            res.put(JSON_CTES_CYCLE, cycle)
            res.put(JSON_CTES_WEEKDAYS, weekDays)
        } catch (e: JSONException) {
        }
        return res
    }

    /**
     * getInt throws on a missing or non-numeric key. Fields read before it keep their new values,
     * and the rest keep their old ones.
     */
    fun jsonDecode(jsonObject: JSONObject) {
        try {
            mFromTime = jsonObject.getInt(JSON_CTES_FROMTIME)
            mUptoTime = jsonObject.getInt(JSON_CTES_UPTOTIME)
            mMistingTime = jsonObject.getInt(JSON_CTES_MISTINGTIME)
            mIntervalTime = jsonObject.getInt(JSON_CTES_INTERVALTIME)
            cycle = jsonObject.getInt(JSON_CTES_CYCLE)
            weekDays = jsonObject.getInt(JSON_CTES_WEEKDAYS)
        } catch (e: JSONException) {
        }
    }

    /**
     * The same six fields as jsonEncode, under the short key set.
     */
    fun jsonIJCEncode(): JSONObject {
        val res = JSONObject()
        try {
            res.put(JSON_CTES_WEB_FROMTIME, mFromTime)
            res.put(JSON_CTES_WEB_UPTOTIME, mUptoTime)
            res.put(JSON_CTES_WEB_MISTINGTIME, mMistingTime)
            res.put(JSON_CTES_WEB_INTERVALTIME, mIntervalTime)
            res.put(JSON_CTES_WEB_CYCLE, cycle)
            res.put(JSON_CTES_WEB_WEEKDAYS, weekDays)
        } catch (e: JSONException) {
        }
        return res
    }

    /**
     * Partial on failure, like jsonDecode.
     */
    fun jsonIJCDecode(jsonObject: JSONObject) {
        try {
            mFromTime = jsonObject.getInt(JSON_CTES_WEB_FROMTIME)
            mUptoTime = jsonObject.getInt(JSON_CTES_WEB_UPTOTIME)
            mMistingTime = jsonObject.getInt(JSON_CTES_WEB_MISTINGTIME)
            mIntervalTime = jsonObject.getInt(JSON_CTES_WEB_INTERVALTIME)
            cycle = jsonObject.getInt(JSON_CTES_WEB_CYCLE)
            weekDays = jsonObject.getInt(JSON_CTES_WEB_WEEKDAYS)
        } catch (e: JSONException) {
        }
    }

    /**
     * The cycle and weekDays keys are the same in both key sets.
     */
    companion object {
        private const val JSON_CTES_FROMTIME = "FromTime"
        private const val JSON_CTES_UPTOTIME = "UptoTime"
        private const val JSON_CTES_MISTINGTIME = "MistingTime"
        private const val JSON_CTES_INTERVALTIME = "IntervalTime"
        private const val JSON_CTES_CYCLE = "cycle"
        private const val JSON_CTES_WEEKDAYS = "weekDays"
        private const val JSON_CTES_WEB_FROMTIME = "start"
        private const val JSON_CTES_WEB_UPTOTIME = "end"
        private const val JSON_CTES_WEB_MISTINGTIME = "on"
        private const val JSON_CTES_WEB_INTERVALTIME = "off"
        private const val JSON_CTES_WEB_CYCLE = "cycle"
        private const val JSON_CTES_WEB_WEEKDAYS = "weekDays"
        /**
         * JvmField exposes CREATOR as a static field, where the Parcelable mechanism looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MasterValveWindow> = object : Parcelable.Creator<MasterValveWindow> {
            override fun createFromParcel(inParcel: Parcel): MasterValveWindow {
                return MasterValveWindow(inParcel)
            }

            override fun newArray(size: Int): Array<MasterValveWindow?> {
                return arrayOfNulls(size)
            }
        }
    }
}
