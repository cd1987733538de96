/*
 * Runs one HTTP exchange for a Product on its own thread, either with a remote server or directly
 * with a module on the local network. lecture and ecriture record the mode and refresh the server
 * domain. They then call the get or post hook, and only if that hook returns true do they start
 * the thread. run builds the URL, timeouts and headers, then queues a Volley request. The response
 * listener runs the matching litReponse parser and reports the outcome to the product as an
 * HTTPEvent. The shared parsers copy JSON fields into the product's status objects and return a
 * code in which 200 means success. Thread.start may be called only once per instance, so each
 * instance carries a single request.
 */
package fr.welmevio.solemwf.com.http.traitements;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.com.events.HTTPEvent;
import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.com.web.WebRequest;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputOutputSettings;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseGestionURL extends Thread {
    public String mTAG = BaseGestionURL.class.getSimpleName();
    /**
     * Never read in the shown methods; the constructor sets it to an empty string.
     */
    protected String mGetRequest; //Main request
    /**
     * gereTransmission parses this text as a JSON object to form the POST body. If it does not
     * parse, the request is still sent, without parameters.
     */
    protected String mPostRequest; //Main request with POST method
    /**
     * Refreshed from WebConstants.getDomain on every lecture or ecriture call, and read by
     * donneURL only when mbUseServeur is true.
     */
    protected String mURLServeurStr; //Server domain
    /**
     * Also chooses the retry policy and which headers are sent: a token and serial for the server,
     * Connection: close for the module.
     */
    public boolean mbUseServeur; // Use the server (mbUseServeur=true) or module (mbUseServeur=false)
    protected Product mProduct; // Product context in which current request is run
    /**
     * Defaults to 2. It is forwarded unchanged as the first argument of BundleNotification in
     * every end notification.
     */
    protected int mCodeURL; // URL code passed to the end-of-request notification
    /**
     * Chooses the Volley method, which litReponse parser handles the body, and the flag that is
     * passed along with the end notification.
     */
    boolean mbIsGET; // If we want to make a GET request (mbIsGET=true) or a POST (mbIsGET=false)
    /**
     * Chooses the v1 or v2 URL path, whether the serial or the web ID goes into the URL, the msn
     * header versus the Accept header, and the date format.
     */
    public boolean isHTTPV2;
    /**
     * Appended after the serial segment in donneURL. When it is left empty, the URL ends with a
     * bare slash.
     */
    protected String endpoint;

    /**
     * Starts in module mode with GET and URL code 2. lecture or ecriture must be called afterwards
     * to pick the target and send the request.
     */
    public BaseGestionURL(Product produit, boolean httpV2) {
        mProduct = produit;
        mGetRequest = "";
        mPostRequest = "";
        mURLServeurStr = "";
        mbIsGET = true;
        mbUseServeur = false;
        mCodeURL = 2;
        isHTTPV2 = httpV2;
        endpoint ="";
    }

    /**
     * The domain is read before get() runs, so a subclass's get() can already use it. If get()
     * returns false, no thread is started and false comes back. The base get() always returns
     * false, so on a plain BaseGestionURL this never sends anything.
     */
    public boolean lecture(boolean utiliseServeur) {
        mURLServeurStr= WebConstants.getDomain(App.getInstance());
        mbUseServeur = utiliseServeur;
        mbIsGET = true;
        boolean result = true;
        if(!get()) {
            return false;
        }
        demandeDemarrage();
        return result;
    }

    /**
     * Hook that a subclass overrides to prepare a GET. Returning true lets lecture start the
     * thread.
     */
    protected boolean get(){
        return false;
    }

    /**
     * Mirror of lecture for POST. postObj is passed unchanged to post(). The request is queued,
     * and true is returned, only when post() returns true.
     */
    public boolean ecriture(boolean utiliseServeur, Object postObj) {
        mURLServeurStr= WebConstants.getDomain(App.getInstance());
        mbUseServeur = utiliseServeur;
        mbIsGET = false;
        boolean result = false;
        if(!post(postObj)) {
            return result;
        }
        demandeDemarrage();
        return true;
    }

    /**
     * Hook for POST preparation. Its result decides whether ecriture starts the thread, and
     * mPostRequest is what gets sent as the body.
     */
    protected boolean post(Object postObj){
        return false;
    }

    /**
     * Runs on this worker thread and only builds and queues the Volley request. The outcome
     * arrives later through the listeners, and each path ends in exactly one
     * notifieFinTraitementURL call, including the early exit when the token is missing.
     */
    private void gereTransmission() {
        // donneURL dereferences generalData and manufacturerData, and communicationData in module
        // mode, so these must be set before the thread starts.
        String urlToRequest = donneURL();

        int requestMode = com.android.volley.Request.Method.GET;
        if (!mbIsGET)
            requestMode = com.android.volley.Request.Method.POST;
        // Timeouts are set after creation with DefaultRetryPolicy(timeout, retries, backoff). A
        // backoff of 0 keeps each attempt's timeout the same. The module therefore gets up to 3
        // attempts of 20 s each, about 60 s in the worst case, while the server gets a single 40 s
        // attempt.
        WebRequest jsonRequest = WebConstants.createModuleWebRequest(requestMode,
                urlToRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The parser's result is mapped onto a URL code: 200 gives 1, and anything
                        // else gives 13, with the raw result kept as the return code. For example,
                        // a parser that returns 19 produces notifieFinTraitementURL(true, 13, 19).
                        // The base parsers return 0, which always ends in 13.
                        if(mbIsGET) {
                            int result = litReponseGET(response.toString());
                            if (result == 200)
                                notifieFinTraitementURL(mbIsGET, 1, result);
                            else
                                notifieFinTraitementURL(mbIsGET, 13, result);
                        }
                        else {
                            int result = litReponsePOST(response.toString());
                            if (result == 200)
                                notifieFinTraitementURL(mbIsGET, 1, result);
                            else
                                notifieFinTraitementURL(mbIsGET, 13, result);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, whether a timeout after the retries or an HTTP
                        // error, is reported as URL code 13 with return code 0. No parser runs.
                        notifieFinTraitementURL(mbIsGET, 13, 0);
                    }
                });

        //Configure timeout
        if (mbUseServeur) // 40 sec. timeout for server, no retry
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 0, 0.0F));
        else // 20 sec. timeout for module, 2 retries
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 0.0F));

        //Configure headers
        HashMap<String, String> headers = new HashMap<String, String>();
        // Server calls need the user token. When it is empty the method reports 13 and 0 at once
        // and returns, so nothing is queued.
        if (mbUseServeur) { //Have Authorization-token in case we need the server, and correct msn
            String userToken = App.getInstance().getUserToken();
            if ( userToken.equals("") ) {
                //Need a token for the server
                notifieFinTraitementURL(mbIsGET, 13, 0);
                return;
            }
            else {
                headers.put("Authorization", userToken);
                // For v1 the msn header holds the product's own serial, except for manufacturer
                // types 242 and 250, which send the parent serial from generalData instead. The
                // header is left out when manufacturerData is null or the chosen serial is empty.
                if (!isHTTPV2) {
                    String strmsn = "";
                    if (mProduct.manufacturerData != null) {
                        if ((mProduct.manufacturerData.getType() != 242) && (mProduct.manufacturerData.getType() != 250))
                            strmsn = mProduct.manufacturerData.getSN();
                        else if (mProduct.generalData != null)
                            strmsn = mProduct.generalData.getParentSN(); //Need parent MSN
                    }
                    if (!strmsn.isEmpty())
                        headers.put("msn", strmsn);
                } else {
                    //API version header
                    headers.put("Accept", "version=2.7");
                }

                }
        } else { // Else means we just want to do a request to the module.
            //Close the connection after each module request
            headers.put("Connection", "close");
        }
        // Both modes send a Date header. Its format depends only on isHTTPV2; see donneDateHeure.
        headers.put("Date", donneDateHeure(mbUseServeur,isHTTPV2));
        jsonRequest.addHeaders(headers);

        // Only POST requests carry a body. A JSONException is printed and then ignored, so the
        // request still goes out.
        if (!mbIsGET) {
            try {
                JSONObject bodyJSON = new JSONObject(this.mPostRequest);
                jsonRequest.addParams(bodyJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Handing the request to the application queue ends this thread's work. The network call
        // and the listener callbacks happen outside it.
        App.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * Reached only through demandeDemarrage, that is through Thread.start.
     */
    @Override
    public void run() {
        gereTransmission();
    }

    /**
     * A second lecture or ecriture on the same instance calls start() again. Java then throws
     * IllegalThreadStateException, after the get or post hook has already run.
     */
    void demandeDemarrage() {
        start(); //Demande au thread de demarrer son execution
    }

    /**
     * Base parser returning 0, which gereTransmission turns into URL code 13. Subclasses override
     * it and return 200 on success.
     */
    public int litReponseGET(String resultJSON) {return 0;}

    /**
     * Same contract as litReponseGET, for POST responses.
     */
    public int litReponsePOST(String resultJSON) {return 0;}

    /**
     * The URL is built as scheme, host, versioned path, identifier, slash and endpoint, plus an
     * optional child segment. Server mode gives https, the domain, /api/module/, the identifier,
     * then / and the endpoint. Module v1 gives http, the IP address, /v1/module/, the web ID, then
     * / and the endpoint.
     */
    public String donneURL() {
        String urlBuild = "https://";
        if (mbUseServeur ) {
            urlBuild += mURLServeurStr + "/api/module/";
        }
        else {
            // Module requests replace the https prefix with plain http.
            urlBuild= "http://";
            urlBuild += mProduct.communicationData.getIPAddress();
            if (isHTTPV2)
                urlBuild += "/v2/module/";
            else
                urlBuild += "/v1/module/";
        }
        // v2 addresses the parent serial when there is one, otherwise the product's own serial. v1
        // always uses the web ID.
        if(isHTTPV2) {
            if (!mProduct.generalData.getParentSN().isEmpty()) {
                urlBuild += mProduct.generalData.getParentSN();
            }
            else {
                urlBuild += mProduct.manufacturerData.getSN();
            }
        }
        else
            urlBuild += mProduct.manufacturerData.getIDWeb();

        urlBuild+="/"; // append slash
        urlBuild += endpoint;
        // A product that has a parent gets one more path segment holding part of its own serial.
        if (!mProduct.generalData.getParentSN().isEmpty()) {   //We add MSN in case of parent product
            urlBuild+="/"; // append slash
            // Takes the six characters that run from 10 before the end up to 4 before the end. A
            // 16-character serial yields indices 6 to 11. The serial must be at least 10
            // characters long, or substring throws.
            urlBuild += mProduct.manufacturerData.getSN().substring(mProduct.manufacturerData.getSN().length() - 10, mProduct.manufacturerData.getSN().length() - 4);
        }
        return urlBuild;
    }

    /**
     * Packs the URL code, the direction, both codes and the product serial into a Bundle, using an
     * empty serial when manufacturerData is null. It then delivers an HTTPEvent of type 12 to the
     * product. Every exception is swallowed, so a failing product handler never propagates into
     * the Volley callback.
     */
    private void notifieFinTraitementURL(boolean mbIsGet, int iLeCodeErreurURL, int iLeCodeRetour) {
        try {
            Bundle paramBundle;

            if (mProduct.manufacturerData != null) {
                paramBundle = WFBLUtils.BundleNotification(mCodeURL, mbIsGet, iLeCodeErreurURL, iLeCodeRetour, mProduct.manufacturerData.getSN());
            } else {
                paramBundle = WFBLUtils.BundleNotification(mCodeURL, mbIsGet, iLeCodeErreurURL, iLeCodeRetour, "");
            }
            mProduct.onHTTPEvent(new HTTPEvent(mProduct, 12, paramBundle));
        } catch (Exception e) {
        }
    }

    /**
     * Parses a relay-state reply. A present "error" key makes the result its numeric value. With
     * no lightingStatusData the result is 10. If every line parses the result is 200, and
     * otherwise it is 19. A missing "lines" array or any parse exception leaves 19.
     */
    int litReponsePOSTGETRelayState(String retourJournal) {
        int iCodeReturn = 19;

        try {
            JSONObject jRacine = new JSONObject(retourJournal);
            String[] strs = new String[1];

            // Utils.getJSONValue is used as a presence test that leaves the field's text in
            // strs[0], and the same buffer is reused for every key.
            if (Utils.getJSONValue(jRacine, "error", strs) == false) {
                boolean boolLitTout;
                boolLitTout = true;
                if (mProduct.lightingStatusData != null) {

                    JSONArray lines = jRacine.getJSONArray("lines");

                    if (lines != null) {
                        // The loop stops at the first line that fails. Lines before it have
                        // already been written to lightingStatusData, and the result becomes 19.
                        for (int uneLigne = 0; uneLigne < lines.length() && boolLitTout == true; uneLigne++) {
                            boolLitTout &= litReponsePOSTGETRelayStateUneLigne((JSONObject) lines.get(uneLigne), mProduct.lightingStatusData);
                        }
                    }
                    // The alarm is cleared first and then set only when "houralarm" is present.
                    // This runs even if a line failed.
                    mProduct.generalData.setAlarmeHeure(false);
                    if (Utils.getJSONValue(jRacine, "houralarm", strs) == true) {
                        mProduct.generalData.setAlarmeHeure(true);
                    }

                    // on quitte si tout est lu OK, sinon il y a erreur !
                    if (boolLitTout)
                        iCodeReturn = 200;
                } else
                    iCodeReturn = 10;
            } else {
                // A non-numeric error value throws here and falls back to 19.
                iCodeReturn = Integer.parseInt(strs[0]);
            }
        } catch (Exception ex) {
        }
        return iCodeReturn;
    }

    /**
     * Writes one relay line into liStatusData and returns true only when it did so. A missing or
     * out-of-range "n" or a parse exception skips the write and returns false. For example, n=3,
     * state=5, origin=1, time=90 gives setState(2, 0, 1, 90).
     */
    private boolean litReponsePOSTGETRelayStateUneLigne(JSONObject uneLigne, LightingStatusData liStatusData) {
        boolean retourOk = false;

        try {
            String[] strs = new String[1];
            boolean boolParamOk = true;
            boolean bTemp;

            // --------------------------------
            // Numero de ligne
            // n
            bTemp =  Utils.getJSONValue(uneLigne, "n", strs);
            boolParamOk &= bTemp;
            int tnIndex = 0;
            if (bTemp) {
                tnIndex = Integer.parseInt(strs[0]);

                // The reply numbers lines from 1 to 4. Anything else blocks the write, but the
                // remaining fields are still parsed.
                if((tnIndex <1)||(tnIndex>4)) {
                    // bloquage d'arret sur retour commande relai en dehors limite
                    boolParamOk = false;
                }

                // Converts the line number to a 0-based index, so n=1 becomes slot 0.
                tnIndex--;
            }

            int stateFirst, statePrio, time;

            // ---------------------------------
            // State de la ligne
            if (Utils.getJSONValue(uneLigne, "state", strs)) {
                stateFirst = Integer.parseInt(strs[0]);
                // Only states 0, 1 and 2 are kept. Any other value, or a missing field, becomes 0.
                if ( (stateFirst != 0) && (stateFirst != 1) && (stateFirst != 2) )
                    stateFirst = 0;
            } else {
                stateFirst = 0;
            }

            // ---------------------------------
            // Origine de la ligne
            if (Utils.getJSONValue(uneLigne, "origin", strs)) {
                statePrio = Integer.parseInt(strs[0]);
                // Only origins 0 and 1 are kept; anything else becomes 0.
                if ( (statePrio != 0) && (statePrio != 1) )
                    statePrio = 0;
            } else {
                statePrio = 0;
            }

            // ---------------------------------
            // Temps restant sur la ligne
            bTemp =  Utils.getJSONValue(uneLigne, "time", strs);
            if (bTemp == false) {
                time =0;
            }
            else {

                // The time is stored as the raw integer, with no H:MM splitting in this format.
                time = Integer.parseInt(strs[0]);
            }

            if(boolParamOk)
            {
                liStatusData.setState(tnIndex, stateFirst, statePrio, time);
                retourOk=true;
            }
        } catch (Exception ex) {

        }

        return retourOk;
    }

    /**
     * Parses the full module state into the product, section by section. Each section runs only
     * when the matching status object exists. An "error" key returns its numeric value. Any
     * exception returns 19, while fields written before the failure stay updated. Otherwise the
     * result is 200, unless the watering object is missing or a relay row fails.
     */
    public int handleState(String retourJournal) {
        int iCodeReturn = 19;

        //Read generalData
        try {
            JSONObject jRacine = new JSONObject(retourJournal);
            String[] strs = new String[1];

            if (Utils.getJSONValue(jRacine, "error", strs) == false) {
                // Battery state
                if (Utils.getJSONValue(jRacine, "battery", strs)) {
                    // The battery value goes straight into setBatteryVoltage, with no level
                    // conversion.
                    mProduct.generalData.setBatteryVoltage(Integer.parseInt(strs[0]));
                }
                // Lecture de l'etat de l'alarme, s'il est absent met à faux
                mProduct.generalData.setAlarmeHeure(false);
                // This format spells the key "hourAlarm". The alarm is cleared just above, so a
                // missing key leaves it false.
                if (Utils.getJSONValue(jRacine, "hourAlarm", strs)) {
                    mProduct.generalData.setAlarmeHeure(true);
                }
                //Read RSSI signal strength information
                if (Utils.getJSONValue(jRacine, "rssi", strs)) {
                    mProduct.generalData.setRssi(Integer.parseInt(strs[0]));
                }
                //Read full irriStatusData
                boolean lecturePropre = true;
                // A missing "watering" object sets the result to 19, but parsing continues with
                // the later sections. When there is no irrigationStatusData, this step counts as
                // success.
                if (mProduct.irrigationStatusData != null) {
                    JSONObject watering; //Validate this object
                    try {
                        watering = jRacine.getJSONObject("watering");
                    } catch (JSONException e) {
                        watering = null;
                        e.printStackTrace();
                    }
                    if (watering == null) {
                        iCodeReturn = 19;
                    } else {
                        if (Utils.getJSONValue(watering, "state", strs)) {
                            // The previous run state is reset only when "state" is present. A
                            // watering object without it leaves the old values and still yields
                            // 200.
                            mProduct.irrigationStatusData.resetEnCours();
                            if (Integer.parseInt(strs[0]) == 1) { //running
                                mProduct.irrigationStatusData.setOffState(0);
                            } else { //Rain delay if any
                                if (Utils.getJSONValue(watering, "rainDelay", strs)) {
                                    int rainDelay = Integer.parseInt(strs[0]);
                                    // State 1 means running and stores off-state 0. Otherwise a
                                    // rain delay of 0 or a missing one stores 255, and any other
                                    // delay is stored as given.
                                    if (rainDelay == 0)
                                        rainDelay = 255;
                                    mProduct.irrigationStatusData.setOffState(rainDelay);
                                } else {
                                    mProduct.irrigationStatusData.setOffState(255);
                                }
                            }
                            //Origin of the watering
                            if (Utils.getJSONValue(watering, "origin", strs)) {
                                // Origin 0 means not manual, and any other value means manual.
                                if (Integer.parseInt(strs[0]) == 0) {
                                    mProduct.irrigationStatusData.setOrgManuel(false);
                                } else {
                                    mProduct.irrigationStatusData.setOrgManuel(true);
                                }
                            }
                            //Running program
                            if (Utils.getJSONValue(watering, "runningProgram", strs)) {
                                int runningPgm = Integer.parseInt(strs[0]);
                                mProduct.irrigationStatusData.setEncoursPgm(runningPgm);
                            }
                            //Running station
                            if (Utils.getJSONValue(watering, "runningStation", strs)) {
                                mProduct.irrigationStatusData.setEncoursStation(Integer.parseInt(strs[0]));
                            }
                            //time remaining
                            if (Utils.getJSONValue(watering, "time", strs)) {
                                int hour_n_min[] = new int[2];

                                // Converts "H:MM" to minutes, so "1:30" becomes 90. A value
                                // without a colon makes substring throw, and the whole call
                                // returns 19.
                                hour_n_min[0] = Integer.parseInt(strs[0].substring(0, strs[0].indexOf(":"))); //Hours
                                hour_n_min[1] = Integer.parseInt(strs[0].substring(strs[0].indexOf(":") + 1)); //Minutes
                                mProduct.irrigationStatusData.setDureeRestante(hour_n_min[0] * 60 + hour_n_min[1]);
                            }

                            // The sensor alert is only ever set to true here, and only when the
                            // key is present.
                            if (Utils.getJSONValue(watering, "sensor", strs)) {
                                if (mProduct.irrigationStatusData != null)
                                    mProduct.irrigationStatusData.setSensorAlert(true);
                            }
                        }
                        //We are good
                        iCodeReturn = 200;
                    }
                } else
                    iCodeReturn = 200;

                //Communicating or not
                if (!Utils.getJSONValue(jRacine, "radio", strs)) {
                    // With no "radio" key the product is not communicating. A radio array with at
                    // least one entry marks it as communicating, and an empty array clears the
                    // flag. A "radio" value that is not an array throws, giving 19.
                    mProduct.communicationData.setCommunicating(false);
                } else {
                    if (jRacine.getJSONArray("radio").length() > 0 ) {
                        mProduct.communicationData.setCommunicating(true);
                    }
                    else {
                        mProduct.communicationData.setCommunicating(false);
                    }
                }

                //Time of last radio
                if (Utils.getJSONValue(jRacine, "dialogTimeStamp", strs)) {
                    // The timestamp is stored as raw text. An empty string means none was
                    // received.
                    mProduct.communicationData.setLastRadioCommunication(strs[0]);
                } else {
                    mProduct.communicationData.setLastRadioCommunication("");
                }

                // --------------------------------
                // Light outputs
                if (mProduct.lightingStatusData != null) {

                    JSONArray relayArray;
                    try {
                        relayArray = jRacine.getJSONArray("relay");
                    } catch (JSONException e) {
                        relayArray = null;
                        e.printStackTrace();
                    }

                    // Reading stops at the first relay row that readLightingWireState rejects. The
                    // rows before it are kept, and the result becomes 19.
                    if (relayArray != null) {
                        lecturePropre = true;
                        for (int numRelay = 0; numRelay < relayArray.length() && lecturePropre == true; numRelay++)
                            lecturePropre = readLightingWireState((JSONObject) relayArray.get(numRelay), mProduct.lightingStatusData);
                    }
                    if(!lecturePropre) {
                        iCodeReturn = 19;
                    }
                }

                //Stations in default
                if (mProduct.irrigationStatusData != null) {
                    // Clearing first means stations that are no longer listed lose their anomaly
                    // flag. The indices in "outputsAlerts" are used as given, unlike the 1-based
                    // "default" list in litReponsePOSTGETIrriState.
                    mProduct.irrigationStatusData.ResetStationAnomaly();
                    if (Utils.getJSONValue(jRacine, "outputsAlerts", strs)) {
                        JSONArray defaultArray = jRacine.getJSONArray("outputsAlerts");
                        if (defaultArray != null) {
                            for (int stationIndex = 0; stationIndex < defaultArray.length(); stationIndex++) {
                                int station = defaultArray.getInt(stationIndex);
                                if (mProduct.irrigationStatusData != null)
                                    mProduct.irrigationStatusData.setStationAnomaly(station, true);
                            }
                        }
                    }
                }

                //ag
                if (mProduct.agriculturalStatusData != null) {
                    JSONObject agri; //Validate this object
                    try {
                        agri = jRacine.getJSONObject("ag");
                    } catch (JSONException e) {
                        agri = null;
                        e.printStackTrace();
                    }
                    if (agri != null) {
                        // The sensor alert for the ag section is recomputed on every call: true
                        // when the key is present, false when it is absent.
                        if (Utils.getJSONValue(agri, "sensor", strs)) {
                            mProduct.agriculturalStatusData.setSensorAlert(true);
                        } else {
                            mProduct.agriculturalStatusData.setSensorAlert(false);
                        }

                        // Once "ag" is present, "outputs" is required. getJSONArray throws when it
                        // is missing, and the call then returns 19.
                        JSONArray outputArray = agri.getJSONArray("outputs");
                        if (outputArray != null) {
                            for (int numOutput = 0; numOutput < outputArray.length(); numOutput++) {
                                JSONObject agOutput = (JSONObject) outputArray.get(numOutput);
                                int station_index = agOutput.getInt("index");
                                if (Utils.getJSONValue(agOutput, "rainDelay", strs)) { //Rain delay if any
                                    int rainDelay = Integer.parseInt(strs[0]);
                                    // Rain delays above 15, or a missing delay, are stored as 255,
                                    // and values up to 15 are kept.
                                    if (rainDelay > 15) {
                                        mProduct.agriculturalStatusData.setOffState(station_index, 255);
                                    } else {
                                        mProduct.agriculturalStatusData.setOffState(station_index, rainDelay);
                                    }
                                } else {
                                    mProduct.agriculturalStatusData.setOffState(station_index, 255);
                                }
                                //Time remaining
                                if (Utils.getJSONValue(agOutput, "time", strs)) {
                                    int hour_n_min[] = new int[2];
                                    hour_n_min[0] = Integer.parseInt(strs[0].substring(0, strs[0].indexOf(":")));
                                    hour_n_min[1] = Integer.parseInt(strs[0].substring(strs[0].indexOf(":") + 1));
                                    // Unlike the watering section, times here are stored in
                                    // seconds, so "2:05" becomes 2*3600 + 5*60 = 7500.
                                    mProduct.agriculturalStatusData.setDureeRestante(station_index, hour_n_min[0] * 3600 + hour_n_min[1] * 60);
                                }
                                //Station state
                                mProduct.agriculturalStatusData.setState(station_index, agOutput.optInt("state", 0));
                            }
                        }
                    }

                }

                //pump[]
                if (mProduct.masterValveStatusData != null ) {
                    JSONObject pump; //Validate this object
                    try {
                        pump = jRacine.getJSONObject("pump");
                    } catch (JSONException e) {
                        pump = null;
                        e.printStackTrace();
                    }
                    if (pump != null) {
                        // Same layout as the ag outputs, including the same seconds conversion and
                        // the same rain-delay cap. The difference is that origin is recorded
                        // instead of state.
                        JSONArray outputArray = pump.getJSONArray("outputs");
                        if (outputArray != null) {
                            for (int numOutput = 0; numOutput < outputArray.length(); numOutput++) {
                                JSONObject pumpOutput = (JSONObject) outputArray.get(numOutput);
                                int index = pumpOutput.getInt("index");
                                if (Utils.getJSONValue(pumpOutput, "rainDelay", strs)) { //Rain delay if any
                                    int rainDelay = Integer.parseInt(strs[0]);
                                    if (rainDelay > 15) {
                                        mProduct.masterValveStatusData.setOffState(index, 255);
                                    } else {
                                        mProduct.masterValveStatusData.setOffState(index, rainDelay);
                                    }
                                } else {
                                    mProduct.masterValveStatusData.setOffState(index, 255);
                                }
                                //Time remaining
                                if (Utils.getJSONValue(pumpOutput, "time", strs)) {
                                    int hour_n_min[] = new int[2];
                                    hour_n_min[0] = Integer.parseInt(strs[0].substring(0, strs[0].indexOf(":")));
                                    hour_n_min[1] = Integer.parseInt(strs[0].substring(strs[0].indexOf(":") + 1));
                                    mProduct.masterValveStatusData.setDureeRestante(index, hour_n_min[0] * 3600 + hour_n_min[1] * 60);
                                }
                                //State origin
                                mProduct.masterValveStatusData.setOrigin(index, pumpOutput.optInt("origin", 0));
                            }
                        }
                    }
                }

                if (mProduct.inputsData != null ) {

                    // All input alerts are acknowledged before the new list is applied, so only
                    // the alerts in this reply stay raised.
                    for (Input input : mProduct.inputsData.mInputs) {
                        input.ackAlerts();
                    }
                    JSONArray alertsArray = jRacine.optJSONArray("inputsAlerts");

                    if (alertsArray != null) {
                        for (int numAlert = 0; numAlert < alertsArray.length(); numAlert++) {

                            // A null or non-object entry is replaced by an empty object. Its type
                            // then defaults to -1, so it is skipped.
                            JSONObject uneAlert = alertsArray.optJSONObject(numAlert) != null? alertsArray.optJSONObject(numAlert) : new JSONObject();

                            int type = uneAlert.optInt("type", -1);

                            // Types from 0 to 5 are accepted. A type that does not map to one of
                            // the four threshold cases reaches the default branch and changes
                            // nothing.
                            if ( type >= 0 && type < 6 ) {

                                JSONObject inputs = uneAlert.optJSONObject("inputs") != null ?  uneAlert.optJSONObject("inputs") : new JSONObject();

                                for ( int input = 0; input < mProduct.inputsData.mInputs.length; input++ ) {

                                    // The "inputs" object is keyed by the input index as a string,
                                    // and each value lists port numbers. For example, {"0":[1]}
                                    // with an accepted type sets the matching flag on port 1 of
                                    // mInputs[0], provided that input has at least two port
                                    // settings.
                                    JSONArray inputPortArray = inputs.optJSONArray(String.valueOf(input));

                                    if ( inputPortArray != null ) {
                                        for( int portIndex = 0; portIndex < inputPortArray.length(); portIndex++) {

                                            int port = inputPortArray.getInt(portIndex);
                                            // Ports outside the input's settings array are ignored
                                            // rather than throwing.
                                            if ( port >= 0 && port < mProduct.inputsData.mInputs[input].getInputsOutputsSettings().length ) {
                                                switch (InputOutputSettings.AlertType.fromIntValue(type)){
                                                    case lowThresholdOn:
                                                        mProduct.inputsData.mInputs[input].getInputOutputsSettings(port).lowThresholdOnAlert = true;
                                                        break;
                                                    case highThresholdOn:
                                                        mProduct.inputsData.mInputs[input].getInputOutputsSettings(port).highThresholdOnAlert = true;
                                                        break;
                                                    case lowThresholdOff:
                                                        mProduct.inputsData.mInputs[input].getInputOutputsSettings(port).lowThresholdOffAlert = true;
                                                        break;
                                                    case highThresholdOff:
                                                        mProduct.inputsData.mInputs[input].getInputOutputsSettings(port).highThresholdOffAlert = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }

            } else {
                // A non-numeric error value throws here and is replaced by 19 in the catch below.
                iCodeReturn = Integer.parseInt(strs[0]);
            }
        } catch (Exception ex) {
            iCodeReturn = 19;
        }

        return iCodeReturn;
    }

    /**
     * Writes one relay wire into liStatusData and returns true only on a write. The index must be
     * between 0 and 3, which is 0-based unlike the "n" field of litReponsePOSTGETRelayState. A
     * missing index, an out-of-range index or a parse exception returns false.
     */
    private boolean readLightingWireState(JSONObject uneLigne, LightingStatusData liStatusData) {
        int tnIndex, tnState, tnOrgaine, tnHMin, tnSec;
        boolean bOk = false;
        boolean bTemp;
        try {

            String[] strs = new String[1];

            tnState = 0;
            tnOrgaine = 0;  // 0=local/manuel, 1=distance
            tnSec = 0;

            // --------------------------------
            // Numero du fil
            // index
            bTemp = Utils.getJSONValue(uneLigne, "index", strs);
            if (bTemp) {
                tnIndex = Integer.parseInt(strs[0]);
                if(tnIndex>=0 && tnIndex<4) {
                    // ---------------------------------
                    // State du fil
                    if(Utils.getJSONValue(uneLigne, "state", strs))
                    {
                        tnState = Integer.parseInt(strs[0]);
                        // Any non-zero state is stored as 2.
                        if(tnState != 0)
                            tnState = 2;
                    }

                    // ---------------------------------
                    // Origine du fil
                    if(Utils.getJSONValue(uneLigne, "origin", strs))
                    {
                        // Origin is read after state because origin 3 overrides the state, forcing
                        // origin 0 and state 1. Every other origin value is stored as 1.
                        tnOrgaine = Integer.parseInt(strs[0]);
                        // Origine 3 (up&down) : origine manuelle, etat up&down
                        if (tnOrgaine==3) {
                            tnOrgaine = 0;
                            tnState = 1;
                        }
                        else
                            tnOrgaine = 1;
                    }

                    // ---------------------------------
                    // Temps restant sur le fil, reçu au format H:MM
                    bTemp =  Utils.getJSONValue(uneLigne, "time", strs);
                    if (bTemp == false) {
                        tnSec =0;
                    }
                    else {
                        tnHMin = Integer.parseInt(strs[0].substring(0, strs[0].indexOf(":")));
                        tnSec = Integer.parseInt(strs[0].substring(strs[0].indexOf(":") + 1));
                        // Combines the two parts as the first part times 60 plus the second part,
                        // so "1:15" gives 75.
                        tnSec = tnHMin*60+tnSec;
                    }

                    liStatusData.setState(tnIndex, tnState, tnOrgaine, tnSec);
                    bOk=true;
                }
            }
        } catch (Exception ex) {

        }
        return bOk;
    }

    /**
     * Writes an info line to the Android log under mTAG.
     */
    private void logi(String s) {
        Log.i(mTAG, s);
    }

    /**
     * Formats the current time with a fixed French locale, so the output does not depend on the
     * device locale. The v2 pattern appends a time-zone offset, and v1 sends none.
     */
    public String donneDateHeure(boolean parmOnDialog, boolean isV2)
    {
        SimpleDateFormat sdf;
        if (!isV2)
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE);
        else
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.FRANCE);

        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // the threads that call this method.
        return sdf.format(Calendar.getInstance().getTime());

         }

    /**
     * Parses the flat irrigation-state reply. An "error" key returns its value, and no
     * irrigationStatusData returns 10. The result is 200 only when "state" is present. A missing
     * "state" or any exception leaves 19, and the fields written before an exception stay updated.
     */
    int litReponsePOSTGETIrriState(String retourJournal) {

        int iCodeReturn = 19;
        try {
            String[] strs = new String[1];
            JSONObject jRacine = new JSONObject(retourJournal);

            if (Utils.getJSONValue(jRacine, "error", strs) == false) {
                if (mProduct.irrigationStatusData != null) {

                    // -------------------------
                    // etat/state
                    if (Utils.getJSONValue(jRacine, "state", strs)) {
                        mProduct.irrigationStatusData.resetEnCours();
                        // Lecture de l'etat de l'alarme, s'il est absent met à faux
                        mProduct.generalData.setAlarmeHeure(false);

                        boolean enMarche;
                        // State 1 means running with off-state 0. Any other state first stores
                        // 255, which the rain-delay step below may replace.
                        if (Integer.parseInt(strs[0]) == 1) { //running
                            mProduct.irrigationStatusData.setOffState(0);
                            enMarche = true;
                        } else {
                            mProduct.irrigationStatusData.setOffState(255);
                            enMarche = false;
                        }

                        // -----------------------------
                        // state/Origin
                        if (Utils.getJSONValue(jRacine, "origin", strs)) {
                            // In this format origin 1 means not manual, and any other value means
                            // manual.
                            if (Integer.parseInt(strs[0]) == 1) {
                                mProduct.irrigationStatusData.setOrgManuel(false);
                            } else {
                                mProduct.irrigationStatusData.setOrgManuel(true);
                            }
                        }

                        // -----------------------------
                        // Rain delay, seulement si l'arrosage est arrete
                        if (Utils.getJSONValue(jRacine, "raindelay", strs) && !enMarche) {
                            mProduct.irrigationStatusData.setOffState(Integer.parseInt(strs[0]));
                        } else if (!enMarche) {
                            mProduct.irrigationStatusData.setOffState(255);
                        }

                        // -----------------------------
                        // programme démarré
                        if (Utils.getJSONValue(jRacine, "program", strs)) {
                            mProduct.irrigationStatusData.setEncoursPgm(Integer.parseInt(strs[0]));
                        }
                        // -----------------------------
                        // station démarrée
                        if (Utils.getJSONValue(jRacine, "station", strs)) {
                            mProduct.irrigationStatusData.setEncoursStation(Integer.parseInt(strs[0]));
                        }

                        // -------------------------------
                        // Time remaining
                        if (Utils.getJSONValue(jRacine, "time", strs)) {
                            int hour_n_min[] = new int[2];

                            hour_n_min[0] = Integer.parseInt(strs[0].substring(0, strs[0].indexOf(":"))); //Hours
                            hour_n_min[1] = Integer.parseInt(strs[0].substring(strs[0].indexOf(":") + 1)); //Minutes
                            // Remaining time is stored in minutes, so "0:45" becomes 45.
                            mProduct.irrigationStatusData.setDureeRestante(hour_n_min[0] * 60 + hour_n_min[1]);
                        }

                        // -----------------------------
                        // Battery level
                        if (Utils.getJSONValue(jRacine, "battery", strs)) {
                            int batteryLevel = Integer.parseInt(strs[0]);
                            // The reported level is converted to a voltage by the product. The
                            // batteryalarm flag counts as false when it is absent.
                            mProduct.generalData.setBatteryVoltage(mProduct.batteryLevelToBatteryVoltage(batteryLevel,
                                    jRacine.optBoolean("batteryalarm")));
                        }

                        //Read RSSI signal strength information
                        if (Utils.getJSONValue(jRacine, "rssi", strs)) {
                            mProduct.generalData.setRssi(Integer.parseInt(strs[0]));
                        }

                        if (Utils.getJSONValue(jRacine, "sensor", strs)) {
                            if (mProduct.irrigationStatusData != null)
                                mProduct.irrigationStatusData.setSensorAlert(true);
                        }

                        // -----------------------------
                        // Stations en défaut, indexées à partir de 1 dans la réponse
                        if (Utils.getJSONValue(jRacine, "default", strs)) {
                            // The reset happens only when the key is present. Stations are 1-based
                            // here, so [1, 3] flags stations 0 and 2.
                            JSONArray defaultArray = jRacine.getJSONArray("default");
                            if (defaultArray != null) {
                                if (mProduct.irrigationStatusData != null)
                                    mProduct.irrigationStatusData.ResetStationAnomaly();
                                for (int stationIndex = 0; stationIndex < defaultArray.length(); stationIndex++) {
                                    int station = defaultArray.getInt(stationIndex) - 1;
                                    if (mProduct.irrigationStatusData != null)
                                        mProduct.irrigationStatusData.setStationAnomaly(station, true);
                                }
                            }
                        }

                        // -----------------------------
                        // Alarm hour
                        if (Utils.getJSONValue(jRacine, "houralarm", strs)) {
                            // The alarm was cleared at the start of this branch, so it ends true
                            // only when "houralarm" is present.
                            mProduct.generalData.setAlarmeHeure(true);
                        }

                        iCodeReturn = 200;
                    }
                } else
                    iCodeReturn = 10;
            } else {
                iCodeReturn = Integer.parseInt(strs[0]);
            }
        } catch (Exception ex) {
        }
        return iCodeReturn;
    }
}
