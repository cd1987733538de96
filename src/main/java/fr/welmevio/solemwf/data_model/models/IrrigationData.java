/*
 * Holds one controller's irrigation settings: a fixed array of twelve programs, twelve
 * water-budget values, a master valve delay, a calendar day off and a programming type. The
 * constructor and resetAll give the first four programs a localized name followed by a letter, and
 * the JSON decoders restore those names when a decoded entry leaves them empty. There are two JSON
 * formats. jsonEncode and jsonDecode use the lenient getters and carry the justCreated flag;
 * jsonIJCEncode and jsonIJCDecode encode programs through the IJC methods and leave that flag out.
 * The comparison methods split the state into programs and characteristics, and the EU helpers
 * keep each station's duration in one program.
 */
package fr.welmevio.solemwf.data_model.models;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationData {
    public static final String JSON_CTES_PROGRAMMATIONTYPE = "programmationType";
    public static final String JSON_CTES_WEB_PROGRAMMATIONTYPE = "programmationType";

    //JSON Constants
    private static final String JSON_CTES_TMV = "tempoMasterValve";
    private static final String JSON_CTES_PROGRAMS = "programs";
    private static final String JSON_CTES_MONTHWB = "monthWaterBudget";
    private static final String JSON_CTES_CALENDARDAYOFFDAY = "calendarDayOffDay";
    private static final String JSON_CTES_CALENDARDAYOFFMONTH = "calendarDayOffMonth";
    /**
     * Public key for the justCreated flag; only jsonEncode writes it and only jsonDecode reads it,
     * so the IJC format never carries the flag.
     */
    public static final String JSON_CTES_JUSTCREATED = "irrigationProgramsJustCreated";

    //JSON Web Constants
    private static final String JSON_CTES_WEB_PROGRAMS = "programs";
    private static final String JSON_CTES_WEB_MONTHWB = "monthWaterBudget";
    private static final String JSON_CTES_WEB_CALENDARDAYOFFDAY = "calendarDayOffDay";
    private static final String JSON_CTES_WEB_CALENDARDAYOFFMONTH = "calendarDayOffMonth";
    private static final String JSON_CTES_WEB_TMV = "tempoMasterValve";
    private static final String JSON_CTES_WEB_VALVES = "stationsName";

    /**
     * Nothing in this class sets this to true; only setJustCreated and jsonDecode can change it.
     */
    private boolean justCreated = false;


    /**
     * The array below is sized from this value at field initialization, so changing irriMax later
     * does not resize mPrograms; the loops use mPrograms.length.
     */
    public int irriMax = 12;
    public IrrigationProgram[] mPrograms = new IrrigationProgram[irriMax];
    public int mTempoMasterValve;
    /**
     * Twelve entries, each set to 100 by resetAll and by both decoders before decoding.
     */
    public int[] mMonthWB;
    /**
     * Both day-off fields at -1 is the reset state that isReset checks for.
     */
    public int mCalendarDayOffDay;
    public int mCalendarDayOffMonth;
    public int mProgrammationType;

    public IrrigationData() {
        for (int i=0;i<irriMax;i++) {
            mPrograms[i] = new IrrigationProgram();
        }
        mTempoMasterValve = 2;
        mMonthWB = new int[12];
        mCalendarDayOffDay = -1;
        mCalendarDayOffMonth = -1;
        mProgrammationType = 0;
        justCreated = false;
        // resetAll reads a string resource through App.getInstance(), so building an instance
        // depends on that instance being available. It overwrites the delay and day-off values set
        // above but leaves mProgrammationType and justCreated alone.
        resetAll();
    }

    public boolean isJustCreated() {
            return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    /**
     * Programs at index 4 and above also get their id cleared. mProgrammationType and justCreated
     * are not touched here.
     */
    public void resetAll() {
        for (int i=0; i< mPrograms.length; i++) {
            mPrograms[i].resetAll();
            if (i < getMinimumProgramsToInit()) {
                // (char) (65 + i) gives 'A' for i = 0 through 'D' for i = 3, so the names read as
                // the localized word plus A to D.
                String prgName = String.format("%s %s", App.getInstance().getString(R.string.programme), String.valueOf((char) (65 + i)));
                mPrograms[i].setName(prgName);
            } else if (!mPrograms[i].getId().isEmpty() ) {
                mPrograms[i].setId("");
            }
        }
        for (int i=0;i<mMonthWB.length;i++) {
            mMonthWB[i] = 100;
        }
        mTempoMasterValve = 2;
        mCalendarDayOffDay = -1;
        mCalendarDayOffMonth = -1;
    }

    /**
     * Only programs, budgets and the day off are checked, so a changed master valve delay or
     * programming type still counts as reset.
     */
    public boolean isReset() {
        for (int i=0; i< mPrograms.length; i++) {
           if (!mPrograms[i].isReset()) {
               return false;
           }
        }

        for (int i=0;i<mMonthWB.length;i++) {
            if (mMonthWB[i] != 100) {
                return false;
            }
        }

        return ((mCalendarDayOffDay == -1) && (mCalendarDayOffMonth == -1));
    }

    /**
     * Pairs programs by index through copyFieldsToProgram, so dest keeps its own program objects.
     * Assumes dest's arrays are at least as long as this one's. justCreated is not copied.
     */
    public void copyFieldsTo(IrrigationData dest) {
        for (int i=0; i< mPrograms.length; i++) {
            mPrograms[i].copyFieldsToProgram(dest.mPrograms[i]);
        }
        for (int i=0;i<mMonthWB.length;i++) {
            dest.mMonthWB[i] = mMonthWB[i];
        }
        dest.mTempoMasterValve = mTempoMasterValve;
        dest.mCalendarDayOffDay = mCalendarDayOffDay;
        dest.mCalendarDayOffMonth = mCalendarDayOffMonth;
        dest.mProgrammationType = mProgrammationType;
    }

    public void copyProgrammingFieldsTo(IrrigationData dest) {
        for (int i=0; i< mPrograms.length; i++) {
            mPrograms[i].copyFieldsToProgram(dest.mPrograms[i]);
        }
    }

    /**
     * Returns true exactly when isProgrammingDifferent or areCharacteristicsDifferent would.
     * justCreated is not compared.
     */
    public boolean isProgramDifferent(IrrigationData data) {
        if (mPrograms.length != data.mPrograms.length) {
            return true;
        }
        for (int i=0; i< mPrograms.length; i++) {
            if (mPrograms[i].isDifferent(data.mPrograms[i])) {
                return true;
            }
        }
        for (int i=0;i<mMonthWB.length;i++) {
            if (mMonthWB[i] != data.mMonthWB[i]) {
                return true;
            }
        }
        if (mTempoMasterValve != data.mTempoMasterValve) {
            return true;
        }
        if ((mCalendarDayOffDay != data.mCalendarDayOffDay) || (mCalendarDayOffMonth != data.mCalendarDayOffMonth)) {
            return true;
        }
        if (mProgrammationType != data.mProgrammationType) {
            return true;
        }
        return false;
    }


    /**
     * Adds keys to the caller's object rather than building a new one. A JSONException is rethrown
     * unchecked, so the caller gets no partial-success signal.
     */
    public void jsonEncode(JSONObject json) {
        try {
            JSONArray prgArray = new JSONArray();
            for (int i=0; i< mPrograms.length; i++) {
                prgArray.put(mPrograms[i].jsonEncode());
            }
            json.put(IrrigationData.JSON_CTES_PROGRAMS, prgArray);

            JSONArray arrayWbDays = new JSONArray();
            for (int i=0;i<mMonthWB.length;i++) {
                arrayWbDays.put(mMonthWB[i]);
            }
            json.put(IrrigationData.JSON_CTES_MONTHWB,arrayWbDays);
            json.put(IrrigationData.JSON_CTES_TMV,mTempoMasterValve);

            json.put(IrrigationData.JSON_CTES_CALENDARDAYOFFDAY,mCalendarDayOffDay);
            json.put(IrrigationData.JSON_CTES_CALENDARDAYOFFMONTH,mCalendarDayOffMonth);
            json.put(IrrigationData.JSON_CTES_PROGRAMMATIONTYPE, mProgrammationType);
            json.put(IrrigationData.JSON_CTES_JUSTCREATED, justCreated);




        } catch (JSONException e ) {
            throw new RuntimeException(e);
        }
    }


    /**
     * The key strings equal the ones jsonEncode uses. The difference is that programs go through
     * jsonIJCEncode and justCreated is omitted.
     */
    public void jsonIJCEncode(JSONObject json) {
        try {
            JSONArray prgArray = new JSONArray();
            for (int i=0; i< mPrograms.length; i++) {
                prgArray.put(mPrograms[i].jsonIJCEncode());
            }
            json.put(JSON_CTES_WEB_PROGRAMS, prgArray);

            JSONArray arrayWbDays = new JSONArray();
            for (int i=0;i<mMonthWB.length;i++) {
                arrayWbDays.put(mMonthWB[i]);
            }
            json.put(JSON_CTES_WEB_MONTHWB,arrayWbDays);
            json.put(JSON_CTES_WEB_TMV,mTempoMasterValve);

            json.put(JSON_CTES_WEB_CALENDARDAYOFFDAY,mCalendarDayOffDay);
            json.put(JSON_CTES_WEB_CALENDARDAYOFFMONTH,mCalendarDayOffMonth);
            json.put(JSON_CTES_WEB_PROGRAMMATIONTYPE, mProgrammationType);

        } catch (JSONException e ) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Programs are reset first, so entries missing from the array stay at defaults. The keys are
     * read with the lenient getters, so a missing or mistyped key sets only that field to its
     * default and decoding goes on with the later fields.
     */
    public void jsonDecode(JSONObject json) {
        try {
            JSONArray prgArray = json.optJSONArray(JSON_CTES_PROGRAMS);
            for (int i=0; i< mPrograms.length; i++) {
                mPrograms[i].resetAll();
                if (i < getMinimumProgramsToInit()) {
                    String prgName = String.format("%s %s", App.getInstance().getString(R.string.programme), String.valueOf((char) (65 + i)));
                    mPrograms[i].setName(prgName);
                }
            }
            // Stops at the shorter of the array and the twelve slots, so extra entries are
            // dropped. If an entry is not an object, getJSONObject throws and the empty catch
            // skips every later field, including the budget reset below.
            for (int i=0; prgArray != null && i<prgArray.length() && i<mPrograms.length; i++) {
                JSONObject item = prgArray.getJSONObject(i);
                mPrograms[i].jsonDecode(item);
                // A decoded entry may carry an empty name, so the default letter name is put back
                // for the first four slots only.
                if (i< getMinimumProgramsToInit()) {
                    String prgName = mPrograms[i].getName();
                    if ( (prgName == null) || prgName.isEmpty() ) {
                        prgName = String.format("%s %s", App.getInstance().getString(R.string.programme), String.valueOf((char) (65 + i)));
                        mPrograms[i].setName(prgName);
                    }
                }

            }

            JSONArray arrayWbDays = json.optJSONArray(JSON_CTES_MONTHWB);
            for (int i=0;i<mMonthWB.length;i++) {
                mMonthWB[i] = 100;
            }

            for (int i=0;arrayWbDays != null && i<arrayWbDays.length() && i< mMonthWB.length;i++) {
                mMonthWB[i] = arrayWbDays.optInt(i, 100);

            }
            mTempoMasterValve = json.optInt(JSON_CTES_TMV, 2);

            mCalendarDayOffDay = json.optInt(JSON_CTES_CALENDARDAYOFFDAY, -1);
            mCalendarDayOffMonth = json.optInt(JSON_CTES_CALENDARDAYOFFMONTH, -1);

            mProgrammationType = json.optInt(JSON_CTES_PROGRAMMATIONTYPE, 0);

            // A missing key reads as false.
            justCreated = json.optBoolean(JSON_CTES_JUSTCREATED);
        } catch (JSONException e ) {

        }
    }

    /**
     * Unlike jsonDecode, each scalar is read with a strict getter in its own try block. A missing
     * or mistyped key leaves that field at its previous value instead of a default. Only programs
     * and budgets are reset first.
     */
    public void jsonIJCDecode(JSONObject json) {
        for (int i=0; i< mPrograms.length; i++) {
            mPrograms[i].resetAll();
            if (i < getMinimumProgramsToInit()) {
                String prgName = String.format("%s %s", App.getInstance().getString(R.string.programme), String.valueOf((char) (65 + i)));
                mPrograms[i].setName(prgName);
            }
        }
        try {
            JSONArray prgArray = json.getJSONArray(JSON_CTES_WEB_PROGRAMS);

            // A missing programs key throws before the loop, so every program keeps the reset
            // defaults and letter names.
            for (int i=0; i<prgArray.length() && i<mPrograms.length; i++) {
                JSONObject item = prgArray.getJSONObject(i);
                mPrograms[i].jsonIJCDecode(item);
                if (i< getMinimumProgramsToInit()) {
                    String prgName = mPrograms[i].getName();
                    if ( (prgName == null) || prgName.isEmpty() ) {
                        prgName = String.format("%s %s", App.getInstance().getString(R.string.programme), String.valueOf((char) (65 + i)));
                        mPrograms[i].setName(prgName);
                    }
                }

            }
        } catch (JSONException e ) {

        }

        for (int i=0;i<mMonthWB.length;i++) {
            mMonthWB[i] = 100;
        }

        try {
            JSONArray arrayWbDays = json.getJSONArray(JSON_CTES_WEB_MONTHWB);

            for (int i=0;i<arrayWbDays.length() && i< mMonthWB.length;i++) {
                // A non-integer element stops the loop. Earlier months keep their decoded values
                // and later ones stay at 100.
                mMonthWB[i] = arrayWbDays.getInt(i);

            }
        } catch (JSONException e ) {

        }

        try {
            // No fallback is applied here, so an absent key keeps whatever delay this object
            // already held.
            mTempoMasterValve = json.getInt(JSON_CTES_WEB_TMV);
        } catch (JSONException e ) {

        }

        try {
            mCalendarDayOffDay = json.getInt(JSON_CTES_WEB_CALENDARDAYOFFDAY);
        } catch (JSONException e ) {

        }

        try {
            mCalendarDayOffMonth = json.getInt(JSON_CTES_WEB_CALENDARDAYOFFMONTH);
        } catch (JSONException e ) {

        }

        try {
            mProgrammationType = json.getInt(JSON_CTES_WEB_PROGRAMMATIONTYPE);
        } catch (JSONException e ) {

        }


    }

    /**
     * Searches only the leading named programs and returns the first nonzero duration for the
     * station. Example: A gives station 3 a duration of 0 and B gives it 15, so this returns 15.
     */
    public int getEUWateringDurationForStationAtIndex(int valveIndex) {
        for (int i=0; i< numberOfSettedWateringPrograms(); i++) {
            if (mPrograms[i].getDureeStation(valveIndex) != 0) {
                return mPrograms[i].getDureeStation(valveIndex);
            }
        }
        return 0;
    }

    /**
     * Walks the same search, so the example above gives index 1. It also returns 0 when no program
     * uses the station, which matches the result for program A.
     */
    public int getEUProgramIndexForStationAtIndex(int valveIndex) {
        for (int i=0; i< numberOfSettedWateringPrograms(); i++) {
            if (mPrograms[i].getDureeStation(valveIndex) != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Runs over all twelve slots, not just the named ones. An index outside 0..11 zeroes the
     * station in every program.
     */
    public void setEUProgramForStationAtIndex(int valveIndex,int duration,int selectedProgramIndex) {
        for (int i=0; i< mPrograms.length; i++) {
            if (i == selectedProgramIndex) {
                mPrograms[i].setDureeStation(valveIndex,duration);
            } else {
                mPrograms[i].setDureeStation(valveIndex,0);
            }
        }

    }

    /**
     * Counts consecutive programs from index 0 until the first null or unnamed one. Example: names
     * A, B, empty, D give 2, so D is ignored by the EU helpers.
     */
    public int numberOfSettedWateringPrograms() {
        int i;
        for (i=0; i< mPrograms.length; i++) {
            if ( (mPrograms[i] == null) || mPrograms[i].getName().isEmpty() ) {
                break;
            }
        }
        return i;
    }

    public boolean isProgrammingDifferent(IrrigationData data) {
        if (mPrograms.length != data.mPrograms.length) {
            return true;
        }
        for (int i=0; i< mPrograms.length; i++) {
            if (mPrograms[i].isDifferent(data.mPrograms[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers everything isProgramDifferent checks except the programs. Assumes data.mMonthWB is at
     * least as long as this one.
     */
    public boolean areCharacteristicsDifferent(IrrigationData data) {
        for (int i=0;i<mMonthWB.length;i++) {
            if (mMonthWB[i] != data.mMonthWB[i]) {
                return true;
            }
        }
        if (mTempoMasterValve != data.mTempoMasterValve) {
            return true;
        }
        if ((mCalendarDayOffDay != data.mCalendarDayOffDay) || (mCalendarDayOffMonth != data.mCalendarDayOffMonth)) {
            return true;
        }
        if (mProgrammationType != data.mProgrammationType) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new array that shifts the programs after index down by one and puts a fresh
     * IrrigationProgram in the last slot. Example: index 1 of 12 gives new[1] = old[2] through
     * new[10] = old[11], with new[11] new. An index of 12 or more copies the array unchanged; a
     * negative one drops program 0.
     */
    public void deleteProgram(int index) {
        IrrigationProgram[] tamponProgram = new IrrigationProgram[mPrograms.length];
        for (int i=0;i<mPrograms.length;i++){
            if(i<index){
                tamponProgram[i] = mPrograms[i];
            } else {
                if(i + 1 < mPrograms.length) {
                    tamponProgram[i] = mPrograms[i+1];
                } else {
                    tamponProgram[i] = new IrrigationProgram();
                }
            }
        }
        // The array reference is replaced, so anyone holding the old array still sees the order
        // before the deletion.
        mPrograms = tamponProgram;
    }

    /**
     * Sets how many leading slots get default letter names in resetAll and the decoders, while
     * mPrograms holds twelve.
     */
    public static int getMinimumProgramsToInit() {
        return 4;
    };

    /**
     * Returns the same value as getMinimumProgramsToInit, which is less than the twelve slots in
     * mPrograms.
     */
    public static int getMaximumPrograms() {
        return 4;
    }

    public static int getMaximumStartTimes() {
        return 3;
    }

    public static int getMaximumDurationInHours() {
        return 8;
    }
}
