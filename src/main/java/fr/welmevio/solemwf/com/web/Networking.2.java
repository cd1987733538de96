package fr.welmevio.solemwf.com.web;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.GCMEvent;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Log;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.MasterValveProgram;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static calls that push product state to the IJC server through Volley. Each call saves the local
 * change first and queues a request only when its checks pass. A reply carrying an "err" key is
 * handled like a transport error and runs runOnFailed.
 */
public class Networking {

    /**
     * Call the server to set the programming send flag
     *
     * @param data The product data
     */
    public static void IJCReportProgramsDatasSent(final Product data) {
        // Passes null for both callbacks, so the caller gets no notice of the result.
        IJCReportProgramsDatasSent(data, null, null);
    }

    /**
     * Call the server to set the programming send flag
     *
     * @param data          The product data
     * @param runOnComplete The callback called on success
     * @param runOnFailed   The callback called on failure
     */
    public static void IJCReportProgramsDatasSent(final Product data, final Runnable runOnComplete, final Runnable runOnFailed) {
        if (data == null) {
            return;
        }
        // The product and the cached device are stamped before any network check, so the sent time
        // is kept even when no request goes out.
        String timestamp = WFBLUtils.getTimeRepresentation();
        data.generalData.setProgrammingSentAt(timestamp);
        // The cached device is updated only when its serial number matches this product's.
        if (DataManager.getInstance().getDeviceCache(data) != null) {
            if (DataManager.getInstance().getDeviceCache(data).manufacturerData.getSN().equals(data.manufacturerData.getSN())) {
                DataManager.getInstance().getDeviceCache(data).generalData.setProgrammingSentAt(timestamp);
            }
        }
        DataManager.getInstance().saveProduct(data);
        // Returns without running either callback, after the local timestamp has already been
        // saved. The same holds for the empty-token check below.
        if (!data.isIJCCompatible()) {
            return;
        }
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }
        Response.Listener webListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The server can report failure inside a successful response. Any value under
                // "err", JSON null included, counts as failure and skips all local updates.
                if (response.opt("err") != null) {
                    if (runOnFailed != null) {
                        runOnFailed.run();
                    }
                    return;
                }
                // A missing or empty programmingSentAt leaves the local timestamp in place, but
                // runOnComplete still runs.
                if (!response.optString("programmingSentAt", "").isEmpty()) {
                    data.generalData.setProgrammingSentAt(response.optString("programmingSentAt", ""));
                    // Only the first non-null data block is cleared. The order is irrigation,
                    // lighting, then agricultural, the same order used to build the program list
                    // below.
                    if (data.irrigationData != null) {
                        data.irrigationData.setJustCreated(false);
                    } else if (data.lightingData != null) {
                        data.lightingData.setJustCreated(false);
                    } else if (data.agriculturalData != null) {
                        data.agriculturalData.setJustCreated(false);
                    }
                    if (DataManager.getInstance().getDeviceCache(data) != null) {
                        if (DataManager.getInstance().getDeviceCache(data).manufacturerData.getSN().equals(data.manufacturerData.getSN())) {
                            DataManager.getInstance().getDeviceCache(data).generalData.setProgrammingSentAt(response.optString("programmingSentAt", ""));
                            if (DataManager.getInstance().getDeviceCache(data).irrigationData != null) {
                                DataManager.getInstance().getDeviceCache(data).irrigationData.setJustCreated(false);
                            } else if (DataManager.getInstance().getDeviceCache(data).lightingData != null) {
                                DataManager.getInstance().getDeviceCache(data).lightingData.setJustCreated(false);
                            } else if (DataManager.getInstance().getDeviceCache(data).agriculturalData != null) {
                                DataManager.getInstance().getDeviceCache(data).agriculturalData.setJustCreated(false);
                            }
                        }
                    }
                    DataManager.getInstance().saveProduct(data);
                }
                if (runOnComplete != null) {
                    runOnComplete.run();
                }
            }
        };
        // Transport or HTTP errors only report failure. The timestamp saved before the request
        // stays as it is.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
            }
        };
        WebRequest request = WebConstants.createWebRequest(31, webListener, errorListener);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        JSONObject params = new JSONObject();
        JSONArray programs = new JSONArray();
        // Slots with an empty id are skipped. If no slot has an id, an empty programs array is
        // still sent.
        if (data.irrigationData != null) {
            for (int i = 0; i < data.irrigationData.mPrograms.length; i++) {
                if (!data.irrigationData.mPrograms[i].getId().isEmpty()) {
                    programs.put(data.irrigationData.mPrograms[i].getId());
                }
            }
        } else if (data.lightingData != null) {
            for (int i = 0; i < data.lightingData.mLines.length; i++) {
                if (!data.lightingData.mLines[i].getId().isEmpty()) {
                    programs.put(data.lightingData.mLines[i].getId());
                }
            }
        } else if (data.agriculturalData != null) {
            for (int i = 0; i < data.agriculturalData.mPrograms.length; i++) {
                if (!data.agriculturalData.mPrograms[i].getId().isEmpty()) {
                    programs.put(data.agriculturalData.mPrograms[i].getId());
                }
            }
        }
        // A JSONException here is swallowed, so the request goes out with whatever keys were added
        // before it.
        try {
            params.put("programs", programs);
            params.put("module", data.manufacturerData.getIdIJC());
        } catch (JSONException ignored) {
        }
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends the updated module to IJC
     *
     * @param data The product data
     */
    public static void updateIJCModule(final Product data) {
        updateIJCModule(data, null, null);
    }

    /**
     * Sends the updated module to IJC
     *
     * @param data          The product data
     * @param runOnComplete The callback called on success
     * @param runOnFailed   The callback called on failure
     */
    public static void updateIJCModule(final Product data, final Runnable runOnComplete, final Runnable runOnFailed) {
        if (data == null) {
            return;
        }
        String updatedAtTime = WFBLUtils.getTimeRepresentation();
        // The update time is saved through saveCurrent before the checks below, so it changes
        // locally even when nothing is sent.
        data.generalData.setUpdatedAt(updatedAtTime);
        DataManager.getInstance().saveCurrent(data);
        if (!data.isIJCCompatible()) {
            return;
        }
        // Besides compatibility and token, this call needs the module's IJC id. Each of these
        // early returns runs neither callback.
        if (data.manufacturerData.getIdIJC().isEmpty()) {
            return;
        }
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }
        Response.Listener webListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.opt("err") != null) {
                    if (runOnFailed != null) {
                        runOnFailed.run();
                    }
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.toString());
                    // A missing realyUpdatedAt overwrites the local update time with an empty
                    // string.
                    String realyUpdatedAt = json.optString("realyUpdatedAt", "");
                    data.generalData.setUpdatedAt(realyUpdatedAt);
                    DataManager.getInstance().saveCurrent(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Synchronise the device between the platforms
                Product IJCProduct = DataManager.getInstance().convertIJCModuleToProduct(response);
                Product PMIProduct = DataManager.getInstance().getDevice(data);
                // Reconciles three copies: the stored device, the product just sent, and the
                // module as returned by the server.
                handleDevicePlatformSynchronisation(PMIProduct, data, IJCProduct, response);

                if (runOnComplete != null) {
                    runOnComplete.run();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
            }
        };
        WebRequest request = WebConstants.createWebRequest(22, webListener, errorListener);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        JSONObject params = new JSONObject();

        try {
            //prepare json data for platform update
            JSONObject moduleJsonDatasObject = DataManager.getInstance().getDeviceJSONRepresentationForPlatformUpdate(data);
            params.put("module", moduleJsonDatasObject);
        } catch (JSONException ignored) {
        }
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends the pluviometry of an agricultural program to IJC
     *
     * @param program       The agricultural program
     * @param runOnComplete The callback called on success
     * @param runOnFailed   The callback called on failure
     */
    public static void updateIJCAgriculturalProgramPluviometry(final BLAGMistingProgram program, final Runnable runOnComplete, final Runnable runOnFailed) {
        // A null program returns without running either callback.
        if (program == null) {
            return;
        }
        Response.Listener webListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.opt("err") != null) {
                    if (runOnFailed != null) {
                        runOnFailed.run();
                    }
                    return;
                }
                if (runOnComplete != null) {
                    runOnComplete.run();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
            }
        };
        // This call makes none of the compatibility or token checks the others make. The
        // Authorization header carries the token even when it is empty, and the program id goes
        // into the URL path.
        WebRequest request = WebConstants.createWebRequest(2, WebConstants.getBaseUrl(App.getInstance()) + "/api/updateAgriculturalProgramPluviometry/" + program.getId(), webListener, errorListener);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        request.addParams(program.jsonIJCEncodePluviometry());
        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends the programming of the product to IJC
     *
     * @param data The product data
     */
    public static void updateIJCPrograms(final Product data) {
        updateIJCPrograms(data, null, null);
    }

    /**
     * Sends the programming of the product to IJC
     *
     * @param data          The product data
     * @param runOnComplete The callback called on success
     * @param runOnFailed   The callback called on failure
     */
    public static void updateIJCPrograms(final Product data, final Runnable runOnComplete, final Runnable runOnFailed) {
        if (data == null) {
            return;
        }
        // A null product or an empty IJC id returns without running either callback.
        if (data.manufacturerData.getIdIJC().isEmpty()) {
            return;
        }
        JSONArray items = new JSONArray();
        // Product kinds are tested in this order and only the first match is sent. A product
        // matching none returns without running any callback.
        if (data.isLightingProduct()) {
            // A missing data block for the product's kind reports failure at once, before any
            // timestamp is saved.
            if (data.lightingData == null) {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
                return;
            }
            for (int i = 0; i < data.lightingData.mLines.length; i++) {
                RelayLine currentLine = data.lightingData.mLines[i];
                if (!currentLine.getId().isEmpty()) {
                    JSONObject json = new JSONObject();
                    currentLine.jsonIJCEncode(json);
                    items.put(json);
                }
            }
            // The timestamp is stamped and saved before the compatibility, token and empty-list
            // checks, so the local record changes even when no request is sent.
            String timeRep = WFBLUtils.getTimeRepresentation();
            data.generalData.setProgrammingUpdatedAt(timeRep);
            DataManager.getInstance().saveCurrent(data);
            // Returning here runs neither callback. Failure is reported only for a null data block
            // or an empty program list.
            if (!data.isIJCCompatible()) {
                return;
            }
            if (App.getInstance().getUserToken().isEmpty()) {
                return;
            }
            // With no program to send, runOnFailed runs and no request is queued.
            if (items.length() > 0) {
                Response.Listener webListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (runOnFailed != null) {
                                runOnFailed.run();
                            }
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(response.toString());
                            // getJSONArray throws when updatedPrograms is missing. The catch then
                            // skips every local update and the save, yet runOnComplete still runs.
                            JSONArray updatedPrograms = json.getJSONArray("updatedPrograms");
                            // Server entries are matched to local lines by position, not by id.
                            // updatedPrograms[i] overwrites slot i, and every slot at or past the
                            // array's length is reset. With 4 lines and 2 returned entries, slots
                            // 0 and 1 take the server values and slots 2 and 3 are cleared. A null
                            // entry leaves its slot unchanged.
                            for (int i = 0; i < data.lightingData.mLines.length; i++) {
                                RelayLine currentLine = data.lightingData.mLines[i];
                                if (i < updatedPrograms.length()) {
                                    JSONObject currentPItoPJSONObject = updatedPrograms.optJSONObject(i);
                                    if (currentPItoPJSONObject != null) {
                                        RelayLine newRelayLine = new RelayLine();
                                        newRelayLine.jsonIJCDecode(currentPItoPJSONObject);
                                        // The id is set after copyFieldsTo, so the slot ends with
                                        // the decoded id whatever the field copy includes.
                                        newRelayLine.copyFieldsTo(currentLine);
                                        currentLine.setId(newRelayLine.getId());
                                    }
                                } else {
                                    currentLine.doReset();
                                }
                            }
                            String programmingUpdatedAt = json.optString("programmingUpdatedAt", "");
                            if (!programmingUpdatedAt.isEmpty()) {
                                data.generalData.setProgrammingUpdatedAt(json.optString("programmingUpdatedAt", ""));
                            }
                            // Once dataHasBeenSent() holds, the working copy is dropped through
                            // dropCurrent instead of being saved again.
                            if (data.dataHasBeenSent()) {
                                DataManager.getInstance().dropCurrent(data);
                            } else {
                                DataManager.getInstance().saveCurrent(data);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (runOnComplete != null) {
                            runOnComplete.run();
                        }
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (runOnFailed != null) {
                            runOnFailed.run();
                        }
                    }
                };
                WebRequest request = WebConstants.createWebRequest(27, webListener, errorListener);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", App.getInstance().getUserToken());
                request.addHeaders(headers);
                JSONObject params = new JSONObject();
                try {
                    params.put("programs", items);
                    params.put("module", data.manufacturerData.getIdIJC());
                } catch (JSONException ignored) {
                }
                request.addParams(params);
                App.getInstance().addToRequestQueue(request);
            } else {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
            }
        } else if (data.isWateringProduct()) {
            if (data.irrigationData == null) {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
                return;
            }
            // Only the first numberOfSettedWateringPrograms() slots are sent, but the response
            // loop below walks the whole array. Slots past that count are therefore reset unless
            // the server returns entries for them.
            for (int i = 0; i < data.irrigationData.numberOfSettedWateringPrograms(); i++) {
                IrrigationProgram currentProgram = data.irrigationData.mPrograms[i];
                // In programmation type 1 a program is sent even with an empty id. In other types
                // only programs that already have an id are sent.
                if (!currentProgram.getId().isEmpty() || data.irrigationData.mProgrammationType == 1) {
                    items.put(currentProgram.jsonIJCEncode());
                }
            }
            String timeRep = WFBLUtils.getTimeRepresentation();
            data.generalData.setProgrammingUpdatedAt(timeRep);
            DataManager.getInstance().saveCurrent(data);
            if (!data.isIJCCompatible()) {
                return;
            }
            if (App.getInstance().getUserToken().isEmpty()) {
                return;
            }
            if (items.length() > 0) {
                Response.Listener webListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (runOnFailed != null) {
                                runOnFailed.run();
                            }
                            return;
                        }
                        Log.e("updated programs", response.toString());
                        try {
                            JSONObject json = new JSONObject(response.toString());
                            JSONArray updatedPrograms = json.getJSONArray("updatedPrograms");
                            for (int i = 0; i < data.irrigationData.mPrograms.length; i++) {
                                IrrigationProgram currentProgram = data.irrigationData.mPrograms[i];
                                if (i < updatedPrograms.length()) {
                                    JSONObject currentPItoPJSONObject = updatedPrograms.optJSONObject(i);
                                    if (currentPItoPJSONObject != null) {
                                        IrrigationProgram newIrrigationProgram = new IrrigationProgram();
                                        newIrrigationProgram.jsonIJCDecode(currentPItoPJSONObject);
                                        newIrrigationProgram.copyFieldsToProgram(currentProgram);
                                        currentProgram.setId(newIrrigationProgram.getId());
                                    }
                                } else {
                                    currentProgram.resetAll();
                                }
                            }
                            String programmingUpdatedAt = json.optString("programmingUpdatedAt", "");
                            if (!programmingUpdatedAt.isEmpty()) {
                                data.generalData.setProgrammingUpdatedAt(json.optString("programmingUpdatedAt", ""));
                            }
                            if (data.dataHasBeenSent()) {
                                DataManager.getInstance().dropCurrent(data);
                            } else {
                                DataManager.getInstance().saveCurrent(data);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (runOnComplete != null) {
                            runOnComplete.run();
                        }
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (runOnFailed != null) {
                            runOnFailed.run();
                        }
                    }
                };
                WebRequest request = WebConstants.createWebRequest(27, webListener, errorListener);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", App.getInstance().getUserToken());
                request.addHeaders(headers);
                JSONObject params = new JSONObject();
                try {
                    params.put("programs", items);
                    params.put("module", data.manufacturerData.getIdIJC());
                    // Only the watering request carries the programmation type, which is the value
                    // that decided which programs went into the list.
                    params.put("programmationType", data.irrigationData.mProgrammationType);
                } catch (JSONException ignored) {
                }
                request.addParams(params);
                App.getInstance().addToRequestQueue(request);
            } else {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
            }
        } else if (data.isAgricultural()) {
            if (data.agriculturalData == null) {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
                return;
            }
            // The loop is bounded by both the array length and getNbOut(), so slots beyond the
            // reported output count are never sent. The response loop uses the same bound and
            // never touches them.
            for (int i = 0; (i < data.agriculturalData.mPrograms.length) && (i < data.manufacturerData.getNbOut()); i++) {
                BLAGMistingProgram currentProgram = data.agriculturalData.mPrograms[i];
                if (!currentProgram.getId().isEmpty()) {
                    items.put(currentProgram.jsonIJCEncode());
                }
            }
            String timeRep = WFBLUtils.getTimeRepresentation();
            data.generalData.setProgrammingUpdatedAt(timeRep);
            DataManager.getInstance().saveCurrent(data);
            if (!data.isIJCCompatible()) {
                return;
            }
            if (App.getInstance().getUserToken().isEmpty()) {
                return;
            }
            if (items.length() > 0) {
                Response.Listener webListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (runOnFailed != null) {
                                runOnFailed.run();
                            }
                            return;
                        }
                        Log.e("updated programs", response.toString());
                        try {
                            JSONObject json = new JSONObject(response.toString());
                            JSONArray updatedPrograms = json.getJSONArray("updatedPrograms");
                            for (int i = 0; (i < data.agriculturalData.mPrograms.length) && (i < data.manufacturerData.getNbOut()); i++) {
                                BLAGMistingProgram currentProgram = data.agriculturalData.mPrograms[i];
                                if (i < updatedPrograms.length()) {
                                    JSONObject currentPItoPJSONObject = updatedPrograms.optJSONObject(i);
                                    if (currentPItoPJSONObject != null) {
                                        BLAGMistingProgram newAgriculturalProgram = new BLAGMistingProgram();
                                        newAgriculturalProgram.jsonIJCDecode(currentPItoPJSONObject);
                                        newAgriculturalProgram.copyFieldsToProgram(currentProgram);
                                        currentProgram.setId(newAgriculturalProgram.getId());
                                    }
                                } else {
                                    // Index i is 0-based, so the default name below uses i + 1.
                                    // For example, slot 2 becomes the station label followed by 3.
                                    currentProgram.resetAll();
                                    // set a default name on the reset program
                                    currentProgram.setName(String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), i + 1));
                                }
                            }
                            String programmingUpdatedAt = json.optString("programmingUpdatedAt", "");
                            if (!programmingUpdatedAt.isEmpty()) {
                                data.generalData.setProgrammingUpdatedAt(json.optString("programmingUpdatedAt", ""));
                            }
                            if (data.dataHasBeenSent()) {
                                DataManager.getInstance().dropCurrent(data);
                            } else {
                                DataManager.getInstance().saveCurrent(data);
                            }
                            // When the server flags the master valve controller group as full, a
                            // GCMEvent with the module's IJC id is posted. A JSONException earlier
                            // in this block skips the post.
                            boolean isFull = json.optBoolean("agriculturalModuleGroupMasterValveControllerFull", false);
                            if (isFull) {
                                EventBus.getDefault().post(new GCMEvent("agriculturalModuleGroupMasterValveControllerFull", data.manufacturerData.getIdIJC()));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (runOnComplete != null) {
                            runOnComplete.run();
                        }
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (runOnFailed != null) {
                            runOnFailed.run();
                        }
                    }
                };
                WebRequest request = WebConstants.createWebRequest(27, webListener, errorListener);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", App.getInstance().getUserToken());
                request.addHeaders(headers);
                JSONObject params = new JSONObject();
                try {
                    params.put("programs", items);
                    params.put("module", data.manufacturerData.getIdIJC());
                } catch (JSONException ignored) {
                }
                request.addParams(params);
                App.getInstance().addToRequestQueue(request);
            } else {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
            }
        } else if (data.isMasterValve()) {
            if (data.masterValveData == null) {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
                return;
            }

            // Every slot with an id is sent here, with no getNbOut() bound.
            for (int i = 0; i < data.masterValveData.mPrograms.length; i++) {
                MasterValveProgram currentProgram = data.masterValveData.mPrograms[i];
                if (!currentProgram.getId().isEmpty()) {
                    items.put(currentProgram.jsonIJCEncode());
                }
            }
            String timeRep = WFBLUtils.getTimeRepresentation();
            data.generalData.setProgrammingUpdatedAt(timeRep);
            DataManager.getInstance().saveCurrent(data);
            if (!data.isIJCCompatible()) {
                return;
            }
            if (App.getInstance().getUserToken().isEmpty()) {
                return;
            }
            if (items.length() > 0) {
                Response.Listener webListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (runOnFailed != null) {
                                runOnFailed.run();
                            }
                            return;
                        }
                        Log.e("updated programs", response.toString());
                        try {
                            JSONObject json = new JSONObject(response.toString());
                            JSONArray updatedPrograms = json.getJSONArray("updatedPrograms");
                            // Unlike the encoding loop above, this loop also stops at getNbOut().
                            // Master valve slots at or past that count are never updated or reset
                            // from the response.
                            for (int i = 0; (i < data.masterValveData.mPrograms.length) && (i < data.manufacturerData.getNbOut()); i++) {
                                MasterValveProgram currentProgram = data.masterValveData.mPrograms[i];
                                if (i < updatedPrograms.length()) {
                                    JSONObject currentPItoPJSONObject = updatedPrograms.optJSONObject(i);
                                    if (currentPItoPJSONObject != null) {
                                        MasterValveProgram newMasterValveProgram = new MasterValveProgram();
                                        newMasterValveProgram.jsonIJCDecode(currentPItoPJSONObject);
                                        newMasterValveProgram.copyFieldsToProgram(currentProgram);
                                        currentProgram.setId(newMasterValveProgram.getId());
                                    }
                                } else {
                                    currentProgram.resetAll();
                                    // set a default name on the reset program
                                    currentProgram.setName(String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), i + 1));
                                }
                            }
                            String programmingUpdatedAt = json.optString("programmingUpdatedAt", "");
                            if (!programmingUpdatedAt.isEmpty()) {
                                data.generalData.setProgrammingUpdatedAt(json.optString("programmingUpdatedAt", ""));
                            }
                            if (data.dataHasBeenSent()) {
                                DataManager.getInstance().dropCurrent(data);
                            } else {
                                DataManager.getInstance().saveCurrent(data);
                            }
                            // This is the same flag and event as in the agricultural branch, read
                            // here from a master valve response.
                            boolean isFull = json.optBoolean("agriculturalModuleGroupMasterValveControllerFull", false);
                            if (isFull) {
                                EventBus.getDefault().post(new GCMEvent("agriculturalModuleGroupMasterValveControllerFull", data.manufacturerData.getIdIJC()));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (runOnComplete != null) {
                            runOnComplete.run();
                        }
                    }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (runOnFailed != null) {
                            runOnFailed.run();
                        }
                    }
                };
                WebRequest request = WebConstants.createWebRequest(27, webListener, errorListener);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", App.getInstance().getUserToken());
                request.addHeaders(headers);
                JSONObject params = new JSONObject();
                try {
                    params.put("programs", items);
                    params.put("module", data.manufacturerData.getIdIJC());
                } catch (JSONException ignored) {
                }
                request.addParams(params);
                App.getInstance().addToRequestQueue(request);
            } else {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
            }
        }
    }

    /**
     * Sends the remote configuration of the product to IJC
     *
     * @param data The product data
     */
    public static void updateIJCRemoteConfiguration(final Product data) {
        // Passes null for both callbacks, so the caller gets no notice of the result.
        updateIJCRemoteConfiguration(data, null, null);
    }

}
