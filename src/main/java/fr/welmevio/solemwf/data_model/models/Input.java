/*
 * Models one sensor input: its type, unit, scaling expression, real and raw thresholds, an array
 * of per-output settings (twelve entries when built by the default constructor), recorded measures
 * and the latest raw reading. It moves that state through two JSON shapes (a local one carrying
 * measures, and a web one that sends unset values as null), through Android parcels, and into
 * other Input objects by field copies. A raw integer becomes a displayed value by dividing by the
 * factor parsed from the expression, then converting to imperial units when the default locale's
 * country asks for it; calculateRawValue runs the same steps backwards. Integer.MAX_VALUE marks
 * unset thresholds and raw values on both sides of that conversion. Several per-output settings
 * are shown as a single value: the getter reads the first entry that is set, and the setter writes
 * the same value to every entry.
 */
package fr.welmevio.solemwf.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Input object model for JSON encoding/decoding and local representation of sensors
 */

public class Input implements Parcelable {

    //region - Public Properties

    // Constants for reverse translations (non base translations) ...
    private static String[] flowMeter_trads = {"Flowmeter", "Mjera\u010d protoka", "Pr\u016ftokom\u011br",
            "D\u00e9bitm\u00e8tre", "Durchflussmesser",
            "\u039c\u03b5\u03c4\u03c1\u03b7\u03c4\u03ae\u03c2 \u03c1\u03bf\u03ae\u03c2",
            "Fogyaszt\u00e1sm\u00e9r\u0151", "Misuratore di flusso", "Przep\u0142ywomierz", "Caudal\u00edmetro",
            "Debitmetru", "Medidor de corriente", "Ak\u0131\u015f \u00f6l\u00e7er"};
    /**
     * Each of these arrays lists one default sensor label in several languages. checkTrads matches
     * the start of a name against them and swaps in the label from the current string resources,
     * so a name saved under one language reads in the app's current language.
     */
    private static String[] rainSensor_trads = {"Rain Sensor", "Senzor za ki\u0161u", "De\u0161\u0165ov\u00fd senzor",
            "Capteur de pluie", "Regensensor",
            "\u0391\u03b9\u03c3\u03b8\u03b7\u03c4\u03ae\u03c1\u03b1\u03c2 \u03b2\u03c1\u03bf\u03c7\u03ae\u03c2",
            "Es\u0151\u00e9rz\u00e9kel\u0151", "Sensore pioggia", "Czujnik deszczu", "Sensor de chuva",
            "Senzor de ploaie", "Sensor de lluvia", "Ya\u011fmur Sens\u00f6r\u00fc"};
    /**
     * checkTrads tries this list last, and only when neither the flowmeter list nor the
     * rain-sensor list matched the name's prefix.
     */
    private static String[] undefined_trads = {"Undefined", "Nedefiniran", "Nedefinov\u00e1no", "Ind\u00e9fini",
            "Nicht definiert", "\u0391\u03c0\u03c1\u03bf\u03c3\u03b4\u03b9\u03cc\u03c1\u03b9\u03c3\u03c4\u03bf\u03c2",
            "Hat\u00e1rozatlan", "Non definito", "Niezdefiniowany", "Indefinido", "Nedefinit", "Indefinido",
            "Tan\u0131ms\u0131z"};

    // Sensor types ...
    public enum SensorType {
        /**
         * These integer codes are what JSON and parcels carry. They are not contiguous: 16 to 19,
         * 21 and 22 have no constant. fromIntValue maps any code without a constant to undefined.
         */
        undefined(0),
        flowmeter(1),
        rainSensor(2),
        moistureSensor1(3),
        thermometer1(4),
        thermometer2(5),
        pHSensor(6),
        redoxSensor(7),
        pressureSensor(8),
        conductivitySensor(9),
        anemometer1(10),
        anemometer2(11),
        moistureSensor2(12),
        dendrometer(13),
        pluviometer(14),
        solarIrradianceSensor(15),
        moistureSensor3(20),
        pressureSwitchNO(23),
        pressureSwitchNC(24);

        /**
         * The wire code given in the constant's declaration. getIntValue returns it for encoding
         * and fromIntValue compares against it when decoding.
         */
        private int intValue;

        SensorType(int value) {
            intValue = value;
        }

        public int getIntValue() {
            return intValue;
        }

        @Override
        public String toString() {
            // Labels are fetched from the app's string resources on every call, so they follow the
            // current app language. The two moisture, thermometer, anemometer and pressure-switch
            // variants share a label, but moistureSensor3 gets the air-humidity label. undefined
            // reaches the default branch and gives an empty string.
            switch (this) {
                case flowmeter:
                    return App.getInstance().getString(R.string.flowMeter);

                case rainSensor:
                    return App.getInstance().getString(R.string.rainSensor);
                case moistureSensor1:
                case moistureSensor2:
                    return App.getInstance().getString(R.string.moistureSensor);
                case thermometer1:
                case thermometer2:
                    return App.getInstance().getString(R.string.thermometer);
                case pHSensor:
                    return App.getInstance().getString(R.string.pHMeter);
                case redoxSensor:
                    return App.getInstance().getString(R.string.redoxSensor);
                case pressureSensor:
                    return App.getInstance().getString(R.string.pressureSensor);
                case pressureSwitchNO:
                case pressureSwitchNC:
                    return App.getInstance().getString(R.string.pressureSwitch);
                case conductivitySensor:
                    return App.getInstance().getString(R.string.conductivitySensor);
                case anemometer1:
                case anemometer2:
                    return App.getInstance().getString(R.string.anemometer);
                case dendrometer:
                    return App.getInstance().getString(R.string.dendrometer);
                case pluviometer:
                    return App.getInstance().getString(R.string.pluviometer);
                case solarIrradianceSensor:
                    return App.getInstance().getString(R.string.solarIrradianceSensor);
                case moistureSensor3:
                    return App.getInstance().getString(R.string.airHumiditySensor);
                default:
                    return "";
            }
        }

        /**
         * Linear scan over values(). For example, 14 gives pluviometer, while 21 or a negative
         * number gives undefined instead of throwing, so a decoded unknown code quietly becomes a
         * reset input.
         */
        public static SensorType fromIntValue(int value) {
            for (SensorType sensorType : SensorType.values()) {
                if (sensorType.getIntValue() == value)
                    return sensorType;
            }

            return undefined;
        }

        /**
         * Get the picto resource associated with that type of sensor
         *
         * @return The resource id
         */
        public int getTypePicto() {
            int typePictoId;
            // pluviometer shares the rain-sensor drawable, moistureSensor3 shares the moisture
            // drawable, and both pressure switches share the pressure-sensor one. undefined and
            // any other type without a case get 0, which is not a valid Android resource id,
            // rather than a drawable.
            switch (this) {
                case flowmeter:
                    typePictoId = R.drawable.flowmeter_picto;
                    break;
                case pluviometer:
                case rainSensor:
                    typePictoId = R.drawable.rain_sensor_picto;
                    break;
                case moistureSensor1:
                case moistureSensor2:
                case moistureSensor3:
                    typePictoId = R.drawable.moisture_sensor_picto;
                    break;
                case thermometer1:
                case thermometer2:
                    typePictoId = R.drawable.thermometer_picto;
                    break;
                case pHSensor:
                    typePictoId = R.drawable.phmeter_picto;
                    break;
                case redoxSensor:
                    typePictoId = R.drawable.redox_sensor_picto;
                    break;
                case pressureSensor:
                case pressureSwitchNO:
                case pressureSwitchNC:
                    typePictoId = R.drawable.pressure_sensor_picto;
                    break;
                case conductivitySensor:
                    typePictoId = R.drawable.conductivity_sensor;
                    break;
                case anemometer1:
                case anemometer2:
                    typePictoId = R.drawable.anemometer_picto;
                    break;
                case dendrometer:
                    typePictoId = R.drawable.interval;
                    break;
                case solarIrradianceSensor:
                    typePictoId = R.drawable.solar_sensor_picto;
                    break;
                default:
                    typePictoId = 0;
            }

            return typePictoId;
        }

