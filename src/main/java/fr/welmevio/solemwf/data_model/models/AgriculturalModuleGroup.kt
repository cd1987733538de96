/*
 * Models an agricultural module group that keeps DeviceGroup's JSON encoding and field copying
 * unchanged. It adds a clone built through JSON and a lookup for its master valve product.
 */
package fr.welmevio.solemwf.data_model.models

import fr.welmevio.solemwf.data_model.DataManager
import fr.welmevio.solemwf.data_model.products.Product
import org.json.JSONException
import org.json.JSONObject

class AgriculturalModuleGroup : DeviceGroup() {

    override fun jsonEncode(json: JSONObject) {
        super.jsonEncode(json)
    }

    override fun jsonDecode(jsonRepresentation: JSONObject) {
        super.jsonDecode(jsonRepresentation)
    }

    @Throws(JSONException::class)
    override fun jsonIJCEncode(json: JSONObject) {
        super.jsonIJCEncode(json)
    }

    override fun jsonIJCDecode(jsonRepresentation: JSONObject) {
        super.jsonIJCDecode(jsonRepresentation)
    }

    /**
     * Copies by encoding to JSON and rebuilding through DataManager, so only fields that
     * jsonEncode writes carry over.
     */
    override fun clone(): AgriculturalModuleGroup {
        val json = JSONObject()
        this.jsonEncode(json)

        return DataManager.getInstance().initAgriculturalModuleGroupFromJSON(json)
    }

    fun copyFieldsTo(other: AgriculturalModuleGroup) {
        super.copyFieldsTo(other)
    }

    /**
     * Returns the first product, in list order, that is flagged as the master valve, or null when
     * none is.
     */
    fun getMasterValveProduct(): Product? {
        for (product in this.products) {
            if (product.isAgriculturalModuleGroupMasterValve())
                return product
        }
        return null
    }
}
