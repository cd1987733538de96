/*
 * Holds a fixed array of misting programs, gives each a default name, and moves them to and from
 * JSON in two key layouts: one read back by jsonDecode and one, through the programs' IJC methods,
 * read back by jsonIJCDecode. Both decoders first reset every program and then overwrite programs
 * by position, so programs missing from the JSON keep their reset state and default name. It also
 * compares or copies program sets position by position. It estimates a monthly clap count from
 * each program's cycle, week days and clap number.
 */
package fr.welmevio.solemwf.data_model.models;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgriculturalData {

	public static final String	JSON_CTES_JUSTCREATED = "agriculturalProgramsJustCreated";

	
	private static final String JSON_CTES_PROGRAMS = "programs";

	private boolean mJustCreated = false;
	/**
	 * Initialised before mPrograms because it is declared first, so it fixes the array length at
	 * construction; changing it afterwards does not resize the array.
	 */
	public int 		irriMax = 12;

	// Définition des programmes
	public BLAGMistingProgram[] mPrograms = new BLAGMistingProgram[irriMax];

	public boolean isJustCreated() {
		return mJustCreated;
	}

	public void setJustCreated(boolean mJustCreated) {
		this.mJustCreated = mJustCreated;
	}

	/**
	 * Every slot is filled with a new program before resetAll runs, because resetAll calls into
	 * each slot and would fail on an empty one.
	 */
	public AgriculturalData(int iNbProgram) {
		for (int i = 0; i < irriMax; i++) {
			mPrograms[i] = new BLAGMistingProgram();
		}
		mJustCreated = false;
		resetAll();
	}

	/**
	 * Default names are the station string plus the one-based index, so slot 2 becomes "<station>
	 * 3"; this needs the App instance to exist.
	 */
	public void resetAll() {
		for (int i = 0; i < mPrograms.length; i++) {
			mPrograms[i].resetAll();
			String sName = String.format(Locale.FRANCE,
					"%s %d",
					App.getInstance().getString(R.string.station),
					i + 1);
			mPrograms[i].setName(sName);
		}
	}

	public boolean isReset() {
		for (int i = 0; i < mPrograms.length; i++) {
			if ( !mPrograms[i].isReset()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies slot by slot up to this object's length, so the target must hold at least as many
	 * programs.
	 */
	public void copyFieldsTo(AgriculturalData agriculturaldata) {
		for (int i = 0; i < mPrograms.length; i++) {
			mPrograms[i].copyFieldsToProgram(agriculturaldata.mPrograms[i]);
		}
	}

	public boolean isProgramDifferent(AgriculturalData agricultural) {
		if (mPrograms.length != agricultural.mPrograms.length) {
			return true;
		}
		for (int i = 0; i < mPrograms.length; i++) {
			if (mPrograms[i].isDifferent(agricultural.mPrograms[i])) {
				return true;
			}
		}
		return false;
	}

	// Save Memory Agricultural data to JSON structure
	public void jsonEncode(JSONObject json) {
		// Writes into the caller's object, replacing any existing programs and just-created keys;
		// a JSONException is rethrown unchecked.
		try {
			JSONArray jArrayProgram = new JSONArray();
			for (int i = 0; i < mPrograms.length; i++) {
				JSONObject jProgram = mPrograms[i].jsonEncode();
				jArrayProgram.put(jProgram);
			}
			// Return information of programs
			json.put(JSON_CTES_PROGRAMS, jArrayProgram);
			json.put(JSON_CTES_JUSTCREATED,mJustCreated);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	// Save Agricultural Misting data to JSON structure for IJC
	public void jsonIJCEncode(JSONObject json) {
		try {
			JSONArray jArrayProgram = new JSONArray();
			for (int i = 0; i < mPrograms.length; i++) {
				JSONObject jProgram = mPrograms[i].jsonIJCEncode();
				jArrayProgram.put(jProgram);
			}
			// Return information of programs
			json.put(JSON_CTES_PROGRAMS, jArrayProgram);
			json.put(JSON_CTES_JUSTCREATED,mJustCreated);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	// Update Agricultural data structure from JSON structure
	public void jsonDecode(JSONObject json) {
		// The programs array is fetched before anything is reset, so a missing or non-array
		// programs key leaves this object unchanged. A failure later in the loop leaves it partly
		// decoded and skips the just-created flag.
		try {
			// Decode misting start/end structure
			JSONArray jArrayProgram = json
					.getJSONArray(AgriculturalData.JSON_CTES_PROGRAMS);
			for (int i = 0; i < mPrograms.length; i++) {
				mPrograms[i].resetAll();
				String sName = String.format(Locale.FRANCE,
						"%s %d",
						App.getInstance().getString(R.string.station),
						i + 1);
				mPrograms[i].setName(sName);
			}
			// JSON entries past mPrograms.length are ignored, and a decoded name that is null or
			// empty falls back to the default name.
			for (int i = 0; i < jArrayProgram.length(); i++) {
				if (i < mPrograms.length) {
					JSONObject jProgram = jArrayProgram.getJSONObject(i);
					mPrograms[i].jsonDecode(jProgram);
					String sName = mPrograms[i].getName();
					if(sName == null || sName.isEmpty()){
						sName = String.format(Locale.FRANCE,
								"%s %d",
								App.getInstance().getString(R.string.station),
								i + 1);
						mPrograms[i].setName(sName);
					}
				}
			}
			// A missing key yields false.
			mJustCreated = json.optBoolean(JSON_CTES_JUSTCREATED);
		} catch (JSONException e) {
		}
	}

	// Update Misting data structure from JSON structure
	public void jsonIJCDecode(JSONObject json) {
		// Same flow as jsonDecode but with the programs' IJC layout; the just-created flag is not
		// read here, so it keeps its current value.
		try {
			// Decode misting start/end structure
			JSONArray jArrayProgram = json
					.getJSONArray(AgriculturalData.JSON_CTES_PROGRAMS);
			for (int i = 0; i < mPrograms.length; i++) {
				mPrograms[i].resetAll();
				String sName = String.format(Locale.FRANCE,
						"%s %d",
						App.getInstance().getString(R.string.station),
						i + 1);
				mPrograms[i].setName(sName);
			}
			for (int i = 0; i < jArrayProgram.length(); i++) {
				if (i < mPrograms.length) {
					JSONObject jProgram = jArrayProgram.getJSONObject(i);
					mPrograms[i].jsonIJCDecode(jProgram);
					String sName = mPrograms[i].getName();
					if(sName == null || sName.isEmpty()){
						sName = String.format(Locale.FRANCE,
								"%s %d",
								App.getInstance().getString(R.string.station),
								i + 1);
						mPrograms[i].setName(sName);
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	public boolean isProgrammingDifferent(AgriculturalData agri) {
		if (mPrograms.length != agri.mPrograms.length) {
			return true;
		}
		for (int i = 0; i < mPrograms.length; i++) {
			if (mPrograms[i].isDifferent(agri.mPrograms[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each program, adds 30.5 times its clap number times the share of days it runs. Cycles 1
	 * to 3 count as half the days and cycle 4 as one day per period length. Any other cycle counts
	 * the set bits among the low seven bits of the week-day mask, divided by 7. Example: mask 0x15
	 * has three such bits, giving 3/7; with 14 claps that is 30.5 * 14 * 3/7 = 183.
	 */
	public double getClapNumberPerMonth() {
		double dpm = 0.0;
		for(BLAGMistingProgram program : mPrograms){

			double dayCoef = 0;

			if(program.getCycle() == 1 || program.getCycle() == 2 || program.getCycle() == 3){
				dayCoef = 0.5;
			}
			else if(program.getCycle() == 4){
				dayCoef = 1.0 / program.getPeriodLength();
			}
			else{
				if ((program.getWeekDays() & 0x40) != 0)
					dayCoef++;
				if ((program.getWeekDays() & 0x20) != 0)
					dayCoef++;
				if ((program.getWeekDays() & 0x10) != 0)
					dayCoef++;
				if ((program.getWeekDays() & 0x08) != 0)
					dayCoef++;
				if ((program.getWeekDays() & 0x04) != 0)
					dayCoef++;
				if ((program.getWeekDays() & 0x02) != 0)
					dayCoef++;
				if ((program.getWeekDays() & 0x01) != 0)
					dayCoef++;
				dayCoef /= 7;
			}

			dpm += 30.5 * program.getClapNumber() * dayCoef;
		}

		return dpm;

	}

	public boolean checkConsoPile() {
		// Recomputes the whole estimate on each call.
		return getClapNumberPerMonth()> 22000.0;
	}
}
