package fr.welmevio.solemwf.data_model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.models.AgriculturalStatusData;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.MasterValveProgram;
import fr.welmevio.solemwf.data_model.models.MasterValveStatusData;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.products.Product;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.KeyGenerator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the activities and the products: bitmap and screen helpers, texts, the
 * decoding of a device's status answer into a product, the status line shown on the device screens,
 * the consistency checks run before a programming is sent, and the QR code payload parsing.
 *
 * <p>A status answer is the "statut" bundle of an answer (see com.tcp.XmlModule, whose keys the BLE
 * frame decoding shares). Its values are read either as numbers or as the text of the XML
 * elements:
 * <ul>
 * <li>{@code batteryVoltage} (int, -1 or absent: unknown) and {@code rssi} (level 0..4, text or
 * int);</li>
 * <li>{@code etat}: watering enabled (1, true, "on", "marche") or stopped (0, false, "off",
 * "arret");</li>
 * <li>{@code delai}: days of the stop when stopped, 1..15; absent or 0 means a permanent stop;</li>
 * <li>{@code origine}: 0 or "auto"/"programme" for a programmed watering, any other number or
 * "manuel" for a manual one;</li>
 * <li>{@code encourspgm}: running program, 1-based number or letter A, B, C…; 0 for none;</li>
 * <li>{@code encoursvoie}: running station, 1-based; 0 for none;</li>
 * <li>{@code dureerestante}: remaining time of the running station in minutes, as a number or
 * "HH:MM";</li>
 * <li>{@code sonde}: the sensor (rain sensor) alert, boolean, 0/1 or text;</li>
 * <li>{@code defautsvoies}: stations in fault, 1-based, as an int array, an integer list or a text
 * list ("2,5");</li>
 * <li>{@code modebrumisation}: boolean, the controller runs in misting mode.</li>
 * </ul>
 */
public class Utilitaires {

    public static final String STATUS_BATTERY_VOLTAGE = "batteryVoltage";
    public static final String STATUS_RSSI = "rssi";
    public static final String STATUS_STATE = "etat";
    public static final String STATUS_DELAY = "delai";
    public static final String STATUS_ORIGIN = "origine";
    public static final String STATUS_RUNNING_PROGRAM = "encourspgm";
    public static final String STATUS_RUNNING_STATION = "encoursvoie";
    public static final String STATUS_REMAINING_TIME = "dureerestante";
    public static final String STATUS_SENSOR = "sonde";
    public static final String STATUS_STATIONS_IN_FAULT = "defautsvoies";
    public static final String STATUS_MISTING_MODE = "modebrumisation";

    /** Keys of one line of a lighting status answer ("lightingStatus" list). */
    public static final String LIGHTING_INDEX = "index";
    public static final String LIGHTING_STATE = "state";
    public static final String LIGHTING_ORIGIN = "origin";
    public static final String LIGHTING_TIME = "time";
    public static final String LIGHTING_ON_TIME = "onTime";

    /** Off state meaning "stopped until further notice" (IrrigationStatusData). */
    private static final int OFF_PERMANENT = 255;

    /** Width of one grid column, in dp. A 360 dp wide phone gets 3 columns. */
    private static final float GRID_COLUMN_WIDTH_DP = 120f;

    /** ISO 3166 codes of the countries of the Americas (North, Central, South and the Caribbean). */
    private static final Set<String> AMERICAN_COUNTRIES = new HashSet<>(Arrays.asList(
            "AG", "AI", "AR", "AW", "BB", "BL", "BM", "BO", "BQ", "BR", "BS", "BZ", "CA", "CL", "CO",
            "CR", "CU", "CW", "DM", "DO", "EC", "FK", "GD", "GF", "GL", "GP", "GT", "GY", "HN", "HT",
            "JM", "KN", "KY", "LC", "MF", "MQ", "MS", "MX", "NI", "PA", "PE", "PM", "PR", "PY", "SR",
            "SV", "SX", "TC", "TT", "UM", "US", "UY", "VC", "VE", "VG", "VI"));

