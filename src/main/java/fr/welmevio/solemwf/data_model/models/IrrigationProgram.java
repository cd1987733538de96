/*
 * Holds one irrigation program: its watering cycle, the weekdays or period it runs on, up to eight
 * daily start times, twelve station durations, a water budget and its name and sync stamps. The
 * constructor fills the lookup lists and arrays, then resetAll sets the default values. Start
 * times stay sorted, with empty slots (-1) at the end; the edit methods and the web decoder
 * enforce this through orderStartTimes. The program can be turned into JSON and read back in two
 * key sets, local and web, sent across Android components as a Parcelable, compared and copied.
 * getSynchroDay and isActiveToday compute from the current date which days it waters.
 */
package fr.welmevio.solemwf.data_model.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IrrigationProgram implements Parcelable {
    public IrrigationProgram()
    {
        // The order of this list matches the EPGMCYCLE constants, so setCycleViaType and
        // getCycleType can turn a type string into a cycle index and back.
        mCycleTypes = new ArrayList<>();
        mCycleTypes.add("perso");
        mCycleTypes.add("pairs");
        mCycleTypes.add("impairs");
        mCycleTypes.add("impairs 31");
        mCycleTypes.add("periodique");

        // The order here sets the weekday bit layout: Monday is bit 0 and Sunday is bit 6, as
        // setWeekdayViaTitle and isActiveToday both expect.
        mDayTitles = new ArrayList<>();
        mDayTitles.add("Lu");
        mDayTitles.add("Ma");
        mDayTitles.add("Me");
        mDayTitles.add("Je");
        mDayTitles.add("Ve");
        mDayTitles.add("Sa");
        mDayTitles.add("Di");

        mCycleTitles = new ArrayList<>();
        mCycleTitles.add("perso");
        mCycleTitles.add("pairs");
        mCycleTitles.add("impairs");
        mCycleTitles.add("impairs31");
        mCycleTitles.add("periodique");

        // The arrays are sized once here and later filled in place; the parcel and JSON decoders
        // and copyFieldsToProgram rely on these fixed lengths of 8 and 12.
        mStartTimes = new int[8];
        mDureeStations = new int[12];
        mName = new String();
        programType = 1;
        this.mId = "";
        this.resetAll();
    }

    /**
     * Sets the defaults: custom cycle, all seven days on (0x7F), 100 % budget, no start times
     * (-1), zero durations. mId is not cleared.
     */
    public void resetAll(){
        this.mCycle = 0;
        this.mWeekDays = 0x7F;
        this.periodicStartDate = "";
        this.mPeriodLength = 2;
        this.mWaterBudget = 100;

        for (int i = 0; i < 8; ++i) this.mStartTimes[i] = -1;
        for (int i = 0; i < 12; ++i) this.mDureeStations[i] = 0;

        this.mCommunicationJour = 1;
        this.mCommunicationMois = 1;
        this.mCommunicationAn = 14;
        this.mName = "";
        this.mTimeInterStation = 0;
        this.updatedAt = "";
        this.sentAt = "";
    }

    /**
     * Checks only the cycle, weekdays, budget, start times and durations; name, period settings
     * and timestamps are ignored, so a renamed but otherwise default program still counts as
     * reset.
     */
    public boolean isReset(){
        if(this.mCycle != 0 || this.mWeekDays != 0x7F || this.mWaterBudget != 100) return false;
        for(int i = 0; i < 8; i++) if(this.mStartTimes[i] != -1) return false;
        for(int i = 0; i < 12; i++) if(this.mDureeStations[i] != 0) return false;

        return true;
    }

    private ArrayList<String> mCycleTypes;
    private ArrayList<String> mCycleTitles;
    private ArrayList<String> mDayTitles;
    public static final int EPGMCYCLEPERSONNALISE = 0;
    public static final int EPGMCYCLEJOURSPAIRS = 1;
    public static final int EPGMCYCLEJOURSIMPAIRS = 2;
    public static final int EPGMCYCLEJOURSIMPAIRS31 = 3;
    public static final int EPGMCYCLEPERIODIQUE = 4;

    public ArrayList<String> getCycleTypes(){return mCycleTypes;}
    public ArrayList<String> getCycleTitles(){return mCycleTitles;}
    public ArrayList<String> getDayTitles(){return mDayTitles;}

    public void setCycleTypes(ArrayList<String> l){mCycleTypes = l;}
    public void setCycleTitles(ArrayList<String> l){mCycleTitles = l;}
    public void setDayTitles(ArrayList<String> l){mDayTitles = l;}


    /**
     * Indexes the list by mCycle, so setCycle keeps mCycle below the list size.
     */
    public String getCycleType(){
      return mCycleTypes.get(mCycle);
    }
    public String getCycleName(){return mCycleTitles.get(mCycle);}
    /**
     * Builds a " - "-joined list of the active weekday names, starting from the locale's first day
     * of the week.
     */
    public String getDaysStringRepresentation(Context context){
        Calendar calendar = Calendar.getInstance();
        String ret = "";


        for(int i=0; i < 7; i++){
            // Maps loop position i to the Monday-based bit index; with Sunday as first day (1),
            // i=0 gives -1, corrected to 6, the Sunday bit.
            int decal = (calendar.getFirstDayOfWeek()-2+i) % 7;

            if ( decal < 0) {decal += 7;}

            if( (mWeekDays >> decal & 0x1 ) != 0) {
                if(! ret.isEmpty()) ret += " - ";

                calendar.set(Calendar.DAY_OF_WEEK, (calendar.getFirstDayOfWeek()+i)%7);
                DateFormat daf = new DateFormat();
                // Pattern "c" gives the day name; dots are removed and the first letter made upper
                // case.
                String tmp = daf.format("c",calendar.getTime()).toString().replace(".","");
                if(tmp.length()>1) tmp = tmp.substring(0,1).toUpperCase() + tmp.substring(1);
                ret += tmp;
            }
        }
        return ret;}

    public int getCycle() {
        return this.mCycle;
    }

    public void setCycle(int newValue) {
        // Values of 5 or more are ignored, so the cycle never indexes past the title list.
        if (newValue < this.mCycleTitles.size())
            this.mCycle = newValue;
    }

    public int getWeekDays() {
        return this.mWeekDays;
    }

    public void setWeekDays(int newValue) {
        this.mWeekDays = newValue;
    }

    /**
     * Returns how many days remain until the next periodic watering day; 0 means today. A program
     * with no start date or a zero period gives 0.
     */
    public int getSynchroDay(){
        if(!this.getPeriodicStartDate().isEmpty() && this.getPeriodLength() != 0){
            Calendar calNow = Calendar.getInstance();
            calNow.set(Calendar.HOUR_OF_DAY, 0);
            calNow.set(Calendar.MINUTE, 0);
            calNow.set(Calendar.SECOND, 0);
            calNow.set(Calendar.MILLISECOND, 0);

            Calendar calStartDate = Calendar.getInstance();
            calStartDate.setTimeInMillis(WFBLUtils.getDateMillis(this.getPeriodicStartDate()));
            // Adding the DST offset difference cancels a one-hour shift when a daylight-saving
            // change lies between the two midnights, so toDays does not drop a day.
            long wpDays = TimeUnit.MILLISECONDS.toDays(
                    calNow.getTimeInMillis()-calStartDate.getTimeInMillis()
                    + calNow.get(Calendar.DST_OFFSET) - calStartDate.get(Calendar.DST_OFFSET)
            );

            // Example: period 3, start 4 days ago: wpDays=4, 4%3=1, (3-1)%3=2 days to go. Start
            // today: (3-0)%3=0. The outer modulo maps the exact-multiple case back to 0.
            return (int) ((this.getPeriodLength() - wpDays % this.getPeriodLength()) % this.getPeriodLength());
        }
        return 0;
    }

    /**
     * Moves the start date to midnight today plus newValue days; a start date in the future still
     * works with getSynchroDay: newValue=2, period 3 gives wpDays=-2, Java's -2%3=-2, (3+2)%3=2.
     */
    public void setSynchroDay(int newValue){
        if(getSynchroDay() == newValue) return;
        Calendar calRequested = Calendar.getInstance();
        calRequested.set(Calendar.HOUR_OF_DAY, 0);
        calRequested.set(Calendar.MINUTE, 0);
        calRequested.set(Calendar.SECOND, 0);
        calRequested.set(Calendar.MILLISECOND, 0);

        calRequested.add(Calendar.DAY_OF_MONTH, newValue);

        periodicStartDate =  WFBLUtils.getTimeRepresentation(calRequested.getTimeInMillis());
    }

    public String getPeriodicStartDate(){
        return this.periodicStartDate;
    }

    public void setPeriodicStartDate(String newValue){
        this.periodicStartDate = newValue;
    }

    public int getPeriodLength(){
        return this.mPeriodLength;
    }
    public void setPeriodLength(int newValue) {
        this.mPeriodLength = newValue;
    }

    /**
     * Counts the filled slots from the front and stops at the first -1; this relies on empty slots
     * always being kept at the end.
     */
    public int getNbStartTimes(){

        int nbStartTimes = 0;

        while (nbStartTimes < this.mStartTimes.length && this.mStartTimes[nbStartTimes] != -1)
            ++nbStartTimes;

        return nbStartTimes;
    }

    /**
     * If the stored name begins with one of the trads words plus a space, that word is replaced
     * with the app's localized string; e.g. "Programme 2" skips "Program" (no space follows) and
     * matches "Programme". The field itself is rewritten.
     */
    private void checkTrads(){
        for(String tag : trads){
            if(this.mName.startsWith(tag + " ")){
                this.mName = this.mName.replaceFirst(tag, App.getInstance().getString(R.string.programme));
                return;
            }
        }
    }

    /**
     * Not a pure getter: it may rewrite mName through checkTrads before returning it.
     */
    public String getName() {

        this.checkTrads();
        return this.mName;
    }

    public void setName(String newValue){
        this.mName = newValue;
    }

    public String getId(){
        return this.mId;
    }
    public void setId(String newValue){
        this.mId = newValue;
    }

    // get/set StartTimes & DureesStations ------------------------------------------------------------------------------------
    // Start times sont des int * 60 + minuted
    public int[] getStartTimes(){
        return this.mStartTimes;
    }
    public int[] getDureeStations(){
        return this.mDureeStations;
    }

    public int getDureeStation(int index){
        return this.mDureeStations[index];
    }

    public void setStartTimes(int[] newValue) {
        this.mStartTimes = newValue;
    }
    /**
     * No bounds check: an index outside 0..11 throws ArrayIndexOutOfBoundsException.
     */
    public void setDureeStation(int di,int dv){this.mDureeStations[di] = dv;}
    public void setDureeStations(int[] newValue) {
        this.mDureeStations = newValue;
    }

    /**
     * Index 8 and up, and values of 1440 minutes or more, are ignored. -1 deletes the slot: later
     * entries shift down one place and the last slot is cleared. Any other value is stored and the
     * array is sorted again.
     */
    public void setStartTimeAtIndex(int index, int newValue) {
        if(index < 8 && newValue < 1440){
            if(newValue == -1){
                while(index < 7){
                    mStartTimes[index] = mStartTimes[index+1];
                    index++;
                }
                mStartTimes[7] = -1;
            }else{
                this.mStartTimes[index] = newValue;
                orderStartTimes();
            }
        }
    }

    /**
     * Arrays.sort puts the -1 slots first; the bubble pass that follows counts -1 as 0xFFFF, above
     * the largest valid time 1439, so empty slots move to the end while times stay in ascending
     * order.
     */
    private void orderStartTimes(){

        Arrays.sort(this.mStartTimes);
        for(int i=7; i > 0; i--){
            for(int j = 0; j < i; j++){
                int valA = this.mStartTimes[j] == -1 ? 0xFFFF :this.mStartTimes[j];
                int valB = this.mStartTimes[j+1] == -1 ? 0xFFFF : this.mStartTimes[j+1];

                if(valA > valB){
                    this.mStartTimes[j] = valB  == 0xFFFF ? -1 : valB;
                    this.mStartTimes[j+1] = valA  == 0xFFFF ? -1 : valA;
                }else if(valA == valB && valA != 0xFFFF){
                    this.mStartTimes[j] = valB;
                    this.mStartTimes[j+1] = -1;
                }
            }
        }
    }

    public int getStartTimeAtIndex(int index) {
        // Any index past the last slot reads as an empty slot (-1) and does not throw.
        return index < 8 ? this.mStartTimes[index] : -1;
    }

    /**
     * Accepts only 0..300; other values leave the budget as it was. getTotalWateringTime treats it
     * as a percentage.
     */
    public void setWaterBudget(int newValue) {
        if(newValue >= 0 && newValue <= 300)
            this.mWaterBudget = newValue;
    }

    public int getWaterBudget() {
        return this.mWaterBudget;
    }

    /**
     * Exact, case-sensitive match against mCycleTypes; an unknown type leaves mCycle unchanged.
     */
    public void setCycleViaType(String type){
        for(int i =0; i < mCycleTypes.size(); i++){
            if(type.equals(mCycleTypes.get(i))) {
                mCycle = i;
                return;
            }
        }
    }

    /**
     * Only sets the matching bit and never clears any; on a default program (0x7F) this has no
     * visible effect. Matching is case-insensitive and unknown titles are ignored.
     */
    public void setWeekdayViaTitle(String title){

        int decal = 0;
        for(int i=0; i < mDayTitles.size(); i++){
            if(title.equalsIgnoreCase(mDayTitles.get(i))){
                mWeekDays |= (1 << decal);
                return;
            }
            decal++;
        }
    }

    public int getCommunicationJour() {
        return this.mCommunicationJour;
    }
    public void setCommunicationJour(int newValue) {
        this.mCommunicationJour = newValue;
    }

    public int getCommunicationMois() {
        return this.mCommunicationMois;
    }
    public void setCommunicationMois(int newValue) {
        this.mCommunicationMois = newValue;
    }

    public int getCommunicationAn() {
        return this.mCommunicationAn;
    }
    public void setCommunicationAn(int newValue) {
        this.mCommunicationAn = newValue;
    }

    public int getTimeInterStation() {
        return this.mTimeInterStation;
    }
    public void setTimeInterStation(int newValue) {
        this.mTimeInterStation = newValue;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }
    public void setUpdatedAt(String newValue) {
        this.updatedAt = newValue;
    }

    public String getSentAt() {
        return this.sentAt;
    }

    public void setSentAt(String newValue) {
        this.sentAt = newValue;
    }

    public int getProgramType(){
        return this.programType;
    }
    // Program principal
    private int mCycle;            // Cycle type [0 perso, 1 pair, 2 impair, 3 impair-31, 4 periodique]
    private int  mWeekDays;          // WeekDays si CycleType == 0;
    private String periodicStartDate;
    /**
     * Length of the periodic cycle in days, used as the modulus in getSynchroDay.
     */
    private int mPeriodLength;
    private int  mWaterBudget;
    private int[] mStartTimes ;             // StartTime [0..23]  * 60 + [0..59]
    /**
     * Watering duration for each of the twelve stations, scaled by mWaterBudget in
     * getTotalWateringTime.
     */
    private int[] mDureeStations;
    private int mCommunicationJour;
    private int mCommunicationMois;
    private int mCommunicationAn;
    private String mName;
    private int mTimeInterStation;
    private String mId;
    private String updatedAt;
    private String sentAt;
    private int programType;
    /**
     * Localized prefixes that checkTrads recognizes in a program name; each is tried in order.
     */
    private static String[] trads = new String[]{
      "Program","Program","Program","Programme","Programm","Πρόγραμμα","Program","Programma","Program","Programa","Program","Programa","Program"
    };

    /**
     * Keys for the local JSON format read and written by jsonEncode and jsonDecode.
     */
    private static final String JSON_CTES_CYCLE = "Cycle";
    private static final String JSON_CTES_WEEKDAYS = "WeekDays";
    private static final String JSON_CTES_PERIODIC_START_DATE = "periodicStartDate";
    private static final String JSON_CTES_PERIODLENGTH  = "PeriodLength";
    private static final String JSON_CTES_WB = "WaterBudget";
    private static final String JSON_CTES_ST = "StartTimes";
    private static final String JSON_CTES_DS = "DureeStations";
    private static final String JSON_CTES_TIS = "TimeInterStation";
    private static final String JSON_CTES_NAME = "ProgramName";
    private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    private static final String JSON_CTES_SENT_AT = "sentAt";
    /**
     * Keys for the web JSON format used by jsonIJCEncode and jsonIJCDecode; the timestamps there
     * still use the local keys.
     */
    private static final String JSON_CTES_WEB_CHARAC = "programCharacteristics";
    private static final String JSON_CTES_WEB_TYPE = "programType";
    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_CYCLE = "cycle";
    private static final String JSON_CTES_WEB_WEEKDAYS = "weekDays";
    private static final String JSON_CTES_WEB_PERIODIC_START_DATE = "periodicStartDate";
    private static final String JSON_CTES_WEB_PERIODLENGTH  = "numberOfDays";
    private static final String JSON_CTES_WEB_WATERBUDGET = "waterBudget";
    private static final String JSON_CTES_WEB_ST = "startTimes";
    private static final String JSON_CTES_WEB_DS = "stationsDuration";
    private static final String JSON_CTES_WEB_TIS = "timeBetweenStations";


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor exactly. mId,
     * programType and the communication date are not sent, so the receiving side gets their
     * constructor defaults.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mCycle);
        dest.writeInt( (int) this.mWeekDays);
        dest.writeString(this.periodicStartDate);
        dest.writeInt(this.mPeriodLength);
        dest.writeInt( (int) this.mWaterBudget);
        dest.writeString(this.mName);

        dest.writeIntArray(this.mStartTimes);           // StartTimes ...
        dest.writeIntArray(this.mDureeStations);            // Durees Stations

        dest.writeInt( this.mTimeInterStation);
        dest.writeString(this.updatedAt);
        dest.writeString(this.sentAt);
    }


    // Deserialize from parcel
    private IrrigationProgram(Parcel in) {
        // this() allocates the 8- and 12-slot arrays first, because readIntArray fills an existing
        // array and needs its length to match.
        this();
        this.mCycle = in.readInt();
        this.mWeekDays = in.readInt();
        this.periodicStartDate = in.readString();
        this.mPeriodLength = in.readInt();
        this.mWaterBudget = in.readInt();
        this.mName = in.readString();

        in.readIntArray(this.mStartTimes);
        in.readIntArray(this.mDureeStations);
        this.mTimeInterStation = in.readInt();
        this.updatedAt = in.readString();
        this.sentAt = in.readString();
    }

    public static final Creator<IrrigationProgram> CREATOR = new Creator<IrrigationProgram>() {
        @Override
        public IrrigationProgram createFromParcel(Parcel in) {
            return new IrrigationProgram(in);
        }

        @Override
        public IrrigationProgram[] newArray(int size) {
            return new IrrigationProgram[size];
        }
    };

    /**
     * Each duration is scaled by the budget percent, rounded up to 60 if nonzero and below 60,
     * then truncated to a multiple of 60. Example: 150 at 50 % gives 75, then 60; 100 at 50 %
     * gives 50, raised to 60; 0 adds nothing.
     */
    public int getTotalWateringTime(){
        int sum = 0;
        for(int s : mDureeStations){
            int v = s * this.mWaterBudget / 100;
            if(v > 0 && v < 60) v = 60;
            sum += v/60;
        }
        return sum*60;
    }

    public boolean isActiveToday(){
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        switch (getCycle())
        {
            case EPGMCYCLEPERSONNALISE:{
                // DAY_OF_WEEK runs from Sunday=1 to Saturday=7; minus 2 gives Monday bit 0, and
                // Sunday's -1 wraps to bit 6.
                int decal = dayOfWeek - 2;
                if ( decal < 0) decal += 7;
                return (byte)(getWeekDays() >> decal & 0x1) == 1;
            }
            case EPGMCYCLEJOURSPAIRS:
                return dayOfMonth%2 == 0;

            case EPGMCYCLEJOURSIMPAIRS:
                return dayOfMonth%2 == 1;

            case EPGMCYCLEJOURSIMPAIRS31:
                // Odd days only, and the 31st is skipped even though it is odd.
                return dayOfMonth%2 == 1 && dayOfMonth != 31;

            case EPGMCYCLEPERIODIQUE:
                return getSynchroDay() == 0;

        }

        // Reached only when mCycle is outside 0..4.
        return false;
    }

    /**
     * The weekdays are compared only for the custom cycle, and the period settings only for the
     * periodic cycle; mId, the timestamps and programType are not compared. Names are compared
     * through getName, which may rewrite both names first.
     */
    public boolean isDifferent(IrrigationProgram oth){
        if(oth.mCycle != this.mCycle || oth.mWaterBudget != this.mWaterBudget)return true;

        if(this.mCycle == 0 && oth.mWeekDays != this.mWeekDays) return true;

        if(this.mCycle == 4 && (oth.mPeriodLength != this.mPeriodLength ||
                oth.periodicStartDate.equals(this.periodicStartDate) == false)) return true;   // PeriodLength
        for(int i = 0; i < 8; i++) if(oth.mStartTimes[i] != this.mStartTimes[i]) return true;
        for(int i = 0; i < 12; i++) if(oth.mDureeStations[i] != this.mDureeStations[i]) return true;
        if(oth.mTimeInterStation != this.mTimeInterStation) return true;

        return !oth.getName().equals(this.getName());
    }

    /**
     * A JSONException stops the remaining puts, and the partly filled object is returned without
     * an error.
     */
    public JSONObject jsonEncode(){
        JSONObject jsonP = new JSONObject();
        try{
            jsonP.put(JSON_CTES_CYCLE, mCycle);
            jsonP.put(JSON_CTES_WEEKDAYS, mWeekDays);
            jsonP.put(JSON_CTES_PERIODIC_START_DATE, periodicStartDate);
            jsonP.put(JSON_CTES_PERIODLENGTH , mPeriodLength);
            jsonP.put(JSON_CTES_WB, mWaterBudget);
            jsonP.put(JSON_CTES_NAME, mName);
            jsonP.put(JSON_CTES_TIS, mTimeInterStation);

            JSONArray starTimes = new JSONArray();
            for(int i=0; i < 8; i++) starTimes.put(mStartTimes[i]);
            jsonP.put(JSON_CTES_ST, starTimes);

            JSONArray dureeStations = new JSONArray();
            for(int i=0; i < 12; i++) dureeStations.put(mDureeStations[i]);
            jsonP.put(JSON_CTES_DS, dureeStations);
            jsonP.put("id",mId);
            jsonP.put(JSON_CTES_UPDATED_AT,updatedAt);
            jsonP.put(JSON_CTES_SENT_AT,sentAt);

        }catch(JSONException e){
        }

        return jsonP;
    }

    public JSONObject jsonIJCEncode(){
        JSONObject jsonP = new JSONObject();
        try{
            jsonP.put(JSON_CTES_WEB_NAME, mName);
            jsonP.put(JSON_CTES_WEB_WATERBUDGET, mWaterBudget);
            jsonP.put(JSON_CTES_WEB_CYCLE, mCycle);
            jsonP.put(JSON_CTES_WEB_WEEKDAYS, mWeekDays);

            // An empty start date is sent as JSON null rather than as an empty string.
            if(periodicStartDate.isEmpty()){
                jsonP.put(JSON_CTES_WEB_PERIODIC_START_DATE, JSONObject.NULL);
            }else{
                jsonP.put(JSON_CTES_WEB_PERIODIC_START_DATE, periodicStartDate);
            }

            jsonP.put(JSON_CTES_WEB_PERIODLENGTH , mPeriodLength);

            JSONArray starTimes = new JSONArray();
            for(int i=0; i < 8; i++) starTimes.put(mStartTimes[i]);
            jsonP.put(JSON_CTES_WEB_ST, starTimes);

            JSONArray dureeStations = new JSONArray();
            for(int i=0; i < 12; i++) dureeStations.put(mDureeStations[i]);
            jsonP.put(JSON_CTES_WEB_DS, dureeStations);

            JSONObject charact = new JSONObject();
            charact.put(JSON_CTES_WEB_TYPE, programType);
            jsonP.put(JSON_CTES_WEB_CHARAC, charact);

            jsonP.put(JSON_CTES_WEB_TIS, mTimeInterStation);

            // The id is left out for a program that has none, e.g. one never saved on the web
            // side.
            if(! mId.isEmpty()) jsonP.put(JSON_CTES_WEB_ID, mId);
        }catch(JSONException e){
        }
        return jsonP;
    }

    /**
     * Each field is read on its own: a missing or mistyped key keeps the current value, so
     * decoding onto a fresh or reset program fills in defaults.
     */
    public void jsonDecode(JSONObject jo){
        try{
            mCycle = jo.getInt(JSON_CTES_CYCLE);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            mWeekDays = jo.getInt(JSON_CTES_WEEKDAYS);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            periodicStartDate = jo.getString(JSON_CTES_PERIODIC_START_DATE);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            mPeriodLength = jo.getInt(JSON_CTES_PERIODLENGTH);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            mWaterBudget = jo.getInt(JSON_CTES_WB);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            mName = jo.getString(JSON_CTES_NAME);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            mTimeInterStation = jo.getInt(JSON_CTES_TIS);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            // If the array has fewer than 8 entries, getInt throws partway, and the earlier slots
            // are already overwritten; the order is not checked here.
            JSONArray star = jo.getJSONArray(JSON_CTES_ST);
            for(int i=0; i < 8; i++){
                mStartTimes[i] = star.getInt(i);
            }
        }catch (JSONException e){
            //donUpdate
        }
        try{
            JSONArray dure = jo.getJSONArray(JSON_CTES_DS);
            for(int i=0; i < 12; i++){
                mDureeStations[i] = dure.getInt(i);
            }
        }catch (JSONException e){
            //donUpdate
        }
        try{
            mId = jo.getString("id");
        }catch (JSONException e){
            //donUpdate
        }
        try{
            updatedAt = jo.getString(JSON_CTES_UPDATED_AT);
        }catch (JSONException e){
            //donUpdate
        }
        try{
            sentAt = jo.getString(JSON_CTES_SENT_AT);
        }catch (JSONException e){
            //donUpdate
        }
    }

    /**
     * Same field-by-field rule as jsonDecode, with the web key names.
     */
    public void jsonIJCDecode(JSONObject jo){
        try{
            mCycle = jo.getInt(JSON_CTES_WEB_CYCLE);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            mWeekDays = jo.getInt(JSON_CTES_WEB_WEEKDAYS);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            // A JSON null comes back from getString as its string form, which is matched against
            // NULL.toString() and stored as an empty date.
            if(! JSONObject.NULL.toString().equals(jo.getString(JSON_CTES_WEB_PERIODIC_START_DATE))){
                periodicStartDate = jo.getString(JSON_CTES_WEB_PERIODIC_START_DATE);
            }else{
                periodicStartDate =  "";
            }
        }catch (JSONException e){
            // donUpdate
        }
        try{
            mPeriodLength = jo.getInt(JSON_CTES_WEB_PERIODLENGTH);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            mWaterBudget = jo.getInt(JSON_CTES_WEB_WATERBUDGET);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            mName = jo.getString(JSON_CTES_WEB_NAME);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            mTimeInterStation = jo.getInt(JSON_CTES_WEB_TIS);
        }catch (JSONException e){
            // donUpdate
        }
        try{
            JSONArray star = jo.getJSONArray(JSON_CTES_WEB_ST);
            for(int i=0; i < 8; i++){
                mStartTimes[i] = star.getInt(i);
            }
            // Sorting runs only when all 8 entries were read, so a short array leaves the slots
            // partly updated and unsorted.
            orderStartTimes();
        }catch (JSONException e){
            //donUpdate
        }
        try{
            JSONArray dure = jo.getJSONArray(JSON_CTES_WEB_DS);
            for(int i=0; i < 12; i++){
                mDureeStations[i] = dure.getInt(i);
            }
        }catch (JSONException e){
            //donUpdate
        }
        try{
            mId = jo.getString(JSON_CTES_WEB_ID);
        }catch (JSONException e){
            //donUpdate
        }
        try{
            updatedAt = jo.getString(JSON_CTES_UPDATED_AT);
        }catch (JSONException e){
            //donUpdate
        }
        try{
            sentAt = jo.getString(JSON_CTES_SENT_AT);
        }catch (JSONException e){
            //donUpdate
        }
    }

    /**
     * Copies array values one element at a time into destProg's own arrays, so the two programs do
     * not share storage afterwards. mId, programType and the communication date are not copied.
     */
    public void copyFieldsToProgram(IrrigationProgram destProg) {
        // On recopie uniquement les infos decrivant le mode arrosage
        destProg.mCycle = this.mCycle;
        destProg.mWeekDays = this.mWeekDays;
        destProg.periodicStartDate = this.periodicStartDate;
        destProg.mPeriodLength = this.mPeriodLength;                       // Periodicité si mode périodique 
        destProg.mWaterBudget =  this.mWaterBudget;

        destProg.mName = this.mName;

        destProg.mTimeInterStation = this.mTimeInterStation;

        for (int i = 0; i < 8; ++i)
            destProg.mStartTimes[i] = this.mStartTimes[i];

        for (int i = 0; i < 12; ++i)
            destProg.mDureeStations[i] = this.mDureeStations[i];
        destProg.updatedAt = this.updatedAt;
        destProg.sentAt = this.sentAt;

    }

}
