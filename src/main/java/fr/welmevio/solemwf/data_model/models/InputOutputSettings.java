/*
 * Stores one output's flow-threshold settings as raw integers plus four alert flags, and converts
 * them to and from two JSON layouts and an Android Parcel. Integer.MAX_VALUE marks a threshold,
 * nominal or leak value as unset: resetAll and both JSON decoders fall back to it, and the
 * percentage and action helpers test for it. The percentage getters express the low and high
 * thresholds relative to the nominal value, rounded to steps of five percent. The action helpers
 * keep an action at zero whenever its threshold or the nominal value is unset. Alert flags travel
 * through the copy methods and the Parcel, but not through JSON, resetAll or isDifferent.
 */
package fr.welmevio.solemwf.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InputOutputSettings implements Parcelable {

    private static final String JSON_CTES_OUTPUT_SETTINGS                       = "outputSettings";
    /**
     * Keys for the device-side layout used by jsonEncode and jsonDecode; the settling-time keys
     * are the same strings as in the web layout below.
     */
    private static final String JSON_CTES_OUTPUT_LOW_RAW_VALUE                  = "outputLowRawValue";
    private static final String JSON_CTES_OUTPUT_LOW_RAW_VALUE_ACTION           = "outputLowRawValueAction";
    private static final String JSON_CTES_OUTPUT_NOMINAL_RAW_VALUE              = "outputNominalRawValue";
    private static final String JSON_CTES_OUTPUT_SETTLING_TIME_ON               = "settlingTimeOn";
    private static final String JSON_CTES_OUTPUT_SETTLING_TIME_OFF              = "settlingTimeOff";
    private static final String JSON_CTES_OUTPUT_LEAK_ALERT_VOLUME              = "leakAlertVolumeRawValue";
    private static final String JSON_CTES_OUTPUT_HIGH_RAW_VALUE                 = "outputHighRawValue";
    private static final String JSON_CTES_OUTPUT_HIGH_RAW_VALUE_ACTION          = "outputHighRawValueAction";

    /**
     * Keys for the web layout used by jsonIJCEncode and jsonIJCDecode, naming the same eight
     * fields as the device-side keys.
     */
    private static final String JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD        = "lowDebitThreshold";
    private static final String JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD_ACTION = "lowDebitThresholdAction";
    private static final String JSON_CTES_WEB_OUTPUT_NOMINAL_DEBIT              = "nominalDebit";
    private static final String JSON_CTES_WEB_OUTPUT_SETTLING_TIME_ON           = "settlingTimeOn";
    private static final String JSON_CTES_WEB_OUTPUT_SETTLING_TIME_OFF          = "settlingTimeOff";
    private static final String JSON_CTES_WEB_OUTPUT_LEAK_ALERT_VOLUME          = "leakAlertVolume";
    private static final String JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD       = "highDebitThreshold";
    private static final String JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD_ACTION= "highDebitThresholdAction";

    /**
     * Marker for an unset threshold, nominal or leak value; the percentage and action helpers
     * check for it before computing anything.
     */
    public static final int RAW_VALUE_DEFAULT = Integer.MAX_VALUE;

    /**
     * Low threshold in raw units, or RAW_VALUE_DEFAULT when unset; its action is only reported
     * while both it and outputNominalRawValue are set, see getLowDebitAction.
     */
    private int                 outputLowRawValue;
    private int                 outputLowRawValueAction;

    /**
     * Reference value for both percentages; a zero or unset value makes both percentage getters
     * return RAW_VALUE_DEFAULT.
     */
    private int                 outputNominalRawValue;
    private int                 outputSettlingTimeOn;
    private int                 outputSettlingTimeOff;
    private int                 outputLeakAlertVolumeRawValue;

    /**
     * High threshold in raw units, or RAW_VALUE_DEFAULT when unset; its action follows the same
     * rule as the low side.
     */
    private int                 outputHighRawValue;
    private int                 outputHighRawValueAction;

    /**
     * Public alert flags kept apart from the settings: resetAll leaves them alone, isDifferent
     * ignores them, no JSON method writes or reads them, and ackAlerts clears them.
     */
    public boolean              lowThresholdOnAlert;
    public boolean              highThresholdOnAlert;
    public boolean              lowThresholdOffAlert;
    public boolean              highThresholdOffAlert;

    /**
     * Calls resetAll so the thresholds start at RAW_VALUE_DEFAULT rather than Java's default zero;
     * the alert flags start false.
     */
    public InputOutputSettings() {
        resetAll();
    }

    public int getOutputLowRawValue() {
        return outputLowRawValue;
    }

    public void setOutputLowRawValue(int outputLowRawValue) {
        this.outputLowRawValue = outputLowRawValue;
    }

    public int getOutputLowRawValueAction() {
        return outputLowRawValueAction;
    }

    public void setOutputLowRawValueAction(int outputLowRawValueAction) {
        this.outputLowRawValueAction = outputLowRawValueAction;
    }

    public int getOutputNominalRawValue() {
        return outputNominalRawValue;
    }

    public void setOutputNominalRawValue(int outputNominalRawValue) {
        this.outputNominalRawValue = outputNominalRawValue;
    }

    public int getOutputSettlingTimeOn() {
        return outputSettlingTimeOn;
    }

    public void setOutputSettlingTimeOn(int outputSettlingTimeOn) {
        this.outputSettlingTimeOn = outputSettlingTimeOn;
    }

    public int getOutputSettlingTimeOff() {
        return outputSettlingTimeOff;
    }

    public void setOutputSettlingTimeOff(int outputSettlingTimeOff) {
        this.outputSettlingTimeOff = outputSettlingTimeOff;
    }

    public int getOutputLeakAlertVolumeRawValue() {
        return outputLeakAlertVolumeRawValue;
    }

    public void setOutputLeakAlertVolumeRawValue(int outputLeakAlertVolumeRawValue) {
        this.outputLeakAlertVolumeRawValue = outputLeakAlertVolumeRawValue;
    }

    public int getOutputHighRawValue() {
        return outputHighRawValue;
    }

    public void setOutputHighRawValue(int outputHighRawValue) {
        this.outputHighRawValue = outputHighRawValue;
    }

    public int getOutputHighRawValueAction() {
        return outputHighRawValueAction;
    }

    public void setOutputHighRawValueAction(int outputHighRawValueAction) {
        this.outputHighRawValueAction = outputHighRawValueAction;
    }

    /**
     * The numbers 0 to 3 follow the same order as the four alert flags in the Parcel array.
     */
    public enum AlertType {
        undefined(-1),
        lowThresholdOn(0),
        highThresholdOn(1),
        lowThresholdOff(2),
        highThresholdOff(3);

        private int intValue;

        AlertType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Linear search over the constants; any number without a match, such as 7, maps to
         * undefined.
         */
        public static AlertType fromIntValue(int intValue) {
            for (AlertType v : values()) {
                if (v.getIntValue() == intValue) {
                    return v;
                }
            }
            return undefined;
        }
    };

    /**
     * Restores the unset state: thresholds, nominal and leak volume go to RAW_VALUE_DEFAULT, and
     * actions and settling times go to 0. These are the same fallbacks the JSON decoders use for
     * missing keys. Alert flags are kept.
     */
    public void resetAll() {
        outputLowRawValue           = RAW_VALUE_DEFAULT;
        outputLowRawValueAction     = 0;

        outputNominalRawValue       = RAW_VALUE_DEFAULT;
        outputSettlingTimeOn        = 0;
        outputSettlingTimeOff       = 0;
        outputLeakAlertVolumeRawValue = RAW_VALUE_DEFAULT;

        outputHighRawValue          = RAW_VALUE_DEFAULT;
        outputHighRawValueAction    = 0;
    }

    /**
     * Copies all eight settings and the four alert flags into the destination, which must be
     * non-null.
     */
    public void copyFieldsTo(InputOutputSettings ioSettingsDest) {
        ioSettingsDest.outputLowRawValue = this.outputLowRawValue;
        ioSettingsDest.outputLowRawValueAction = this.outputLowRawValueAction;
        ioSettingsDest.outputNominalRawValue = this.outputNominalRawValue;
        ioSettingsDest.outputSettlingTimeOn = this.outputSettlingTimeOn;
        ioSettingsDest.outputSettlingTimeOff = this.outputSettlingTimeOff;
        ioSettingsDest.outputLeakAlertVolumeRawValue = this.outputLeakAlertVolumeRawValue;
        ioSettingsDest.outputHighRawValue = this.outputHighRawValue;
        ioSettingsDest.outputHighRawValueAction = this.outputHighRawValueAction;

        ioSettingsDest.lowThresholdOnAlert = this.lowThresholdOnAlert;
        ioSettingsDest.highThresholdOnAlert = this.highThresholdOnAlert;
        ioSettingsDest.lowThresholdOffAlert = this.lowThresholdOffAlert;
        ioSettingsDest.highThresholdOffAlert = this.highThresholdOffAlert;
    }

    /**
     * Copies only the four alert flags and leaves the destination's settings untouched.
     */
    public void copyStatusTo(InputOutputSettings ioSettingsDest) {
        ioSettingsDest.lowThresholdOnAlert = this.lowThresholdOnAlert;
        ioSettingsDest.highThresholdOnAlert = this.highThresholdOnAlert;
        ioSettingsDest.lowThresholdOffAlert = this.lowThresholdOffAlert;
        ioSettingsDest.highThresholdOffAlert = this.highThresholdOffAlert;
    }

    /**
     * Compares the eight integer settings and stops at the first mismatch. Alert flags are not
     * compared, so two objects that differ only in their alerts count as equal.
     */
    public boolean isDifferent(InputOutputSettings ioSettings) {
        boolean isDifferent = false;

        if (ioSettings.outputLowRawValue != this.outputLowRawValue)
            isDifferent = true;
        else if (ioSettings.outputLowRawValueAction != this.outputLowRawValueAction) {
            isDifferent = true;
        } else if (ioSettings.outputNominalRawValue != this.outputNominalRawValue) {
            isDifferent = true;
        } else if (ioSettings.outputSettlingTimeOn != this.outputSettlingTimeOn) {
            isDifferent = true;
        } else if (ioSettings.outputSettlingTimeOff != this.outputSettlingTimeOff) {
            isDifferent = true;
        } else if (ioSettings.outputLeakAlertVolumeRawValue != this.outputLeakAlertVolumeRawValue) {
            isDifferent = true;
        } else if (ioSettings.outputHighRawValue != this.outputHighRawValue) {
            isDifferent = true;
        } else if (ioSettings.outputHighRawValueAction != this.outputHighRawValueAction) {
            isDifferent = true;
        }
        return isDifferent;
    }

    /**
     * Writes the device-side layout without the alert flags; a JSONException is swallowed, and
     * whatever was put so far is returned.
     */
    public JSONObject jsonEncode() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(JSON_CTES_OUTPUT_LOW_RAW_VALUE, outputLowRawValue);
            obj.put(JSON_CTES_OUTPUT_LOW_RAW_VALUE_ACTION, outputLowRawValueAction);
            obj.put(JSON_CTES_OUTPUT_NOMINAL_RAW_VALUE, outputNominalRawValue);
            obj.put(JSON_CTES_OUTPUT_SETTLING_TIME_ON, outputSettlingTimeOn);
            obj.put(JSON_CTES_OUTPUT_SETTLING_TIME_OFF, outputSettlingTimeOff);
            obj.put(JSON_CTES_OUTPUT_LEAK_ALERT_VOLUME, outputLeakAlertVolumeRawValue);
            obj.put(JSON_CTES_OUTPUT_HIGH_RAW_VALUE, outputHighRawValue);
            obj.put(JSON_CTES_OUTPUT_HIGH_RAW_VALUE_ACTION, outputHighRawValueAction);

        } catch (JSONException e) {}
        return obj;
    }

    /**
     * Writes the same eight values under the web keys, which are the keys jsonIJCDecode reads
     * back.
     */
    public JSONObject jsonIJCEncode() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD, outputLowRawValue);
            obj.put(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD_ACTION, outputLowRawValueAction);
            obj.put(JSON_CTES_WEB_OUTPUT_NOMINAL_DEBIT, outputNominalRawValue);
            obj.put(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_ON, outputSettlingTimeOn);
            obj.put(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_OFF, outputSettlingTimeOff);
            obj.put(JSON_CTES_WEB_OUTPUT_LEAK_ALERT_VOLUME, outputLeakAlertVolumeRawValue);
            obj.put(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD, outputHighRawValue);
            obj.put(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD_ACTION, outputHighRawValueAction);

        } catch (JSONException e) {}
        return obj;
    }

    /**
     * Overwrites every setting, and each absent or non-numeric key falls back to its resetAll
     * value. Decoding an empty object therefore resets the settings, while the alert flags stay
     * untouched.
     */
    public void jsonIJCDecode(JSONObject objJson) {
        outputLowRawValue               = objJson.optInt(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD, RAW_VALUE_DEFAULT);
        outputLowRawValueAction         = objJson.optInt(JSON_CTES_WEB_OUTPUT_LOW_DEBIT_THRESHOLD_ACTION, 0);

        outputNominalRawValue           = objJson.optInt(JSON_CTES_WEB_OUTPUT_NOMINAL_DEBIT, RAW_VALUE_DEFAULT);
        outputSettlingTimeOn            = objJson.optInt(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_ON, 0);
        outputSettlingTimeOff           = objJson.optInt(JSON_CTES_WEB_OUTPUT_SETTLING_TIME_OFF, 0);
        outputLeakAlertVolumeRawValue   = objJson.optInt(JSON_CTES_WEB_OUTPUT_LEAK_ALERT_VOLUME, RAW_VALUE_DEFAULT);

        outputHighRawValue              = objJson.optInt(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD, RAW_VALUE_DEFAULT);
        outputHighRawValueAction        = objJson.optInt(JSON_CTES_WEB_OUTPUT_HIGH_DEBIT_THRESHOLD_ACTION, 0);
    }

    /**
     * Device-side counterpart of jsonIJCDecode, with the same fallbacks.
     */
    public void jsonDecode(JSONObject objJson) {
        outputLowRawValue               = objJson.optInt(JSON_CTES_OUTPUT_LOW_RAW_VALUE, RAW_VALUE_DEFAULT);
        outputLowRawValueAction         = objJson.optInt(JSON_CTES_OUTPUT_LOW_RAW_VALUE_ACTION, 0);

        outputNominalRawValue           = objJson.optInt(JSON_CTES_OUTPUT_NOMINAL_RAW_VALUE, RAW_VALUE_DEFAULT);
        outputSettlingTimeOn            = objJson.optInt(JSON_CTES_OUTPUT_SETTLING_TIME_ON, 0);
        outputSettlingTimeOff           = objJson.optInt(JSON_CTES_OUTPUT_SETTLING_TIME_OFF, 0);
        outputLeakAlertVolumeRawValue   = objJson.optInt(JSON_CTES_OUTPUT_LEAK_ALERT_VOLUME, RAW_VALUE_DEFAULT);

        outputHighRawValue              = objJson.optInt(JSON_CTES_OUTPUT_HIGH_RAW_VALUE, RAW_VALUE_DEFAULT);
        outputHighRawValueAction        = objJson.optInt(JSON_CTES_OUTPUT_HIGH_RAW_VALUE_ACTION, 0);
    }

    // For the Parcelable interface
    @Override
    public int describeContents() {
        return 0;
    } // We don't include any custom objects

    // Parcelling part
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the private Parcel constructor exactly;
        // Parcel values carry no names, so reordering only one side mixes up fields.
        dest.writeInt(this.outputLowRawValue);
        dest.writeInt(this.outputLowRawValueAction);
        dest.writeInt(this.outputNominalRawValue);
        dest.writeInt(this.outputSettlingTimeOn);
        dest.writeInt(this.outputSettlingTimeOff);
        dest.writeInt(this.outputLeakAlertVolumeRawValue);
        dest.writeInt(this.outputHighRawValue);
        dest.writeInt(this.outputHighRawValueAction);

        // The flags go as one array of four, in the order the constructor unpacks them.
        boolean[] alertArray = {
                this.lowThresholdOnAlert,
                this.highThresholdOnAlert,
                this.lowThresholdOffAlert,
                this.highThresholdOffAlert
        };
        dest.writeBooleanArray(alertArray);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<InputOutputSettings> CREATOR = new Creator<InputOutputSettings>() {
        @Override
        public InputOutputSettings createFromParcel(Parcel source) {
            return new InputOutputSettings(source);
        }

        @Override
        public InputOutputSettings[] newArray(int size) {
            return new InputOutputSettings[size];
        }
    };

    // "De-parcel object
    private InputOutputSettings(Parcel in) {
        this.outputLowRawValue = in.readInt();
        this.outputLowRawValueAction = in.readInt();
        this.outputNominalRawValue = in.readInt();
        this.outputSettlingTimeOn = in.readInt();
        this.outputSettlingTimeOff = in.readInt();
        this.outputLeakAlertVolumeRawValue = in.readInt();
        this.outputHighRawValue = in.readInt();
        this.outputHighRawValueAction = in.readInt();

        // The array needs the four elements written by writeToParcel, because
        // Parcel.readBooleanArray throws when the stored length differs.
        boolean[] alertArray = new boolean[4];
        in.readBooleanArray(alertArray);
        this.lowThresholdOnAlert = alertArray[0];
        this.highThresholdOnAlert = alertArray[1];
        this.lowThresholdOffAlert = alertArray[2];
        this.highThresholdOffAlert = alertArray[3];
    }

    /**
     * Returns the low threshold as a percentage of nominal, rounded to the nearest multiple of 5.
     * It returns RAW_VALUE_DEFAULT when either value is unset, when nominal is 0, or when the
     * result falls outside 0..100.
     */
    public int getLowDebitPercentage() {
        if ((getOutputNominalRawValue() == RAW_VALUE_DEFAULT) || (getOutputLowRawValue() == RAW_VALUE_DEFAULT) || (getOutputNominalRawValue() == 0)) {
            return RAW_VALUE_DEFAULT;
        }

        int debitPercentageVal = 0;

        // Example: low 37 and nominal 120 give 3700/120 = 30.83; divided by 5 that is 6.17, which
        // rounds to 6, and times 5 gives 30.
        float fLowDebitPercentage = (float) (getOutputLowRawValue() * 100) / getOutputNominalRawValue();
        debitPercentageVal = 5 * (Math.round(fLowDebitPercentage / 5));

        if (debitPercentageVal < 0 || debitPercentageVal > 100)
            return RAW_VALUE_DEFAULT;

        return debitPercentageVal;
    }

    public void setLowDebitPercentage(int debitPercentage) {
        // An unset nominal or an unset percentage clears the low threshold, and
        // setLowDebitAction(0) then zeroes the action as well.
        if ((getOutputNominalRawValue() == RAW_VALUE_DEFAULT) || (debitPercentage == RAW_VALUE_DEFAULT)) {
            setOutputLowRawValue(RAW_VALUE_DEFAULT);
            setLowDebitAction(0);
            return;
        }

        // The float product is rounded and then integer-divided by 5. Example: nominal 120 at 30%
        // gives 36.0, times 5 is 180, and 180/5 = 36. Nominal 37 at 25% gives 9.25, times 5 rounds
        // to 46, and 46/5 = 9.
        setOutputLowRawValue(
                Math.round(5 * (getOutputNominalRawValue() * debitPercentage / 100.0f)) / 5
        );
    }

    /**
     * Same computation as getLowDebitPercentage, applied to the high threshold, but only results
     * from 100 to 200 are accepted.
     */
    public int getHighDebitPercentage() {
        if ((getOutputNominalRawValue() == RAW_VALUE_DEFAULT) || (getOutputHighRawValue() == RAW_VALUE_DEFAULT) || (getOutputNominalRawValue() == 0)) {
            return RAW_VALUE_DEFAULT;
        }

        int debitPercentageVal = 0;

        // Example: high 150 and nominal 120 give 125.0; divided by 5 that is 25, and times 5 gives
        // 125, which is inside the accepted range.
        float fLowDebitPercentage = (float) (getOutputHighRawValue() * 100) / getOutputNominalRawValue();
        debitPercentageVal = 5 * (Math.round(fLowDebitPercentage / 5));

        if (debitPercentageVal < 100 || debitPercentageVal > 200)
            return RAW_VALUE_DEFAULT;

        return debitPercentageVal;
    }

    /**
     * Mirror of setLowDebitPercentage for the high threshold, with the same rounding; for example,
     * nominal 120 at 150% gives 180.
     */
    public void setHighDebitPercentage(int debitPercentage) {
        if ((getOutputNominalRawValue() == RAW_VALUE_DEFAULT) || (debitPercentage == RAW_VALUE_DEFAULT)) {
            setOutputHighRawValue(RAW_VALUE_DEFAULT);
            setHighDebitAction(0);
            return;
        }

        setOutputHighRawValue(
                Math.round(5 * (getOutputNominalRawValue() * debitPercentage / 100.0f)) / 5
        );
    }

    /**
     * Reports 0 while the nominal value or the low threshold is unset, whatever action value is
     * stored.
     */
    public int getLowDebitAction() {
        if ((getOutputNominalRawValue() == RAW_VALUE_DEFAULT) || (getOutputLowRawValue() == RAW_VALUE_DEFAULT)) {
            return 0;
        }
        return getOutputLowRawValueAction();
    }

    /**
     * Stores 0 instead of the argument while the threshold is unset, so the threshold must be set
     * before its action or the action is lost.
     */
    public void setLowDebitAction(int outputLowDebitAction) {
        if ((getOutputNominalRawValue() == RAW_VALUE_DEFAULT) || (getOutputLowRawValue() == RAW_VALUE_DEFAULT)) {
            setOutputLowRawValueAction(0);
            return;
        }
        setOutputLowRawValueAction(outputLowDebitAction);
    }

    /**
     * High-side counterpart of getLowDebitAction.
     */
    public int getHighDebitAction() {
        if ((getOutputNominalRawValue() == RAW_VALUE_DEFAULT) || (getOutputHighRawValue() == RAW_VALUE_DEFAULT)) {
            return 0;
        }
        return getOutputHighRawValueAction();
    }

    /**
     * As with setLowDebitAction, the high threshold must be set first or the action is stored as
     * 0.
     */
    public void setHighDebitAction(int outputHighDebitAction) {
        if ((getOutputNominalRawValue() == RAW_VALUE_DEFAULT) || (getOutputHighRawValue() == RAW_VALUE_DEFAULT)) {
            setOutputHighRawValueAction(0);
            return;
        }
        setOutputHighRawValueAction(outputHighDebitAction);
    }

    /**
     * True when any of the four alert flags is set.
     */
    public boolean hasAlerts() {
        return lowThresholdOnAlert || highThresholdOnAlert || lowThresholdOffAlert || highThresholdOffAlert;
    }

    public void ackAlerts() {
        lowThresholdOnAlert = false;
        highThresholdOnAlert = false;
        lowThresholdOffAlert = false;
        highThresholdOffAlert = false;
    }
}
