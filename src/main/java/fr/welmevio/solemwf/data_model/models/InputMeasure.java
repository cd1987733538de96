/*
 * Holds one input measure as an index, a numeric value and a timestamp string. It reads two JSON
 * shapes: the local one with the InputTick keys that jsonEncode also writes, and a web one with
 * "value" and "date" that is only decoded. It can also be passed through an Android Parcel, and
 * copyFieldsTo and isDifferent work on all three fields.
 */
package fr.welmevio.solemwf.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InputMeasure implements Parcelable {
    private int mIndex;
    private double mValue;
    private String mTimestamp;

    private static final String JSON_CTES_INPUT_TICK_INDEX     = "InputTickIndex";
    private static final String JSON_CTES_INPUT_TICK_VALUE     = "InputTickValue";
    private static final String JSON_CTES_INPUT_TICK_TIMESTAMP = "InputTickTimestamp";

    private static final String JSON_CTES_WEB_VALUE     = "value";
    private static final String JSON_CTES_WEB_DATE = "date";

    /**
     * Starts at index 0, value 0.0 and an empty timestamp through resetAll, so the timestamp is
     * non-null after construction.
     */
    public InputMeasure() {
        resetAll();
    }

    public void resetAll() {
        mIndex = 0;
        mValue = 0.0;
        mTimestamp = "";
    }

    // Accesseurs
    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double value) {
        this.mValue = value;
    }

    public String getTimestamp() {  return mTimestamp; }

    public void setTimestamp(String Timestamp) {  this.mTimestamp = Timestamp; }

    /**
     * Writes the three fields directly on the destination without going through its setters.
     */
    public void copyFieldsTo(InputMeasure destination) {
        destination.mIndex     = this.mIndex;
        destination.mValue     = this.mValue;
        destination.mTimestamp = this.mTimestamp;
    }

    /**
     * Uses exact double comparison, so values that differ only by rounding count as different, and
     * a NaN value is always different, even from itself.
     */
    public boolean isDifferent(InputMeasure otherDataValues) {
        if(      (otherDataValues.mIndex != this.mIndex)
                || (otherDataValues.mValue != this.mValue)
                || (!otherDataValues.mTimestamp.equals(this.mTimestamp))
                ) {
            return true;
        } else {
            return false;
        }
    }

    public JSONObject jsonEncode()
    {
        JSONObject JObject = new JSONObject();

        try {
            JObject.put(JSON_CTES_INPUT_TICK_INDEX, mIndex);
            JObject.put(JSON_CTES_INPUT_TICK_VALUE, mValue);
            JObject.put(JSON_CTES_INPUT_TICK_TIMESTAMP, mTimestamp);
        } catch (JSONException e) {}

        return JObject;
    }

    /**
     * Each field has its own try, so a missing key leaves only that field unchanged. The value is
     * read as a string and then parsed, which also accepts a JSON number. Only JSONException is
     * caught, so the text must parse as a double.
     */
    public void jsonDecode(JSONObject JObject)
    {
        try                                             { mIndex = JObject.getInt(JSON_CTES_INPUT_TICK_INDEX); } catch (JSONException e) {}
        try                                             { mValue = Double.parseDouble(JObject.getString( JSON_CTES_INPUT_TICK_VALUE)); } catch (JSONException e) {}
        try                                             { mTimestamp = JObject.getString(JSON_CTES_INPUT_TICK_TIMESTAMP); } catch (JSONException e) {}
    }

    /**
     * One try covers both reads, so a missing "value" also skips the date; this format has no
     * index, so mIndex keeps its current value.
     */
    public void jsonIJCDecode(JSONObject JObject) {
        try {
            mValue = JObject.getDouble(JSON_CTES_WEB_VALUE);
            mTimestamp = JObject.getString(JSON_CTES_WEB_DATE);

        } catch (JSONException e) {}
    }

    /* ------- Parcelable management */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mIndex);
        out.writeDouble(mValue);
        out.writeString(mTimestamp);
    }

    public static final Parcelable.Creator<InputMeasure> CREATOR
            = new Parcelable.Creator<InputMeasure>() {
        public InputMeasure createFromParcel(Parcel in) {
            return new InputMeasure(in);
        }

        public InputMeasure[] newArray(int size) {
            return new InputMeasure[size];
        }
    };

    private InputMeasure(Parcel in) {
        mIndex = in.readInt();
        mValue = in.readDouble();
        mTimestamp = in.readString();
    }

}
