/*
 * Groups sensor-module devices, giving their configured sensors as one list and cloning itself by
 * JSON-encoding and rebuilding through DataManager.
 */
package fr.welmevio.solemwf.data_model.models

import fr.welmevio.solemwf.data_model.DataManager
import org.json.JSONObject

class SensorModuleGroup : DeviceGroup() {
    private var inputs = ArrayList<Input>()

    /**
     * Builds a new list from each product's settedSensors on every call.
     */
    fun getInputs(): ArrayList<Input> {
        val res = ArrayList<Input>()
        for (sm in products) {
            res.addAll(sm.inputsData.settedSensors)
        }
        return res
    }

    fun setInputs(inputs: ArrayList<Input>) {
        this.inputs = inputs
    }

    override fun clone(): SensorModuleGroup {
        val jsonData = JSONObject()
        jsonEncode(jsonData)
        return DataManager.getInstance().initSensorModuleGroupFromJSON(jsonData)
    }

    fun copyFieldsTo(other: SensorModuleGroup) {
        super.copyFieldsTo(other)
    }
}
