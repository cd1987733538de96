/*
 * Drives device detection through the "detection" endpoint. post sends a start or stop command
 * with a category taken from a CommandeDetection, and the two reply parsers copy the results into
 * mProduct.relayScanStatusData. GET replies carry the detected type, name and msn, while POST
 * replies carry whether detection is running and the detected category. Each parser returns 200 on
 * success, the device's error code when an "error" key is read, and 19 when the JSON cannot be
 * parsed.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONObject;

public class URLDetection extends BaseGestionURL {
    /**
     *
     * @param product References sur l'objet Product
     * @param bUseServeur True indique que c'est le serveur qui va gérer la connexion
     */
    public URLDetection(Product product, Boolean bUseServeur) {
        super(product, bUseServeur);

        mTAG = URLDetection.class.getSimpleName();
        mCodeURL = 31;
        endpoint = "detection";
    }

    @Override
    protected boolean post(Object data) {
        // bRet starts true; only an exception, such as data not being a CommandeDetection, turns
        // it false and leaves mPostRequest unchanged.
        boolean bRet = true;
        //detection
        try {
            JSONObject jObjParams = new JSONObject();
            CommandeDetection commandeDetection = (CommandeDetection) data;         //Récupération des informations

            // The flag is sent as 1 or 0, which litReponsePOST reads back with 1 meaning detection
            // is running.
            if (commandeDetection.mbActiveDetection) {
                jObjParams.put("detection", 1);
            } else {
                jObjParams.put("detection", 0);
            }
            jObjParams.put("categorie", commandeDetection.mCategorie);

            mPostRequest = jObjParams.toString();
        } catch (Exception ignored) {
            bRet = false;
        }

        return bRet;
    }

    @Override
    public int litReponseGET(String reponse) {
        int iCodeErr = 19;

        try {
            // Lecture des infos
                JSONObject jObj = new JSONObject(reponse);

                // The error key is checked only when relayScanStatusData exists; otherwise any
                // parseable reply returns 200 without touching the product.
                if (mProduct.relayScanStatusData != null) {

                    String[] partValue = new String[1];
                    if (Utils.getJSONValue(jObj, "error", partValue)) {
                        // get the error code
                        iCodeErr = Integer.parseInt(partValue[0]);
                        // Throwing skips the 200 assignment, so the parsed error code is what gets
                        // returned; a non-numeric error value throws earlier and leaves 19.
                        throw new Exception();
                    }

                    if (Utils.getJSONValue(jObj, "type", partValue)) {
                        mProduct.relayScanStatusData.setDetectedType(partValue[0]);
                    }
                    if (Utils.getJSONValue(jObj, "name", partValue)) {
                        mProduct.relayScanStatusData.setDetectedNom(partValue[0]);
                    }
                    if (Utils.getJSONValue(jObj, "msn", partValue)) {
                        mProduct.relayScanStatusData.setDetectedMSN(partValue[0]);
                    }
                }

                iCodeErr = 200;
            } catch (Exception ignored) {
            }

        return iCodeErr;
    }

    @Override
    public int litReponsePOST(String reponse) {
        int iCodeErr = 19;
        try {
            // Lecture des infos
            JSONObject jObj = new JSONObject(reponse);

            if (mProduct.relayScanStatusData != null) {
                String[] partValue = new String[1];
                if (Utils.getJSONValue(jObj, "error", partValue)) {
                    // get the error code
                    iCodeErr = Integer.parseInt(partValue[0]);
                    throw new Exception();
                }

                if (Utils.getJSONValue(jObj, "detection", partValue)) {
                    // Any value other than 1, such as 0 or 2, marks detection as stopped.
                    if (Integer.parseInt(partValue[0]) == 1) {
                        mProduct.relayScanStatusData.setDetectionEnCours(true);
                    } else {
                        mProduct.relayScanStatusData.setDetectionEnCours(false);
                    }
                }
                if (Utils.getJSONValue(jObj, "categorie", partValue)) {
                    mProduct.relayScanStatusData.setCategorieDetectee(Integer.parseInt(partValue[0]));
                }
            }
            iCodeErr = 200;
        } catch (Exception ignored) {
        }

        return iCodeErr;
    }

    @Override
    protected boolean get() {
        // pas d'erreur
        return true;
    }
}
