/*
 * Holds a fixed set of twelve master-valve programs, created in the constructor and then reset,
 * copied, compared and reloaded in place. The JSON decoders first reset every program and give it
 * a default "station N" name, then apply whatever entries the array supplies, so absent entries
 * keep their defaults. There are two JSON forms: the full one also carries the just-created flag,
 * and the IJC one carries only the programs.
 */
package fr.welmevio.solemwf.data_model.models

import fr.welmevio.solemwf.R
import fr.welmevio.solemwf.data_model.App
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MasterValveData/* constructeur */(nbStations: Int) {

    @JvmField
    var mPrograms: Array<MasterValveProgram?> = arrayOfNulls(12)
    var irriMax = 12
    var isJustCreated: Boolean = false
    init {
        for (i in 0 until irriMax) {
            mPrograms[i] = MasterValveProgram()
        }
        isJustCreated = false
        // A new object therefore starts with reset programs named by position.
        this.resetAll()
    }

    fun resetAll() {
        for (i in mPrograms.indices) {
            mPrograms[i]!!.resetAll()
            // Locale.FRANCE fixes number formatting whatever the device locale; index 4 gives the
            // station label followed by " 5".
            val station =  String.format(Locale.FRANCE,"%s %d", App.getInstance().getString(R.string.station), (i + 1))
            mPrograms[i]!!.name = station
        }
    }
    fun isReset() : Boolean {
        for (i in  mPrograms.indices) {
            if (!mPrograms[i]!!.isReset()) {
                // cette station n'est pas defaut
                return false
            }
        }
        // toute les stations sont par defaut
        return true
    }

    fun copyFieldsTo(to: MasterValveData) {
        // Writes into the target's existing program objects, so the target needs at least as many
        // slots as this one.
        for ( ind in mPrograms.indices) mPrograms[ind]!!.copyFieldsToProgram( to.mPrograms [ind]!! )
    }
    fun isProgramDifferent(toCmp: MasterValveData): Boolean {
        // A size mismatch counts as different before any element is compared.
        if (mPrograms.size != toCmp.mPrograms.size) return true
        for (  indice in mPrograms.indices) if (mPrograms[indice]!!.isDifferent( toCmp.mPrograms[indice]!! ))return true
        return false
    }

    fun jsonEncode(jo: JSONObject) {
        try {
            val ja = JSONArray()
            for ( ind in  mPrograms.indices) ja.put(mPrograms [ind]!!.jsonEncode())
            jo.put(JSON_CTES_PROGRAMS, ja)

            jo.put(JSON_CTES_JUSTCREATED, isJustCreated)
        } catch (e: JSONException) {
            // Encoding errors are rethrown unchecked, whereas both decoders catch and ignore them.
            throw RuntimeException(e)
        }

    }
    fun jsonIJCEncode(jo: JSONObject) {
        try {
            val ja = JSONArray()
            for (i in  mPrograms.indices)  ja.put(mPrograms[i]!!.jsonIJCEncode())
            jo.put(JSON_CTES_PROGRAMS, ja)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }

    }
    fun jsonDecode(jo: JSONObject) {
        try {
            // If the key is missing, this throws before the reset loop runs, so the object keeps
            // its previous contents.
            val ja = jo.getJSONArray(JSON_CTES_PROGRAMS)
            for (i in  mPrograms.indices) {
                // remise a zero
                mPrograms[i]!!.resetAll()
                val station = String.format(Locale.FRANCE,"%s %d", App.getInstance().getString(R.string.station), (i + 1))
                mPrograms[i]!!.name = station
            }

            // Entries past the twelfth are ignored; an array of 3 leaves programs 4 to 12 reset
            // with default names.
            for (indice in 0 until ja.length()) {
                if (indice < mPrograms.size) {
                    val subJS2 = ja.getJSONObject(indice)
                    mPrograms[indice]!!.jsonDecode(subJS2)
                    // An empty or null decoded name falls back to the positional default.
                    if (mPrograms[indice]!!.name.isNullOrEmpty()) {
                        val station = String.format(Locale.FRANCE,"%s %d", App.getInstance().getString(R.string.station), indice + 1)
                        mPrograms[indice]!!.name = station
                    }
                }
            }

            // optBoolean gives false when the key is absent.
            isJustCreated = jo.optBoolean(JSON_CTES_JUSTCREATED)
        } catch (e: JSONException) {
        }

    }
    /**
     * Follows the same steps as jsonDecode but uses the IJC program form and leaves isJustCreated
     * unchanged.
     */
    fun jsonIJCDecode(jo: JSONObject) {
        try {
            val ja = jo.getJSONArray(JSON_CTES_PROGRAMS)
            for (i in  mPrograms.indices) {
                // remise a zero
                mPrograms[i]!!.resetAll()
                val station = String.format(Locale.FRANCE,"%s %d", App.getInstance().getString(R.string.station), (i + 1))
                mPrograms[i]!!.name = station
            }

            for (indice in 0 until ja.length()) {
                if (indice < mPrograms.size) {
                    val subJS2 = ja.getJSONObject(indice)
                    mPrograms[indice]!!.jsonIJCDecode(subJS2)
                    if (mPrograms[indice]!!.name.isNullOrEmpty()) {
                        val station = String.format(Locale.FRANCE,"%s %d", App.getInstance().getString(R.string.station), indice + 1)
                        mPrograms[indice]!!.name = station
                    }
                }
            }
        } catch (e: JSONException) {
        }

    }
    fun isProgrammingDifferent(toCmp: MasterValveData): Boolean {
        if (mPrograms.size != toCmp.mPrograms.size) return true
        for ( indice in  mPrograms.indices) if (mPrograms[indice]!!.isDifferent(toCmp.mPrograms[indice]!!)) return true
        return false
    }
    companion object {
        const val JSON_CTES_JUSTCREATED = "masterValveProgramsJustCreated"
        /**
         * Both encoders and both decoders share this key, so the two JSON forms store their
         * programs under the same name.
         */
        private const val JSON_CTES_PROGRAMS = "programs"
    }

}