    private Utilitaires() {}

    //==============================================================================================
    // Screen and bitmap helpers
    //==============================================================================================

    /**
     * Decodes a bitmap resource subsampled by a power of two so that it stays at least
     * reqWidth x reqHeight, instead of loading it at full size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Number of grid columns that fit the screen width, at least 1.
     */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return Math.max(1, (int) (dpWidth / GRID_COLUMN_WIDTH_DP));
    }

    /**
     * Height of the system status bar in pixels, 0 when the system does not tell it.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return (resourceId > 0) ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    //==============================================================================================
    // Texts and values
    //==============================================================================================

    /**
     * The text with its first letter in upper case, e.g. "lundi" gives "Lundi".
     */
    public static String getSentenceCasedText(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * Bytes as upper case hexadecimal, each byte followed by a space, e.g. {0x0A, 0xFF} gives
     * "0A FF ".
     */
    public static String toHexa(byte[] data) {
        StringBuilder sbHexaString = new StringBuilder(3 * data.length);
        for (byte b : data) {
            sbHexaString.append(String.format("%02X ", b));
        }
        return sbHexaString.toString();
    }

    /**
     * A random 128-bit key (LoRaWAN AppKey) as 32 upper case hexadecimal digits.
     */
    public static String generateAES128BitsKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        return toHexa(generator.generateKey().getEncoded()).replace(" ", "");
    }

    /**
     * Whether the ISO 3166 country code (Locale.getCountry()) is a country of the Americas.
     */
    public static boolean isAnAmericanCountry(String countryCode) {
        return countryCode != null && AMERICAN_COUNTRIES.contains(countryCode.toUpperCase(Locale.US));
    }

    /**
     * Reads a device QR code. The answer holds "serialNumber" (String) and, for the grouping
     * categories, "probes" (JSONArray) and "inventory" (JSONArray of objects with "serialNumber" and
     * "probes"). Two forms are read: a JSON object carrying those keys, or the bare serial number
     * (hexadecimal digits, the product type first). Returns null for anything else.
     * <p>
     * The categories of ProductCategory.usesEncryptedSerialNumbers() print an encrypted serial
     * number; nothing in the app tells how it is encrypted, so it is not decoded here: the serial
     * numbers are taken as they are written.
     */
    public static JSONObject getParamsFromQRCode(String qrCode, Product.ProductCategory productCategory) {
        if (qrCode == null) {
            return null;
        }
        String payload = qrCode.trim();
        if (payload.isEmpty()) {
            return null;
        }
        try {
            if (payload.startsWith("{")) {
                JSONObject json = new JSONObject(payload);
                return json.has("serialNumber") ? json : null;
            }
            if (payload.matches("[0-9A-Fa-f]+")) {
                JSONObject json = new JSONObject();
                json.put("serialNumber", payload.toUpperCase(Locale.US));
                return json;
            }
        } catch (JSONException e) {
            // Not a readable code
        }
        return null;
    }

    //==============================================================================================
    // Status answers
    //==============================================================================================

    /**
     * Applies a watering controller's status answer: battery, signal, and the watering state in
     * irrigationStatusData (stop and its days, origin, running program and station, remaining time,
     * sensor alert, stations in fault). Keys absent from the answer leave their values unchanged.
     * The misting mode flag is left to the caller.
     */
    public static void setStatusIrrigation(Product product, Bundle status) {
        if (product == null || status == null) {
            return;
        }
        applyGeneralStatus(product, status);

        IrrigationStatusData data = product.irrigationStatusData;
        if (data == null) {
            return;
        }
        if (status.containsKey(STATUS_STATE)) {
            // A new state replaces the running information, not the alerts.
            data.resetEnCoursSansAlarme();
            if (readState(status.get(STATUS_STATE))) {
                data.setOffState(0);
            } else {
                int delay = readInt(status, STATUS_DELAY, 0);
                data.setOffState((delay > 0 && delay <= 15) ? delay : OFF_PERMANENT);
            }
        }
        if (status.containsKey(STATUS_ORIGIN)) {
            data.setOrgManuel(readManualOrigin(status.get(STATUS_ORIGIN)));
        }
        if (status.containsKey(STATUS_RUNNING_PROGRAM)) {
            data.setEncoursPgm(readProgramNumber(status.get(STATUS_RUNNING_PROGRAM)));
        }
        if (status.containsKey(STATUS_RUNNING_STATION)) {
            data.setEncoursStation(Math.max(0, readInt(status, STATUS_RUNNING_STATION, 0)));
        }
        if (status.containsKey(STATUS_REMAINING_TIME)) {
            data.setDureeRestante(readMinutes(status.get(STATUS_REMAINING_TIME)));
        }
        if (status.containsKey(STATUS_SENSOR)) {
            data.setSensorAlert(readBoolean(status.get(STATUS_SENSOR)));
        }
        applyStationsInFault(data, status);
    }

    /**
     * Applies a misting controller's status answer: the same fields as setStatusIrrigation, and the
     * misting mode when the answer tells it, so an answer with modebrumisation false ends misting.
     */
    public static void setMistingStatus(Product product, Bundle status) {
        if (product == null || status == null) {
            return;
        }
        setStatusIrrigation(product, status);
        if (product.mistingData != null && status.containsKey(STATUS_MISTING_MODE)) {
            product.mistingData.setMisting(readBoolean(status.get(STATUS_MISTING_MODE)));
        }
    }

    /**
     * Applies the "statut" part of an agricultural controller's answer (the programs' state comes
     * in the AgriculturalStatusData parcel): battery, signal, sensor alert and stations in fault.
     * A null answer does nothing.
     */
    public static void setAgriculturalStatus(Product product, Bundle status) {
        if (product == null || status == null) {
            return;
        }
        applyGeneralStatus(product, status);
        if (product.agriculturalStatusData != null && status.containsKey(STATUS_SENSOR)) {
            product.agriculturalStatusData.setSensorAlert(readBoolean(status.get(STATUS_SENSOR)));
        }
        if (product.irrigationStatusData != null) {
            applyStationsInFault(product.irrigationStatusData, status);
        }
    }

    /**
     * Applies the "statut" part of a master valve controller's answer (the valves' state comes in
     * the MasterValveStatusData parcel): battery, signal and stations in fault. A null answer does
     * nothing.
     */
    public static void setMasterValveStatus(Product product, Bundle status) {
        if (product == null || status == null) {
            return;
        }
        applyGeneralStatus(product, status);
        if (product.irrigationStatusData != null) {
            applyStationsInFault(product.irrigationStatusData, status);
        }
    }

    /**
     * Applies the "statut" part of a lighting controller's answer: battery and signal. A null
     * answer does nothing.
     */
    public static void setLightingStatus(Product product, Bundle status) {
        if (product == null || status == null) {
            return;
        }
        applyGeneralStatus(product, status);
    }

    /**
     * Copies the relay lines' state of a lighting controller's answer ("lightingStatus") into
     * lightingStatusData. Each element is one line, as a Bundle with "index" (0-based line, default
     * its position), "state" (the LightingStatusData state: 0, 1 or 2), "origin" (0 local/manual,
     * 1 remote), "time" (minutes left, a number or "H:MM") and optionally "onTime" (minutes in
     * state 1). An element that is already a LightingStatusData gives the line of its position.
     */
    public static void setLightingStatus(Product product, List<?> lightingStatus) {
        if (product == null || lightingStatus == null || product.lightingStatusData == null) {
            return;
        }
        LightingStatusData destination = product.lightingStatusData;
        for (int i = 0; i < lightingStatus.size(); i++) {
            Object element = lightingStatus.get(i);
            if (element instanceof Bundle) {
                Bundle line = (Bundle) element;
                int index = readInt(line, LIGHTING_INDEX, i);
                destination.setState(index, readInt(line, LIGHTING_STATE, 0), readInt(line, LIGHTING_ORIGIN, 0),
                        readMinutes(line.get(LIGHTING_TIME)));
                if (line.containsKey(LIGHTING_ON_TIME)) {
                    destination.setONTime(index, readInt(line, LIGHTING_ON_TIME, 0));
                }
            } else if (element instanceof LightingStatusData && i < destination.mLineState.length) {
                LightingStatusData source = (LightingStatusData) element;
                destination.setState(i, source.getState(i), source.getOrigin(i), source.getTimeLeft(i));
                destination.setONTime(i, source.getONTime(i));
            }
        }
    }

    /**
     * Copies the stations read from the device (Output elements, in station order) into
     * product.outputs. Other element types are skipped.
     */
    public static void setStatusIrrigationStation(Product product, List<?> outputs) {
        if (product == null || outputs == null || product.outputs == null) {
            return;
        }
        for (int i = 0; i < outputs.size() && i < product.outputs.size(); i++) {
            Object output = outputs.get(i);
            if (output instanceof Output && product.outputs.get(i) != null) {
                ((Output) output).copyFieldsTo(product.outputs.get(i));
            }
        }
    }

    /**
     * Copies the programs read from the device (IrrigationProgram elements, in program order) into
     * irrigationData; each program keeps its platform id. Other element types are skipped.
     */
    public static void setStatusIrrigationPrograms(Product product, List<?> programs) {
        if (product == null || programs == null || product.irrigationData == null) {
            return;
        }
        IrrigationProgram[] destination = product.irrigationData.mPrograms;
        for (int i = 0; i < programs.size() && i < destination.length; i++) {
            Object program = programs.get(i);
            if (program instanceof IrrigationProgram && destination[i] != null) {
                ((IrrigationProgram) program).copyFieldsToProgram(destination[i]);
            }
        }
    }

    /**
     * Seconds of watering left in the running program: what remains of the running station plus
     * the durations of the program's next stations, scaled by its water budget.
     */
    public static int getIrrigationTotalRemainingTime(Product product) {
        if (product == null || product.irrigationStatusData == null) {
            return 0;
        }
        IrrigationStatusData status = product.irrigationStatusData;
        int seconds = status.getDureeRestante() * 60;

        int programIndex = status.getEncoursPgm() - 1;
        int stationIndex = status.getEncoursStation() - 1;
        if (product.irrigationData != null && stationIndex >= 0
                && programIndex >= 0 && programIndex < product.irrigationData.mPrograms.length) {
            IrrigationProgram program = product.irrigationData.mPrograms[programIndex];
            int stationCount = Math.min(program.getDureeStations().length, product.manufacturerData.getNbOut());
            for (int i = stationIndex + 1; i < stationCount; i++) {
                // Same rounding as IrrigationProgram.getTotalWateringTime.
                int duration = program.getDureeStation(i) * program.getWaterBudget() / 100;
                if (duration > 0 && duration < 60) {
                    duration = 60;
                }
                seconds += (duration / 60) * 60;
            }
        }
        return seconds;
    }

    //==============================================================================================
    // Status line
    //==============================================================================================

    /**
     * One line telling what the device is doing, for the device screens: the stop (and for how
     * long), the watering in progress (station or program, time left, manual), or that the device
     * waits for its programs. Devices without a watering state get the synchronised message.
     */
    public static String ChaineStatut(Product product) {
        Context context = App.getInstance();
        if (product == null) {
            return "";
        }

        if (product.isLightingProduct() && product.lightingStatusData != null) {
            return getLightingStatusString(context, product.lightingStatusData);
        }
        if (product.isAgricultural() && product.agriculturalStatusData != null) {
            return getAgriculturalStatusString(context, product);
        }
        if (product.isWateringProduct() && product.irrigationStatusData != null) {
            String text = getIrrigationStatusString(context, product);
            if (product.mistingData != null && product.mistingData.isMisting()) {
                text = context.getString(R.string.brumisation) + " - " + text;
            }
            return text;
        }
        if (product.isMasterValve() && product.masterValveStatusData != null) {
            return getMasterValveStatusString(context, product);
        }
        return context.getString(R.string.synchroOK);
    }

    private static String getIrrigationStatusString(Context context, Product product) {
        IrrigationStatusData status = product.irrigationStatusData;
        if (status.getOffState() > 0) {
            String text = getOffString(context, status.getOffState());
            if (status.getSensorAlert()) {
                text += " - " + context.getString(R.string.rainSensor);
            }
            return text;
        }
        int station = status.getEncoursStation();
        if (station > 0) {
            String stationName;
            if (product.outputs != null && station <= product.outputs.size() && product.outputs.get(station - 1) != null) {
                stationName = product.outputs.get(station - 1).getName();
            } else {
                stationName = String.format(Locale.getDefault(), "%s %d", context.getString(R.string.station), station);
            }
            int minutes = status.getDureeRestante();
            StringBuilder text = new StringBuilder();
            text.append(context.getString(R.string.arrosage)).append(' ').append(stationName);
            text.append(String.format(Locale.FRANCE, " %02d:%02d", minutes / 60, minutes % 60));
            if (status.getOrgManuel()) {
                text.append(" (").append(context.getString(R.string.manuel)).append(')');
            } else {
                int program = status.getEncoursPgm();
                if (program > 0 && product.irrigationData != null && program <= product.irrigationData.mPrograms.length) {
                    String programName = product.irrigationData.mPrograms[program - 1].getName();
                    if (programName == null || programName.isEmpty()) {
                        programName = String.format(Locale.getDefault(), "%s %d", context.getString(R.string.programme), program);
                    }
                    text.append(" (").append(programName).append(')');
                }
            }
            return text.toString();
        }
        if (status.getSensorAlert()) {
            return context.getString(R.string.on) + " - " + context.getString(R.string.rainSensor);
        }
        return context.getString(R.string.on);
    }

    private static String getAgriculturalStatusString(Context context, Product product) {
        AgriculturalStatusData status = product.agriculturalStatusData;
        int count = product.manufacturerData.getNbOut();
        List<String> running = new ArrayList<>();
        boolean allOff = count > 0;
        for (int i = 0; i < count; i++) {
            if (status.getOffState(i) == 0) {
                allOff = false;
                if (status.getDureeRestante(i) > 0 && status.getState(i) != 0) {
                    running.add(getAgriculturalProgramName(context, product, i));
                }
            }
        }
        return getGroupStatusString(context, running, allOff);
    }

    private static String getAgriculturalProgramName(Context context, Product product, int index) {
        if (product.agriculturalData != null && index < product.agriculturalData.mPrograms.length) {
            BLAGMistingProgram program = product.agriculturalData.mPrograms[index];
            if (program != null && program.getName() != null && !program.getName().isEmpty()) {
                return program.getName();
            }
        }
        return String.format(Locale.getDefault(), "%s %d", context.getString(R.string.station), index + 1);
    }

    private static String getMasterValveStatusString(Context context, Product product) {
        MasterValveStatusData status = product.masterValveStatusData;
        int count = product.manufacturerData.getNbOut();
        List<String> running = new ArrayList<>();
        boolean allOff = count > 0;
        for (int i = 0; i < count; i++) {
            if (status.getOffState(i) == 0) {
                allOff = false;
                if (status.getDureeRestante(i) > 0) {
                    String name = null;
                    if (product.masterValveData != null && i < product.masterValveData.mPrograms.length) {
                        MasterValveProgram program = product.masterValveData.mPrograms[i];
                        name = (program != null) ? program.getName() : null;
                    }
                    if (name == null || name.isEmpty()) {
                        name = String.format(Locale.getDefault(), "%s %d", context.getString(R.string.station), i + 1);
                    }
                    running.add(name);
                }
            }
        }
        return getGroupStatusString(context, running, allOff);
    }

    private static String getGroupStatusString(Context context, List<String> running, boolean allOff) {
        if (!running.isEmpty()) {
            StringBuilder text = new StringBuilder(context.getString(R.string.arrosage));
            for (int i = 0; i < running.size(); i++) {
                text.append(i == 0 ? " " : ", ").append(running.get(i));
            }
            return text.toString();
        }
        return context.getString(allOff ? R.string.off : R.string.on);
    }

    private static String getLightingStatusString(Context context, LightingStatusData status) {
        boolean anyAuto = false;
        for (int line = 0; line < status.mLineState.length; line++) {
            // State 1 is a line switched on (its ON time counts), 2 a line left to its program.
            if (status.getState(line) == 1) {
                return context.getString(R.string.on);
            }
            if (status.getState(line) == 2) {
                anyAuto = true;
            }
        }
        return context.getString(anyAuto ? R.string.auto : R.string.off);
    }

    /**
     * "Off" and how long: permanent, today, today and tomorrow, or N days.
     */
    private static String getOffString(Context context, int offState) {
        String off = context.getString(R.string.off);
        if (offState == OFF_PERMANENT) {
            return off + " " + context.getString(R.string.permanent);
        } else if (offState == 1) {
            return off + " - " + context.getString(R.string.today);
        } else if (offState == 2) {
            return off + " - " + context.getString(R.string.todayAndTomorrow);
        }
        return off + " " + offState + " " + context.getString(R.string.jours);
    }

    //==============================================================================================
    // Consistency checks (empty text: nothing to report)
    //==============================================================================================

    /**
     * Errors of the irrigation programs about to be sent, one line per fault, each starting with
     * the program's name: a program watering stations without any start time, or a program on
     * chosen days with no day chosen.
     */
    public static String checkConsistencyIrrigation(Product product) {
        if (product == null || product.irrigationData == null) {
            return "";
        }
        Context context = App.getInstance();
        StringBuilder errors = new StringBuilder();
        int programCount = product.irrigationData.numberOfSettedWateringPrograms();
        for (int i = 0; i < programCount; i++) {
            IrrigationProgram program = product.irrigationData.mPrograms[i];
            boolean hasDuration = false;
            for (int duration : program.getDureeStations()) {
                if (duration > 0) {
                    hasDuration = true;
                    break;
                }
            }
            boolean hasStart = program.getNbStartTimes() > 0;
            if (!hasDuration && !hasStart) {
                continue;
            }
            if (hasDuration && !hasStart) {
                appendError(errors, program.getName(), context.getString(R.string.sansdemarrage));
            }
            if (program.getCycle() == IrrigationProgram.EPGMCYCLEPERSONNALISE && program.getWeekDays() == 0) {
                appendError(errors, program.getName(), context.getString(R.string.aucunjour));
            }
        }
        return errors.toString();
    }

    /**
     * Errors of the agricultural (misting windows) programs about to be sent, one line per fault,
     * each starting with the station's name: a programmed station without any complete window, or
     * on chosen days with no day chosen. Stations left at their defaults are not checked.
     */
    public static String checkConsistencyBrumi(Product product) {
        if (product == null || product.agriculturalData == null) {
            return "";
        }
        Context context = App.getInstance();
        StringBuilder errors = new StringBuilder();
        BLAGMistingProgram[] programs = product.agriculturalData.mPrograms;
        int count = Math.min(programs.length, product.manufacturerData.getNbOut());
        for (int i = 0; i < count; i++) {
            BLAGMistingProgram program = programs[i];
            if (program == null || program.isReset()) {
                continue;
            }
            boolean hasWindow = false;
            for (BLAGMistingStartEnd window : program.mStartEnds) {
                if (window.getFromTime() != -1 && window.getUptoTime() != -1) {
                    hasWindow = true;
                    break;
                }
            }
            if (!hasWindow) {
                appendError(errors, program.getName(), context.getString(R.string.sansdemarrage));
            }
            if (program.getCycle() == BLAGMistingProgram.EPGMCYCLEPERSONNALISE && program.getWeekDays() == 0) {
                appendError(errors, program.getName(), context.getString(R.string.aucunjour));
            }
        }
        return errors.toString();
    }

    /**
     * Errors of the misting settings for the chosen mode (1 on, 2 off, 3 auto; only auto needs
     * windows and days), as MistingData.checkConsistency reports them.
     */
    public static String checkConsistencyMisting(Product product, int mode) {
        if (product == null || product.mistingData == null) {
            return "";
        }
        return product.mistingData.checkConsistency(App.getInstance(), mode);
    }

    private static void appendError(StringBuilder errors, String name, String error) {
        if (errors.length() > 0) {
            errors.append('\n');
        }
        if (name != null && !name.isEmpty()) {
            errors.append(name).append(" : ");
        }
        errors.append(error);
    }

    //==============================================================================================
    // Reading the values of a status bundle
    //==============================================================================================

    /**
     * Battery voltage and signal level, common to every status answer.
     */
    private static void applyGeneralStatus(Product product, Bundle status) {
        if (product.generalData == null) {
            return;
        }
        int batteryVoltage = readInt(status, STATUS_BATTERY_VOLTAGE, -1);
        if (batteryVoltage != -1) {
            product.generalData.setBatteryVoltage(batteryVoltage);
        }
        int rssi = readInt(status, STATUS_RSSI, -1);
        if (rssi != -1) {
            // setRssi keeps only levels 0..4.
            product.generalData.setRssi(rssi);
        }
    }

    /**
     * Replaces the stations in fault when the answer lists them (1-based numbers).
     */
    private static void applyStationsInFault(IrrigationStatusData data, Bundle status) {
        if (!status.containsKey(STATUS_STATIONS_IN_FAULT)) {
            return;
        }
        data.ResetStationAnomaly();
        for (int station : readNumbers(status.get(STATUS_STATIONS_IN_FAULT))) {
            if (station > 0) {
                data.setStationAnomaly(station - 1, true);
            }
        }
    }

    private static int readInt(Bundle bundle, String key, int defaultValue) {
        Object value = bundle.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static boolean readBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim().toLowerCase(Locale.US);
            return text.equals("1") || text.equals("true") || text.equals("oui") || text.equals("on") || text.equals("yes");
        }
        return false;
    }

    /** True for a watering state that lets watering run. */
    private static boolean readState(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim().toLowerCase(Locale.US);
            if (text.equals("marche") || text.equals("on") || text.equals("actif")) {
                return true;
            }
        }
        return readBoolean(value);
    }

    /** True for a manual origin. */
    private static boolean readManualOrigin(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim().toLowerCase(Locale.US);
            if (text.startsWith("man")) {
                return true;
            }
            if (text.startsWith("auto") || text.startsWith("prog") || text.isEmpty()) {
                return false;
            }
        }
        return readBoolean(value);
    }

    /** A 1-based program number from a number or a letter (A is 1); 0 for none. */
    private static int readProgramNumber(Object value) {
        if (value instanceof Number) {
            return Math.max(0, ((Number) value).intValue());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.length() == 1 && Character.isLetter(text.charAt(0))) {
                return Character.toUpperCase(text.charAt(0)) - 'A' + 1;
            }
            try {
                return Math.max(0, Integer.parseInt(text));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** Minutes from a number of minutes or an "HH:MM" text. */
    private static int readMinutes(Object value) {
        if (value instanceof Number) {
            return Math.max(0, ((Number) value).intValue());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                int colon = text.indexOf(':');
                if (colon < 0) {
                    return Math.max(0, Integer.parseInt(text));
                }
                String[] parts = text.split(":");
                return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
            } catch (RuntimeException e) {
                return 0;
            }
        }
        return 0;
    }

    /** Numbers from an int array, a list of numbers, a single number or a text list. */
    private static List<Integer> readNumbers(Object value) {
        List<Integer> numbers = new ArrayList<>();
        if (value instanceof int[]) {
            for (int number : (int[]) value) {
                numbers.add(number);
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Number) {
                    numbers.add(((Number) item).intValue());
                }
            }
        } else if (value instanceof Number) {
            numbers.add(((Number) value).intValue());
        } else if (value instanceof String) {
            for (String part : ((String) value).split("[^0-9]+")) {
                if (!part.isEmpty() && part.length() < 6) {
                    numbers.add(Integer.parseInt(part));
                }
            }
        }
        return numbers;
    }
}
