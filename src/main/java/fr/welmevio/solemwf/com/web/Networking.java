package fr.welmevio.solemwf.com.web;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.com.Worker;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Log;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class Networking {

    /**
     * Fetches the blacklist and stores it through DataManager. When neither token exists, an app
     * token is requested first, and a failure there goes to errorRunnable.
     */
    public static void getBlacklist(final Runnable successRunnable, final Runnable errorRunnable) {
        final Runnable getBlackListRunnable = new Runnable() {
            @Override
            public void run() {
                WebRequest request = WebConstants.createWebRequest(
                        29,
                        new Response.Listener<JSONObject> () {
                            @Override
                            public void onResponse(JSONObject response) {
                                // A body with an "err" key is a failure even though the request
                                // itself succeeded; nothing is saved.
                                if (response.opt("err") != null) {
                                    if (errorRunnable != null) {
                                        errorRunnable.run();
                                    }
                                    return;
                                }
                                DataManager.getInstance().saveBlacklist(response);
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
                        } );

                HashMap <String, String> headers = new HashMap<>();
                // The user token wins when present. Tokens are read when the runnable runs, so an
                // app token obtained just before by getAppToken is used.
                headers.put("Authorization", !App.getInstance().getUserToken().isEmpty() ? App.getInstance().getUserToken() : App.getInstance().getAppToken());
                request.addHeaders(headers);
                App.getInstance().addToRequestQueue(request);
            }
        };

        if (App.getInstance().getUserToken().isEmpty() && App.getInstance().getAppToken().isEmpty()) {
            getAppToken(new Runnable() {
                @Override
                public void run() {
                    getBlackListRunnable.run();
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
            getBlackListRunnable.run();
        }
    }

    /**
     * Every failure path, including a missing user token, sets the stored requests to null before
     * errorRunnable, so old requests are not kept.
     */
    public static void getUsersModuleRequests(final Runnable successRunnable, final Runnable errorRunnable) {
        if (App.getInstance().getUserToken().isEmpty()) {
            DataManager.getInstance().setUsersModuleRequests(null);
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        // The URL uses the "id" field of the stored user JSON.
        WebRequest request = WebConstants.createWebRequest(
                0,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/users/" + App.getInstance().getUserJSON().optString("id") + "/module-access-requests",
                new Response.Listener<JSONObject> () {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            DataManager.getInstance().setUsersModuleRequests(null);
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }

                        DataManager.getInstance().setUsersModuleRequests(response);
                        if (successRunnable != null) {
                            successRunnable.run();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DataManager.getInstance().setUsersModuleRequests(null);
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                } );

        HashMap <String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches the user with their platform modules and reconciles them with the local device list.
     * Without a user token only errorRunnable runs.
     */
    public static void getUserWithHisModules(final Runnable successRunnable, final Runnable errorRunnable) {
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest request = WebConstants.createWebRequest(
                9,
                new Response.Listener<JSONObject> () {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        // devices starts as every local device. Already synchronised ones are
                        // removed, new platform modules are added, and the rest goes on to
                        // handleProductsListPlatformSynchronisation. IJCProducts collects every
                        // module the platform returned.
                        ArrayList<Product> devices = new ArrayList<>();
                        ArrayList<Product> IJCProducts = new ArrayList<>();

                        devices.clear();
                        // The inner loop walks this copy while removing from devices, so the list
                        // being iterated is never modified.
                        ArrayList<Product> devicesCopy = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();
                        devices.addAll(devicesCopy);

                        IJCProducts.clear();
                        // The reachable-SN list is rebuilt from this response alone; nothing from
                        // an earlier run survives.
                        HTTP_BaseLink.getInstance().getListeIDsServeur().clear();
                        try {
                            for (int i=0; i <response.getJSONArray("modules").length(); i++) {
                                JSONObject module = (JSONObject)response.getJSONArray("modules").get(i);
                                Product p = DataManager.getInstance().convertIJCModuleToProduct(module);
                                // Modules that cannot be converted are skipped and never appear in
                                // IJCProducts.
                                if (p == null)
                                    continue;
                                IJCProducts.add(p);
                                if (module.optBoolean("isOnline") && p.isIJCCompatible()) {
                                    Log.e(module.optString("name"), "is online");
                                    HTTP_BaseLink.getInstance().getListeIDsServeur().add(p.manufacturerData.getSN());
                                } else if (p.isLoRaWANProduct() || p.isCellular() || p.manufacturerData.getType() == 254) {
                                    HTTP_BaseLink.getInstance().getListeIDsServeur().add(p.manufacturerData.getSN());
                                    Log.e(module.optString("name"), "is always online");
                                } else {
                                    Log.e(module.optString("name"), "is offline");
                                }

                                // Only the first local device with the same SN is matched; the
                                // loop stops there.
                                boolean devExists = false;
                                for (Product device : devicesCopy) {
                                    if (p.manufacturerData.getSN().equals(device.manufacturerData.getSN())) {
                                        devExists = true;

                                        handleDevicePlatformSynchronisation(DataManager.getInstance().getDevice(device), DataManager.getInstance().getDeviceCache(device), p, module);

                                        // Mobile's programs and platform's programs are synchronised

                                        if (device.getProgrammingLastSentAt() == p.getProgrammingLastSentAt() && device.getProgrammingLastUpdatedAt() == p.getProgrammingLastUpdatedAt()) {
                                                // Both programming timestamps match and the first
                                                // program or line already has an id, so the device
                                                // needs no program fetch and leaves devices. An
                                                // empty first id keeps it in the list.
                                                if (device.irrigationData != null && !device.irrigationData.mPrograms[0].getId().isEmpty()) {
                                                    devices.remove(device);
                                                }
                                            else if (device.lightingData != null && !device.lightingData.mLines[0].getId().isEmpty()) {
                                                    devices.remove(device);
                                            }
                                            else if (device.agriculturalData != null && !device.agriculturalData.mPrograms[0].getId().isEmpty()) {
                                                    devices.remove(device);
                                            }
                                        }
                                        break;
                                    }
                                }
                                // A module unknown locally: its programming timestamps are cleared
                                // before it is saved and added both to devices and to the stored
                                // device list.
                                if (!devExists) {
                                    p.generalData.setProgrammingUpdatedAt("");
                                    p.generalData.setProgrammingSentAt("");
                                    DataManager.getInstance().saveProduct(p);
                                    if (!p.dataHasBeenSent()) {
                                        DataManager.getInstance().saveCurrent(p);
                                    }
                                    devices.add(p);
                                    DataManager.getInstance().addProductToDevicesList(p);
                                }
                            }
                            // The module array is stripped so the stored user JSON never holds the
                            // modules.
                            response.remove("modules");
                            App.getInstance().setUserJSON(response);
                            handleProductsListPlatformSynchronisation(devices, IJCProducts, successRunnable, errorRunnable);
                        } catch (JSONException e) {
                            // A malformed modules array ends here. Modules handled before the
                            // failure stay saved, and listeIDsServeur stays partly rebuilt.
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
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
                } );

        HashMap <String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Starts one thread per entry in devices and runs successRunnable on the main thread once
     * every entry is handled. Each entry must count doneSignal down exactly once on every path, or
     * the final step never runs; errorRunnable is never called from here.
     */
    public static void handleProductsListPlatformSynchronisation(final ArrayList<Product> devices, final ArrayList<Product> IJCProducts, final Runnable successRunnable, final Runnable errorRunnable) {
        // Handed to every per-device Worker and counted down only at the very end, after all
        // threads, including the final one, have been started.
        final CountDownLatch latch = new CountDownLatch(1);
        // One count per device. With an empty list the count is zero, so the final step has
        // nothing to wait for.
        final CountDownLatch doneSignal = new CountDownLatch(devices.size());
        for(final Product product : devices) {
            Thread t = new Thread(new Worker(latch, new Runnable() {
                @Override
                public void run() {
                    boolean removeProduct = true;
                    for (Product p : IJCProducts) {
                        if (product.manufacturerData.getSN().equals(p.manufacturerData.getSN())) {
                            removeProduct = false;
                            break;
                        }
                    }

                    if (removeProduct) {
                        if (!product.manufacturerData.getIdIJC().isEmpty()) {
                            // The device has a platform id but the platform no longer lists it, so
                            // it is removed locally. The count drops as soon as the call returns,
                            // without waiting for any callback.
                            removeProduct(product, false, null, null);
                            doneSignal.countDown();
                        } else {
                            // Never registered on the platform: compatible devices are added to
                            // the user's account and, on success, joined to IJCProducts. Either
                            // outcome releases one count.
                            if (product.isIJCCompatible()) {
                                addModuleToUser(product, new Runnable() {
                                    @Override
                                    public void run() {
                                        IJCProducts.add(product);
                                        doneSignal.countDown();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        doneSignal.countDown();
                                    }
                                });
                            } else {
                                doneSignal.countDown();
                            }
                        }
                    } else { //fetch programs
                            // Present on both sides: getModulePrograms receives doneSignal and has
                            // to count it down itself, because this branch does not.
                            getModulePrograms(product, doneSignal);
                    }
                }
            }));
            t.start();
        }

        // This Worker gets doneSignal instead of latch; its body only posts the final pass to the
        // main thread.
        Thread t = new Thread(new Worker(doneSignal, new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Works on a snapshot of the device list; the flags below are set on the
                        // Product objects it holds.
                        ArrayList<Product> devicesCopy = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();

                        // init basesvr
                        for(Product p : devicesCopy) {
                            // A product is reachable through the web server only if its SN is in
                            // listeIDsServeur; every other product is explicitly reset to false.
                            boolean contains = false;
                            ArrayList<String> listeIDsServeur = HTTP_BaseLink.getInstance().getListeIDsServeur();
                            if (listeIDsServeur != null) {
                                for (String id : listeIDsServeur) {
                                    if (p.manufacturerData.getSN().equals(id)) {
                                        p.communicationData.setByWebSrv(true);
                                        contains = true;
                                        break;
                                    }
                                }
                            }
                            if (!contains) {
                                p.communicationData.setByWebSrv(false);
                            }
                        }

                        // init parent for basesvr
                        for(Product radio : devicesCopy) {
                            // Radio products copy IDWeb and both connection flags from their
                            // parent, so this pass must run after the one above has set the
                            // parent's flag. A parent missing from the device list leaves the
                            // radio's values as they were.
                            if (radio.isRadioProduct()) {
                                Product n = DataManager.getInstance().getDevice(radio.generalData.getParentSN());
                                if (n != null) {
                                    radio.manufacturerData.setIDWeb(n.manufacturerData.getIDWeb());
                                    radio.communicationData.setByNet(n.communicationData.isByNet());
                                    radio.communicationData.setByWebSrv(n.communicationData.isByWebSrv());
                                }
                            }
                        }
                        if (successRunnable != null) {
                            successRunnable.run();
                        }
                    }
                });
            }
        }));
        t.start();
        latch.countDown();
    }

    public static void addModuleToUser(final Product device) {
        // The casts select the Runnable overload; a bare null would be ambiguous against the
        // listener overload.
        addModuleToUser(device, (Runnable) null, (Runnable) null);
    }

    public static void addModuleToUser(final Product device, final Runnable successRunnable, final Runnable errorRunnable) {
        addModuleToUser(null, device, false, successRunnable, errorRunnable);
    }

    /**
     * Registers the device on the user's platform account. Popups and the disabled dialog appear
     * only when handleErrors is true and activity is non-null.
     */
    public static void addModuleToUser(final BaseActivity activity, final Product device, final boolean handleErrors, final Runnable successRunnable, final Runnable errorRunnable) {
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest request = WebConstants.createWebRequest(
                10,
                new Response.Listener<JSONObject> () {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {

                            JSONObject err = response.optJSONObject("err");
                            String error_code = "";
                            if (err != null)
                                error_code = err.optString("code", "");
                            // Here neither runnable runs; the popup takes over. Without
                            // handleErrors or an activity, this code ends in the generic
                            // errorRunnable branch.
                            if (error_code.equals("module_already_owned") && handleErrors && activity != null) {
                                JSONObject userConflict = err.optJSONObject("values");
                                activity.showDeviceAlreadyOwnedPopup(device, userConflict);
                            } else if (error_code.equals("module_already_in_user_modules")) {
                                if (successRunnable != null) {
                                    successRunnable.run();
                                }
                            } else if (error_code.equals("module_disabled")) {
                                // The flag is set before errorRunnable runs, so the callback
                                // already sees it.
                                device.disabled = true;
                                if (errorRunnable != null) {
                                    errorRunnable.run();
                                }
                                if (handleErrors && activity != null) {
                                    App.getInstance().getDisabledControllerDialog().show(activity, device);
                                }
                            } else {
                                if (errorRunnable != null) {
                                    errorRunnable.run();
                                }
                            }
                            return;
                        }
                        Log.e("addModuleToUser", device.generalData.getName());
                        DataManager.getInstance().saveProduct(device);
                        Product fromPlatform = DataManager.getInstance().convertIJCModuleToProduct(response);


                        handleDevicePlatformSynchronisation(DataManager.getInstance().getDevice(device), DataManager.getInstance().getDeviceCache(device), fromPlatform, response);

                        // Only an online report adds the SN; nothing is removed from the list
                        // here.
                        if (response.optBoolean("isOnline")) {
                            HTTP_BaseLink.getInstance().getListeIDsServeur().add(device.manufacturerData.getSN());
                        }
                        // A device with no outputs has no programs to fetch, so success is
                        // reported at once.
                        if (device.manufacturerData.getNbOut() == 0) {
                            if (successRunnable != null) {
                                successRunnable.run();
                            }
                        } else {
                            getModulePrograms(device, successRunnable, errorRunnable, false);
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
                } );

        HashMap <String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        JSONObject paramsJSON = new JSONObject();


        // If building the module JSON throws, the request is still sent, with params lacking
        // "module".
        try {
            JSONObject module = DataManager.getInstance().getDeviceJSONRepresentationForPlatformAddition(device);
            paramsJSON.put("module", module);
        } catch (JSONException ignored) {}
        request.addParams(paramsJSON);

        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Raw variant: the listeners get every response unchanged, including ones with an "err" key.
     * Without a user token the error listener gets an AuthFailureError and no request is sent.
     */
    public static void addModuleToUser(final Product device, final Response.Listener<JSONObject> nonFailingListener, final Response.ErrorListener nonFailingErrorListener) {
        if (App.getInstance().getUserToken().isEmpty()) {
            if (nonFailingErrorListener != null) {
                nonFailingErrorListener.onErrorResponse(new AuthFailureError());
            }
            return;
        }

        WebRequest request = WebConstants.createWebRequest(
                10,
                nonFailingListener,
                nonFailingErrorListener);

        HashMap <String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        JSONObject paramsJSON = new JSONObject();


        try {
            JSONObject module = DataManager.getInstance().getDeviceJSONRepresentationForPlatformAddition(device);
            paramsJSON.put("module", module);
        } catch (JSONException ignored) {}
        request.addParams(paramsJSON);

        App.getInstance().addToRequestQueue(request);
    }

    public static void askAccessForDevice(final Product device, final Runnable successRunnable, final Runnable errorRunnable) {
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        // The URL carries the SN, whereas sharing uses the platform id.
        WebRequest request = WebConstants.createWebRequest(
                1,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + device.manufacturerData.getSN() + "/module-access-requests/add",
                new Response.Listener<JSONObject> () {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {

                            JSONObject err = response.optJSONObject("err");
                            String error_code = "";
                            if (err != null)
                                error_code = err.optString("code", "");
                            // An extended existing request counts as success.
                            if (error_code.equals("module_access_request_extended")) {
                                if (successRunnable != null) {
                                    successRunnable.run();
                                }
                            } else {
                                if (errorRunnable != null) {
                                    errorRunnable.run();
                                }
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
                } );

        HashMap <String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        App.getInstance().addToRequestQueue(request);
    }

    public static void shareAccessToDevice(final BaseActivity activity, final Product device, String targetEmail, final Runnable successRunnable, final Runnable errorRunnable) {
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        WebRequest request = WebConstants.createWebRequest(
                1,
                WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + device.manufacturerData.getIdIJC() + "/module-access-requests/share",
                new Response.Listener<JSONObject> () {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {

                            JSONObject err = response.optJSONObject("err");
                            String error_code = "";
                            if (err != null)
                                error_code = err.optString("code", "");
                            // With an activity, an unknown email shows a popup and neither
                            // runnable runs. Without one it ends in errorRunnable.
                            if (error_code.equals("unknown_user_email") && activity != null) {
                                activity.showEmailDoesNotExistPopup(device, err);
                                return;
                            }
                            if (error_code.equals("share_unauthorized") && activity != null) {
                                // The owner is cleared locally before the popup, and no runnable
                                // runs on this path.
                                device.manufacturerData.setOwner("");
                                activity.showShareUnauthorizedPopup(device, err);
                            } else if (error_code.equals("module_access_request_extended")) {
                                if (successRunnable != null) {
                                    successRunnable.run();
                                }
                            } else {
                                if (errorRunnable != null) {
                                    errorRunnable.run();
                                }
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
                } );

        HashMap <String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        JSONObject paramsJSON = new JSONObject();
        try {
            paramsJSON.put("targetEmail", targetEmail);
        } catch (JSONException ignored) {}
        request.addParams(paramsJSON);

        App.getInstance().addToRequestQueue(request);
    }

    public static void updateIJCLocation(final Product device) {
        updateIJCLocation(device, null, null);

    }
    public static void updateIJCLocation(final Product device, final Runnable successRunnable, final Runnable errorRunnable) {
        // Without a user token this returns without calling either runnable.
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest request = WebConstants.createWebRequest(
                22,
                new Response.Listener<JSONObject> () {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        // The platform's answer overwrites the device fields, which are then
                        // persisted.
                        device.jsonIJCDecode(response);
                        DataManager.getInstance().saveProduct(device);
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
                } );

        HashMap <String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        JSONObject paramsJSON = new JSONObject();
        try {
            JSONObject module = new JSONObject();
            module.put("id", device.manufacturerData.getIdIJC());
            module.put("address", device.generalData.getLocationLabel());
            module.put("latitude", device.generalData.getLatitude());
            module.put("longitude", device.generalData.getLongitude());
            paramsJSON.put("module", module);
        } catch (JSONException ignored) {}
        request.addParams(paramsJSON);

        App.getInstance().addToRequestQueue(request);
    }
    public static void IJCReportModuleDatasSent(final Product product) {
        IJCReportModuleDatasSent(product, null, null);
    }
    /**
     * A null product is ignored. The sent time is recorded locally before any other check, so
     * incompatible devices and sessions without a user token still get it, but then see neither
     * runnable.
     */
    public static void IJCReportModuleDatasSent(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        if(product == null) {
            return;
        }

        String sendDate = WFBLUtils.getTimeRepresentation();

        product.generalData.setSentAt(sendDate);
        DataManager.getInstance().saveProduct(product);
        // The cache is updated only when it holds a product with the same SN.
        if (DataManager.getInstance().getDeviceCache(product)!= null && DataManager.getInstance().getDeviceCache(product).manufacturerData.getSN().equals(product.manufacturerData.getSN())) {
            DataManager.getInstance().getDeviceCache(product).generalData.setSentAt(sendDate);
        }

        if (!product.isIJCCompatible()) {
            return;
        }
        if (App.getInstance().getUserToken().isEmpty()) {
            return;
        }

        WebRequest request = WebConstants.createWebRequest(
                30,
                new Response.Listener<JSONObject> () {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        // The server's sentAt replaces the locally generated time, and justCreated
                        // is cleared.
                        product.generalData.setSentAt(response.optString("sentAt"));
                        product.generalData.setJustCreated(false);
                        DataManager.getInstance().saveProduct(product);
                        if (DataManager.getInstance().getDeviceCache(product)!= null && DataManager.getInstance().getDeviceCache(product).manufacturerData.getSN().equals(product.manufacturerData.getSN())) {
                            DataManager.getInstance().getDeviceCache(product).generalData.setSentAt(response.optString("sentAt"));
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
                } );

        HashMap <String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);
        JSONObject paramsJSON = new JSONObject();
        try {
            paramsJSON.put("module", product.manufacturerData.getIdIJC());
        } catch (JSONException ignored) {}
        request.addParams(paramsJSON);

        App.getInstance().addToRequestQueue(request);
    }

}
