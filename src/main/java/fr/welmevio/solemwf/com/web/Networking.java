/*
 * Talks to the module platform over Volley. Most methods build a WebRequest through WebConstants,
 * set an Authorization header from App's user token (or its app token for calls made before
 * login), attach a JSON body and queue the request on App; on reply they update the products,
 * caches and module groups held by DataManager, then run optional callbacks. Sync code keeps three
 * copies of a product apart: the stored device, its edited cache copy from getDeviceCache, and a
 * Product converted from the server reply. handleDevicePlatformSynchronisation reconciles their
 * general data and getModulePrograms their programs by comparing sent and updated timestamps, and
 * either may queue further uploads. A full refresh runs getUserWithHisModules, then
 * handleProductsListPlatformSynchronisation, which starts one thread per device, tracks completion
 * with CountDownLatches, finishes on the main looper and turns HTTP_BaseLink's shared serial list
 * into per-device server flags.
 */
package fr.welmevio.solemwf.com.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.activities.HelpBlActivity;
import fr.welmevio.solemwf.activities.HelpWFActivity;
import fr.welmevio.solemwf.activities.InfoNGActivity;
import fr.welmevio.solemwf.com.Worker;
import fr.welmevio.solemwf.com.events.GCMEvent;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.events.UserEvent;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Log;
import fr.welmevio.solemwf.data_model.models.AgriculturalModuleGroup;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputOutputSettings;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.MasterValveProgram;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.models.SensorModuleGroup;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.ProductFragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static calls that push product state to the IJC server through Volley. Each call saves the local
 * change first and queues a request only when its checks pass. A reply carrying an "err" key is
 * handled like a transport error and runs runOnFailed.
 *
 * Static helpers that each queue one WebRequest and then report through successRunnable or
 * errorRunnable. Either callback may be null.
 *
 * Class offering easy networking primitive methods called throughout the app
 */
@SuppressWarnings("unchecked")
public class Networking {

