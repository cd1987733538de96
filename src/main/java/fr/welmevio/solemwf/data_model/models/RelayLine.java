/*
 * Models one lighting line of a relay module: a name, a mode, a random flag, eight RelaySlot time
 * windows, a server id and two timestamps. Data enters through the no-argument constructor,
 * jsonDecode (local format), jsonIJCDecode (web server format) or a Parcel, and leaves through the
 * matching encoders. copyFieldsTo and the isDifferent family transfer or compare state between two
 * lines. Most methods index slots 0 to 7 directly, so mSlots must keep exactly eight entries.
 * getName rewrites the stored name on each call, so reading a name can change it.
 */
package fr.welmevio.solemwf.data_model.models;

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

public class RelayLine implements Parcelable {
    // Constantes pour interpretation du programme Json.
    private static final String JSON_CTES_MODE = "mode";
    private static final String JSON_CTES_NAME = "Name";
    private static final String JSON_CTES_SLOTS = "Slots";
    private static final String JSON_CTES_RANDOM = "Random";
    private static final String JSON_CTES_SENT_AT = "sentAt";
    private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";

    // Constantes utilisees pour la conversion des donnees relais vers le format json du
    // serveur WEB
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_ST = "startTimes";
    private static final String JSON_CTES_WEB_DS = "stationsDuration";
    private static final String JSON_CTES_WEB_STC = "startTimesCycles";
    private static final String JSON_CTES_WEB_CHARAC = "programCharacteristics";
    private static final String JSON_CTES_WEB_TYPE = "programType";
    private static final String JSON_CTES_WEB_RANDOM = "isRandom";
    private static final String JSON_CTES_WEB_ID = "id";

