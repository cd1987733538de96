package fr.welmevio.solemwf.com.web;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.com.events.GCMEvent;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.products.Product;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Networking {

    public static void getUser(Runnable successRunnable, final Runnable errorRunnable) {
        WebRequest request = WebConstants.createWebRequest(6, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // An "err" field means failure, and the user JSON is not stored.
                if (response.opt("err") != null) {
                    if (errorRunnable != null) {
                        errorRunnable.run();
                    }
                    return;
                }

                // The user JSON is stored before successRunnable runs, so the runnable sees the
                // new data.
                App.getInstance().setUserJSON(response);

                if (successRunnable != null) {
                    successRunnable.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorRunnable != null) {
                    errorRunnable.run();
                }
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        App.getInstance().addToRequestQueue(request);
    }

    public static void createCustomer(final BaseActivity activity, final JSONObject params, final Runnable successRunnable, final Runnable errorRunnable) {
        final Runnable createCustomerRunnable = new Runnable() {
            @Override
            public void run() {

                WebRequest request = WebConstants.createWebRequest(3, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // A response carrying "err" is treated as failure. A popup is shown, and
                        // neither runnable runs.
                        if (response.opt("err") != null) {
                            JSONObject error = response.optJSONObject("err");
                            // "model_validation_error" is shown to the user as the email already
                            // being in use, using the email from params.customer. If params lack
                            // that path, no popup appears.
                            if (error.opt("code") != null && error.opt("code").equals("model_validation_error")) {
                                // email déjà utilisé
                                try {
                                    String errorMessage = String.format(App.getInstance().getString(R.string.errorEmailAlreadyInUse), params.getJSONObject("customer").getString("email"));
                                    App.getInstance().getInfoManager().showPopupCross(activity, errorMessage);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                String errorMessage = App.getInstance().getString(R.string.errorInternetNotAvailable);
                                App.getInstance().getInfoManager().showPopupCross(activity, errorMessage);
                            }

                            return;
                        }

                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

                HashMap<String, String> headers = new HashMap<>();
                // Customer creation is authorized with the app token. The other requests here use
                // the user token.
                headers.put("Authorization", App.getInstance().getAppToken());

                request.addHeaders(headers);
                request.addParams(params);
                App.getInstance().addToRequestQueue(request);
            }
        };

        // With no app token, one is fetched first and the customer request runs only after it
        // arrives. A failed token fetch reaches errorRunnable.
        if (App.getInstance().getAppToken().isEmpty()) {
            getAppToken(new Runnable() {
                @Override
                public void run() {
                    createCustomerRunnable.run();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (errorRunnable != null) {
                        errorRunnable.run();
                    }
                }
            });
        } else {
            createCustomerRunnable.run();
        }
    }

    public static void getModulePrograms(final Product device, boolean fromPush) {
        getModulePrograms(device, null, null, fromPush);
    }

    /**
     * Counts the latch down once on success and once on failure, never both. The caller's latch
     * count should match the number of calls.
     */
    public static void getModulePrograms(final Product device, final CountDownLatch doneSignal) {
        getModulePrograms(device, new Runnable() {
            @Override
            public void run() {
                doneSignal.countDown();
            }
        }, new Runnable() {
            @Override
            public void run() {
                doneSignal.countDown();
            }
        }, false);
    }

    public static void getModulePrograms(final Product device, Runnable successRunnable, Runnable errorRunnable) {
        getModulePrograms(device, successRunnable, errorRunnable, false);
    }

    public static void getModulePrograms(final Product device, final Runnable successRunnable, final Runnable errorRunnable, boolean fromPush) {
        // A module with no outputs gets no request, and the error runnable runs at once.
        if (device.manufacturerData.getNbOut() == 0) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest request = WebConstants.createWebRequest(14, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response.opt("err") != null) {
                    if (errorRunnable != null) {
                        errorRunnable.run();
                    }
                    return;
                }

                Product deviceCache = DataManager.getInstance().getDeviceCache(device);

                // Neither runnable runs on this path. A latch passed in through the CountDownLatch
                // overload is therefore not counted down for this device.
                if (deviceCache == null) {
                    // appareil absent du cache
                    return;
                }

                // se souvenir du programmingUpdatedAt et sentAt avant le write (destructif)
                Product originalProductFromDB = deviceCache.clone();
                // These are the cache's timestamps before the server's are applied. The branches
                // below compare the server values against them. The clone cannot supply them
                // because its generalData is overwritten with the server timestamps further down.
                long originalPUA = deviceCache.getProgrammingLastUpdatedAt();
                long originalSA = deviceCache.getProgrammingLastSentAt();

                // l'IJC retourne une liste JSON, avec éventuellement moins d'enregistrements que le nombre de programmes possibles
                JSONArray mainArray = response.optJSONArray("programs");

                if (mainArray != null) {

                    // nombre maximal de programmes selon le type de produit
                    int nbOutMax;
                    // Lighting is capped at 4 lines and irrigation at 12 programs. Any other type
                    // uses its nbOut. Every mPrograms or mLines array must have at least this many
                    // slots, or the indexing below throws.
                    if (originalProductFromDB.lightingData != null) {
                        nbOutMax = 4;
                    }
                    else if (originalProductFromDB.irrigationData != null) {
                        nbOutMax = 12;
                    }
                    else {
                        nbOutMax = originalProductFromDB.manufacturerData.getNbOut();
                    }

                    // Bounded by both lengths: entries past nbOutMax are ignored. A null entry
                    // leaves its slot untouched, keeping the slot's old id and fields.
                    for (int i = 0; i < mainArray.length() && i < nbOutMax; i++) {
                        JSONObject responseProgramData = mainArray.optJSONObject(i);
                        if (responseProgramData != null) {
                            if (originalProductFromDB.irrigationData != null) {
                                IrrigationProgram responseProgram = new IrrigationProgram();
                                responseProgram.jsonIJCDecode(responseProgramData);
                                responseProgram.copyFieldsToProgram(originalProductFromDB.irrigationData.mPrograms[i]);
                                originalProductFromDB.irrigationData.mPrograms[i].setId(responseProgram.getId());
                            }
                            else if (originalProductFromDB.lightingData != null) {
                                RelayLine responseProgram = new RelayLine();
                                responseProgram.jsonIJCDecode(responseProgramData);
                                responseProgram.copyFieldsTo(originalProductFromDB.lightingData.mLines[i]);
                                originalProductFromDB.lightingData.mLines[i].setId(responseProgram.getId());
                            }
                            else if (originalProductFromDB.agriculturalData != null) {
                                BLAGMistingProgram responseProgram = new BLAGMistingProgram();
                                responseProgram.jsonIJCDecode(responseProgramData);
                                responseProgram.copyFieldsToProgram(originalProductFromDB.agriculturalData.mPrograms[i]);
                                originalProductFromDB.agriculturalData.mPrograms[i].setId(responseProgram.getId());
                            }
                        }
                    }

                    // quel que soit le type, les programmes restants (absents de la réponse de l'IJC) sont effacés sur le smartphone
                    for (int i = mainArray.length(); i < nbOutMax; i++) {
                        if (originalProductFromDB.lightingData != null) {
                            // The id is cleared on every pass, but a slot already in reset state
                            // is not reset again.
                            originalProductFromDB.lightingData.mLines[i].setId("");
                            if (!originalProductFromDB.lightingData.mLines[i].isReset()) {
                                originalProductFromDB.lightingData.mLines[i].doReset();
                            }
                        }
                        else if (originalProductFromDB.irrigationData != null) {
                            originalProductFromDB.irrigationData.mPrograms[i].setId("");
                            if (!originalProductFromDB.irrigationData.mPrograms[i].isReset()) {
                                originalProductFromDB.irrigationData.mPrograms[i].resetAll();
                            }
                        }
                        else if (originalProductFromDB.agriculturalData != null) {
                            originalProductFromDB.agriculturalData.mPrograms[i].setId("");
                            if (!originalProductFromDB.agriculturalData.mPrograms[i].isReset()) {
                                originalProductFromDB.agriculturalData.mPrograms[i].resetAll();
                                // Slots are named from 1, so slot 0 becomes "<station> 1". The
                                // name is only set when a reset actually happened.
                                String name = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), i+1);
                                originalProductFromDB.agriculturalData.mPrograms[i].setName(name);
                            }
                        }
                    }


                } // if array != null

                // Flow and spacing values are copied into the local product on every response,
                // whatever the timestamps. The loop stops at the shorter of the two arrays.
                if (device.isAgricultural()) {
                    for (int i=0; i < device.agriculturalData.mPrograms.length && i < originalProductFromDB.agriculturalData.mPrograms.length; i++) {
                        device.agriculturalData.mPrograms[i].setDebit(originalProductFromDB.agriculturalData.mPrograms[i].getDebit());
                        device.agriculturalData.mPrograms[i].setEcartRang(originalProductFromDB.agriculturalData.mPrograms[i].getEcartRang());
                        device.agriculturalData.mPrograms[i].setEcartPlante(originalProductFromDB.agriculturalData.mPrograms[i].getEcartPlante());
                        device.agriculturalData.mPrograms[i].setSurfaceParcelle(originalProductFromDB.agriculturalData.mPrograms[i].getSurfaceParcelle());
                    }
                }

                // A missing field is stored as an empty string.
                originalProductFromDB.generalData.setProgrammingUpdatedAt(response.optString("programmingUpdatedAt", ""));
                originalProductFromDB.generalData.setProgrammingSentAt(response.optString("programmingSentAt", ""));

                // PUA & SA : les timestamps renvoyés par le serveur
                long pua = originalProductFromDB.getProgrammingLastUpdatedAt();
                long sa = originalProductFromDB.getProgrammingLastSentAt();
                // Equal timestamps count as sent.
                boolean programsSentOnServer = sa >= pua;

                // on recopie les ID des programmes dans le product local
                if (device.irrigationData != null) {
                    for (int i=0; i < device.irrigationData.mPrograms.length && i < originalProductFromDB.irrigationData.mPrograms.length; i++) {
                        device.irrigationData.mPrograms[i].setId(originalProductFromDB.irrigationData.mPrograms[i].getId());
                    }
                    // Both timestamps at 0 marks the module as just created. Any nonzero value
                    // clears the flag.
                    if (pua != 0 || sa != 0) {
                        device.irrigationData.setJustCreated(false);
                    } else {
                        device.irrigationData.setJustCreated(true);
                    }
                }
                // on recopie les ID des lignes dans le product local
                else if (device.lightingData != null) {
                    for (int i=0; i < device.lightingData.mLines.length && i < originalProductFromDB.lightingData.mLines.length; i++) {
                        device.lightingData.mLines[i].setId(originalProductFromDB.lightingData.mLines[i].getId());
                    }
                    if (pua != 0 || sa != 0) {
                        device.lightingData.setJustCreated(false);
                    }
                    else {
                        device.lightingData.setJustCreated(true);
                    }
                }
                else if (device.agriculturalData != null) {
                    for (int i=0; i < device.agriculturalData.mPrograms.length && i < originalProductFromDB.agriculturalData.mPrograms.length; i++) {
                        device.agriculturalData.mPrograms[i].setId(originalProductFromDB.agriculturalData.mPrograms[i].getId());
                    }
                    if (pua != 0 || sa != 0) {
                        device.agriculturalData.setJustCreated(false);
                    }
                    else {
                        device.agriculturalData.setJustCreated(true);
                    }
                }

                // Set only when programs are copied somewhere. It decides whether the update event
                // is posted at the end.
                boolean updated = false;
                // même recopie des ID dans le cache
                if (deviceCache.irrigationData != null) {
                    for (int i=0; i < deviceCache.irrigationData.mPrograms.length && i < originalProductFromDB.irrigationData.mPrograms.length; i++) {
                        deviceCache.irrigationData.mPrograms[i].setId(originalProductFromDB.irrigationData.mPrograms[i].getId());
                    }
                    if (pua != 0 || sa != 0) {
                        deviceCache.irrigationData.setJustCreated(false);
                    }
                    else {
                        deviceCache.irrigationData.setJustCreated(true);
                    }
                }
                else if (deviceCache.lightingData != null) {
                    for (int i=0; i < deviceCache.lightingData.mLines.length && i < originalProductFromDB.lightingData.mLines.length; i++) {
                        deviceCache.lightingData.mLines[i].setId(originalProductFromDB.lightingData.mLines[i].getId());
                    }
                    if (pua != 0 || sa != 0) {
                        deviceCache.lightingData.setJustCreated(false);
                    }
                    else {
                        deviceCache.lightingData.setJustCreated(true);
                    }
                }
                else if (deviceCache.agriculturalData != null) {
                    for (int i=0; i < deviceCache.agriculturalData.mPrograms.length && i < originalProductFromDB.agriculturalData.mPrograms.length; i++) {
                        deviceCache.agriculturalData.mPrograms[i].setId(originalProductFromDB.agriculturalData.mPrograms[i].getId());
                    }
                    if (pua != 0 || sa != 0) {
                        deviceCache.agriculturalData.setJustCreated(false);
                    }
                    else {
                        deviceCache.agriculturalData.setJustCreated(true);
                    }
                }
                // The local product is saved here with its ids and justCreated flag, before any
                // timestamp comparison. It is saved again below only if the server has a newer
                // send.
                DataManager.getInstance().saveProduct(device);
                
                // Three cases: the server is newer, the cache is newer, or the timestamps are
                // equal. When they are equal, programs are neither copied nor pushed. Only the
                // first product type found is compared, because the checks are chained with
                // else-if.
                if (pua > originalPUA) {
                    // le serveur est plus récent : ses programmes écrasent ceux du cache s'ils diffèrent
                    if (deviceCache.irrigationData != null
                            && deviceCache.irrigationData.isProgrammingDifferent(originalProductFromDB.irrigationData)) {
                        updated = true;
                        originalProductFromDB.irrigationData.copyProgrammingFieldsTo(deviceCache.irrigationData);
                    }
                    else if (deviceCache.lightingData != null
                            && deviceCache.lightingData.isProgrammingDifferent(originalProductFromDB.lightingData)) {
                        updated = true;
                        originalProductFromDB.lightingData.copyFieldsTo(deviceCache.lightingData);
                    }
                    else if (deviceCache.agriculturalData != null
                            && deviceCache.agriculturalData.isProgrammingDifferent(originalProductFromDB.agriculturalData)) {
                        updated = true;
                        originalProductFromDB.agriculturalData.copyFieldsTo(deviceCache.agriculturalData);
                    }

                    // The cache takes the server's programmingUpdatedAt even when no program
                    // differed. A later response with the same value then falls into the equal
                    // case.
                    deviceCache.generalData.setProgrammingUpdatedAt(originalProductFromDB.generalData.getProgrammingUpdatedAt());
                    DataManager.getInstance().saveCurrent(deviceCache);
                }
                else if (originalPUA > pua) {
                    // le cache est plus récent : on pousse les programmes du smartphone vers le serveur s'ils diffèrent
                    boolean unepasDeDataDistance = false;
                    if (deviceCache.irrigationData != null
                            && deviceCache.irrigationData.isProgrammingDifferent(originalProductFromDB.irrigationData)) {
                        unepasDeDataDistance = true;
                    }
                    else if (deviceCache.lightingData != null
                            && deviceCache.lightingData.isProgrammingDifferent(originalProductFromDB.lightingData)) {
                        unepasDeDataDistance = true;
                    }
                    else if (deviceCache.agriculturalData != null
                            && deviceCache.agriculturalData.isProgrammingDifferent(originalProductFromDB.agriculturalData)) {
                        unepasDeDataDistance = true;
                    }
                    // Compares the cache's own timestamps. True means the cache's programs had
                    // been sent at least as recently as they were edited.
                    boolean updatePushWithoutProgrammingChanges = deviceCache.getProgrammingLastSentAt() >= deviceCache.getProgrammingLastUpdatedAt();

                    // A fetch started from a push never uploads or reports anything back to the
                    // server.
                    if (!fromPush) {
                        if (unepasDeDataDistance) {
                            // The value is captured here, before the upload runs. No error
                            // runnable is given, so a failed upload has no follow-up.
                            final boolean programsHaveBeenSent = updatePushWithoutProgrammingChanges;
                            updateIJCPrograms(deviceCache
                                    , new Runnable() {
                                        @Override
                                        public void run() {
                                            // signaler l'envoi si les programmes du cache avaient déjà été envoyés
                                            if (programsHaveBeenSent) {
                                                IJCReportProgramsDatasSent(device);
                                            }

                                        }
                                    }, null);
                        }
                        // programmes identiques, mais l'envoi local est plus récent que celui connu du serveur
                        else if (updatePushWithoutProgrammingChanges && originalSA > sa) {
                            IJCReportProgramsDatasSent(device);

                        }
                    }
                }

                // les programmes ont été envoyés plus récemment côté serveur : le cache est recopié dans le product local
                if (programsSentOnServer && sa > originalSA) {
                    if (device.irrigationData != null
                            && device.irrigationData.isProgrammingDifferent(deviceCache.irrigationData)) {
                        updated = true;
                        deviceCache.irrigationData.copyProgrammingFieldsTo(device.irrigationData);
                    }
                    else if (device.lightingData != null
                            && device.lightingData.isProgrammingDifferent(deviceCache.lightingData)) {
                        updated = true;
                        deviceCache.lightingData.copyFieldsTo(device.lightingData);
                    }
                    else if (device.agriculturalData != null
                            && device.agriculturalData.isProgrammingDifferent(deviceCache.agriculturalData)) {
                        updated = true;
                        deviceCache.agriculturalData.copyFieldsTo(device.agriculturalData);
                    }

                    // The cache takes the server's sentAt first. The local product then mirrors
                    // both of the cache's timestamps, so all three agree before the save.
                    deviceCache.generalData.setProgrammingSentAt(originalProductFromDB.generalData.getProgrammingSentAt());
                    device.generalData.setProgrammingUpdatedAt(deviceCache.generalData.getProgrammingUpdatedAt());
                    device.generalData.setProgrammingSentAt(deviceCache.generalData.getProgrammingSentAt());
                    DataManager.getInstance().saveProduct(device);
                }

                // les données du cache ont été envoyées : on retire le cache courant
                if (deviceCache.dataHasBeenSent()) {
                    DataManager.getInstance().dropCurrent(device);
                }

                if (updated) {
                    // The flag is set before the event is posted, so subscribers already see it
                    // set.
                    App.getInstance().pushHasBeenReceived = true;
                    EventBus.getDefault().post(new GCMEvent("updateModule", deviceCache.manufacturerData.getIdIJC()));
                }

                if (successRunnable != null) {
                    successRunnable.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorRunnable != null) {
                    errorRunnable.run();
                }
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        // A JSONException is swallowed, so the request is sent without an id.
        try {
            params.put("id", device.manufacturerData.getIdIJC());
        } catch (JSONException exception) {
        }
        request.addParams(params);

        App.getInstance().addToRequestQueue(request);
    }

    public static void getModule(final Product device, boolean fromPush) {
        getModule(device, null, null);
    }

    public static void getModule(final Product device, Runnable successRunnable, Runnable errorRunnable) {
        getModule(device, successRunnable, errorRunnable, false);
    }
    public static void getModule(final Product device, final Runnable successRunnable, final Runnable errorRunnable, boolean fromPush) {

        WebRequest request = WebConstants.createWebRequest(28, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response.opt("err") != null) {
                    if (errorRunnable != null) {
                        errorRunnable.run();
                    }
                    return;
                }

                // The response is converted before the cache lookup, so this work is done even
                // when the device is absent from the cache.
                Product updatedProduct = DataManager.getInstance().convertIJCModuleToProduct(response);
                Product deviceCache = DataManager.getInstance().getDeviceCache(device);

                if (deviceCache == null) {
                    // appareil absent du cache
                    return;
                }

                // fromPush is passed through, so the synchronisation can tell a push-triggered
                // fetch apart.
                Networking.handleDevicePlatformSynchronisation(device, deviceCache, updatedProduct, response, fromPush);

                if (successRunnable != null) {
                    successRunnable.run();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorRunnable != null) {
                    errorRunnable.run();
                }
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("module", device.manufacturerData.getIdIJC());
        } catch (JSONException exception) {
        }
        request.addParams(params);

        App.getInstance().addToRequestQueue(request);
    }

    public static void getModuleWithSerialNumber(String serialNumber, Response.Listener<JSONObject> successResponseListener, Response.ErrorListener errorResponseListener) {
        // Same request type as getModule, but the serial number goes in as "module". The caller's
        // listeners receive the raw response, with no "err" check and no cache handling.
        WebRequest request = WebConstants.createWebRequest(28, successResponseListener, errorResponseListener);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("module", serialNumber);
        } catch (JSONException exception) {
        }
        request.addParams(params);

        App.getInstance().addToRequestQueue(request);
    }

    /**
     * The four-argument form treats the call as not coming from a push.
     */
    public static void handleDevicePlatformSynchronisation(Product losingDevice, Product deviceCache, Product device, JSONObject response) {
        handleDevicePlatformSynchronisation(losingDevice, deviceCache, device, response, false);
    }
}