    /**
     * Loads the blacklist and stores it through DataManager.saveBlacklist. It needs a credential
     * but not a logged-in user: the user token is preferred and the app token is the fallback.
     * When both are empty, getAppToken runs first and the request is built only after it succeeds.
     * A failed token fetch, a transport error and an "err" reply all end in errorRunnable, and
     * nothing is saved on those paths.
     */
    public static void getBlacklist(final Runnable successRunnable, final Runnable errorRunnable) {
        // The request is built inside a Runnable so the same steps can run at once or be deferred
        // as the success step of getAppToken. Because of this, the Authorization value is read
        // when the Runnable runs, after any freshly fetched app token has been stored.
        final Runnable getBlackListRunnable = new Runnable() {
            @Override
            public void run() {
                WebRequest request = WebConstants.createWebRequest(
                        29,
                        new Response.Listener<JSONObject> () {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The platform reports failures inside a normal JSON body, so the
                                // success listener must test for the "err" key itself. Without
                                // this check an error body would be saved as the blacklist.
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
                // The choice between the two tokens is made here, not earlier, and that is what
                // makes the deferred path work. Just after getAppToken has stored the app token,
                // the user token is still empty, so the new app token is sent.
                headers.put("Authorization", !App.getInstance().getUserToken().isEmpty() ? App.getInstance().getUserToken() : App.getInstance().getAppToken());
                request.addHeaders(headers);
                App.getInstance().addToRequestQueue(request);
            }
        };

        // A token fetch is triggered only when there is no credential at all. With just an app
        // token or just a user token, the request goes out immediately.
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
     * Loads the logged-in user's module access requests and stores them on DataManager. Every
     * failure path, including the up-front check for a missing user token, resets the stored value
     * to null. Readers of DataManager therefore see either the latest successful reply or null,
     * never an older list left over after a failed refresh.
     */
    public static void getUsersModuleRequests(final Runnable successRunnable, final Runnable errorRunnable) {
        if (App.getInstance().getUserToken().isEmpty()) {
            DataManager.getInstance().setUsersModuleRequests(null);
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        // This overload takes an explicit Volley method and URL; 0 is Request.Method.GET. The URL
        // embeds the "id" field of App's user JSON, which optString returns as an empty string
        // when the user JSON has none.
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

                        // The whole reply object is stored as it is; picking the request list out
                        // of it is left to DataManager.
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
     * Refreshes the account and its modules in two stages. On reply, this first stage converts
     * each entry of "modules" into a Product, rebuilds the server-reachable serial list, merges
     * platform data into devices already known locally and adds unknown ones. It then stores the
     * user JSON without the module array and hands the work list to
     * handleProductsListPlatformSynchronisation, which alone decides when successRunnable runs.
     * errorRunnable covers a missing token, an "err" reply, a transport error and a malformed
     * "modules" array.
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
                        // devices is the work list for the second stage. It starts as every local
                        // device and loses those whose programs are already in step. IJCProducts
                        // gathers every module the server returned, so the second stage can tell
                        // which local devices the server no longer knows.
                        ArrayList<Product> devices = new ArrayList<>();
                        ArrayList<Product> IJCProducts = new ArrayList<>();

                        devices.clear();
                        // The matching loop below reads this clone while addProductToDevicesList
                        // grows the live DataManager list. New devices therefore do not show up in
                        // the matching loop, and the live list is not iterated while it changes.
                        ArrayList<Product> devicesCopy = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();
                        devices.addAll(devicesCopy);

                        IJCProducts.clear();
                        // The serial list kept by HTTP_BaseLink is emptied before being refilled
                        // from this reply, so a module that left the account or went offline also
                        // leaves the list. The final pass in
                        // handleProductsListPlatformSynchronisation turns this list into
                        // per-device byWebSrv flags.
                        HTTP_BaseLink.getInstance().getListeIDsServeur().clear();
                        try {
                            for (int i=0; i <response.getJSONArray("modules").length(); i++) {
                                JSONObject module = (JSONObject)response.getJSONArray("modules").get(i);
                                Product p = DataManager.getInstance().convertIJCModuleToProduct(module);
                                // A module DataManager cannot convert is skipped before any
                                // bookkeeping, so it is neither in IJCProducts nor in the serial
                                // list. A local device with the same serial is then treated in the
                                // second stage as unknown to the server.
                                if (p == null)
                                    continue;
                                IJCProducts.add(p);
                                // A module joins the reachable list in two cases. Either the reply
                                // flags it "isOnline" and it is IJC compatible, or, whatever the
                                // flag, it is a LoRaWAN product, a cellular product or of
                                // manufacturer type 254. Only the log line tells the two cases
                                // apart. Other modules are logged as offline and left out.
                                if (module.optBoolean("isOnline") && p.isIJCCompatible()) {
                                    Log.e(module.optString("name"), "is online");
                                    HTTP_BaseLink.getInstance().getListeIDsServeur().add(p.manufacturerData.getSN());
                                } else if (p.isLoRaWANProduct() || p.isCellular() || p.manufacturerData.getType() == 254) {
                                    HTTP_BaseLink.getInstance().getListeIDsServeur().add(p.manufacturerData.getSN());
                                    Log.e(module.optString("name"), "is always online");
                                } else {
                                    Log.e(module.optString("name"), "is offline");
                                }

                                // Local and server copies are paired by serial number. The first
                                // local device with an equal serial is taken, and the break below
                                // stops the search there.
                                boolean devExists = false;
                                for (Product device : devicesCopy) {
                                    if (p.manufacturerData.getSN().equals(device.manufacturerData.getSN())) {
                                        devExists = true;

                                        // The merge reads the stored device and its cache copy
                                        // from DataManager instead of using the loop element, so
                                        // the live objects are the ones updated. The server's
                                        // Product and its raw JSON are passed in for fields that
                                        // exist only in the reply.
                                        handleDevicePlatformSynchronisation(DataManager.getInstance().getDevice(device), DataManager.getInstance().getDeviceCache(device), p, module);

                                        // Mobile's programs and platform's programs are synchronised

                                        if (device.getProgrammingLastSentAt() == p.getProgrammingLastSentAt() && device.getProgrammingLastUpdatedAt() == p.getProgrammingLastUpdatedAt()) {
                                                // A device leaves the second-stage list only when
                                                // both programming timestamps equal the server's and
                                                // its first entry already carries a server id. The
                                                // branches are checked in order: first irrigation
                                                // program, then first lighting line, then first
                                                // agricultural program. Every other device stays in
                                                // devices and gets its programs fetched.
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
                                // A module that no local device matches is created locally. Both
                                // programming stamps are cleared before it is saved, so the new
                                // product carries none of the server's programming stamps.
                                if (!devExists) {
                                    p.generalData.setProgrammingUpdatedAt("");
                                    p.generalData.setProgrammingSentAt("");
                                    DataManager.getInstance().saveProduct(p);
                                    // The current (edited) copy is saved only when dataHasBeenSent
                                    // is false; otherwise only the product record exists.
                                    if (!p.dataHasBeenSent()) {
                                        DataManager.getInstance().saveCurrent(p);
                                    }
                                    // Adding the new product to devices schedules it for the
                                    // second stage. There it appears among the server modules, so
                                    // its programs get fetched.
                                    devices.add(p);
                                    DataManager.getInstance().addProductToDevicesList(p);
                                }
                            }
                            // remove changes the reply object itself. The user JSON stored next
                            // therefore contains the user's own fields, without the module array
                            // that was just consumed.
                            response.remove("modules");
                            App.getInstance().setUserJSON(response);
                            handleProductsListPlatformSynchronisation(devices, IJCProducts, successRunnable, errorRunnable);
                        } catch (JSONException e) {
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
     * Second stage of the refresh started by getUserWithHisModules. One thread per device decides
     * that device's fate. A device the server does not list is removed locally when it has a
     * server id, registered with the server when it has none and is IJC compatible, and otherwise
     * left alone. A listed device gets its programs fetched. After one countDown of doneSignal per
     * device, the last task posts to the main looper, sets each device's server flags from
     * HTTP_BaseLink's serial list and runs successRunnable.
     */
    public static void handleProductsListPlatformSynchronisation(final ArrayList<Product> devices, final ArrayList<Product> IJCProducts, final Runnable successRunnable, final Runnable errorRunnable) {
        // Each per-device Worker is given this single-count latch. It is counted down only in the
        // method's last statement, after every thread, including the final one, has been started.
        final CountDownLatch latch = new CountDownLatch(1);
        // The count equals the number of devices, so every branch below must count down exactly
        // once per device. A branch that skipped it would keep the final step from being released.
        // With an empty devices list the count starts at zero.
        final CountDownLatch doneSignal = new CountDownLatch(devices.size());
        for(final Product product : devices) {
            Thread t = new Thread(new Worker(latch, new Runnable() {
                @Override
                public void run() {
                    boolean removeProduct = true;
                    // IJCProducts is shared by all device threads, and the addModuleToUser
                    // callback appends to it. Both the scan and the append therefore lock on the
                    // list object itself.
                    synchronized (IJCProducts) {
                        for (Product p : IJCProducts) {
                            if (product.manufacturerData.getSN().equals(p.manufacturerData.getSN())) {
                                removeProduct = false;
                                break;
                            }
                        }
                    }

                    // removeProduct is true when no server module has this device's serial number.
                    if (removeProduct) {
                        if (!product.manufacturerData.getIdIJC().isEmpty()) {
                            // With askForRemote false, removeProduct takes its local-only branch.
                            // The product, its current copy and its DFU data are dropped
                            // synchronously, and the null callback means nothing is posted, so
                            // counting down right after the call is accurate. The server is not
                            // asked, because it no longer lists the module.
                            removeProduct(product, false, null, null);
                            doneSignal.countDown();
                        } else {
                            // A local device without a server id is offered to addModuleToUser
                            // only when it is IJC compatible. Both outcomes of that call count
                            // down, so a refused registration does not hold up the final step.
                            if (product.isIJCCompatible()) {
                                addModuleToUser(product, new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (IJCProducts) {
                                            // A freshly registered device is appended so that
                                            // later scans by other device threads see it as a
                                            // server module.
                                            IJCProducts.add(product);
                                        }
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
                            // The CountDownLatch overload wires the latch into both callbacks of
                            // getModulePrograms. Its early error path for devices without outputs
                            // and its missing-cache path also count down, so no listed device can
                            // hold up the final step.
                            getModulePrograms(product, doneSignal);
                    }
                }
            }));
            t.start();
        }

        // This final task only posts to the main looper. The flag updates and successRunnable
        // therefore run on the main thread, after every device thread has counted down.
        Thread t = new Thread(new Worker(doneSignal, new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Iterating a clone guards against list changes made elsewhere while the
                        // loops run. The flags are still set on the shared Product objects, so the
                        // changes reach DataManager's devices.
                        ArrayList<Product> devicesCopy = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();

                        // init basesvr
                        for(Product p : devicesCopy) {
                            boolean contains = false;
                            // A device is marked as reachable through the server exactly when its
                            // serial is in the list rebuilt by getUserWithHisModules and extended
                            // by addModuleToUser. Every other device is reset to false, including
                            // one that was marked before.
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
                            // This second loop runs after every device has its own flag, so a
                            // radio product copies its parent's final values. The parent is found
                            // by the parent serial, and the radio takes its web id, network flag
                            // and server flag. A radio product whose parent is not in DataManager
                            // keeps the flag set by the first loop.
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
        // Released last, after both sets of threads exist, so no per-device task can pass its
        // latch before the final task has been created.
        latch.countDown();
    }

    public static void addModuleToUser(final Product device) {
        // The casts select the Runnable overload. Two bare nulls would match both this
        // three-argument overload and the one taking Volley listeners, so the call would not
        // compile without them.
        addModuleToUser(device, (Runnable) null, (Runnable) null);
    }

    public static void addModuleToUser(final Product device, final Runnable successRunnable, final Runnable errorRunnable) {
        // With no activity and handleErrors false, server error codes never raise popups on this
        // path. "module_already_owned" then ends in errorRunnable, like any code not handled
        // specially.
        addModuleToUser(null, device, false, successRunnable, errorRunnable);
    }

    /**
     * Registers a device with the logged-in user. An "err" reply is handled according to its code.
     * A successful reply is the platform's view of the module: the device is saved, merged with it
     * through handleDevicePlatformSynchronisation, and added to the reachable serial list when
     * online. For devices with outputs the chain continues into getModulePrograms, whose outcome
     * decides which callback runs.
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
                            // error_code stays empty when "err" is not a JSON object or has no
                            // "code". All comparisons below then fail, and the generic branch runs
                            // errorRunnable.
                            String error_code = "";
                            if (err != null)
                                error_code = err.optString("code", "");
                            // The ownership popup needs both handleErrors and an activity. On that
                            // path the popup replaces the callbacks, so neither successRunnable
                            // nor errorRunnable runs.
                            if (error_code.equals("module_already_owned") && handleErrors && activity != null) {
                                JSONObject userConflict = err.optJSONObject("values");
                                activity.showDeviceAlreadyOwnedPopup(device, userConflict);
                            } else if (error_code.equals("module_already_in_user_modules")) {
                                if (successRunnable != null) {
                                    successRunnable.run();
                                }
                            } else if (error_code.equals("module_disabled")) {
                                // The disabled flag is set on the in-memory product only and is
                                // not saved here. errorRunnable runs before the
                                // disabled-controller dialog is shown.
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
                        // The device is saved before the merge below so that DataManager.getDevice
                        // and getDeviceCache can find it, which matters for a device that was
                        // never stored.
                        DataManager.getInstance().saveProduct(device);
                        Product fromPlatform = DataManager.getInstance().convertIJCModuleToProduct(response);


                        // response also serves as the raw JSON for the merge. Its "id" is what
                        // gives the local device and its cache copy their server id.
                        handleDevicePlatformSynchronisation(DataManager.getInstance().getDevice(device), DataManager.getInstance().getDeviceCache(device), fromPlatform, response);

                        // Only an online reply adds the serial; an offline reply leaves the shared
                        // list unchanged.
                        if (response.optBoolean("isOnline")) {
                            HTTP_BaseLink.getInstance().getListeIDsServeur().add(device.manufacturerData.getSN());
                        }
                        // A device with zero outputs has no programs to fetch, so success is
                        // reported at once. Otherwise getModulePrograms runs with fromPush false,
                        // so it may push local programs back when the cache copy is newer.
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


        try {
            // The body is {"module": <device JSON built for addition>}. A JSONException leaves the
            // body empty, but the request is still queued.
            JSONObject module = DataManager.getInstance().getDeviceJSONRepresentationForPlatformAddition(device);
            paramsJSON.put("module", module);
        } catch (JSONException ignored) {}
        request.addParams(paramsJSON);

        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends the same registration request, but hands the raw outcome to the caller's Volley
     * listeners. Every reply, "err" bodies included, goes to nonFailingListener unfiltered, and
     * nothing is saved or merged here. Without a user token, the error listener receives a new
     * AuthFailureError instead of a network error.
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

    /**
     * Asks a device's owner for access. The URL carries the device's serial number, not its server
     * id, so it works for a device the user has no id for. A plain reply and the code
     * "module_access_request_extended" both count as success. Any other "err" code, a transport
     * error or a missing user token runs errorRunnable. No local state changes.
     */
    public static void askAccessForDevice(final Product device, final Runnable successRunnable, final Runnable errorRunnable) {
        if (App.getInstance().getUserToken().isEmpty()) {
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        // In this overload with an explicit method and URL, 1 is Volley's Request.Method.POST.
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

    /**
     * Shares a device with another user by email. Unlike askAccessForDevice, the URL uses the
     * server id. Two codes raise popups on activity instead of callbacks: an unknown email, and a
     * refusal to share, which also clears the owner on the in-memory product without saving it.
     * "module_access_request_extended" counts as success; every other failure runs errorRunnable.
     */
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
                            // This return skips both callbacks, so a caller waiting on them hears
                            // nothing after the popup. Without an activity the code falls through
                            // to the final else, and errorRunnable runs.
                            if (error_code.equals("unknown_user_email") && activity != null) {
                                activity.showEmailDoesNotExistPopup(device, err);
                                return;
                            }
                            if (error_code.equals("share_unauthorized") && activity != null) {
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
            // The target email is the only body field; the module is identified by the URL.
            paramsJSON.put("targetEmail", targetEmail);
        } catch (JSONException ignored) {}
        request.addParams(paramsJSON);

        App.getInstance().addToRequestQueue(request);
    }

    public static void updateIJCLocation(final Product device) {
        // Convenience form with no callbacks.
        updateIJCLocation(device, null, null);

    }
    /**
     * Uploads the device's location label, latitude and longitude under its server id. Without a
     * user token the method returns before building the request, and neither callback runs. On
     * success the reply is decoded back into the device with jsonIJCDecode and saved, so values
     * the server returns overwrite the local ones.
     */
    public static void updateIJCLocation(final Product device, final Runnable successRunnable, final Runnable errorRunnable) {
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
     * Records that module data reached the device. The local sentAt stamp is written and saved
     * first, on the product and on its cache copy when the cache holds the same serial, so the
     * local record exists even when the server step is skipped. The server is asked only for IJC
     * compatible products and a logged-in user, and those early returns run neither callback. On
     * success the reply's own sentAt replaces the local stamp on both copies and justCreated is
     * cleared.
     */
    public static void IJCReportModuleDatasSent(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {
        if(product == null) {
            return;
        }

        String sendDate = WFBLUtils.getTimeRepresentation();

        product.generalData.setSentAt(sendDate);
        DataManager.getInstance().saveProduct(product);
        // getDeviceCache can return a copy of a different product, so the serial check keeps the
        // stamp off the wrong cache entry.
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
                        // optString without a default returns "" when "sentAt" is absent, so such
                        // a reply clears the stamp that was just written.
                        product.generalData.setSentAt(response.optString("sentAt"));
                        // justCreated is cleared only after the server confirms the send, not when
                        // the local stamp is first written.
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
            // The body carries only the server id, under "module".
            paramsJSON.put("module", product.manufacturerData.getIdIJC());
        } catch (JSONException ignored) {}
        request.addParams(paramsJSON);

        App.getInstance().addToRequestQueue(request);
    }


    /**
     * Call the server to set the programming send flag
     *
     * @param data The product data
     */
    public static void IJCReportProgramsDatasSent(final Product data) {
        // Convenience form with no callbacks.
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
        // Same pattern for programming. programmingSentAt is stamped locally on the product and on
        // the matching cache copy and saved before any check, then the server is told which
        // programs were sent. The server's programmingSentAt replaces the local stamp only when
        // the reply carries a non-empty one. A reply without it still runs runOnComplete.
        if (data == null) {
            return;
        }
        String timestamp = WFBLUtils.getTimeRepresentation();
        data.generalData.setProgrammingSentAt(timestamp);
        if (DataManager.getInstance().getDeviceCache(data) != null) {
            if (DataManager.getInstance().getDeviceCache(data).manufacturerData.getSN().equals(data.manufacturerData.getSN())) {
                DataManager.getInstance().getDeviceCache(data).generalData.setProgrammingSentAt(timestamp);
            }
        }
        DataManager.getInstance().saveProduct(data);
        if (!data.isIJCCompatible()) {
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
                // Along with the stamp, justCreated is cleared on the first non-null data block,
                // checked in irrigation, lighting, agricultural order. The cache copy with the
                // same serial gets the same two changes.
                if (!response.optString("programmingSentAt", "").isEmpty()) {
                    data.generalData.setProgrammingSentAt(response.optString("programmingSentAt", ""));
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
        // "programs" lists the server ids of the first non-null data block in array order,
        // skipping entries with an empty id. Example: irrigation programs with ids "p1", "" and
        // "p3" send ["p1","p3"]. A product with none of the three blocks sends an empty array.
        JSONArray programs = new JSONArray();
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
        // Convenience form with no callbacks.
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
        // Uploads general module data, as built by getDeviceJSONRepresentationForPlatformUpdate.
        // updatedAt is stamped and the product saved as the current copy before any check, so the
        // edit is recorded locally even when nothing is sent. The upload needs IJC compatibility,
        // a server id and a user token; missing any of them returns without callbacks. On success
        // the server's "realyUpdatedAt" becomes updatedAt, and the reply is merged back through
        // handleDevicePlatformSynchronisation.
        if (data == null) {
            return;
        }
        String updatedAtTime = WFBLUtils.getTimeRepresentation();
        data.generalData.setUpdatedAt(updatedAtTime);
        DataManager.getInstance().saveCurrent(data);
        if (!data.isIJCCompatible()) {
            return;
        }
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
                    // optString with a default of "" means that a reply without "realyUpdatedAt"
                    // clears updatedAt on the product and on the saved current copy.
                    JSONObject json = new JSONObject(response.toString());
                    String realyUpdatedAt = json.optString("realyUpdatedAt", "");
                    data.generalData.setUpdatedAt(realyUpdatedAt);
                    DataManager.getInstance().saveCurrent(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Synchronise the device between the platforms
                Product IJCProduct = DataManager.getInstance().convertIJCModuleToProduct(response);
                Product PMIProduct = DataManager.getInstance().getDevice(data);
                // data acts as the edited copy and DataManager's stored device as the local one,
                // so the reply's ids, telemetry and status reach both. With doNotSendToIJC false,
                // the merge can itself queue further uploads.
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
        // Sends one agricultural program's pluviometry, as encoded by jsonIJCEncodePluviometry, to
        // a URL that holds the program id; 2 is Volley's Request.Method.PUT. Only a null program
        // is rejected up front, and the Authorization value is whatever user token App holds.
        // Nothing local changes on either outcome.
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
        // Convenience form with no callbacks.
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
        // Uploads programming for one of four product kinds, tested in order: lighting lines,
        // watering programs, agricultural programs, master valve programs. Each branch collects
        // the entries to send, stamps programmingUpdatedAt and saves the current copy, then sends
        // only when the product is IJC compatible, a user is logged in and at least one entry was
        // collected. A missing data block or an empty collection runs runOnFailed. The reply's
        // "updatedPrograms" is written back by position.
        if (data == null) {
            return;
        }
        // This check runs before anything else, so a product without a server id keeps its
        // programmingUpdatedAt untouched and neither callback runs. Chained callers such as
        // addBackupToModule stop at this point.
        if (data.manufacturerData.getIdIJC().isEmpty()) {
            return;
        }
        JSONArray items = new JSONArray();
        if (data.isLightingProduct()) {
            if (data.lightingData == null) {
                if (runOnFailed != null) {
                    runOnFailed.run();
                }
                return;
            }
            // Only lines that already carry a server id are sent; each is encoded into its own new
            // object.
            for (int i = 0; i < data.lightingData.mLines.length; i++) {
                RelayLine currentLine = data.lightingData.mLines[i];
                if (!currentLine.getId().isEmpty()) {
                    JSONObject json = new JSONObject();
                    currentLine.jsonIJCEncode(json);
                    items.put(json);
                }
            }
            // The stamp is written before the compatibility and token checks, so a local edit is
            // marked as updated even when it cannot be uploaded.
            String timeRep = WFBLUtils.getTimeRepresentation();
            data.generalData.setProgrammingUpdatedAt(timeRep);
            DataManager.getInstance().saveCurrent(data);
            if (!data.isIJCCompatible()) {
                return;
            }
            if (App.getInstance().getUserToken().isEmpty()) {
                return;
            }
            // An empty item list is reported as failure, not treated as a successful no-op.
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
                            JSONArray updatedPrograms = json.getJSONArray("updatedPrograms");
                            for (int i = 0; i < data.lightingData.mLines.length; i++) {
                                RelayLine currentLine = data.lightingData.mLines[i];
                                if (i < updatedPrograms.length()) {
                                    JSONObject currentPItoPJSONObject = updatedPrograms.optJSONObject(i);
                                    if (currentPItoPJSONObject != null) {
                                        RelayLine newRelayLine = new RelayLine();
                                        newRelayLine.jsonIJCDecode(currentPItoPJSONObject);
                                        // copyFieldsTo is followed by an explicit setId, so the
                                        // server id is carried over whichever fields copyFieldsTo
                                        // covers.
                                        newRelayLine.copyFieldsTo(currentLine);
                                        currentLine.setId(newRelayLine.getId());
                                    }
                                } else {
                                    currentLine.doReset();
                                }
                            }
                            // A reply without "programmingUpdatedAt" keeps the local stamp written
                            // just before sending.
                            String programmingUpdatedAt = json.optString("programmingUpdatedAt", "");
                            if (!programmingUpdatedAt.isEmpty()) {
                                data.generalData.setProgrammingUpdatedAt(json.optString("programmingUpdatedAt", ""));
                            }
                            // When the product now counts as fully sent, its current copy is
                            // discarded; otherwise the merged lines are saved into it.
                            if (data.dataHasBeenSent()) {
                                DataManager.getInstance().dropCurrent(data);
                            } else {
                                DataManager.getInstance().saveCurrent(data);
                            }
                        } catch (JSONException e) {
                            // A reply without "updatedPrograms" ends up here; runOnComplete still
                            // runs afterwards.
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
            // Watering programs are bounded by numberOfSettedWateringPrograms, not by the array
            // length. An entry without a server id is still sent when mProgrammationType is 1;
            // otherwise only entries that carry an id go out.
            for (int i = 0; i < data.irrigationData.numberOfSettedWateringPrograms(); i++) {
                IrrigationProgram currentProgram = data.irrigationData.mPrograms[i];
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
                            // The write-back walks the whole program array, so programs past the
                            // reply's length are reset. Example: with twelve slots and a reply of
                            // three entries, slots 0 to 2 are updated and slots 3 to 11 are reset
                            // with resetAll.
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
                    // Only the watering branch sends the programming type alongside the programs.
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
            // Agricultural programs are bounded by both the array length and the output count.
            // Example: with eight program slots and getNbOut returning 3, at most programs 0 to 2
            // are sent.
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
                            // The write-back uses the same double bound, so slots beyond the
                            // output count are neither updated nor reset.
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
                                    // Example of the default name: a program reset at index 2 gets
                                    // the station label followed by " 3", because the number is
                                    // one-based.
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
                            // The server can report that the agricultural module group's master
                            // valve controller is full. This is forwarded as a GCMEvent on
                            // EventBus with the module's server id; a missing flag reads as false.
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

            // Master valve programs that carry a server id are collected from the whole array,
            // with no output-count bound on the sending side.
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
                            // Here the write-back is bounded by the output count as well as the
                            // array length.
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
        updateIJCRemoteConfiguration(data, null, null);
    }


	/**
	 * Uploads the remote configuration fields that jsonIJCRemoteConfigurationEncode adds next to
	 * the server id. Four guards return without callbacks: null device, not IJC compatible, no
	 * server id, no user token. Success changes nothing locally; only the callbacks run.
	 */
	public static void updateIJCRemoteConfiguration(final Product device, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		if (device==null) { return; }
		if (!device.isIJCCompatible()) { return; }
		if (device.manufacturerData.getIdIJC().isEmpty()) { return; }
		if (App.getInstance().getUserToken().isEmpty()) { return; }

		WebRequest request = WebConstants.createWebRequest(22, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err")!=null)
				{
					if (doAfterError!=null) {doAfterError.run();}
					return;
				}
				if (doAfterSuccess != null) { doAfterSuccess.run(); }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		// Despite its name, params holds the request headers, not the body.
		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try {
			JSONObject moduleToSend = new JSONObject();
			moduleToSend.put("id", device.manufacturerData.getIdIJC());

			device.jsonIJCRemoteConfigurationEncode(moduleToSend);

			jsonToSend.put("module", moduleToSend);
		} catch (JSONException ignored) {
		}

		request.addParams(jsonToSend);
		App.getInstance().addToRequestQueue(request);
	}


	//Push new device states to IJC
	public static void updateIJCModuleStatus(final Product device)
	{
		updateIJCModuleStatus(device, null, null);
	}
	/**
	 * Uploads current telemetry. Signal strength, battery voltage, power state and software
	 * version are always sent. Cellular signal quality is sent only for cellular products, and
	 * power source type only when it is configurable, as its int value. The guards match
	 * updateIJCRemoteConfiguration and return silently.
	 */
	public static void updateIJCModuleStatus(final Product device, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		if (device==null) { return; }
		if (!device.isIJCCompatible()) { return; }
		if (device.manufacturerData.getIdIJC().isEmpty()) { return; }
		if (App.getInstance().getUserToken().isEmpty()) { return; }

		WebRequest request = WebConstants.createWebRequest(22, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err")!=null)
				{
					if (doAfterError!=null) {doAfterError.run();}
					return;
				}
				if (doAfterSuccess != null) { doAfterSuccess.run(); }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try {
			JSONObject moduleToSend = new JSONObject();
			moduleToSend.put("id", device.manufacturerData.getIdIJC());
			moduleToSend.put("rssi", device.generalData.getRssi());
			if (device.isCellular())
			{
				moduleToSend.put("cellularSignalQuality", device.communicationData.getCellularSignalQuality());
			}
			moduleToSend.put("batteryVoltage", device.generalData.getBatteryVoltage());
			moduleToSend.put("powerState", device.generalData.getPowerState());
			// Last radio communication is sent only for LoRa children, and only when the stored
			// date converts to a positive millisecond value; a date that converts to zero or less
			// stays out of the body.
			if (device.isLoRaChild() && WFBLUtils.getDateMillis(device.communicationData.getLastRadioCommunication()) > 0)
			{
				moduleToSend.put("lastRadioCommunication", device.communicationData.getLastRadioCommunication());
			}
			moduleToSend.put("softwareVersion", device.manufacturerData.getVSoftString());

			if (device.isPowerSourceTypeConfigurable())
			{
				moduleToSend.put("powerSourceType", device.generalData.getPowerSourceType().getIntValue());
			}

			jsonToSend.put("module", moduleToSend);
		} catch (JSONException ignored) {
		}

		request.addParams(jsonToSend);
		App.getInstance().addToRequestQueue(request);
	}

	/**
	 * Hands a module to another owner with a PUT on the module's server-id URL (2 is Volley's
	 * Request.Method.PUT) and {"owner": owner} as the body. There is no token or null check up
	 * front, and this method does not change the local product's owner.
	 */
	public static void transferOwner(final Product moduleToTransfer, String owner, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		WebRequest request = WebConstants.createWebRequest(2, WebConstants.getBaseUrl(App.getInstance())+"/api/modules/"+moduleToTransfer.manufacturerData.getIdIJC(), new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err")!=null)
				{
					if (doAfterError!=null) {doAfterError.run();}
					return;
				}
				if (doAfterSuccess != null) { doAfterSuccess.run(); }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try {
			jsonToSend.put("owner", owner);
		} catch (JSONException ignored) {
		}
		request.addParams(jsonToSend);

		App.getInstance().addToRequestQueue(request);
	}

	//Remove mechanics: locally only, or from IJC too
	public static void removeProduct(final Product deviceToRemove, final boolean askForRemote, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		// toSuppress collects the product and, for some types, its children. idsIJC collects the
		// server ids among them and decides between local removal and server removal.
		final ArrayList<Product> toSuppress = new ArrayList<>();
		final ArrayList<String> idsIJC = new ArrayList<>();

		// Locking the device list object stops other code that synchronises on the same object
		// from changing the list while children are searched.
		synchronized (DataManager.getInstance().getDevicesList())
		{
			//Build the list of product to suppress
			toSuppress.add(deviceToRemove);
			// For manufacturer types 1 and 9, every device whose parent serial equals this one's,
			// ignoring case, is removed along with it. For other types only the product itself is
			// removed.
			if ((deviceToRemove.manufacturerData.getType() == 1) || (deviceToRemove.manufacturerData.getType() == 9))
			{
				for (int i = 0; i < DataManager.getInstance().getDevicesList().size(); i++)
				{
					Product p = DataManager.getInstance().getDevicesList().get(i);
					if (p.generalData.getParentSN().equalsIgnoreCase(deviceToRemove.manufacturerData.getSN()))
					{
						toSuppress.add(p);
					}
				}
			}

			//Build a list of product synchronized with IJC
			for (Product p : toSuppress)
			{
				// Products without a server id are left out of idsIJC; they can still be removed
				// locally.
				if (!p.manufacturerData.getIdIJC().isEmpty())
				{
					idsIJC.add(p.manufacturerData.getIdIJC());
				}
			}
		}

		//Now remove them locally or remotely
		if (idsIJC.isEmpty() || (askForRemote == false))
		{
			//Isn't or shouldn't be suppressed from IJC
			for (Product p : toSuppress)
			{
				// Local removal drops four records per product: the stored product, its current
				// copy, the DFU file keyed by type and BLE address, and the DFU product.
				DataManager.getInstance().dropProduct(p);
				DataManager.getInstance().dropCurrent(p);
				DataManager.getInstance().dropDfuFile(p.manufacturerData.getType(), p.manufacturerData.getBleAddress());
				DataManager.getInstance().dropDfuProduct(p);
			}
			if (doAfterSuccess != null)
			{
				Handler mainHandler = new Handler(Looper.getMainLooper());
				// The callback is posted to the main looper rather than run inline. It therefore
				// runs on the main thread after the caller has returned, even when removeProduct
				// was itself called on the main thread.
				mainHandler.post(doAfterSuccess);
			}
		}
		else
		{
			//Is online, suppress from IJC too
			if (App.getInstance().getUserToken().isEmpty())
			{
				//Can't suppress from IJC, but suppresses locally
				for (Product moduleToRemove : toSuppress)
				{
					// Without a user token the server cannot be asked. The products are removed
					// locally, and the call still reports success.
					DataManager.getInstance().dropProduct(moduleToRemove);
					DataManager.getInstance().dropCurrent(moduleToRemove);
					DataManager.getInstance().dropDfuFile(moduleToRemove.manufacturerData.getType(), moduleToRemove.manufacturerData.getBleAddress());
					DataManager.getInstance().dropDfuProduct(moduleToRemove);
				}
				if (doAfterSuccess != null)
				{
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(doAfterSuccess);
				}
			}
			else
			{
				// Server removal: the request lists the server ids and the user id, and local
				// records are dropped only when the reply arrives. Both callbacks are posted to
				// the main looper.
				WebRequest request = WebConstants.createWebRequest(32, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if (response.opt("err") != null)
						{
							if (doAfterError != null)
							{
								Handler mainHandler = new Handler(Looper.getMainLooper());
								mainHandler.post(doAfterError);
							}
							return;
						}

						//Collect the ids of the modules the server reports
						ArrayList<String> accumulator = new ArrayList<>();
						// Only modules the server lists under "values" are dropped locally.
						// Example: toSuppress holds A with id "a", B with id "b" and C without an
						// id, and the reply lists only "a". A is dropped, while B and C stay
						// local. A product without a server id never matches on this path.
						JSONArray modules = response.optJSONArray("values");
						if (modules != null)
						{
							for (int i = 0; i < modules.length(); i++)
							{
								JSONObject module = modules.optJSONObject(i);
								if (module != null)
								{
									String id = module.optString("id");
									if (!id.isEmpty())
									{
										accumulator.add(id);
									}
								}
							}
						}

						//Only remove devices reported by the server
						for (int i = toSuppress.size() - 1; i >= 0; i--)
						{
							// The walk runs backwards, so removing the element at index i does not
							// shift the indexes still to be visited.
							Product moduleToRemove = toSuppress.get(i);
							boolean keep = false;
							for (String id : accumulator)
							{
								if (moduleToRemove.manufacturerData.getIdIJC().equals(id))
								{
									keep = true;
									break;
								}
							}
							if (!keep)
							{
								toSuppress.remove(moduleToRemove);
							}
						}

						//Remove modules
						for (Product moduleToRemove : toSuppress)
						{
							DataManager.getInstance().dropProduct(moduleToRemove);
							DataManager.getInstance().dropCurrent(moduleToRemove);
							DataManager.getInstance().dropDfuFile(moduleToRemove.manufacturerData.getType(), moduleToRemove.manufacturerData.getBleAddress());
							DataManager.getInstance().dropDfuProduct(moduleToRemove);
						}

						if (doAfterSuccess != null)
						{
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(doAfterSuccess);
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						if (doAfterError != null)
						{
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(doAfterError);
						}
					}
				});

				Map<String, String> params = new HashMap();
				params.put("Authorization", App.getInstance().getUserToken());
				request.addHeaders(params);

				JSONObject jsonToSend = new JSONObject();
				JSONArray listIdsJSON = new JSONArray();
				for (String id : idsIJC)
				{
					listIdsJSON.put(id);
				}
				try
				{
					jsonToSend.put("modules", listIdsJSON);
					// getString throws when the user JSON has no "id". "modules" is already in the
					// body by then, so the request goes out without "user".
					jsonToSend.put("user", App.getInstance().getUserJSON().getString("id"));
				}
				catch (JSONException ignored)
				{
				}

				request.addParams(jsonToSend);
				App.getInstance().addToRequestQueue(request);
			}
		}
	}

	/**
	 * Detaches a module from an agricultural module group, naming the module by server id and the
	 * group by its remote identifier. Without a user token it returns with no callback. On success
	 * the reply is decoded into the group object, then the product and the group are saved; this
	 * method does not change the product.
	 */
	public static void removeModuleFromAgriculturalModuleGroup(final Product product, final AgriculturalModuleGroup agriculturalModuleGroup, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		if (App.getInstance().getUserToken().isEmpty())
		{
			return;
		}

		WebRequest request = WebConstants.createWebRequest(51, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err") != null)
				{
					if (doAfterError != null)
					{
						doAfterError.run();
					}
					return;
				}

				agriculturalModuleGroup.jsonIJCDecode(response);
				DataManager.getInstance().saveProduct(product);
				DataManager.getInstance().saveAgriculturalModuleGroup(agriculturalModuleGroup);

				if (doAfterSuccess != null)
				{
					doAfterSuccess.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (doAfterError != null)
				{ doAfterError.run(); }
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try
		{
			jsonToSend.put("module", product.manufacturerData.getIdIJC());
			jsonToSend.put("agriculturalModuleGroup", agriculturalModuleGroup.getRemoteIdentifier());
		}
		catch (JSONException ignored) {}

		request.addParams(jsonToSend);
		App.getInstance().addToRequestQueue(request);
	}

	/**
	 * Logs in with the caller's body under basic authentication built from a string resource. The
	 * token is stored as token_type, a space and access_token. Example: "Bearer" and "abc" give
	 * "Bearer abc", which the other calls then send as their Authorization value. A reply lacking
	 * either field runs errorRunnable and stores nothing.
	 */
	public static void getUserToken(final BaseActivity activity, JSONObject bodyToSend, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		WebRequest request = WebConstants.createWebRequest(1, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err") != null)
				{
					if (doAfterError != null)
					{
						doAfterError.run();
					}
					return;
				}

				String userToken = "";
				try
				{
					// getString throws when either key is missing; the catch turns that into a
					// failure.
					userToken = response.getString("token_type") + " " + response.getString("access_token");
				}
				catch (JSONException e)
				{
					if (doAfterError != null)
					{
						doAfterError.run();
					}
					return;
				}

				App.getInstance().setUserToken(userToken);
				if (doAfterSuccess != null)
				{
					doAfterSuccess.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{

				// errorRunnable runs before any popup. A ServerError with status 500 shows the
				// wrong-login message, any other status the no-internet message, and a ServerError
				// without networkResponse shows nothing. Every error that is not a ServerError
				// shows the no-internet message.
				if (doAfterError != null)
				{
					doAfterError.run();
				}

				if (error instanceof ServerError)
				{
					if (error.networkResponse != null)
					{
						if (error.networkResponse.statusCode != 500)
						{
							App.getInstance().getInfoManager().showPopupCross(activity, App.getInstance().getString(R.string.errorInternetNotAvailable));
						}
						else
						{
							App.getInstance().getInfoManager().showPopupCross(activity, App.getInstance().getString(R.string.errorWrongLoginPasswordCombo));
						}
					}
				}
				else
				{
					App.getInstance().getInfoManager().showPopupCross(activity, App.getInstance().getString(R.string.errorInternetNotAvailable));
				}
			}
		});

		Map<String, String> params = new HashMap();
		try
		{
			// The credentials are the UTF-8 bytes of a string resource, Base64-encoded with the
			// DEFAULT flags and prefixed with "Basic ".
			String authToken = "Basic " + Base64.encodeToString((App.getInstance().getResources().getString(R.string.codeUtf8_prod)).getBytes("UTF-8"), Base64.DEFAULT);
			params.put("Authorization", authToken);
		}
		catch (UnsupportedEncodingException e)
		{
			//No need to handle the exception this code must always work!
		}
		request.addHeaders(params);

		request.addParams(bodyToSend);

		App.getInstance().addToRequestQueue(request);
	}

	/**
	 * Obtains an app token for calls made without a logged-in user. It sends a client-credentials
	 * grant with scope "*", under the same basic authentication as getUserToken. The stored value
	 * has the same "token_type access_token" form. getBlacklist, createCustomer,
	 * updateSensorsConfigurationPresets, getInstallationGuideURL and requestNewPassword chain this
	 * call when they find no token.
	 */
	public static void getAppToken(final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		WebRequest request = WebConstants.createWebRequest(1, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err") != null)
				{
					if (doAfterError != null)
					{ doAfterError.run(); }
					return;
				}

				String userToken = "";
				try
				{
					userToken = response.getString("token_type") + " " + response.getString("access_token");
				}
				catch (JSONException e)
				{
					if (doAfterError != null)
					{ doAfterError.run(); }
					return;
				}
				// The local variable is named userToken, but the value goes to setAppToken; the
				// user token is untouched.
				App.getInstance().setAppToken(userToken);

				if (doAfterSuccess != null)
				{ doAfterSuccess.run(); }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		try
		{
			String authToken = "Basic " + Base64.encodeToString((App.getInstance().getResources().getString(R.string.codeUtf8_prod)).getBytes("UTF-8"), Base64.DEFAULT);
			params.put("Authorization", authToken);
		}
		catch (UnsupportedEncodingException e)
		{
			//No need to handle the exception this code must always work!
		}
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try
		{
			jsonToSend.put("grant_type", "client_credentials");
			jsonToSend.put("scope", "*");
		}
		catch (JSONException ignored) {}

		request.addParams(jsonToSend);
		App.getInstance().addToRequestQueue(request);
	}

	/**
	 * Alias for updateAndReportModuleDataSent.
	 */
	public static void updateAndReportDataSent(final Product device)
	{
		updateAndReportModuleDataSent(device);
	}
	/**
	 * Uploads module data, then confirms the send. On success the product leaves the just-created
	 * state, is saved, and IJCReportModuleDatasSent stamps and reports sentAt. On failure sentAt
	 * is still stamped with the current time and saved. When updateIJCModule stops at one of its
	 * guards, neither branch runs.
	 */
	public static void updateAndReportModuleDataSent(final Product device)
	{
		updateIJCModule(device, new Runnable()
		{
			@Override
			public void run()
			{
				//Save updated device as fully synced
				device.generalData.setJustCreated(false);
				DataManager.getInstance().saveProduct(device);

				//Confirms module datas sent to IJC
				IJCReportModuleDatasSent(device);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				//Module datas update failed: store the time of this attempt
				String sentAt = WFBLUtils.getTimeRepresentation();
				device.generalData.setSentAt(sentAt);
				DataManager.getInstance().saveProduct(device);
			}
		});
	}

	public static void addBackupToModule(Product device, String backupName)
	{
		addBackupToModule(device, backupName, null, null);
	}
	/**
	 * Creates a server backup after making sure the server holds the latest state. The product is
	 * compared with its cache copy: a different name or different station names mark general data
	 * as changed, and different irrigation or lighting programming marks programs as changed. The
	 * cache copy is uploaded in order: general data through updateIJCModule, programs through
	 * updateIJCPrograms, then addBackup. A failure at any step runs doAfterError and stops the
	 * chain.
	 */
	public static void addBackupToModule(final Product device, final String backupName, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		//Compare the device with its last known (cached) state
		boolean basicChanged = DataManager.getInstance().getDeviceCache(device).generalData.getName().equals(device.generalData.getName()) == false;
		// Station names are compared only for products with irrigation data.
		basicChanged = basicChanged || (device.irrigationData != null && DataManager.getInstance().getDeviceCache(device).areStationsNameDifferent(device));
		boolean programsDataHasChanged = false;
		// Only irrigation and lighting programming are compared. Other product kinds always take
		// the paths without a program upload.
		programsDataHasChanged = programsDataHasChanged || (device.irrigationData != null && DataManager.getInstance().getDeviceCache(device).irrigationData.isProgrammingDifferent(device.irrigationData));
		programsDataHasChanged = programsDataHasChanged || (device.lightingData != null && DataManager.getInstance().getDeviceCache(device).lightingData.isProgrammingDifferent(device.lightingData));

		if (basicChanged)
		{
			// A final copy is needed because the value is read inside the anonymous Runnable
			// below.
			final boolean finalProgramsDataHasChanged = programsDataHasChanged;
			// The cache copy is uploaded, not the product passed in, because the cache copy is the
			// side that holds the differing edits.
			updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable()
			{
				@Override
				public void run()
				{
					if (finalProgramsDataHasChanged)
					{
						updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable()
						{
							@Override
							public void run()
							{
								addBackup(device, backupName, doAfterSuccess, doAfterError);
							}
						}, new Runnable()
						{
							@Override
							public void run() {
								if (doAfterError!=null) {doAfterError.run();}
							}
						});
					}
					else
					{
						addBackup(device, backupName, doAfterSuccess, doAfterError);
					}
				}
			}, new Runnable() {
				@Override
				public void run() {
					if (doAfterError!=null) {doAfterError.run();}
				}
			});
		}
		else if (programsDataHasChanged) {
			updateIJCPrograms(DataManager.getInstance().getDeviceCache(device), new Runnable() {
				@Override
				public void run()
				{
					addBackup(device, backupName, doAfterSuccess, doAfterError);
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if (doAfterError!=null) {doAfterError.run();}
				}
			});
		} else {
			addBackup(device, backupName, doAfterSuccess, doAfterError);
		}
	}
	/**
	 * Asks the server to store a backup of the module. The body names the module by server id and
	 * adds "name" only when backupName is non-empty. A null device, an incompatible product or a
	 * missing token returns with no callback.
	 */
	public static void addBackup(final Product device, String backupName, final Runnable doAfterSuccess, final Runnable doAfterError)
	{
		if (device==null) { return; }
		if (!device.isIJCCompatible()) { return; }
		if (App.getInstance().getUserToken().isEmpty()) { return; }

		WebRequest request = WebConstants.createWebRequest(25, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response.opt("err")!=null) {if (doAfterError!=null) {doAfterError.run();} }
				else
				{
					if (doAfterSuccess!=null) {doAfterSuccess.run();}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		JSONObject jsonToSend = new JSONObject();
		try
		{
			if (!backupName.isEmpty())
			{
				jsonToSend.put("name", backupName);
			}
			jsonToSend.put("module", device.manufacturerData.getIdIJC());
		} catch (JSONException e) {
		}

		request.addParams(jsonToSend);
		App.getInstance().addToRequestQueue(request);
	}

	/**
	 * Syncs a product with the server after its data was read. A just-created product that was
	 * synced before, as a non-null getLastDevice shows, has its cache copy uploaded and then
	 * leaves the just-created state. A just-created product never synced goes through
	 * updateAndReportModuleDataSent. Any other product only reports the send, and only when
	 * lastIsIdentical is set.
	 */
	public static void IJCSyncAfterRead(final Product device, final boolean lastIsIdentical)
	{
		//Sync with server
		if (device.generalData.isJustCreated())
		{
			if (DataManager.getInstance().getLastDevice(device)!=null)
			{
				//Was synced at least once, so push cache
				updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
					@Override
					public void run()
					{
						device.generalData.setJustCreated(false);
						DataManager.getInstance().saveProduct(device);
						// On this path the send is reported only when lastIsIdentical is set;
						// otherwise only the just-created flag changes.
						if (lastIsIdentical)
						{ IJCReportModuleDatasSent(device); }
					}
				}, null);
			}
			else
			{
				//Push data
				updateAndReportModuleDataSent(device);
			}
		}
		else
		{
			if (lastIsIdentical) { IJCReportModuleDatasSent(device); }
		}

		// dropCurrent runs at once, before any request queued above has answered. The cache object
		// handed to updateIJCModule was fetched before the drop.
		if (lastIsIdentical) { DataManager.getInstance().dropCurrent(device); }
	}

	/**
	 * Logs the user out. Pending requests tagged "default" are cancelled first. FCM token removal
	 * is queued after that cancel, while the user token is still set, because removeFCMToken reads
	 * the token when building its header. Only then are the token, the user JSON and the module
	 * access requests cleared and a "logout" UserEvent posted.
	 */
	public static void logout() {
		App.getInstance().cancelPendingRequests("default");

		//Removes the FCM token from user
		Networking.removeFCMToken();

		App.getInstance().setUserToken("");
		App.getInstance().setUserJSON(new JSONObject());
		DataManager.getInstance().setUsersModuleRequests(null);
		EventBus.getDefault().post( new UserEvent("logout") );
	}

	/**
	 * Sends userToPut as the body. A successful reply replaces App's stored user JSON as a whole.
	 * No token check is made up front.
	 */
	public static void updateUser(JSONObject userToPut, final Runnable doAfterSuccess, final Runnable doAfterError) {
		WebRequest request = WebConstants.createWebRequest(20, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response.opt("err")!=null)
				{
					if (doAfterError != null) { doAfterError.run(); }
					return;
				}

				App.getInstance().setUserJSON(response);
				if (doAfterSuccess != null) { doAfterSuccess.run(); }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (doAfterError!=null) {doAfterError.run();}
			}
		});

		Map<String, String> params = new HashMap();
		params.put("Authorization", App.getInstance().getUserToken());
		request.addHeaders(params);

		request.addParams(userToPut);
		App.getInstance().addToRequestQueue(request);
	}

    /**
     * Reloads the user with no body; the token alone identifies the user. A successful reply
     * replaces App's stored user JSON.
     */
    public static void getUser(Runnable successRunnable, final Runnable errorRunnable) {
        WebRequest request = WebConstants.createWebRequest(6, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.opt("err") != null) {
                    if (errorRunnable != null) {
                        errorRunnable.run();
                    }
                    return;
                }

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

    /**
     * Creates a customer account with the app token, never the user token, fetching one first when
     * none is stored. An "err" reply shows a popup on activity and runs neither callback:
     * "model_validation_error" gives the email-in-use message, and any other code gives the
     * no-internet message. errorRunnable runs only for transport errors and a failed app-token
     * fetch.
     */
    public static void createCustomer(final BaseActivity activity, final JSONObject params, final Runnable successRunnable, final Runnable errorRunnable) {
        final Runnable createCustomerRunnable = new Runnable() {
            @Override
            public void run() {

                WebRequest request = WebConstants.createWebRequest(3, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response.opt("err") != null) {
                            JSONObject error = response.optJSONObject("err");
                            if (error.opt("code") != null && error.opt("code").equals("model_validation_error")) {
                                // email déjà utilisé
                                try {
                                    // The email is read back from the caller's params. When params
                                    // lack customer.email, the JSONException is only printed and
                                    // no popup appears.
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
                headers.put("Authorization", App.getInstance().getAppToken());

                request.addHeaders(headers);
                request.addParams(params);
                App.getInstance().addToRequestQueue(request);
            }
        };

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
        // Program fetch with no callbacks; fromPush is passed through unchanged.
        getModulePrograms(device, null, null, fromPush);
    }

    /**
     * Adapts getModulePrograms to a CountDownLatch: success and error each count the latch down
     * once. handleProductsListPlatformSynchronisation relies on this to finish.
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

    /**
     * Fetches the server's programs and reconciles three copies: the stored device, its cache
     * copy, and a clone of the cache into which the server's programs and stamps are merged. The
     * server's programming-updated stamp is compared with the cache's to pick the direction. If
     * the server is newer it overwrites the cache; if the cache is newer it is pushed back with
     * updateIJCPrograms, unless fromPush is set. A newer server send stamp then copies the cache
     * into the device.
     */
    public static void getModulePrograms(final Product device, final Runnable successRunnable, final Runnable errorRunnable, boolean fromPush) {
        // No outputs means no programs. Reporting an error here keeps latch-based callers counting
        // down.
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

                // The error runnable runs on this path, so a latch passed in through the
                // CountDownLatch overload is still counted down for this device.
                if (deviceCache == null) {
                    // appareil absent du cache
                    if (errorRunnable != null) {
                        errorRunnable.run();
                    }
                    return;
                }

                // se souvenir du programmingUpdatedAt et sentAt avant le write (destructif)
                Product originalProductFromDB = deviceCache.clone();
                // Both stamps are read from the cache before the clone's stamps are overwritten
                // with the server's below. The later comparisons need the values as they were
                // before this fetch.
                long originalPUA = deviceCache.getProgrammingLastUpdatedAt();
                long originalSA = deviceCache.getProgrammingLastSentAt();

                // l'IJC retourne une liste JSON, avec éventuellement moins d'enregistrements que le nombre de programmes possibles
                JSONArray mainArray = response.optJSONArray("programs");

                if (mainArray != null) {

                    // nombre maximal de programmes selon le type de produit
                    int nbOutMax;
                    if (originalProductFromDB.lightingData != null) {
                        // Example: an irrigation product whose reply holds five programs fills
                        // slots 0 to 4 from the reply, and slots 5 to 11 are cleared below. A
                        // lighting product is capped at four lines, whatever the reply length.
                        nbOutMax = 4;
                    }
                    else if (originalProductFromDB.irrigationData != null) {
                        nbOutMax = 12;
                    }
                    else {
                        nbOutMax = originalProductFromDB.manufacturerData.getNbOut();
                    }

                    // Each reply entry is decoded into a new program object. Its fields are copied
                    // into the clone's slot, and its id is set explicitly.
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
                        // The clearing loop starts at the reply's length, so a reply with at least
                        // nbOutMax entries clears nothing. Each cleared slot loses its id, and is
                        // reset only when it is not already reset.
                        if (originalProductFromDB.lightingData != null) {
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
                                // A reset agricultural program gets a default name made of the
                                // station label, a space and the one-based slot number; slot 3
                                // ends with " 4".
                                String name = String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.station), i+1);
                                originalProductFromDB.agriculturalData.mPrograms[i].setName(name);
                            }
                        }
                    }


                } // if array != null

                // For agricultural devices, four per-program values are copied from the clone into
                // the device on every fetch, whatever the timestamps say. When the reply had no
                // "programs" array, the clone still holds the cache's values.
                if (device.isAgricultural()) {
                    for (int i=0; i < device.agriculturalData.mPrograms.length && i < originalProductFromDB.agriculturalData.mPrograms.length; i++) {
                        device.agriculturalData.mPrograms[i].setDebit(originalProductFromDB.agriculturalData.mPrograms[i].getDebit());
                        device.agriculturalData.mPrograms[i].setEcartRang(originalProductFromDB.agriculturalData.mPrograms[i].getEcartRang());
                        device.agriculturalData.mPrograms[i].setEcartPlante(originalProductFromDB.agriculturalData.mPrograms[i].getEcartPlante());
                        device.agriculturalData.mPrograms[i].setSurfaceParcelle(originalProductFromDB.agriculturalData.mPrograms[i].getSurfaceParcelle());
                    }
                }

                // optString with "" as the default means a reply without these keys leaves the
                // clone with empty stamps.
                originalProductFromDB.generalData.setProgrammingUpdatedAt(response.optString("programmingUpdatedAt", ""));
                originalProductFromDB.generalData.setProgrammingSentAt(response.optString("programmingSentAt", ""));

                // PUA & SA : les timestamps renvoyés par le serveur
                long pua = originalProductFromDB.getProgrammingLastUpdatedAt();
                long sa = originalProductFromDB.getProgrammingLastSentAt();
                // Example: server updated 150 and sent 200 gives true. Both stamps at 0 also give
                // true, because equal counts.
                boolean programsSentOnServer = sa >= pua;

                // on recopie les ID des programmes dans le product local
                if (device.irrigationData != null) {
                    for (int i=0; i < device.irrigationData.mPrograms.length && i < originalProductFromDB.irrigationData.mPrograms.length; i++) {
                        device.irrigationData.mPrograms[i].setId(originalProductFromDB.irrigationData.mPrograms[i].getId());
                    }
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

                // updated records whether programs changed in the cache or in the device, and
                // decides whether the update event fires at the end.
                boolean updated = false;
                // même recopie des ID dans le cache
                if (deviceCache.irrigationData != null) {
                    // The cache copy receives the same ids and just-created flag as the device.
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
                // The device is saved here, so the ids and flags persist even when none of the
                // branches below change it.
                DataManager.getInstance().saveProduct(device);
                
                // The server is newer than the cache was before this fetch. Its programs overwrite
                // the cache's if they differ, and the cache takes its programming-updated stamp
                // either way before being saved. Example: originalPUA 100 and pua 120 take this
                // branch; equal stamps take neither branch.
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

                    deviceCache.generalData.setProgrammingUpdatedAt(originalProductFromDB.generalData.getProgrammingUpdatedAt());
                    DataManager.getInstance().saveCurrent(deviceCache);
                }
                else if (originalPUA > pua) {
                    // le cache est plus récent : on pousse les programmes du smartphone vers le serveur s'ils diffèrent
                    boolean unepasDeDataDistance = false;
                    // The cache is newer than the server. Differing programs are pushed to the
                    // server; identical programs with a newer local send only report that send.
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
                    // True when the cache's programs were sent at or after their last edit. In
                    // that case, after the push, the send is reported as well so the server's sent
                    // stamp catches up.
                    boolean updatePushWithoutProgrammingChanges = deviceCache.getProgrammingLastSentAt() >= deviceCache.getProgrammingLastUpdatedAt();

                    // fromPush suppresses both uploads, so a fetch triggered by a server
                    // notification never writes back to the server.
                    if (!fromPush) {
                        if (unepasDeDataDistance) {
                            final boolean programsHaveBeenSent = updatePushWithoutProgrammingChanges;
                            updateIJCPrograms(deviceCache
                                    , new Runnable() {
                                        @Override
                                        public void run() {
                                            // signaler l'envoi si les programmes du cache avaient déjà été envoyés
                                            if (programsHaveBeenSent) {
                                                // The report is made for the device, not the cache
                                                // copy, so IJCReportProgramsDatasSent stamps the
                                                // device's programmingSentAt.
                                                IJCReportProgramsDatasSent(device);
                                            }

                                        }
                                    }, null);
                        }
                        // programmes identiques, mais l'envoi local est plus récent que celui connu du serveur
                        else if (updatePushWithoutProgrammingChanges && originalSA > sa) {
                            // Example: programs are identical, the cache was sent at 300 after an
                            // update at 250, and the server's send is 280. Only the send is
                            // reported.
                            IJCReportProgramsDatasSent(device);

                        }
                    }
                }

                // les programmes ont été envoyés plus récemment côté serveur : le cache est recopié dans le product local
                if (programsSentOnServer && sa > originalSA) {
                    // This applies when the server has a send at or after its update, and that
                    // send is newer than the cache's. Example: sa 200, pua 150, originalSA 100.
                    // The cache copy, possibly just refreshed from the server above, is copied
                    // into the device when they differ.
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

                    // The cache takes the server's sent stamp. The device then takes both of the
                    // cache's stamps and is saved.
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
                    // When programs changed, App's flag is set and an "updateModule" GCMEvent
                    // carrying the server id is posted on EventBus.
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
        try {
            // The body carries only the server id, under "id".
            params.put("id", device.manufacturerData.getIdIJC());
        } catch (JSONException exception) {
        }
        request.addParams(params);

        App.getInstance().addToRequestQueue(request);
    }

    public static void getModule(final Product device, boolean fromPush) {
        getModule(device, null, null, fromPush);
    }

    public static void getModule(final Product device, Runnable successRunnable, Runnable errorRunnable) {
        getModule(device, successRunnable, errorRunnable, false);
    }
    /**
     * Fetches one module and merges it through handleDevicePlatformSynchronisation, with fromPush
     * passed as doNotSendToIJC, so a push-triggered fetch does not upload local edits back. A
     * device without a cache copy is reported as an error, and nothing is merged.
     */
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

                Product updatedProduct = DataManager.getInstance().convertIJCModuleToProduct(response);
                Product deviceCache = DataManager.getInstance().getDeviceCache(device);

                if (deviceCache == null) {
                    // appareil absent du cache
                    if (errorRunnable != null) {
                        errorRunnable.run();
                    }
                    return;
                }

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
            // This request names the module under "module", while getModulePrograms uses "id".
            params.put("module", device.manufacturerData.getIdIJC());
        } catch (JSONException exception) {
        }
        request.addParams(params);

        App.getInstance().addToRequestQueue(request);
    }

    /**
     * Same request kind as getModule, but the module is addressed by a caller-supplied serial
     * number. The raw listeners receive every reply, "err" bodies included.
     */
    public static void getModuleWithSerialNumber(String serialNumber, Response.Listener<JSONObject> successResponseListener, Response.ErrorListener errorResponseListener) {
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

    public static void handleDevicePlatformSynchronisation(Product losingDevice, Product deviceCache, Product device, JSONObject response) {
        // Default form, which lets the merge upload local edits. The first parameter is the stored
        // device.
        handleDevicePlatformSynchronisation(losingDevice, deviceCache, device, response, false);
    }


  /**
   * Synchronize a device, its edited copy and the platform's version, depending on their sent and update dates.
   * @param device local device.
   * @param edited edited copy of the device.
   * @param platform device as received from the platform.
   * @param jsonObject raw platform data.
   * @param doNotSendToIJC TRUE to not send local edits to IJC.
   */
  public static void handleDevicePlatformSynchronisation ( Product device, Product edited, Product platform, JSONObject jsonObject, final boolean doNotSendToIJC )
  {
    // Despite the names, the two "Update" values hold sent stamps (sentAt) and the two "WebUpdate"
    // values hold updated stamps (updatedAt). Suffix 1 is the edited copy and suffix 2 is the
    // platform copy.
    long _lastUpdateMillis1;
    long _lastWebUpdateMillis1;
    long _lastUpdateMillis2;
    long _lastWebUpdateMillis2;

    _lastUpdateMillis1 = WFBLUtils.getDateMillis ( edited.generalData.getSentAt () );
    _lastWebUpdateMillis1 = WFBLUtils.getDateMillis ( edited.generalData.getUpdatedAt () );

    _lastUpdateMillis2 = WFBLUtils.getDateMillis ( platform.generalData.getSentAt () );
    _lastWebUpdateMillis2 = WFBLUtils.getDateMillis ( platform.generalData.getUpdatedAt () );
    boolean useApp;
    // useApp is true when the platform's last send is at or after its last update.
    useApp = _lastUpdateMillis2 >= _lastWebUpdateMillis2 ? true : false;

    // A platform copy with neither stamp marks the device as just created; any stamp clears the
    // flag.
    if( _lastWebUpdateMillis2 == 0 && _lastUpdateMillis2 == 0 )
    {
      device.generalData.setJustCreated( true );
    }
    else
    {
      device.generalData.setJustCreated( false );
    }

    // Import ID from platform.
    if( jsonObject != null && !jsonObject.optString( "id", "" ).isEmpty() )
    {
      // The server id is copied to both copies only when the raw reply carries a non-empty "id",
      // so a partial reply cannot blank it.
      device.manufacturerData.setIdIJC( platform.manufacturerData.getIdIJC() );
      edited.manufacturerData.setIdIJC( platform.manufacturerData.getIdIJC() );
    }

    // optString returns the text form of any value, so an array under "inputs" passes this check.
    // Input ids are then copied pairwise, up to the shorter of the two arrays, to the device and
    // to the edited copy.
    if( jsonObject != null && !jsonObject.optString( "inputs", "" ).isEmpty() )
    {
      if( device.inputsData != null && platform.inputsData != null )
      {
        for( int i = 0; i < device.inputsData.mInputs.length && i < platform.inputsData.mInputs.length; i++ )
        {
          device.inputsData.mInputs[i].setId( platform.inputsData.mInputs[i].getId() );
        }
      }
      if( edited.inputsData != null && platform.inputsData != null )
      {
        for( int i = 0; i < edited.inputsData.mInputs.length && i < platform.inputsData.mInputs.length; i++ )
        {
          edited.inputsData.mInputs[i].setId( platform.inputsData.mInputs[i].getId() );
        }
      }
    }

    boolean isDirty = false;

    // A platform location overwrites the device's. When only the device has a location, it is
    // uploaded with updateIJCLocation instead.
    if( platform.generalData.isLocationSet() )
    {
      device.generalData.setLocationLabel( platform.generalData.getLocationLabel() );
      device.generalData.setLatitude( platform.generalData.getLatitude() );
      device.generalData.setLongitude( platform.generalData.getLongitude() );
    }
    else if( device.generalData.isLocationSet() )
    {
      updateIJCLocation( device );
    }

      // These telemetry values are always taken from the platform copy, with no timestamp
      // comparison.
      device.generalData.setAutomaticWaterBudget( platform.generalData.isUsingAutomaticWaterBudget() );
      device.generalData.setBatteryVoltage( platform.generalData.getBatteryVoltage() );
      device.generalData.setPowerState( platform.generalData.getPowerState() );

    // The last radio communication only moves forward. Example: platform 10:00 and device 09:30
    // give the device 10:00; platform 09:00 leaves the device at 09:30.
    if( WFBLUtils.getDateMillis(platform.communicationData.getLastRadioCommunication() ) > WFBLUtils.getDateMillis(device.communicationData.getLastRadioCommunication() ) )
    {
      device.communicationData.setLastRadioCommunication( platform.communicationData.getLastRadioCommunication() );
    }


    // seenAt and cellular signal quality are overwritten without any date check.
    device.generalData.setSeenAt( platform.generalData.getSeenAt() );

    device.communicationData.setCellularSignalQuality( platform.communicationData.getCellularSignalQuality() );

    // Status.
    if( jsonObject != null && !jsonObject.optString( "status", "" ).isEmpty() )
    {
      // Status goes to the device's first non-null status block, checked in irrigation,
      // agricultural, master valve order. It is read from the platform's block of the same kind.
      if( device.irrigationStatusData != null )
      {
        platform.irrigationStatusData.copyFieldsTo( device.irrigationStatusData );
      }
      else if( device.agriculturalStatusData != null )
      {
        platform.agriculturalStatusData.copyFieldsTo( device.agriculturalStatusData );
      }
      else if( device.masterValveStatusData != null )
      {
        platform.masterValveStatusData.copyFieldsTo( device.masterValveStatusData );
      }
    }

    device.communicationData.setIsWaitingForSynchronisation( platform.communicationData.isWaitingForSynchronisation() );

    // The software version changes only when the reply lists one.
    if( !jsonObject.optString( "softwareVersion", "" ).isEmpty() )
    {
      device.manufacturerData.setVSoft( platform.manufacturerData.getVSoftString() );
    }

    // Power source type is taken only for products where it is configurable.
    if( device.isPowerSourceTypeConfigurable() )
    {
      device.generalData.setPowerSourceType( platform.generalData.getPowerSourceType() );
    }

    // setRemoteConfiguration takes its values from the platform copy.
    device.setRemoteConfiguration ( platform );

    // The edited copy receives the same telemetry, status and flags. For location, it only adopts
    // the platform's value and never triggers an upload.
    if( _lastWebUpdateMillis2 == 0 && _lastUpdateMillis2 == 0 )
    {
      edited.generalData.setJustCreated( true );
    }
    else
    {
      edited.generalData.setJustCreated( false );
    }

    if( platform.generalData.isLocationSet() )
    {
      edited.generalData.setLocationLabel( platform.generalData.getLocationLabel() );
      edited.generalData.setLatitude( platform.generalData.getLatitude() );
      edited.generalData.setLongitude( platform.generalData.getLongitude() );
    }

    edited.generalData.setAutomaticWaterBudget( platform.generalData.isUsingAutomaticWaterBudget() );
    edited.generalData.setBatteryVoltage( platform.generalData.getBatteryVoltage() );
    edited.generalData.setPowerState( platform.generalData.getPowerState() );

    if( WFBLUtils.getDateMillis(platform.communicationData.getLastRadioCommunication() ) > WFBLUtils.getDateMillis(edited.communicationData.getLastRadioCommunication() ) )
    {
      edited.communicationData.setLastRadioCommunication( platform.communicationData.getLastRadioCommunication() );
    }


    edited.generalData.setSeenAt( platform.generalData.getSeenAt() );

    edited.communicationData.setCellularSignalQuality( platform.communicationData.getCellularSignalQuality() );

    // Status.
    if( jsonObject != null && !jsonObject.optString( "status", "" ).isEmpty() )
    {
      if( edited.irrigationStatusData != null )
      {
        platform.irrigationStatusData.copyFieldsTo( edited.irrigationStatusData );
      }
      else if( edited.agriculturalStatusData != null )
      {
        platform.agriculturalStatusData.copyFieldsTo( edited.agriculturalStatusData );
      }
      else if( edited.masterValveStatusData != null )
      {
        platform.masterValveStatusData.copyFieldsTo( edited.masterValveStatusData );
      }
    }

    edited.communicationData.setIsWaitingForSynchronisation( platform.communicationData.isWaitingForSynchronisation() );

    if( !jsonObject.optString( "softwareVersion", "" ).isEmpty() )
    {
      edited.manufacturerData.setVSoft( platform.manufacturerData.getVSoftString() );
    }

    if( edited.isPowerSourceTypeConfigurable() )
    {
      edited.generalData.setPowerSourceType( platform.generalData.getPowerSourceType() );
    }

    edited.setRemoteConfiguration ( platform );

    // Save here in case no edit was done during the synchronization.
    DataManager.getInstance().saveProduct(device );

    // The platform was updated later than the edited copy. The platform's name, differing outputs,
    // programming type, station names and differing input configuration are copied into the edited
    // copy, which then takes the platform's updatedAt and is saved as current. Example: edited
    // updated at 10:00 and platform at 10:05 choose this branch.
    if ( _lastWebUpdateMillis2 > _lastWebUpdateMillis1 )
    {
      if ( !edited.generalData.getName().equals ( platform.generalData.getName() ) )
      {
        edited.generalData.setName ( platform.generalData.getName() );
        isDirty = true;
      }

      for ( int i = 0; i < edited.outputs.size() && i < platform.outputs.size(); i++ )
      {
        if ( edited.outputs.get ( i ).isDifferent ( platform.outputs.get ( i ) ) )
        {
          platform.outputs.get ( i ).copyFieldsTo ( edited.outputs.get ( i ) );
          isDirty = true;
        }
      }

      if ( edited.irrigationData != null )
      {
        // The programming type is copied without marking the copy dirty.
        edited.irrigationData.mProgrammationType = platform.irrigationData.mProgrammationType;
        if ( edited.areStationsNameDifferent ( platform ) )
        {
          for ( int i = 0; i < edited.outputs.size() && i < platform.outputs.size(); i++ )
          {
            edited.outputs.get ( i ).setName ( platform.outputs.get ( i ).getName () );
          }
          isDirty = true;
        }
      }
      if ( edited.inputsData != null )
      {
        if ( edited.inputsData.isConfigurationDifferent( platform.inputsData, platform ) )
        {
          platform.inputsData.copyConfigurationTo ( edited.inputsData );
          isDirty = true;
        }
      }

      edited.generalData.setUpdatedAt ( platform.generalData.getUpdatedAt () );

      DataManager.getInstance().saveCurrent ( edited );
    }
    else if ( _lastWebUpdateMillis1 > _lastWebUpdateMillis2 )
    {
      // The edited copy is newer. Any difference in name, outputs, station names, programming type
      // or input configuration counts as a local edit to upload.
      boolean hasBeenEditedLocal = !edited.generalData.getName().equals ( platform.generalData.getName() );

      for ( int i = 0; i < edited.outputs.size() && i < platform.outputs.size(); i++ )
      {
        if ( edited.outputs.get ( i ).isDifferent ( platform.outputs.get ( i ) ) )
        {
          hasBeenEditedLocal = true;
        }
      }

      if ( edited.irrigationData != null )
      {
        if ( edited.areStationsNameDifferent ( platform ) )
        {
          for ( int i = 0; i < edited.outputs.size() && i < platform.outputs.size(); i++ )
          {
            hasBeenEditedLocal = true;
          }
        }
        if ( edited.irrigationData.mProgrammationType != platform.irrigationData.mProgrammationType )
          hasBeenEditedLocal = true;
      }
      if ( edited.inputsData != null )
      {
        if ( edited.inputsData.isConfigurationDifferent( platform.inputsData, platform ) )
          hasBeenEditedLocal = true;
      }

      // Read before the upload is queued, so the callback uses the sent state as it was at this
      // point.
      boolean localSent = edited.generalData.hasBeenSent();

      // doNotSendToIJC blocks both the upload and the report, so the local edit waits for a later
      // sync.
      if (doNotSendToIJC == false)
      {
        if ( hasBeenEditedLocal )
        {
          // After the edited copy has been uploaded, the send is reported for the device only if
          // the edited copy had already been sent.
          updateIJCModule ( edited, new Runnable()
          {
            @Override
            public void run()
            {
              if ( localSent )
              {
                IJCReportModuleDatasSent ( device );
              }
            }
          }, null );
        }
        else if ( localSent == true && _lastUpdateMillis1 > _lastUpdateMillis2 )
        {
          // With no local differences, only a local send later than the platform's is reported.
          IJCReportModuleDatasSent ( device );
        }
      }

    }

    // Edited -> local device.
    if ( useApp && _lastUpdateMillis2 > _lastUpdateMillis1)
    {
      // This runs when the platform has sent at or after its update, and that send is newer than
      // the edited copy's. Example: platform sent at 12:00 and updated at 11:00, edited copy sent
      // at 09:00. The edited copy's name, outputs, station names and input configuration are then
      // copied into the device.
      if ( !device.generalData.getName().equals ( edited.generalData.getName() ) )
      {
        device.generalData.setName ( edited.generalData.getName() );
        isDirty = true;
      }
      for ( int i = 0; i < device.outputs.size() && i < edited.outputs.size(); i++ )
      {
        if ( device.outputs.get ( i ).isDifferent(edited.outputs.get(i)) )
        {
          edited.outputs.get ( i ).copyFieldsTo ( device.outputs.get ( i ) );
          isDirty = true;
        }
      }
      if ( device.irrigationData != null )
      {
        if ( device.areStationsNameDifferent ( edited ) )
        {
          for ( int i = 0; i < device.outputs.size() && i < edited.outputs.size(); i++ )
          {
            device.outputs.get ( i ).setName ( edited.outputs.get ( i ).getName () );
          }
          isDirty = true;
        }
      }
      if ( device.inputsData != null )
      {
        if ( device.inputsData.isConfigurationDifferent( edited.inputsData, edited ) )
        {
          edited.inputsData.copyConfigurationTo ( device.inputsData );
          isDirty = true;
        }
      }

      // The stamps move along: the edited copy takes the platform's sentAt, then the device takes
      // the edited copy's sentAt and updatedAt before being saved.
      edited.generalData.setSentAt ( platform.generalData.getSentAt() );
      device.generalData.setSentAt ( edited.generalData.getSentAt() );
      device.generalData.setUpdatedAt ( edited.generalData.getUpdatedAt() );

      DataManager.getInstance().saveProduct(device );
    }

    if( edited.dataHasBeenSent() )
    {
      // Once the edited copy counts as sent, the device's current copy is discarded.
      DataManager.getInstance().dropCurrent ( device );
    }

    if ( isDirty )
    {
      // isDirty is set when either copy took a changed value. App's flag is then set, and an
      // "updateModule" GCMEvent with the server id is posted.
      App.getInstance().pushHasBeenReceived = true;
      EventBus.getDefault().post ( new GCMEvent ( "updateModule", edited.manufacturerData.getIdIJC() ) );
    }
  }

  /**
   * Retrieve backups of device from IJC.
   * @param successRunnable Runnable to call on success.
   * @param errorRunnable Runnable to call on error.
   */
  public static void getModuleBackups ( final Product device, final Runnable successRunnable, final Runnable errorRunnable )
  {
    // Loads the module's backup list and stores the whole reply, unchanged, through
    // saveProductBackups for the device. The body names the module by server id.
    WebRequest request = WebConstants.createWebRequest ( 24, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        if ( response.opt ( "err" ) != null )
        {
          if ( errorRunnable != null )
            errorRunnable.run();
          return;
        }

        DataManager.getInstance().saveProductBackups ( device, response );

        if ( successRunnable != null )
          successRunnable.run();
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
        if ( errorRunnable != null )
          errorRunnable.run();
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );

    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    try
    {
      json.put ( "module", device.manufacturerData.getIdIJC() );
    }
    catch ( JSONException e )
    {
    }
    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }

  /**
   * Remove a module backup.
   * @param moduleBackup module backup to remove.
   * @param successRunnable Runnable to call on success.
   * @param errorRunnable Runnable to call on error.
   */
  public static void removeModuleBackup ( final Product device, final JSONObject moduleBackup, final Runnable successRunnable, final Runnable errorRunnable )
  {
    // Deletes one backup on the server. On success it removes every entry with the same id from
    // the locally stored backup list instead of refetching the list. The body sends only the
    // backup's id.
    WebRequest request = WebConstants.createWebRequest ( 26, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        if ( response.opt ( "err" ) != null )
        {
          if ( errorRunnable != null )
            errorRunnable.run();
          return;
        }

        // The local list is rebuilt from the stored "values" array, skipping entries that are not
        // objects.
        JSONObject backups = DataManager.getInstance().loadProductBackups ( device );
        ArrayList<JSONObject> array = new ArrayList<>();

        JSONArray values = backups.optJSONArray ( "values" );
        if ( values != null )
        {
          for ( int i = 0; i < values.length(); i++ )
          {
            JSONObject json = values.optJSONObject ( i );
            if ( json != null )
            {
              array.add ( json );
            }
          }
        }
        try
        {

          // Iterating backwards keeps the remaining indexes valid after a removal. Every entry
          // with a matching id is removed, not only the first.
          for ( int i = array.size() - 1; i >= 0; i-- )
          {
            if ( moduleBackup.optString ( "id" ).equals ( array.get ( i ).optString ( "id" ) ) )
            {
              array.remove ( i );
            }
          }

          backups.put ( "values", array );

          DataManager.getInstance().saveProductBackups ( device, backups );
        }
        catch ( JSONException e )
        {
          e.printStackTrace();
        }

        if ( successRunnable != null )
          successRunnable.run();
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
        if ( errorRunnable != null )
          errorRunnable.run();
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );
    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    try
    {
      json.put ( "moduleBackup", moduleBackup.optString ( "id" ) );
    }
    catch ( JSONException e )
    {
    }

    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }

  /**
   * Get the whole current inventory from IJC.
   */

  public static void getAsynchronousModuleInventory ( final Product device, final JSONObject toSend, final Runnable successRunnable, final Runnable errorRunnable )
  {
    // Fetches the module's inventory of child devices. Each entry of "children" is matched to a
    // local device, or created from its serial's type, and given a subset of fields. The children
    // are collected into relayInventory and the device list, top-level telemetry updates the
    // parent, and the parent is saved and announced with a ProductEvent. The body is the caller's
    // toSend with "id" added.
    WebRequest request = WebConstants.createWebRequest ( 40, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        if ( response.opt ( "err" ) != null )
        {
          if ( errorRunnable != null )
            errorRunnable.run();
          return;
        }

        // The inventory is reset before it is repopulated, so a parse error partway through leaves
        // only the children read so far.
        device.relayInventory.doReset();




        try
        {
          for ( int i = 0; i < response.getJSONArray ( "children" ).length(); i++ )
          {
            JSONObject object = (JSONObject) response.getJSONArray ( "children" ).get ( i );
            Product fakeDevice = DataManager.getInstance().convertIJCModuleToProduct ( object );
            if ( fakeDevice != null )
            {
              // A child already known locally is updated in place; otherwise a new product is
              // created for it.
              Product childDevice = DataManager.getInstance().getDevice( fakeDevice );
              if ( childDevice == null )
              {
                try
                {
                  // The product type is the serial's first two characters read as hexadecimal.
                  // Example: a serial starting with "0C" gives type 12. A serial that is too
                  // short, a non-hexadecimal prefix, or any exception while creating the product
                  // leaves this child out.
                  int typeID = Integer.parseInt ( fakeDevice.manufacturerData.getSN().substring ( 0, 2 ), 16 );
                  childDevice = DataManager.getInstance().createProductWithManufacturerType ( typeID );
                  childDevice.manufacturerData.setSN ( fakeDevice.manufacturerData.getSN() );
                }
                catch (Exception e )
                {
                  // don't create a device with unsupported type or with incorrect structure
                }
              }

              if ( childDevice != null )
              {

                // Only the name, radio time, battery voltage, status, alerts, input measures and
                // the temporary fields below are copied. The child's programs and configuration
                // stay as they were.
                childDevice.generalData.setName(  fakeDevice.generalData.getName() );


                childDevice.communicationData.setLastRadioCommunication ( fakeDevice.communicationData.getLastRadioCommunication() );
                childDevice.generalData.setBatteryVoltage ( fakeDevice.generalData.getBatteryVoltage() );
                // Status.


                if ( !object.optString ( "status", "" ).isEmpty() )
                {
                  if ( fakeDevice.irrigationStatusData != null )
                  {
                    fakeDevice.irrigationStatusData.copyFieldsTo( childDevice.irrigationStatusData );
                  }
                  else if ( fakeDevice.agriculturalStatusData != null )
                  {
                    fakeDevice.agriculturalStatusData.copyFieldsTo( childDevice.agriculturalStatusData );
                  }
                  else if ( fakeDevice.masterValveStatusData != null )
                  {
                    fakeDevice.masterValveStatusData.copyFieldsTo( childDevice.masterValveStatusData );
                  }
                }

                JSONArray alerts = object.optJSONArray ( "alerts" );
                if ( alerts != null )
                {
                  // parseDeviceAlerts first clears the child's input alerts and station anomalies,
                  // so alerts missing from this reply disappear.
                  parseDeviceAlerts( childDevice, alerts );
                }

                if ( childDevice.inputsData != null )
                {
                  // Bounded by the child's input count; the measures are read from the converted
                  // copy at the same indexes.
                  for ( int in = 0; in < childDevice.manufacturerData.getNbIn(); in++ )
                  {
                    childDevice.inputsData.mInputs[in].setLastComputedMeasure ( fakeDevice.inputsData.mInputs[in].getLastComputedMeasure() );
                  }
                }

                // copy temp objects
                childDevice.disabled = fakeDevice.disabled;
                childDevice.disabledDetails = fakeDevice.disabledDetails;
                childDevice.currentFlowRate = fakeDevice.currentFlowRate;
                childDevice.dailyConsumptionForToday = fakeDevice.dailyConsumptionForToday;
                childDevice.dailyWaterConsumption = fakeDevice.dailyWaterConsumption;



                device.relayInventory.add( childDevice );
                DataManager.getInstance().addProductToDevicesList( childDevice );
              }

            }


          }
        }
        catch ( JSONException e )
        {
          e.printStackTrace();
        }

        // -1 marks an absent value. Battery voltage, power state and cellular quality are updated
        // only when present as numbers, and seenAt only when non-empty.
        if ( response.optInt ( "batteryVoltage", -1 ) != -1 )
        {
          device.generalData.setBatteryVoltage( response.optInt ( "batteryVoltage" ) );
        }

        if ( response.optInt ( "powerState", -1 ) != -1 )
        {
          device.generalData.setPowerState ( response.optInt ( "powerState", 0 ) );
        }

        if ( !response.optString ( "seenAt" ).isEmpty () )
        {
          device.generalData.setSeenAt ( response.optString ( "seenAt" ) );
        }

        if ( response.optInt ( "cellularSignalQuality", -1 ) != -1 )
        {
          device.communicationData.setCellularSignalQuality ( response.optInt ( "cellularSignalQuality", 0 ) );
        }

        DataManager.getInstance().saveProduct(device );

        // The event is posted on EventBus after the parent has been saved.
        EventBus.getDefault().post ( new ProductEvent ( device, 4, null ) );

        if ( successRunnable != null )
          successRunnable.run();
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
        if ( errorRunnable != null )
          errorRunnable.run();
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );

    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    // Assigning toSend means "id" is added to the caller's own object, not to a copy.
    if ( toSend != null )
      json = toSend;
    try
    {
      json.put ( "id", device.manufacturerData.getIdIJC () );

    }
    catch ( JSONException e )
    {
    }

    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }

  /**
   * Remove the current FCM token from the server.
   * On success, the stored registration id is cleared.
   */
  public static void removeFCMToken ()
  {
    WebRequest request = WebConstants.createWebRequest ( 16, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        // Any reply delivered to this listener clears the stored id, with no "err" check.
        // Transport errors leave the id in place.
        Networking.storeRegistrationId ( "" );
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );
    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    try
    {
      // The token sent is the one App holds at the moment the request is built. The topic is a
      // fixed string.
      json.put ( "token", App.getInstance().getFcmToken() );
      json.put ( "topic", "com.toro.tempusdc" );
    }
    catch ( JSONException e )
    {
      e.printStackTrace();
    }
    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }

  /**
   * Registers a push token for the logged-in user. The token is stored locally only after a reply
   * reaches the success listener; errors are ignored.
   */
  public static void registerFCMToken ( final String token )
  {
    WebRequest request = WebConstants.createWebRequest ( 15, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        Networking.storeRegistrationId ( token );
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );
    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    try
    {
      json.put ( "token", token );
      json.put ( "topic", "com.toro.tempusdc" );
    }
    catch ( JSONException e )
    {
      e.printStackTrace();
    }
    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }

  /**
   * Store the current FCM registration id.
   * @param registrationId FCM registration id.
   */
  public static void storeRegistrationId ( String registrationId )
  {
    App.getInstance().setFcmToken( registrationId );
  }

  /**
   * Get the current FCM registration id.
   * @return FCM registration id.
   */
  public static String getInternalRegistrationId ()
  {
    return App.getInstance().getFcmToken();
  }

  /**
   * Send a SMS to a device.
   * @param device device to send the SMS to.
   * @param sms sms to send (number).
   * @param successRunnable runnable to execute on success.
   * @param errorRunnable runnable to execute on error.
   */
  public static void sendSMS ( final BaseActivity activity, Product device, int sms, final Runnable successRunnable, final Runnable errorRunnable )
  {
    // Asks the server to send an SMS, identified by the number code sms, to the device. A
    // "quota-exceeded" code shows a popup on activity and runs neither callback. Other codes and
    // transport errors run errorRunnable.
    WebRequest request = WebConstants.createWebRequest ( 41, new Response.Listener<JSONObject>()
    {
      @Override
      public void onResponse ( JSONObject response )
      {
        if ( response.opt ( "err" ) != null )
        {
          JSONObject error = response.optJSONObject ( "err" );
          String status = error != null ? error.optString ( "code", "" ) : "";

          if ( status.equals ( "quota-exceeded" ) )
          {
            activity.showQuotaExceededPopup();
          }
          else
          {
            if ( errorRunnable != null )
              errorRunnable.run();
          }
          return;
        }

        if ( successRunnable != null )
          successRunnable.run();
      }
    }, new Response.ErrorListener()
    {
      @Override
      public void onErrorResponse ( VolleyError error )
      {
        if ( errorRunnable != null )
          errorRunnable.run();
      }
    } );

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put ( "Authorization", App.getInstance().getUserToken() );
    request.addHeaders ( headers );

    JSONObject json = new JSONObject();
    try
    {
      json.put ( "id", device.manufacturerData.getIdIJC () );
      json.put ( "sms", sms );
    }
    catch ( JSONException e )
    {
    }
    request.addParams ( json );

    App.getInstance().addToRequestQueue ( request );
  }
  
	/**
	 * Loads the sensor configuration presets and stores the whole reply through DataManager. The
	 * token rules are those of getBlacklist: user token first, app token as fallback, and
	 * getAppToken first when neither exists.
	 */
	public static void updateSensorsConfigurationPresets(final Runnable successRunnable,
														 final Runnable errorRunnable)
	{
		final Runnable updateSensorsRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				WebRequest req = WebConstants.createWebRequest(42, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if(response.opt("err") != null)
						{
							if(errorRunnable != null)
							{
								errorRunnable.run();
							}

							return;
						}

						DataManager.getInstance().saveSensorsConfigurationPresets(response);

						if(successRunnable != null)
						{
							successRunnable.run();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError e)
					{
						if(errorRunnable != null)
						{
							errorRunnable.run();
						}
					}
				});

				HashMap<String, String> headers = new HashMap<String, String>();
				// Same token choice as in getBlacklist, written with the condition inverted.
				headers.put("Authorization", App.getInstance().getUserToken().isEmpty() ? App.getInstance().getAppToken() : App.getInstance().getUserToken());
				req.addHeaders(headers);

				App.getInstance().addToRequestQueue(req);
			}
		};

		if(App.getInstance().getUserToken().isEmpty() && App.getInstance().getAppToken().isEmpty())
		{
			getAppToken(new Runnable()
			{
				@Override
				public void run()
				{
					updateSensorsRunnable.run();
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}
				}
			});
		}
		else
		{
			updateSensorsRunnable.run();
		}
	}

	/**
	 * Looks up the installation guide URL for a product type and stores it in a field of the
	 * calling activity, for three activity types. For any other activity the reply is ignored, but
	 * successRunnable still runs. The token rules match getBlacklist.
	 */
	public static void getInstallationGuideURL(final BaseActivity activity,
											   final String platformDocumentationType,
											   final Runnable successRunnable,
											   final Runnable errorRunnable)
	{
		final Runnable getInstallationGuideRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				WebRequest req = WebConstants.createWebRequest(37, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if(response.opt("err") != null)
						{
							if(errorRunnable != null)
							{
								errorRunnable.run();
							}

							return;
						}

						if(activity instanceof HelpWFActivity)
						{
							try
							{
								((HelpWFActivity) activity).installationGuideURL = response.getString("url");
								// JSONObject.getString returns a JSON null as the text "null", so
								// that text is turned back into a Java null here.
								if(((HelpWFActivity) activity).installationGuideURL.equals("null"))
								{
									((HelpWFActivity) activity).installationGuideURL = null;
								}
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}
						else if(activity instanceof HelpBlActivity)
						{
							try
							{
								((HelpBlActivity) activity).installationGuideURL = response.getString("url");
								if(((HelpBlActivity) activity).installationGuideURL.equals("null"))
								{
									((HelpBlActivity) activity).installationGuideURL = null;
								}
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}
						else if(activity instanceof InfoNGActivity)
						{
							try
							{
								((InfoNGActivity) activity).installationGuideURL = response.getString("url");
								if(((InfoNGActivity) activity).installationGuideURL.equals("null"))
								{
									((InfoNGActivity) activity).installationGuideURL = null;
								}
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
						}

						if(successRunnable != null)
						{
							successRunnable.run();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError e)
					{
						if(errorRunnable != null)
						{
							errorRunnable.run();
						}
					}
				});

				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", App.getInstance().getUserToken().isEmpty() ? App.getInstance().getAppToken() : App.getInstance().getUserToken());
				req.addHeaders(headers);

				JSONObject params = new JSONObject();
				try
				{
					params.put("documentType", "installation-guide");
					// The body asks for the "installation-guide" document for the given product
					// type.
					params.put("product-type", platformDocumentationType);
				}
				catch(JSONException e)
				{}
				req.addParams(params);

				App.getInstance().addToRequestQueue(req);
			}
		};

		if(App.getInstance().getUserToken().isEmpty() && App.getInstance().getAppToken().isEmpty())
		{
			getAppToken(new Runnable()
			{
				@Override
				public void run()
				{
					getInstallationGuideRunnable.run();
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}
				}
			});
		}
		else
		{
			getInstallationGuideRunnable.run();
		}
	}


	/**
	 * Turns the automatic water budget on or off on the server. The local flag is then set from
	 * the reply's "automaticWaterBudget", defaulting to false when absent, rather than from the
	 * requested value, and the device is saved.
	 */
	public static void updateModuleAutomaticWaterBudget(final Product device,
														final boolean automaticWaterBudgetActive,
														final Runnable successRunnable,
														final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(22, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				device.generalData.setAutomaticWaterBudget(response.optBoolean("automaticWaterBudget", false));

				DataManager.getInstance().saveProduct(device);

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		JSONObject params = new JSONObject();
		try
		{
			JSONObject moduleParams = new JSONObject();
			moduleParams.put("id", device.manufacturerData.getIdIJC());
			moduleParams.put("automaticWaterBudget", automaticWaterBudgetActive);

			params.put("module", moduleParams);
		}
		catch(JSONException e)
		{}
		req.addParams(params);


		App.getInstance().addToRequestQueue(req);
	}

	/**
	 * Queues a manual command for the device on the server. "wakeUp" is true when the type read
	 * from the parent serial can receive SMS, as Product.typeCanReceiveSMS decides. On success the
	 * device is marked as waiting for synchronisation, in memory only.
	 */
	public static void setManualCommandToSend(final Product device,
											  final JSONObject command,
											  final Runnable successRunnable,
											  final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(38, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				device.communicationData.setIsWaitingForSynchronisation(true);

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		JSONObject params = new JSONObject();
		try
		{
			params.put("id", device.manufacturerData.getIdIJC());
			params.put("command", command);
			params.put("wakeUp", Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(device.generalData.getParentSN())));
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		App.getInstance().addToRequestQueue(req);
	}

	/**
	 * Same as setManualCommandToSend, for a status command, with a different request kind.
	 */
	public static void setStatusCommandToSend(final Product device,
											  final JSONObject command,
											  final Runnable successRunnable,
											  final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(39, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				device.communicationData.setIsWaitingForSynchronisation(true);

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		JSONObject params = new JSONObject();
		try
		{
			params.put("id", device.manufacturerData.getIdIJC());
			params.put("command", command);
			params.put("wakeUp", Product.typeCanReceiveSMS(WFBLUtils.getTypeFromSerialNumber(device.generalData.getParentSN())));
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		App.getInstance().addToRequestQueue(req);
	}

	/**
	 * Uploads one input's function and thresholds. The id comes from the device's stored input at
	 * inputIndex; the other values come from the input argument. On success the reply's "input" is
	 * decoded and copied into both the device and its cache copy at that index, and the device is
	 * saved. A reply without "input" still reports success.
	 */
	public static void updateIJCInput(final Product device,
									  final Input input,
									  final int inputIndex,
									  final Runnable successRunnable,
									  final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(35, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				JSONObject jsonObjectInput = response.optJSONObject("input");
				if(jsonObjectInput != null)
				{
					// This local Input shadows the parameter; from here on, input is the server's
					// version.
					Input input = new Input();
					input.jsonIJCDecode(jsonObjectInput);

					// Update product and product cache
					input.copyFieldsTo(device.inputsData.mInputs[inputIndex]);
					// The cache copy is changed here but not saved.
					input.copyFieldsTo(DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex]);

					DataManager.getInstance().saveProduct(device);
				}

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		JSONObject params = new JSONObject();
		JSONObject inputParams = new JSONObject();
		try
		{
			inputParams.put("id", device.inputsData.mInputs[inputIndex].getId());
			inputParams.put("expression", input.getFunction());
			// The inverse expression is the function with every "/" replaced by "*". Example:
			// "x/10" becomes "x*10". Other operators are left unchanged.
			inputParams.put("expressionInverse", input.getFunction().replace("/", "*"));
			// Integer.MAX_VALUE marks a threshold that is not set
			inputParams.put("lowThreshold", input.getLowThreshold() != 2.147483647E09 ? Double.valueOf(input.getLowThreshold()) : JSONObject.NULL);
			inputParams.put("highThreshold", input.getHighThreshold() != 2.147483647E09 ? Double.valueOf(input.getHighThreshold()) : JSONObject.NULL);

			params.put("input", inputParams);
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		App.getInstance().addToRequestQueue(req);
	}

	/**
	 * Asks the server to reset one input's data, naming it by the stored input id at index
	 * inputId. Nothing local changes.
	 */
	public static void resetSensorData(final Product product,
									   final int inputId,
									   final Runnable successRunnable,
									   final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(34, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		JSONObject params = new JSONObject();
		try
		{
			params.put("id", product.inputsData.mInputs[inputId].getId());
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		App.getInstance().addToRequestQueue(req);
	}

	/**
	 * Requests a password-reset email using the app token, fetching one first when none is stored.
	 * Every reply that reaches the success listener runs successRunnable, "err" bodies included.
	 */
	public static void requestNewPassword(final String email,
										  final Runnable successRunnable,
										  final Runnable errorRunnable)
	{
		final Runnable sendPasswordForgottenRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				WebRequest req = WebConstants.createWebRequest(23, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if(successRunnable != null)
						{
							successRunnable.run();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError e)
					{
						if(errorRunnable != null)
						{
							errorRunnable.run();
						}
					}
				});

				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", App.getInstance().getAppToken());
				req.addHeaders(headers);

				JSONObject params = new JSONObject();
				try
				{
					params.put("email", email);
				}
				catch(JSONException e)
				{}
				req.addParams(params);

				App.getInstance().addToRequestQueue(req);
			}
		};

		if(!App.getInstance().getAppToken().isEmpty())
		{
			sendPasswordForgottenRunnable.run();
		}
		else
		{
			getAppToken(new Runnable()
			{
				@Override
				public void run()
				{
					sendPasswordForgottenRunnable.run();
				}
			}, new Runnable()
			{
				@Override
				public void run()
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}
				}
			});
		}
	}

	/**
	 * Fetches the module with its users before deleting it from the fragment. With more than one
	 * user, the fragment shows a popup whose confirmation removes the product; otherwise the
	 * removal is posted to the main looper. successRunnable runs right after the popup is shown or
	 * the removal is posted, before the removal itself.
	 */
	public static void getModuleWithHisUsers(final ProductFragment fragment,
											 final Product product,
											 final Runnable successRunnable,
											 final Runnable errorRunnable)
	{
		if(App.getInstance().getUserToken().isEmpty())
		{
			if(errorRunnable != null)
			{
				errorRunnable.run();
			}

			return;
		}

		WebRequest req = WebConstants.createWebRequest(28, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}


				// Get list of users
				JSONArray users = response.optJSONArray("users");

				// If there are multiple users for this module
				if(users != null && users.length() > 1)
				{
					fragment.showMultipleUsersModuleDeletionPopup(product, new Runnable()
					{
						@Override
						public void run()
						{
							fragment.removeProduct(product);
						}
					});
				}
				else
				{
					// A missing "users" array counts as a single user, so the product is removed
					// without asking.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							fragment.removeProduct(product);
						}
					});
				}

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		JSONObject params = new JSONObject();
		try
		{
			params.put("module", product.manufacturerData.getIdIJC());
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		App.getInstance().addToRequestQueue(req);
	}

	public static void getModuleAlerts(final Product device,
									   final boolean acknowledged,
									   final Runnable successRunnable,
									   final Runnable errorRunnable)
	{
		// Loads one module's alerts with a GET (0 is Volley's Request.Method.GET), sending the
		// "acknowledged" filter in the body. The reply's "values" array replaces the device's
		// alert flags through parseDeviceAlerts. The device is not saved here.
		WebRequest req = WebConstants.createWebRequest(0, WebConstants.getBaseUrl(App.getInstance()) + "/api/modules/" + device.manufacturerData.getIdIJC() + "/alerts",
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if(response.opt("err") != null)
						{
							if(errorRunnable != null)
							{
								errorRunnable.run();
							}

							return;
						}

						JSONArray modulesActiveValues = response.optJSONArray("values");
						if(modulesActiveValues != null)
						{
							parseDeviceAlerts(device, modulesActiveValues);
						}

						if(successRunnable != null)
						{
							successRunnable.run();
						}
					}
				}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		JSONObject params = new JSONObject();
		try
		{
			params.put("acknowledged", acknowledged);
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		App.getInstance().addToRequestQueue(req);
	}

	/**
	 * Rebuilds alert state from a server list. All input alerts are acknowledged and all station
	 * anomalies reset first, so the list replaces the previous state completely. An alert with an
	 * output below the output count and an input below the input count sets one threshold flag on
	 * that input-output pair. An alert with an output but no input marks that station as
	 * anomalous. An alert without an output is ignored.
	 */
	private static void parseDeviceAlerts(Product device,
										  JSONArray alertsArray)
	{
		// Reset alerts
		if(device.inputsData != null)
		{
			for(int iInput = 0; iInput < device.inputsData.mInputs.length; iInput++)
			{
				device.inputsData.mInputs[iInput].ackAlerts();
			}//end for(iInput)
		}//end if

		if(device.irrigationStatusData != null)
		{
			device.irrigationStatusData.ResetStationAnomaly();
		}

		// Parse/Update Alerts
		for(int iAlert = 0; iAlert < alertsArray.length(); iAlert++)
		{
			JSONObject jsonObjectAlert = alertsArray.optJSONObject(iAlert);
			if(jsonObjectAlert != null)
			{
				int alertInput = jsonObjectAlert.optInt("input", -1);
				int alertOutput = jsonObjectAlert.optInt("output", -1);
				int alertType = jsonObjectAlert.optInt("type", -1);

				// Example with four outputs: {"output":3} marks station 3 as anomalous,
				// {"output":4} is ignored, and {"input":0,"output":1} with a threshold type sets
				// that flag for input 0 on output 1.
				if(alertOutput != -1 && alertOutput < device.manufacturerData.getNbOut())
				{
					if(alertInput != -1)
					{
						// Update the corresponding alert
						if(device.inputsData != null && alertInput < device.manufacturerData.getNbIn() && alertType != -1)
						{
							// Type values that match none of the four cases fall to default and
							// change nothing.
							switch(InputOutputSettings.AlertType.fromIntValue(alertType))
							{
								case lowThresholdOn:
								{
									device.inputsData.mInputs[alertInput].getInputOutputsSettings(alertOutput).lowThresholdOnAlert = true;
								}
								break;
								case highThresholdOn:
								{
									device.inputsData.mInputs[alertInput].getInputOutputsSettings(alertOutput).highThresholdOnAlert = true;
								}
								break;
								case lowThresholdOff:
								{
									device.inputsData.mInputs[alertInput].getInputOutputsSettings(alertOutput).lowThresholdOffAlert = true;
								}
								break;
								case highThresholdOff:
								{
									device.inputsData.mInputs[alertInput].getInputOutputsSettings(alertOutput).highThresholdOffAlert = true;
								}
								break;
								default:
									break;
							}
						}
					}//end if(alertInput != -1)
					else
					{
						// Station Anomaly

						if(device.irrigationStatusData != null)
						{
							device.irrigationStatusData.setStationAnomaly(alertOutput, true);
						}
					}//end else if(alertInput != -1)
				}// end if(alertOutput != -1 && alertOutput < device.manufacturerData.getNbOut())
			}//end if(jsonObjectAlert != null)
		}//end for(iAlert)

	}

	/**
	 * Acknowledges every input alert currently flagged on the device. The body lists one entry per
	 * flag, with the input index, the output index and the alert type. Example: input 1 on output
	 * 0 with both the low-on and high-off flags set sends two entries that differ only in "type".
	 * Local flags are not cleared here.
	 */
	public static void ackInputsAlerts(final Product device,
									   final Runnable successRunnable,
									   final Runnable errorRunnable)
	{
		WebRequest req = WebConstants.createWebRequest(48, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if(response.opt("err") != null)
				{
					if(errorRunnable != null)
					{
						errorRunnable.run();
					}

					return;
				}

				if(successRunnable != null)
				{
					successRunnable.run();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError e)
			{
				if(errorRunnable != null)
				{
					errorRunnable.run();
				}
			}
		});

		JSONObject params = new JSONObject();
		JSONArray jsonArrayInputsAlerts = new JSONArray();

		try
		{
			// Each alert type is sent as its own copy of the input/output entry
			String[] alertKeys = new String[]{"input", "output", "type"};
			for(int iInput = 0; iInput < device.inputsData.mInputs.length; iInput++)
			{
				Input currentInput = device.inputsData.mInputs[iInput];
				for(int iOutput = 0; iOutput < device.manufacturerData.getNbOut(); iOutput++)
				{
					JSONObject inputsAlert = new JSONObject();
					inputsAlert.put("input", iInput);
					inputsAlert.put("output", iOutput);
					if(currentInput.getInputOutputsSettings(iOutput).lowThresholdOnAlert)
					{
						inputsAlert.put("type", InputOutputSettings.AlertType.lowThresholdOn.getIntValue());
						// The three keys are copied into a new object because inputsAlert is
						// reused. Its "type" is overwritten for the next flag, which would
						// otherwise change the entry already added.
						jsonArrayInputsAlerts.put(new JSONObject(inputsAlert, alertKeys));
					}
					if(currentInput.getInputOutputsSettings(iOutput).highThresholdOnAlert)
					{
						inputsAlert.put("type", InputOutputSettings.AlertType.highThresholdOn.getIntValue());
						jsonArrayInputsAlerts.put(new JSONObject(inputsAlert, alertKeys));
					}
					if(currentInput.getInputOutputsSettings(iOutput).lowThresholdOffAlert)
					{
						inputsAlert.put("type", InputOutputSettings.AlertType.lowThresholdOff.getIntValue());
						jsonArrayInputsAlerts.put(new JSONObject(inputsAlert, alertKeys));
					}
					if(currentInput.getInputOutputsSettings(iOutput).highThresholdOffAlert)
					{
						inputsAlert.put("type", InputOutputSettings.AlertType.highThresholdOff.getIntValue());
						jsonArrayInputsAlerts.put(new JSONObject(inputsAlert, alertKeys));
					}
				}
			}

			params.put("module", device.manufacturerData.getIdIJC());
			params.put("inputsAlerts", jsonArrayInputsAlerts);
		}
		catch(JSONException e)
		{}
		req.addParams(params);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", App.getInstance().getUserToken());
		req.addHeaders(headers);

		App.getInstance().addToRequestQueue(req);
	}
	
	
    /**
     * Request to get the status of several modules in json form
     */
    public static void getSensorModuleGroupStatus(final String statusDataId, final Runnable successRunnable, final Runnable errorRunnable) {
        // Check if user is logged in
        if (App.getInstance().getUserToken().isEmpty()) {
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
                        if (response.opt("err") != null) {
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                            return;
                        }
                        // Each module in the reply is merged through
                        // handleDevicePlatformSynchronisation with the stored device, its cache
                        // copy and the converted module. Modules without a cache copy are skipped.
                        // Because doNotSendToIJC is false, the merge can queue uploads of local
                        // edits.
                        JSONArray modulesJSONArray = response.optJSONArray("modules");
                        for (int index = 0; index < modulesJSONArray.length(); ++index) {
                            JSONObject moduleJSONObject = modulesJSONArray.optJSONObject(index);
                            Product productFromServer = DataManager.getInstance().convertIJCModuleToProduct(moduleJSONObject);
                            Product productFromCache = DataManager.getInstance().getDeviceCache(productFromServer);
                            Product productToUpdate = DataManager.getInstance().getDevice(productFromServer);
                            if (productFromCache == null) {
                                continue;
                            }
                            // Each module is synchronised with its own object from the response.
                            handleDevicePlatformSynchronisation(productToUpdate, productFromCache, productFromServer, moduleJSONObject);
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
        getStatusRequest.addHeaders(headers);
        // Send request
        App.getInstance().addToRequestQueue(getStatusRequest);
    }

    /**
     * Acknowledges station anomalies. The body lists the index of every output flagged as
     * anomalous, under "outputsDefaults", using the same request kind as ackInputsAlerts. Example:
     * four outputs with anomalies on 1 and 3 send [1,3]. Local flags are not cleared here.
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
                if (product.irrigationStatusData.getStationAnomaly(index)) {
                    outputs.put(index);
                }
            }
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
     * Syncs agricultural module groups with the server. A group the server returns that is unknown
     * locally is added and saved only when the current user owns it; a known group takes the
     * server's fields whatever its owner. A local group is then deleted unless the server returned
     * it with the current user as owner. A reply without "agriculturalModuleGroups" leaves the
     * local groups unchanged.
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
                        if (AGsJSONArray != null) {
                            for (int index = 0; index < AGsJSONArray.length(); ++index) {
                                JSONObject AGJSONObject = AGsJSONArray.optJSONObject(index);
                                if (AGJSONObject != null) {
                                    // create fetched AG object
                                    AgriculturalModuleGroup newAg = new AgriculturalModuleGroup ();
                                    newAg.jsonIJCDecode(AGJSONObject);
                                    fetchedAGsList.add(newAg);
                                    // fetch its corresponding local DB entry (if there is one)
                                    AgriculturalModuleGroup oldAg = DataManager.getInstance().getAgriculturalModuleGroup(newAg.getRemoteIdentifier());
                                    try {
                                        // getString throws when the user JSON lacks "id"; the
                                        // group is then neither added nor updated.
                                        if ((oldAg == null) && (newAg.getOwnerIdentifier().equals(App.getInstance().getUserJSON().getString("id")))) {
                                            DataManager.getInstance().addAgriculturalModuleGroupToList(newAg);
                                            DataManager.getInstance().saveAgriculturalModuleGroup(newAg);
                                        } else {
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
                                // Example: local groups A and B, and the server returns A owned by
                                // the user and B owned by someone else. A is kept, while B is
                                // first updated and then deleted locally.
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
                                // Deletion runs over a separate list after the scan, so the
                                // DataManager list is not changed while it is being iterated.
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
                        // Enabling clears both the disabled flag and its details, then saves the
                        // module.
                        moduleDBObject.disabled = false;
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
                        // Only the disabled flag is set; disabledDetails is left as it was, while
                        // enableController clears it.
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
                        // The requested status is stored locally only after the server accepts it;
                        // the content of the reply is not read.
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
     * Same merge as getUserAgriculturalModuleGroups, applied to sensor module groups. They are
     * loaded with a GET from the user's URL and read from "values".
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
                        if (MGsJSONArray != null) {
                            for (int index = 0; index < MGsJSONArray.length(); ++index) {
                                JSONObject MGJSONObject = MGsJSONArray.optJSONObject(index);
                                if (MGJSONObject != null) {
                                    // create fetched MG object
                                    SensorModuleGroup newMg = new SensorModuleGroup();
                                    newMg.jsonIJCDecode(MGJSONObject);
                                    fetchedMGsList.add(newMg);
                                    // fetch its corresponding local DB entry (if there is one)
                                    SensorModuleGroup oldMg = DataManager.getInstance().getSensorModuleGroup(newMg.getRemoteIdentifier());
                                    try {
                                        if ((oldMg == null) && (newMg.getOwnerIdentifier().equals(App.getInstance().getUserJSON().getString("id")))) {
                                            DataManager.getInstance().addSensorModuleGroupToList(newMg);
                                            DataManager.getInstance().saveSensorModuleGroup(newMg);
                                        } else {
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
     * Deletes a sensor module group on the server with a DELETE. On success the local group with
     * that remote id is removed from the list and from storage.
     */
    public static void deleteSensorModuleGroup(final String mgRemoteId, final Runnable successRunnable, final Runnable errorRunnable) {
        // check if user is logged in
        if (App.getInstance().getUserToken().isEmpty()) {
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
     * Adds the given module ids to a sensor module group with a POST. The reply replaces the local
     * group's fields through jsonIJCDecode, and the group is saved.
     */
    public static void addModulesToSensorModuleGroup (final ArrayList<String> modules, final String mgRemoteId, final Runnable successRunnable, final Runnable errorRunnable) {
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
     * Removes the given module ids from a sensor module group with a DELETE that carries the same
     * "moduleIds" body. The reply is decoded into the local group, which is then saved.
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
     * Sends the caller's group JSON with a PUT. The reply is decoded into the local group with
     * that remote id, and the group is saved.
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