    /**
     * Normalizes the stored name through checkTrads before returning it, so the field itself is
     * rewritten.
     */
    public String getName() {
        checkTrads();
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Prefixes that checkTrads recognises as the word for a line in other languages. A name
     * matches only when the prefix is followed by a space, so "Linea 2" does not match "Line".
     */
    private static String[] trads = {"Line","Linija","Linka","Ligne","Verbindung","Γραμμή","Sor","Linea","Linia","Linha","Linie","Línea","Hat"};

    // Remplace le prefixe "Ligne" dans une autre langue par celui de la langue courante
    private void checkTrads()
    {
        for (String mTrad : trads) {
            if (mName.startsWith(mTrad + " ")) {
                mName = mName.replaceFirst(mTrad,App.getInstance().getString(R.string.ligne));
                break;
            }
        }
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    private String mName;
    private String mId;

    public boolean isRandom() {
        return mRandom;
    }

    public void setRandom(boolean random) {
        mRandom = random;
    }

    private boolean mRandom;

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentAt) {
        this.sentAt = sentAt;
    }

    public int getProgramType() {
        return programType;
    }

    private String updatedAt;
    private String sentAt;
    private int programType;

    public LightingMode getMode() {
        return mode;
    }

    public void setMode(LightingMode mode) {
        this.mode = mode;
    }

    private LightingMode mode;
    /**
     * Public and read directly by the other methods of this class. Both constructors fill all
     * eight entries with RelaySlot objects.
     */
    public RelaySlot[] mSlots;

    public enum LightingMode {
        off(0),
        auto(1);

        private int intValue;

        LightingMode(int value) {
            this.intValue = value;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Returns the constant whose intValue equals the argument. Any other value, such as 5 or
         * -1, falls back to off.
         */
        public static LightingMode fromIntValue(int intVal) {
            for (LightingMode l : values()) {
                if (l.intValue == intVal) { return l; }
            }

            return off;
        }
    }

    /**
     * Starts with eight reset slots (start and end at 1440, no days), mode off and programType 2.
     * programType has no setter and is only sent by jsonIJCEncode.
     */
    public RelayLine() {
        mName = "";
        mRandom = false;
        mode = LightingMode.off;
        mSlots = new RelaySlot[8];
        for (int i=0; i< 8; i++){
            mSlots[i] = new RelaySlot();
        }

        mId = "";
        updatedAt = "";
        sentAt = "";
        programType = 2;
    }

    /**
     * Clears the name, mode, random flag and every slot, but leaves mId, updatedAt, sentAt and
     * programType as they were.
     */
    public void doReset() {
        mRandom = false;
        mName = "";
        mode = LightingMode.off;
        for (RelaySlot s : mSlots) {
            s.doReset();
        }
    }

    /**
     * Checks the mode, the random flag and the slots only. The name, id and timestamps are not
     * part of the test, so a named line with empty slots still counts as reset.
     */
    public boolean isReset() {
        if (mode != LightingMode.off) { return false; }
        if (mRandom != false) { return false;}
        for (RelaySlot s : mSlots) {
            if (s.isReset() == false) { return false;}
        }

        return true;
    }

    /**
     * The destination keeps its own name when this name is empty, and always keeps its own mId and
     * programType. Slots go through RelaySlot.copyFieldsTo, so they pass the range checks of
     * setTime and setDays.
     */
    public void copyFieldsTo(RelayLine dest) {
        dest.setMode(mode);
        dest.setRandom(mRandom);
        if (! mName.isEmpty()) {
            dest.setName(mName);
        }

        for (int i=0; i< 8; i++) {
            mSlots[i].copyFieldsTo(dest.mSlots[i]);
        }
        dest.updatedAt = updatedAt;
        dest.sentAt = sentAt;
    }

    /**
     * Compares mode, random flag, normalized names and each slot; calling getName on both sides
     * may rewrite both stored names first. Ids and timestamps are ignored. The loop runs over this
     * line's slot count, so dest needs at least as many slots.
     */
    public boolean isDifferent(RelayLine dest) {
        if (mode != dest.mode ||
                mRandom != dest.isRandom() ||
                ! getName().equals(dest.getName())) {
            return true;
        }

        for (int i = 0; i < mSlots.length; i++) {
            if (mSlots[i].isDifferent(dest.mSlots[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same name comparison as isDifferent, after checkTrads has normalized both names.
     */
    public boolean isNameDifferent(RelayLine dest) {
        if (! getName().equals(dest.getName())) {
            return true;
        }

        return false;
    }

    /**
     * Slot-only part of isDifferent, looping over this line's slot count.
     */
    public boolean areSlotsDifferent(RelayLine dest) {
        for (int i = 0; i < mSlots.length; i++) {
            if (mSlots[i].isDifferent(dest.mSlots[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the slots into a list, sorts them by start minute only, and writes them back in the
     * new order. A slot whose start and end are both -1 goes after every other slot. Reset slots
     * start at 1440, above any valid start from 0 to 1439, so they also end up last: starts 600,
     * 1440, 300 become 300, 600, 1440. Collections.sort is stable, so slots with equal starts keep
     * their relative order.
     */
    public void sortSlots() {
        List<RelaySlot> list = new ArrayList<>();
        for (int i = 0; i< mSlots.length; i++) {
            list.add(mSlots[i]);
        }

        Collections.sort(list, new Comparator<Object>()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                // Single-element arrays act as output parameters for RelaySlot.getTime: a and c
                // receive the start minutes, b and d the end minutes.
                int[] a = new int[1];
                int[] b = new int[1];
                int[] c = new int[1];
                int[] d = new int[1];
                ((RelaySlot)o1).getTime(a, b);
                ((RelaySlot)o2).getTime(c, d);

                // Cas ou les 2 slots sont "mal formes" => ne triat pas
                if (a[0] == -1 && b[0] == -1 &&
                        c[0] == -1 && d[0] == -1) {
                    return 0;
                }
                // Cas ou seul le premier slot est mal forme => il se retrouve a la fin des slots
                // mal formes
                if (a[0] == -1 && b[0] == -1) {
                    return 1;
                }
                // Cas ou seul le second slot est mal forme => il se retrouve a la fin des slots
                // mal formes
                if (c[0] == -1 && d[0] == -1) { return -1;}

                // Only the start minutes decide the order; the end minutes are read only for the
                // -1 test.
                if (a[0] < c[0]) { return -1;} // Heure depart du premier est < a l'heure depart
                                               // du second
                if (a[0] != c[0]) { return 1;} // heure depart du 1er est > a l'heure depart du
                                               // second

                return 0;
            }
        });

        for (int i = 0; i < mSlots.length; i++) {
            mSlots[i] = list.get(i);
        }
    }
    //**************************************************************************
    // Methode jsonEncode
    // Utilisee pour formatage de la ligne en Json.
    //**************************************************************************
    public void jsonEncode(JSONObject poResult) {
        // Writes the local format: Random as 1 or 0, Name as stored without checkTrads, eight slot
        // objects under Slots, then id, realyUpdatedAt, sentAt and the mode as its integer.
        // programType is not written. A JSONException is rethrown as a RuntimeException.
        try {
            poResult.put(JSON_CTES_RANDOM, mRandom ? 1 : 0);
            poResult.put(JSON_CTES_NAME, mName);
            JSONArray lJaSlots = new JSONArray();
            for (int i=0;i<8;i++) {
                JSONObject lJoSlot = new JSONObject();
                mSlots[i].jsonEncode(lJoSlot);
                lJaSlots.put(lJoSlot);
            }
            poResult.put(JSON_CTES_SLOTS, lJaSlots);
            poResult.put(JSON_CTES_WEB_ID, mId);
            poResult.put(JSON_CTES_UPDATED_AT, updatedAt);
            poResult.put(JSON_CTES_SENT_AT, sentAt);
            poResult.put(JSON_CTES_MODE, mode.getIntValue());
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    //**************************************************************************
    // Methode jsonIJCEncode
    // Utilisee pour formatage de la ligne en Json au format du serveur WEB
    //**************************************************************************
    public void jsonIJCEncode(JSONObject poResult) {
        // Builds the web server format. The slots become three parallel arrays indexed by slot,
        // and programType, the random flag and the mode go into a nested programCharacteristics
        // object. A JSONException is caught and ignored, so poResult can be left partly filled.
        try {
            poResult.put(JSON_CTES_WEB_NAME, mName);

            // La serialisation en json des slots de la ligne est un peu plus complexe et utilise
            // 3 tableaux locaux. Un pour les heures de depart, un pour les durees et un pour les
            // jours d'actives.
            int[] o1 = new int[1];
            int[] o2 = new int[1];
            JSONArray lArrayST = new JSONArray();
            JSONArray lArrayDS = new JSONArray();
            JSONArray lArraySTC = new JSONArray();
            for (int i=0;i<8;i++) {
                mSlots[i].getTime(o1,o2);
                // An empty slot holds 1440 for its start or end and is sent as -1 in both arrays,
                // so a slot at 1440/1440 gives -1/-1.
                if (o1[0] == 24*60 || o2[0] == 24*60) {
                    o1[0] = -1;
                    o2[0] = -1;
                }
                lArrayST.put(o1[0]);
                // stationsDuration receives the end minute as returned by getTime, not the result
                // of getDuration.
                lArrayDS.put(o2[0]);
                lArraySTC.put(mSlots[i].getDays());
            }
            poResult.put(JSON_CTES_WEB_ST, lArrayST);
            poResult.put(JSON_CTES_WEB_DS, lArrayDS);
            poResult.put(JSON_CTES_WEB_STC, lArraySTC);

            JSONObject lJoCaract = new JSONObject();
            lJoCaract.put(JSON_CTES_WEB_TYPE, programType);
            lJoCaract.put(JSON_CTES_WEB_RANDOM, isRandom());
            lJoCaract.put(JSON_CTES_MODE, mode.getIntValue());
            poResult.put(JSON_CTES_WEB_CHARAC, lJoCaract);

            // An empty id is left out of the object entirely.
            if (! mId.isEmpty()) {
                poResult.put(JSON_CTES_WEB_ID, mId);
            }
        } catch (JSONException e) {
        }
    }

    //**************************************************************************
    // Methode jsonDécode
    // Utilisee pour decoder le programme relais en format Json.
    //**************************************************************************
    public void jsonDecode(JSONObject loJoLine) {
        // Each field is read in its own try block, so a missing or mistyped key leaves only that
        // field unchanged and the others still decode.
        try {
            mRandom = loJoLine.getInt(JSON_CTES_RANDOM) != 0;
        } catch (JSONException e) {
        }

        try {
            mName = loJoLine.getString(JSON_CTES_NAME);
        } catch (JSONException e) {
        }

        try {
            JSONArray lJaSlots = loJoLine.getJSONArray(JSON_CTES_SLOTS);
            // Expects eight slot objects. If the array is shorter, the JSONException from get
            // stops the loop, and the slots already decoded keep their new values.
            // RelaySlot.jsonDecode throws a RuntimeException on a missing slot key; that is not a
            // JSONException, so it propagates out of this method.
            for (int i=0;i<8;i++) {
                JSONObject slotJson = (JSONObject) lJaSlots.get(i);
                mSlots[i].jsonDecode(slotJson);
            }
        }catch (JSONException e) {
        }

        try {
            mId = loJoLine.getString(JSON_CTES_WEB_ID);
        }
        catch (JSONException e) { }

        try {
            updatedAt = loJoLine.getString(JSON_CTES_UPDATED_AT);
        }
        catch (JSONException e) { }

        try {
            sentAt = loJoLine.getString(JSON_CTES_SENT_AT);
        }
        catch (JSONException e) { }

        try {
            // Unknown mode numbers become off through fromIntValue.
            mode = LightingMode.fromIntValue(loJoLine.getInt(JSON_CTES_MODE));
        }
        catch (JSONException e) { }
    }

    //**************************************************************************
    // Methode IJCDecode
    // Utilisee pour decoder le programme relais en format Json du serveur WEB.
    //**************************************************************************
    public void jsonIJCDecode(JSONObject loJoLine) {
        // Every field is optional and read in its own try block; a missing key keeps the current
        // value.
        try {
            mName = loJoLine.getString(JSON_CTES_WEB_NAME);
        }
        catch (JSONException e5) { }

        // Le decodage des differents slots se fait sur la base des tableaux JSON recus et
        // aboutit sur la configuration des heures et jours des différents objets RelaySlot
        try {
            JSONArray lJaST = loJoLine.getJSONArray(JSON_CTES_WEB_ST);
            JSONArray lJaDS = loJoLine.getJSONArray(JSON_CTES_WEB_DS);
            JSONArray lJaSTC = loJoLine.getJSONArray(JSON_CTES_WEB_STC);

            // Reads the three parallel arrays by the same index, the reverse of jsonIJCEncode. A
            // -1 in either the start or the end array turns both into 1440, the reset value.
            // setTime then turns any other value outside 0 to 1439 into 1440 as well, and setDays
            // ignores masks of 128 or more. An array shorter than eight stops the loop at the
            // first missing index.
            for (int i = 0; i < 8; i++) {
                int from = lJaST.getInt(i);
                int to = lJaDS.getInt(i);
                if (from == -1 || to == -1) {
                    from = 24*60;
                    to = 24*60;
                }

                mSlots[i].setTime(from, to);
                mSlots[i].setDays(lJaSTC.getInt(i));
            }
        } catch (JSONException e8) { }

        // Stays null when programCharacteristics is absent, and the random flag and mode then keep
        // their values. programType is never read back.
        JSONObject poCA = null;
        try {
            poCA = loJoLine.getJSONObject(JSON_CTES_WEB_CHARAC);
        }catch (JSONException e6) {}


        // La suite du decodage concerne les parametres specifiques de la ligne: random et mode
        if (poCA != null) {
            try {
                mRandom = poCA.getBoolean(JSON_CTES_WEB_RANDOM);
            }
            catch (JSONException e7) {
            }

            try {
                mode = LightingMode.fromIntValue(poCA.getInt(JSON_CTES_MODE));
            }
            catch (JSONException e7) {
            }
        }

        try {
            mId = loJoLine.getString(JSON_CTES_WEB_ID);
        }
        catch (JSONException e8) { }

        try {
            updatedAt = loJoLine.getString(JSON_CTES_UPDATED_AT);
        }
        catch (JSONException e5) { }

        try {
            sentAt = loJoLine.getString(JSON_CTES_SENT_AT);
        }
        catch (JSONException e5) { }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match RelayLine(Parcel). programType is not written, so a line
        // rebuilt from a parcel has it at the Java default (0).
        parcel.writeInt(mode.getIntValue());
        parcel.writeInt(mRandom ? 1 : 0);
        parcel.writeString(mName);
        parcel.writeTypedArray(mSlots,i);
        parcel.writeString(updatedAt);
        parcel.writeString(sentAt);
        parcel.writeString(mId);
    }

    public static final Parcelable.Creator<RelayLine> CREATOR
            = new Parcelable.Creator<RelayLine>() {
        public RelayLine createFromParcel(Parcel in) {
            return new RelayLine(in);
        }

        public RelayLine[] newArray(int size) {
            return new RelayLine[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    private RelayLine(Parcel in) {
        mode =   LightingMode.fromIntValue (in.readInt());
        // Only the value 1 reads as true, matching the 1 or 0 that is written.
        mRandom = in.readInt() == 1;
        mName = in.readString();
        // readTypedArray fills an array that already exists, so the eight slots are created first.
        // The array length has to match the eight entries written by writeTypedArray.
        mSlots = new RelaySlot[8];
        for (int i = 0; i< 8; i++){
            mSlots[i] = new RelaySlot();
        }
        in.readTypedArray(mSlots,RelaySlot.CREATOR);
        updatedAt = in.readString();
        sentAt = in.readString();
        mId = in.readString();
    }
}
