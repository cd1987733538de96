package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLRelayControl extends BaseGestionURL {
    public URLRelayControl(Product product) {
        super(product, false);
        mbIsGET = false;
        mTAG = URLRelayControl.class.getSimpleName();
        mCodeURL = 22;
        endpoint = "relaycontrol";
    }

    /**
     * Builds one line command with a 1-based "line" number. State 0 sends action 0 and state 2
     * sends action 2; state 1 sends action 1 plus the ON time. Any other state gives an empty
     * object.
     */
    private JSONObject ecritLigne(int index, LightingStatusData lightingPilotageData) {
        JSONObject JSONObject = new JSONObject();
        try {
            if (lightingPilotageData.getState(index) == 0) {
                JSONObject.put("action", 0);
                JSONObject.put("line", index + 1);
            } else if (lightingPilotageData.getState(index) == 2) {
                JSONObject.put("action", 2);
                JSONObject.put("line", index + 1);
                mPostRequest = JSONObject.toString();
            } else if (lightingPilotageData.getState(index) == 1) {
                JSONObject.put("action", 1);
                JSONObject.put("line", index + 1);
                JSONObject.put("time", lightingPilotageData.getONTime(index));
                mPostRequest = JSONObject.toString();

            }
        } catch (Exception e) {
        }
        return JSONObject;
    }

    /**
     * Casts data to LightingStatusData; after the loop the full lines object is what mPostRequest
     * holds.
     */
    @Override
    protected boolean post(Object data) {
        boolean ret = true;
        try {
            JSONArray lines = new JSONArray();
            JSONObject json = new JSONObject();
            LightingStatusData lightingPilotageData = (LightingStatusData) data;
            for (int i = 0; i < mProduct.manufacturerData.getNbOut() && ret; i++) {
                JSONObject oneLine = ecritLigne(i, lightingPilotageData);
                if (oneLine != null) {
                    lines.put(oneLine);
                } else ret = false;
            }
            if (ret) {
                json.put("lines", lines);
                mPostRequest = json.toString();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public int litReponsePOST(String resultatDemande) {
        return litReponsePOSTGETRelayState(resultatDemande);
    }
}
