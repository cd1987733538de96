/*
 * Builds and decodes the "programs" HTTP exchange for a product's schedules, choosing among
 * irrigation, agricultural misting or lighting data depending on the product type.
 * getProgramsRequests splits the program table into requests, each holding a list of table slots
 * in mIds. post turns those slots into a JSON body stored in mPostRequest. litReponse parses a GET
 * or POST reply back into the same product tables. Each writer and reader builds one program; a
 * null result or false return stops the remaining items of the batch.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.data_model.models.BLAGMistingStartEnd;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.models.RelaySlot;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class URLPrograms extends BaseGestionURL {
    /**
     * Table positions sent by this request; post reads the product's program array at each of
     * these positions.
     */
    private int[] mIds;

    /**
     * The ids array is kept as given; getProgramsRequests fills it with consecutive slot numbers
     * starting at 0.
     */
    public URLPrograms(Product productSorti, int[] ids) {
        super(productSorti, true);
        mTAG = URLPrograms.class.getSimpleName();
        mCodeURL = 40;
        mIds = ids;
        endpoint = "programs";
    }

    /**
     * Serialises one irrigation program into the JSON layout sent by post; any exception makes it
     * return null so post can abort the whole body.
     */
    private JSONObject ecritProgrammeIrrigation(int id, IrrigationProgram program) {
        JSONObject json = new JSONObject();
        try {
            JSONObject services = new JSONObject();
            services.put("programType", program.getProgramType());
            // Irrigation programs always go out with isRandom and isUsingButton set to 0, whatever
            // the program holds.
            services.put("isRandom", 0);
            services.put("isUsingButton", 0);
            json.put("programCharacteristics", services);
            json.put("timeBetweenStations", program.getTimeInterStation());
            json.put("cycle", program.getCycle());
            json.put("weekDays", program.getWeekDays());
            json.put("numberOfDays", program.getPeriodLength());
            json.put("synchroDay", program.getSynchroDay());
            // The index written here is the caller's loop position, not the table slot, so the
            // receiver sees 0..n-1 in send order.
            json.put("index", id);
            json.put("name", program.getName());
            JSONArray array = new JSONArray();
            for (int i : program.getStartTimes()) {
                array.put(i);
            }
            json.put("startTimes", array);
            array = new JSONArray();
            for (int i : program.getDureeStations()) {
                array.put(i);
            }
            json.put("stationsDuration", array);
            json.put("waterBudget", program.getWaterBudget());
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    /**
     * Serialises one agricultural misting program, writing one "windows" entry per element of
     * mStartEnds; returns null on any exception.
     */
    private JSONObject writeAgriculturalProgram(int id, BLAGMistingProgram programme) {
        JSONObject json = new JSONObject();
        try {
            JSONObject services = new JSONObject();
            services.put("programType", programme.getProgramType());
            services.put("isRandom", 0);
            services.put("isUsingButton", 0);
            json.put("programCharacteristics", services);
            json.put("cycle", programme.getCycle());
            json.put("weekDays", programme.getWeekDays());
            json.put("numberOfDays", programme.getPeriodLength());
            json.put("synchroDay", programme.getSynchroDay());
            json.put("index", id);
            json.put("name", programme.getName());

            JSONArray windows = new JSONArray();
            for (BLAGMistingStartEnd se : programme.mStartEnds) {
                JSONObject windowsObj = new JSONObject();
                // With a water budget of 0 every window is sent as on/off 0 and start/end -1,
                // instead of the stored times; on and end times otherwise depend on the budget
                // through the start/end helpers.
                if (programme.getWaterBudget()==0) {
                    windowsObj.put("on", 0);
                    windowsObj.put("off", 0);
                    windowsObj.put("start", -1);
                    windowsObj.put("end", -1);
                } else {
                    windowsObj.put("on", se.getOnTimeWithWaterBudget(programme.getWaterBudget()));
                    windowsObj.put("off", se.getIntervalTime());
                    windowsObj.put("start", se.getFromTime());
                    windowsObj.put("end", se.getEndTimeWithWaterBudget(programme.getWaterBudget()));
                }
                windows.put(windowsObj);
            }
            json.put("windows", windows);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    /**
     * Serialises one lighting line as three parallel arrays (startTimes, endTimes,
     * startTimesDays), one entry per slot in mSlots order; returns null on any exception.
     */
    private JSONObject writeLightingProgram(int id, RelayLine line) {
        JSONObject json = new JSONObject();
        try {
            JSONObject services = new JSONObject();
            services.put("programType", line.getProgramType());
            services.put("isRandom", line.isRandom() ? 1 : 0);
            services.put("isUsingButton", 0);
            services.put("mode", line.getMode().getIntValue());
            json.put("programCharacteristics", services);
            json.put("index", id);
            json.put("name", line.getName());
            JSONArray startTimes = new JSONArray();
            JSONArray endTimes = new JSONArray();
            JSONArray weekDays = new JSONArray();
            for (RelaySlot slot : line.mSlots) {
                JSONObject startEndTimes = new JSONObject();
                // getTime writes its results into these one-element arrays, which act as output
                // parameters.
                int[] sdebut = new int[1];
                int[] sfin = new int[1];
                slot.getTime(sdebut, sfin);

                // If either bound equals 1440, both are replaced by -1 for that slot, so the pair
                // stays consistent; e.g. 360 and 1440 are sent as -1 and -1.
                if (sdebut[0] == 1440 || sfin[0] == 1440) {
                    sdebut[0] = -1;
                    sfin[0] = -1;
                }
                startTimes.put(sdebut[0]);
                endTimes.put(sfin[0]);
                weekDays.put(slot.getDays());
            }
            json.put("startTimes", startTimes);
            json.put("endTimes", endTimes);
            json.put("startTimesDays", weekDays);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }

    /**
     * Casts data to Product and fills mPostRequest with {"programs":[...]} for the product's type;
     * returns false on a failed program or any exception, in which case mPostRequest is not set by
     * this call.
     */
    @Override
    protected boolean post(Object data) {
        boolean ret = false;
        try {
            Product productSortant = (Product) data;
            JSONArray programs = new JSONArray();
            JSONObject json = new JSONObject();
            if (productSortant.isWateringProduct()) {
                boolean ecritOK = true;
                for (int i = 0; i < mIds.length && ecritOK; i++) {
                    // mIds[i] chooses the table slot while i becomes the JSON index; an id outside
                    // the product's array throws and is caught below, returning false.
                    JSONObject oneProgram = ecritProgrammeIrrigation(i, productSortant.irrigationData.mPrograms[mIds[i]]);
                    if (oneProgram != null){
                        programs.put(oneProgram);
                    }
                    else ecritOK =false;

                }
                // The body is kept only if every selected program serialised without error.
                if (ecritOK) {
                    json.put("programs", programs);
                    mPostRequest = json.toString();
                    ret = true;
                }
            } else if (productSortant.isAgricultural()) {
                boolean ecritOK = true;
                for (int i = 0; i < mIds.length && ecritOK; i++) {
                    // Same flow as the irrigation branch, reading agriculturalData.mPrograms.
                    JSONObject oneProgram = writeAgriculturalProgram(i, productSortant.agriculturalData.mPrograms[mIds[i]]);
                    if (oneProgram != null){
                        programs.put(oneProgram);
                    }
                    else ecritOK =false;

                }
                if (ecritOK) {
                    json.put("programs", programs);
                    mPostRequest = json.toString();
                    ret = true;
                }
            } else if (productSortant.isLightingProduct()) {
                boolean ecritOK = true;
                for (int i = 0; i < mIds.length && ecritOK; i++) {
                    // Same flow again, reading lightingData.mLines.
                    JSONObject oneProgram = writeLightingProgram(i, productSortant.lightingData.mLines[mIds[i]]);
                    if (oneProgram != null){
                        programs.put(oneProgram);
                    }
                    else ecritOK =false;

                }
                if (ecritOK) {
                    json.put("programs", programs);
                    mPostRequest = json.toString();
                    ret = true;
                }
            } else {
                // Unknown product type: an empty program list is sent
                json.put("programs", programs);
                mPostRequest = json.toString();
                ret = true;
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Lecture d'un programme d'irrigation
     */
    private boolean litProgramme(JSONObject programInfos, IrrigationProgram[] programs) {
        boolean ret = false;
        try {
            String[] value = new String[1];
            // The "index" key is required; without it the method returns false and the caller
            // stops decoding the remaining programs.
            ret = Utils.getJSONValue(programInfos, "index", value);
            if (ret) {
                int n = Integer.parseInt(value[0]);
                // An index outside 0..11 is skipped without writing anything, yet the method still
                // returns true.
                if (n >= 0 && n < 12) {
                    IrrigationProgram program = new IrrigationProgram();
                    if (Utils.getJSONValue(programInfos, "name", value)) {
                        program.setName(value[0]);
                    }
                    if (Utils.getJSONValue(programInfos, "waterBudget", value)) {
                        program.setWaterBudget(Integer.parseInt(value[0]));
                    }
                    if (Utils.getJSONValue(programInfos, "cycle", value)) {
                        program.setCycle(Integer.parseInt(value[0]));
                    }
                    if (Utils.getJSONValue(programInfos, "timeBetweenStations", value)) {
                        program.setTimeInterStation(Integer.parseInt(value[0]));
                    }
                    if (Utils.getJSONValue(programInfos, "weekDays", value)) {
                        program.setWeekDays(Integer.parseInt(value[0]));
                    }
                    if (Utils.getJSONValue(programInfos, "numberOfDays", value)) {
                        program.setPeriodLength(Integer.parseInt(value[0]));
                    }
                    if (Utils.getJSONValue(programInfos, "synchroDay", value)) {
                        program.setSynchroDay(Integer.parseInt(value[0]));
                    }
                    // org.json's getJSONArray throws when the key is absent, so a missing
                    // "startTimes" ends up in the catch and returns false.
                    JSONArray startTimesArray = programInfos.getJSONArray("startTimes");
                    if (startTimesArray != null) {
                        // Eight start times are kept; missing entries stay 0, and a reply with
                        // more than 8 throws and returns false.
                        int[] startTimes = new int[8];
                        for (int i = 0; i < startTimesArray.length(); i++) {
                            startTimes[i] = startTimesArray.getInt(i);
                        }
                        program.setStartTimes(startTimes);
                    }

                    startTimesArray = programInfos.getJSONArray("stationsDuration");
                    if (startTimesArray != null) {
                        // Twelve station durations are kept; shorter arrays leave the tail at 0,
                        // longer ones throw and return false.
                        int[] dStations = new int[12];
                        for (int i = 0; i < startTimesArray.length(); i++) {
                            dStations[i] = startTimesArray.getInt(i);
                        }
                        program.setDureeStations(dStations);
                    }
                    // Parsing goes into a fresh program and is copied in only at the end, so a
                    // failure part way through leaves programs[n] untouched.
                    program.copyFieldsToProgram(programs[n]);
                }
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * examine la reponse http a la demande
     *
     * @param resultatDemande
     * @return 200 si tout est OK
     */
    private int litReponse(String resultatDemande) {
        // 19 is the result for an unparsable reply or any exception; 200 means every program
        // decoded.
        int ret = 19;
        try {
            JSONObject json = new JSONObject(resultatDemande);
            String[] error = new String[1];
            // A reply carrying "error" returns that code at once, without touching the product
            // data.
            if (Utils.getJSONValue(json, "error", error)) {
                ret = Integer.parseInt(error[0]);
                return ret;
            }
            boolean decodageOK = true;
            if (mProduct.isWateringProduct()) {
                JSONArray jsonPrograms = json.getJSONArray("programs");
                if (jsonPrograms != null) {
                    for (int i = 0; i < jsonPrograms.length() && decodageOK; i++) {
                        JSONObject jsonOne = (JSONObject) jsonPrograms.get(i);
                        decodageOK = litProgramme(jsonOne, mProduct.irrigationData.mPrograms);
                    }
                }
            } else if (mProduct.isAgricultural()) {
                // Agricultural programs are applied only when the agricultural data is flagged as
                // just created; otherwise the list is ignored and 200 is returned.
                if (mProduct.agriculturalData.isJustCreated()) {

                    JSONArray jsonPrograms = json.getJSONArray("programs");
                    if (jsonPrograms != null) {
                        for (int i = 0; i < jsonPrograms.length() && decodageOK; i++) {
                            JSONObject jsonOne = (JSONObject) jsonPrograms.get(i);
                            decodageOK = readAgriculturalProgram(jsonOne, mProduct.agriculturalData.mPrograms);
                        }
                    }
                }
            } else if (mProduct.isLightingProduct()) {
                JSONArray jsonPrograms = json.getJSONArray("programs");
                if (jsonPrograms != null) {
                    for (int i = 0; i < jsonPrograms.length() && decodageOK; i++) {
                        JSONObject jsonOne = (JSONObject) jsonPrograms.get(i);
                        decodageOK = readLightingProgram(jsonOne, mProduct.lightingData.mLines);
                    }
                }
            }
            // A failed program leaves ret at 19, while programs decoded before it remain applied.
            if (decodageOK)
                ret = 200;
        } catch (Exception e) {
            ret = 19;
        }
        return ret;
    }

    /**
     * Lecture d'un programme Brumisation Agricole
     */
    private boolean readAgriculturalProgram(JSONObject programInfos, BLAGMistingProgram[] programs) {
        boolean ret = false;
        try {
            String[] value = new String[1];
            ret = Utils.getJSONValue(programInfos, "index", value);
            if (ret) {
                int n = Integer.parseInt(value[0]);
                // Agricultural indices are accepted from 0 to 5; others are skipped but still
                // count as success.
                if (n >= 0 && n < 6) {
                    BLAGMistingProgram program = new BLAGMistingProgram();
                    if (Utils.getJSONValue(programInfos, "name", value)) {
                        program.setName(value[0]);
                    }
                    if (Utils.getJSONValue(programInfos, "cycle", value)) {
                        program.setCycle(Integer.parseInt(value[0]));
                    }
                    if (Utils.getJSONValue(programInfos, "weekDays", value)) {
                        program.setWeekDays(Integer.parseInt(value[0]));
                    }
                    if (Utils.getJSONValue(programInfos, "numberOfDays", value)) {
                        program.setPeriodLength(Integer.parseInt(value[0]));
                    }
                    if (Utils.getJSONValue(programInfos, "synchroDay", value)) {
                        program.setSynchroDay(Integer.parseInt(value[0]));
                    }

                    JSONArray windowsArray = programInfos.getJSONArray("windows");
                    if (windowsArray != null) {
                        // Four window holders are prepared; a reply with more than 4 windows
                        // throws and returns false, and fewer leave the remaining program windows
                        // at their new-object values.
                        BLAGMistingStartEnd[] startEnds = new BLAGMistingStartEnd[4];
                        for (int i = 0; i < 4; i++) {
                            startEnds[i] = new BLAGMistingStartEnd();
                        }
                        for (int i = 0; i < windowsArray.length(); i++) {
                            startEnds[i].setFromTime(windowsArray.getJSONObject(i).getInt("start"));
                            startEnds[i].setUptoTime(windowsArray.getJSONObject(i).getInt("end"));
                            startEnds[i].setIntervalTime(windowsArray.getJSONObject(i).getInt("off"));
                            startEnds[i].setMistingTime(windowsArray.getJSONObject(i).getInt("on"));
                            startEnds[i].copyFieldsToStartEnd(program.mStartEnds[i]);
                        }
                    }
                    // Only the programming fields are copied into the product's program.
                    program.copyProgrammingFieldsToProgram(programs[n]);
                }
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Lecture d'une ligne de programmes d'eclairage
     */
    private boolean readLightingProgram(JSONObject programInfos, RelayLine[] programs) {
        boolean ret = false;
        try {
            String[] value = new String[1];
            ret = Utils.getJSONValue(programInfos, "index", value);
            if (ret) {
                int n = Integer.parseInt(value[0]);
                // Lighting lines are accepted with indices 0 to 3.
                if (n >= 0 && n < 4) {
                    RelayLine program = new RelayLine();

                    JSONObject jsonCharac = programInfos.getJSONObject("programCharacteristics");
                    // isRandom may arrive as a number (non-zero means true) or as a JSON boolean.
                    if (jsonCharac.has("isRandom")) {
                        Object randomValue = jsonCharac.get("isRandom");
                        boolean alea = (randomValue instanceof Number)
                                ? ((Number) randomValue).intValue() != 0
                                : jsonCharac.getBoolean("isRandom");
                        program.setRandom(alea);
                    }
                    if (jsonCharac.has("mode")) {
                        program.setMode(RelayLine.LightingMode.fromIntValue(jsonCharac.getInt("mode")));
                    }

                    if (Utils.getJSONValue(programInfos, "name", value)) {
                        program.setName(value[0]);
                    }

                    program.setMode(RelayLine.LightingMode.fromIntValue(jsonCharac.getInt("mode")));

                    JSONArray startTimesArray = programInfos.getJSONArray("startTimes");
                    JSONArray endTimesArray = programInfos.getJSONArray("endTimes");
                    JSONArray startTimesDaysArray = programInfos.getJSONArray("startTimesDays");

                    // Exactly eight slots are read; any of the three arrays shorter than 8 throws
                    // and makes the method return false.
                    RelaySlot[] slots = new RelaySlot[8];
                    for (int i = 0; i < 8; i++) {
                        slots[i] = new RelaySlot();
                    }
                    for (int i = 0; i < 8; i++) {
                        slots[i].setTime(
                                startTimesArray.getInt(i),
                                endTimesArray.getInt(i));
                        slots[i].setDays(startTimesDaysArray.getInt(i));
                        slots[i].copyFieldsTo(program.mSlots[i]);
                    }
                    // The decoded line replaces the stored one only after all eight slots were
                    // read.
                    program.copyFieldsTo(programs[n]);
                }
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * GET and POST replies share one parser, since both carry the same "programs" layout.
     */
    @Override
    public int litReponseGET(String resultatDemande) {
        return litReponse(resultatDemande);
    }

    @Override
    public int litReponsePOST(String resultatDemande) {
        return litReponse(resultatDemande);
    }

    /**
     * Number of programs one request may carry for each product type, with 12 when no type
     * matches.
     */
    private static int getMaxProgramNumberByRequest(Product productSorti) {
        if (productSorti.isWateringProduct())
            return 12;
        else if (productSorti.isLightingProduct())
            return 4;
        else if (productSorti.isAgricultural())
            return 6;
        return 12;
    }

    /**
     * Splits the product's program table into requests. Each type's table size equals its
     * per-request cap, so one request results; e.g. lighting has 4 and 4, 4/4 = 1 with no
     * remainder, giving one request with ids {0,1,2,3}.
     */
    public static ArrayList<URLPrograms> getProgramsRequests(Product productSorti) {
        int maxPrograms = 12;
        if (productSorti.isWateringProduct()){
            maxPrograms = 12;
        }
        else if (productSorti.isLightingProduct()){
            maxPrograms = 4;
        }
        else if (productSorti.isAgricultural()){
            maxPrograms = 6;
        }

        // Ceiling division: a remainder adds one more request for the leftover programs.
        int nbTrames = maxPrograms/getMaxProgramNumberByRequest(productSorti);
        if (maxPrograms%getMaxProgramNumberByRequest(productSorti) != 0)
            nbTrames++;
        ArrayList<URLPrograms> list = new ArrayList <URLPrograms>();
        for (int i = 0; i < nbTrames; i++) {
            int[] ids = null;
            // Full requests get cap ids; the last partial one gets maxPrograms % cap ids.
            if ((i+1) * getMaxProgramNumberByRequest(productSorti) <= maxPrograms) {
                ids = new int[getMaxProgramNumberByRequest(productSorti)];
            } else {
                ids = new int[maxPrograms % getMaxProgramNumberByRequest(productSorti)];
            }
            for (int n = 0; n < ids.length; n++) {
                // Ids are consecutive, so request i covers slots i*cap to i*cap+length-1.
                ids[n] = i * getMaxProgramNumberByRequest(productSorti) + n;
            }
            list.add(new URLPrograms(productSorti, ids));
        }
        return list;
    }

    /**
     * Reports success for a GET request without building anything here.
     */
    @Override
    protected boolean get() {
        return true;
    }
}
