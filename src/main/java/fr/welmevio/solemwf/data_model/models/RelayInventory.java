/*
 * Keeps the serial numbers of devices associated with one product as a list of strings. add blocks
 * duplicates, while jsonDecode caps how many entries it reads, with the cap chosen from the owning
 * product's type. The list is stored in JSON under "wfxpx" as an array of objects, each holding
 * one serial under "msn".
 */
package fr.welmevio.solemwf.data_model.models;

import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelayInventory {
    private static final String JSON_CTES_WFXPX = "wfxpx";
    private static final String JSON_CTES_MSN = "msn";
    public ArrayList<String> associatedDevices;
    private Product product;


    public RelayInventory(Product product) {
        this.product = product;
        associatedDevices = new ArrayList<>();
        doReset();
    }

    /**
     * A null product is ignored, and a serial already in the list is not added twice.
     */
    public void add(Product product) {
        if (product != null && !associatedDevices.contains(product.manufacturerData.getSN()))
            associatedDevices.add(product.manufacturerData.getSN());
    }

    public void remove(Product product) {
        if (product != null && associatedDevices.contains(product.manufacturerData.getSN()))
            associatedDevices.remove(product.manufacturerData.getSN());
    }

    /**
     * Compares with equals, the same test as associatedDevices.contains(msn).
     */
    public boolean containsSN(String msn) {
        for (String sn : associatedDevices)
            if (sn.equals(msn))
                return true;
        return false;
    }

    public void doReset() {
        associatedDevices.clear();
    }

    /**
     * Replaces the destination's serials with copies of these strings. The destination keeps its
     * own product.
     */
    public void copyFieldsTo(RelayInventory destRO) {
        destRO.associatedDevices.clear();
        destRO.associatedDevices.addAll(associatedDevices);
    }

    // JSON
    public void jsonEncode(JSONObject dataIn) {
        try {
            JSONArray array = new JSONArray();
            for (String sn : associatedDevices) {
                JSONObject result = new JSONObject();
                result.put(JSON_CTES_MSN, sn);
                array.put(result);
            }
            dataIn.put(JSON_CTES_WFXPX, array);
        } catch (JSONException e) {
        }
    }

    public void jsonDecode(JSONObject dataIn) {
        // The list is cleared first, so after decoding it holds only what the JSON supplies.
        doReset();
        try {
            JSONArray array = dataIn.optJSONArray(JSON_CTES_WFXPX);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = (JSONObject) array.get(i);
                    // The cap is checked against the array position, not the list size. With a cap
                    // of 8 and ten entries, entries 8 and 9 are skipped, and empty serials among
                    // the first eight still use up positions.
                    if (i < getMaxRadioProducts()) {
                        String SN = jsonObject.optString(JSON_CTES_MSN);
                        if (SN != null && !SN.isEmpty())
                            associatedDevices.add(SN);
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Type 1 or 9 allows 8 devices, 16 or 17 allows 10, 19 or 20 allows 30, and any other type
     * allows 25.
     */
    public int getMaxRadioProducts() {
        int productType = product.manufacturerData.getType();
        if (productType == 1 || productType == 9)
            return 8;
        else if (productType == 16 || productType == 17)
            return 10;
        else if (productType == 19 || productType == 20)
            return 30;
        else
            return 25;
    }
}
