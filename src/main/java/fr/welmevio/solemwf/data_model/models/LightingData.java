/*
 * Models four lighting relay lines, each a RelayLine, plus a justCreated flag. The constructor
 * builds the four lines before resetAll runs, because resetAll resets and renames each one;
 * isReset checks against the same default names, so both must format names identically. There are
 * two JSON shapes: jsonEncode and jsonDecode round-trip the lines and the flag under "lines",
 * while the IJC pair writes a "programs" array plus a name list and reads back only "programs".
 */
package fr.welmevio.solemwf.data_model.models;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightingData {
    public RelayLine[] mLines;
    public static final String JSON_CTES_JUSTCREATED = "lightingProgramsJustCreated";

    // Constructor
    public LightingData() {
        // The size 4 is repeated as a literal in several loops below rather than read from
        // mLines.length, so changing it means changing each of those loops.
        mLines = new RelayLine[4];

        for (int i = 0; i < 4; i++) {
            mLines[i] = new RelayLine();
        }

        // Field initializers run before this body, so justCreated is already false here; resetAll
        // does not touch it.
        justCreated = false;
        resetAll();
    }

    //justCreated
    private boolean justCreated = false;
    public boolean isJustCreated() {return justCreated;}
    public void setJustCreated(boolean value) {justCreated = value;}


    // Remettre à zéro tout et mettre des titres par défaut
    public void resetAll() {
        for (int stationNumber = 0; stationNumber < 4; stationNumber++) {
            mLines[stationNumber].doReset();
            // The default name is the localized "ligne" resource followed by the 1-based number,
            // so index 0 gives that text plus " 1"; Locale.FRANCE fixes how the number is
            // formatted.
            String tmpString = String.format(Locale.FRANCE,"%s %d", App.getInstance().getString(R.string.ligne), stationNumber+1);
            mLines[stationNumber].setName(tmpString);
        }
    }
    // Vérifier si le système est à son état initial
    public boolean isReset() {

        for (int stationNumber = 0; stationNumber < 4; stationNumber++) {
            if (!mLines[stationNumber].isReset())
                return false;
            // The name is rebuilt from the current resource on each call, so a line counts as
            // reset only while its name equals that default text exactly.
            String tmpString = String.format(Locale.FRANCE,"%s %d", App.getInstance().getString(R.string.ligne), stationNumber+1);
            if (!tmpString.equals(mLines[stationNumber].getName()))
                return false;
        }

        return true;
    }
    public void copyFieldsTo(LightingData mWDDestination) {
        // Only the lines are copied; the destination's justCreated flag is left unchanged.
        for (int stationNumber = 0; stationNumber < 4; stationNumber++) {
            mLines[stationNumber].copyFieldsTo(mWDDestination.mLines[stationNumber]);
        }
    }
    public boolean isProgrammingDifferent(LightingData other) {
        // justCreated plays no part in this comparison; only the line count and each line's own
        // isDifferent decide the result.
        if (mLines.length != other.mLines.length) {
            return true;
        }
        for (int stationNumber = 0; stationNumber < mLines.length; stationNumber++) {
            if (mLines[stationNumber].isDifferent(other.mLines[stationNumber])) {
                return true;
            }
        }

        return false;
    }

    // JSON : Constantes
    private static final String JSON_CTES_WIRES = "lines";

    // JSON Encodeur
    public void jsonEncode(JSONObject object) {
        try {
            JSONObject tmpJSONObject;
            JSONArray tmpJSONArrayLines = new JSONArray();

            for (int relayNumber = 0; relayNumber < 4; relayNumber++) {
                tmpJSONObject = new JSONObject();
                mLines[relayNumber].jsonEncode(tmpJSONObject);
                tmpJSONArrayLines.put(tmpJSONObject);
            }

            // Any JSONException is swallowed, so after a failure the object may hold the lines
            // without the flag, or neither.
            object.put(JSON_CTES_WIRES, tmpJSONArrayLines);
            object.put(JSON_CTES_JUSTCREATED, justCreated);

        } catch (JSONException jse) {}
    }
    // JSON Encodeur pour IJC*
    private static final String JSON_CTES_WEB_PROGRAMS = "programs";
    private static final String JSON_CTES_WEB_VALVES = "stationsName";
    public void jsonIJCEncode(JSONObject object) {
        try {
            JSONObject tmpJSONObject;
            JSONArray tmpJSONArrayLines = new JSONArray();

            for (int lineNumber = 0; lineNumber < 4; lineNumber++) {
                tmpJSONObject = new JSONObject();
                mLines[lineNumber].jsonIJCEncode(tmpJSONObject);
                tmpJSONArrayLines.put(tmpJSONObject);
            }
            // Lines go under "programs" and their names go under "stationsName" in a separate
            // array with the same index order.
            object.put(JSON_CTES_WEB_PROGRAMS, tmpJSONArrayLines);

            //tableau des titres des stations/lignes
            tmpJSONArrayLines = new JSONArray();
            for (int lineNumber = 0; lineNumber < 4; lineNumber++) {
                tmpJSONArrayLines.put(mLines[lineNumber].getName());
            }
            //Mettre dans l'objet correspondant au nom de JSON d'IJC
            object.put(JSON_CTES_WEB_VALVES, tmpJSONArrayLines);
        } catch (JSONException ignored) {}
    }
    // JSON Décodeur
    public void jsonDecode(JSONObject object) {
        try {
            JSONObject tmpJSONObject;
            JSONArray tmpJSONArrayLines;

            // If "lines" is missing, the exception skips everything below, leaving both the lines
            // and justCreated unchanged.
            tmpJSONArrayLines = object.getJSONArray(JSON_CTES_WIRES);
            for (int relayNumber = 0; relayNumber < tmpJSONArrayLines.length(); relayNumber++) {
                tmpJSONObject = tmpJSONArrayLines.getJSONObject(relayNumber);
                mLines[relayNumber].jsonDecode(tmpJSONObject);
            }

            // optBoolean yields false when the key is absent, so data without the flag decodes as
            // not just created.
            justCreated = object.optBoolean(JSON_CTES_JUSTCREATED);

        } catch (JSONException ignored) {}
    }
    // JSON Décodeur pour IJC*
    public void jsonIJCDecode(JSONObject object) {
        try {
            JSONObject tmpJSONObject;
            JSONArray tmpJSONArray;

            tmpJSONArray = object.getJSONArray(JSON_CTES_WEB_PROGRAMS);

            for (int lineNumber = 0; lineNumber < tmpJSONArray.length(); lineNumber++) {
                // Entries beyond the four lines are ignored, and a shorter array leaves the
                // remaining lines unchanged; names under "stationsName" are not read back.
                if (lineNumber >= mLines.length) {
                    break;
                }
                tmpJSONObject = tmpJSONArray.getJSONObject(lineNumber);
                mLines[lineNumber].jsonIJCDecode(tmpJSONObject);
            }
        } catch (JSONException ignored) {}
    }

    public LightingData buildCopy() {
        return null;
    }
}
