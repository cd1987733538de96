package fr.welmevio.solemwf.com.web;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.AgriculturalModuleGroup;
import fr.welmevio.solemwf.data_model.models.SensorModuleGroup;
import fr.welmevio.solemwf.data_model.products.Product;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class offering easy networking primitive methods called throughout the app
 */
public class Networking {
	
	
    /**
     * Request to get the status of several modules in json form
     */
    public static void getSensorModuleGroupStatus(final String statusDataId, final Runnable successRunnable, final Runnable errorRunnable) {
        // Check if user is logged in
        if (App.getInstance().getUserToken().isEmpty()) {
            // An empty token means no user is logged in. The error callback then runs at once, on
            // the caller's thread, and no request is queued.
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }
        // Proceed with request
        WebRequest getStatusRequest = WebConstants.createWebRequest(
                Request.Method.GET,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/getSensorModuleGroupStatus/" + statusDataId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The server can report failure in the body of an otherwise successful
                        // reply. Any present "err" key, even JSON null, routes to the error
                        // callback and skips all local updates.
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        JSONArray modulesJSONArray = response.optJSONArray("modules");
                        for (int index = 0; index < modulesJSONArray.length(); ++index) {
                            JSONObject moduleJSONObject = modulesJSONArray.optJSONObject(index);
                            // Each module is converted to a product, then matched against the
                            // cache entry and the live device that share its identity.
                            Product productFromServer = DataManager.getInstance().convertIJCModuleToProduct(moduleJSONObject);
                            Product productFromCache = DataManager.getInstance().getDeviceCache(productFromServer);
                            Product productToUpdate = DataManager.getInstance().getDevice(productFromServer);
                            if (productFromCache == null) {
                                return;
                            }
                            // The whole response is passed along with each module, not just the
                            // module's own object.
                            handleDevicePlatformSynchronisation(productToUpdate, productFromCache, productFromServer, response);
                        }
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        // Format params
        HashMap<String, String> headers = new HashMap<>();
        // The token is sent as the whole Authorization value, with no scheme prefix added.
        headers.put("Authorization", App.getInstance().getUserToken());
        getStatusRequest.addHeaders(headers);
        // Send request
        App.getInstance().addToRequestQueue(getStatusRequest);
    }

    /**
     * Acknowledges the output alerts of a product by sending the ids of every output currently
     * flagged with an anomaly.
     */
    public static void ackOutputsAlerts(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        // create request
        WebRequest webRequest = WebConstants.createWebRequest(
                48,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        // format params
        JSONObject params = new JSONObject();
        JSONArray outputs = new JSONArray();
        try {
            for (int index = 0; index < product.manufacturerData.getNbOut(); ++index) {
                // Outputs with a station anomaly are listed by zero-based index. For example, with
                // 4 outputs and anomalies on 1 and 3, the array sent is [1,3].
                if (product.irrigationStatusData.getStationAnomaly(index)) {
                    outputs.put(index);
                }
            }
            // If a put throws, the exception is swallowed and whatever was built so far is still
            // sent.
            params.put("module", product.manufacturerData.getIdIJC());
            params.put("outputsDefaults", outputs);
        } catch (JSONException e) {
            // do nothing
        }
        webRequest.addParams(params);
        // add auth token
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        webRequest.addHeaders(headers);
        // send request
        App.getInstance().addToRequestQueue(webRequest);
    }

    /**
     * Fetches the agricultural module groups and reconciles the local list and database with them:
     * new owned groups are added, known ones refreshed, and missing ones dropped.
     */
    public static void getUserAgriculturalModuleGroups(final Runnable successRunnable, final Runnable errorRunnable) {
        // Check if user is logged in
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }
        // Proceed with request
        WebRequest getAgriculturalModuleGroupsRequest = WebConstants.createWebRequest(
                50,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        ArrayList<AgriculturalModuleGroup> fetchedAGsList = new ArrayList<>();
                        ArrayList<AgriculturalModuleGroup> deletedAGsList = new ArrayList<>();
                        JSONArray AGsJSONArray = response.optJSONArray("agriculturalModuleGroups");
                        // Without this array the local list is left untouched and nothing is
                        // deleted, yet success is still reported.
                        if (AGsJSONArray != null) {
                            for (int index = 0; index < AGsJSONArray.length(); ++index) {
                                JSONObject AGJSONObject = AGsJSONArray.optJSONObject(index);
                                if (AGJSONObject != null) {
                                    // create fetched AG object
                                    AgriculturalModuleGroup newAg = new AgriculturalModuleGroup ();
                                    newAg.jsonIJCDecode(AGJSONObject);
                                    // Every decoded group is recorded before the ownership check,
                                    // so the deletion pass below sees all groups the server
                                    // returned.
                                    fetchedAGsList.add(newAg);
                                    // fetch its corresponding local DB entry (if there is one)
                                    AgriculturalModuleGroup oldAg = DataManager.getInstance().getAgriculturalModuleGroup(newAg.getRemoteIdentifier());
                                    try {
                                        // A group unknown locally is stored only when the current
                                        // user owns it. If the user JSON has no "id", getString
                                        // throws, and the group is neither added nor updated.
                                        if ((oldAg == null) && (newAg.getOwnerIdentifier().equals(App.getInstance().getUserJSON().getString("id")))) {
                                            DataManager.getInstance().addAgriculturalModuleGroupToList(newAg);
                                            DataManager.getInstance().saveAgriculturalModuleGroup(newAg);
                                        } else {
                                            // A group already stored locally is refreshed whatever
                                            // its owner. The fields go into the existing instance,
                                            // so references held elsewhere stay current.
                                            if (oldAg != null) {
                                                newAg.copyFieldsTo(oldAg);
                                                DataManager.getInstance().saveAgriculturalModuleGroup(oldAg);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // check if any module group from DB was deleted
                            for (AgriculturalModuleGroup ag : DataManager.getInstance().getAgriculturalModuleGroupsList()) {
                                boolean wasDeleted = true;
                                for (AgriculturalModuleGroup newAg : fetchedAGsList) {
                                    if (newAg.getRemoteIdentifier().equals(ag.getRemoteIdentifier())) {
                                        try {
                                            if (newAg.getOwnerIdentifier().equals(App.getInstance().getUserJSON().getString("id"))) {
                                                wasDeleted = false;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (wasDeleted) {
                                    deletedAGsList.add(ag);
                                }
                            }
                            // delete old module groups
                            for (AgriculturalModuleGroup ag : deletedAGsList) {
                                // Removed from the in-memory list and from the database, so both
                                // stay in step.
                                DataManager.getInstance().getAgriculturalModuleGroupsList().remove(ag);
                                DataManager.getInstance().dropAgriculturalModuleGroup(ag);
                            }
                        }
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        // Format params
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        getAgriculturalModuleGroupsRequest.addHeaders(headers);
        // Send request
        App.getInstance().addToRequestQueue(getAgriculturalModuleGroupsRequest);

    }

    /**
     * Attempt to enable a controller on the server
     * @param moduleDBObject the focused module
     */
    public static void enableController(final Product moduleDBObject, final Runnable successRunnable, final Runnable errorRunnable) {
        // Proceed with request
        WebRequest enableRequest = WebConstants.createWebRequest(
                Request.Method.POST,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + moduleDBObject.manufacturerData.getIdIJC() + "/enable",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        // Local state changes only after the server confirms, so on any error the
                        // stored product keeps its previous enabled state.
                        moduleDBObject.disabled = false;
                        // Enabling also clears the disable details; disabling leaves them as they
                        // are.
                        moduleDBObject.disabledDetails = null;
                        DataManager.getInstance().saveProduct(moduleDBObject);
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        // Format params
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        enableRequest.addHeaders(headers);
        // Send request
        App.getInstance().addToRequestQueue(enableRequest);
    }

    /**
     * Disable a controller on the server with a 'stolen' reason.
     * @param moduleDBObject the focused module
     */
    public static void disableController(final Product moduleDBObject, final Runnable successRunnable, final Runnable errorRunnable) {
        // Proceed with request
        WebRequest disableRequest = WebConstants.createWebRequest(
                Request.Method.POST,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + moduleDBObject.manufacturerData.getIdIJC() + "/disable",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        // Only the flag is set; disabledDetails is not filled from the response.
                        moduleDBObject.disabled = true;
                        DataManager.getInstance().saveProduct(moduleDBObject);
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        // Format params
        JSONObject jsonObject = new JSONObject();
        try {
            // The reason sent is always "stolen"; no other disable reason is offered here.
            jsonObject.put("type", "stolen");
        } catch (JSONException e) {
            // do nothing
        }
        disableRequest.addParams(jsonObject);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        disableRequest.addHeaders(headers);
        // Send request
        App.getInstance().addToRequestQueue(disableRequest);
    }

    /**
     * Toggle the Anti-Theft setting on a device
     * @param moduleDBObject the focused module
     * @param newStatus the new status
     */
    public static void toggleAntiTheft(final Product moduleDBObject, final boolean newStatus, final Runnable successRunnable, final Runnable errorRunnable) {
        WebRequest updateRequest = WebConstants.createWebRequest(
                22,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        // The stored anti-theft flag changes only after the server accepts it, so
                        // a failed call leaves the old value.
                        moduleDBObject.generalData.setUsesAntiTheft(newStatus);
                        DataManager.getInstance().saveProduct(moduleDBObject);
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        // Format params
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        updateRequest.addHeaders(headers);
        JSONObject joparams = new JSONObject();
        try {
            JSONObject joparam = new JSONObject();
            // The server expects the values nested under a "module" object, keyed by the module
            // id.
            joparam.put("id", moduleDBObject.manufacturerData.getIdIJC());
            joparam.put("usesAntiTheft", newStatus);
            joparams.put("module", joparam);
        } catch (JSONException e) {
            // do nothing
        }
        updateRequest.addParams(joparams);
        // Send request
        App.getInstance().addToRequestQueue(updateRequest);
    }

    /**
     * Fetches the current user's sensor module groups and reconciles the local list and database
     * with them: new owned groups are added, known ones refreshed, and missing ones dropped.
     */
    public static void getSensorModuleGroups(final Runnable successRunnable, final Runnable errorRunnable) {
        // Check if user is logged in
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }
        // Proceed with request
        WebRequest getMGsRequest = WebConstants.createWebRequest(
                Request.Method.GET,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/users/" + App.getInstance().getUserJSON().optString("id") + "/sensorModuleGroups",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        ArrayList<SensorModuleGroup> fetchedMGsList = new ArrayList<>();
                        ArrayList<SensorModuleGroup> deletedMGsList = new ArrayList<>();
                        JSONArray MGsJSONArray = response.optJSONArray("values");
                        // Without this array the local list is left untouched and nothing is
                        // deleted, yet success is still reported.
                        if (MGsJSONArray != null) {
                            for (int index = 0; index < MGsJSONArray.length(); ++index) {
                                JSONObject MGJSONObject = MGsJSONArray.optJSONObject(index);
                                if (MGJSONObject != null) {
                                    // create fetched MG object
                                    SensorModuleGroup newMg = new SensorModuleGroup();
                                    newMg.jsonIJCDecode(MGJSONObject);
                                    // Every decoded group is recorded before the ownership check,
                                    // so the deletion pass below sees all groups the server
                                    // returned.
                                    fetchedMGsList.add(newMg);
                                    // fetch its corresponding local DB entry (if there is one)
                                    SensorModuleGroup oldMg = DataManager.getInstance().getSensorModuleGroup(newMg.getRemoteIdentifier());
                                    try {
                                        // A group unknown locally is stored only when the current
                                        // user owns it. If the user JSON has no "id", getString
                                        // throws, and the group is neither added nor updated.
                                        if ((oldMg == null) && (newMg.getOwnerIdentifier().equals(App.getInstance().getUserJSON().getString("id")))) {
                                            DataManager.getInstance().addSensorModuleGroupToList(newMg);
                                            DataManager.getInstance().saveSensorModuleGroup(newMg);
                                        } else {
                                            // A group already stored locally is refreshed whatever
                                            // its owner. The fields go into the existing instance,
                                            // so references held elsewhere stay current.
                                            if (oldMg != null) {
                                                newMg.copyFieldsTo(oldMg);
                                                DataManager.getInstance().saveSensorModuleGroup(oldMg);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // check if any module group from DB was deleted
                            for (SensorModuleGroup mg : DataManager.getInstance().getSensorModuleGroupsList()) {
                                boolean wasDeleted = true;
                                for (SensorModuleGroup newMg : fetchedMGsList) {
                                    if (newMg.getRemoteIdentifier().equals(mg.getRemoteIdentifier())) {
                                        try {
                                            if (newMg.getOwnerIdentifier().equals(App.getInstance().getUserJSON().getString("id"))) {
                                                wasDeleted = false;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (wasDeleted) {
                                    deletedMGsList.add(mg);
                                }
                            }
                            // delete old module groups
                            for (SensorModuleGroup mg : deletedMGsList) {
                                // Removed from the in-memory list and from the database, so both
                                // stay in step.
                                DataManager.getInstance().getSensorModuleGroupsList().remove(mg);
                                DataManager.getInstance().dropSensorModuleGroup(mg);
                            }
                        }
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        // Format params
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        getMGsRequest.addHeaders(headers);
        // Send request
        App.getInstance().addToRequestQueue(getMGsRequest);
    }

    /**
     * Deletes a sensor module group on the server, then drops the local copy.
     */
    public static void deleteSensorModuleGroup(final String mgRemoteId, final Runnable successRunnable, final Runnable errorRunnable) {
        // check if user is logged in
        if (App.getInstance().getUserToken().isEmpty()) {
            // An empty token means no user is logged in. The error callback then runs at once, on
            // the caller's thread, and no request is queued.
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }
        // proceed with request
        WebRequest deleteModulesRequest = WebConstants.createWebRequest(
                Request.Method.DELETE,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/sensorModuleGroups/" + mgRemoteId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        SensorModuleGroup mg = DataManager.getInstance().getSensorModuleGroup(mgRemoteId);
                        // The group is removed from both the in-memory list and the database, and
                        // only after the server confirms the deletion.
                        DataManager.getInstance().getSensorModuleGroupsList().remove(mg);
                        DataManager.getInstance().dropSensorModuleGroup(mg);
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        // format params
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        deleteModulesRequest.addHeaders(headers);
        // send request
        App.getInstance().addToRequestQueue(deleteModulesRequest);
    }

    /**
     * Adds the given module ids to a sensor module group and refreshes the cached group from the
     * reply.
     */
    public static void addModulesToSensorModuleGroup (final ArrayList<String> modules, final String mgRemoteId, final Runnable successRunnable, final Runnable errorRunnable) {
        // An empty token means no user is logged in. The error callback then runs at once, on the
        // caller's thread, and no request is queued.
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }
        WebRequest addModulesRequest = WebConstants.createWebRequest(
                Request.Method.POST,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/sensorModuleGroups/" + mgRemoteId + "/addModules",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        SensorModuleGroup mg = DataManager.getInstance().getSensorModuleGroup(mgRemoteId);
                        // The reply body is decoded into the cached group, so the server's view of
                        // its modules replaces the local one. The group must already be in the
                        // local cache, because the lookup result is used without a null check.
                        mg.jsonIJCDecode(response);
                        DataManager.getInstance().saveSensorModuleGroup(mg);
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        JSONObject jsonBody = new JSONObject();
        JSONArray ijcModules = new JSONArray();
        try {
            // Ids are sent in list order. An empty list still sends an empty "moduleIds" array.
            for (int index = 0; index < modules.size(); ++index) {
                ijcModules.put(modules.get(index));
            }
            jsonBody.put("moduleIds", ijcModules);
        } catch (JSONException e) {
            // do nothing
        }
        addModulesRequest.addParams(jsonBody);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        addModulesRequest.addHeaders(headers);
        App.getInstance().addToRequestQueue(addModulesRequest);
    }

    /**
     * Removes the given module ids from a sensor module group and refreshes the cached group from
     * the reply.
     */
    public static void deleteModulesToSensorModuleGroup (final ArrayList<String> modules, final String mgRemoteId, final Runnable successRunnable, final Runnable errorRunnable) {
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }
        WebRequest addModulesRequest = WebConstants.createWebRequest(
                Request.Method.DELETE,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/sensorModuleGroups/" + mgRemoteId + "/removeModules",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        SensorModuleGroup mg = DataManager.getInstance().getSensorModuleGroup(mgRemoteId);
                        // The reply body is decoded into the cached group, so the server's view of
                        // its modules replaces the local one. The group must already be in the
                        // local cache, because the lookup result is used without a null check.
                        mg.jsonIJCDecode(response);
                        DataManager.getInstance().saveSensorModuleGroup(mg);
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        JSONObject jsonBody = new JSONObject();
        JSONArray ijcModules = new JSONArray();
        try {
            // Ids are sent in list order. An empty list still sends an empty "moduleIds" array.
            for (int index = 0; index < modules.size(); ++index) {
                ijcModules.put(modules.get(index));
            }
            jsonBody.put("moduleIds", ijcModules);
        } catch (JSONException e) {
            // do nothing
        }
        addModulesRequest.addParams(jsonBody);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        addModulesRequest.addHeaders(headers);
        App.getInstance().addToRequestQueue(addModulesRequest);
    }

    /**
     * Sends the given JSON as the new state of a sensor module group, then refreshes the cached
     * copy from the reply.
     */
    public static void updateSensorModuleGroup(final JSONObject jsonIJCModuleGroup, final String remoteId, final Runnable successRunnable, final Runnable errorRunnable) {
        // check if user is logged in
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }
        // proceed with request
        WebRequest updateModuleRequest = WebConstants.createWebRequest(
                Request.Method.PUT,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/sensorModuleGroups/" + remoteId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        SensorModuleGroup mg = DataManager.getInstance().getSensorModuleGroup(remoteId);
                        // The reply body is decoded into the cached group, so the server's view of
                        // its modules replaces the local one. The group must already be in the
                        // local cache, because the lookup result is used without a null check.
                        mg.jsonIJCDecode(response);
                        DataManager.getInstance().saveSensorModuleGroup(mg);
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });
        // format params
        updateModuleRequest.addParams(jsonIJCModuleGroup);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        updateModuleRequest.addHeaders(headers);
        // send request
        App.getInstance().addToRequestQueue(updateModuleRequest);
    }

}
