/*
 * Describes one output (station) of a product: a display name, master-valve and sensor flags, an
 * index, an opaque ipxData JSON object and a flow rate. Two JSON layouts exist: capitalized keys
 * in jsonEncode/jsonDecode, and lower-case keys in the jsonIJC pair, which can include or leave
 * out the name. A Parcel form uses a fixed field order. Reading the name through getName rewrites
 * a stored prefix from any listed language into the current localized station word.
 */
package fr.welmevio.solemwf.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Output implements Parcelable {

    /**
     * Words that may start a stored station name. checkTrads swaps a matching word for the
     * localized string.
     */
    private static String[] trads = new String[]{"Station", "Stanica", "Sekce", "Station", "Station", "Στάση", "Kör", "Stazione", "Sekcja", "Estação", "Zona", "Estación", "İstasyon"};
    private String mName;
    private boolean mUseMasterValve;
    private boolean mUseSensor;
    public static final String JSON_CTES_IPXDATA = "IpxData";
    public static final String JSON_CTES_INDEX = "Index";
    private static final String JSON_CTES_NAME = "Name";
    private static final String JSON_CTES_USEMASTERVALVE = "UseMasterValve";
    private static final String JSON_CTES_USESENSOR = "UseSensor";
    private static final String JSON_CTES_WEB_FLOWRATE = "flowrate";
    public static final String JSON_CTES_WEB_IPXDATA = "ipxData";
    public static final String JSON_CTES_WEB_INDEX = "index";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_USEMASTERVALVE = "useMasterValve";
    private static final String JSON_CTES_WEB_USESENSOR = "useSensor";
    private int index;
    private JSONObject ipxData;
    //Flow Rate
    private double flowrate;

    /**
     * Tests each word followed by a space, replaces its first occurrence, then stops. For example,
     * "Zona 3" becomes the localized station word plus " 3". mName is changed in place, not only
     * for the returned value.
     */
    private void checkTrads() {
        for (String trad : trads) {
            if (mName.startsWith(trad + " ")) {
                mName = mName.replaceFirst(trad, App.getInstance().getString(R.string.station));
                break;
            }
        }
    }

    public String getName() {
        // Reading the name can modify the stored value through checkTrads.
        checkTrads();
        return mName;
    }

    public boolean getUseMasterValve() {
        return mUseMasterValve;
    }

    public boolean getUseSensor() {
        return mUseSensor;
    }


    public int getIndex() {
        return index;
    }

    public JSONObject getIpxData() {
        return ipxData;
    }


    public void setName(String name) {
        mName = name;
    }

    public void setUseMasterValve(boolean withValve) {
        mUseMasterValve = withValve;
    }

    public void setUseSensor(boolean useSensor) {
        mUseSensor = useSensor;
    }


    public void setIndex(int ndx) {
        index = ndx;
    }

    public void setIpxData(JSONObject jsonObject) {
        ipxData = jsonObject;
    }

    public double getFlowrate() {
        return flowrate;
    }

    public void setFlowRate(double flowrate) {
        this.flowrate = flowrate;
    }


    /**
     * index must be set before resetAll, because resetName builds the default name from index + 1.
     */
    public Output(int ndx) {
        index = ndx;
        resetAll();
    }

    public void resetAll() {
        resetName();
        mUseMasterValve = true;
        mUseSensor = true;
    }

    public void resetName() {
        // For index 0 this gives "<station> 1". The locale affects only how the number is
        // formatted.
        setName(String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), index + 1));
    }

    /**
     * Only the two flags are checked. A renamed output with both flags on still counts as reset.
     */
    public boolean isReset() {
        return mUseMasterValve && mUseSensor;
    }

    /**
     * ipxData is assigned by reference, so source and destination share the same JSONObject
     * afterwards.
     */
    public void copyFieldsTo(Output destRO) {
        destRO.mName = mName;
        destRO.setUseMasterValve(mUseMasterValve);
        destRO.setUseSensor(mUseSensor);
        destRO.setIndex(index);
        destRO.setIpxData(ipxData);
        destRO.setFlowRate(flowrate);
    }

    /**
     * getName is called on both sides, so both names are normalized before comparing. index, flow
     * rate and ipxData are not compared.
     */
    public boolean isDifferent(Output ref) {
        return !ref.getName().equals(getName()) ||
                ref.mUseMasterValve != mUseMasterValve ||
                ref.mUseSensor != mUseSensor;
    }


    // JSON
    public JSONObject jsonEncode() {
        // If any put in the first block fails, the fields after it are skipped. ipxData has its
        // own block so it is still attempted. With org.json, putting a null ipxData leaves the key
        // out.
        final JSONObject dataIn = new JSONObject();
        try {
            dataIn.put(JSON_CTES_NAME, mName);
            dataIn.put(JSON_CTES_INDEX, index);
            dataIn.put(JSON_CTES_USEMASTERVALVE, mUseMasterValve);
            dataIn.put(JSON_CTES_USESENSOR, mUseSensor);
            // The flow rate uses the lower-case web key even in this capitalized layout, and
            // jsonDecode reads the same key.
            dataIn.put(JSON_CTES_WEB_FLOWRATE, flowrate);
        } catch (JSONException e) {
        }
        try {
            dataIn.put(JSON_CTES_IPXDATA, ipxData);
        } catch (JSONException e) {
        }
        return dataIn;
    }

    /**
     * The name is sent only when runCmd is true. ipxData and flow rate are never written here.
     */
    public JSONObject jsonIJCEncode(boolean runCmd) {
        final JSONObject dataIn = new JSONObject();
        try {
            if (runCmd)
                dataIn.put(JSON_CTES_WEB_NAME, mName);
            dataIn.put(JSON_CTES_WEB_INDEX, index);
            dataIn.put(JSON_CTES_WEB_USEMASTERVALVE, mUseMasterValve);
            dataIn.put(JSON_CTES_WEB_USESENSOR, mUseSensor);
        } catch (JSONException e) {
        }
        return dataIn;
    }

    public void jsonDecode(JSONObject dataIn) {
        try {
            mName = dataIn.getString(JSON_CTES_NAME);
            index = dataIn.getInt(JSON_CTES_INDEX);
            mUseMasterValve = dataIn.getBoolean(JSON_CTES_USEMASTERVALVE);
            mUseSensor = dataIn.getBoolean(JSON_CTES_USESENSOR);
            // optDouble returns NaN when the key is missing, so an absent flow rate overwrites the
            // old value with NaN.
            flowrate = dataIn.optDouble(JSON_CTES_WEB_FLOWRATE);
        } catch (JSONException e) {
        }

        try {
            // Kept separate so that a missing ipxData does not undo the fields above. When absent,
            // the previous ipxData is kept.
            ipxData = dataIn.getJSONObject(JSON_CTES_IPXDATA);
        } catch (JSONException ignored) {
        }

    }

    /**
     * Each field has its own try, so any missing key leaves that field's previous value in place.
     * An empty name falls back to the default "<station> n". This method reads ipxData and
     * flowrate, although jsonIJCEncode never writes them.
     */
    public void jsonIJCDecode(JSONObject dataIn, boolean runCmd) {
        try {
            if (runCmd) {
                mName = dataIn.getString(JSON_CTES_WEB_NAME);
                if (mName.isEmpty())
                    resetName();
            }
        } catch (JSONException ignored) {
        }
        try {
            index = dataIn.getInt(JSON_CTES_WEB_INDEX);
        } catch (JSONException ignored) {
        }
        try {
            ipxData = dataIn.getJSONObject(JSON_CTES_WEB_IPXDATA);
        } catch (JSONException ignored) {
        }
        try {
            mUseMasterValve = dataIn.getBoolean(JSON_CTES_WEB_USEMASTERVALVE);
        } catch (JSONException ignored) {
        }
        try {
            mUseSensor = dataIn.getBoolean(JSON_CTES_WEB_USESENSOR);
        } catch (JSONException ignored) {
        }
        try {
            flowrate = dataIn.getDouble(JSON_CTES_WEB_FLOWRATE);
        } catch (JSONException ignored) {
        }
    }


    /**
     * Reads in writeToParcel order: name, ipxData text, index, flag pair, flow rate. If the
     * ipxData text does not parse, the remaining fields keep their default values.
     */
    protected Output(Parcel in) {
        try {
            mName = in.readString();
            String ipxDataString = in.readString();
            ipxData = ipxDataString != null ? new JSONObject(ipxDataString) : null;
            index = in.readInt();
            boolean[] bundle = new boolean[2];
            in.readBooleanArray(bundle);
            mUseMasterValve = bundle[0];
            mUseSensor = bundle[1];
            flowrate = in.readDouble();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        // ipxData is null until it has been set or decoded
        dest.writeString(ipxData != null ? ipxData.toString() : null);
        dest.writeInt(index);
        // Both flags travel as one two-element array, and the reader allocates exactly two entries
        // for it.
        dest.writeBooleanArray(new boolean[]{mUseMasterValve, mUseSensor});
        dest.writeDouble(flowrate);
    }


    public static final Creator<Output> CREATOR = new Creator<Output>() {
        @Override
        public Output createFromParcel(Parcel in) {
            return new Output(in);
        }

        @Override
        public Output[] newArray(int size) {
            return new Output[size];
        }
    };
}
