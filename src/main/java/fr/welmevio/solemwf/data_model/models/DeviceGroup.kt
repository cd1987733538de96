/*
 * DeviceGroup stores a named group of products by serial number, with an optional address and
 * coordinates and three weather JSON objects. The serial list is the real membership. `products`
 * rebuilds Product objects from it through DataManager on every read. Two JSON formats are
 * supported: one writes and reads serial numbers under "modules". The IJC one writes IJC ids, then
 * reads objects carrying an "id" and maps each back to a serial number through DataManager.
 * `clone` round-trips through the serial format, while `copyFieldsTo` copies every field directly.
 */
package fr.welmevio.solemwf.data_model.models

import android.location.Address

import fr.welmevio.solemwf.data_model.DataManager
import fr.welmevio.solemwf.data_model.products.Product

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class DeviceGroup {
    /**
     * An empty string means no remote id, and the encoders then omit "id".
     */
    var remoteIdentifier: String = ""

    var ownerIdentifier: String = ""

    var name: String = ""

    var productsSerialNumbers: ArrayList<String> = ArrayList<String>()

    // Built from the stored serial numbers, keeping only those known to the DataManager
    var products: ArrayList<Product> = ArrayList<Product>()
        get() {
            // A new list is built on each read, so changing the returned list never changes the
            // group's membership.
            val tabProducts = ArrayList<Product>()
            this.productsSerialNumbers.filter { serialNumber ->
                serialNumber.isNotEmpty()
                        && DataManager.getInstance().getDevice(serialNumber) != null
            }.map { serialNumber ->
                tabProducts.add(DataManager.getInstance().getDevice(serialNumber))
            }
            return tabProducts
        }
        set(devices) {
            // The getter never reads this backing field, so later reads and JSON output still come
            // only from productsSerialNumbers.
            field = devices
        }

    var locationLabel: String = ""

    /**
     * Double.MAX_VALUE marks an unset coordinate; isLocationSet and both decoders rely on this
     * value.
     */
    var latitude: Double = Double.MAX_VALUE

    var longitude: Double = Double.MAX_VALUE

    /**
     * The weather objects are never written by either encoder; only copyFieldsTo carries them to
     * another group.
     */
    var dailyWeather: JSONObject? = null

    var hourlyWeather: JSONObject? = null

    var weeklyWeather: JSONObject? = null

    open fun getLocationString(address: Address): String {
        var locationString: String = ""

        var lineIndex = 0
        while (lineIndex <= address.maxAddressLineIndex) {
            locationString += address.getAddressLine(lineIndex)

            // The separator goes only between lines, so no trailing ", " is left.
            if (lineIndex < address.maxAddressLineIndex)
                locationString += ", "

            lineIndex += 1
        }

        return locationString
    }

    open fun getLocationStringWithoutFirst(address: Address): String {
        var locationString: String = ""

        var lineIndex = 1
        while (lineIndex <= address.maxAddressLineIndex) {
            locationString += address.getAddressLine(lineIndex)

            if (lineIndex < address.maxAddressLineIndex)
                locationString += ", "

            lineIndex += 1
        }

        return locationString
    }

    open fun setLocation(address: Address) {
        this.locationLabel = getLocationString(address)
        this.latitude = address.getLatitude()
        this.longitude = address.getLongitude()
    }

    /**
     * An address with coordinates but no lines gives an empty label, so the location still counts
     * as unset.
     */
    fun isLocationSet(): Boolean {
        return (
            !this.locationLabel.isEmpty()
                && this.latitude != Double.MAX_VALUE
                && this.longitude != Double.MAX_VALUE
            )
    }

    open fun removeProduct(product: Product) {
        // ArrayList.remove drops only the first matching serial if the same one was stored twice.
        this.productsSerialNumbers.remove(product.manufacturerData!!.getSN())
    }

    /**
     * Any exception is swallowed, so json may be left partly filled with no sign to the caller.
     */
    open fun jsonEncode(json: JSONObject) {
        try {
            if (this.remoteIdentifier.isNotEmpty())
                json.put("id", this.remoteIdentifier)

            if (this.ownerIdentifier.isNotEmpty())
                json.put("owner", this.ownerIdentifier)

            if (this.name.isNotEmpty())
                json.put("name", this.name)

            val devicesJSONList = mutableListOf<String>()

            // Reading products already limits this to devices DataManager knows, so unknown
            // serials are never written.
            this.products.filter { product ->
                product.manufacturerData!!.getSN().isNotEmpty()
                        && DataManager.getInstance().getDevice(product) != null
            }.map { p ->
                devicesJSONList.add(p.manufacturerData!!.getSN())
            }

            // "modules" is always written, as an empty array when no device qualifies.
            json.put("modules", JSONArray(devicesJSONList))

            if (this.isLocationSet()) {
                json.put("address", this.locationLabel)
                json.put("latitude", this.latitude)
                json.put("longitude", this.longitude)
            }
        } catch (exception: Exception) {
        }
    }

    /**
     * optString gives "" for missing keys, which resets the field to its unset state.
     */
    open fun jsonDecode(jsonRepresentation: JSONObject) {
        this.remoteIdentifier = jsonRepresentation.optString("id")
        this.ownerIdentifier = jsonRepresentation.optString("owner")
        this.name = jsonRepresentation.optString("name")

        try {
            // The list is replaced first, and replaced again on failure, so a missing or malformed
            // "modules" leaves no partial membership.
            this.productsSerialNumbers = ArrayList<String>()
            val devicesSerialNumbers = jsonRepresentation.getJSONArray("modules")

            for (i in 0 until devicesSerialNumbers.length())
                devicesSerialNumbers.getString(i).apply {
                    if (this.isNotEmpty())
                        this@DeviceGroup.productsSerialNumbers.add(this)
                }
        } catch (exception: Exception) {
            this@DeviceGroup.productsSerialNumbers = ArrayList()
        }

        this.locationLabel = (jsonRepresentation.optString("address"))
        // Missing or non-numeric coordinates fall back to MAX_VALUE, which means unset.
        this.latitude = (jsonRepresentation.optDouble("latitude", Double.MAX_VALUE))
        this.longitude = (jsonRepresentation.optDouble("longitude", Double.MAX_VALUE))
    }

    /**
     * Unlike jsonEncode, JSON errors here reach the caller.
     */
    @Throws(JSONException::class)
    open fun jsonIJCEncode(json: JSONObject) {
        if (this.remoteIdentifier.isNotEmpty())
            json.put("id", this.remoteIdentifier)

        if (this.ownerIdentifier.isNotEmpty())
            json.put("owner", this.ownerIdentifier)

        if (this.name.isNotEmpty())
            json.put("name", this.name)

        val devicesJSON = JSONArray()

        // Products with an empty IJC id are left out of "modules".
        this.products.filter { product ->
            product.manufacturerData!!.getIdIJC().isNotEmpty()
        }.map { product ->
            devicesJSON.put(product.manufacturerData!!.getIdIJC())
        }

        json.put("modules", devicesJSON);

        if (this.isLocationSet()) {
            json.put("address", this.locationLabel);
            json.put("latitude", this.latitude);
            json.put("longitude", this.longitude);
        }
    }

    open fun jsonIJCDecode(jsonRepresentation: JSONObject) {
        this.remoteIdentifier = jsonRepresentation.optString("id")
        this.ownerIdentifier = jsonRepresentation.optString("owner")
        this.name = jsonRepresentation.optString("name")

        try {
            this.productsSerialNumbers = ArrayList<String>()
            val devicesIJC = jsonRepresentation.getJSONArray("modules")
            for (i in 0 until devicesIJC.length())
                // Entries that are not JSON objects give null and are skipped.
                devicesIJC.optJSONObject(i)?.apply {
                    // Ids that DataManager cannot map to a device are dropped, so only known
                    // devices are stored, by serial number.
                    this.optString("id").let { id ->
                        if (id.isNotEmpty()
                            && DataManager.getInstance().getDeviceWithPlatformId(id) != null)
                        this@DeviceGroup.productsSerialNumbers.add(DataManager.getInstance().getDeviceWithPlatformId(id)!!.manufacturerData!!.getSN())
                    }

                }
        } catch (exception: Exception) {
            this.productsSerialNumbers = ArrayList()
        }

        this.locationLabel = (jsonRepresentation.optString("address"))
        this.latitude = (jsonRepresentation.optDouble("latitude", Double.MAX_VALUE))
        this.longitude = (jsonRepresentation.optDouble("longitude", Double.MAX_VALUE))
    }

    /**
     * The copy loses the weather objects, serials unknown to DataManager, and a location that
     * isLocationSet rejects.
     */
    open fun clone(): DeviceGroup {
        val deviceGroupJSON: JSONObject = JSONObject()

        this.jsonEncode(deviceGroupJSON)

        val groupCopy = DeviceGroup()
        groupCopy.jsonDecode(deviceGroupJSON)

        return groupCopy
    }

    open fun copyFieldsTo(other: DeviceGroup) {
        other.remoteIdentifier = this.remoteIdentifier
        other.ownerIdentifier = this.ownerIdentifier
        other.name = this.name
        // A new list is made so later edits to either group's serials do not affect the other; the
        // weather objects are shared by reference.
        other.productsSerialNumbers = ArrayList(this.productsSerialNumbers)
        other.locationLabel = this.locationLabel
        other.latitude = this.latitude
        other.longitude = this.longitude
        other.dailyWeather = this.dailyWeather
        other.hourlyWeather = this.hourlyWeather
        other.weeklyWeather = this.weeklyWeather
    }
}
