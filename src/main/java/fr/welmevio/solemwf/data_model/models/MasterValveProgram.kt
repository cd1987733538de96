/*
 * Holds one master-valve program, made of a name, an ordered list of MasterValveWindow entries, a
 * program type, an id and two timestamp strings, and moves it between memory, two JSON shapes and
 * Android parcels. jsonEncode and jsonDecode use the ProgramName and StartEnds keys. jsonIJCEncode
 * and jsonIJCDecode use name and windows, plus a nested programCharacteristics object that carries
 * programType. Each window is encoded and decoded by the matching method of MasterValveWindow.
 * Reading name can rewrite the stored name through checkTrads.
 */
package fr.welmevio.solemwf.data_model.models

import android.os.Parcel
import android.os.Parcelable
import fr.welmevio.solemwf.R
import fr.welmevio.solemwf.data_model.App
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MasterValveProgram : Parcelable {

    /**
     * The encoders dereference every entry with !!, so a null window makes them throw.
     */
    lateinit var mStartEnds: ArrayList<MasterValveWindow?>
    private var mName: String? = null
    /**
     * Set to 3 by the no-argument constructor. After that, only jsonIJCDecode changes it.
     */
    var programType: Int = 0
        private set

    var id: String? = null

    var updatedAt: String? = null
    var sentAt: String? = null

    /**
     * The getter runs checkTrads first, so a plain read can change mName in place.
     */
    var name: String?
        get() {
            checkTrads()
            return mName
        }
        set(name) {
            mName = name
        }


    constructor() {
        mStartEnds = ArrayList()
        mName = ""
        programType = 3
        id = ""
        resetAll()
    }

    /**
     * Reads in the same order writeToParcel writes: name, windows, updatedAt, sentAt. id and
     * programType are not read here, so they keep their initial values.
     */
    private constructor(inParcel: Parcel) {
        mName = inParcel.readString()
        mStartEnds = ArrayList()
        inParcel.readTypedList(mStartEnds, MasterValveWindow.CREATOR)
        updatedAt = inParcel.readString()
        sentAt = inParcel.readString()
    }

    /**
     * Leaves id and programType as they are.
     */
    fun resetAll() {
        mStartEnds.clear()
        mName = ""
        updatedAt=""
        sentAt=""
    }

    /**
     * True for any program with no windows, whatever its name or id holds.
     */
    fun isReset(): Boolean {
        return mStartEnds.isEmpty()
    }

    // Replaces a known translated "Station" prefix with the current locale's one
    private fun checkTrads() {
        for (t in trads) {
            // The trailing space requires a whole-word prefix: "Station 2" matches, "Stationary"
            // does not.
            if (mName!!.startsWith("$t ")) {
                val r = App.getInstance().getString(R.string.station)
                // Because the name starts with t, the first regex match is the prefix itself. The
                // loop stops at the first entry that matches.
                mName = mName!!.replaceFirst(t.toRegex(), r)
                break
            }
        }
    }

    fun sortStartEnds() {
        // Windows without a time go last, the others are ordered by their first time value
        mStartEnds.sortWith(Comparator<MasterValveWindow?> { u, v ->
            val ru = IntArray(1)
            // The slots start at 0, so a null window leaves 0s and is not treated as timeless.
            val rm = IntArray(1)
            val vu = IntArray(1)
            val vm = IntArray(1)
            u?.getTime(ru, rm)
            v?.getTime(vu, vm)
            // Only the first slots are compared for order, and the second slots only count in the
            // timeless test. For example, u=(-1,-1) and v=(5,0) give 1, u=(3,0) and v=(5,0) give
            // -1, and u=(5,9) and v=(5,1) give 0.
            if (ru[0] != -1 || rm[0] != -1 || vu[0] != -1 || vm[0] != -1) {
                if (ru[0] == -1 && rm[0] == -1)
                    return@Comparator 1
                return@Comparator if (vu[0] == -1 && vm[0] == -1 || ru[0] < vu[0]) -1 else if (ru[0] == vu[0]) 0 else 1
            }
            0
        })
    }

    /**
     * Copies only the windows. Name, id, type and timestamps of dstPgm stay as they are.
     */
    fun copyProgrammingFieldsToProgram(dstPgm: MasterValveProgram) {
        dstPgm.mStartEnds.clear()
        // ArrayList(mStartEnds) copies only the list, so both programs then share the same
        // MasterValveWindow objects.
        dstPgm.mStartEnds.addAll(ArrayList(mStartEnds))
    }

    /**
     * Copies name, windows and timestamps but not id or programType.
     */
    fun copyFieldsToProgram(dstPgm: MasterValveProgram) {
        dstPgm.mName = mName
        dstPgm.mStartEnds.clear()
        dstPgm.mStartEnds.addAll(ArrayList(mStartEnds))
        dstPgm.updatedAt = updatedAt
        dstPgm.sentAt = sentAt
    }

    /**
     * Checks window count, then each non-null window here against the one at the same index, then
     * names. dstPgm.name goes through its getter, so the other program's name may be rewritten
     * before the comparison.
     */
    fun isDifferent(dstPgm: MasterValveProgram): Boolean {
        if (mStartEnds.size != dstPgm.mStartEnds.size) {
            return true
        }
        run {
            var i = 0
            while (i < mStartEnds.size && i < dstPgm.mStartEnds.size) {
                val thisSE = mStartEnds[i]
                if (thisSE != null) {
                    val testSE = dstPgm.mStartEnds[i]!!
                    if (testSE.isDifferent(thisSE)) {
                        return true
                    }
                }
                i++
            }
        }

        return dstPgm.name != mName
    }

    fun jsonEncode(): JSONObject {
        val jo = JSONObject()
        try {
            jo.put(JSON_CTES_NAME, mName)
            val ja = JSONArray()
            for (curSE in mStartEnds) {
                ja.put(curSE!!.jsonEncode())
            }
            jo.put(JSON_CTES_STARTENDS, ja)
            // id is always written here, and JSONObject.put with a null value removes the key
            // instead of storing it.
            jo.put(JSON_CTES_WEB_ID, id)
            jo.put(JSON_CTES_UPDATED_AT, updatedAt)
            jo.put(JSON_CTES_SENT_AT, sentAt)
        } catch (err: JSONException) {
        }

        return jo
    }

    fun jsonIJCEncode(): JSONObject {
        val jo = JSONObject()
        try {
            jo.put(JSON_CTES_WEB_NAME, mName)
            val ja = JSONArray()
            for (curSE in mStartEnds) {
                ja.put(curSE!!.jsonIJCEncode())
            }
            jo.put(JSON_CTES_WEB_WINDOWS, ja)
            val joCharac = JSONObject()
            joCharac.put(JSON_CTES_WEB_TYPE, programType)
            jo.put("programCharacteristics", joCharac)
            // An empty or null id is left out of this shape.
            if (!id.isNullOrEmpty()) {
                jo.put(JSON_CTES_WEB_ID, id)
            }
        } catch (err: JSONException) {
        }

        return jo
    }

    fun jsonIJCDecode(jo: JSONObject) {
        try {
            // Each field has its own try, so a missing key keeps that field's current value and
            // decoding carries on.
            mName = jo.getString(JSON_CTES_WEB_NAME)
        } catch (err: JSONException) {
        }

        try {
            val ja = jo.getJSONArray(JSON_CTES_WEB_WINDOWS)
            // The windows are rebuilt from the array, which a reset program needs.
            mStartEnds.clear()
            for (i in 0 until ja.length()) {
                val curSE = MasterValveWindow()
                curSE.jsonIJCDecode(ja.get(i) as JSONObject)
                mStartEnds.add(curSE)
            }
        } catch (err: JSONException) {
        }

        try {
            val joCharac = jo.getJSONObject("programCharacteristics")
            // A missing programCharacteristics object or programType key keeps the current type.
            programType = joCharac.getInt(JSON_CTES_WEB_TYPE)
        } catch (err: JSONException) {
        }

        try {
            id = jo.getString(JSON_CTES_WEB_ID)
        } catch (err: JSONException) {
        }

        try {
            updatedAt = jo.getString(JSON_CTES_UPDATED_AT)
        } catch (err: JSONException) {
        }

        try {
            sentAt = jo.getString(JSON_CTES_SENT_AT)
        } catch (err: JSONException) {
        }

    }

    fun jsonDecode(jo: JSONObject) {
        try {
            mName = jo.getString(JSON_CTES_NAME)
        } catch (err: JSONException) {
        }

        try {
            // getJSONArray throws before clear runs, so a missing StartEnds array keeps the
            // existing windows.
            val ja = jo.getJSONArray(JSON_CTES_STARTENDS)
            mStartEnds.clear()
            for (i in 0 until ja.length()) {
                val curSE = MasterValveWindow()
                curSE.jsonDecode(ja.get(i) as JSONObject)
                mStartEnds.add(curSE)
            }
        } catch (err: JSONException) {
        }

        try {
            id = jo.getString(JSON_CTES_WEB_ID)
        } catch (err: JSONException) {
        }

        try {
            updatedAt = jo.getString(JSON_CTES_UPDATED_AT)
        } catch (err: JSONException) {
        }

        try {
            sentAt = jo.getString(JSON_CTES_SENT_AT)
        } catch (err: JSONException) {
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(mName)
        // writeTypedList writes each window through its own writeToParcel, and the constructor
        // reads them back with MasterValveWindow.CREATOR.
        out.writeTypedList(mStartEnds)
        out.writeString(updatedAt)
        out.writeString(sentAt)
    }

    companion object {

        private val JSON_CTES_NAME = "ProgramName"
        private val JSON_CTES_STARTENDS = "StartEnds"
        private val JSON_CTES_WEB_NAME = "name"
        private val JSON_CTES_WEB_ID = "id"
        private val JSON_CTES_WEB_WINDOWS = "windows"
        private val JSON_CTES_WEB_CHARAC = "programCharacteristics"
        private val JSON_CTES_WEB_TYPE = "programType"
        /**
         * Both jsonEncode and both decoders use this exact spelling. Changing it makes decoding
         * miss values stored under the old key.
         */
        private val JSON_CTES_UPDATED_AT = "realyUpdatedAt"
        private val JSON_CTES_SENT_AT = "sentAt"

        @JvmField
        val CREATOR: Parcelable.Creator<MasterValveProgram> =
            object : Parcelable.Creator<MasterValveProgram> {
                override fun createFromParcel(inParcel: Parcel): MasterValveProgram {
                    return MasterValveProgram(inParcel)
                }

                override fun newArray(size: Int): Array<MasterValveProgram?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Prefixes checkTrads tries in this order, and the first one followed by a space wins.
         */
        private val trads = arrayOf(
            "Station", "Stanica", "Sekce", "Station", "Station",
            "Στάση", "Kör", "Stazione",
            "Sekcja", "Estação", "Zona", "Estación", "İstasyon"
        )
    }
}
