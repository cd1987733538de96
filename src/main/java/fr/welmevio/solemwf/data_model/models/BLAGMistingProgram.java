/*
 * Models one misting program: a cycle mode that decides which days run, a water budget, four
 * start/end windows, and the row, dripper, flow and area figures from which rainfall and
 * consumption are computed. Each window's own state lives in BLAGMistingStartEnd, and most
 * aggregate methods loop over the fixed array of four and delegate to it. isActiveToday switches
 * on the cycle code. For the periodic cycle it uses getSynchroDay, which derives the day offset
 * from periodicStartDate and mPeriodLength. The same state travels in two JSON shapes, a local one
 * and a web one, and as a Parcelable. The Parcel constructor relies on the no-argument constructor
 * having built the four windows first.
 */
package fr.welmevio.solemwf.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLAGMistingProgram implements Parcelable {
    /**
     * Localized spellings of the station prefix that checkTrads looks for at the start of a name;
     * entries are tried in array order and only the first one followed by a space is rewritten.
     */
    private static String[] trads = new String[]{ "Station", "Stanica", "Sekce", "Station", "Station", "\u03a3\u03c4\u03ac\u03c3\u03b7", "K\u00f6r", "Stazione", "Sekcja", "Esta\u00e7\u00e3o", "Zona", "Estaci\u00f3n", "\u0130stasyon"};
    /**
     * Cycle codes stored in mCycle; each value is also the index of its label in mCycleTypes and
     * mCycleTitles, and isDifferent tests the literals 0 and 4, which equal the personalised and
     * periodic codes.
     */
    public static final int EPGMCYCLEPERSONNALISE = 0;

    public static final int EPGMCYCLEJOURSPAIRS = 1;
    public static final int EPGMCYCLEJOURSIMPAIRS = 2;
    public static final int EPGMCYCLEJOURSIMPAIRS31 = 3;
    //periodique
    public static final int EPGMCYCLEPERIODIQUE = 4;

    /**
     * Holds four windows after construction; sortStartEnds, both copy methods, both decoders and
     * the Parcel constructor work on these existing objects in place rather than allocating new
     * ones.
     */
    public BLAGMistingStartEnd[] mStartEnds;
    /**
     * Labels matched by setCycleViaType and returned by getCycleType; the fourth entry differs
     * from the one in mCycleTitles by a space, so the two lists cannot stand in for each other.
     */
    private ArrayList<String> mCycleTypes;
    /**
     * Index i names bit i of mWeekDays, Monday first, so "Lu" is bit 0 and "Di" is bit 6.
     */
    private ArrayList<String> mDayTitles;
    private ArrayList<String> mCycleTitles;
    /**
     * Index into the cycle label lists and one of the EPGMCYCLE codes; the decoders and the Parcel
     * constructor assign it without the bound check that setCycle applies.
     */
    private int mCycle;
    /**
     * Bitmask of active weekdays for the personalised cycle, bit 0 Monday through bit 6 Sunday;
     * 127 means every day.
     */
    private int mWeekDays;
    /**
     * Anchor date for the periodic cycle; while it is empty, getSynchroDay returns 0 without
     * parsing anything.
     */
    private String periodicStartDate;
    /**
     * Length of the periodic cycle in days; 0 makes getSynchroDay return 0 before any modulo by
     * it.
     */
    private int mPeriodLength;
    private String mName;
    /**
     * setWaterBudget keeps this within 0 to 300, but the decoders and the Parcel constructor store
     * whatever value they read.
     */
    private int mWaterBudget;
    private String mId;
    private String updatedAt;
    private String sentAt;

    private float debit;
    private float ecartRang;
    private float ecartPlante;
    private float surfaceParcelle;

    /**
     * Defaults to 3 in the constructor and is left untouched by resetAll; only jsonIJCDecode
     * changes it, and only jsonIJCEncode writes it, nested under programCharacteristics.
     */
    private int programType;

    // Infos générales
    private int mCommunicationJour;
    /**
     * resetAll sets the communication day, month and year fields, and otherwise only their
     * accessors touch them; neither JSON shape nor the Parcel carries them.
     */
    private int mCommunicationMois;
    private int mCommunicationAn;

    /**
     * Keys of the local JSON shape read and written by jsonEncode and jsonDecode.
     */
    private final static String JSON_CTES_CYCLE = "Cycle";
    private final static String JSON_CTES_WEEKDAYS = "WeekDays";
    private final static String JSON_CTES_PERIODIC_START_DATE = "periodicStartDate";
    private final static String JSON_CTES_PERIODLENGTH = "PeriodLength";
    private final static String JSON_CTES_NAME = "ProgramName";
    private final static String JSON_CTES_WB = "WaterBudget";
    private final static String JSON_CTES_ST = "StartTimes";
    private final static String JSON_CTES_DS = "DureeStations";
    private final static String JSON_CTES_TIS = "TimeInterStation";
    private final static String JSON_CTES_STARTENDS = "StartEnds";
    private final static String JSON_CTES_DEBIT = "Debit";
    private final static String JSON_CTES_ECARTRANG = "EcartRang";
    private final static String JSON_CTES_ECARTPLANTE = "EcartPlante";
    private final static String JSON_CTES_SURFACEPARCELLE = "SurfaceParcelle";
    /**
     * Keys of the web JSON shape used by jsonIJCEncode and jsonIJCDecode.
     */
    private final static String JSON_CTES_WEB_CYCLE = "cycle";
    private final static String JSON_CTES_WEB_WEEKDAYS = "weekDays";
    private final static String JSON_CTES_WEB_PERIODIC_START_DATE = "periodicStartDate";
    private final static String JSON_CTES_WEB_PERIODLENGTH = "numberOfDays";
    private final static String JSON_CTES_WEB_NAME = "name";
    private final static String JSON_CTES_WEB_WATERBUDGET = "waterBudget";

    private final static String JSON_CTES_WEB_WINDOWS = "windows";
    private final static String JSON_CTES_WEB_PLUVIOMETRY = "pluviometry";
    private final static String JSON_CTES_WEB_CHARAC = "programCharacteristics";
    private final static String JSON_CTES_WEB_TYPE = "programType";

    /**
     * The id, realyUpdatedAt and sentAt keys are shared by both JSON shapes.
     */
    private final static String JSON_CTES_WEB_ID = "id";
    private final static String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    private final static String JSON_CTES_SENT_AT = "sentAt";

    private final static String JSON_CTES_WEB_ST = "startTimes";
    private final static String JSON_CTES_WEB_DS = "stationsDuration";

    private final static String JSON_CTES_WEB_TIS = "timeBetweenStations";

    private final static String JSON_CTES_WEB_DEBIT = "flowRate";
    private final static String JSON_CTES_WEB_ECARTRANG = "gapBetweenRows";
    private final static String JSON_CTES_WEB_ECARTPLANTE = "gapBetweenDrippers";
    private final static String JSON_CTES_WEB_SURFACEPARCELLE = "areaSize";


    /**
     * Builds the label lists and four fresh windows, then applies the schedule defaults through
     * resetAll; the Parcel constructor chains here so that the windows exist before they are read
     * back.
     */
    public BLAGMistingProgram() {
        mCycleTypes = new ArrayList<>();
        mCycleTypes.add("perso");
        mCycleTypes.add("pairs");
        mCycleTypes.add("impairs");
        mCycleTypes.add("impairs 31");
        mCycleTypes.add("periodique");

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

        // The window count is fixed at four here, and every loop over mStartEnds follows this
        // length.
        mStartEnds = new BLAGMistingStartEnd[4];
        for (int i = 0; i < mStartEnds.length; i++) {
            mStartEnds[i] = new BLAGMistingStartEnd();
        }

        mName = new String();

        programType = 3;
        // id par défaut
        mId = "";

        debit = 0;
        ecartRang = 0;
        ecartPlante = 0;
        surfaceParcelle = 0;

        // resetAll must run after the window array is filled, because it calls doReset on every
        // entry.
        resetAll();
    }

    /**
     * Restores the schedule, pluviometry, name, timestamps and communication date to their
     * defaults; mId, programType and the label lists keep their current values.
     */
    public void resetAll() {
        mCycle = 0;
        // Seven low bits set, giving 127, so a reset program runs every weekday.
        mWeekDays = (1 << 7) - 1;
        periodicStartDate = "";
        mPeriodLength = 2;
        // ajout de valeurs par défaut
        mWaterBudget = 100;
        for (BLAGMistingStartEnd blagMistingStartEnd : mStartEnds) {
            blagMistingStartEnd.doReset();
        }

        debit = 0;
        ecartRang = 0;
        ecartPlante = 0;
        surfaceParcelle = 0;

        // valeur au 01/01/2014 par defaut
        mCommunicationJour = 1;
        mCommunicationMois = 1;
        mCommunicationAn = 14;
        mName = "";
        updatedAt = "";
        sentAt = "";
    }

    public boolean isReset() {
        // Only the cycle, weekdays, water budget and windows decide this; a program whose name,
        // period or pluviometry has changed still counts as reset if those four match the
        // defaults.
        if (mCycle != 0 || mWeekDays != ((1 << 7) - 1) || mWaterBudget != 100) {
            return false;
        }

        for (int i = 0; i < mStartEnds.length; i++) {
            if (!mStartEnds[i].isReset()) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<String> getCycleTypes() {
        return mCycleTypes;
    }

    public ArrayList<String> getCycleTitles() {
        return mCycleTitles;
    }

    public ArrayList<String> getDayTitles() {
        return mDayTitles;
    }

    /**
     * Replacing a label list changes what the stored mCycle index maps to and, for mCycleTitles,
     * the upper bound that setCycle accepts.
     */
    public void setCycleTypes(ArrayList<String> cycleTypes) {
        mCycleTypes = cycleTypes;
    }

    public void setCycleTitles(ArrayList<String> cycleTitles) {
        mCycleTitles = cycleTitles;
    }

    public void setDayTitles(ArrayList<String> dayTitles) {
        mDayTitles = dayTitles;
    }

    /**
     * mCycle must be a valid index into mCycleTypes, or get throws IndexOutOfBoundsException.
     */
    public String getCycleType() {
        return mCycleTypes.get(mCycle);
    }

    public String getCycleName() {
        return mCycleTitles.get(mCycle);
    }

    public int getCycle() {
        return mCycle;
    }

    public void setCycle(int cycle) {
        // With the default five titles, codes 0 to 4 are accepted and 5 or more is silently
        // ignored; only the upper bound is tested.
        if (cycle < mCycleTitles.size()) {
            mCycle = cycle;
        }
    }

    public int getWeekDays() {
        return mWeekDays;
    }

    public void setWeekDays(int weekDays) {
        mWeekDays = weekDays;
    }

    /**
     * Counts the days until the next active day of the periodic cycle, 0 meaning today; both
     * calendars are compared at local midnight, and each DST offset is added so that a clock
     * change between the two dates does not shift the whole-day count.
     */
    public int getSynchroDay() {
        if (!getPeriodicStartDate().isEmpty()) {
            if (getPeriodLength() != 0) {
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                long todayMilli = today.getTimeInMillis();

                Calendar startDate = Calendar.getInstance();
                startDate.setTimeInMillis(WFBLUtils.getDateMillis(getPeriodicStartDate()));
                long startDateMilli = startDate.getTimeInMillis();

                // Two days after the start with a period of 3: elapsed 2, 2 % 3 = 2, (3 - 2) % 3 =
                // 1, so the next run is tomorrow. A start date one day ahead gives elapsed -1,
                // Java's remainder keeps it at -1, and (3 + 1) % 3 = 1.
                long nbDays = (getPeriodLength() - (TimeUnit.MILLISECONDS.toDays(todayMilli - startDateMilli + today.get(Calendar.DST_OFFSET) - startDate.get(Calendar.DST_OFFSET)) % getPeriodLength())) % getPeriodLength();
                return (int)nbDays;
            }
        }

        return 0;
    }

    /**
     * Moves the anchor so that getSynchroDay yields synchroDay. The new anchor is today's midnight
     * plus synchroDay days, so setting 1 puts the start tomorrow, and getSynchroDay then sees
     * elapsed -1 and returns 1. The string is written with WFBLUtils.getTimeRepresentation and
     * read back in getSynchroDay through WFBLUtils.getDateMillis.
     */
    public void setSynchroDay(int synchroDay) {
        if (getSynchroDay() != synchroDay) {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            today.add(Calendar.DAY_OF_MONTH, synchroDay);
            periodicStartDate = WFBLUtils.getTimeRepresentation(today.getTimeInMillis());
        }
    }

    public void setWaterBudget(int waterBudget) {
        // Values outside 0 to 300 inclusive are ignored and leave the previous budget in place.
        if (waterBudget >= 0 && waterBudget <= 300) {
            mWaterBudget = waterBudget;
        }
    }

    public int getWaterBudget() {
        return mWaterBudget;
    }

    public String getPeriodicStartDate() {
        return periodicStartDate;
    }

    public void setPeriodicStartDate(String periodicStartDate) { this.periodicStartDate = periodicStartDate; }

    public int getPeriodLength() {
        return mPeriodLength;
    }

    public void setPeriodLength(int periodLength) {
        mPeriodLength = periodLength;
    }

    /**
     * Rewrites mName in place, so after one call the localized prefix is what the encoders, the
     * Parcel and isDifferent see.
     */
    private void checkTrads() {
        for (String trad : trads) {
            if (mName.startsWith(trad + " ")) {
                // startsWith has already placed the match at the start, so the first occurrence
                // replaced is that prefix.
                mName = mName.replaceFirst(trad, App.getInstance().getString(R.string.station));
                break;
            }
        }
    }

    /**
     * Not a plain getter: it may change mName through checkTrads before returning it.
     */
    public String getName() {
        checkTrads();
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }


    public String getId() { return mId; }

    public void setId(String id) { this.mId = id; }

    /**
     * Reorders the four windows so that set ones come first by ascending start time and fully
     * cleared ones, both times -1, come last; the sorted order is written back into the same
     * array.
     */
    public void sortStartEnds() {
        ArrayList<BLAGMistingStartEnd> listStartEnds = new ArrayList<>();
        for (int i = 0; i < mStartEnds.length; i++) {
            listStartEnds.add(mStartEnds[i]);
        }
        Collections.sort(listStartEnds, new Comparator<Object>() {
            public int compare(Object obj1, Object obj2) {
                int fromTime1[] = new int[1];
                int endTime1[] = new int[1];
                int fromTime2[] = new int[1];
                int endTime2[] = new int[1];

                ((BLAGMistingStartEnd) obj1).getTime(fromTime1, endTime1);
                ((BLAGMistingStartEnd) obj2).getTime(fromTime2, endTime2);

                // resetAll  en dernier et les autres par temps croissant
                if (fromTime1[0] != -1 || endTime1[0] != -1 || fromTime2[0] != -1 || endTime2[0] != -1) {
                    // A cleared first window sorts after anything; a cleared second window, or an
                    // earlier start, sorts the first one ahead; equal starts compare equal even if
                    // their end times differ.
                    if (fromTime1[0] == -1 && endTime1[0] == -1) {
                        return 1;
                    } else if ((fromTime2[0] == -1 && endTime2[0] == -1) || fromTime1[0] < fromTime2[0]) {
                        return -1;
                    } else if (fromTime1[0] == fromTime2[0]) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
                // Both windows cleared, so they compare equal and keep their relative order under
                // Collections.sort.
                return 0;
            }
        });

        for (int i = 0; i < mStartEnds.length; i++) {
            mStartEnds[i] = listStartEnds.get(i);
        }
    }

    /**
     * Exact, case-sensitive match against mCycleTypes; an unknown type leaves mCycle unchanged.
     */
    public void setCycleViaType(String type) {
        for (int i = 0; i < mCycleTypes.size(); i++) {
            if (type.equals(mCycleTypes.get(i))) {
                mCycle = i;
                break;
            }
        }
    }

    /**
     * Only sets a bit, never clears one, so callers that want an exact set must clear mWeekDays
     * first. The match ignores case: "ve" matches index 4 and ORs in mask 16. An unknown title
     * changes nothing.
     */
    public void setWeekdayViaTitle(String title) {
        int mask = 1;
        for (int i = 0; i < mDayTitles.size(); i++) {
            if (title.equalsIgnoreCase(mDayTitles.get(i))) {
                mWeekDays |= mask;
                break;
            }
            mask <<= 1;
        }
    }

    public int getCommunicationJour() {
        return mCommunicationJour;
    }

    public void setCommunicationJour(int communicationJour) {
        mCommunicationJour = communicationJour;
    }

    public int getCommunicationMois() {
        return mCommunicationMois;
    }

    public void setCommunicationMois(int communicationMois) {
        mCommunicationMois = communicationMois;
    }

    public int getCommunicationAn() {
        return mCommunicationAn;
    }

    public void setCommunicationAn(int communicationAn) {
        mCommunicationAn = communicationAn;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentAt) { this.sentAt = sentAt; }

    public float getDebit() {
        return debit;
    }

    public void setDebit(float debit) {
        this.debit = debit;
    }

    public float getEcartRang() {
        return ecartRang;
    }

    public void setEcartRang(float ecartRang) {
        this.ecartRang = ecartRang;
    }

    public float getEcartPlante() {
        return ecartPlante;
    }

    public void setEcartPlante(float ecartPlante) {
        this.ecartPlante = ecartPlante;
    }

    public float getSurfaceParcelle() {
        return surfaceParcelle;
    }

    public void setSurfaceParcelle(float surfaceParcelle) {
        this.surfaceParcelle = surfaceParcelle;
    }

    public int getProgramType() { return programType; }

    /**
     * Copies the schedule and name into program. The pluviometry figures, timestamps, id and
     * programType are not copied. The windows are copied index by index, up to the shorter of the
     * two arrays.
     */
    public void copyProgrammingFieldsToProgram(BLAGMistingProgram program) {
        program.mCycle = mCycle;
        program.mWeekDays = mWeekDays;
        program.periodicStartDate = periodicStartDate;
        program.mPeriodLength = mPeriodLength;
        program.mName = mName;
        program.mWaterBudget = mWaterBudget;

        for (int i = 0; i < program.mStartEnds.length; i++) {
            if (i < mStartEnds.length) {
                mStartEnds[i].copyFieldsToStartEnd(program.mStartEnds[i]);
            } else {
                break;
            }
        }
    }

    /**
     * Same as copyProgrammingFieldsToProgram plus the four pluviometry figures and both
     * timestamps; mId, programType and the communication date stay as they are in the target.
     */
    public void copyFieldsToProgram(BLAGMistingProgram program) {
        program.mCycle = mCycle;
        program.mWeekDays = mWeekDays;
        program.periodicStartDate = periodicStartDate;
        program.mPeriodLength = mPeriodLength;
        program.mName = mName;
        program.mWaterBudget = mWaterBudget;

        for (int i = 0; i < program.mStartEnds.length; i++) {
            if (i < mStartEnds.length) {
                mStartEnds[i].copyFieldsToStartEnd(program.mStartEnds[i]);
            } else {
                break;
            }
        }

        program.setDebit(getDebit());
        program.setEcartRang(getEcartRang());
        program.setEcartPlante(getEcartPlante());
        program.setSurfaceParcelle(getSurfaceParcelle());

        program.updatedAt = updatedAt;
        program.sentAt = sentAt;
    }

    /**
     * Compares the cycle and water budget first. The weekdays count only in the personalised
     * cycle, and the period length and start date only in the periodic cycle. The windows are
     * compared pairwise and then the names. The other program's name goes through getName, which
     * may localize its prefix, while this program's mName is compared as stored. Pluviometry, id
     * and timestamps are ignored.
     */
    public boolean isDifferent(BLAGMistingProgram program) {
        if (program.mCycle == mCycle &&
                program.mWaterBudget == mWaterBudget) {
            if (mCycle == 0) {
                // C'est le premier mode, les jours ont donc de l'importance
                if (program.mWeekDays != mWeekDays) {
                    return true;
                }
            } else if (mCycle == 4) {
                // périodique
                if (program.mPeriodLength != mPeriodLength || !program.periodicStartDate.equals(periodicStartDate)) {
                    return true;
                }
            }

            for (int i = 0; i < mStartEnds.length && i < program.mStartEnds.length; i++) {
                // Un start end au moins ne va plus
                if (program.mStartEnds[i].isDifferent(mStartEnds[i])) {
                    return true;
                }
            }
            // Le nom a changé
            if (!program.getName().equals(mName)) {
                return true;
            }
        } else {
            // Le cycle ou le waterbudget est déjà différent
            return true;
        }
        return false;
    }

    /**
     * Exact float comparison of the four figures, so any difference in a stored value counts.
     */
    public boolean isPluvioetryDifferent(BLAGMistingProgram program) {
        return program.getDebit() != getDebit() ||
                program.getEcartRang() != getEcartRang() ||
                program.getEcartPlante() != getEcartPlante() ||
                program.getSurfaceParcelle() != getSurfaceParcelle();
    }

    /**
     * Surface area is not needed for the rainfall figure, only for consumption through isConsoSet.
     */
    public boolean isPluvioSet() { return getDebit() != 0 && getEcartRang() != 0 && getEcartPlante() != 0; }

    public boolean isConsoSet() { return isPluvioSet() && getSurfaceParcelle() != 0; }

    public float calculatePluvio() {
        // Tous les champs sont renseignés par l'utilisateur
        if (getDebit() != 0 && getEcartRang() != 0 && getEcartPlante() != 0) {
            // The two spacings are divided by 100 before multiplying: debit 2, ecartRang 100 and
            // ecartPlante 50 give 2 / (1 × 0.5) = 4.
            return getDebit() / ((getEcartRang() / 100f) * (getEcartPlante() / 100f));
        } else {
            return 0;
        }
    }

    public float calculateConso() {
        // Rainfall times area times total watering time divided by 3600: pluvio 4, surface 10 and
        // 1800 give 4 × 10 × 0.5 = 20. A zero from calculatePluvio makes the result 0.
        return calculatePluvio() * getSurfaceParcelle() * (getTotalWateringTime() / 3600f);
    }

    /**
     * Sums the per-window counts over all four windows, including cleared ones, which contribute
     * whatever their own getClapNumber returns.
     */
    public int getClapNumber() {
        int clapNumber = 0;
        for (BLAGMistingStartEnd mStartEnd : mStartEnds) {
            clapNumber += mStartEnd.getClapNumber();
        }
        return clapNumber;
    }

    public int getTotalWateringTime() {
        int totalTime = 0;
        for (BLAGMistingStartEnd mStartEnd : mStartEnds) {
            totalTime += mStartEnd.getTotalWateringTime();
        }
        return totalTime;
    }

    /**
     * Returns the index of the first set window, other than the one at win, that overlaps win1
     * once durations are scaled by userWaterBudget, or -1 when none does. win1 is passed
     * separately, so an edited window can be checked before it is stored at index win. Per the
     * existing comments, a duration above 1440 means the window lasts more than a day, and
     * isOnTwoDays means it runs past midnight.
     */
    public int getCrossingWindow(int win, BLAGMistingStartEnd win1, int userWaterBudget) {
        for (int i = 0; i < mStartEnds.length; i++) {
            if (i == win) {
                continue;
            }
            BLAGMistingStartEnd win2 = mStartEnds[i];
            if (!win2.isReset()) {
                boolean crossing = false;

                if(win1.getDurationWithWaterBudget(userWaterBudget) > 1440
                        || win2.getDurationWithWaterBudget(userWaterBudget) > 1440
                        ||win1.isOnTwoDays(userWaterBudget) && win2.isOnTwoDays(userWaterBudget)) {
                    // Une fenêtre dure plus d'un jour ou les 2 fenêtres se déroulent après minuit
                    crossing = true;
                } else if (win1.isOnTwoDays(userWaterBudget)){
                    // Seule win1 déborde sur le lendemain
                    if (win1.getFromTime() < win2.getEndTimeWithWaterBudget(userWaterBudget) || win1.getEndTimeWithWaterBudget(userWaterBudget) > win2.getFromTime()) {
                        crossing = true;
                    }
                } else if (win2.isOnTwoDays(userWaterBudget)) {
                    // Mirror of the previous branch with the roles swapped: only win2 runs past
                    // midnight, so any start of win2 before win1's end, or end after win1's start,
                    // counts as crossing.
                    if (win2.getFromTime() < win1.getEndTimeWithWaterBudget(userWaterBudget) || win2.getEndTimeWithWaterBudget(userWaterBudget) > win1.getFromTime()) {
                        crossing = true;
                    }
                } else {
                    // Both windows stay within one day. The three tests cover win1 starting inside
                    // win2, win1 ending inside win2, and win1 enclosing win2. Example: win1 from
                    // 60 to 120 and win2 from 100 to 200 cross by the second test, since 120 > 100
                    // and 120 <= 200.
                    if ((win1.getFromTime() >= win2.getFromTime() && win1.getFromTime() < win2.getEndTimeWithWaterBudget(userWaterBudget)) ||
                            (win1.getEndTimeWithWaterBudget(userWaterBudget) > win2.getFromTime() && win1.getEndTimeWithWaterBudget(userWaterBudget) <= win2.getEndTimeWithWaterBudget(userWaterBudget)) ||
                            (win1.getFromTime() < win2.getFromTime() && win1.getEndTimeWithWaterBudget(userWaterBudget) > win2.getEndTimeWithWaterBudget(userWaterBudget))) {
                        crossing = true;
                    }
                }

                // Only the first crossing index is reported; later windows are not examined.
                if (crossing) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Writes the local shape, including id and both timestamps but not programType. A
     * JSONException is swallowed, so the caller may get an object holding only the keys written
     * before the failure.
     */
    public JSONObject jsonEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_CTES_CYCLE, mCycle);
            jsonObject.put(JSON_CTES_WEEKDAYS, mWeekDays);
            jsonObject.put(JSON_CTES_PERIODIC_START_DATE, periodicStartDate);
            jsonObject.put(JSON_CTES_PERIODLENGTH, mPeriodLength);
            jsonObject.put(JSON_CTES_NAME, mName);
            jsonObject.put(JSON_CTES_WB, mWaterBudget);
            JSONArray jsonStartEnds = new JSONArray();
            for (int i = 0; i < mStartEnds.length; i++) {
                jsonStartEnds.put(mStartEnds[i].jsonEncode());
            }
            jsonObject.put(JSON_CTES_STARTENDS, jsonStartEnds);
            jsonObject.put(JSON_CTES_DEBIT, getDebit());
            jsonObject.put(JSON_CTES_ECARTRANG, getEcartRang());
            jsonObject.put(JSON_CTES_ECARTPLANTE, getEcartPlante());
            jsonObject.put(JSON_CTES_SURFACEPARCELLE, getSurfaceParcelle());
            jsonObject.put(JSON_CTES_WEB_ID, mId);
            jsonObject.put(JSON_CTES_UPDATED_AT, updatedAt);
            jsonObject.put(JSON_CTES_SENT_AT,sentAt);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * The web pluviometry figures are sent separately from jsonIJCEncode, wrapped under a
     * pluviometry key. jsonIJCDecode expects the same nesting when reading them back.
     */
    public JSONObject jsonIJCEncodePluviometry(){
        JSONObject jsonIJCPluviometry = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_CTES_WEB_DEBIT, getDebit());
            jsonObject.put(JSON_CTES_WEB_ECARTRANG, getEcartRang());
            jsonObject.put(JSON_CTES_WEB_ECARTPLANTE, getEcartPlante());
            jsonObject.put(JSON_CTES_WEB_SURFACEPARCELLE, getSurfaceParcelle());
            jsonIJCPluviometry.put(JSON_CTES_WEB_PLUVIOMETRY, jsonObject);
        } catch (JSONException e) {
        }

        return jsonIJCPluviometry;
    }

    /**
     * Writes the web shape: schedule, windows under windows, and programType nested under
     * programCharacteristics. Pluviometry and timestamps are left out.
     */
    public JSONObject jsonIJCEncode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_CTES_WEB_NAME, mName);
            jsonObject.put(JSON_CTES_WEB_CYCLE, mCycle);
            jsonObject.put(JSON_CTES_WEB_WEEKDAYS, mWeekDays);
            jsonObject.put(JSON_CTES_WEB_PERIODIC_START_DATE, periodicStartDate);
            jsonObject.put(JSON_CTES_WEB_PERIODLENGTH, mPeriodLength);
            jsonObject.put(JSON_CTES_WEB_WATERBUDGET, mWaterBudget);

            JSONArray jsonStartEnds = new JSONArray();
            for (int i = 0; i < mStartEnds.length; i++) {
                jsonStartEnds.put(mStartEnds[i].jsonIJCEncode());
            }
            jsonObject.put(JSON_CTES_WEB_WINDOWS, jsonStartEnds);

            JSONObject jsonCharacteristics = new JSONObject();
            jsonCharacteristics.put(JSON_CTES_WEB_TYPE, programType);
            jsonObject.put(JSON_CTES_WEB_CHARAC, jsonCharacteristics);

            // An empty id means the program has none yet, so the key is omitted rather than sent
            // as an empty string.
            if (!mId.isEmpty()) {
                jsonObject.put(JSON_CTES_WEB_ID, mId);
            }

        } catch (JSONException e) { }

        return jsonObject;
    }

    /**
     * Each field has its own try block, so a missing or mistyped key leaves that field at its
     * current value instead of aborting the rest of the decode.
     */
    public void jsonIJCDecode(JSONObject jsonObject) {
        try {
            mCycle = jsonObject.getInt(JSON_CTES_WEB_CYCLE);
        } catch (JSONException e) {}

        try {
            mWeekDays = jsonObject.getInt(JSON_CTES_WEB_WEEKDAYS);
        } catch (JSONException e) {}

        try {
            mWaterBudget = jsonObject.getInt(JSON_CTES_WEB_WATERBUDGET);
        } catch (JSONException e) {}

        try {
            periodicStartDate = jsonObject.getString(JSON_CTES_WEB_PERIODIC_START_DATE);
        } catch (JSONException e) {}

        try {
            mPeriodLength = jsonObject.getInt(JSON_CTES_WEB_PERIODLENGTH);
        } catch (JSONException e) {}

        try {
            mName = jsonObject.getString(JSON_CTES_WEB_NAME);
        } catch (JSONException e) {}

        try {
            JSONArray jsonStartEnds = jsonObject.getJSONArray(JSON_CTES_WEB_WINDOWS);
            // If the array holds fewer than four entries, get throws at the first missing index;
            // the earlier windows keep their new values and the rest keep their old ones.
            for (int i = 0; i < mStartEnds.length; i++) {
                mStartEnds[i].jsonIJCDecode((JSONObject) jsonStartEnds.get(i));
            }
        } catch (JSONException e) {}

        try {
            // The four figures share one try block, so a missing figure stops the block there and
            // the figures before it stay updated.
            JSONObject jsonPluviometry = jsonObject.getJSONObject(JSON_CTES_WEB_PLUVIOMETRY);
            setDebit((float) jsonPluviometry.getDouble(JSON_CTES_WEB_DEBIT));
            setEcartRang((float) jsonPluviometry.getDouble(JSON_CTES_WEB_ECARTRANG));
            setEcartPlante((float) jsonPluviometry.getDouble(JSON_CTES_WEB_ECARTPLANTE));
            setSurfaceParcelle((float) jsonPluviometry.getDouble(JSON_CTES_WEB_SURFACEPARCELLE));
        } catch (JSONException e) {}

        try {
            JSONObject jsonCharacteristics = jsonObject.getJSONObject(JSON_CTES_WEB_CHARAC);
            programType= jsonCharacteristics.getInt(JSON_CTES_WEB_TYPE);
        } catch (JSONException e) {}

        try {
            mId = jsonObject.getString(JSON_CTES_WEB_ID);
        } catch (JSONException e) {}
        try {
            updatedAt = jsonObject.getString(JSON_CTES_UPDATED_AT);
        } catch (JSONException e) {}
        try {
            sentAt = jsonObject.getString(JSON_CTES_SENT_AT);
        } catch (JSONException e) {}

    }

    /**
     * Reads the local shape written by jsonEncode, one try block per field so that absent keys
     * keep their current values; programType is not part of this shape.
     */
    public void jsonDecode(JSONObject jsonObject) {
        try {
            mCycle = jsonObject.getInt(JSON_CTES_CYCLE);
        } catch (JSONException e) {
        }

        try {
            mWeekDays = jsonObject.getInt(JSON_CTES_WEEKDAYS);
        } catch (JSONException e) {
        }

        try {
            periodicStartDate = jsonObject.getString(JSON_CTES_PERIODIC_START_DATE);
        } catch (JSONException e) {
        }

        try {
            mPeriodLength = jsonObject.getInt(JSON_CTES_PERIODLENGTH);
        } catch (JSONException e) {
        }

        try {
            mName = jsonObject.getString(JSON_CTES_NAME);
        } catch (JSONException e) {
        }

        try {
            mWaterBudget = jsonObject.getInt(JSON_CTES_WB);
        } catch (JSONException e) {
        }

        try {
            JSONArray jsonStartEnds = jsonObject.getJSONArray(JSON_CTES_STARTENDS);
            // Decodes into the existing window objects; a short array leaves the remaining windows
            // unchanged, as in jsonIJCDecode.
            for (int i = 0; i < mStartEnds.length; i++) {
                mStartEnds[i].jsonDecode((JSONObject) jsonStartEnds.get(i));
            }
        } catch (JSONException e) {
        }

        try {
            setDebit((float) jsonObject.getDouble(JSON_CTES_DEBIT));
        } catch (JSONException e) {
        }

        try {
            setEcartRang((float) jsonObject.getDouble(JSON_CTES_ECARTRANG));
        } catch (JSONException e) {
        }

        try {
            setEcartPlante((float) jsonObject.getDouble(JSON_CTES_ECARTPLANTE));
        } catch (JSONException e) {
        }

        try {
            setSurfaceParcelle((float) jsonObject.getDouble(JSON_CTES_SURFACEPARCELLE));
        } catch (JSONException e) {
        }

        try {
            mId = jsonObject.getString(JSON_CTES_WEB_ID);
        } catch (JSONException e) {
        }

        try {
            updatedAt = jsonObject.getString(JSON_CTES_UPDATED_AT);
        } catch (JSONException e) {
        }

        try {
            sentAt = jsonObject.getString(JSON_CTES_SENT_AT);
        } catch (JSONException e) {
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. mId, programType
        // and the communication date are not written, so the constructor defaults come back in
        // their place.
        dest.writeInt(mCycle);
        dest.writeInt(mWeekDays);
        dest.writeString(periodicStartDate);
        dest.writeInt(mPeriodLength);
        dest.writeString(mName);
        dest.writeInt(mWaterBudget);
        dest.writeTypedList(Arrays.asList(mStartEnds));
        dest.writeFloat(debit);
        dest.writeFloat(ecartRang);
        dest.writeFloat(ecartPlante);
        dest.writeFloat(surfaceParcelle);
        dest.writeString(updatedAt);
        dest.writeString(sentAt);
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the private constructor,
     * which reads fields in writeToParcel's order.
     */
    public static final Parcelable.Creator<BLAGMistingProgram> CREATOR = new Parcelable.Creator<BLAGMistingProgram>() {
        public BLAGMistingProgram createFromParcel(Parcel in) {
            return new BLAGMistingProgram(in);
        }

        public BLAGMistingProgram[] newArray(int size) {
            return new BLAGMistingProgram[size];
        }
    };

    private BLAGMistingProgram(Parcel in) {
        // Les start ends doivent exister avant d'être relus depuis le parcel
        this();
        mCycle = in.readInt();
        mWeekDays = in.readInt();
        periodicStartDate = in.readString();
        mPeriodLength = in.readInt();
        mName = in.readString();
        mWaterBudget = in.readInt();
        // Arrays.asList is backed by mStartEnds, so the windows read here land directly in the
        // array built by this().
        in.readTypedList(Arrays.asList(mStartEnds), BLAGMistingStartEnd.CREATOR);
        debit = in.readFloat();
        ecartRang = in.readFloat();
        ecartPlante = in.readFloat();
        surfaceParcelle = in.readFloat();
        updatedAt = in.readString();
        sentAt = in.readString();
    }

    /**
     * Checks the current cycle against the device's local date: weekday bits for the personalised
     * cycle, day-of-month parity for the even and odd cycles, and the synchro day for the periodic
     * cycle. Any other cycle code is inactive.
     */
    public boolean isActiveToday() {
        boolean active = false;

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int dayNb = calendar.get(Calendar.DAY_OF_MONTH);

        switch(getCycle()) {
            case EPGMCYCLEPERSONNALISE:
                // Calendar numbers Sunday as 1 and Monday as 2, so subtracting 2 makes Monday bit
                // 0; Sunday becomes -1 and wraps to 6, giving mask 64.
                int dayIndex = day - 2;
                if (dayIndex < 0) {
                    dayIndex += 7;
                }
                // The highest mask, 64, still fits in a byte, so the cast loses no day bit.
                byte dayPower = (byte) (1 << dayIndex);
                if ((byte) (getWeekDays() & dayPower) == dayPower) {
                    active = true;
                }
                break;
            case EPGMCYCLEJOURSPAIRS:
                if ((dayNb % 2) == 0) {
                    active = true;
                }
                break;
            case EPGMCYCLEJOURSIMPAIRS:
            case EPGMCYCLEJOURSIMPAIRS31:
                if ((dayNb % 2) == 1) {
                    // In the odd-31 cycle the 31st is skipped, so a month that ends on the 31st
                    // does not run two odd days in a row into the next month's 1st.
                    if (getCycle() == EPGMCYCLEJOURSIMPAIRS31 && dayNb == 31) {
                        // Le 31 est exclu
                    } else {
                        active = true;
                    }
                }
                break;
            case EPGMCYCLEPERIODIQUE:
                // Active only when today is the synchro day itself; an empty start date or a zero
                // period also yields 0, so those cases count as active every day.
                if (getSynchroDay() == 0) {
                    active = true;
                }
                break;
            default:
                break;
        }

        return active;
    }
}
