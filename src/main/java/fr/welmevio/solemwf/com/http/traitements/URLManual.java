/*
 * Builds the body of a manual command for the manual endpoint, choosing the format by product
 * kind. Watering commands go under watering, changed lighting lines under relay, agricultural
 * valves under ag and master valves under pump. The type of postParams must match the product
 * kind. A wrong type throws a ClassCastException that is swallowed, so post() reports failure.
 * POST replies are handed to handleState. litReponseLigne reads one relay line of a reply into a
 * LightingStatusData, accepting indices 1 to 4 and forcing an unknown state or origin to 0.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLManual extends BaseGestionURL
{
    public URLManual(Product product)
    {
        super(product, true);
        // The class only sends commands: it overrides post() and litReponsePOST, but neither get()
        // nor litReponseGET.
        mbIsGET = false;
        mTAG = URLManual.class.getSimpleName();
        mCodeURL = 43;
        endpoint = "manual";
    }
    @Override
    protected boolean post(Object postParams)
    {
        // Starts as an error, so an unknown action value, or a product of none of the four kinds,
        // returns false without touching mPostRequest.
        boolean bErreur = true;
        if (mProduct.isWateringProduct()) {
            try {
                // postParams must be a CommandeManuelleIrrigation for a watering product.
                CommandeManuelleIrrigation commande = (CommandeManuelleIrrigation) postParams;
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectRoot = new JSONObject();

                // Each branch echoes the received action code. Action 1 adds only a duration.
                if (commande.mAction == 1) {
                    jsonObject.put("action", commande.mAction);
                    // mDuree is in minutes and is formatted as HH:MM: 90 gives "01:30". Hours have
                    // no upper bound, so 6000 gives "100:00".
                    jsonObject.put("time", String.format(Locale.FRANCE, "%02d:%02d", commande.mDuree / 60, commande.mDuree % 60));

                    jsonObjectRoot.put("watering", jsonObject);

                    mPostRequest = jsonObjectRoot.toString();
                    bErreur = false;
                } else if (commande.mAction == 2) { // demarre station
                    jsonObject.put("action", commande.mAction);
                    jsonObject.put("time", String.format(Locale.FRANCE, "%02d:%02d", commande.mDuree / 60, commande.mDuree % 60));
                    jsonObject.put("station", commande.mStation);

                    jsonObjectRoot.put("watering", jsonObject);

                    mPostRequest = jsonObjectRoot.toString();
                    bErreur = false;
                } else if (commande.mAction == 4) { // lance le programme commande.mProgramme
                    jsonObject.put("action", commande.mAction);
                    // Starting a program sends only its number, with no duration.
                    jsonObject.put("program", commande.mProgramme);

                    jsonObjectRoot.put("watering", jsonObject);

                    mPostRequest = jsonObjectRoot.toString();
                    bErreur = false;
                } else if (commande.mAction == 0) { // stoppe les eventuels arrosages
                    jsonObject.put("action", commande.mAction);

                    jsonObjectRoot.put("watering", jsonObject);

                    mPostRequest = jsonObjectRoot.toString();
                    bErreur = false;
                } else if (commande.mAction == 5) {
                    jsonObject.put("action", commande.mAction);
                    jsonObject.put("station", commande.mStation);

                    jsonObjectRoot.put("watering", jsonObject);

                    mPostRequest = jsonObjectRoot.toString();
                    bErreur = false;
                }
            }catch(Exception e){
            }
        } else if (mProduct.isLightingProduct()) {
            try
            {
                final String CHAMP_RELAY = "relay";
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObjectRoot = new JSONObject();

                // A postParams of another type throws here and reaches the outer catch, so the
                // method returns false instead of true.
                LightingStatusData lightingStatusData = (LightingStatusData)postParams;

                try
                {
                    // Only outputs whose state or ON time differ from the current mProduct values
                    // are sent. If none differ, relay is an empty array.
                    for (int i = 0; i < mProduct.manufacturerData.getNbOut(); i++)
                    {
                        if ((mProduct.lightingStatusData.getState(i) != lightingStatusData.getState(i)) ||
                                (mProduct.lightingStatusData.getONTime(i) != lightingStatusData.getONTime(i)))
                        {
                            JSONObject jsonObjectOutput = ecritLigne(i, lightingStatusData);
                            if (jsonObjectOutput != null)
                                jsonArray.put(jsonObjectOutput);
                        }
                    }
                    jsonObjectRoot.put(CHAMP_RELAY, jsonArray);

                    mPostRequest = jsonObjectRoot.toString();
                }
                catch (Exception e)
                {
                    // Une erreur pendant la construction n'empêche pas le retour positif
                }
                return true;
            }
            catch (Exception e)
            {
            }
        } else if (mProduct.isAgricultural()) {
            try
            {
                // Action 2 carries on, off and an HH:MM duration; action 0 carries only the valve
                // index.
                ManualAgriculturalCommand commandeAg = (ManualAgriculturalCommand) postParams;
                JSONArray jsonArrayAg = new JSONArray();
                JSONObject jsonObjectAg = new JSONObject();
                JSONObject jsonObjectRoot = new JSONObject();

                if (commandeAg.mAction == 2)
                {
                    // mNumValve is sent as stored, with no shift between 0-based and 1-based
                    // numbering.
                    jsonObjectAg.put("index", commandeAg.mNumValve);
                    jsonObjectAg.put("action", commandeAg.mAction);
                    jsonObjectAg.put("on", commandeAg.mMisting);
                    jsonObjectAg.put("off", commandeAg.mInterval);
                    jsonObjectAg.put("time", String.format(Locale.FRANCE, "%02d:%02d", commandeAg.mDuration / 60, commandeAg.mDuration % 60));
                    jsonArrayAg.put(jsonObjectAg);

                    jsonObjectRoot.put("ag", jsonArrayAg);
                    mPostRequest = jsonObjectRoot.toString();
                    bErreur = false;
                }
                else if (commandeAg.mAction == 0)
                {
                    jsonObjectAg.put("index", commandeAg.mNumValve);
                    jsonObjectAg.put("action", commandeAg.mAction);

                    jsonArrayAg.put(jsonObjectAg);

                    jsonObjectRoot.put("ag", jsonArrayAg);
                    mPostRequest = jsonObjectRoot.toString();
                    bErreur = false;
                }
            }
            catch (Exception e)
            {
            }
        } else if (mProduct.isMasterValve()) {
            try
            {
                ManualMasterValveCommand commandeValve = (ManualMasterValveCommand) postParams;
                JSONArray jsonArrayValve = new JSONArray();
                JSONObject jsonObjectValve = new JSONObject();
                JSONObject jsonObjectRoot = new JSONObject();

                // For a master valve, action 0 is the one with on, off and a duration, while
                // action 1 carries only the index.
                if (commandeValve.mAction == 0)
                {
                    jsonObjectValve.put("index", commandeValve.mNumValve);
                    jsonObjectValve.put("action", commandeValve.mAction);
                    jsonObjectValve.put("on", commandeValve.mMisting);
                    jsonObjectValve.put("off", commandeValve.mInterval);
                    jsonObjectValve.put("time", String.format(Locale.FRANCE, "%02d:%02d", commandeValve.mDuration / 60, commandeValve.mDuration % 60));
                    jsonArrayValve.put(jsonObjectValve);

                    jsonObjectRoot.put("pump", jsonArrayValve);
                    mPostRequest = jsonObjectRoot.toString();
                    bErreur = false;
                }
                else if (commandeValve.mAction == 1)
                {
                    jsonObjectValve.put("index", commandeValve.mNumValve);
                    jsonObjectValve.put("action", commandeValve.mAction);

                    jsonArrayValve.put(jsonObjectValve);

                    jsonObjectRoot.put("pump", jsonArrayValve);
                    mPostRequest = jsonObjectRoot.toString();
                    bErreur = false;
                }
            }
            catch (Exception e)
            {
            }
        }
        return !bErreur;
    }

    // Construit la commande correspondant à une ligne d'éclairage
    private JSONObject ecritLigne(int index, LightingStatusData lightingStatusData)
    {
        // Compares the wanted state with the current one. Going to 0 or 2 from 1 sends action 0,
        // and wanting 1 sends action 3 with the ON time. Any other pair returns an empty object,
        // which post() still adds because it is not null.
        JSONObject jsonObjectRoot = new JSONObject();
        try
        {
            if ((lightingStatusData.getState(index) == 0)
                    && (mProduct.lightingStatusData.getState(index) == 1))
            {
                jsonObjectRoot.put("action", 0);
                // index is the output position from 0, the same value passed to getState.
                jsonObjectRoot.put("index", index);
            }
            else if ((lightingStatusData.getState(index) == 2)
                    && (mProduct.lightingStatusData.getState(index) == 1))
            {
                jsonObjectRoot.put("action", 0);
                jsonObjectRoot.put("index", index);
            }
            else if ((lightingStatusData.getState(index) == 1)){
                jsonObjectRoot.put("action", 3);
                jsonObjectRoot.put("index", index);
                // ON time is in minutes: 75 gives "01:15".
                jsonObjectRoot.put("time", String.format(Locale.FRANCE, "%02d:%02d", lightingStatusData.getONTime(index) / 60, lightingStatusData.getONTime(index) % 60));
            }
        }
        catch (Exception e)
        {
        }
        return jsonObjectRoot;
    }

    /**
     * The reply is not parsed here; handleState decides the result code.
     */
    @Override
    public int litReponsePOST(String reponse)
    {
        return handleState(reponse);
    }

    // Lit la chaine qui correspond à une ligne renvoyée par le server et met à jour les données locales
    private boolean litReponseLigne(JSONObject jsonObjectAg, LightingStatusData lightingStatusData)
    {
        // Stays false on any failure: a missing or out-of-range index, or a value that is not an
        // integer. In either case setState is not called.
        boolean bSuccess = false;
        try
        {
            String[] res = new String[1];

            boolean bPresenceIndex =  Utils.getJSONValue(jsonObjectAg, "index", res);
            if (bPresenceIndex)
            {
                int numTemp = Integer.parseInt(res[0]);
                // Only indices 1 to 4 are accepted and shifted to 0 to 3. Index 5 returns false
                // and changes nothing.
                if ((numTemp >= 1) && (numTemp <= 4))
                {
                    int numOutput =  numTemp - 1;
                    int state;
                    int origin;
                    int timer;

                    // Etat de la sortie, 0 si absent ou invalide
                    bPresenceIndex =  Utils.getJSONValue(jsonObjectAg, "state", res);
                    if (bPresenceIndex)
                    {
                        state = Integer.parseInt(res[0]);
                        // Only states 0, 1 and 2 are kept; any other integer, such as 7, becomes
                        // 0.
                        if ((state != 0) &&
                                (state != 1) &&
                                (state != 2))
                        {
                            state = 0;
                        }
                    }
                    else
                    {
                        state = 0;
                    }

                    // Origine de la commande, 0 si absente ou invalide
                    bPresenceIndex =  Utils.getJSONValue(jsonObjectAg, "origin", res);
                    if (bPresenceIndex)
                    {
                        origin = Integer.parseInt(res[0]);
                        // Only origins 0 and 1 are kept; anything else becomes 0.
                        if ((origin != 0) &&
                                (origin != 1))
                        {
                            origin = 0;
                        }
                    }
                    else
                    {
                        origin = 0;
                    }

                    // Durée, 0 si absente
                    bPresenceIndex =  Utils.getJSONValue(jsonObjectAg, "time", res);
                    if (bPresenceIndex)
                    {
                        // time is stored as sent, with no range check.
                        timer = Integer.parseInt(res[0]);
                    }
                    else
                    {
                        timer = 0;
                    }
                    // All four values are written together, so absent fields reset the line to 0
                    // rather than keeping the old values.
                    lightingStatusData.setState(numOutput, state, origin, timer);
                    bSuccess = true;
                }
                else bSuccess = false;
            }
            else bSuccess = false;
        }
        catch (Exception e)
        {

        }
        return bSuccess;
    }
}
