/*
 * Exchanges the lighting line configuration on the "relaycfg" endpoint. post writes every line of
 * a LightingData as {"n","name","rand","slots"}, with each slot packed as a "start|end|days"
 * string. Replies to GET and POST are parsed by litReponse, which decodes each line through
 * litUneLigne and litSlot straight into mProduct.lightingData.mLines. Line numbers are 1-based on
 * the wire and 0-based in the array.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.models.RelaySlot;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLRelaycfg extends BaseGestionURL {
    public URLRelaycfg(Product product, Boolean getOrPost) {
        super(product, getOrPost);
        mTAG = URLRelaycfg.class.getSimpleName();
        mCodeURL = 20;
        endpoint = "relaycfg";
    }

    /**
     * Returns null on any exception so post can drop the whole body; rand is 1 only when the line
     * is random.
     */
    private JSONObject ecritLigne(int index, RelayLine programme) {
        JSONObject JSONObject = new JSONObject();
        try {
            JSONObject.put("n", index + 1);
            JSONObject.put("name", programme.getName());
            if (programme.isRandom())
                JSONObject.put("rand", 1);
            else JSONObject.put("rand", 0);
            JSONArray slots = new JSONArray();
            for (int i = 0; i < programme.mSlots.length; i++) {
                int[] sdebut = new int[1];
                int[] sfin = new int[1];
                programme.mSlots[i].getTime(sdebut, sfin);
                // Each slot becomes one string, e.g. start 360, end 1320 and days 127 give
                // "360|1320|127".
                String slot = String.format(Locale.FRANCE, "%d|%d|%d", sdebut[0], sfin[0], programme.mSlots[i].getDays());
                slots.put(slot);
            }
            JSONObject.put("slots", slots);
        } catch (Exception e) {
            JSONObject = null;
        }
        return JSONObject;
    }

    /**
     * Writes every line in array order and stops at the first one that fails; mPostRequest is set
     * only when all succeed.
     */
    @Override
    protected boolean post(Object data) {
        boolean ret = false;
        try {
            LightingData lightingConfigData = (LightingData) data;
            JSONArray lines = new JSONArray();
            JSONObject json = new JSONObject();
            boolean ecritOK = true;
            for (int i = 0; i < lightingConfigData.mLines.length && ecritOK; i++) {
                JSONObject oneProgram = ecritLigne(i, lightingConfigData.mLines[i]);
                if (oneProgram != null) {
                    lines.put(oneProgram);
                } else ecritOK = false;
            }
            if (ecritOK) {
                json.put("lines", lines);
                mPostRequest = json.toString();
                ret = true;
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Splits "start|end|days" at the first two '|' characters; "360|1320|127" yields 360, 1320 and
     * 127. A missing separator or a non-numeric part returns false without changing the slot.
     */
    private boolean litSlot(String s, RelaySlot relaySlot) {
        boolean ret = false;
        try {
            int iStart = 0;
            int idx = s.indexOf('|');
            if (idx == -1) return false;
            int startTime = Integer.parseInt(s.substring(iStart, idx));

            iStart = idx + 1;
            idx = s.indexOf('|', iStart);
            if (idx == -1) return false;
            int endTime = Integer.parseInt(s.substring(iStart, idx));
            int days = Integer.parseInt(s.substring(idx+1));

            relaySlot.setTime(startTime, endTime);
            relaySlot.setDays(days);
            ret = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Decodage d'une ligne d'éclairage recue du driver
     *
     * @param info
     * @return true si OK
     */
    private boolean litUneLigne(JSONObject info, RelayLine[] relayLines) {
        boolean ret = false;
        try {
            String[] value = new String[1];
            ret = Utils.getJSONValue(info, "n", value);
            if (ret) {
                // The wire number is 1-based, so "n" 1 maps to index 0; a number outside the array
                // returns false.
                int index = Integer.parseInt(value[0]) - 1;
                if (index >= 0 && index < relayLines.length) {
                    RelayLine line = relayLines[index];
                    // An empty name keeps the current one.
                    if ((Utils.getJSONValue(info, "name", value)) && (!value[0].equals(""))) {
                        line.setName(value[0]);
                    }
                    if (Utils.getJSONValue(info, "rand", value)) {
                        int alea = Integer.parseInt(value[0]);
                        // Only 1 turns random mode on; any other number turns it off.
                        if (alea == 1)
                            line.setRandom(true);
                        else line.setRandom(false);
                    }

                    JSONArray slotsArray = info.getJSONArray("slots");
                    if (slotsArray != null) {
                        // Slots are decoded in order until one fails; more slots than the line
                        // holds throws and returns false.
                        for (int i = 0; i < slotsArray.length() && ret; i++) {
                            ret = litSlot((String) slotsArray.get(i), line.mSlots[i]);
                        }
                    }
                    if (ret) {
                        line.copyFieldsTo(relayLines[index]);
                    }
                } else {
                    ret = false;
                }
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Decodage d'un programme d'eclairage recu du driver
     *
     * @param resultatDemande
     * @return code retour http
     */
    private int litReponse(String resultatDemande) {
        // 19 signals an unparsable reply, 10 that the product has no lighting data, and 200 that
        // every line decoded.
        int ret = 19;
        try {
            JSONObject json = new JSONObject(resultatDemande);
            String[] error = new String[1];
            // A reply with "error" returns its code before any line is changed.
            if (Utils.getJSONValue(json, "error", error)) {
                ret = Integer.parseInt(error[0]);
                return ret;
            }
            boolean decodageOK = true;
            if (mProduct.lightingData != null) {
                JSONArray jsonLines = json.getJSONArray("lines");
                if (jsonLines != null) {
                    for (int i = 0; i < jsonLines.length() && decodageOK; i++) {
                        JSONObject jsonOne = (JSONObject) jsonLines.get(i);
                        decodageOK = litUneLigne(jsonOne, mProduct.lightingData.mLines);
                    }
                }
                if (decodageOK) ret = 200;
            } else ret = 10;
        } catch (Exception e) {
            ret = 19;
        }
        return ret;
    }

    @Override
    public int litReponseGET(String resultatDemande) {
        return litReponse(resultatDemande);
    }

    @Override
    public int litReponsePOST(String resultatDemande) {
        return litReponse(resultatDemande);
    }

    @Override
    protected boolean get() {
        return true;
    }
}
