/*
 * Sends a POST to the "slots" endpoint and checks the reply. ecriture sets the target domain and
 * POST mode, lets post() fill mPostRequest from the given Product, and starts the request through
 * demandeDemarrage only if that body was built. The reply is scored 200 when it carries a "type",
 * a "slots" array and an "idx" on every slot, and 19 in every other case.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLSlots extends BaseGestionURL {

    private int[] mIds;

    public URLSlots(Product pProduct, int[] pIds) {
        super(pProduct, true);
        mTAG = URLSlots.class.getSimpleName();
        mCodeURL = 45;

        mIds = pIds;

        endpoint = "slots";
    }

    @Override
    public boolean ecriture(boolean pbUseServeur, Object pParam) {
        mURLServeurStr = WebConstants.getDomain(App.getInstance());
        mbUseServeur = pbUseServeur;
        mbIsGET = false;
        boolean bReussite = post(pParam);

        if (bReussite) {
            demandeDemarrage();
        }
        return bReussite;
    }

    @Override
    protected boolean get() {
        return true;
    }

    @Override
    protected boolean post(Object pParam) {
        boolean bReussite = false;
        try {

            // A parameter that is not a Product throws here; the catch leaves the result false, so
            // ecriture starts nothing.
            Product product = (Product) pParam;

            JSONObject json = new JSONObject();

            // Only a master-valve product gets keys: an empty slot list with clear, type 0 and end
            // set. Any other product sends the empty object {}.
            if (product.isMasterValve()) {
                json.put("slots", new JSONArray(new ArrayList<>()));

                json.put("clear", true);
                json.put("type", 0);
                json.put("end", true);
            }

            mPostRequest = json.toString();

            bReussite = true;
        } catch (Exception pException) {
        }
        return bReussite;
    }

    @Override
    public int litReponsePOST(String pStrReponse) {
        return litReponse(pStrReponse);
    }

    private int litReponse(String pStrReponse) {
        int valeurRetour = 19;

        try {

            JSONObject rootJson = new JSONObject(pStrReponse);

            // A missing or mistyped key makes getInt or getJSONArray throw, and the catch then
            // leaves 19.
            Integer type = rootJson.getInt("type");
            if (type == null)
                return valeurRetour;
            JSONArray slotsArray = rootJson.getJSONArray("slots");
            if (slotsArray == null)
                return valeurRetour;

            for (int i = 0; i < slotsArray.length(); i++) {

                // A slot that is not a JSON object makes optJSONObject return null, the call on it
                // throws, and the result stays 19. An empty "slots" array passes.
                Integer idx = slotsArray.optJSONObject(i).getInt("idx");
                if (idx == null)
                    return valeurRetour;
            }

            valeurRetour = 200;
        } catch (Exception pException) {
        }

        return valeurRetour;
    }
}
