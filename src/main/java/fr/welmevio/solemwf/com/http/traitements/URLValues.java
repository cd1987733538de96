/*
 * Asks the "values" endpoint for the instant value of one input and stores the reply in the
 * product's input data. getInputInstantValue sets the domain and POST mode, builds the body and
 * starts the request. GET and POST replies both pass through litReponse, which writes each current
 * value into mProduct.inputsData.mInputs. post() builds nothing, so the body comes only from
 * getInputInstantValue.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLValues extends BaseGestionURL {

    public URLValues(Product pProduct) {
        super(pProduct, true);
        mTAG = URLValues.class.getSimpleName();
        mCodeURL = 44;

        endpoint = "values";
    }


    /**
     * Example: idInput 2 gives the body {"inputs":[2]}.
     */
    public boolean getInputInstantValue(Boolean pbUseServeur, int idInput) {
        boolean bReussite = false;

        mURLServeurStr = WebConstants.getDomain(App.getInstance());
        mbUseServeur = pbUseServeur;
        mbIsGET = false;

        try {

            JSONObject json = new JSONObject();

            JSONArray inputs = new JSONArray();
            inputs.put(idInput);

            json.put("inputs", inputs);
            mPostRequest = json.toString();

            bReussite = true;

        } catch (Exception pException) {
        }

        if (bReussite) {
            demandeDemarrage();
        }
        return bReussite;
    }

    private int litReponse(String pStrReponse) {
        int valeur = 19;

        try {

            JSONObject rep = new JSONObject(pStrReponse);

            String[] val = new String[1];
            // An "error" key wins: its value becomes the result code and no input is updated. A
            // non-numeric value makes parseInt throw, which leaves 19.
            boolean bReussite = Utils.getJSONValue(rep, "error", val);
            if (bReussite) {
                valeur = Integer.parseInt(val[0]);
            } else {
                // With no inputsData the entries are skipped, but the result is still 200. A
                // missing "inputs" array throws and leaves 19.
                if (mProduct.inputsData != null) {
                    JSONArray values = rep.getJSONArray("inputs");
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject in = values.optJSONObject(i);
                        if (in != null) {
                            // optInt gives -1 for a missing or non-numeric field, so such entries
                            // are skipped. An id at or past mInputs.length is ignored; for
                            // example, id 4 is ignored when there are four inputs.
                            int idIn = in.optInt("input", -1);
                            int currentVal = in.optInt("current", -1);
                            if (currentVal >= 0 && idIn >= 0) {
                                if (idIn < mProduct.inputsData.mInputs.length) {
                                    mProduct.inputsData.mInputs[idIn].setCurrentRawValue(currentVal);
                                }
                            }
                        }
                    }
                }
                valeur = 200;
            }

        } catch (Exception e) {
        }

        return valeur;
    }

    @Override
    public int litReponseGET(String pStrReponse) {
        return litReponse(pStrReponse);
    }

    @Override
    public int litReponsePOST(String pStrReponse) {
        return litReponse(pStrReponse);
    }

    @Override
    protected boolean get() {
        return true;
    }

    @Override
    protected boolean post(Object pParam) {
        return true;
    }
}
