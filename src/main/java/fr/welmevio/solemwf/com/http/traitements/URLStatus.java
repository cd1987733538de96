/*
 * Builds POST bodies for the "status" endpoint and routes its replies. post() picks the body by
 * product kind and casts the parameter to a different command class for each kind. The two ack
 * methods set the domain and POST mode themselves, build a fixed acknowledgement body and start
 * the request only once it is built. GET and POST replies share handleState, and litReponseLigne
 * turns one lighting entry into a zero-based slot of LightingStatusData.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLStatus extends BaseGestionURL {

    public URLStatus(Product pProduct) {
        super(pProduct, true);
        mTAG = URLStatus.class.getSimpleName();
        mCodeURL = 42;


        endpoint = "status";
    }

    @Override
    protected boolean post(Object pParam) {
        boolean bReussite = false;

        // Kinds are tested in this order, so a product that is both watering and agricultural gets
        // the watering body. A product of none of the three kinds leaves the result false. In each
        // branch a parameter of the wrong class throws, and the catch returns false.
        if (mProduct.isWateringProduct()) {
            try {
                ChangeEtatIrrigation param = (ChangeEtatIrrigation) pParam;
                JSONObject json = new JSONObject();
                JSONObject jsonInputs = new JSONObject();

                if (param.mbON) {
                    jsonInputs.put("state", 1);	//watering

                } else {
                    jsonInputs.put("state", 0);	//off

                    // On WiFi HTTP v2 products a rain delay of 255 is sent as 0, and the caller's
                    // object is changed too. Example: mbON false and mRainDelay 255 give
                    // {"watering":{"state":0,"rainDelay":0}}.
                    if (mProduct.isWifiAndHttpV2() && param.mRainDelay == 255) {
                        param.mRainDelay = 0;
                    }
                    jsonInputs.put("rainDelay", param.mRainDelay);
                }

                json.put("watering", jsonInputs);
                mPostRequest = json.toString();
                bReussite = true;
            } catch (Exception pException) {
            }

        } else if (mProduct.isAgricultural()) {
            try {
                ManualAgriculturalCommand param = (ManualAgriculturalCommand) pParam;

                JSONArray arrayValves = new JSONArray();
                JSONObject object = new JSONObject();
                JSONObject json = new JSONObject();

                object.put("index", param.mNumValve);
                object.put("rainDelay", param.mRainDelay);
                arrayValves.put(object);

                // One valve entry is sent; for example, valve 3 with delay 2 gives
                // {"ag":[{"index":3,"rainDelay":2}]}.
                json.put("ag", arrayValves);
                mPostRequest = json.toString();

                bReussite = true;
            } catch (Exception pException) {
            }
        } else if (mProduct.isMasterValve()) {
            try {

                ManualMasterValveCommand param = (ManualMasterValveCommand) pParam;

                JSONObject json = new JSONObject();
                JSONArray arrayValves = new JSONArray();
                JSONObject object = new JSONObject();
                JSONObject jsonPump = new JSONObject();

                object.put("index", param.mNumValve);
                object.put("rainDelay", param.mRainDelay);
                arrayValves.put(object);
                // The master-valve body carries the same valve entry under "pump" in place of
                // "ag".
                jsonPump.put("pump", arrayValves);
                mPostRequest = jsonPump.toString();

                bReussite = true;
            } catch (Exception pException) {
            }
        }
        return bReussite;
    }

    @Override
    protected boolean get() {
        return true;
    }

    /**
     * Sends {"outputsAlerts":[255]}; demandeDemarrage runs only after mPostRequest holds that
     * body.
     */
    public boolean ackOutputsAlerts(Boolean pbUseServeur) {
        boolean bReussite = false;

        mURLServeurStr = WebConstants.getDomain(App.getInstance());
        mbUseServeur = pbUseServeur;
        mbIsGET = false;

        try {
            JSONObject json = new JSONObject();
            JSONArray outputsAlerts = new JSONArray();
            outputsAlerts.put(0xff);
            json.put("outputsAlerts", outputsAlerts);
            mPostRequest = json.toString();
            bReussite = true;
        } catch (Exception pException) {
        }
        if (bReussite) {
            demandeDemarrage();
        }
        return bReussite;
    }

    /**
     * Sends {"inputsAlerts":[{"type":255,"inputs":{"255":[255]}}]}, in the same set-up, build,
     * then start order as ackOutputsAlerts.
     */
    public boolean ackInputsAlerts(Boolean pbUseServeur) {
        boolean bReussite = false;

        mURLServeurStr = WebConstants.getDomain(App.getInstance());

        mbUseServeur = pbUseServeur;
        mbIsGET = false;

        try {
            JSONObject json = new JSONObject();
            JSONArray inputsAlerts = new JSONArray();
            JSONObject objAck = new JSONObject();

            objAck.put("type", 0xff);
            JSONObject objConfig = new JSONObject();
            JSONArray typeArray = new JSONArray();

            typeArray.put(0xff);
            // JSON object keys are strings, so 0xff becomes the key "255".
            objConfig.put(String.valueOf(0xff), typeArray);
            objAck.put("inputs", objConfig);

            inputsAlerts.put(objAck);
            json.put("inputsAlerts", inputsAlerts);
            mPostRequest = json.toString();
            bReussite = true;
        } catch (Exception pException) {
        }
        if (bReussite) {
            demandeDemarrage();
        }
        return bReussite;
    }

    /**
     * GET and POST replies both go through handleState, so a change there affects both.
     */
    @Override
    public int litReponseGET(String pStrReponse) {
        return handleState(pStrReponse);
    }

    @Override
    public int litReponsePOST(String pStrReponse) {
        return handleState(pStrReponse);
    }

    /**
     * Returns true only when a valid index was read and setState ran. The wire index runs 1 to 4
     * and becomes 0 to 3. A state outside 0 to 2 or an origin outside 0 to 1 falls back to 0, and
     * a missing state, origin or time stays 0. Example: index 2, state 5, origin 1, time 30 gives
     * setState(1, 0, 1, 30).
     */
    private boolean litReponseLigne(JSONObject ligneLightingJson, LightingStatusData lightingStatusData) {
        boolean bReussite = false;
        try {

            // One-slot array that getJSONValue fills; each read overwrites buf[0].
            String[] buf = new String[1];
            bReussite = Utils.getJSONValue(ligneLightingJson, "index", buf);
            if (bReussite) {
                int index = Integer.parseInt(buf[0]);
                if (index < 1 || index > 4) {	//code web
                    bReussite = false;
                } else {
                    index -= 1;	//code android (tableaux à partir de 0)
                    int state = 0;
                    if (Utils.getJSONValue(ligneLightingJson, "state", buf)) {
                        state = Integer.parseInt(buf[0]);
                        if (state != 0 &&
                                state != 1 &&
                                state != 2) {
                            state = 0;
                        }
                    }
                    int origin = 0;
                    if (Utils.getJSONValue(ligneLightingJson, "origin", buf)) {
                        origin = Integer.parseInt(buf[0]);
                        if (origin != 0 &&
                                origin != 1) {
                            origin = 0;
                        }
                    }
                    int time = 0;
                    if (Utils.getJSONValue(ligneLightingJson, "time", buf)) {
                        // time has no range check. A value that parseInt rejects throws, and the
                        // catch returns false without calling setState.
                        time = Integer.parseInt(buf[0]);
                    }

                    lightingStatusData.setState(index, state, origin, time);
                }
            }

        } catch (Exception pException) {
            bReussite = false;
        }
        return bReussite;
    }
}
