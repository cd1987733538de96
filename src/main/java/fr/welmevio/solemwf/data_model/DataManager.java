/*
 * Keeps the app's device records in memory and in private app files, and builds product objects
 * from stored JSON, from platform JSON or from numeric type codes. The shared instance loads the
 * saved device files (names starting "WJ") and the snapshot files (names starting "Current") when
 * it is built. Callers then read and edit the in-memory lists, while the save and drop methods
 * rewrite or delete the matching files. Devices seen over Bluetooth and Wi-Fi sit in separate
 * lists: a Bluetooth entry expires through a timed callback on the main thread, and new entries
 * and Bluetooth expiries are posted on the EventBus. Other JSON files hold known SN/SSID/IP
 * entries, sites, a blacklist, sensor presets, MCC-MNC data, alert opt-outs, DFU markers and
 * snapshots, backups and module groups, and some readers copy a bundled default into a file on
 * first use.
 */
package fr.welmevio.solemwf.data_model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.com.events.WiFiEvent;
import fr.welmevio.solemwf.data_model.models.AgriculturalModuleGroup;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.models.SensorModuleGroup;
import fr.welmevio.solemwf.data_model.products.BLAG;
import fr.welmevio.solemwf.data_model.products.BLIP;
import fr.welmevio.solemwf.data_model.products.BLIS;
import fr.welmevio.solemwf.data_model.products.BLNR;
import fr.welmevio.solemwf.data_model.products.BLOL;
import fr.welmevio.solemwf.data_model.products.JORO;
import fr.welmevio.solemwf.data_model.products.LRAG_EU;
import fr.welmevio.solemwf.data_model.products.LRAG_US;
import fr.welmevio.solemwf.data_model.products.LRFL_EU;
import fr.welmevio.solemwf.data_model.products.LRFL_US;
import fr.welmevio.solemwf.data_model.products.LRIP_EU;
import fr.welmevio.solemwf.data_model.products.LRIP_FL_EU;
import fr.welmevio.solemwf.data_model.products.LRIP_FL_US;
import fr.welmevio.solemwf.data_model.products.LRIP_US;
import fr.welmevio.solemwf.data_model.products.LRIP_WAN;
import fr.welmevio.solemwf.data_model.products.LRIS_EU;
import fr.welmevio.solemwf.data_model.products.LRIS_US;
import fr.welmevio.solemwf.data_model.products.LRMB_10_EU;
import fr.welmevio.solemwf.data_model.products.LRMB_10_US;
import fr.welmevio.solemwf.data_model.products.LRMB_30_EU;
import fr.welmevio.solemwf.data_model.products.LRMB_30_US;
import fr.welmevio.solemwf.data_model.products.LRMB_EU;
import fr.welmevio.solemwf.data_model.products.LRMB_US;
import fr.welmevio.solemwf.data_model.products.LRMS_EU;
import fr.welmevio.solemwf.data_model.products.LRMS_US;
import fr.welmevio.solemwf.data_model.products.LRMS_WAN;
import fr.welmevio.solemwf.data_model.products.LROL_EU;
import fr.welmevio.solemwf.data_model.products.LROL_US;
import fr.welmevio.solemwf.data_model.products.LRPM_EU;
import fr.welmevio.solemwf.data_model.products.LRPM_US;
import fr.welmevio.solemwf.data_model.products.LRPR_AG_EU;
import fr.welmevio.solemwf.data_model.products.LRPR_AG_US;
import fr.welmevio.solemwf.data_model.products.LRPR_EU;
import fr.welmevio.solemwf.data_model.products.LRPR_US;
import fr.welmevio.solemwf.data_model.products.LR_BST_25_EU;
import fr.welmevio.solemwf.data_model.products.LR_BST_25_US;
import fr.welmevio.solemwf.data_model.products.LR_BST_4G_EU;
import fr.welmevio.solemwf.data_model.products.LR_BST_4G_US;
import fr.welmevio.solemwf.data_model.products.LR_BST_AUTONOMOUS_EU;
import fr.welmevio.solemwf.data_model.products.LR_BST_AUTONOMOUS_US;
import fr.welmevio.solemwf.data_model.products.LR_BST_REACT_4G_EU;
import fr.welmevio.solemwf.data_model.products.LR_BST_REACT_4G_US;
import fr.welmevio.solemwf.data_model.products.LR_BST_REACT_EU;
import fr.welmevio.solemwf.data_model.products.LR_BST_REACT_US;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.data_model.products.SMART_IS;
import fr.welmevio.solemwf.data_model.products.TAGGY;
import fr.welmevio.solemwf.data_model.products.WFIP_EU;
import fr.welmevio.solemwf.data_model.products.WFIP_US;
import fr.welmevio.solemwf.data_model.products.WFIS;
import fr.welmevio.solemwf.data_model.products.WFMB_EU;
import fr.welmevio.solemwf.data_model.products.WFMB_US;
import fr.welmevio.solemwf.data_model.products.WFOL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    /**
     * Saved devices, one for each "WJ" file, loaded when the instance is built. Entries are
     * matched by serial number, and most methods that read or change the list lock on this list
     * object.
     */
    private ArrayList<Product> devicesList;
    /**
     * Working copies of devices, backed by "Current<SN>.txt" files. getDeviceCache adds entries on
     * demand by cloning a saved or nearby device.
     */
    private ArrayList<Product> devicesCacheList;
    private ArrayList<AgriculturalModuleGroup> agriculturalModuleGroupsList;
    private ArrayList<SensorModuleGroup> sensorModuleGroupsList;
    /**
     * Devices seen in Bluetooth scans. An entry stays until its timed removal on
     * nearbyBluetoothDevicesHandler runs, or until it is removed explicitly or the list is
     * cleared.
     */
    private ArrayList<Product> nearbyBluetoothDevices;
    /**
     * Devices seen over Wi-Fi. Unlike the Bluetooth list, entries have no timer; they leave only
     * through removeProductFromDevicesLists or clearAllPlatformDevicesFromLists.
     */
    private ArrayList<Product> nearbyWiFiDevices;
    /**
     * Runs the Bluetooth expiry callbacks on the main thread. Each callback is posted with the
     * stored nearby entry as its token, so it can be cancelled through that same object.
     */
    public Handler nearbyBluetoothDevicesHandler;
    public Handler nearbyWiFiDevicesHandler;
    private static DataManager instance = null;
    /**
     * Only held in memory through the getter and setter. Nothing in this class reads it or writes
     * it to a file.
     */
    private JSONObject usersModuleRequests;

    /**
     * Second character of every saved device file name. "W" plus this letter forms the
     * two-character prefix that the device loaders compare against the first two characters of
     * each file name.
     */
    private static String FILE_LETTER_START_V4 = "J";

    //CONSTANTS
    private static String KNOWN_SITE_FILENAME="sitegid.txt";
    /**
     * JSON file with three parallel arrays, "SN", "SSID" and "IP". The entries at index i of the
     * three arrays make up one record.
     */
    private static String KNOWN_IP_FILENAME="snssidip.txt";
    /**
     * Prefix that dfuName uses for full product snapshots. It differs from DFU_FILE_NAME_PREFIX,
     * which names the marker files, so a snapshot and a marker for the same device never share a
     * name.
     */
    private static final String DFU_FILENAME_PREFIX = "DFU_Product_";

    //ACCESSORS
    public static synchronized DataManager getInstance()
    {
        // Creates the instance the first time it is asked for. The method is synchronized, so
        // threads that call it at the same moment get the same object.
        if (instance == null)
            instance = new DataManager();
        return instance;
    }

    /**
     * Builds the shared state in a fixed order. It loads the saved devices and the cache, marks
     * the saved devices offline and creates the two main-thread handlers. It then runs the
     * one-time outputs conversion if the app preference says it has not run yet, and finally loads
     * the module groups from their files.
     */
    public DataManager()
    {
        devicesList = getAllProductsInOrder();
        devicesCacheList = getAllProductsCache();

        // Devices read from "WJ" files start in the offline state. The cache copies loaded from
        // "Current" files are left exactly as decoded.
        for (Product iter : devicesList)
        {
            iter.communicationData.setOffLine();
        }

        nearbyBluetoothDevices = new ArrayList<>();
        nearbyWiFiDevices = new ArrayList<>();

        nearbyBluetoothDevicesHandler = new Handler(Looper.getMainLooper());
        nearbyWiFiDevicesHandler = new Handler(Looper.getMainLooper());

        // The conversion rewrites every "WJ" and "Current" file, so both lists are reloaded from
        // the new files afterwards. The preference is set only after the reload, so a run that
        // stops part way through is repeated the next time the instance is built.
        if(!App.getInstance().getOutputsDataModelConversionPreference()) {
            convertAllFilesToOutputsModel();
            devicesList = getAllProductsInOrder();
            devicesCacheList = getAllProductsCache();
            App.getInstance().setOutputsDataModelConversionPreference(true);
        }

        //Load agricultural module groups
        agriculturalModuleGroupsList = getAllAgriculturalModuleGroups();

        //Load sensor module groups
        sensorModuleGroupsList = getAllSensorModuleGroups();

    }

    /**
     * Only removes entries and never adds any. An in-memory entry whose serial number no longer
     * matches any readable "WJ" file is dropped, and files that have no in-memory entry are
     * ignored. For example, with files for A and B and list entries A, B and C, the list ends as
     * A, B.
     */
    public void updateDevicesLists()
    {
        //Update general list
        synchronized (devicesList)
        {
            // The freshly loaded objects are used only for their serial numbers. The entries that
            // stay are the existing objects, so changes already made to them are kept.
            ArrayList<Product> allDevices = getAllProductsInOrder();
            ArrayList<Product> itemsToRemove = new ArrayList<>();
            for (Product product : devicesList) {
                boolean found = false;
                for (Product checkProduct : allDevices) {
                    if (checkProduct.manufacturerData.getSN().equals(product.manufacturerData.getSN())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    itemsToRemove.add(product);
                }
            }

            devicesList.removeAll(itemsToRemove);
        }

        //Update cache
        synchronized (devicesCacheList)
        {
            // Same pruning for the cache, against the "Current" files. Loading through
            // loadProductFromFileName also deletes any snapshot file that no longer decodes.
            ArrayList<Product> allCache = getAllProductsCache();
            ArrayList<Product> itemsToRemove = new ArrayList<>();
            for (Product product : devicesCacheList) {
                boolean found = false;
                for (Product checkProduct : allCache) {
                    if (checkProduct.manufacturerData.getSN().equals(product.manufacturerData.getSN())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    itemsToRemove.add(product);
                }
            }

            devicesCacheList.removeAll(itemsToRemove);
        }
    }

    //METHODS
    public void clearAllPlatformDevicesFromLists()
    {
        // Removes from both device lists every product whose isIJCCompatible() returns true, then
        // empties both nearby lists completely. No files are deleted, and the module group lists
        // are not touched.
        synchronized (devicesList)
        {
            ArrayList<Product> lDeviceList = (ArrayList<Product>) devicesList.clone();

            ArrayList<Product> lRemoveList = new ArrayList<>();
            for (Product _product : lDeviceList) {
                if(_product.isIJCCompatible()){
                    lRemoveList.add(_product);
                }
            }

            devicesList.removeAll(lRemoveList);
        }

        synchronized (devicesCacheList)
        {
            ArrayList<Product> lDeviceCacheList = (ArrayList<Product>) devicesCacheList.clone();

            ArrayList<Product> lRemoveCacheList = new ArrayList<>();
            for (Product _product : lDeviceCacheList) {
                if(_product.isIJCCompatible()){
                    lRemoveCacheList.add(_product);
                }
            }

            devicesCacheList.removeAll(lRemoveCacheList);
        }

        // The nearby lists are cleared without cancelling pending Bluetooth expiry callbacks. When
        // such a callback runs, it finds nothing to remove but still posts its BluetoothEvent.
        nearbyBluetoothDevices.clear();
        nearbyWiFiDevices.clear();
    }

    /**
     * Sorts the given list in place by serial number, ascending and ignoring case, after taking
     * out demo products. The demo products are not put back, so the caller's list no longer
     * contains them after this call.
     */
    private void sortListBySerialNumber(ArrayList<Product> lDeviceList)
    {
        //Demo products are taken out of the list
        ArrayList<Product> demoProductsList = new ArrayList<>();
        for (Product prod : lDeviceList) {
            if (prod.isDemo()) {
                demoProductsList.add(prod);
            }
        }
        lDeviceList.removeAll(demoProductsList);

        // Any NullPointerException in the comparison, from a missing manufacturerData or a null
        // serial number, makes the pair compare as 1, meaning a sorts after b.
        Collections.sort((ArrayList<Product>) lDeviceList, new Comparator<Product>() {
            public int compare(Product a, Product b) {
                try {
                    return a.manufacturerData.getSN().compareToIgnoreCase(b.manufacturerData.getSN());
                } catch (NullPointerException e) {
                    return 1;
                }
            }
        });
    }

    /**
     * Same steps as sortListBySerialNumber, but the key is generalData.getName(), ascending and
     * ignoring case, so "alpha" sorts before "Beta". Demo products are removed from the caller's
     * list and not put back.
     */
    private void sortListByName(ArrayList<Product> lDeviceList)
    {
        //Demo products are taken out of the list
        ArrayList<Product> demoProductsList = new ArrayList<>();
        for (Product prod : lDeviceList) {
            if (prod.isDemo()) {
                demoProductsList.add(prod);
            }
        }
        lDeviceList.removeAll(demoProductsList);

        Collections.sort((ArrayList<Product>) lDeviceList, new Comparator<Product>() {
            public int compare(Product a, Product b) {
                try {
                    return a.generalData.getName().compareToIgnoreCase(b.generalData.getName());
                } catch (NullPointerException e) {
                    return 1;
                }
            }
        });
    }

    /**
     * Sorts the shared list by name on every call, which also removes demo products from it, and
     * then returns the shared list itself rather than a copy. Changes that other threads make
     * through this class's methods will show up in the returned list.
     */
    public ArrayList<Product> getDevicesList()
    {
        synchronized (devicesList) {
            sortListByName(devicesList);
            return devicesList;
        }
    }

    public ArrayList<Product> getNearbyBluetoothDevicesList()
    {
        // The lock is released when the method returns, so it covers only the read of the field.
        // The caller gets the shared list object.
        synchronized (nearbyBluetoothDevices){
            return nearbyBluetoothDevices;
        }
    }

    public ArrayList<Product> getNearbyWiFiDevicesList()
    {
        synchronized (nearbyWiFiDevices){
            return nearbyWiFiDevices;
        }
    }

    /**
     * Looks first for a nearby entry with the same serial number, then for one with the same BLE
     * address with colons removed on both sides, so "AA:BB:CC" matches "AABBCC". An empty serial
     * number skips the first pass and an empty address skips the second. Returns null when neither
     * pass finds a match.
     */
    public Product getNearbyBluetoothDevice(Product lProduct)
    {
        if (!lProduct.manufacturerData.getSN().isEmpty())
        {
            synchronized (nearbyBluetoothDevices)
            {
                for (Product nearbyDevice : nearbyBluetoothDevices)
                {
                    if (nearbyDevice.manufacturerData.getSN().equals(lProduct.manufacturerData.getSN()))
                        return nearbyDevice;
                }
            }
        }

        if (!lProduct.manufacturerData.getBleAddress().isEmpty())
        {
            synchronized (nearbyBluetoothDevices)
            {
                for (Product nearbyDevice : nearbyBluetoothDevices)
                {
                    if (nearbyDevice.manufacturerData.getBleAddress().replace(":", "").equals(lProduct.manufacturerData.getBleAddress().replace(":", "")))
                        return nearbyDevice;
                }
            }
        }

        return null;
    }

    /**
     * Matches by exact, case-sensitive serial number only. An empty argument matches a nearby
     * entry whose serial number is also empty.
     */
    public Product getNearbyBluetoothDevice(String lProductSN)
    {
        synchronized (nearbyBluetoothDevices)
        {
            for (Product nearbyDevice : nearbyBluetoothDevices)
            {
                if (nearbyDevice.manufacturerData.getSN().equals(lProductSN))
                    return nearbyDevice;
            }
        }

        return null;
    }

    public Product getNearbyWiFiDevice(Product lProduct)
    {
        // Wi-Fi entries are matched by serial number only. An empty serial number always gives
        // null, so such a product is never reported as nearby over Wi-Fi.
        if (lProduct.manufacturerData.getSN().isEmpty())
            return null;
        else
        {
            synchronized (nearbyWiFiDevices)
            {
                for (Product nearbyDevice : nearbyWiFiDevices)
                {
                    if (nearbyDevice.manufacturerData.getSN().equals(lProduct.manufacturerData.getSN()))
                        return nearbyDevice;
                }
            }

            return null;
        }
    }

    public JSONObject getUsersModuleRequests() {
        return usersModuleRequests;
    }

    public void setUsersModuleRequests(JSONObject usersModuleRequests) {
        this.usersModuleRequests = usersModuleRequests;
    }

    public boolean isBluetoothDeviceNearby(Product lProduct)
    {
        // Nearby means a match by serial number or by BLE address, following the two passes of
        // getNearbyBluetoothDevice.
        Product foundProduct = getNearbyBluetoothDevice(lProduct);
        return foundProduct != null;
    }

    public boolean isWiFiDeviceNearby(Product lProduct)
    {
        Product foundProduct = getNearbyWiFiDevice(lProduct);
        return foundProduct != null;
    }

    /**
     * Searches the saved devices first, then the nearby Bluetooth devices, comparing addresses
     * with colons removed. When both lists hold the same address, the saved device is returned.
     * Returns null when neither list matches.
     */
    public Product getDeviceWithAddress(String lDeviceAddress)
    {
        synchronized (devicesList)
        {
            for (Product product : devicesList)
            {
                if(product.manufacturerData.getBleAddress().replace(":", "").equals(lDeviceAddress.replace(":", "")))
                {
                    return product;
                }
            }
        }

        synchronized (nearbyBluetoothDevices)
        {
            for (Product nearbyDevice : nearbyBluetoothDevices)
            {
                if(nearbyDevice.manufacturerData.getBleAddress().replace(":", "").equals(lDeviceAddress.replace(":", "")))
                    return nearbyDevice;
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive serial number match against the saved devices only; the cache and
     * nearby lists are not searched. Returns the first match in list order, or null.
     */
    public Product getDevice(String lSerialNumber)
    {
        synchronized (devicesList)
        {
            for (Product product : devicesList)
            {
                if (product.manufacturerData.getSN().equals(lSerialNumber))
                    return product;
            }
        }

        return null;
    }

    /**
     * Matches on the platform identifier from manufacturerData.getIdIJC() and returns the first
     * hit in list order, or null.
     */
    public Product getDeviceWithPlatformId(String lPlatformId)
    {
        synchronized (devicesList)
        {
            for (Product product : devicesList)
            {
                if (product.manufacturerData.getIdIJC().equals(lPlatformId))
                    return product;
            }
        }

        return null;
    }

    public Product getDevice(Product lProduct)
    {
        return getDevice(lProduct.manufacturerData.getSN());
    }

    public void addProductToDevicesList(Product device)
    {
        synchronized (devicesList)
        {
            // Adds only when no listed device has the same serial number. Otherwise the existing
            // object stays and the argument is not stored. getDevice takes the same lock again,
            // which works because Java monitors are reentrant.
            if (getDevice(device) == null)
                devicesList.add(device);
        }
    }

    /**
     * Removes the matching entry from all four lists, each found with its own lookup rule. Files
     * on disk stay; dropProduct calls this method first and then deletes the files. The caller's
     * object is not required to be the stored one, because entries are found by serial number or
     * address.
     */
    public void removeProductFromDevicesLists(Product device)
    {
        synchronized (devicesList)
        {
            Product deviceInList = getDevice(device);
            if (deviceInList != null)
                devicesList.remove(deviceInList);
        }

        synchronized (devicesCacheList)
        {
            // If the serial number is missing from the cache, getDeviceCache may clone an entry
            // from the nearby Bluetooth list and add it, and the next line removes that clone
            // again. Either way the cache ends without that serial number.
            Product deviceInList = getDeviceCache(device);
            if (deviceInList != null)
                devicesCacheList.remove(deviceInList);
        }

        synchronized (nearbyBluetoothDevices)
        {
            // Removing the entry here does not cancel its pending expiry callback. That callback
            // still runs later and posts a BluetoothEvent for this device.
            Product deviceInList = getNearbyBluetoothDevice(device);
            if (deviceInList != null)
                nearbyBluetoothDevices.remove(deviceInList);
        }

        synchronized (nearbyWiFiDevices)
        {
            Product deviceInList = getNearbyWiFiDevice(device);
            if (deviceInList != null)
                nearbyWiFiDevices.remove(deviceInList);
        }
    }

    /**
     * Each sighting restarts a 20-second expiry. A new device is added and announced with a
     * BluetoothEvent; for a known device, its pending expiry is cancelled. In both cases a new
     * expiry is then scheduled. A device seen every 5 seconds therefore stays listed, and one not
     * seen for 20 seconds is removed.
     */
    public void addProductToBluetoothNearbyDevicesList(final Product lProduct)
    {
        synchronized (nearbyBluetoothDevices)
        {
            Product foundProduct = getNearbyBluetoothDevice(lProduct);

            if (foundProduct == null)
            {
                nearbyBluetoothDevices.add(lProduct);
                BluetoothEvent event = new BluetoothEvent(lProduct, 1, null);
                EventBus.getDefault().post(event);
            }
            else
            {
                // For a known device, the stored entry stays in the list and the new object is not
                // swapped in. The argument is used only to schedule the timer.
                cancelBluetoothDeviceRemovalHandler(foundProduct);
            }

            // startBluetoothDeviceRemovalHandler looks up the stored entry again, so the token is
            // the object that is in the list. cancelBluetoothDeviceRemovalHandler cancels by that
            // same object.
            startBluetoothDeviceRemovalHandler(lProduct);
        }
    }

    /**
     * Adds a Wi-Fi sighting and posts a WiFiEvent only for a serial number not already listed.
     * There is no expiry timer, and a repeat sighting changes nothing and posts no event.
     */
    public void addProductToWiFiNearbyDevicesList(Product lProduct)
    {
        synchronized (nearbyWiFiDevices)
        {
            Product foundProduct = getNearbyWiFiDevice(lProduct);

            if (foundProduct == null)
            {
                nearbyWiFiDevices.add(lProduct);
                WiFiEvent event = new WiFiEvent(lProduct, 1, null);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Schedules the removal 20 000 ms of uptime from now on the main-thread handler. For example,
     * a call at uptime 100 000 runs the callback at 120 000. Nothing is scheduled when the device
     * is not in the list, so it must be added first. When it runs, the callback clears the
     * Bluetooth device on the product passed here, removes the stored entry and posts a
     * BluetoothEvent.
     */
    public void startBluetoothDeviceRemovalHandler(Product lProduct){
        final Product device = lProduct;
        final Product alreadyFoundDevice = getNearbyBluetoothDevice(lProduct);
        if(alreadyFoundDevice != null) {
            nearbyBluetoothDevicesHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    synchronized (nearbyBluetoothDevices) {
                        device.communicationData.setBluetoothDevice(null);
                        if (alreadyFoundDevice != null) {
                            nearbyBluetoothDevices.remove(alreadyFoundDevice);
                        }

                        BluetoothEvent event = new BluetoothEvent(device, 1, null);
                        EventBus.getDefault().post(event);
                    }
                }
            }, alreadyFoundDevice, SystemClock.uptimeMillis() + 20000);
        }
    }

    /**
     * removeCallbacksAndMessages with the stored entry as token drops every callback posted with
     * that object. Repeated sightings therefore never stack several expiries for one device. A
     * device not in the list is left alone.
     */
    public void cancelBluetoothDeviceRemovalHandler(Product deviceToCancelHandler){
        synchronized (nearbyBluetoothDevices) {
            Product foundProduct = getNearbyBluetoothDevice(deviceToCancelHandler);
            if (foundProduct != null) nearbyBluetoothDevicesHandler.removeCallbacksAndMessages(foundProduct);
        }
    }
    /*
        Cached copy of a device; when missing, a clone of the known
        or nearby device is put in the cache
     */
    public Product getDeviceCache(String lSerialNumber)
    {
        // An empty serial number returns null before any lock is taken, so a product without a
        // serial number never gets a cache entry.
        if (lSerialNumber.isEmpty())
            return null;

        synchronized (devicesCacheList)
        {
            for (Product product : devicesCacheList)
            {
                if (product.manufacturerData.getSN().equals(lSerialNumber))
                    return product;
            }

            // When the serial number is not in the cache, the saved list is tried first and the
            // nearby Bluetooth list second; the Wi-Fi list is not consulted. The clone is what
            // gets stored and returned, so the cache entry is a different object from the list
            // entry it came from.
            Product productFromList = getDevice(lSerialNumber);
            if (productFromList != null)
            {
                Product productInCache = productFromList.clone();
                devicesCacheList.add(productInCache);
                return productInCache;
            }
            else
            {
                productFromList = getNearbyBluetoothDevice(lSerialNumber);
                if (productFromList != null)
                {
                    Product productInCache = productFromList.clone();
                    devicesCacheList.add(productInCache);
                    return productInCache;
                }
            }
        }

        return null;
    }

    public Product getDeviceCache(Product lProduct)
    {
        // Looks up the cache by the product's serial number. The argument is not stored itself;
        // only an existing entry or a clone of a listed device can be returned.
        return  getDeviceCache(lProduct.manufacturerData.getSN());
    }

    public Product getLastDevice(String lSerialNumber)
    {
        // Reads "Current<SN>.txt" from disk on every call rather than using devicesCacheList. It
        // returns the last saved snapshot, or null when the file is missing or cannot be decoded.
        return loadCurrentProduct(lSerialNumber);
    }
    public Product getLastDevice(Product lProduct)
    {
        // Same disk read as the string overload, using the product's serial number.
        return getLastDevice(lProduct.manufacturerData.getSN());
    }

    public void dropCurrent(Product lProduct)
    {
        // For Bluetooth products, every file whose name starts with "Current<SN>.txt" is deleted.
        // For other products, only that exact file is deleted. The in-memory cache list is not
        // changed.
        if (lProduct.isBluetooth())
        {
            String filePattern = String.format("Current%s.txt", lProduct.manufacturerData.getSN());
            for (String name : App.getInstance().fileList())
            {
                if (name.startsWith(filePattern))
                {
                    File fi = App.getInstance().getFileStreamPath(name);
                    if (fi.exists())
                        fi.delete();
                }
            }
        }
        else
        {
            File fi = App.getInstance().getFileStreamPath(String.format("Current%s.txt", lProduct.manufacturerData.getSN()));
            if (fi.exists())
                fi.delete();
        }
    }
    //----------------------------------------------------------------------files names & utilities
    /*
        reads the whole stream as a string, then closes it
     */
    private static String readInputStream(InputStream input) throws IOException
    {
        // Reads in 1000-byte chunks and decodes each chunk with the platform default charset. The
        // loop ends when read returns -1, and an empty stream gives an empty string.
        final int buffLen = 1000;
        byte[] buffer = new byte[buffLen];
        int readCount;
        StringBuilder builder = new StringBuilder();

        while ((readCount = input.read(buffer)) >= 0)
        {
            String tmp = new String(buffer, 0, readCount); // only the bytes actually read
            builder.append(tmp);
        }
        input.close();

        String receivedString = builder.toString();
        return receivedString;
    }

    //------------------------------------------------------------------------------------DFU data

    private static String dfuName(int manufacturerType, String uid)
    {
        // Keeps the uid exactly as given. For example, type 226 and uid "AA:BB" give
        // "DFU_Product_226_AA:BB.txt", while dfuFileName would give "DFU_226_AABB.txt" for the
        // same input.
        String fileName = DFU_FILENAME_PREFIX + manufacturerType + "_" + uid + ".txt";

        return fileName;
    }

    private static void snSsidIpWrite(Bundle known)
    {
        // Each Bundle key is a 14-character serial number followed by the SSID, and its value is
        // the IP. The keys are split back into those parts, and the whole file is replaced by
        // three parallel arrays. For example, key "12345678901234net" splits into SN
        // "12345678901234" and SSID "net". A key shorter than 14 characters makes substring throw.
        int len = known.size();
        String[] sn = new String[len];
        String[] ssid = new String[len];
        String[] ip = new String[len];

        String[] keys = new String[len];
        known.keySet().toArray(keys);

        for (int i = 0; i < keys.length; i++)
        {
            sn[i] = keys[i].substring(0, 14);
            ssid[i] = keys[i].substring(14);

            ip[i] = known.getString(keys[i]);
        }

        JSONObject object = new JSONObject();

        JSONArray snArray = null;
        JSONArray ssidArray = null;
        JSONArray ipArray = null;

        try
        {
            snArray = new JSONArray();
            for (int i = 0; i < sn.length; i++)
                snArray.put(sn[i]);
            object.put("SN", snArray);

            ssidArray = new JSONArray();
            for (int i = 0; i < ssid.length; i++)
                ssidArray.put(ssid[i]);
            object.put("SSID", ssidArray);

            ipArray = new JSONArray();
            for (int i = 0; i < ip.length; i++)
                ipArray.put(ip[i]);
            object.put("IP", ipArray);
        } catch (JSONException e)
        {
            throw new RuntimeException(e);
        }

        try
        {
            // The file is opened in private mode, which replaces its previous content. An
            // IOException is swallowed and not reported to the caller.
            FileOutputStream out = App.getInstance().openFileOutput(DataManager.KNOWN_IP_FILENAME, Context.MODE_PRIVATE);
            out.write(object.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    /**
     * Returns every entry when targetSsid is null or empty. Otherwise it keeps only the keys whose
     * SSID part, the text from index 14 onward, equals targetSsid ignoring case. The loop walks a
     * copy of the Bundle, so removals do not change the key set being iterated.
     */
    public static Bundle snSsidIpLoad(String targetSsid){
        Bundle known = snSsidIpLoadAll();

        if(targetSsid == null || targetSsid.length() <= 0) return known;

        Bundle tmp = new Bundle(known);
        for(String key : tmp.keySet()){
            if(!key.substring(14).equalsIgnoreCase(targetSsid)) known.remove(key);
        }

        return known;
    }

    /**
     * Starts from an empty Bundle and, when the file exists, rebuilds each key as SN plus SSID
     * with the IP as value. The SSID and IP arrays are read using the SN array's length; if either
     * is shorter, getString throws and the result stays empty. Any read or JSON error returns the
     * empty Bundle.
     */
    private static Bundle snSsidIpLoadAll()
    {
        Bundle content = new Bundle(1);
        File file = App.getInstance().getFileStreamPath(KNOWN_IP_FILENAME);
        if (file.exists())
        {
            InputStream fis = null;
            try
            {
                fis = new FileInputStream(file);

                JSONObject object = new JSONObject(readInputStream(fis));

                JSONArray snArray = object.getJSONArray("SN");
                String[] sn = new String[snArray.length()];
                for (int i = 0; i < snArray.length(); i++)
                {
                    sn[i] = snArray.getString(i);
                }

                JSONArray ssidArray = object.getJSONArray("SSID");
                String[] ssid = new String[snArray.length()];
                for (int i = 0; i < snArray.length(); i++)
                {
                    ssid[i] = ssidArray.getString(i);
                }

                JSONArray ipArray = object.getJSONArray("IP");
                String[] ip = new String[snArray.length()];
                for (int i = 0; i < snArray.length(); i++)
                {
                    ip[i] = ipArray.getString(i);
                }

                // The result is replaced only after all three arrays have been read, so a failure
                // part way through never returns a partly filled Bundle.
                content = new Bundle(sn.length);
                for (int i = 0; i < sn.length; i++)
                {
                    content.putString(sn[i]+ssid[i], ip[i]);
                }
            } catch (IOException | JSONException e){}
        }

        return content;
    }

    /**
     * Rewrites the file without the entries whose SSID matches ssidToRemove, ignoring case. A null
     * or empty argument writes the same entries back unchanged.
     */
    public static void snSsidIpDropSsid(String ssidToRemove)
    {
        Bundle content = snSsidIpLoad(null);

        if(ssidToRemove != null && ssidToRemove.length() > 0) {
            Bundle tmp = new Bundle(content);
            for(String key : tmp.keySet()){
                if(key.substring(14).equalsIgnoreCase(ssidToRemove)) { content.remove(key); }
            }
        }

        snSsidIpWrite(content);
    }

    /**
     * The key must be the full SN plus SSID string, as built by snSsidIpLoadAll. The file is
     * rewritten even when the key is absent.
     */
    public static void snSsidIpDropKey(String keyToDrop)
    {
        Bundle content = snSsidIpLoadAll();

        if(content.containsKey(keyToDrop)) content.remove(keyToDrop);

        snSsidIpWrite(content);
    }

    /**
     * Prefix for marker files, which hold only the DFU_FILE_TOKEN text. isDfuFileExist checks only
     * that the file exists; the content is never read back.
     */
    private static final String DFU_FILE_NAME_PREFIX = "DFU_";
    private static final String DFU_FILE_TOKEN = "DFU";

    private static String dfuFileName(int manufacturerType, String uid)
    {
        // Colons are removed first, so "AA:BB" and "AABB" give the same marker name; for type 226
        // both give "DFU_226_AABB.txt".
        uid = uid.replace(":", "");
        String fileName = DFU_FILE_NAME_PREFIX + manufacturerType + "_" + uid + ".txt";
        return fileName;
    }

    /**
     * Creates the marker or overwrites an existing one. A write failure is swallowed, and
     * isDfuFileExist then returns false.
     */
    public void createDfuFile(int type, String uid){
        try{
            String fileName = dfuFileName(type, uid);
            FileOutputStream out = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            String token = DFU_FILE_TOKEN;
            out.write(token.getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    /**
     * Deletes the marker named by dfuFileName. It does not touch the snapshot file that
     * saveDfuProduct writes.
     */
    public void dropDfuFile(int type, String uid){
        String fileName = dfuFileName(type, uid);
        File file = App.getInstance().getFileStreamPath(fileName);
        if (file.exists())
        {
            file.delete();
        }
    }

    /**
     * Checks for the marker file named by dfuFileName. isDfuProductFileExist checks for the
     * snapshot named by dfuName instead, and the two names differ for the same type and uid.
     */
    public boolean isDfuFileExist(int type, String uid){
        String fileName = dfuFileName(type, uid);
        File file = App.getInstance().getFileStreamPath(fileName);
        if (file.exists())
            return true;
        else
            return false;
    }

    /**
     * The uid is used as given, with colons kept, so it must be in the same form that
     * saveDfuProduct took from the BLE address.
     */
    public boolean isDfuProductFileExist(int type, String uid){
        String fileName = dfuName(type, uid);
        File file = App.getInstance().getFileStreamPath(fileName);
        if (file.exists())
            return true;
        else
            return false;
    }

    public void saveCurrent(Product device)
    {
        // Demo products leave the disk unchanged. For other products, dropCurrent first deletes
        // the old "Current<SN>.txt" (for Bluetooth products also any file whose name starts with
        // it), and then the encoded product is written. The in-memory cache list is not updated.
        if (device.isDemo())
            return; // demo products are NOT saved

        dropCurrent(device);

        String fileName = String.format("Current%s.txt", device.manufacturerData.getSN());
        JSONObject object = new JSONObject();
        device.jsonEncode(object);
        try
        {
            FileOutputStream out = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(object.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    //------------------------------------------------------------------------------------Blacklist

    public void saveBlacklist(JSONObject root)
    {
        // The old file is deleted before writing. openFileOutput receives only the file name
        // because it writes inside the app's private files directory and does not take a path.
        File file = App.getInstance().getFileStreamPath(BLACKLIST_FILENAME);
        if(file.exists()) file.delete();

        try
        {
            FileOutputStream out = App.getInstance().openFileOutput(file.getName(), Context.MODE_PRIVATE);
            out.write(root.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    public void saveSensorsConfigurationPresets(JSONObject root)
    {
        // Same delete-then-write steps as saveBlacklist, for the presets file. Write failures are
        // ignored.
        File file = App.getInstance().getFileStreamPath(SENSORS_CONFIGURATION_PRESETS_FILENAME);
        if(file.exists()) file.delete();

        try
        {
            FileOutputStream out = App.getInstance().openFileOutput(file.getName(), Context.MODE_PRIVATE);
            out.write(root.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    private static String BLACKLIST_FILENAME = "blacklist.txt";
    /**
     * Reads the saved file when it exists. Otherwise it reads the bundled
     * "/res/raw/blacklist.json" resource through the class loader and saves it, so later calls
     * read the file. Returns the strings of the "values" array; a missing array or any read error
     * gives an empty list.
     */
    private ArrayList<String> getBlacklist()
    {
        final File blFile = App.getInstance().getFileStreamPath(BLACKLIST_FILENAME);

        JSONObject root = new JSONObject();
        if (blFile.exists())
        {
            try
            {
                FileInputStream fis;
                fis = new FileInputStream(blFile);
                root = new JSONObject(readInputStream(fis));
            } catch (IOException | JSONException e){}
        }
        else
        {
            try
            {
                InputStream fis = DataManager.class.getResourceAsStream("/res/raw/blacklist.json");
                root = new JSONObject(readInputStream(fis));

                saveBlacklist(root);
            } catch (IOException | JSONException e) {}
        }

        ArrayList<String> blacklist = new ArrayList<>();
        JSONArray itemsArray = root.optJSONArray("values");
        if (itemsArray != null)
        {
            for (int i = 0; i < itemsArray.length(); ++i)
            {
                String item = itemsArray.optString(i);
                blacklist.add(item);
            }
        }

        return blacklist;
    }
    //----------------------------------------------------------------------------SensorsConfigurationPresets

    private static String SENSORS_CONFIGURATION_PRESETS_FILENAME = "sensors_configuration_presets.txt";
    public ArrayList<JSONObject> getSensorsConfigurationPresets()
    {
        // Uses the same file-or-bundled-default approach as getBlacklist, but reads the whole
        // input into one buffer sized by available(). Each element of "values" that is not a JSON
        // object is skipped after its stack trace is printed.
        final File jsonFile = App.getInstance().getFileStreamPath(SENSORS_CONFIGURATION_PRESETS_FILENAME);

        JSONObject root = new JSONObject();

        if (jsonFile.exists())
        {
            try
            {
                FileInputStream fis = new FileInputStream(jsonFile);
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer, 0, fis.available());
                fis.close();

                String text = new String(buffer);
                root = new JSONObject(text);
            }catch (IOException | JSONException e){}
        }
        else
        {
            try
            {
                InputStream fis = DataManager.class.getResourceAsStream("/res/raw/sensors_configuration_presets.json");
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer, 0, fis.available());
                fis.close();

                String text = new String(buffer);
                root = new JSONObject(text);

                saveSensorsConfigurationPresets(root);
            } catch (IOException | JSONException e) {}
        }

        ArrayList<JSONObject> sensorsConfigurationPresets = new ArrayList<>();
        JSONArray itemsArray = root.optJSONArray("values");
        if (itemsArray != null)
        {
            for (int i = 0; i < itemsArray.length(); ++i)
            {
                try {
                    JSONObject item = (JSONObject) itemsArray.getJSONObject(i);
                    sensorsConfigurationPresets.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return sensorsConfigurationPresets;
    }

    public ArrayList<JSONObject> getSensorsConfigurationPresetsFilteredByTypes(ArrayList<Input.SensorType> filterSensorTypes){
        // Presets are read again from disk on every call through the shared instance. A preset
        // whose "type" equals any filter's int value is added once for each matching filter, so a
        // filter list holding the same type twice returns that preset twice. A missing "type"
        // counts as -1.
        ArrayList<JSONObject> allPresets = DataManager.getInstance().getSensorsConfigurationPresets();

        ArrayList<JSONObject> filteredPresets = new ArrayList<>();

        for(int i=0; i<allPresets.size(); i++){
            for(Input.SensorType filterType: filterSensorTypes){
                if(allPresets.get(i).optInt("type", -1) == filterType.getIntValue()){
                    filteredPresets.add(allPresets.get(i));
                }
            }
        }
        return filteredPresets;
    }

    public ArrayList<JSONObject> getSensorsConfigurationPresetsFilteredByProbeId(int probeId){
        // Keeps the presets whose "probeId" equals the argument, in file order. A missing key
        // counts as -1, so passing -1 also returns every preset that has no "probeId".
        ArrayList<JSONObject> allPresets = DataManager.getInstance().getSensorsConfigurationPresets();

        ArrayList<JSONObject> filteredByProbePresets = new ArrayList<>();

        for(int i=0; i<allPresets.size(); i++){
            if(allPresets.get(i).optInt("probeId", -1) == probeId){
                filteredByProbePresets.add(allPresets.get(i));
            }
        }
        return filteredByProbePresets;
    }

    //----------------------------------------------------------------------------------------MCC-MNC

    private static String MCCMNC_FILENAME = "mccmnc.txt";

    public void saveMCCMNC(JSONObject root)
    {
        // Deletes the old file, then writes the given JSON in full. Write failures are ignored.
        File file = App.getInstance().getFileStreamPath(MCCMNC_FILENAME);
        if(file.exists()) file.delete();

        try
        {
            FileOutputStream out = App.getInstance().openFileOutput(file.getName(), Context.MODE_PRIVATE);
            out.write(root.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    public JSONObject getMCCMNCList()
    {
        // Returns the whole root object rather than a list. On first use, the bundled
        // "/res/raw/mccmnc.json" is copied to "mccmnc.txt". A read failure returns an empty
        // object.
        final File file = App.getInstance().getFileStreamPath(MCCMNC_FILENAME);

        JSONObject root = new JSONObject();
        if (file.exists())
        {
            try
            {
                FileInputStream fis = new FileInputStream(file);
                root = new JSONObject(readInputStream(fis));
            } catch (IOException | JSONException e) {}
        }
        else
        {
            try {
                InputStream fis = DataManager.class.getResourceAsStream("/res/raw/mccmnc.json");
                root = new JSONObject(readInputStream(fis));

                saveMCCMNC(root);
            } catch (IOException | JSONException e) {}
        }

        return root;
    }

    public boolean checkBlacklisted(String serial)
    {
        // The blacklist is read again from disk on every call, and serials are compared with
        // exact, case-sensitive equality. When the list is empty or cannot be read, the result is
        // false.
        ArrayList<String> blacklist = getBlacklist();

        boolean mFound = false;
        for (int i = 0; i < blacklist.size(); ++i)
            if (serial.equals(blacklist.get(i)))
            {
                mFound = true;
                break;
            }

        return mFound;
    }

    //------------------------------------------------------------------------------------Power hungry alert

    private static String POWER_HUNGRY_ALERT_FILENAME = "powerHungryAlert.txt";

    /**
     * The file holds the serial numbers for which the alert was switched off. There is no bundled
     * default, so a missing or unreadable file means an empty list.
     */
    private ArrayList<String> getPowerHungryAlertPreference()
    {
        File file = App.getInstance().getFileStreamPath(POWER_HUNGRY_ALERT_FILENAME);

        JSONObject root = new JSONObject();
        if (file.exists())
        {
            try
            {
                FileInputStream fis;
                fis = new FileInputStream(file);
                root = new JSONObject(readInputStream(fis));
            } catch (IOException | JSONException e){}
        }

        ArrayList<String> productsList = new ArrayList<>();
        JSONArray itemsArray = root.optJSONArray("values");
        if (itemsArray != null)
        {
            for (int i = 0; i < itemsArray.length(); ++i)
            {
                String item = itemsArray.optString(i);
                productsList.add(item);
            }
        }

        return productsList;
    }

    public boolean getPowerHungryAlertPreference(Product product)
    {
        // Demo products always get true without reading the file. Any other product gets true
        // unless its serial number is in the opt-out list.
        if (product.isDemo())
            return true;

        ArrayList<String> list = getPowerHungryAlertPreference();
        return !list.contains(product.manufacturerData.getSN());
    }

    public void setPowerHungryAlertPreference(Product product, boolean alertPreference)
    {
        // Switching the alert on removes the serial number from the opt-out list, and switching it
        // off adds it without making a duplicate. The whole list is then written back. For
        // example, list [A] becomes [A, B] after set(B, false), and [B] after set(A, true). Demo
        // products are ignored.
        if (product.isDemo())
            return;

        ArrayList<String> list = getPowerHungryAlertPreference();

        if (alertPreference)
        {
            if (list.contains(product.manufacturerData.getSN()))
                list.remove(product.manufacturerData.getSN());
        }
        else
        {
            if (!list.contains(product.manufacturerData.getSN()))
                list.add(product.manufacturerData.getSN());
        }

        String fileName = POWER_HUNGRY_ALERT_FILENAME;
        JSONObject object = new JSONObject();
        JSONArray values = new JSONArray();

        for (String value : list)
        {
            values.put(value);
        }

        try
        {
            // If the put fails, the object is written without "values", and the next read gives an
            // empty list.
            object.put("values", values);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            FileOutputStream out = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(object.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    public void saveProduct(Product product)
    {
        // Demo products are neither listed nor written. For other products, the product is first
        // added to the in-memory list, only if its serial number is not yet listed, and then
        // written to the "WJ" file. If another object with the same serial number is already
        // listed, the file is updated but the listed object is not.
        if (product.isDemo())
            return; // demo products are NOT saved
        addProductToDevicesList(product);

        // The name comes from nameByKind, so the letter after "WJ" depends on the manufacturer
        // type and the serial number follows. For example, type 66 gives "WJR<SN>.txt".
        String fileName = nameByKind(product.manufacturerData.getType(), product.manufacturerData.getSN());
        JSONObject object = new JSONObject();
        product.jsonEncode(object);

        try
        {
            FileOutputStream out = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(object.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    public void saveProductBackups(Product product, JSONObject error)
    {
        // Demo products are skipped. For other products, the given JSON is written as it is to the
        // "Backups" file named from the type and serial number.
        if (product.isDemo())
            return;

        String fileName = nameBackupsByKind(product.manufacturerData.getType(), product.manufacturerData.getSN());
        // The name is built before the drop, and dropProductBackups deletes by a prefix of that
        // same name, so any old backups file for this device is gone before the new one is
        // written.
        dropProductBackups(product);

        try
        {
            FileOutputStream out = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(error.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    public void saveDfuProduct(Product product)
    {
        // The snapshot is named from the BLE address, not the serial number. The old snapshot
        // under that name is deleted first, and demo products are skipped.
        if (product.isDemo())
            return;
        String fileName = DataManager.dfuName(product.manufacturerData.getType(), product.manufacturerData.getBleAddress());
        dropDfuProduct(product);

        JSONObject object = new JSONObject();
        product.jsonEncode(object);
        try
        {
            FileOutputStream out = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(object.toString().getBytes());
            out.flush();
            out.close();
        }catch (IOException e){}
    }

    public void dropProduct(Product lProduct)
    {
        // The in-memory lists are cleared before any file is deleted. "Current" snapshots are not
        // deleted here; dropCurrent handles those.
        removeProductFromDevicesLists(lProduct);
        String basePath = nameByKind(lProduct.manufacturerData.getType(), lProduct.manufacturerData.getSN());
        if (lProduct.isBluetooth())
        {
            // For Bluetooth products, the last 8 characters are cut, which are ".txt" plus the
            // last 4 characters of the serial number. For example, "WJBABCDEFGHIJ1234.txt" becomes
            // "WJBABCDEFGHIJ", and every file starting with that text is deleted. For other
            // products, the prefix is the full file name.
            basePath = basePath.substring(0, basePath.length() - 8);
        }

        String[] fileList = App.getInstance().fileList();
        for (String currentFileName : fileList)
        {
            if (currentFileName.startsWith(basePath))
            {
                File fi = App.getInstance().getFileStreamPath(currentFileName);
                if (fi.exists())
                    fi.delete();
            }
        }
    }

    private void dropProductBackups(Product lProduct)
    {
        // Same prefix rule as dropProduct, applied to the "Backups" names.
        String basePath = nameBackupsByKind(lProduct.manufacturerData.getType(), lProduct.manufacturerData.getSN());
        if (lProduct.isBluetooth())
        {
            // For Bluetooth products, 8 characters are cut here too. For example,
            // "BackupsWJBABCDEFGHIJ1234.txt" becomes "BackupsWJBABCDEFGHIJ".
            basePath = basePath.substring(0, basePath.length() - 8);
        }

        String[] fileList = App.getInstance().fileList();
        for (String currentFileName : fileList)
        {
            if (currentFileName.startsWith(basePath))
            {
                File fi = App.getInstance().getFileStreamPath(currentFileName);
                if (fi.exists())
                    fi.delete();
            }
        }
    }

    public void dropDfuProduct(Product product)
    {
        // Deletes only the exact snapshot named from the type and BLE address. The marker file
        // from createDfuFile stays.
        String fileName =  DataManager.dfuName(product.manufacturerData.getType(), product.manufacturerData.getBleAddress());
        File fi = App.getInstance().getFileStreamPath(fileName);
        if (fi.exists())
            fi.delete();
    }

    /*
        return a filename that depends on the device kind
     */
    private static String nameByKind(int manufacturerType, String uid)
    {
        // The name is "W", then FILE_LETTER_START_V4, then one letter chosen by manufacturer type,
        // then uid and ".txt". For example, type 1 with uid "X1" gives "WJBX1.txt"; type 66 gives
        // "WJR…", 98 gives "WJA…", 82 gives "WJN…" and any code not listed gives "WJI…". The first
        // two letters are what the device loaders filter on.
        String serPrefix = "W";
        serPrefix += FILE_LETTER_START_V4;
        switch (manufacturerType)
        {
            case 1:
            case 5:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                serPrefix += "B";
                break;
            case 66:
            case 67:
            case 71:
            case 79:
                serPrefix += "R";
                break;
            case 98:
                serPrefix += "A";
                break;
            case 82:
                serPrefix += "N";
                break;
            default:
                serPrefix += "I";
        }
        String serSufix = uid;
        return String.format("%s%s.txt", serPrefix, serSufix);
    }

    private static String nameBackupsByKind(int manufacturerType, String uid)
    {
        // Same naming as nameByKind, with "Backups" in front. For example, type 98 with uid "X1"
        // gives "BackupsWJAX1.txt". Since the name does not start with "WJ", the device loaders
        // skip these files.
        String serPrefix = "W";
        serPrefix += FILE_LETTER_START_V4;
        switch (manufacturerType)
        {
            case 1:
            case 5:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                serPrefix += "B";
                break;
            case 66:
            case 67:
            case 71:
            case 79:
                serPrefix += "R";
                break;
            case 98:
                serPrefix += "A";
                break;
            case 82:
                serPrefix += "N";
                break;
            default:
                serPrefix += "I";
        }
        String serSufix = uid;
        return String.format("Backups%s%s.txt", serPrefix, serSufix);
    }

    //------------------------------------------------------------------------------------Factory

    private static Product giveProductWithManufacturerType(int type)
    {
        // Maps a type code to a product built with its no-argument constructor. A code with no
        // case returns null.
        Product result = null;
        switch (type)
        {
            case 18:
                result = new WFIS();
                break;
            case 242:
                result = new WFIP_EU();
                break;
            case 250:
                result = new WFIP_US();
                break;
            case 1:
                result = new WFMB_EU();
                break;
            case 9:
                result = new  WFMB_US();
                break;
            case 230:
                result = new LRIP_EU();
                break;
            case 238:
                result = new LRIP_US();
                break;
            case 117:
                result = new LRFL_EU();
                break;
            case 126:
                result = new LRFL_US();
                break;
            case 116:
                result = new LRMS_EU();
                break;
            case 124:
                result = new LRMS_US();
                break;
            case 5:
                result = new LRMB_EU();
                break;
            case 13:
                result = new LRMB_US();
                break;
            case 8:
                result = new LR_BST_25_EU();
                break;
            case 36:
                result = new LR_BST_25_US();
                break;
            case 15:
                result = new LR_BST_AUTONOMOUS_EU();
                break;
            case 14:
                result = new LR_BST_AUTONOMOUS_US();
                break;
            case 34:
                result = new BLIS();
                break;
            case 226:
                result = new BLIP();
                break;
            case 82:
                result = new BLNR();
                break;
            case 67:
                result = new WFOL();
                break;
            case 66:
                result = new BLOL();
                break;
            case 98:
                result = new BLAG();
                break;
            case 214:
                result = new LRIP_FL_EU();
                break;
            case 222:
                result = new LRIP_FL_US();
                break;
            case 162:
                result = new SMART_IS();
                break;
            case 178:
                result = new JORO();
                break;
            case 38:
                result = new LRIS_EU();
                break;
            case 46:
                result = new LRIS_US();
                break;
            case 254:
                result = new TAGGY();
                break;
            case 16:
                result = new LRMB_10_EU();
                break;
            case 17:
                result = new LRMB_10_US();
                break;
            case 19:
                result = new LRMB_30_EU();
                break;
            case 20:
                result = new LRMB_30_US();
                break;
            case 26:
                result = new LRIP_WAN();
                break;
            case 102:
                result = new LRAG_EU();
                break;
            case 110:
                result = new LRAG_US();
                break;
            case 71:
                result = new LROL_EU();
                break;
            case 79:
                result = new LROL_US();
                break;
            case 35:
                result = new LR_BST_REACT_EU();
                break;
            case 12:
                result = new LR_BST_REACT_US();
                break;
            case 37:
                result = new LR_BST_4G_EU();
                break;
            case 39:
                result = new LR_BST_4G_US();
                break;
            case 40:
                result = new LR_BST_REACT_4G_EU();
                break;
            case 41:
                result = new LR_BST_REACT_4G_US();
                break;
            case 31:
                result = new LRPM_EU();
                break;
            case 32:
                result = new LRPM_US();
                break;
            case 29:
                result = new LRPR_EU();
                break;
            case 30:
                result = new LRPR_US();
                break;
            case 53:
                result = new LRPR_AG_EU();
                break;
            case 54:
                result = new LRPR_AG_US();
                break;
            case 28:
                result = new LRMS_WAN();
                break;

        }

        return result;
    }

    public Product createDemoProductWithManufacturerType(int type, String demoData)
    {
        // Builds a demo product, with the constructor flag set to true, and then lets it fill
        // itself from demoData. Besides the codes shared with the other factories, 3854 builds an
        // LR_BST_REACT_4G_EU marked as an agricultural station and 4066 builds a BLIP. An unknown
        // code skips initDataForDemo and returns null.
        Log.e("demoCreation", "Start");
        Product result = null;
        switch (type)
        {
            case 18:
                result = new WFIS(true);
                break;
            case 242:
                result = new WFIP_EU(true);
                break;
            case 250:
                result = new WFIP_US(true);
                break;
            case 1:
                result = new WFMB_EU(true);
                break;
            case 9:
                result = new  WFMB_US(true);
                break;
            case 230:
                result = new LRIP_EU(true);
                break;
            case 238:
                result = new LRIP_US(true);
                break;
            case 117:
                result = new LRFL_EU(true);
                break;
            case 126:
                result = new LRFL_US(true);
                break;
            case 116:
                result = new LRMS_EU(true);
                break;
            case 124:
                result = new LRMS_US(true);
                break;
            case 5:
                result = new LRMB_EU(true);
                break;
            case 13:
                result = new LRMB_US(true);
                break;
            case 8:
                result = new LR_BST_25_EU(true);
                break;
            case 36:
                result = new LR_BST_25_US(true);
                break;
            case 15:
                result = new LR_BST_AUTONOMOUS_EU(true);
                break;
            case 14:
                result = new LR_BST_AUTONOMOUS_US(true);
                break;
            case 34:
                result = new BLIS(true);
                break;
            case 226:
                result = new BLIP(true);
                break;
            case 82:
                result = new BLNR(true);
                break;
            case 67:
                result = new WFOL(true);
                break;
            case 66:
                result = new BLOL(true);
                break;
            case 98:
                result = new BLAG(true);
                break;
            case 214:
                result = new LRIP_FL_EU(true);
                break;
            case 222:
                result = new LRIP_FL_US(true);
                break;
            case 162:
                result = new SMART_IS(true);
                break;
            case 178:
                result = new JORO(true);
                break;
            case 38:
                result = new LRIS_EU(true);
                break;
            case 46:
                result = new LRIS_US(true);
                break;
            case 254:
                result = new TAGGY(true);
                break;
            case 16:
                result = new LRMB_10_EU(true);
                break;
            case 17:
                result = new LRMB_10_US(true);
                break;
            case 19:
                result = new LRMB_30_EU(true);
                break;
            case 20:
                result = new LRMB_30_US(true);
                break;
            case 26:
                result = new LRIP_WAN(true);
                break;
            case 102:
                result = new LRAG_EU(true);
                break;
            case 110:
                result = new LRAG_US(true);
                break;
            case 71:
                result = new LROL_EU(true);
                break;
            case 79:
                result = new LROL_US(true);
                break;
            case 35:
                result = new LR_BST_REACT_EU(true);
                break;
            case 12:
                result = new LR_BST_REACT_US(true);
                break;
            case 37:
                result = new LR_BST_4G_EU(true);
                break;
            case 39:
                result = new LR_BST_4G_US(true);
                break;
            case 40:
                result = new LR_BST_REACT_4G_EU(true);
                break;
            case 41:
                result = new LR_BST_REACT_4G_US(true);
                break;
            case 31:
                result = new LRPM_EU(true);
                break;
            case 32:
                result = new LRPM_US(true);
                break;
            case 29:
                result = new LRPR_EU(true);
                break;
            case 30:
                result = new LRPR_US(true);
                break;
            case 53:
                result = new LRPR_AG_EU(true);
                break;
            case 54:
                result = new LRPR_AG_US(true);
                break;
            case 28:
                result = new LRMS_WAN(true);
                break;
            case 3854:
                result = new LR_BST_REACT_4G_EU(true);
                result.generalData.setAgriculturalStation(true);
                break;
            case 4066:
                result = new BLIP(true);
                break;
        }

        // initDataForDemo is called only on a product that was built, so an unknown code gives
        // null without touching demoData.
        if(result != null) result.initDataForDemo(demoData);
        Log.e("demoCreation", "End");
        return result;
    }

    public Product createProductWithManufacturerType(int type)
    {
        // Same code table as createDemoProductWithManufacturerType, but the constructor flag is
        // false and no demo data is applied. 3854 also sets the agricultural station flag, and an
        // unknown code returns null.
        Product result = null;
        switch (type)
        {
            case 18:
                result = new WFIS(false);
                break;
            case 242:
                result = new WFIP_EU(false);
                break;
            case 250:
                result = new WFIP_US(false);
                break;
            case 1:
                result = new WFMB_EU(false);
                break;
            case 9:
                result = new WFMB_US(false);
                break;
            case 230:
                result = new LRIP_EU(false);
                break;
            case 238:
                result = new LRIP_US(false);
                break;
            case 117:
                result = new LRFL_EU(false);
                break;
            case 126:
                result = new LRFL_US(false);
                break;
            case 116:
                result = new LRMS_EU(false);
                break;
            case 124:
                result = new LRMS_US(false);
                break;
            case 5:
                result = new LRMB_EU(false);
                break;
            case 13:
                result = new LRMB_US(false);
                break;
            case 8:
                result = new LR_BST_25_EU(false);
                break;
            case 36:
                result = new LR_BST_25_US(false);
                break;
            case 15:
                result = new LR_BST_AUTONOMOUS_EU(false);
                break;
            case 14:
                result = new LR_BST_AUTONOMOUS_US(false);
                break;
            case 34:
                result = new BLIS(false);
                break;
            case 226:
                result = new BLIP(false);
                break;
            case 82:
                result = new BLNR(false);
                break;
            case 67:
                result = new WFOL(false);
                break;
            case 66:
                result = new BLOL(false);
                break;
            case 98:
                result = new BLAG(false);
                break;
            case 214:
                result = new LRIP_FL_EU(false);
                break;
            case 222:
                result = new LRIP_FL_US(false);
                break;
            case 162:
                result = new SMART_IS(false);
                break;
            case 178:
                result = new JORO(false);
                break;
            case 38:
                result = new LRIS_EU(false);
                break;
            case 46:
                result = new LRIS_US(false);
                break;
            case 254:
                result = new TAGGY(false);
                break;
            case 16:
                result = new LRMB_10_EU(false);
                break;
            case 17:
                result = new LRMB_10_US(false);
                break;
            case 19:
                result = new LRMB_30_EU(false);
                break;
            case 20:
                result = new LRMB_30_US(false);
                break;
            case 26:
                result = new LRIP_WAN(false);
                break;
            case 102:
                result = new LRAG_EU(false);
                break;
            case 110:
                result = new LRAG_US(false);
                break;
            case 71:
                result = new LROL_EU(false);
                break;
            case 79:
                result = new LROL_US(false);
                break;
            case 35:
                result = new LR_BST_REACT_EU(false);
                break;
            case 12:
                result = new LR_BST_REACT_US(false);
                break;
            case 37:
                result = new LR_BST_4G_EU(false);
                break;
            case 39:
                result = new LR_BST_4G_US(false);
                break;
            case 40:
                result = new LR_BST_REACT_4G_EU(false);
                break;
            case 41:
                result = new LR_BST_REACT_4G_US(false);
                break;
            case 31:
                result = new LRPM_EU(false);
                break;
            case 32:
                result = new LRPM_US(false);
                break;
            case 29:
                result = new LRPR_EU(false);
                break;
            case 30:
                result = new LRPR_US(false);
                break;
            case 53:
                result = new LRPR_AG_EU(false);
                break;
            case 54:
                result = new LRPR_AG_US(false);
                break;
            case 28:
                result = new LRMS_WAN(false);
                break;
            case 3854:
                result = new LR_BST_REACT_4G_EU(false);
                result.generalData.setAgriculturalStation(true);
                break;
            case 4066:
                result = new BLIP(false);
                break;
        }

        return result;
    }

    public void updateSitesFromProducts(SiteList sitelist)
    {
        // Scans every saved "WJ" file and adds a Site for each product that has both a non-empty
        // website and a non-empty GID, when that GID is not in the list yet. Two products with the
        // same GID therefore add only one site. Files that fail to decode are deleted on the way
        // by loadProductFromFileName.
        String serPrefix = "W";
        serPrefix += FILE_LETTER_START_V4;
        for (String filename : App.getInstance().fileList())
        {
            // Only the first two characters are compared, so "Current", "Backups", DFU and group
            // files are all skipped.
            if (filename.substring(0, 2).equals(serPrefix))
            {
                Product product = loadProductFromFileName(filename);
                if (product != null)
                {
                    if (!product.generalData.getWebSite().isEmpty() && !product.generalData.getWebGID().isEmpty())
                    {
                        if (sitelist.isGIDExist(product.generalData.getWebGID()) == false)
                        {
                            Site newsite = new Site(product.generalData.getWebSite(), product.generalData.getWebGID());
                            sitelist.mList.add(newsite);
                        }
                    }
                }
            }
        }
    }
    //----------------------------------------------------------------------files names & utilities
    /*
        loads every saved device file of the application,
        sorted by serial number in descending order
        output: the list will be empty if no file were found
     */
    public ArrayList<Product> getAllProductsInOrder()
    {
        final String filenamePrefix = "W" + FILE_LETTER_START_V4;

        ArrayList<Product> productsList = new ArrayList<>();

        String[] fileList = App.getInstance().fileList();
        for (String name : fileList)
        {
            if (name.substring(0, 2).equals(filenamePrefix))
            {
                // A file that fails to decode is deleted inside loadProductFromFileName, so this
                // scan also removes unreadable device files from disk.
                Product product = loadProductFromFileName(name);
                if (product != null) {
                    if(product.manufacturerData != null && product.manufacturerData.getSN() != null) {
                        productsList.add(product);
                    }
                }
            }
        }

        // Descending order, ignoring case. For example, serial numbers "b2", "A1" and "C3" end up
        // as "C3", "b2", "A1". A pair that throws NullPointerException compares as 1.
        Collections.sort((ArrayList<Product>) productsList, new Comparator<Product>() {
            public int compare(Product a, Product b) {
                try {
                    return b.manufacturerData.getSN().compareToIgnoreCase(a.manufacturerData.getSN());
                }catch (NullPointerException e){
                    return 1;
                }
            }
        });

        return productsList;
    }

    public ArrayList<Product> getAllProductsCache()
    {
        // Loads every file starting with "Current", in the order fileList() gives, with no
        // sorting. Unreadable files are deleted, and products without manufacturerData or serial
        // number are skipped.
        final String fileNamePrefix = "Current";

        ArrayList<Product> cacheProductsList = new ArrayList<>();
        String[] fileList = App.getInstance().fileList();
        for (String fileName : fileList)
        {
            if (fileName.startsWith(fileNamePrefix))
            {
                Product product = loadProductFromFileName(fileName);
                if (product != null) {
                    if (product.manufacturerData != null && product.manufacturerData.getSN() != null) {
                        cacheProductsList.add(product);
                    }
                }
            }
        }

        return cacheProductsList;
    }

    public boolean isDevicePersisted(Product lProduct)
    {
        // True when the device's "WJ" file exists and decodes. A file that fails to decode is
        // deleted as a side effect, so later calls return false as well.
        Product result = loadProduct(lProduct.manufacturerData.getType(), lProduct.manufacturerData.getSN());
        return  result != null;
    }

    private Product loadProduct(int manufacturerType, String uid)
    {
        return loadProductFromFileName(nameByKind(manufacturerType, uid)); // directly using the specific filename of this device
    }

    public JSONObject loadProductBackups(Product lProduct)
    {
        // Never returns null: a missing or unreadable backups file gives an empty JSONObject.
        // Unlike device files, a bad backups file is not deleted.
        return loadProductBackupsFromFileName(nameBackupsByKind(lProduct.manufacturerData.getType(), lProduct.manufacturerData.getSN()));
    }

    public Product loadDfuProduct(int manufacturerType, String uid)
    {
        // Reads the snapshot that saveDfuProduct wrote. uid must be the BLE address string in the
        // same form, colons included, because dfuName keeps it as given. A snapshot that fails to
        // decode is deleted.
        return loadProductFromFileName(dfuName(manufacturerType, uid));
    }

    /*
        load a device from a file content using JSON
        input: the file Name must not include any path !
            input __must be__ a json file content
        output: get the product described in the file, or in a case of issue
            delete the file and get null
     */
    private Product loadProductFromFileName(String fileName)
    {
        // The result stays null on an I/O or JSON error, and also when initFromJSON does not
        // recognise the type.
        Product result = null;

        InputStream fis;
        try
        {
            fis = App.getInstance().openFileInput(fileName);
            JSONObject object = new JSONObject(readInputStream(fis));
            result = initFromJSON(object);
        } catch (IOException | JSONException e){}

        // Any null result deletes the file, including a well-formed file whose "mtype" is not one
        // of the codes handled by initFromJSON.
        if (result == null)
        {
            File fi = App.getInstance().getFileStreamPath(fileName);
            if (fi.exists())
                fi.delete();
        }

        return result;
    }

    private static JSONObject loadProductBackupsFromFileName(String fileName)
    {
        InputStream fis;
        JSONObject object = new JSONObject();
        try
        {
            fis = App.getInstance().openFileInput(fileName);
            object = new JSONObject(readInputStream(fis));
        } catch (IOException | JSONException e){}

        return object;
    }

    public Product initFromJSON(JSONObject object)
    {
        // Reads "mtype", builds the matching product class and lets it decode the rest of the
        // object. For example, {"mtype":18,…} gives a WFIS. Any exception, from getInt or from
        // jsonDecode, gives null, and so does a code with no branch.
        int type;
        Product result = null;

        try
        {
            type = object.getInt("mtype");
            if (type == 18)
            {
                result = new WFIS();
                result.jsonDecode(object);
            }
            else if (type == 242)
            {
                result = new WFIP_EU();
                result.jsonDecode(object);
            }
            else if (type == 250)
            {
                result = new WFIP_US();
                result.jsonDecode(object);
            }
            else if (type == 1)
            {
                result = new WFMB_EU();
                result.jsonDecode(object);
            }
            else if (type == 9)
            {
                result = new WFMB_US();
                result.jsonDecode(object);
            }
            else if (type == 230)
            {
                result = new LRIP_EU();
                result.jsonDecode(object);
            }
            else if (type == 238)
            {
                result = new LRIP_US();
                result.jsonDecode(object);
            }
            else if (type == 117)
            {
                result = new LRFL_EU();
                result.jsonDecode(object);
            }
            else if (type == 126)
            {
                result = new LRFL_US();
                result.jsonDecode(object);
            }
            else if (type == 116)
            {
                result = new LRMS_EU();
                result.jsonDecode(object);
            }
            else if (type == 124)
            {
                result = new LRMS_US();
                result.jsonDecode(object);
            }
            else if (type == 5)
            {
                result = new LRMB_EU();
                result.jsonDecode(object);
            }
            else if (type == 13)
            {
                result = new LRMB_US();
                result.jsonDecode(object);
            }
            else if (type == 8)
            {
                result = new LR_BST_25_EU();
                result.jsonDecode(object);
            }
            else if (type == 36)
            {
                result = new LR_BST_25_US();
                result.jsonDecode(object);
            }
            else if (type == 15)
            {
                result = new LR_BST_AUTONOMOUS_EU();
                result.jsonDecode(object);
            }
            else if (type == 14)
            {
                result = new LR_BST_AUTONOMOUS_US();
                result.jsonDecode(object);
            }
            else if (type == 34)
            {
                result = new BLIS();
                result.jsonDecode(object);
            }
            else if (type == 226)
            {
                result = new BLIP();
                result.jsonDecode(object);
            }
            else if (type == 82)
            {
                result = new BLNR();
                result.jsonDecode(object);
            }
            else if (type == 67)
            {
                result = new WFOL();
                result.jsonDecode(object);
            }
            else if (type == 66)
            {
                result = new BLOL();
                result.jsonDecode(object);
            }
            else if (type == 98)
            {
                result = new BLAG();
                result.jsonDecode(object);
            }
            else if (type == 214) {
                result = new LRIP_FL_EU();
                result.jsonDecode(object);
            }
            else if (type == 222) {
                result = new LRIP_FL_US();
                result.jsonDecode(object);
            }
            else if (type == 38) {
                result = new LRIS_EU();
                result.jsonDecode(object);
            }
            else if (type == 46) {
                result = new LRIS_US();
                result.jsonDecode(object);
            }
            else if (type == 254) {
                result = new TAGGY();
                result.jsonDecode(object);
            } else if (type == 162) {
                result = new SMART_IS();
                result.jsonDecode(object);
            } else if (type == 178) {
                result = new JORO();
                result.jsonDecode(object);
            } else if (type == 16) {
                result = new LRMB_10_EU();
                result.jsonDecode(object);
            } else if (type == 17) {
                result = new LRMB_10_US();
                result.jsonDecode(object);
            } else if (type == 19) {
                result = new LRMB_30_EU();
                result.jsonDecode(object);
            } else if (type == 20) {
                result = new LRMB_30_US();
                result.jsonDecode(object);
            } else if(type == 26) {
                result = new LRIP_WAN();
                result.jsonDecode(object);
            } else if (type == 102) {
                result = new LRAG_EU();
                result.jsonDecode(object);
            } else if (type == 110) {
                result = new LRAG_US();
                result.jsonDecode(object);
            } else if (type == 71) {
                result = new LROL_EU();
                result.jsonDecode(object);
            } else if (type == 79) {
                result = new LROL_US();
                result.jsonDecode(object);
            } else if (type == 35) {
                result = new LR_BST_REACT_EU();
                result.jsonDecode(object);
            } else if (type == 12) {
                result = new LR_BST_REACT_US();
                result.jsonDecode(object);
            } else if (type == 37) {
                result = new LR_BST_4G_EU();
                result.jsonDecode(object);
            } else if (type == 39) {
                result = new LR_BST_4G_US();
                result.jsonDecode(object);
            } else if (type == 40) {
                result = new LR_BST_REACT_4G_EU();
                result.jsonDecode(object);
            } else if (type == 41) {
                result = new LR_BST_REACT_4G_US();
                result.jsonDecode(object);
            } else if (type == 31) {
                result = new LRPM_EU();
                result.jsonDecode(object);
            } else if (type == 32) {
                result = new LRPM_US();
                result.jsonDecode(object);
            } else if (type == 29) {
                result = new LRPR_EU();
                result.jsonDecode(object);
            } else if (type == 30) {
                result = new LRPR_US();
                result.jsonDecode(object);
            } else if (type == 53) {
                result = new LRPR_AG_EU();
                result.jsonDecode(object);
            } else if (type == 54) {
                result = new LRPR_AG_US();
                result.jsonDecode(object);
            } else if (type == 28) {
                result = new LRMS_WAN();
                result.jsonDecode(object);
            }

        } catch (Exception e){ result = null; }

        return result;
    }

    /*
    load current device cache from a file content using JSON
    input: the file cur __must be__ a json file content
    output: get the product described in the file, or in a case of issue simply get null
    */
    private Product loadCurrentProduct(String uid)
    {
        // An empty serial number returns null without touching the disk.
        if (uid.isEmpty())
        {
            return null;
        }

        Product result = null;
        String fileName = String.format("Current%s.txt", uid);

        // A missing file returns null before any open is tried. Unlike loadProductFromFileName, a
        // file that fails to decode is kept on disk.
        if (!App.getInstance().getFileStreamPath(fileName).exists()) return result;
        InputStream fis;
        try
        {
            fis = App.getInstance().openFileInput(fileName);
            JSONObject object = new JSONObject(readInputStream(fis));
            result = initFromJSON(object);
        } catch (IOException | JSONException e){}
        return result;
    }

    public static SiteList getAllSites()
    {
        // file only
        SiteList output = new SiteList();
        // Reads only from the file. A missing or unreadable file gives an empty SiteList.
        File fi = App.getInstance().getFileStreamPath(KNOWN_SITE_FILENAME);
        if (fi.exists())
        {
            InputStream fis;
            try
            {
                fis = new FileInputStream(fi);
                JSONObject object = new JSONObject(readInputStream(fis));
                output.jsonDecode(object);
            } catch (IOException | JSONException e){}
        }

        return output;
    }

    public static void saveAllSites(SiteList list)
    {
        // Deletes the file, then writes the encoded list in full. An IOException is swallowed.
        File fi = App.getInstance().getFileStreamPath(KNOWN_SITE_FILENAME);
        if (fi.exists())
            fi.delete();

        try
        {
            JSONObject object = new JSONObject();
            list.jsonEncode(object);

            FileOutputStream out = App.getInstance().openFileOutput(fi.getName(), Context.MODE_PRIVATE);
            out.write(object.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    /*
    --------------
    V4 platform
    --------------------------------------
    --- communications methods ---
    --------------------------------------
     */

    /*
     * builds the product described by a platform module JSON, null for an unknown type
     */
    public Product convertIJCModuleToProduct(JSONObject productInfoJSON)
    {
        // Parses the module's "manufacturerType" string as hexadecimal: "12" gives 18, which
        // builds a WFIS, and "E2" gives 226, which builds a BLIP. A missing key leaves the value
        // at 0, which no branch matches, so null is returned. Only JSONException is caught, so a
        // string that is not hexadecimal makes parseInt throw out of this method.
        Product product = null;
        int manufacturerType = 0;

        try {
            manufacturerType = Integer.parseInt(productInfoJSON.getString("manufacturerType"), 16);
        } catch (JSONException e)
        {

        }

        if (manufacturerType == 18)
        {
            // Each branch decodes the module with jsonIJCDecode rather than jsonDecode, which
            // reads the stored file format.
            WFIS _product = new WFIS();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 242)
        {
            WFIP_EU _product = new WFIP_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 250)
        {
            WFIP_US _product = new WFIP_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 1)
        {
            WFMB_EU _product = new WFMB_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 9)
        {
            WFMB_US _product = new WFMB_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 34)
        {
            BLIS _product = new BLIS();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 226)
        {
            BLIP _product = new BLIP();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 82)
        {
            BLNR _product = new BLNR();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 67)
        {
            WFOL _product = new WFOL();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 66)
        {
            BLOL _product = new BLOL();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 98)
        {
            BLAG _product = new BLAG();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 5)
        {
            LRMB_EU _product = new LRMB_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 13)
        {
            LRMB_US _product = new LRMB_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 8)
        {
            LR_BST_25_EU _product = new LR_BST_25_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 36)
        {
            LR_BST_25_US _product = new LR_BST_25_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 15)
        {
            LR_BST_AUTONOMOUS_EU _product = new LR_BST_AUTONOMOUS_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 14)
        {
            LR_BST_AUTONOMOUS_US _product = new LR_BST_AUTONOMOUS_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 230)
        {
            LRIP_EU _product = new LRIP_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 238)
        {
            LRIP_US _product = new LRIP_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 117)
        {
            LRFL_EU _product = new LRFL_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 126)
        {
            LRFL_US _product = new LRFL_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 116)
        {
            LRMS_EU _product = new LRMS_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 124)
        {
            LRMS_US _product = new LRMS_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 162)
        {
            SMART_IS _product = new SMART_IS();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 178)
        {
            JORO _product = new JORO();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 214)
        {
            LRIP_FL_EU _product = new LRIP_FL_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 222)
        {
            LRIP_FL_US _product = new LRIP_FL_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 38) {
            LRIS_EU _product = new LRIS_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 46) {
            LRIS_US _product = new LRIS_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 254) {
            TAGGY _product = new TAGGY();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 16) {
            LRMB_10_EU _product = new LRMB_10_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 17) {
            LRMB_10_US _product = new LRMB_10_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 19) {
            LRMB_30_EU _product = new LRMB_30_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 20) {
            LRMB_30_US _product = new LRMB_30_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 26) {
            LRIP_WAN _product = new LRIP_WAN();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 102)
        {
            LRAG_EU _product = new LRAG_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 110)
        {
            LRAG_US _product = new LRAG_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 71)
        {
            LROL_EU _product = new LROL_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 79)
        {
            LROL_US _product = new LROL_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 37)
        {
            LR_BST_4G_EU _product = new LR_BST_4G_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 39)
        {
            LR_BST_4G_US _product = new LR_BST_4G_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 35)
        {
            LR_BST_REACT_EU _product = new LR_BST_REACT_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 12)
        {
            LR_BST_REACT_US _product = new LR_BST_REACT_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 40)
        {
            LR_BST_REACT_4G_EU _product = new LR_BST_REACT_4G_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 41)
        {
            LR_BST_REACT_4G_US _product = new LR_BST_REACT_4G_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 31)
        {
            LRPM_EU _product = new LRPM_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 32)
        {
            LRPM_US _product = new LRPM_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 29)
        {
            LRPR_EU _product = new LRPR_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 30)
        {
            LRPR_US _product = new LRPR_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 53) {
            LRPR_AG_EU _product = new LRPR_AG_EU();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 54) {
            LRPR_AG_US _product = new LRPR_AG_US();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }
        else if (manufacturerType == 28) {
            LRMS_WAN _product = new LRMS_WAN();
            _product.jsonIJCDecode(productInfoJSON);
            product = _product;
        }

        return product;
    }

    public JSONObject getDeviceJSONRepresentationForPlatformAddition(Product product)
    {
        // Combines the product's own platform encoding with its manufacturerData encoding in one
        // object. Each flag is added only when it is true, and errors while adding a flag are
        // ignored.
        JSONObject json = new JSONObject();

        //JSON processing
        product.jsonIJCEncode(json);
        product.manufacturerData.jsonIJCEncode(json);

        if (product.generalData.usesAntiTheft())
        {
            try {
                json.put("usesAntiTheft", product.generalData.usesAntiTheft());
            }
            catch (Exception e)
            {

            }
        }

        if (product.generalData.isAgriculturalStation())
        {
            try
            {
                json.put("isAgriculturalStation", product.generalData.isAgriculturalStation());
            }
            catch (Exception e)
            {

            }
        }

        if(product.generalData.isConnectedProbe()){
            try
            {
                json.put("isConnectedProbe", product.generalData.isConnectedProbe());
                // "probes" is written together with the connected-probe flag, from
                // generalData.getProbes().
                json.put("probes", product.generalData.getProbes());
            }
            catch (Exception e){}
        }

        if(product.generalData.isBoundToRelay()){
            try
            {
                json.put("isBoundToRelay", product.generalData.isBoundToRelay());
            }
            catch (Exception e){}
        }

        // These removals run after every put, so any "id" or "programs" written by either encoder
        // is dropped and an addition payload never carries an identifier.
        json.remove("id");
        json.remove("programs");

        return json;
    }

    public JSONObject getDeviceJSONRepresentationForPlatformUpdate(Product product)
    {
        // Unlike the addition payload, this one sets "id" from the stored platform identifier and
        // leaves out manufacturerData and the flags. It still removes "programs".
        JSONObject json = new JSONObject();

        //JSON processing
        product.jsonIJCEncode(json);
        try {
            json.put("id", product.manufacturerData.getIdIJC());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        json.remove("programs");

        return json;
    }

    public void checkClientIdInSN(Product product, String clientIdInSN)
    {
        // Replaces the product's serial number with clientIdInSN only when several conditions all
        // hold. Both strings must be 14 characters long and share their first 10 characters, the
        // product's characters 11 and 12 must not be "00", and the last two 2-character pairs must
        // be swapped. For example, "ABCDEFGHIJ1234" becomes "ABCDEFGHIJ3412". Identical strings
        // return at once, and every other case leaves the serial number unchanged.
        String deviceSN = product.manufacturerData.getSN();
        if (deviceSN.equals(clientIdInSN))
            return;

        if (deviceSN.length() == 14 && clientIdInSN.length() == 14)
        {
            String product_substring = deviceSN.substring(0, deviceSN.length() - 4);
            String idIJC_substring = clientIdInSN.substring(0, clientIdInSN.length() - 4);

            if (product_substring.equals(idIJC_substring))
            {
                // a "00" client id is kept; swapped client id digit pairs take the given SN
                if(!deviceSN.substring(deviceSN.length() - 4, deviceSN.length() - 2).equals("00")) {
                    // The product's first pair, "12" in the example, must equal the last pair of
                    // the given string, and the next test checks the reverse.
                    if (deviceSN.substring(deviceSN.length() - 4, deviceSN.length() - 2).equals(clientIdInSN.substring(clientIdInSN.length() - 2)))
                    {
                        if (deviceSN.substring(deviceSN.length() - 2).equals(clientIdInSN.substring(clientIdInSN.length() - 4, clientIdInSN.length() - 2)))
                        {
                            product.manufacturerData.setSN(clientIdInSN);
                        }
                    }
                }
            }
        }
    }

    private void convertAllFilesToOutputsModel()
    {
        // Runs once, from the constructor. For every "WJ" and "Current" file, it decodes the
        // product normally and then reads the raw JSON again. Settings from the "valves" array
        // (watering products) or the "programs" array (agricultural products) are copied into
        // product.outputs by index, stopping at the shorter of the two. For example, 3 valves and
        // 2 outputs copy only the first 2. The product is then written back.
        final String filenamePrefix = "W" + FILE_LETTER_START_V4;
        String[] fileList = App.getInstance().fileList();
        for (String fileName : fileList)
        {
            if (fileName.substring(0, 2).equals(filenamePrefix) || fileName.startsWith("Current"))
            {
                Product product = loadProductFromFileName(fileName);
                if (product != null) {
                    if(product.manufacturerData != null && product.manufacturerData.getSN() != null) {
                        InputStream fis;
                        try {
                            fis = App.getInstance().openFileInput(fileName);
                            JSONObject object = new JSONObject(readInputStream(fis));

                            if(product.isWateringProduct()) {
                                // A missing "valves" or "programs" array throws a JSONException
                                // that the outer catch absorbs. That file is then not rewritten.
                                JSONArray valvesArray = (JSONArray) object.getJSONArray("valves");
                                for (int j = 0; j < valvesArray.length() && j < product.outputs.size(); j++) {
                                    JSONObject valveJSON = (JSONObject) valvesArray.getJSONObject(j);

                                    Output valve = product.outputs.get(j);
                                    try {
                                        valve.setName(valveJSON.getString("Name"));
                                        valve.setUseMasterValve(valveJSON.getBoolean("useMasterValve"));
                                        valve.setUseSensor(valveJSON.getBoolean("useSensor"));
                                        // An empty name after copying falls back to resetName(). A
                                        // missing key throws first and skips the rest of that
                                        // output's fields, leaving them as decoded.
                                        if (valve.getName() == null || valve.getName().isEmpty()) {
                                            valve.resetName();
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }else if(product.isAgricultural()){
                                JSONArray programsArray = (JSONArray) object.getJSONArray("programs");
                                for (int j = 0; j < programsArray.length() && j < product.outputs.size(); j++) {
                                    JSONObject programJSON = (JSONObject) programsArray.getJSONObject(j);

                                    Output program = product.outputs.get(j);
                                    try {
                                        program.setUseSensor(programJSON.getBoolean("UseSensor"));
                                        // Type 98 outputs get useMasterValve false and all others
                                        // get true. No master valve value is read from the old
                                        // "programs" entry.
                                        if(product.manufacturerData.getType() == 98){
                                            program.setUseMasterValve(false);
                                        }else{
                                            program.setUseMasterValve(true);
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                            // Each file is rewritten with the method matching its prefix.
                            // saveProduct also adds the product to devicesList, but the
                            // constructor replaces that list by reloading right after the
                            // conversion.
                            if (fileName.startsWith("Current"))
                                saveCurrent(product);
                            else
                                saveProduct(product);
                        } catch (IOException | JSONException e) {
                        }
                    }
                }
            }
        }
    }

    private ArrayList<AgriculturalModuleGroup> getAllAgriculturalModuleGroups()
    {
        // Loads every file whose name starts with "AgriculturalModuleGroup". Files that fail to
        // decode are deleted by the loader and left out of the list.
        final String groupNameFilenamePrefix = "AgriculturalModuleGroup";

        ArrayList<AgriculturalModuleGroup> agriculturalModuleGroup = new ArrayList<>();
        String[] fileList = App.getInstance().fileList();
        for (String fileName : fileList)
        {
            if (fileName.startsWith(groupNameFilenamePrefix))
            {
                AgriculturalModuleGroup group = loadAgriculturalModuleGroupFromFileName(fileName);
                if(group != null)
                {
                    agriculturalModuleGroup.add(group);
                }
            }
        }

        return agriculturalModuleGroup;
    }

    private AgriculturalModuleGroup loadAgriculturalModuleGroupFromFileName(String fileName)
    {
        // Same load-or-delete steps as loadProductFromFileName, with
        // initAgriculturalModuleGroupFromJSON doing the decoding.
        AgriculturalModuleGroup result = null;

        InputStream fis;
        try
        {
            fis = App.getInstance().openFileInput(fileName);
            JSONObject object = new JSONObject(readInputStream(fis));
            result = initAgriculturalModuleGroupFromJSON(object);
        }catch (IOException | JSONException e){}

        if (result == null)
        {
            File fi = App.getInstance().getFileStreamPath(fileName);
            if (fi.exists())
                fi.delete();
        }

        return result;
    }

    public void saveAgriculturalModuleGroup(AgriculturalModuleGroup group)
    {
        // The file is named "AgriculturalModuleGroup<remoteId>.txt" and is deleted before being
        // rewritten. The in-memory list is not updated; addAgriculturalModuleGroupToList does
        // that.
        String fileName = "AgriculturalModuleGroup" + group.getRemoteIdentifier() + ".txt";

        dropAgriculturalModuleGroup(group);

        JSONObject object = new JSONObject();
        group.jsonEncode(object);

        try
        {
            FileOutputStream out = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(object.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException e){}
    }

    public void dropAgriculturalModuleGroup(AgriculturalModuleGroup group)
    {
        // Uses a prefix match on the full file name, so it deletes that file and any file whose
        // name just extends it.
        String basePath = "AgriculturalModuleGroup" + group.getRemoteIdentifier() + ".txt";

        String[] fileList = App.getInstance().fileList();
        for (String currentFileName : fileList)
        {
            if (currentFileName.startsWith(basePath))
            {
                File fi = App.getInstance().getFileStreamPath(currentFileName);
                if (fi.exists())
                    fi.delete();
            }
        }
    }

    /*
    builds an agricultural module group from its JSON
    output: the group, or null when decoding fails
    */
    public AgriculturalModuleGroup initAgriculturalModuleGroupFromJSON(JSONObject object)
    {
        AgriculturalModuleGroup result = null;

        try
        {
            result = new AgriculturalModuleGroup();
            result.jsonDecode(object);
        } catch (Exception e){ result = null; }

        return result;
    }

    public SensorModuleGroup initSensorModuleGroupFromJSON(JSONObject object)
    {
        // Any exception while decoding gives null, which makes loadSensorModuleGroupFromFileName
        // delete the file.
        SensorModuleGroup result;

        try
        {
            result = new SensorModuleGroup();
            result.jsonDecode(object);
        } catch (Exception e){ result = null; }

        return result;
    }

    public ArrayList<AgriculturalModuleGroup> getAgriculturalModuleGroupsList()
    {
        // The lock covers only the read of the field, and the caller gets the shared list rather
        // than a copy.
        synchronized (agriculturalModuleGroupsList){
            return agriculturalModuleGroupsList;
        }
    }

    public AgriculturalModuleGroup getAgriculturalModuleGroup(AgriculturalModuleGroup lGroup)
    {
        return getAgriculturalModuleGroup(lGroup.getRemoteIdentifier());
    }

    public AgriculturalModuleGroup getAgriculturalModuleGroup(String lRemoteIdentifier)
    {
        // A linear scan without taking the list lock. It returns the first group whose remote
        // identifier is exactly equal, or null.
        for (AgriculturalModuleGroup group : agriculturalModuleGroupsList)
        {
            if (group.getRemoteIdentifier().equals(lRemoteIdentifier)){
                return group;
            }
        }

        return null;
    }

    public void addAgriculturalModuleGroupToList(AgriculturalModuleGroup lGroup){
        // Keeps one entry per remote identifier: an existing group with the same identifier is
        // removed, and the argument is appended at the end. No file is written.
        synchronized (agriculturalModuleGroupsList) {
            AgriculturalModuleGroup foundGroup = getAgriculturalModuleGroup(lGroup);

            if(foundGroup != null){
                agriculturalModuleGroupsList.remove(foundGroup);
            }

            agriculturalModuleGroupsList.add(lGroup);
        }
    }

    public AgriculturalModuleGroup getAgriculturalModuleGroupFromProductRemoteIdentifier(String productRemoteIdentifier){
        // Matches the platform identifier of each member product and returns the first group in
        // list order, or null.
        for(AgriculturalModuleGroup group: agriculturalModuleGroupsList){
            for(Product _product: group.getProducts()){
                if(_product.manufacturerData.getIdIJC().equals(productRemoteIdentifier)){
                    return group;
                }
            }
        }

        return null;
    }

    public AgriculturalModuleGroup getAgriculturalModuleGroupFromProduct(Product lProduct){
        for(AgriculturalModuleGroup _group: agriculturalModuleGroupsList){
            // List.contains uses Product.equals, so which products match depends on how that
            // method is defined. Returns null when no group matches.
            if(_group.getProducts().contains(lProduct)){
                return _group;
            }
        }

        return null;
    }

    private ArrayList<SensorModuleGroup> getAllSensorModuleGroups()
    {
        // Loads every file whose name starts with "SensorModuleGroup". Files that fail to decode
        // are deleted and left out of the list.
        final String groupNameFilenamePrefix = "SensorModuleGroup";

        ArrayList<SensorModuleGroup> sensorModuleGroup = new ArrayList<>();
        String[] fileList = App.getInstance().fileList();
        for (String fileName : fileList)
        {
            if (fileName.startsWith(groupNameFilenamePrefix))
            {
                SensorModuleGroup group = loadSensorModuleGroupFromFileName(fileName);
                if(group != null)
                {
                    sensorModuleGroup.add(group);
                }
            }
        }

        return sensorModuleGroup;
    }

    private SensorModuleGroup loadSensorModuleGroupFromFileName(String fileName)
    {
        // Same load-or-delete steps as the agricultural group loader, with
        // initSensorModuleGroupFromJSON doing the decoding.
        SensorModuleGroup result = null;

        InputStream fis;
        try
        {
            fis = App.getInstance().openFileInput(fileName);
            JSONObject object = new JSONObject(readInputStream(fis));
            result = initSensorModuleGroupFromJSON(object);
        }catch (IOException | JSONException e){}

        if (result == null)
        {
            File fi = App.getInstance().getFileStreamPath(fileName);
            if (fi.exists())
                fi.delete();
        }

        return result;
    }

    public void saveSensorModuleGroup(SensorModuleGroup group)
    {
        // The file is named "SensorModuleGroup<remoteId>.txt" and is deleted before being
        // rewritten. Write failures are ignored, and the in-memory list is not updated.
        String fileName = "SensorModuleGroup" + group.getRemoteIdentifier() + ".txt";

        dropSensorModuleGroup(group);

        JSONObject object = new JSONObject();
        group.jsonEncode(object);

        try
        {
            FileOutputStream out = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(object.toString().getBytes());
            out.flush();
            out.close();
        } catch (IOException ignored){}
    }

    public void dropSensorModuleGroup(SensorModuleGroup group)
    {
        // Prefix match on the full file name, the same rule as dropAgriculturalModuleGroup.
        String basePath = "SensorModuleGroup" + group.getRemoteIdentifier() + ".txt";

        String[] fileList = App.getInstance().fileList();
        for (String currentFileName : fileList)
        {
            if (currentFileName.startsWith(basePath))
            {
                File fi = App.getInstance().getFileStreamPath(currentFileName);
                if (fi.exists())
                    fi.delete();
            }
        }
    }

    public SensorModuleGroup getSensorModuleGroup(SensorModuleGroup lGroup)
    {
        return getSensorModuleGroup(lGroup.getRemoteIdentifier());
    }

    public SensorModuleGroup getSensorModuleGroup(String lRemoteIdentifier)
    {
        // A linear scan without taking the list lock. It returns the first group whose remote
        // identifier is exactly equal, or null.
        for (SensorModuleGroup group : sensorModuleGroupsList)
        {
            if (group.getRemoteIdentifier().equals(lRemoteIdentifier)){
                return group;
            }
        }

        return null;
    }

    public void addSensorModuleGroupToList(SensorModuleGroup lGroup){
        // Replaces any group with the same remote identifier and appends the argument, keeping one
        // entry per identifier. Nothing is written to disk.
        synchronized (sensorModuleGroupsList) {
            SensorModuleGroup foundGroup = getSensorModuleGroup(lGroup);

            if(foundGroup != null){
                sensorModuleGroupsList.remove(foundGroup);
            }

            sensorModuleGroupsList.add(lGroup);
        }
    }

    public ArrayList<SensorModuleGroup> getSensorModuleGroupsList()
    {
        // Returns the shared list itself; the lock is released as soon as the method returns.
        synchronized (sensorModuleGroupsList){
            return sensorModuleGroupsList;
        }
    }

    public ArrayList<String> isInSensorModuleGroups(Product sensorModule){

        // Collects the remote identifier of each group whose serial number list contains the
        // product's serial number. A serial number listed twice in one group adds that identifier
        // twice, and an empty result means no group contains it.
        ArrayList<String> groupsContainingProduct = new ArrayList<>();

        for (SensorModuleGroup sensorModuleGroup : sensorModuleGroupsList){
            for(String sensorModuleSNInGroup : sensorModuleGroup.getProductsSerialNumbers()){
                if(sensorModuleSNInGroup.equals(sensorModule.manufacturerData.getSN())){
                    groupsContainingProduct.add(sensorModuleGroup.getRemoteIdentifier());
                }
            }
        }

        return groupsContainingProduct;
    }
}
