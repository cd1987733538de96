/*
 * Holds a fixed set of five Input objects, each carrying an array of InputOutputSettings, and
 * handles them as a group. JSON goes in and out as an array under the key inputs. jsonDecode fills
 * slots by array position, while jsonIJCDecode places each entry by its one-based index field.
 * Configuration copy and comparison walk the inputs and, inside each, pair up the settings arrays
 * up to the shorter length. The remaining methods aggregate alerts and find which slots are in
 * use.
 */
package fr.welmevio.solemwf.data_model.models;

import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputsData {
    public static final String  JSON_CTES_INPUTS                     = "inputs";

    public static final String  JSON_CTES_WEB_INPUTS                 = "inputs";
    public static final String  JSON_CTES_WEB_INDEX                  = "index";           // WEB

    public  int maxSensors                                           = 0;

    public Input[]    mInputs;

    /**
     * All five slots get an Input before resetAll runs, because resetAll calls into every element.
     */
    public InputsData() {
        maxSensors = 5;
        mInputs = new Input[maxSensors];

        for (int i = 0; i < maxSensors; i++) {
            mInputs[i] = new Input();
        }

        resetAll();
    }

    public void resetAll() {
        int i;

        for (i = 0; i < mInputs.length; i++)
            mInputs[i].resetAll();
    }

    /**
     * Uses this object's positions to index the destination, so the destination needs at least as
     * many inputs; copyConfigurationTo bounds both arrays instead.
     */
    public void copyFieldsTo(InputsData inputsDataDest) {
        for (int i = 0; i < mInputs.length; i++)
            mInputs[i].copyFieldsTo(inputsDataDest.mInputs[i]);
    }

    public void copyConfigurationTo(InputsData inputsDataDest) {
        for (int i = 0; i < mInputs.length && i < inputsDataDest.mInputs.length; i++) {
            mInputs[i].copyConfigurationTo(inputsDataDest.mInputs[i]);

            for (int nbSettings = 0; nbSettings < mInputs[i].getInputsOutputsSettings().length
                    && nbSettings < inputsDataDest.mInputs[i].getInputsOutputsSettings().length; nbSettings++) {
                mInputs[i].getInputsOutputsSettings()[nbSettings].copyFieldsTo(inputsDataDest.mInputs[i].getInputsOutputsSettings()[nbSettings]);
            }
        }
    }

    /**
     * A difference in array length counts as different straight away. Otherwise only the first
     * getNbIn() inputs of the product are compared, together with their settings pairwise; with 3
     * inputs declared, for example, slots 3 and 4 are ignored. Returns at the first difference.
     */
    public boolean isConfigurationDifferent(InputsData inputsData, Product currentProduct) {
        boolean confDifferent = false;

        if (mInputs.length != inputsData.mInputs.length)
            return true;

        for (int i = 0; i < mInputs.length && i < currentProduct.manufacturerData.getNbIn(); i++) {
            Input input = inputsData.mInputs[i];
            confDifferent = input.isConfigurationDifferent(mInputs[i]);

            if (confDifferent)
                return true;

            for (int nbSettings = 0; nbSettings < mInputs[i].getInputsOutputsSettings().length
                    && nbSettings < input.getInputsOutputsSettings().length; nbSettings++) {
                confDifferent = input.getInputsOutputsSettings()[nbSettings].isDifferent(mInputs[i].getInputsOutputsSettings()[nbSettings]);

                if (confDifferent)
                    return true;
            }
        }

        return confDifferent;
    }

    /**
     * Adds the array to the caller's object; a JSONException is rethrown unchecked here, unlike in
     * the decoders, which swallow it.
     */
    public void jsonEncode(JSONObject obj) {
        try {
            JSONArray arrInputs = new JSONArray();

            for (int i = 0; i < mInputs.length; i++)
                arrInputs.put(mInputs[i].jsonEncode());

            obj.put(JSON_CTES_INPUTS, arrInputs);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Entry i fills slot i, and entries past the fifth are ignored. A missing inputs key or a
     * non-object entry throws and is swallowed, leaving later slots as they were.
     */
    public void jsonDecode(JSONObject objJson) {
        try {
            JSONArray arrInputs = objJson.getJSONArray(JSON_CTES_INPUTS);

            for (int i = 0; i < arrInputs.length() && i < mInputs.length; i++) {
                JSONObject inputJson = arrInputs.getJSONObject(i);
                mInputs[i].jsonDecode(inputJson);
            }
        } catch (JSONException e) {}
    }

    public void jsonIJCDecode(JSONObject objJson) {
        try {
            JSONArray arrInputs = objJson.getJSONArray(JSON_CTES_WEB_INPUTS);

            for (int i = 0; i < arrInputs.length() && i < mInputs.length; i++) {
                JSONObject inputJson = arrInputs.getJSONObject(i);
                // Example: index 3 goes to slot 2, and an entry without an index lands in slot 0.
                int index = inputJson.optInt(JSON_CTES_WEB_INDEX, 1) - 1;   // Taking care from One to Zero numbering

                // Indexes outside 1..5 are skipped; the loop bound still limits reading to five
                // entries, whatever their indexes.
                if (index < 0 || index >= 5)
                    continue;

                mInputs[index].jsonIJCDecode(inputJson);
            }
        } catch (JSONException e) {}
    }

    public boolean hasAlerts() {
        for (int index = 0; index < mInputs.length; index++) {
            if (mInputs[index].hasAlerts())
                return true;
        }

        return false;
    }

    /**
     * Counts the inputs whose isReset() is false.
     */
    public int getSettedSensorsCount() {
        int count = 0;

        for (Input input : mInputs) {
            if (!input.isReset())
                ++count;
        }

        return count;
    }

    /**
     * Selects by sensor type rather than by isReset, so this list and getSettedSensorsCount apply
     * different tests.
     */
    public ArrayList<Input> getSettedSensors() {
        ArrayList<Input> settedSensors = new ArrayList<>();

        for (Input input : mInputs) {
            if (input.getType() != Input.SensorType.undefined)
                settedSensors.add(input);
        }

        return settedSensors;
    }

    /**
     * Returns the position of the first reset input, or the array length, 5, when every slot is in
     * use.
     */
    public int getFirstUnusedSensor() {
        int count = 0;

        for (int i = 0; i < mInputs.length; i++) {
            if (mInputs[i].isReset())
                return count;
            ++count;
        }

        return count;
    }

    public boolean isReset() {return true;}
}
