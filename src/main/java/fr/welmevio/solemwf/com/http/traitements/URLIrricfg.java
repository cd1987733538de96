/*
 * Converts a product's irrigation configuration to and from the JSON of the irricfg endpoint.
 * post() serialises programs 0 to 2 with ecritProgramme and each output with ecritStation, and
 * stores the combined text in mPostRequest. GET and POST replies both go through litReponse, which
 * first checks for an error code. It then feeds each programs entry to litProgramme and each
 * stations entry to litStation, writing into mProduct's irrigation data in that order. Station
 * durations travel as HH:MM strings but are handled in seconds inside the programs.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLIrricfg extends BaseGestionURL
{
    public URLIrricfg(Product product, Boolean bLocalTraitement)
    {
        super(product, bLocalTraitement);
        mTAG = URLIrricfg.class.getSimpleName();
        mCodeURL = 12;
        endpoint = "irricfg";
    }

    /**
     * Any exception from the getters or the JSON calls makes this return null, which post() treats
     * as a failure of the whole request.
     */
    private JSONObject ecritProgramme(int numero, IrrigationProgram programme)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("id", numero);

            jsonObject.put("wb", programme.getWaterBudget());
            jsonObject.put("cycle", programme.getCycle());
            // Weekdays are re-encoded with WFBLUtils before sending; litProgramme applies the
            // inverse week71to07 when reading them back.
            jsonObject.put("days", WFBLUtils.week07to71(programme.getWeekDays()));
            jsonObject.put("nbdays", programme.getPeriodLength());
            jsonObject.put("synchro", programme.getSynchroDay());

            final JSONArray jsonArrayStartTimes = new JSONArray();

            int[] stArray = programme.getStartTimes();
            // Every start time is sent in array order, so the array's length decides how many
            // appear in st.
            for (int i = 0; i < stArray.length; i++)
            {
                    jsonArrayStartTimes.put(stArray[i]);
            }
            jsonObject.put("st", jsonArrayStartTimes);
        }
        catch (Exception e)
        {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * A missing output or missing irrigation data raises an exception that is caught here, giving
     * null.
     */
    private JSONObject ecritStation(int numero, Product product)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            // The device numbers stations from 1 and the output list from 0; litStation subtracts
            // the same 1.
            jsonObject.put("s", numero+1);
            jsonObject.put("n", product.outputs.get(numero).getName());

            jsonObject.put("p", product.irrigationData.getEUProgramIndexForStationAtIndex(numero));

            // Seconds become HH:MM and leftover seconds are dropped: 5400 gives 5400 / 3600 = 1
            // and (5400 % 3600) / 60 = 30, so "01:30". 5430 gives the same string.
            jsonObject.put("t", String.format(Locale.FRANCE, "%02d:%02d",
                                                                     product.irrigationData.getEUWateringDurationForStationAtIndex(numero)/3600,
                                                                     (product.irrigationData.getEUWateringDurationForStationAtIndex(numero)%3600)/60));
        }
        catch (Exception e)
        {
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    protected boolean get()
    {
        return true;
    }

    /**
     * Any exception, including a ClassCastException when postParams is not a Product, returns
     * false and leaves mPostRequest untouched.
     */
    @Override
    protected boolean post(Object postParams)
    {
        try
        {
            Product product = (Product)postParams;

            JSONArray jsonArrayProgrammes = new JSONArray();
            JSONArray jsonArrayStations = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            boolean bErreur = false;
            // Exactly three programs are sent, indices 0 to 2, the same range litProgramme
            // accepts. Each loop stops at the first entry that fails.
            for (int i = 0; i < 3 && !bErreur; i++)
            {
                JSONObject jsonObjectProgramme = ecritProgramme(i, product.irrigationData.mPrograms[i]);
                if (jsonObjectProgramme != null)
                    jsonArrayProgrammes.put(jsonObjectProgramme);
                else bErreur = true;
            }
            for (int i = 0; i < mProduct.manufacturerData.getNbOut() && !bErreur; i++)
            {
                JSONObject jsonObjectOutput = ecritStation(i, product);
                if (jsonObjectOutput != null)
                    jsonArrayStations.put(jsonObjectOutput);
                else bErreur = true;
            }
            // The body is assigned only when every program and station serialised, so mPostRequest
            // only receives a complete configuration.
            if (!bErreur)
            {
                jsonObject.put("programs", jsonArrayProgrammes);
                jsonObject.put("stations", jsonArrayStations);
                mPostRequest = jsonObject.toString();
            }
            return !bErreur;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // Lit un jsonObject Programme et met à jour les données produit correspondantes
    private boolean litProgramme(JSONObject jsonObjectProgramme, IrrigationProgram[] programmes)
    {
        boolean bErreur = false;
        try
        {
            String[] res = new String[1];
            // A missing id makes the entry an error. An id outside 0 to 2 is skipped without error
            // and changes nothing.
            if (Utils.getJSONValue(jsonObjectProgramme, "id", res))
            {
                int no = Integer.parseInt(res[0]);

                if (no >= 0 && no < 3)
                {
                    IrrigationProgram programme = programmes[no];

                    boolean bDataUpdated = false;

                    // Each field is optional: only keys present overwrite the program, and the
                    // others keep their values. A value that is not an integer throws and fails
                    // the entry.
                    if (Utils.getJSONValue(jsonObjectProgramme, "wb", res))
                    {
                        programme.setWaterBudget(Integer.parseInt(res[0]));
                        bDataUpdated = true;
                    }

                    if (Utils.getJSONValue(jsonObjectProgramme, "cycle", res))
                    {
                        programme.setCycle(Integer.parseInt(res[0]));
                        bDataUpdated = true;
                    }

                    if (Utils.getJSONValue(jsonObjectProgramme, "days", res))
                    {
                        programme.setWeekDays(WFBLUtils.week71to07(Integer.parseInt(res[0])));
                        bDataUpdated = true;
                    }

                    if (Utils.getJSONValue(jsonObjectProgramme, "nbdays", res))
                    {
                        programme.setPeriodLength(Integer.parseInt(res[0]));
                        bDataUpdated = true;
                    }

                    if (Utils.getJSONValue(jsonObjectProgramme, "synchro", res))
                    {
                        programme.setSynchroDay(Integer.parseInt(res[0]));
                        bDataUpdated = true;
                    }

                    // Traitement du tableau des heures de départ
                    JSONArray jsonArraySt = jsonObjectProgramme.getJSONArray("st");
                    if (jsonArraySt != null)
                    {
                        // Start times go into an eight-slot array. Slots not sent stay 0, and more
                        // than eight entries overflow the array and fail the entry.
                        int[] stArray = new int[8];
                        for (int i = 0; i < jsonArraySt.length(); i++)
                        {
                            stArray[i] = jsonArraySt.getInt(i);
                        }
                        programme.setStartTimes(stArray);
                        bDataUpdated = true;
                    }
                    if (bDataUpdated)
                    {
                        // Mise à jour du tableau des programmes
                        programme.copyFieldsToProgram(programmes[no]);
                    }
                }
            }
            else bErreur = true;
        }
        catch (Exception e)
        {
            bErreur = true;
        }
        return !bErreur;
    }

    // Lit un jsonObject Output et met à jour les données produit correspondantes
    private boolean litStation(JSONObject jsonObjectStation, Product product)
    {
        boolean bErreur = false;
        try
        {
            String[] res = new String[1];

            // The station number s is required and must map to an existing output; otherwise the
            // entry fails.
            if (Utils.getJSONValue(jsonObjectStation, "s", res))
            {
                // Index de l'output traité = station-1
                int i = Integer.parseInt(res[0])-1;

                if (i >= 0 && i < product.outputs.size())
                {
                    // Récupération du nom de la station
                    if (Utils.getJSONValue(jsonObjectStation, "n", res))
                    {
                        // Un nom vide ne remplace pas le nom existant
                        if (!res[0].equals("")) {
                            product.outputs.get(i).setName(res[0]);
                        }
                    }
                    // Récupération de la durée
                    int duree = 0;
                    if (Utils.getJSONValue(jsonObjectStation, "t", res)) {
                        // HH:MM becomes minutes: "01:30" gives 1 * 60 + 30 = 90, later multiplied
                        // by 60 to 5400 seconds. A string without a colon throws and fails the
                        // entry.
                        duree = (Integer.parseInt(res[0].substring(0, res[0].indexOf(":")))) * 60
                                + Integer.parseInt(res[0].substring(res[0].indexOf(":") + 1));
                    }
                    // Récupération du numéro du programme auquel appartient cette station
                    int numProg = 0;
                    // Without p, the station is attached to program 0.
                    if (Utils.getJSONValue(jsonObjectStation, "p", res)) {
                        numProg = Integer.parseInt(res[0]);
                    }
                    // A station gets its duration in its own program and 0 in every other one, so
                    // moving it clears the old duration. A p matching no program index leaves it
                    // at 0 everywhere.
                    for (int j = 0; j < product.irrigationData.mPrograms.length; j++) {
                        if (j == numProg) {
                            product.irrigationData.mPrograms[j].setDureeStation(i, duree * 60);
                        } else {
                            product.irrigationData.mPrograms[j].setDureeStation(i, 0);
                        }
                    }
                }
                else bErreur = true;
            }
            else bErreur = true;

        }
        catch (Exception e)
        {
            bErreur = true;
        }
        return !bErreur;
    }

    private int litReponse(String reponse)
    {
        // Returned unchanged when the reply cannot be parsed or a program or station entry fails;
        // 200 marks success.
        int resultat = 19;
        try
        {
            JSONObject jsonObjectRoot = new JSONObject(reponse);

            boolean bErreurTraitement = false;

            String[] res = new String[1];
            // When the error key is present, its value becomes the result code, or 19 stays if
            // that value is not an integer.
            boolean bPresenceErreur =  Utils.getJSONValue(jsonObjectRoot, "error", res);
            if (!bPresenceErreur)
            {
                // Récupération des paramètres des programmes
                if (mProduct.irrigationData != null)
                {
                    // programs and stations are both required here: getJSONArray throws on a
                    // missing key, which leaves the result at 19.
                    JSONArray jsonArrayProgrammes = jsonObjectRoot.getJSONArray("programs");
                    if (jsonArrayProgrammes != null)
                    {
                        int i = 0;
                        while (i < jsonArrayProgrammes.length() && !bErreurTraitement)
                        {
                            bErreurTraitement = !litProgramme((JSONObject) jsonArrayProgrammes.get(i), mProduct.irrigationData.mPrograms);
                            i++;
                        }

                        // Réaffecte leur nom aux premiers programmes
                        for (int i1 = 0; i1 < mProduct.irrigationData.mPrograms.length; i1++) {
                            if (i1 < IrrigationData.getMinimumProgramsToInit()) {
                                String name = mProduct.irrigationData.mPrograms[i1].getName();
                                mProduct.irrigationData.mPrograms[i1].setName(name);
                            }
                        }
                    }

                    // Récupération des paramètres des sorties
                    JSONArray jsonArrayStations = jsonObjectRoot.getJSONArray("stations");
                    if (jsonArrayStations != null)
                    {
                        int i = 0;
                        // The shared error flag means a failed program also skips every station.
                        // Entries already read stay applied.
                        while (i < jsonArrayStations.length() && !bErreurTraitement)
                        {
                            bErreurTraitement = !litStation((JSONObject) jsonArrayStations.get(i), mProduct);
                            i++;
                        }
                    }
                    if (!bErreurTraitement)
                    {
                        resultat = 200;
                    }
                }
                else
                {
                    // With no irrigation data to fill, the reply is accepted and nothing is read
                    // from it.
                    resultat = 200;
                }
            }
            else
            {
                // Code d'erreur renvoyé par l'appareil
                resultat = Integer.parseInt(res[0]);
            }
        }
        catch (Exception e)
        {
        }
        return resultat;
    }

    /**
     * GET and POST replies have the same shape, so both update the model through litReponse.
     */
    @Override
    public int litReponseGET(String reponse)
    {
        return litReponse(reponse);
    }

    @Override
    public int litReponsePOST(String reponse)
    {
        return litReponse(reponse);
    }
}