        /**
         * Return the type of chart used to display the data of this sensor type
         *
         * @return Line, bar or on/off chart
         */
        public ChartType getChartType() {
            ChartType currentChartType;

            // Only flowmeter and pluviometer use bars, and only rainSensor and the two pressure
            // switches use the on/off chart. Every other type, undefined included, ends with a
            // line chart, through its own case or through the default.
            switch (this) {
                case flowmeter:
                case pluviometer:
                    currentChartType = ChartType.barChart;
                    break;
                case rainSensor:
                    currentChartType = ChartType.torChart;
                    break;
                case pressureSwitchNO:
                case pressureSwitchNC:
                    currentChartType = ChartType.torChart;
                    break;
                case moistureSensor1:
                case moistureSensor2:
                case moistureSensor3:
                    currentChartType = ChartType.lineChart;
                    break;
                case solarIrradianceSensor:
                    currentChartType = ChartType.lineChart;
                    break;
                case thermometer1:
                case thermometer2:
                    currentChartType = ChartType.lineChart;
                    break;
                case pHSensor:
                    currentChartType = ChartType.lineChart;
                    break;
                case redoxSensor:
                    currentChartType = ChartType.lineChart;
                    break;
                case pressureSensor:
                    currentChartType = ChartType.lineChart;
                    break;
                case conductivitySensor:
                    currentChartType = ChartType.lineChart;
                    break;
                case anemometer1:
                case anemometer2:
                    currentChartType = ChartType.lineChart;
                    break;
                case dendrometer:
                    currentChartType = ChartType.lineChart;
                    break;
                default:
                    currentChartType = ChartType.lineChart;
                    break;
            }

            return currentChartType;
        }

        public boolean getDefaultUsesSensorValue() {
            // Every branch except rainSensor returns false, so the rain sensor is the only type
            // whose default is true.
            switch (this) {
                case flowmeter:
                    return false;
                case rainSensor:
                    return true;
                case moistureSensor1:
                case moistureSensor2:
                case moistureSensor3:
                    return false;
                case solarIrradianceSensor:
                    return false;
                case thermometer1:
                case thermometer2:
                    return false;
                case pHSensor:
                    return false;
                case redoxSensor:
                    return false;
                case pressureSensor:
                case conductivitySensor:
                case anemometer1:
                case anemometer2:
                case dendrometer:
                    return false;
                default:
                    return false;
            }
        }

        /**
         * Indicate if the sensor types use the classic low and high thresholds to make decisions
         *
         * @return True if the threshold are used to make decisions. False otherwise.
         */
        public boolean usesClassicThresholds() {
            // Only flowmeter returns true; every other type, undefined included, returns false.
            switch (this) {
                case flowmeter:
                    return true;
                default:
                    return false;
            }
        }

    }

    /**
     * To determine IF we need to convert the input to the imperial unit system
     */
    public enum UnitLocale {
        Metric,
        Imperial;

        public static UnitLocale getDefault() {
            // The default locale is read again on each call, so a locale change affects the next
            // label or conversion without recreating any object.
            Locale locale = Locale.getDefault();
            return getFrom(locale);
        }

        public static UnitLocale getFrom(Locale locale) {
            // The country code is upper-cased before comparison. US, LR and MM select Imperial;
            // any other country, or a locale without a country, selects Metric.
            String country = locale.getCountry().toUpperCase();
            if ("US".equals(country)) {  //United States
                return Imperial;
            } else if ("LR".equals(country)) { //Liberia
                return Imperial;
            } else if ("MM".equals(country)) { //Myanmar
                return Imperial;
            } else {
                return Metric;
            }
        }
    }

    /**
     * Unit type of the sensor
     */
    public enum SensorUnit {
        /**
         * Codes 0 to 14 are contiguous here, and fromIntValue maps anything outside them to
         * undefined.
         */
        undefined(0),
        liter(1),
        degreeCelsius(2),
        degreeFahrenheit(3),
        pH(4),
        redox(5),
        bar(6),
        psi(7),
        cubicMeter(8),
        milliSiemens(9),
        volumetricWaterContent(10),
        kilometerPerHour(11),
        kiloPascal(12),
        milliMeter(13),
        wattPerSquaredMeter(14);

        private int intValue;

        SensorUnit(int value) {
            intValue = value;
        }

        public int getIntValue() {
            return intValue;
        }

        @Override
        public String toString() {
            // The symbol returned is the one a value has after applyUnitSystemConversionIfNeeded.
            // Under Imperial, liter and cubicMeter show gallons, degreeCelsius shows Fahrenheit
            // and bar shows psi. Under Metric, degreeFahrenheit shows Celsius and psi shows bar.
            // pH has no case and, like undefined, yields an empty string.
            switch (this) {
                case undefined:
                    return "";

                case liter:

                    if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.compactGallon);
                    }

