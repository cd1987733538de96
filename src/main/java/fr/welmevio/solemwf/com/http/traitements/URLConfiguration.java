/*
 * Builds and parses the JSON exchanged with a product's "configuration" endpoint, on top of the
 * request fields of BaseGestionURL. post turns a Product snapshot into a body holding only the
 * sections that snapshot carries: name, irrigation, agricultural stations and inputs.
 * postInternetParams, postName and resetSensorData each set the server address, mark the request
 * as a POST, store a small body in mPostRequest, and call demandeDemarrage only once that body is
 * built. GET and POST replies both go through litReponse, which writes the returned values back
 * into mProduct and returns 200, the device's error code, or 19 when parsing fails. Input
 * thresholds are encoded three ways depending on the sensor type, and the parser follows the same
 * split, so the two sides must be changed together.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputOutputSettings;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLConfiguration extends BaseGestionURL {

    /**
     * @param product      Référence sur l'objet Product
     */
    public URLConfiguration(Product product) {
        // Unlike URLDetection, which forwards its caller's bUseServeur, this always passes true to
        // BaseGestionURL.
        super(product, true);

        mTAG = URLConfiguration.class.getSimpleName();
        mCodeURL = 41;
        // None of the senders below changes endpoint, so the name, internet-parameter and
        // sensor-reset posts all use this same endpoint.
        endpoint = "configuration";
    }

    /**
     * Serialises the Product passed as data into mPostRequest and returns true. Any exception,
     * such as a failed cast of data or an outputs list shorter than getNbOut(), returns false and
     * leaves mPostRequest unchanged. A section whose data object is null in the snapshot is left
     * out of the body, so a caller can send a partial update by leaving sections null.
     */
    @Override
    protected boolean post(Object data) {
        boolean bRet = false;
        try {
            Product productPost = (Product) data;

            // jArrayStations is shared by the irrigation and agricultural blocks, so if a snapshot
            // has both, the array ends up holding both sets of entries under one "stations" key.
            JSONArray jArrayStations = new JSONArray();
            JSONObject jObjParams = new JSONObject();
            JSONArray jArrayBudgets = new JSONArray();

            // nom du produit, uniquement s'il a changé
            if (productPost.generalData != null) {
                // Compares with the stored mProduct name so that an unchanged name is left out of
                // the body. This needs mProduct.generalData to be non-null whenever the snapshot
                // has generalData; otherwise the exception makes post return false.
                if (!mProduct.generalData.getName().equals(productPost.generalData.getName())) {
                    jObjParams.put("name", productPost.generalData.getName());
                }

            }
            if (productPost.irrigationData != null) {
                // programmingType is copied as is, and litReponse reads it back with
                // Integer.parseInt.
                jObjParams.put("programmingType", productPost.irrigationData.mProgrammationType);

                // tableau des stations
                for (int i = 0; i < productPost.manufacturerData.getNbOut(); i++) {
                    JSONObject jObjTemp = new JSONObject();
                    jObjTemp.put("index", i);
                    jObjTemp.put("usesSensor", productPost.outputs.get(i).getUseSensor());
                    jObjTemp.put("usesMasterValve", productPost.outputs.get(i).getUseMasterValve());
                    jObjTemp.put("name", productPost.outputs.get(i).getName());

                    jArrayStations.put(jObjTemp);
                }
                jObjParams.put("stations", jArrayStations);

                // Every mMonthWB entry is sent in order, but litReponse only accepts the array
                // back when it has exactly 12 values, each between 0 and 300.
                for (int budget : productPost.irrigationData.mMonthWB) {
                    jArrayBudgets.put(budget);
                }
                jObjParams.put("monthlyWaterBudget", jArrayBudgets);
                // si la date n'a pas été positionnée
                if ((productPost.irrigationData.mCalendarDayOffDay == -1) || (productPost.irrigationData.mCalendarDayOffMonth == -1)) {
                    // date par défaut
                    jObjParams.put("calendarDayOff", "00-00");  // format: nn-nn (dd-mm)
                } else {
                    // Writes day then month, each zero-padded to two digits: day 5 and month 3
                    // give "05-03". Locale.FRANCE fixes the digit formatting so it does not depend
                    // on the default locale. The "00-00" case above is what litReponse turns back
                    // into -1 for both fields.
                    jObjParams.put("calendarDayOff", String.format(Locale.FRANCE, "%02d-%02d", productPost.irrigationData.mCalendarDayOffDay, productPost.irrigationData.mCalendarDayOffMonth));  // format: nn-nn (dd-mm)
                }

                // masterValveDelay is always sent as 2 here, whatever mTempoMasterValve holds;
                // litReponse stores the device's value in mTempoMasterValve.
                jObjParams.put("masterValveDelay", 2);
            }


            // Agricultural station entries carry only the index and the two flags, with no name.
            if (productPost.agriculturalData != null) {
                // tableau des stations
                for (int i = 0; i < productPost.manufacturerData.getNbOut(); i++) {
                    JSONObject jObjTemp = new JSONObject();
                    jObjTemp.put("index", i);
                    jObjTemp.put("usesSensor", productPost.outputs.get(i).getUseSensor());
                    jObjTemp.put("usesMasterValve", productPost.outputs.get(i).getUseMasterValve());

                    jArrayStations.put(jObjTemp);
                }
                jObjParams.put("stations", jArrayStations);
            }

            // Each input becomes an object keyed by its index as a string ("0", "1", ...). Inputs
            // are sent only for indexes below both mInputs.length and getNbIn().
            if (productPost.inputsData != null) {

                int nbOut;
                JSONObject jObjInputs = new JSONObject();
                for (int inputIndex = 0; (inputIndex < productPost.inputsData.mInputs.length) && (inputIndex < productPost.manufacturerData.getNbIn()); inputIndex++) {
                    Input currentInput = productPost.inputsData.mInputs[inputIndex];

                    // isClassicInput stays false on products without outputs, so all their inputs
                    // whose type is not undefined take the in/index encoding below.
                    boolean isClassicInput = false;
                    if (productPost.manufacturerData.getNbOut() > 0) {
                        // in/index combinaison
                        isClassicInput = currentInput.getType().usesClassicThresholds();
                    }
                    // The number of threshold entries per input comes from the stored mProduct,
                    // not the snapshot. With no outputs it falls back to 4, so a sensor-only
                    // product sends indexes 0 to 3 when its settings array is at least that long.
                    if (mProduct.manufacturerData.getNbOut() > 0) {
                        // un index par sortie
                        nbOut = mProduct.manufacturerData.getNbOut();
                    } else {
                        // produit sans sortie : nombre d'index par défaut
                        nbOut = 4;
                    }
                    JSONObject jObjTemp = new JSONObject();
                    jObjTemp.put("name", currentInput.getName());
                    jObjTemp.put("type", currentInput.getType().getIntValue());
                    // unit and function are fixed values, and litReponse reads neither of them
                    // back.
                    jObjTemp.put("unit", Input.SensorUnit.undefined.getIntValue());
                    jObjTemp.put("function", "x");
                    jObjTemp.put("interval", currentInput.getInterval());

                    JSONArray jArrayThOn;
                    JSONArray jArrayThOff;
                    // Undefined sensors send full thOn and thOff arrays built from the per-output
                    // settings; the two arrays differ only in the settling time, on versus off.
                    if (currentInput.getType() == Input.SensorType.undefined) {
                        jArrayThOn = new JSONArray();
                        jArrayThOff = new JSONArray();
                        // The loop is bounded by both the settings array length and nbOut, so a
                        // shorter settings array simply yields fewer entries.
                        for (int outputIndex = 0; (outputIndex < currentInput.getInputsOutputsSettings().length) && (outputIndex < nbOut); outputIndex++) {
                            JSONObject jObjThOn = new JSONObject();
                            JSONObject jObjThOff = new JSONObject();
                            InputOutputSettings inputOutputSettings = currentInput.getInputOutputsSettings(outputIndex);

                            jObjThOn.put("index", outputIndex);
                            jObjThOn.put("set", inputOutputSettings.getOutputSettlingTimeOn());
                            jObjThOn.put("min", inputOutputSettings.getOutputLowRawValue());
                            jObjThOn.put("mid", inputOutputSettings.getOutputNominalRawValue());
                            jObjThOn.put("max", inputOutputSettings.getOutputHighRawValue());
                            jObjThOn.put("amin", inputOutputSettings.getOutputLowRawValueAction());
                            jObjThOn.put("amax", inputOutputSettings.getOutputHighRawValueAction());
                            jArrayThOn.put(jObjThOn);
                            jObjThOff.put("index", outputIndex);
                            jObjThOff.put("set", inputOutputSettings.getOutputSettlingTimeOff());
                            jObjThOff.put("min", inputOutputSettings.getOutputLowRawValue());
                            jObjThOff.put("mid", inputOutputSettings.getOutputNominalRawValue());
                            jObjThOff.put("max", inputOutputSettings.getOutputHighRawValue());
                            jObjThOff.put("amin", inputOutputSettings.getOutputLowRawValueAction());
                            jObjThOff.put("amax", inputOutputSettings.getOutputHighRawValueAction());
                            jArrayThOff.put(jObjThOff);
                        }

                        jObjTemp.put("thOn", jArrayThOn);
                        jObjTemp.put("thOff", jArrayThOff); // tableau thresholds
                    } else {
                        // In/index encoding sends only thOff, each entry holding the index and the
                        // off settling time; input-level thresholds are attached to specific
                        // indexes below.
                        if (!isClassicInput) { // in/index combinaison
                            jArrayThOff = new JSONArray();
                            for (int outputIndex = 0; (outputIndex < currentInput.getInputsOutputsSettings().length) && (outputIndex < nbOut); outputIndex++) {
                                JSONObject jObjThOff = new JSONObject();
                                InputOutputSettings inputOutputSettings = currentInput.getInputOutputsSettings(outputIndex);

                                jObjThOff.put("index", outputIndex);
                                jObjThOff.put("set", inputOutputSettings.getOutputSettlingTimeOff());

                                // Index 0 carries the input's low and high raw thresholds unless
                                // the type is evaluated daily. For daily types, index 2 instead
                                // carries the high threshold as min. So with nbOut 4 and a daily
                                // type, entries 0 to 3 are sent and only entry 2 holds a
                                // threshold.
                                if ((outputIndex == 0) && (!Input.isThresholdEvaluatedDaily(currentInput.getType()))) {
                                    jObjThOff.put("min", currentInput.getLowThresholdRawValue());
                                    jObjThOff.put("max", currentInput.getHighThresholdRawValue());
                                }
                                if ((outputIndex == 2) && (Input.isThresholdEvaluatedDaily(currentInput.getType()))) {
                                    jObjThOff.put("min", currentInput.getHighThresholdRawValue());
                                }
                                jArrayThOff.put(jObjThOff);
                            }
                            jObjTemp.put("thOff", jArrayThOff); // tableau thresholds
                        } else { // in/out combinaison
                            // In/out encoding: thOn matches the undefined case, while each thOff
                            // entry sends the leak alert volume as max instead of the raw
                            // thresholds.
                            jArrayThOn = new JSONArray();
                            jArrayThOff = new JSONArray();
                            for (int outputIndex = 0; (outputIndex < currentInput.getInputsOutputsSettings().length) && (outputIndex < nbOut); outputIndex++) {
                                JSONObject jObjThOn = new JSONObject();
                                JSONObject jObjThOff = new JSONObject();
                                InputOutputSettings inputOutputSettings = currentInput.getInputOutputsSettings(outputIndex);

                                jObjThOn.put("index", outputIndex);
                                jObjThOn.put("set", inputOutputSettings.getOutputSettlingTimeOn());
                                jObjThOn.put("min", inputOutputSettings.getOutputLowRawValue());
                                jObjThOn.put("mid", inputOutputSettings.getOutputNominalRawValue());
                                jObjThOn.put("max", inputOutputSettings.getOutputHighRawValue());
                                jObjThOn.put("amin", inputOutputSettings.getOutputLowRawValueAction());
                                jObjThOn.put("amax", inputOutputSettings.getOutputHighRawValueAction());
                                jArrayThOn.put(jObjThOn);
                                jObjThOff.put("index", outputIndex);
                                jObjThOff.put("set", inputOutputSettings.getOutputSettlingTimeOff());
                                // thOff remplacé par max
                                jObjThOff.put("max", inputOutputSettings.getOutputLeakAlertVolumeRawValue());
                                // As in the in/index case, daily-evaluated types add the input's
                                // high threshold as min, on index 2 only.
                                if ((Input.isThresholdEvaluatedDaily(currentInput.getType())) && (outputIndex == 2)) {
                                    jObjThOff.put("min", currentInput.getHighThresholdRawValue());
                                }
                                jArrayThOff.put(jObjThOff);
                            }
                            jObjTemp.put("thOn", jArrayThOn);
                            jObjTemp.put("thOff", jArrayThOff); // tableau thresholds
                        }
                    }
                    jObjInputs.put(String.valueOf(inputIndex), jObjTemp);
                }

                jObjParams.put("inputs", jObjInputs);
            }

            // mPostRequest is replaced only after the whole body has been built without an
            // exception.
            mPostRequest = jObjParams.toString();
            bRet = true;
        } catch (Exception ignored) {
        }
        return bRet;
    }


    /**
     * Sends the web-server switch and URL taken from a GeneralData. web is true only when
     * getWebSrv() is 1, so a value of 2 would send false. If data is not a GeneralData or building
     * the body fails, it returns false without calling demandeDemarrage.
     */
    public boolean postInternetParams(Boolean bUseServer, Object data) {
        // This sender, like postName and resetSensorData, sets the server address, the use-server
        // flag and POST mode itself, and fills mPostRequest directly instead of going through
        // post.
        mURLServeurStr = WebConstants.getDomain(App.getInstance());

        mbUseServeur = bUseServer;

        mbIsGET = false;

        boolean bRet = false;
        try {
            GeneralData productPostInternetParam = (GeneralData) data;
            JSONObject jObjParam = new JSONObject();
            jObjParam.put("web", productPostInternetParam.getWebSrv() == 1);
            jObjParam.put("url", productPostInternetParam.getWebURL());
            mPostRequest = jObjParam.toString();

            bRet = true;
        } catch (Exception ignored) {
        }

        if (bRet) {
            demandeDemarrage();
        }

        return bRet;
    }

    /**
     * Sends only {"name": productName}. Unlike post, it does not compare with the stored name, so
     * an unchanged name is still sent.
     */
    public boolean postName(Boolean bUseServer, String productName) {
        mURLServeurStr = WebConstants.getDomain(App.getInstance());
        mbUseServeur = bUseServer;
        mbIsGET = false;

        boolean bRet = false;
        try {
            JSONObject jObjParam = new JSONObject();
            jObjParam.put("name", productName);
            mPostRequest = jObjParam.toString();
            bRet = true;
        } catch (Exception ignored) {
        }

        if (bRet) {
            demandeDemarrage();
        }

        return bRet;
    }

    /**
     * Targets one input through its index key; for example, input 2 gives
     * {"inputs":{"2":{"reset":true}}}. The index is not checked against getNbIn().
     */
    public boolean resetSensorData(Boolean bUseServer, int input) {
        mURLServeurStr = WebConstants.getDomain(App.getInstance());
        mbUseServeur = bUseServer;
        mbIsGET = false;

        boolean bRet = false;

        try {
            JSONObject jObjParam = new JSONObject();
            JSONObject jObjRaz = new JSONObject();
            JSONObject jObjInputs = new JSONObject();

            jObjRaz.put("reset", true);
            jObjInputs.put(String.valueOf(input), jObjRaz);
            jObjParam.put("inputs", jObjInputs);

            mPostRequest = jObjParam.toString();
            bRet = true;
        } catch (Exception ignored) {
        }

        if (bRet) {
            demandeDemarrage();
        }

        return bRet;
    }

    /**
     * Parses a GET or POST reply into mProduct. With no "error" key, each section that exists in
     * mProduct is updated and 200 is returned. With an "error" key, its value is parsed and
     * returned as the code, and mProduct is left untouched. Any exception returns 19, but fields
     * applied before the failure stay applied.
     */
    private int litReponse(String reponse) {
        int iCodeErr;
        iCodeErr = 19; //device error

        try {
            JSONObject jObj = new JSONObject(reponse);
            // Utils.getJSONValue is used as a presence test that also writes the value, as text,
            // into partValue[0]. The single-slot array is reused for every lookup, so each value
            // must be used before the next call.
            String[] partValue = new String[1];
            if (!Utils.getJSONValue(jObj, "error", partValue)) {
                // informations récupérées ?
                if (mProduct.generalData != null) {
                    // nom du produit
                    if (Utils.getJSONValue(jObj, "name", partValue)) {
                        if ((mProduct.generalData != null)) {
                            mProduct.generalData.setName(partValue[0]);
                        }

                    }
                    // web server
                    if (Utils.getJSONValue(jObj, "web", partValue)) {
                        if (mProduct.generalData != null) {
                            // web arrives as a boolean and is stored as 1 or 0, the same encoding
                            // that postInternetParams sends as true when it is 1.
                            int parsedWebValue = Boolean.parseBoolean(partValue[0]) ? 1 : 0;
                            mProduct.generalData.setWebSrv(parsedWebValue);
                        }
                    }
                    // web url
                    if (Utils.getJSONValue(jObj, "url", partValue)) {
                        if (mProduct.generalData != null) {
                            mProduct.generalData.setWebURL(partValue[0]);
                        }
                    }
                }

                // Unlike the optional generalData keys, getJSONArray, getString and getInt throw
                // when a key is missing or has the wrong type. An irrigation reply lacking
                // stations, monthlyWaterBudget, calendarDayOff or masterValveDelay therefore ends
                // with 19, after the earlier fields were already applied.
                if (mProduct.irrigationData != null) {

                    if (Utils.getJSONValue(jObj, "programmingType", partValue)) {
                        if (mProduct.irrigationData != null) {
                            mProduct.irrigationData.mProgrammationType = Integer.parseInt(partValue[0]);
                        }
                    }

                    //lecture des stations
                    JSONArray jArrayStation;
                    jArrayStation = jObj.getJSONArray("stations");
                    if (jArrayStation != null) {
                        for (int i = 0; i < jArrayStation.length(); i++) {
                            final int iStationIndex = ((JSONObject) jArrayStation.get(i)).getInt("index");
                            // Station indexes at or beyond outputs.size() are skipped rather than
                            // growing the list.
                            if (iStationIndex < mProduct.outputs.size()) {
                                //name
                                if (Utils.getJSONValue((JSONObject) jArrayStation.get(i), "name", partValue)) {
                                    mProduct.outputs.get(iStationIndex).setName(partValue[0]);
                                }
                                //usesSensor
                                if (Utils.getJSONValue((JSONObject) jArrayStation.get(i), "usesSensor", partValue)) {
                                    mProduct.outputs.get(iStationIndex).setUseSensor(Boolean.parseBoolean(partValue[0]));
                                }
                                //usesMasterValve
                                if (Utils.getJSONValue((JSONObject) jArrayStation.get(i), "usesMasterValve", partValue)) {
                                    mProduct.outputs.get(iStationIndex).setUseMasterValve(Boolean.parseBoolean(partValue[0]));
                                }
                            }
                        }
                    }

                    // lecture des budget
                    JSONArray jArrayMonthlyWaterBudget;
                    jArrayMonthlyWaterBudget = jObj.getJSONArray("monthlyWaterBudget");
                    // The budget array is used only when it has exactly 12 entries. Each value
                    // outside 0 to 300 is skipped and keeps that month's stored budget; for
                    // example, 350 at index 4 leaves mMonthWB[4] as it was.
                    if ((jArrayMonthlyWaterBudget != null) && (jArrayMonthlyWaterBudget.length() == 12)) {
                        for (int i = 0; i < jArrayMonthlyWaterBudget.length(); i++) {
                            // The cast requires each element to be held as an Integer; any other
                            // element type throws, and the reply yields 19.
                            final int monthWaterBudget = (Integer) jArrayMonthlyWaterBudget.get(i);
                            // budget accepté entre 0 et 300
                            if ((monthWaterBudget >= 0) && (monthWaterBudget <= 300)) {
                                mProduct.irrigationData.mMonthWB[i] = monthWaterBudget;
                            }
                        }
                    }
                    // lecture date de fermeture du calendrier
                    String calendarDayOff;
                    calendarDayOff = jObj.getString("calendarDayOff");
                    // Reads the "dd-mm" text built by post: "05-03" sets day 5 and month 3, while
                    // "00-00" or any zero part resets both to -1, which post turns back into
                    // "00-00". Text that does not split into exactly two parts leaves the stored
                    // date unchanged.
                    String[] tabCalendarDayOff = calendarDayOff.split("-");
                    if (tabCalendarDayOff.length == 2) {
                        final int iCalendarDayOffDay = Integer.parseInt(tabCalendarDayOff[0]);
                        final int iCalendarDayOffMonth = Integer.parseInt(tabCalendarDayOff[1]);
                        if ((iCalendarDayOffDay > 0) && (iCalendarDayOffMonth > 0)) {
                            mProduct.irrigationData.mCalendarDayOffDay = iCalendarDayOffDay;
                            mProduct.irrigationData.mCalendarDayOffMonth = iCalendarDayOffMonth;
                        } else {
                            mProduct.irrigationData.mCalendarDayOffDay = -1;
                            mProduct.irrigationData.mCalendarDayOffMonth = -1;
                        }
                    }
                    // lecture tempo mv
                    mProduct.irrigationData.mTempoMasterValve = jObj.getInt("masterValveDelay");

                }

                // Agricultural replies update only the two station flags, matching what post sends
                // for that section; this block reads no names.
                if (mProduct.agriculturalData != null) {

                    //lecture des stations
                    JSONArray jArrayStation;
                    jArrayStation = jObj.getJSONArray("stations");
                    if (jArrayStation != null) {
                        for (int i = 0; i < jArrayStation.length(); i++) {
                            final int iStationIndex = ((JSONObject) jArrayStation.get(i)).getInt("index");
                            if (iStationIndex < mProduct.outputs.size()) {
                                //usesSensor
                                if (Utils.getJSONValue((JSONObject) jArrayStation.get(i), "usesSensor", partValue)) {
                                    mProduct.outputs.get(iStationIndex).setUseSensor(Boolean.parseBoolean(partValue[0]));
                                }
                                //usesMasterValve
                                if (Utils.getJSONValue((JSONObject) jArrayStation.get(i), "usesMasterValve", partValue)) {
                                    mProduct.outputs.get(iStationIndex).setUseMasterValve(Boolean.parseBoolean(partValue[0]));
                                }
                            }
                        }
                    }

                }

                // getJSONObject throws when "inputs" is absent, so every reply for a product with
                // inputsData must carry it to reach 200.
                if (mProduct.inputsData != null) {
                    JSONObject jObjInputs;


                    //lecture des entrées
                    jObjInputs = jObj.getJSONObject("inputs");

                    // Inputs are read in index order and the loop stops at the first missing key,
                    // so with keys "0" and "2" only input 0 is updated.
                    for (int inputIndex = 0; (inputIndex < mProduct.inputsData.mInputs.length) && (inputIndex < mProduct.manufacturerData.getNbIn()); inputIndex++) {

                        JSONObject jObjTemp = jObjInputs.optJSONObject(String.valueOf(inputIndex));
                        if (jObjTemp == null)
                            break;

                        // The type is set before the threshold branches, so the encoding chosen
                        // below follows the type in the reply, not the previously stored one.
                        // Missing fields fall back to type 0, an empty name and interval 0.
                        mProduct.inputsData.mInputs[inputIndex].setType(Input.SensorType.fromIntValue(jObjTemp.optInt("type", 0)));
                        mProduct.inputsData.mInputs[inputIndex].setName(jObjTemp.optString("name", ""));
                        mProduct.inputsData.mInputs[inputIndex].setInterval(jObjTemp.optInt("interval", 0));

                        // Uses the same classification as post, based on the stored product's
                        // output count.
                        boolean isClassicInput = false;
                        if (mProduct.manufacturerData.getNbOut() > 0) {
                            // in/index combinaison
                            isClassicInput = mProduct.inputsData.mInputs[inputIndex].getType().usesClassicThresholds();
                        }
                        // Undefined inputs accept thOn entries for indexes 0 to 11. A missing min,
                        // mid or max defaults to Integer.MAX_VALUE and a missing action to 0;
                        // entries without an index are skipped.
                        if (mProduct.inputsData.mInputs[inputIndex].getType() == Input.SensorType.undefined) {
                            JSONArray jThOnArray = jObjTemp.optJSONArray("thOn");
                            if (jThOnArray != null) {
                                for (int i = 0; i < jThOnArray.length(); i++) {
                                    JSONObject jObj2 = jThOnArray.optJSONObject(i);
                                    final int outputIndex = jObj2.optInt("index", -1);
                                    if ((outputIndex != -1) && (outputIndex < 12)) {
                                        InputOutputSettings inputOutputSettings = mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex);

                                        inputOutputSettings.setOutputSettlingTimeOn(jObj2.optInt("set", 0));
                                        inputOutputSettings.setOutputLowRawValue(jObj2.optInt("min", Integer.MAX_VALUE));
                                        inputOutputSettings.setOutputNominalRawValue(jObj2.optInt("mid", Integer.MAX_VALUE));
                                        inputOutputSettings.setOutputHighRawValue(jObj2.optInt("max", Integer.MAX_VALUE));
                                        inputOutputSettings.setOutputLowRawValueAction(jObj2.optInt("amin", 0));
                                        inputOutputSettings.setOutputHighRawValueAction(jObj2.optInt("amax", 0));
                                    }
                                }
                            }
                            // Here thOff contributes only the off settling time and the leak alert
                            // volume, which is read from max.
                            JSONArray jThOffArray = jObjTemp.optJSONArray("thOff");
                            if (jThOffArray != null) {
                                for (int i = 0; i < jThOffArray.length(); i++) {
                                    JSONObject jObj2 = jThOffArray.optJSONObject(i);
                                    int outputIndex = jObj2.optInt("index", -1);
                                    if ((outputIndex != -1) && (outputIndex < 12)) {
                                        InputOutputSettings inputOutputSettings = mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex);

                                        inputOutputSettings.setOutputSettlingTimeOff(jObj2.optInt("set", 0));
                                        inputOutputSettings.setOutputLeakAlertVolumeRawValue(jObj2.optInt("max", Integer.MAX_VALUE));
                                    }
                                }
                            }
                        } else {
                            if (!isClassicInput) {    // in/index combinaison
                                JSONArray jThOffArray = jObjTemp.optJSONArray("thOff");
                                if (jThOffArray != null) {
                                    for (int i = 0; i < jThOffArray.length(); i++) {
                                        JSONObject jObj2 = jThOffArray.optJSONObject(i);
                                        int outputIndex = jObj2.optInt("index", -1);
                                        // In/index replies update only output index 0, and take
                                        // the raw values and actions from thOff because this
                                        // encoding sends no thOn; other indexes are ignored.
                                        if ((outputIndex != -1) && (outputIndex < 1)) {  // Uniquement la première sortie
                                            InputOutputSettings inputOutputSettings = mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex);
                                            inputOutputSettings.setOutputSettlingTimeOff(jObj2.optInt("set", 0));
                                            inputOutputSettings.setOutputLowRawValue(jObj2.optInt("min", Integer.MAX_VALUE));
                                            inputOutputSettings.setOutputNominalRawValue(jObj2.optInt("mid", Integer.MAX_VALUE));
                                            inputOutputSettings.setOutputHighRawValue(jObj2.optInt("max", Integer.MAX_VALUE));
                                            inputOutputSettings.setOutputLowRawValueAction(jObj2.optInt("amin", 0));
                                            inputOutputSettings.setOutputHighRawValueAction(jObj2.optInt("amax", 0));
                                        }
                                    }
                                }
                            } else {        // in/out combinaison
                                // In/out replies read thOn and thOff the same way as the undefined
                                // case, for indexes 0 to 11.
                                JSONArray jThOnArray = jObjTemp.optJSONArray("thOn");
                                if (jThOnArray != null) {
                                    for (int i = 0; i < jThOnArray.length(); i++) {
                                        JSONObject jObj2 = jThOnArray.optJSONObject(i);
                                        final int outputIndex = jObj2.optInt("index", -1);
                                        if ((outputIndex != -1) && (outputIndex < 12)) {
                                            InputOutputSettings inputOutputSettings = mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex);

                                            inputOutputSettings.setOutputSettlingTimeOn(jObj2.optInt("set", 0));
                                            inputOutputSettings.setOutputLowRawValue(jObj2.optInt("min", Integer.MAX_VALUE));
                                            inputOutputSettings.setOutputNominalRawValue(jObj2.optInt("mid", Integer.MAX_VALUE));
                                            inputOutputSettings.setOutputHighRawValue(jObj2.optInt("max", Integer.MAX_VALUE));
                                            inputOutputSettings.setOutputLowRawValueAction(jObj2.optInt("amin", 0));
                                            inputOutputSettings.setOutputHighRawValueAction(jObj2.optInt("amax", 0));
                                        }
                                    }
                                }
                                JSONArray jThOffArray = jObjTemp.optJSONArray("thOff");
                                if (jThOffArray != null) {
                                    for (int i = 0; i < jThOffArray.length(); i++) {
                                        JSONObject jObj2 = jThOffArray.optJSONObject(i);
                                        int outputIndex = jObj2.optInt("index", -1);
                                        if ((outputIndex != -1) && (outputIndex < 12)) {
                                            InputOutputSettings inputOutputSettings = mProduct.inputsData.mInputs[inputIndex].getInputOutputsSettings(outputIndex);

                                            inputOutputSettings.setOutputSettlingTimeOff(jObj2.optInt("set", 0));
                                            // thOff remplacé par max
                                            inputOutputSettings.setOutputLeakAlertVolumeRawValue(jObj2.optInt("max", Integer.MAX_VALUE));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                // Reached only when every section parsed; an earlier exception leaves 19.
                iCodeErr = 200;
            } else {
                // get the error code
                iCodeErr = Integer.parseInt(partValue[0]);
            }
        } catch (Exception ignored) {
        }

        return iCodeErr;
    }

    /**
     * GET and POST replies are parsed identically by litReponse.
     */
    @Override
    public int litReponseGET(String reponse) {
        return litReponse(reponse);
    }


    @Override
    public int litReponsePOST(String reponse) {
        return litReponse(reponse);
    }


    /**
     * A GET needs no request-specific preparation here, so this always reports success.
     */
    @Override
    protected boolean get() {
        // pas d'erreur
        return true;
    }
}