                    return App.getInstance().getString(R.string.compactLiter);
                case degreeCelsius:
                    if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.compactFahrenheitDegree);
                    }

                    return App.getInstance().getString(R.string.compactCelsiusDegree);
                case degreeFahrenheit:
                    if (!UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.compactCelsiusDegree);
                    }

                    return App.getInstance().getString(R.string.compactFahrenheitDegree);
                case redox:
                    return App.getInstance().getString(R.string.compactMilliVolt);
                case bar:
                    if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.psi);
                    }

                    return App.getInstance().getString(R.string.bar);
                case psi:
                    if (!UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.bar);
                    }

                    return App.getInstance().getString(R.string.psi);

                case cubicMeter:
                    if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.compactGallon);
                    }

                    return App.getInstance().getString(R.string.compactCubicMeter);
                case milliSiemens:
                    return App.getInstance().getString(R.string.compactMilliSiemens);

                case volumetricWaterContent:
                    return App.getInstance().getString(R.string.compactPercentage);
                case kilometerPerHour:
                    return App.getInstance().getString(R.string.compactKilometerPerHour);
                case kiloPascal:
                    return App.getInstance().getString(R.string.compactKiloPascal);
                case milliMeter:
                    return App.getInstance().getString(R.string.compactMillimeter);
                case wattPerSquaredMeter:
                    return App.getInstance().getString(R.string.compactWattPerSquaredMeter);

                default:
                    return "";
            }
        }

        /**
         * Same linear lookup as SensorType.fromIntValue: 13 gives milliMeter, and an unknown code
         * gives undefined.
         */
        public static SensorUnit fromIntValue(int value) {
            for (SensorUnit sensorUnit : SensorUnit.values()) {
                if (sensorUnit.getIntValue() == value)
                    return sensorUnit;
            }

            return undefined;
        }

        public String getChartLabel() {
            // Builds a quantity name followed by the unit symbol in parentheses; for example,
            // milliSiemens gives the conductivity string, a space and the millisiemens symbol in
            // brackets. undefined, pH, kilometerPerHour and kiloPascal add no quantity name.
            // undefined and pH then have no symbol either and return an empty string, while the
            // other two return just the bracketed symbol after a leading space.
            String chartLabel = "";

            switch (this) {
                case undefined:
                    break;
                case liter:
                    chartLabel += App.getInstance().getString(R.string.volume);
                    break;
                case degreeCelsius:
                    chartLabel += App.getInstance().getString(R.string.temperature);
                    break;
                case degreeFahrenheit:
                    chartLabel += App.getInstance().getString(R.string.temperature);
                    break;
                case pH:
                    break;
                case redox:
                    chartLabel += App.getInstance().getString(R.string.redox);
                    break;
                case bar:
                    chartLabel += App.getInstance().getString(R.string.pressure);
                    break;
                case psi:
                    chartLabel += App.getInstance().getString(R.string.pressure);
                    break;
                case cubicMeter:
                    chartLabel += App.getInstance().getString(R.string.volume);
                    break;
                case milliSiemens:
                    chartLabel += App.getInstance().getString(R.string.conductivity);
                    break;
                case volumetricWaterContent:
                    chartLabel += App.getInstance().getString(R.string.moisture);
                    break;
                case kilometerPerHour:
                    break;
                case kiloPascal:
                    break;
                case milliMeter:
                    chartLabel += App.getInstance().getString(R.string.pluviometry);
                    break;
                case wattPerSquaredMeter:
                    chartLabel += App.getInstance().getString(R.string.solarIrradiance);
                    break;
            }

            // toString is evaluated here at call time, so the bracketed symbol matches the unit
            // system the current locale selects, the same one the charted values were converted
            // to.
            if (!toString().isEmpty()) {
                chartLabel += " (" + toString() + ")";
            }

            return chartLabel;
        }

        /**
         * Net result of the two switches: 0 decimals for undefined, redox, volumetricWaterContent,
         * milliSiemens and kilometerPerHour, and 1 for every other unit. The Celsius, Fahrenheit
         * and pH cases only break out so that the second switch and the final return are reached.
         */
        public int getNumberOfDecimals() {

            switch (this) {
                case undefined:
                    return 0;
                case degreeCelsius:
                    break;
                case degreeFahrenheit:
                    break;
                case pH:
                    break;
                case redox:
                    return 0;
                default:
                    break;
            }

            switch (this) {
                case volumetricWaterContent:
                    return 0;
                case milliSiemens:
                    return 0;
                case kilometerPerHour:
                    return 0;
                default:
                    break;
            }

            return 1;
        }

        /**
         * Converts a stored value into the unit the current locale displays. Under Imperial, 10
         * liters become about 2.64 gallons, 20 °C becomes (9/5 × 20) + 32 = 68 °F, 2 bar becomes
         * 29.0076 psi, and 1 cubic meter becomes about 264.17 gallons (the liter factor times
         * 1000). Under Metric, 68 °F becomes (68 − 32) / 1.8 = 20 °C and 29.0076 psi becomes 2
         * bar. Units without a case pass through unchanged.
         */
        public double applyUnitSystemConversionIfNeeded(double value) {

            double correctedUnit = value;

            if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {

                switch (this) {

                    case liter:
                        correctedUnit = correctedUnit * 0.26417205235815;  // Gallon
                        break;
                    case degreeCelsius:
                        correctedUnit = ((9. / 5.) * value) + 32;           // DegFahrenheit
                        break;
                    case degreeFahrenheit:
                        break;
                    case bar:
                        correctedUnit = correctedUnit * 14.5038; //psi
                        break;
                    case psi:
                        break;
                    case cubicMeter:
                        correctedUnit = (value * 0.26417205235815) * 1000;; // Gallon
                        break;
                }
            } else {
                switch (this) {
                    case liter:
                        break;
                    case degreeCelsius:
                        break;
                    case degreeFahrenheit:
                        correctedUnit = (value - 32) / 1.8;          // DegCelsius
                        break;
                    case bar:
                        break;
                    case psi:
                        correctedUnit = correctedUnit / 14.5038; //bar
                        break;
                }
            }

            return correctedUnit;
        }

        /**
         * Inverse of applyUnitSystemConversionIfNeeded under the same locale, used before a
         * displayed value is turned back into a raw one. Under Imperial, 68 entered for a
         * degreeCelsius input becomes 20, and 264.17 entered for a cubicMeter input becomes about
         * 1. Under Metric, 20 entered for a degreeFahrenheit input becomes 20 × 1.8 + 32 = 68. The
         * cases here must stay paired with those in the forward method, or a value that is saved
         * and shown again will drift.
         */
        public double revertUnitSystemConversionIfNeeded(double value) {
            double correctedUnit = value;

            if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {

                switch (this) {

                    case liter:
                        correctedUnit = value / 0.26417205235815; //liter
                        break;
                    case degreeCelsius:
                        correctedUnit = (value - 32) / 1.8;          // DegCelsius
                        break;
                    case degreeFahrenheit:
                        break;
                    case bar:
                        correctedUnit = value / 14.5038; //bar
                        break;
                    case psi:
                        correctedUnit = value;
                        break;
                    case cubicMeter:
                        correctedUnit = (value / 0.26417205235815) / 1000; //meterCube
                        break;
                }
            } else {
                switch (this) {

                    case liter:
                        break;
                    case degreeCelsius:
                        break;
                    case degreeFahrenheit:
                        correctedUnit = value * 1.8 + 32;          // DegFahrenheit
                        break;
                    case bar:
                        correctedUnit = value;
                        break;
                    case psi:
                        correctedUnit =  value * 14.5038; //psi
                        break;
                }
            }

            return correctedUnit;
        }

    }

    /**
     * Chart type for trending display
     */

    public enum ChartType {

        lineChart(1),
        barChart(2),
        /**
         * torChart is the on/off variant that SensorType.getChartType picks for the rain sensor
         * and both pressure switches.
         */
        torChart(3);

        private int intValue;

        ChartType(int value) {
            intValue = value;
        }
    }

    // JSON & WS parameters constants ...
    public static final String JSON_CTES_INPUT_NAME = "name";
    /**
     * Local and web keys are the same strings for every field except the settings array. That
     * array is stored under outputsSettings by jsonEncode and jsonDecode, and under settings by
     * jsonIJCEncode and jsonIJCDecode.
     */
    public static final String JSON_CTES_WEB_INPUT_NAME = "name";
    public static final String JSON_CTES_INPUT_TYPE = "type";
    public static final String JSON_CTES_WEB_INPUT_TYPE = "type";
    public static final String JSON_CTES_INPUT_UNIT_TYPE = "unit";
    public static final String JSON_CTES_WEB_INPUT_UNIT_TYPE = "unit";
    public static final String JSON_CTES_INPUT_INTERVAL = "interval";
    public static final String JSON_CTES_WEB_INPUT_INTERVAL = "interval";
    public static final String JSON_CTES_INPUT_FUNCTION = "expression";
    public static final String JSON_CTES_WEB_INPUT_FUNCTION = "expression";
    public static final String JSON_CTES_INPUT_FUNCTION_REVERSE = "expressionInverse";
    public static final String JSON_CTES_WEB_INPUT_FUNCTION_REVERSE = "expressionInverse";
    /**
     * Only the local format carries measures, under this key. The web encoder leaves them out and
     * the web decoder never reads this key.
     */
    public static final String JSON_CTES_INPUT_DATA_COLLECTION = "dataCollection";
    public static final String JSON_CTES_OUTPUTS_SETTINGS = "outputsSettings";
    public static final String JSON_CTES_WEB_OUTPUTS_SETTINGS = "settings";
    /**
     * Read only by jsonIJCDecode; neither encoder writes a last computed measure.
     */
    public static final String JSON_CTES_WEB_LAST_COMPUTED_MEASURE = "lastComputedMeasure";
    public static final String JSON_CTES_WEB_ID = "id";
    /**
     * Timestamps are stored as the strings received and written back unchanged; nothing here
     * parses them.
     */
    public static final String JSON_CTES_WEB_UPDATED_AT = "realyUpdatedAt";
    public static final String JSON_CTES_WEB_INPUT_LOWTHRESHOLD = "lowThreshold";
    public static final String JSON_CTES_WEB_INPUT_HIGHTHRESHOLD = "highThreshold";
    public static final String JSON_CTES_WEB_INPUT_LOW_THRESHOLD_RAW_VALUE = "lowThresholdRawValue";
    public static final String JSON_CTES_WEB_INPUT_HIGH_THRESHOLD_RAW_VALUE = "highThresholdRawValue";
    /**
     * Sentinel for an unset real-valued threshold. It is Integer.MAX_VALUE widened to double, so
     * it equals RAW_VALUE_DEFAULT numerically, and getCalculatedValue and calculateRawValue map
     * each sentinel to the other without scaling.
     */
    public static final double THRESHOLD_DEFAULT = Integer.MAX_VALUE;
    /**
     * Sentinel for an unset raw value. resetAll gives it to currentRawValue and both raw
     * thresholds, and jsonIJCEncode sends it as JSON null.
     */
    public static final int RAW_VALUE_DEFAULT = Integer.MAX_VALUE;
    public static final String JSON_CTES_WEB_SENT_AT = "sentAt";

    //endregion

    //region - Declarations

    private String mName;
    /**
     * Held as enums in memory but written to JSON and parcels as their integer codes.
     */
    private SensorType mType;
    private SensorUnit mUnitType;
    /**
     * Sampling interval. For a non-cumulative type, getBarNumberForTab divides 24 × 60 by it for
     * the first tab.
     */
    private int mInterval;
    /**
     * Scaling expression. parseFactorFromFunction extracts the divisor that follows "x/". The
     * setters store an empty string as "x", but the JSON decoders keep what they read, so it can
     * still be empty.
     */
    private String mFunction;

    /**
     * Real-valued thresholds, stored beside the raw ones below. The two pairs are set, encoded and
     * compared independently; nothing in this class derives one pair from the other.
     */
    private double mLowThreshold;
    private double mHighThreshold;
    private int lowThresholdRawValue;
    private int highThresholdRawValue;
    /**
     * Recorded measures. They travel only in the local JSON format; parcels, copyFieldsTo and
     * isDifferent all leave them out.
     */
    private ArrayList<InputMeasure> mDataCollection;
    /**
     * One settings entry per output. The aggregate getters below treat the first entry holding a
     * set value as the value for the whole input, and the matching setters write every entry.
     */
    private InputOutputSettings[] inputOutputsSettings;

    private String updatedAt;
    private String sentAt;
    /**
     * Kept across resetAll. It is empty after construction and is replaced whenever a decoded
     * object carries an id.
     */
    private String mId;
    private String mReverseFunction;

    /**
     * Latest raw reading. It stays at RAW_VALUE_DEFAULT until set, and getCalculatedCurrentValue
     * turns that sentinel into THRESHOLD_DEFAULT.
     */
    private int currentRawValue;
    /**
     * Set only by jsonIJCDecode or its setter, and null whenever the web object had none.
     */
    private InputMeasure mLastComputedMeasure;

    //endregion


    //region - Constructors

    /**
     * Constructor
     */
    public Input() {

        // mId is set here rather than in resetAll, so resetting an input keeps its id.
        mId = "";

        // initialize outputs settings ...
        inputOutputsSettings = new InputOutputSettings[12];
        // The array and its entries must exist before resetAll runs, because resetAll calls
        // resetAll on every entry and would fail on a null array or a null element.
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i] = new InputOutputSettings();
        }

        mLastComputedMeasure = null;

        // set default values ...
        resetAll();
    }

    //endregion

    //region - Public ID

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    //endregion

    //region - Public Type

    public SensorType getType() {
        return mType;
    }

    public void setType(SensorType mType) {
        this.mType = mType;
    }

    //endregion

    //region - Public UnitType

    public SensorUnit getUnitType() {
        return mUnitType;
    }

    public void setUnitType(SensorUnit mUnitType) {
        this.mUnitType = mUnitType;
    }

    //endregion

    //region - Public Interval

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int mInterval) {
        this.mInterval = mInterval;
    }

    //endregion

    //region - Public Function

    public String getFunction() {
        return mFunction;
    }

    public double parseFactorFromFunction() {

        // Spaces are stripped first, so "x / 10" becomes "x/10", and the text after "x/" is parsed
        // as a double: 10.0. An empty string or a bare "x" returns 1.0 at once, and any text that
        // fails to parse also falls back to 1.0.
        String function = mFunction.replace(" ", "");

        if (function.isEmpty() == true) return 1.0;
        if (function.equals("x") == true) return 1.0;

        // When "x/" is absent, indexOf returns -1, so parsing starts at index 1. For example,
        // "x*2" leaves "*2", which fails and gives 1.0.
        int startIndex = function.indexOf("x/") + 2;
        double factor;

        try {
            factor = Double.parseDouble(function.substring(startIndex, function.length()));
        } catch (Exception e) {
            // set default factor ...
            factor = 1.0;
        }

        return factor;
    }

    public void setFunction(String function) {
        mFunction = function;

        // An empty expression is stored as "x", the identity. The argument must not be null, since
        // isEmpty is called on it before anything else.
        if (mFunction.isEmpty()) {
            mFunction = "x";
        }
    }

    //endregion

    //region - Public ReverseFunction

    public String getReverseFunction() {
        return mReverseFunction;
    }

    public void setReverseFunction(String reverseFunction) {

        this.mReverseFunction = reverseFunction;

        // Same normalisation as setFunction: an empty reverse expression becomes "x".
        if (mReverseFunction.isEmpty()) {
            mReverseFunction = "x";
        }
    }

    //endregion

    //region - Public HighThreshold

    public double getHighThreshold() {
        return mHighThreshold;
    }

    public void setHighThreshold(double mHighThreshold) {
        this.mHighThreshold = mHighThreshold;
    }

    //endregion

    //region - Public LowThreshold

    public double getLowThreshold() {
        return mLowThreshold;
    }

    public void setLowThreshold(double mLowThreshold) {
        this.mLowThreshold = mLowThreshold;
    }

    //endregion

    //region - Public InputOutputsSettings

    public InputOutputSettings getInputOutputsSettings(int idx) {
        // idx must lie within the array, which has 12 entries for an input built by the default
        // constructor and whatever length was parcelled otherwise; anything outside throws
        // ArrayIndexOutOfBoundsException.
        return inputOutputsSettings[idx];
    }

    public void setInputOutputSettings(int idx, InputOutputSettings inputOutputSettings) {
        inputOutputsSettings[idx] = inputOutputSettings;
    }

    public InputOutputSettings[] getInputsOutputsSettings() {
        return inputOutputsSettings;
    }

    public void setInputsOutputSettings(InputOutputSettings[] inputOutputSettings) {
        // Replaces the array itself, so the loops in this class then follow the new length.
        // copyFieldsTo and copyStatusTo need a target array at least as long as the source array.
        inputOutputsSettings = inputOutputSettings;
    }

    //endregion

    //region - Public DataCollection

    public ArrayList<InputMeasure> getDataCollection() {
        return mDataCollection;
    }

    public void setDataCollection(ArrayList<InputMeasure> dataCollection) {
        // Stores the given list itself, so later changes to it through the caller show up in
        // jsonEncode.
        mDataCollection = dataCollection;
    }

    //endregion

    public int getHighThresholdRawValue() {
        return highThresholdRawValue;
    }

    public void setHighThresholdRawValue(int highThresholdRawValue) {
        this.highThresholdRawValue = highThresholdRawValue;
    }

    public int getLowThresholdRawValue() {
        return lowThresholdRawValue;
    }

    public void setLowThresholdRawValue(int lowThresholdRawValue) {
        this.lowThresholdRawValue = lowThresholdRawValue;
    }


    //region - Public Methods


    //region Public RESET / IS RESET / AND CHECK TRAD

    /**
     * Reset to default (not initialized) state
     */
    public void resetAll() {

        // set default values ...
        mName = "";
        // Type, unit, interval, expressions, thresholds, measures, output settings and the current
        // and last values go back to their defaults. mId, updatedAt and sentAt keep their values.
        mType = SensorType.undefined;
        mUnitType = SensorUnit.undefined;
        mInterval = 0;
        mFunction = "x";
        mReverseFunction = "x";
        mLowThreshold = THRESHOLD_DEFAULT;
        mHighThreshold = THRESHOLD_DEFAULT;
        // A new list is allocated rather than the old one cleared, so a list handed out earlier by
        // getDataCollection keeps its contents.
        mDataCollection = new ArrayList<InputMeasure>();

        // reset outputs settings ...
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            // Each entry is reset in place, so the array keeps both its length and its element
            // objects.
            inputOutputsSettings[i].resetAll();
        }

        currentRawValue = RAW_VALUE_DEFAULT;
        mLastComputedMeasure = null;

        highThresholdRawValue = RAW_VALUE_DEFAULT;
        lowThresholdRawValue = RAW_VALUE_DEFAULT;
    }

    /**
     * Check if is the default not initialized state
     */
    public boolean isReset() {
        // Only the type is checked. An input with a name or thresholds but type undefined still
        // counts as reset, and so does one decoded from an unknown type code.
        return (mType == SensorType.undefined);
    }


    private void checkTrads()
    {
        // Lists are tried in the order flowmeter, rain sensor, undefined, and within a list the
        // first entry that prefixes the name wins. Only that prefix is replaced with the
        // current-language label; the rest of the name stays. For example, another language's
        // rain-sensor label followed by " 3" becomes the current rain-sensor label followed by "
        // 3". The done flag stops a later list from rewriting a name already replaced.
        boolean done = false;
        for (String flowMeter_trad : flowMeter_trads) {
            if (mName.startsWith(flowMeter_trad)) {
                mName = mName.replaceFirst(flowMeter_trad, App.getInstance().getString(R.string.flowMeter));
                done = true;
                break;
            }
        }
        if (!done) {
            for (String rainSensor_trad : rainSensor_trads) {
                if (mName.startsWith(rainSensor_trad)) {
                    mName = mName.replaceFirst(rainSensor_trad, App.getInstance().getString(R.string.rainSensor));
                    done = true;
                    break;
                }
            }
        }
        if (!done) {
            for (String undefined_trad : undefined_trads) {
                if (mName.startsWith(undefined_trad)) {
                    mName = mName.replaceFirst(undefined_trad, App.getInstance().getString(R.string.undefined));
                    break;
                }
            }
        }
    }

    //endregion

    //region Public NAME

    /**
     * Get sensor's name
     */
    public String getName() {
        // Reading the name rewrites mName itself through checkTrads, so jsonEncode, the copy
        // methods and isDifferent, which read the field directly, see the translated name only
        // after this getter has run once.
        checkTrads();
        return mName;
    }

    /**
     * Set sensor's name
     */
    public void setName(String name) {
        mName = name;
    }

    //endregion

    //region Public UPDATED_AT

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    //endregion

    //region Public SENT_AT

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentAt) {
        this.sentAt = sentAt;
    }

    //endregion

    //region Public CURRENT_RAW_VALUE

    public void setCurrentRawValue(int currentRawValue) {
        this.currentRawValue = currentRawValue;
    }

    public int getCurrentRawValue() {
        return currentRawValue;
    }

    //endregion

    //region Public LAST_COMPUTED_MEASURE

    public InputMeasure getLastComputedMeasure() {
        return mLastComputedMeasure;
    }

    public void setLastComputedMeasure(InputMeasure lastComputedMeasure) {
        mLastComputedMeasure = lastComputedMeasure;
    }

    //endregion

    //region Public CALCULATED_CURRENT_VALUE

    //get calculated current value
    public double getCalculatedCurrentValue()
    {
        // Goes through the expression factor and unit conversion; it returns THRESHOLD_DEFAULT
        // while no reading has been set.
        return getCalculatedValue(getCurrentRawValue());
    }

    //endregion



    //region Public COPY
    public void copyFieldsTo(Input copy) {

        // Copies configuration, thresholds, timestamps and the last-measure reference. It does not
        // copy mId, currentRawValue or the measures list. The name is copied directly, without
        // going through checkTrads.
        copy.mName = mName;
        copy.mType = mType;
        copy.mUnitType = mUnitType;
        copy.mInterval = mInterval;
        // Going through the setters means an empty expression arrives in the copy as "x".
        copy.setFunction(mFunction);
        copy.setReverseFunction(mReverseFunction);
        copy.mLowThreshold = mLowThreshold;
        copy.mHighThreshold = mHighThreshold;
        copy.updatedAt = updatedAt;
        copy.sentAt = sentAt;
        copy.highThresholdRawValue = highThresholdRawValue;
        copy.lowThresholdRawValue = lowThresholdRawValue;

        // Only the reference is assigned, so both inputs then share one InputMeasure object.
        copy.mLastComputedMeasure = mLastComputedMeasure;

        // The loop runs over this input's array and indexes the target's array at the same
        // positions, so the target needs at least as many entries.
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].copyFieldsTo(copy.inputOutputsSettings[i]);
        }
    }

    public void copyStatusTo(Input copy) {
        // Only per-output status is copied, one entry at a time by InputOutputSettings; the length
        // requirement is the same as in copyFieldsTo.
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].copyStatusTo(copy.inputOutputsSettings[i]);
        }
    }
    //endregion

    //region Public IS_DIFFERENT


    public boolean isDifferent(Input anotherInput) {

        // Returns true at the first field that differs. mId, timestamps, current raw value, last
        // measure and measures are not compared. The expressions and name use equals, and the
        // thresholds use exact double comparison.
        if (anotherInput.mType != mType) {
            return true;
        }

        if (anotherInput.mUnitType != mUnitType) {
            return true;
        }

        if (anotherInput.mInterval != mInterval) {
            return true;
        }

        if (anotherInput.mFunction.equals(mFunction) == false) {
            return true;
        }

        if (anotherInput.mReverseFunction.equals(mReverseFunction) == false) {
            return true;
        }

        if (anotherInput.mName.equals(mName) == false) {
            return true;
        }

        if (anotherInput.mLowThreshold != mLowThreshold) {
            return true;
        }

        if (anotherInput.mHighThreshold != mHighThreshold) {
            return true;
        }

        if (anotherInput.lowThresholdRawValue != lowThresholdRawValue) {
            return true;
        }

        if (anotherInput.highThresholdRawValue != highThresholdRawValue) {
            return true;
        }

        // Settings are compared only up to the shorter of the two arrays, so extra entries on
        // either side don't affect the result.
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            if (i >= anotherInput.inputOutputsSettings.length) break;
            if (anotherInput.inputOutputsSettings[i].isDifferent(inputOutputsSettings[i])) {
                return true;
            }
        }

        return false;
    }


    public boolean isConfigurationDifferent(Input anotherInput) {

        // Narrower than isDifferent: only type, interval, name and the two raw thresholds count. A
        // change in unit, expressions, real-valued thresholds or output settings alone returns
        // false.
        if (anotherInput.mType != mType) {
            return true;
        }

        if (anotherInput.mInterval != mInterval) {
            return true;
        }

        if (anotherInput.mName.equals(mName) == false) {
            return true;
        }

        if (anotherInput.highThresholdRawValue != highThresholdRawValue) {
            return true;
        }

        if (anotherInput.lowThresholdRawValue != lowThresholdRawValue) {
            return true;
        }

        return false;
    }


    public void copyConfigurationTo(Input copy) {

        // Copies name, type and interval plus the fields of every settings entry. The target's
        // unit, expressions, thresholds, id and timestamps stay as they were.
        copy.mName = mName;
        copy.mType = mType;
        copy.mInterval = mInterval;

        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].copyFieldsTo(copy.inputOutputsSettings[i]);
        }
    }

    //endregion

    //endregion

    //region - Public JSON

    //region Public JSON_ENCODE


    /**
     * Transform object to JSON object
     */
    public JSONObject jsonEncode() {
        // initialize return value ...
        JSONObject jsonObject = new JSONObject();

        // fill JSON object ...
        try {
            // Local format: unlike jsonIJCEncode, it writes sentinel thresholds as plain numbers,
            // always includes the id, and encodes every measure and every settings entry.
            jsonObject.put(JSON_CTES_INPUT_NAME, mName);
            jsonObject.put(JSON_CTES_INPUT_TYPE, mType.getIntValue());
            jsonObject.put(JSON_CTES_INPUT_UNIT_TYPE, mUnitType.getIntValue());
            jsonObject.put(JSON_CTES_INPUT_INTERVAL, mInterval);
            jsonObject.put(JSON_CTES_INPUT_FUNCTION, mFunction);
            jsonObject.put(JSON_CTES_INPUT_FUNCTION_REVERSE, mReverseFunction);

            // THRESHOLD_DEFAULT is written as its numeric value, and jsonDecode reads it back with
            // getDouble, so unset thresholds stay unset across a local round trip.
            jsonObject.put(JSON_CTES_WEB_INPUT_LOWTHRESHOLD, mLowThreshold);
            jsonObject.put(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD, mHighThreshold);
            jsonObject.put(JSON_CTES_WEB_INPUT_LOW_THRESHOLD_RAW_VALUE, lowThresholdRawValue);
            jsonObject.put(JSON_CTES_WEB_INPUT_HIGH_THRESHOLD_RAW_VALUE, highThresholdRawValue);

            JSONArray dataCollectionJsonArray = new JSONArray();
            for (int i = 0; i < mDataCollection.size(); i++) {
                dataCollectionJsonArray.put(mDataCollection.get(i).jsonEncode());
            }

            jsonObject.put(JSON_CTES_INPUT_DATA_COLLECTION, dataCollectionJsonArray);

            JSONArray outputsSettingsJsonArray = new JSONArray();
            for (int i = 0; i < inputOutputsSettings.length; i++) {
                outputsSettingsJsonArray.put(inputOutputsSettings[i].jsonEncode());
            }

            jsonObject.put(JSON_CTES_OUTPUTS_SETTINGS, outputsSettingsJsonArray);

            // org.json's put with a null value removes the key, so a null updatedAt or sentAt
            // leaves the key out, and jsonDecode then keeps whatever value the target already had.
            jsonObject.put(JSON_CTES_WEB_UPDATED_AT, updatedAt);
            jsonObject.put(JSON_CTES_WEB_SENT_AT, sentAt);
            jsonObject.put(JSON_CTES_WEB_ID, mId);
        } catch (JSONException jsonException) {
            // nothing to do, the json exception should not happen
        }

        // return value ...
        return jsonObject;
    }


    //endregion

    //region Public JSON_ENCODE_IJC

    /**
     * Transform config to a JSONObject
     */
    public JSONObject jsonIJCEncode(int expectedNumberOfOutputSettings) {
        // initialize return value ...
        JSONObject jsonObject = new JSONObject();

        // fill JSON object ...
        try {
            // An empty id is left out, so an input without an id produces an object with no id key
            // at all.
            if (mId.isEmpty() == false) {
                jsonObject.put(JSON_CTES_WEB_ID, mId);
            }
            jsonObject.put(JSON_CTES_WEB_INPUT_NAME, mName);
            jsonObject.put(JSON_CTES_WEB_INPUT_TYPE, mType.getIntValue());
            jsonObject.put(JSON_CTES_WEB_INPUT_UNIT_TYPE, mUnitType.getIntValue());
            jsonObject.put(JSON_CTES_WEB_INPUT_INTERVAL, mInterval);
            jsonObject.put(JSON_CTES_WEB_INPUT_FUNCTION, mFunction);
            jsonObject.put(JSON_CTES_WEB_INPUT_FUNCTION_REVERSE, mReverseFunction);

            // default values are sent as null
            jsonObject.put(JSON_CTES_WEB_INPUT_LOWTHRESHOLD,   getLowThreshold()!=THRESHOLD_DEFAULT?      getLowThreshold():           JSONObject.NULL);
            jsonObject.put(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD,  getHighThreshold()!=THRESHOLD_DEFAULT?     getHighThreshold():          JSONObject.NULL);
            jsonObject.put(JSON_CTES_WEB_INPUT_LOW_THRESHOLD_RAW_VALUE,  getLowThresholdRawValue()!=RAW_VALUE_DEFAULT? getLowThresholdRawValue():  JSONObject.NULL);
            jsonObject.put(JSON_CTES_WEB_INPUT_HIGH_THRESHOLD_RAW_VALUE, getHighThresholdRawValue()!=RAW_VALUE_DEFAULT? getHighThresholdRawValue():JSONObject.NULL);

            JSONArray outputsSettingsJsonArray = new JSONArray();
            for (int i = 0; i < inputOutputsSettings.length; i++) {

                // Only the first expectedNumberOfOutputSettings entries are sent. With 12 entries
                // and 4 expected, indexes 0 to 3 go out; a count above the array length sends
                // every entry, and zero or less sends an empty array.
                if (i < expectedNumberOfOutputSettings) {

                    outputsSettingsJsonArray.put(inputOutputsSettings[i].jsonIJCEncode());
                }
            }

            // Stored under the web key settings. Measures and timestamps are not written in this
            // format.
            jsonObject.put(JSON_CTES_WEB_OUTPUTS_SETTINGS, outputsSettingsJsonArray);

        } catch (JSONException jsonException) {
            // nothing to do, the json exception should not happen
        }

        // return value ...
        return jsonObject;
    }


    //endregion



    //region Public JSON_DECODE_IJC

    public void jsonIJCDecode(JSONObject jsonObject) {

        // Each field sits in its own try block, so a key that is missing or can't be read as the
        // expected type leaves that field at its current value and decoding moves on. On a freshly
        // constructed input, absent fields therefore keep resetAll's defaults.
        try {
            mName = jsonObject.getString(JSON_CTES_WEB_INPUT_NAME);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            // An unknown type code becomes undefined rather than failing, which makes isReset
            // return true afterwards.
            mType = SensorType.fromIntValue(jsonObject.getInt(JSON_CTES_WEB_INPUT_TYPE));
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mUnitType = SensorUnit.fromIntValue(jsonObject.getInt(JSON_CTES_WEB_INPUT_UNIT_TYPE));
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mInterval = jsonObject.getInt(JSON_CTES_WEB_INPUT_INTERVAL);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            // Stored as read, so an empty expression is not turned into "x" here;
            // parseFactorFromFunction still treats an empty expression as factor 1.0.
            mFunction = jsonObject.getString(JSON_CTES_WEB_INPUT_FUNCTION);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mReverseFunction = jsonObject.getString(JSON_CTES_WEB_INPUT_FUNCTION_REVERSE);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        // The opt reads never throw. A missing key, or the JSON null that jsonIJCEncode writes for
        // an unset value, falls back to the sentinel, so unset thresholds survive a web round
        // trip.
        mLowThreshold = jsonObject.optDouble(JSON_CTES_WEB_INPUT_LOWTHRESHOLD, THRESHOLD_DEFAULT);
        mHighThreshold = jsonObject.optDouble(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD, THRESHOLD_DEFAULT);
        lowThresholdRawValue = jsonObject.optInt(JSON_CTES_WEB_INPUT_LOW_THRESHOLD_RAW_VALUE, RAW_VALUE_DEFAULT);
        highThresholdRawValue = jsonObject.optInt(JSON_CTES_WEB_INPUT_HIGH_THRESHOLD_RAW_VALUE, RAW_VALUE_DEFAULT);


        try {
            JSONArray outputsSettingsJsonArray = jsonObject.getJSONArray(JSON_CTES_WEB_OUTPUTS_SETTINGS);
            // Array elements beyond the local array's length are dropped. A null or non-object
            // element is skipped and leaves that index's settings untouched.
            for (int i = 0; i < outputsSettingsJsonArray.length(); i++) {
                if (i < inputOutputsSettings.length) {
                    JSONObject inpObj = outputsSettingsJsonArray.optJSONObject(i);
                    if(inpObj != null) {
                        inputOutputsSettings[i].jsonIJCDecode(inpObj);
                    }
                } else break;
            }
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            updatedAt = jsonObject.getString(JSON_CTES_WEB_UPDATED_AT);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            sentAt = jsonObject.getString(JSON_CTES_WEB_SENT_AT);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mId = jsonObject.getString(JSON_CTES_WEB_ID);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            // A fresh measure is built before parsing. When the object has no last measure, the
            // catch sets the field back to null, so an earlier measure never survives a decode.
            mLastComputedMeasure = new InputMeasure();
            mLastComputedMeasure.jsonIJCDecode(jsonObject.getJSONObject(JSON_CTES_WEB_LAST_COMPUTED_MEASURE));
        } catch (JSONException jsonException) {
            // nothing to do
            mLastComputedMeasure = null;
        }

    }


    //endregion




    //region Public JSON_DECODE

    /**
     * Read object properties from JSON object
     */
    public void jsonDecode(JSONObject jsonObject) {
        // Same per-field tolerance as jsonIJCDecode, but the thresholds are read with getDouble
        // and getInt, so a missing threshold key keeps the current value instead of falling back
        // to the sentinel.
        try {
            mName = jsonObject.getString(JSON_CTES_INPUT_NAME);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mType = SensorType.fromIntValue(jsonObject.getInt(JSON_CTES_INPUT_TYPE));
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mUnitType = SensorUnit.fromIntValue(jsonObject.getInt(JSON_CTES_INPUT_UNIT_TYPE));
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mInterval = jsonObject.getInt(JSON_CTES_INPUT_INTERVAL);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mFunction = jsonObject.getString(JSON_CTES_INPUT_FUNCTION);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mReverseFunction = jsonObject.getString(JSON_CTES_INPUT_FUNCTION_REVERSE);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mLowThreshold = jsonObject.getDouble(JSON_CTES_WEB_INPUT_LOWTHRESHOLD);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mHighThreshold = jsonObject.getDouble(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            lowThresholdRawValue = jsonObject.getInt(JSON_CTES_WEB_INPUT_LOW_THRESHOLD_RAW_VALUE);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            highThresholdRawValue = jsonObject.getInt(JSON_CTES_WEB_INPUT_HIGH_THRESHOLD_RAW_VALUE);
        } catch (JSONException jsonException) {
            // nothing to do
        }


        try {
            // Decoded measures are appended to the existing list, which is not cleared first, so
            // decoding twice into the same input duplicates them. If an element fails partway
            // through, the measures already appended stay.
            JSONArray dataCollectionJsonArray = jsonObject.getJSONArray(JSON_CTES_INPUT_DATA_COLLECTION);
            for (int i = 0; i < dataCollectionJsonArray.length(); i++) {
                InputMeasure inputMeasure = new InputMeasure();
                inputMeasure.jsonDecode((JSONObject) dataCollectionJsonArray.get(i));
                mDataCollection.add(inputMeasure);
            }
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            JSONArray outputsSettingsJsonArray = jsonObject.getJSONArray(JSON_CTES_OUTPUTS_SETTINGS);
            for (int i = 0; i < outputsSettingsJsonArray.length(); i++) {
                // getJSONObject throws on a non-object element, which ends the loop there; the
                // earlier entries are already decoded and the later ones keep their values.
                if (i < inputOutputsSettings.length)
                    inputOutputsSettings[i].jsonDecode(outputsSettingsJsonArray.getJSONObject(i));
                else
                    break;
            }
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            updatedAt = jsonObject.getString(JSON_CTES_WEB_UPDATED_AT);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            sentAt = jsonObject.getString(JSON_CTES_WEB_SENT_AT);
        } catch (JSONException jsonException) {
            // nothing to do
        }

        try {
            mId = jsonObject.getString(JSON_CTES_WEB_ID);
        } catch (JSONException jsonException) {
            // nothing to do
        }
    }

    //endregion

    //endregion

    //region - Parcelable Methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {

        // Fields are written in a fixed sequence that the Parcel constructor reads back one for
        // one, so a field added or moved here has to be added or moved there at the same position.
        // Type and unit travel as their integer codes.
        destination.writeString(mName);
        destination.writeInt(mType.getIntValue());
        destination.writeInt(mUnitType.getIntValue());
        destination.writeInt(mInterval);
        destination.writeString(mFunction);

        destination.writeDouble(mLowThreshold);
        destination.writeDouble(mHighThreshold);
        destination.writeString(updatedAt);
        destination.writeString(sentAt);
        destination.writeString(mId);

        // writeTypedArray records the array's length, so the receiving Input gets an array of the
        // same length rather than a fresh 12-entry one.
        destination.writeTypedArray(inputOutputsSettings, 0);
        destination.writeString(mReverseFunction);

        destination.writeInt(lowThresholdRawValue);
        destination.writeInt(highThresholdRawValue);
    }

    /**
     * Required by the Parcelable contract. createFromParcel hands the parcel to the private Parcel
     * constructor, and newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<Input> CREATOR = new Parcelable.Creator<Input>() {

        @Override
        public Input createFromParcel(Parcel source) {

            return new Input(source);
        }

        @Override
        public Input[] newArray(int size) {

            return new Input[size];
        }
    };

    /**
     * Fields are read in the order writeToParcel writes them, and the settings array takes
     * whatever length was parcelled. Fields that are not parcelled start empty or unset: the data
     * collection is empty, the last computed measure is null, and the current raw value is
     * RAW_VALUE_DEFAULT.
     */
    private Input(Parcel source) {

        mName = source.readString();

        mType = SensorType.fromIntValue(source.readInt());
        mUnitType = SensorUnit.fromIntValue(source.readInt());

        mInterval = source.readInt();
        mFunction = source.readString();

        mLowThreshold = source.readDouble();
        mHighThreshold = source.readDouble();

        updatedAt = source.readString();
        sentAt = source.readString();
        mId = source.readString();

        // Each entry is rebuilt through InputOutputSettings.CREATOR, so settings entries need
        // their own parcel order to stay in step as well.
        inputOutputsSettings = source.createTypedArray(InputOutputSettings.CREATOR);
        mReverseFunction = source.readString();

        lowThresholdRawValue = source.readInt();
        highThresholdRawValue = source.readInt();

        mDataCollection = new ArrayList<InputMeasure>();
        currentRawValue = RAW_VALUE_DEFAULT;
    }
    //endregion

    /**
     * Determine if the sensor type is a powered sensor.
     */
    public static boolean isAlimentedType(SensorType sensorType) {
        // Returns true only for pressureSensor, moistureSensor2, solarIrradianceSensor and
        // moistureSensor3; every other case breaks out of the switch and reaches the final false.
        switch (sensorType) {
            case undefined:
                break;
            case flowmeter:
                break;
            case rainSensor:
                break;
            case moistureSensor1:
                break;
            case thermometer1:
                break;
            case thermometer2:
                break;
            case pHSensor:
                break;
            case redoxSensor:
                break;
            case pressureSensor:
                return true;
            case conductivitySensor:
                break;
            case anemometer1:
                break;
            case anemometer2:
                break;
            case moistureSensor2:
                return true;
            case dendrometer:
                break;
            case pluviometer:
                break;
            case solarIrradianceSensor:
                return true;
            case moistureSensor3:
                return true;
            case pressureSwitchNO:
                break;
            case pressureSwitchNC:
                break;
        }
        return false;
    }

    public static boolean isCumulative(SensorType sensorType)
    {
        // True only for flowmeter and pluviometer. The result also picks the bar counts in
        // getBarNumberForTab and, through isThresholdEvaluatedDaily, the daily threshold mode.
        switch (sensorType) {
            case undefined:
                break;
            case flowmeter:
                return true;
            case rainSensor:
                break;
            case moistureSensor1:
                break;
            case solarIrradianceSensor:
                break;
            case thermometer1:
                break;
            case thermometer2:
                break;
            case pHSensor:
                break;
            case redoxSensor:
                break;
            case pressureSensor:
                break;
            case conductivitySensor:
                break;
            case anemometer1:
                break;
            case anemometer2:
                break;
            case moistureSensor2:
                break;
            case dendrometer:
                break;
            case pluviometer:
                return true;
            case moistureSensor3:
                break;
            case pressureSwitchNO:
                break;
            case pressureSwitchNC:
                break;
        }
        return false;
    }

    /**
     * Determine if threshold is evaluated daily (cumulative measure: volume or precipitation)
     * or per interval.
     */
    public static boolean isThresholdEvaluatedDaily(SensorType sensorType) {
        // Returns the same set of types as isCumulative: flowmeter and pluviometer.
        return isCumulative(sensorType);
    }

    //Calculate value from rawValue
    private double getCalculatedValue(int rawValue)
    {
        // The unset sentinel maps straight to THRESHOLD_DEFAULT and skips the factor and unit
        // conversion, so it is never scaled into an ordinary-looking number.
        if (rawValue == Input.RAW_VALUE_DEFAULT) return Input.THRESHOLD_DEFAULT;

        double correctedRawValue = (double)rawValue;
        // Worked example: raw 250 with expression "x/10" gives 25.0. For a liter input under an
        // Imperial locale that becomes 25 × 0.26417 ≈ 6.60 gallons; under Metric it stays 25.0.
        double calculatedValueFactor = parseFactorFromFunction();

        //we apply conversion if needed
        double calculatedValue = correctedRawValue / calculatedValueFactor;
        calculatedValue = mUnitType.applyUnitSystemConversionIfNeeded(calculatedValue);
        return calculatedValue;
    }

    //Calculate rawValue from value
    public int calculateRawValue(double calculatedValue)
    {
        // Inverse of getCalculatedValue: unit conversion is undone first, then the factor is
        // applied. For the liter input above, 6.60 gallons reverts to about 25.0 liters, times 10
        // gives 250, and rounding yields 250. The sentinel check comes first, so an unset value
        // stays unset.
        if (calculatedValue ==
                Input.THRESHOLD_DEFAULT) return Input.RAW_VALUE_DEFAULT;

        //we revert conversion if needed
        double correctedCalculatedValue = mUnitType.revertUnitSystemConversionIfNeeded(calculatedValue);

        double calculatedValueFactor = parseFactorFromFunction();

        correctedCalculatedValue = (correctedCalculatedValue) * calculatedValueFactor;

        // Math.round returns a long here, and the cast to int keeps only its low 32 bits, so only
        // results inside the int range come back unchanged.
        return (int)Math.round(correctedCalculatedValue);
    }




    //region - Local TESTING Functions (SHOULD NOT BE TOUCHED WITHOUT UNDERSTANDING) 
    /**
     * Functions used to generate fake data
     * @param startDate the time millis of the first bar
     * @param interval the interval of time between each bar
     */
    public void setupRandomDataCollection(long startDate, long interval, int tabId){

        // Builds random measures with consecutive indexes starting at startDate, one per bar as
        // counted by getBarNumberForTab, then replaces mDataCollection with them.
        GregorianCalendar cal=new GregorianCalendar();
        cal.setTimeInMillis(startDate);
        int numberOfBars = getBarNumberForTab(tabId, interval);

        ArrayList<InputMeasure> measures=new ArrayList<>();
        for (int i = 0; i < numberOfBars; i++) {
            InputMeasure m=new InputMeasure();
            m.setIndex(i);
            m.setTimestamp(
                    WFBLUtils.getTimeRepresentation(cal.getTimeInMillis()));

                // Values are scaled per type: 0 to 40 for thermometers, 0 to 14 for pH, 0 to 800
                // for redox and 0 to 100 otherwise. The rain sensor gets 0 or 1, with its first
                // two bars forced to 1.
                switch (mType){
                    case flowmeter:
                        m.setValue(Math.random()*100);
                        break;
                    case rainSensor:
                        m.setValue(Math.round(Math.random()));
                        if(i==0 || i==1) m.setValue(0+1);

                        break;
                    case moistureSensor1:
                        m.setValue(Math.random() * 100);
                        break;
                    case moistureSensor2:
                        m.setValue(Math.random() * 100);
                        break;
                    case solarIrradianceSensor:
                        m.setValue(Math.random() * 100);
                        break;
                    case thermometer1:
                        m.setValue(Math.random() * 40);
                        break;
                    case thermometer2:
                        m.setValue(Math.random() * 40);
                        break;
                    case pHSensor:
                        m.setValue(Math.random() * 14);
                        break;
                    case redoxSensor:
                        m.setValue(Math.random() * 800);
                        break;
                    case pressureSensor:
                        m.setValue(Math.random() * 100);
                        break;
                    case conductivitySensor:
                        m.setValue(Math.random() * 100);
                        break;
                    case anemometer1:
                        m.setValue(Math.random() * 100);
                        break;
                    case anemometer2:
                        m.setValue(Math.random() * 100);
                        break;
                    default:
                        m.setValue(Math.random() * 100);
                        break;
                }


            measures.add(m);

            // The calendar advances one hour, day, week, month or year for tabs 0 to 4. Any other
            // tab id leaves every bar on the same timestamp.
            switch (tabId) {
                case 0:
                    cal.add(Calendar.HOUR, 1);
                    break;
                case 1:
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    break;
                case 2:
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                    break;
                case 3:
                    cal.add(Calendar.MONTH, 1);
                    break;
                case 4:
                    cal.add(Calendar.YEAR, 1);
                    break;
            }
        }

        setDataCollection(measures);
    }


    public int getBarNumberForTab(int tabId, long interval){
        // An undefined type gets no bars, whatever the tab.
        if(getType() == SensorType.undefined){
            return 0;
        }

        if(isCumulative(getType()) == false) {

            // For a non-cumulative type, tab 0 gives 1440 divided by the interval (interval 15
            // gives 96), so the interval must not be 0 there or the integer division throws. Tabs
            // 1 and 2 give a fixed 288 and 672, and tabs 3 and 4 fall through to 0.
            if (tabId == 0) {
                return 24*60 / getInterval();
            }
            if (tabId == 1) {
                return 24*12; // last 24h
            }
            if (tabId == 2) {
                return 7*96; // last 7 days
            }
        }else{

            // Cumulative types get fixed counts per tab: 24, 12, 4, 12 and 3 for tabs 0 to 4.
            if (tabId == 0) {
                return 24;
            }
            if (tabId == 1) {
                return 12;
            }
            if (tabId == 2) {
                return 4;
            }
            if (tabId == 3) {
                return 12;
            }
            if (tabId == 4) {
                return 3;
            }
        }

        return 0;
    }


    //endregion


    //region - Threshold and schedule

    public int calculateLowDebitPercentage() {

        // Integer.MAX_VALUE marks an entry without a percentage. The first entry that has one
        // speaks for the whole input, and MAX_VALUE is returned when none does.
        for (int index = 0; index < inputOutputsSettings.length; index++) {

            if (inputOutputsSettings[index].getLowDebitPercentage() != Integer.MAX_VALUE) {

                return inputOutputsSettings[index].getLowDebitPercentage();
            }
        }

        return Integer.MAX_VALUE;
    }


    public void setLowDebitPercentage(int newLowDebitPercentage) {

        // Writes the same value to every entry, so after this call the getter finds it at entry 0.
        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].setLowDebitPercentage(newLowDebitPercentage);
        }
    }


    public int calculateHighDebitPercentage() {

        // Same first-set-entry rule as calculateLowDebitPercentage, with Integer.MAX_VALUE as the
        // unset marker.
        for (int index = 0; index < inputOutputsSettings.length; index++) {

            if (inputOutputsSettings[index].getHighDebitPercentage() != Integer.MAX_VALUE) {

                return inputOutputsSettings[index].getHighDebitPercentage();
            }
        }

        return Integer.MAX_VALUE;
    }


    public void setHighDebitPercentage(int newHighDebitPercentage) {

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].setHighDebitPercentage(newHighDebitPercentage);
        }
    }


    //region - Threshold and schedule
    public int parseLowDebitAction() {

        for (int index = 0; index < inputOutputsSettings.length; index++) {

            // Here 0 plays the role of unset: the first nonzero action wins, and 0 is returned
            // when every entry holds 0.
            if (inputOutputsSettings[index].getLowDebitAction() != 0) {

                return inputOutputsSettings[index].getLowDebitAction();
            }
        }

        return 0;
    }

    public void setLowDebitAction(int action) {

        // Broadcast to every entry, like the percentage setters, so all outputs share one low
        // action.
        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].setLowDebitAction(action);
        }
    }
    //endregion

    //region - Threshold and schedule
    public int parseHighDebitAction() {

        for (int index = 0; index < inputOutputsSettings.length; index++) {

            // Same rule as parseLowDebitAction, applied to the high action.
            if (inputOutputsSettings[index].getHighDebitAction() != 0) {

                return inputOutputsSettings[index].getHighDebitAction();
            }
        }

        return 0;
    }

    public void setHighDebitAction(int action) {

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].setHighDebitAction(action);
        }
    }
    //endregion

    //region - Threshold and schedule

    public int getLeakAlertVolumeRawValue() {
        // Returns the first entry value that differs from Integer.MAX_VALUE, or MAX_VALUE when
        // there is none. That equals RAW_VALUE_DEFAULT, so getLeakAlertVolumeCalculatedValue turns
        // it into THRESHOLD_DEFAULT.
        int leakAlertVolumeRawValue = Integer.MAX_VALUE;
        for (int index = 0; index < inputOutputsSettings.length; index++) {
            leakAlertVolumeRawValue = inputOutputsSettings[index].getOutputLeakAlertVolumeRawValue();
            if (leakAlertVolumeRawValue != Integer.MAX_VALUE) break;
        }
        return leakAlertVolumeRawValue;
    }

    public void setLeakAlertVolumeRawValue(int leakAlertVolumeRawValue) {

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].setOutputLeakAlertVolumeRawValue(leakAlertVolumeRawValue);
        }
    }




    public double getLeakAlertVolumeCalculatedValue() {
        return getCalculatedValue(getLeakAlertVolumeRawValue());
    }

    public void setLeakAlertVolumeCalculatedValue(double newLeakAlertVolumeCalculatedValue) {
        // The displayed value goes through calculateRawValue, so unit conversion and the
        // expression factor are undone before the raw result is written to every entry;
        // THRESHOLD_DEFAULT maps back to the unset raw sentinel.
        setLeakAlertVolumeRawValue(calculateRawValue(newLeakAlertVolumeCalculatedValue));
    }




    //endregion

    //region - Threshold and schedule
    public int getSettlingTimeOn() {
        // 0 means unset. The loop keeps the last value read and stops at the first nonzero one, so
        // an all-zero array or an empty one gives 0.
        int settlingTimeOn = 0;
        for (int index = 0; index < inputOutputsSettings.length; index++) {
            settlingTimeOn = inputOutputsSettings[index].getOutputSettlingTimeOn();
            if (settlingTimeOn != 0) break;
        }

        return settlingTimeOn;
    }

    public void setSettlingTimeOn(int newSettlingTimeOn) {

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].setOutputSettlingTimeOn(newSettlingTimeOn);
        }
    }


    public int getSettlingTimeOff() {
        // Same first-nonzero rule as getSettlingTimeOn, applied to the off delay.
        int settlingTimeOff = 0;
        for (int index = 0; index < inputOutputsSettings.length; index++) {
            settlingTimeOff = inputOutputsSettings[index].getOutputSettlingTimeOff();
            if (settlingTimeOff != 0) break;
        }

        return settlingTimeOff;
    }

    public void setSettlingTimeOff(int newSettlingTimeOff) {

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].setOutputSettlingTimeOff(newSettlingTimeOff);
        }
    }


    public boolean hasAlerts() {
        // Becomes true as soon as any entry reports alerts, and the loop stops there.
        boolean hasAlerts = false;

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            if (inputOutputsSettings[index].hasAlerts()) {
                hasAlerts = true;
                break;
            }
        }

        return hasAlerts;
    }

    public void ackAlerts() {
        for (int index = 0; index < inputOutputsSettings.length; index++) {
            // Acknowledges every entry, not only those reporting alerts.
            inputOutputsSettings[index].ackAlerts();
        }
    }


    public int getNominalRawValueForOutput(int outputIdx) {
        // Reads one entry's nominal raw value; outputIdx must lie within the array.
        return getInputOutputsSettings(outputIdx).getOutputNominalRawValue();
    }

    public void setNominalRawValueForOutput(int outputIdx, int rawValue) {

        // The four aggregate values are captured before the nominal value changes and written back
        // to every entry afterwards. Whatever setOutputNominalRawValue does to that entry's
        // percentages or actions, all entries finish with the values read beforehand, and entries
        // that disagreed before now share the first set value.
        int lowThresholdPercentage = calculateLowDebitPercentage();
        int highThresholdPercentage = calculateHighDebitPercentage();
        int lowAction = parseLowDebitAction();
        int highAction = parseHighDebitAction();

        getInputOutputsSettings(outputIdx).setOutputNominalRawValue(rawValue);


        setLowDebitPercentage(lowThresholdPercentage);
        setHighDebitPercentage(highThresholdPercentage);
        setLowDebitAction(lowAction);
        setHighDebitAction(highAction);


    }

    public void setNominalCalculatedValueForOutput(int outputIdx, double calculatedValue) {

        // Same capture-and-restore sequence as setNominalRawValueForOutput; the displayed value is
        // first turned into a raw one by calculateRawValue.
        int lowThresholdPercentage = calculateLowDebitPercentage();
        int highThresholdPercentage = calculateHighDebitPercentage();
        int lowAction = parseLowDebitAction();
        int highAction = parseHighDebitAction();
        getInputOutputsSettings(outputIdx).setOutputNominalRawValue(calculateRawValue(calculatedValue));
        setLowDebitPercentage(lowThresholdPercentage);
        setHighDebitPercentage(highThresholdPercentage);
        setLowDebitAction(lowAction);
        setHighDebitAction(highAction);


    }

    public double getNominalCalculatedValueForOutput(int outputIdx) {
        // Returns THRESHOLD_DEFAULT when the entry's nominal raw value is the unset sentinel;
        // otherwise the raw value is scaled and unit-converted like any reading.
        return getCalculatedValue(getInputOutputsSettings(outputIdx).getOutputNominalRawValue());
    }


    //endregion

}
