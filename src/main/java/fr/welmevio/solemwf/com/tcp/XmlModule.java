/*
 * Translates between an irrigation module's XML protocol and the app's data model: parseXml turns
 * a response string into a Bundle, and the other public methods build outgoing configuration and
 * manual-command strings. Parsing resets the per-call state (a fresh IrrigationData and twelve
 * outputs) and hands the text to pullXml. handleElement receives each element as an id, mapped
 * from its tag name in the constructor, together with its attributes. Program children rely on
 * mCurrentPgm and mStartIndex, which only the programme element sets, so they must follow their
 * programme. Outgoing messages are built by string concatenation around a wfbe root element.
 */
package fr.welmevio.solemwf.com.tcp;

import android.os.Bundle;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

public class XmlModule extends XmlDevice {

	/**
	 * Rebuilt as twelve Output objects on each parseXml call, renamed by voie elements, and
	 * returned under "outputs".
	 */
	ArrayList<Output> outputs;

	//
	// The items below are needed to implement the parse of the response strings
	//
	static final int EXMLMODULE = 0x0111;
	static final int EXMLMODULES = 0x0011;
	static final int EXMLAUTOMATE = 0x0121;
	static final int EXMLAUTOMATES = 0x0012;
	static final int EXMLINFORMATIONS = 0x0013;
	static final int EXMLETAT = 0x0140;
	static final int EXMLORIGINE = 0x0141;
	static final int EXMLENCOURSPGM = 0x0142;
	static final int EXMLENCOURSVOIE = 0x0143;
	static final int EXMLDUREERESTANTE = 0x0144;
	static final int EXMLDELAI = 0x0145;
	static final int EXMLSONDE = 0x0146;
	static final int EXMLDEFAUTSVOIES = 0x0147;
	static final int EXMLBATTERIE = 0x0148;
	static final int EXMLRSSI = 0x0149;
	static final int EXMLSTATUT = 0x0014;
	static final int EXMLIRRIGATION = 0x0015;
	/**
	 * Every id in this list is distinct, and handleElement dispatches on them with a switch.
	 */
	static final int EXMLJOURS = 0x151111;
	static final int EXMLJOUR = 0x1511111;
	static final int EXMLPERIODE = 0x151112;
	static final int EXMLPROGRAMMES = 0x0151;
	static final int EXMLCYCLE = 0x15111;
	static final int EXMLPROGRAMME = 0x1511;
	static final int EXMLDEPARTS = 0x15112;
	static final int EXMLDEPART = 0x151121;
	static final int EXMLVOIES = 0x0152;
	static final int EXMLVOIE = 0x1521;
	static final int EXMLERREURS = 0x0016;
	static final int EXMLERREUR = 0x0161;

	/**
	 * Root element id; its numeroserie attribute becomes the serial number.
	 */
	static final int EXMLWFBE = 0x01;


	/**
	 * Fills the element bundle that maps each tag name to its id.
	 */
	public XmlModule() {
		super();

		getElementBundle().putInt("wfbe", EXMLWFBE);
		getElementBundle().putInt("automates", EXMLAUTOMATES);
		getElementBundle().putInt("automate", EXMLAUTOMATE);
		getElementBundle().putInt("modules", EXMLMODULES);
		getElementBundle().putInt("module", EXMLMODULE);
		getElementBundle().putInt("informations", EXMLINFORMATIONS);
		getElementBundle().putInt("statut", EXMLSTATUT);
		getElementBundle().putInt("etat", EXMLETAT);
		getElementBundle().putInt("origine", EXMLORIGINE);
		getElementBundle().putInt("encourspgm", EXMLENCOURSPGM);
		getElementBundle().putInt("encoursvoie", EXMLENCOURSVOIE);
		getElementBundle().putInt("dureerestante", EXMLDUREERESTANTE);
		getElementBundle().putInt("delai", EXMLDELAI);
		getElementBundle().putInt("sonde", EXMLSONDE);
		getElementBundle().putInt("defautsvoies", EXMLDEFAUTSVOIES);
		getElementBundle().putInt("batterie", EXMLBATTERIE);
		getElementBundle().putInt("rssi", EXMLRSSI);
		getElementBundle().putInt("irrigation", EXMLIRRIGATION);
		getElementBundle().putInt("programmes", EXMLPROGRAMMES);
		getElementBundle().putInt("programme", EXMLPROGRAMME);
		getElementBundle().putInt("cycle", EXMLCYCLE);
		getElementBundle().putInt("jours", EXMLJOURS);
		getElementBundle().putInt("jour", EXMLJOUR);
		getElementBundle().putInt("periode", EXMLPERIODE);
		getElementBundle().putInt("departs", EXMLDEPARTS);
		getElementBundle().putInt("depart", EXMLDEPART);
		getElementBundle().putInt("voies", EXMLVOIES);
		getElementBundle().putInt("voie", EXMLVOIE);
		getElementBundle().putInt("erreurs", EXMLERREURS);
		getElementBundle().putInt("erreur", EXMLERREUR);

	}

	/**
	 * Set by each programme element; jour, periode, depart and cycle write into it. On a fresh
	 * instance it is null until the first programme.
	 */
	IrrigationProgram mCurrentPgm;
	IrrigationData mIrrigationData;
	/**
	 * Slot for the next depart of the current program; reset to 0 by each programme, so starts
	 * fill slots 0, 1, 2 in document order.
	 */
	int mStartIndex;

	/**
	 * Any error entry, whether from a parser exception or an erreur element, makes the result hold
	 * only "erreurs" and drops every other block.
	 */
	public Bundle parseXml(String value) {
		Bundle mBundle = new Bundle(4);

		mIrrigationData = new IrrigationData();

		// 12 outputs
		outputs = new ArrayList<>();
		// Indices 0 to 11 here match the range that the voie case clamps to.
		for (int i = 0; i < 12; i++) {
			outputs.add(new Output(i));
		}

		try {
			pullXml(value);
		} catch (XmlPullParserException e) {
			// A malformed response is reported as an error entry
			getErrorsArray().add(e.toString());
		} catch (IOException e) {
			// A response that cannot be read is reported as an error entry
			getErrorsArray().add(e.toString());
		}

		if (getErrorsArray().size() > 0) {
			mBundle.putStringArrayList("erreurs", getErrorsArray());
		} else {
			if (getInventoryArray() != null  &&  getInventoryArray().size() > 0) {
				mBundle.putParcelableArrayList("devices", getInventoryArray());
			}
			if (getInfoBundle() != null  &&  getInfoBundle().size() > 0) {
				mBundle.putBundle("informations", getInfoBundle());
			}
			if (getStatusBundle() != null  &&  getStatusBundle().size() > 0) {
				// Compute the battery voltage level, the level given by the module is a level and we want a voltage
				Product tmpProduct = DataManager.getInstance().createProductWithManufacturerType(242);
				int batteryVoltage = tmpProduct.batteryLevelToBatteryVoltage(getStatusBundle().getInt("batterie", 0), false);
				getStatusBundle().putInt("batteryVoltage", batteryVoltage);
				mBundle.putBundle("statut", getStatusBundle());
			}
			// outputs is always set by this method, so "outputs" is present whenever there are no
			// errors.
			if (outputs != null  &&  outputs.size() > 0) {
				mBundle.putParcelableArrayList("outputs", outputs);
			}
			if (mIrrigationData.mPrograms != null  &&  mIrrigationData.mPrograms.length > 0) {
				mBundle.putParcelableArrayList("programmes", new ArrayList<>(Arrays.asList(mIrrigationData.mPrograms)));
			}
		}

		return mBundle;
	}

	@Override
	protected void handleElement(int elementId, Bundle attrBundle) {
		String val;

		switch (elementId) {
			case EXMLWFBE:
				// Saved so the informations case can copy it, which works only when wfbe comes
				// before informations.
				setSernoString(attrBundle.getString("numeroserie"));
				break;
			case EXMLAUTOMATE:
			case EXMLMODULE:
				// Each attribute bundle is appended to the list that the enclosing automates or
				// modules case created.
				getInventoryArray().add(attrBundle);
				break;
			case EXMLERREUR:
				getErrorsArray().add(attrBundle.getString("libelle"));
				break;
			case EXMLSTATUT:
				val = attrBundle.getString("alarme");
				// The alarm is copied only if an informations element has already created the info
				// bundle.
				if (getInfoBundle() != null  &&  val != null) {
					getInfoBundle().putString("alarme", val);
				}

				// create the status bundle
				setStatusBundle(new Bundle(8));
				break;
			case EXMLAUTOMATES:
			case EXMLMODULES:
				setInventoryArray(new ArrayList<Bundle>(8));
				break;
			case EXMLINFORMATIONS:
				setInfoBundle(new Bundle(8));
				getInfoBundle().putAll(attrBundle);
				// Add the serial number to the info, to be used in case there is data in the status block
				getInfoBundle().putString("numeroserie", getSernoString());
				break;
			case EXMLIRRIGATION:
				// Create the info bundle if no informations were received
				if (getInfoBundle() == null) {
					setInfoBundle(new Bundle(8));
				}
				break;
			case EXMLJOUR:
				mCurrentPgm.setWeekdayViaTitle(attrBundle.getString("val"));
				break;
			case EXMLPERIODE:
				// A missing or non-numeric value makes parseInt throw NumberFormatException, which
				// parseXml does not catch.
				mCurrentPgm.setPeriodLength(Integer.parseInt(attrBundle.getString("duree")));
				mCurrentPgm.setSynchroDay(Integer.parseInt(attrBundle.getString("synchro")));
				break;
			case EXMLDEPART:
				// Expects "HH:MM". For example, "06:30" gives 6 * 60 + 30 = 390 minutes, stored at
				// slot mStartIndex.
				String startTime = attrBundle.getString("heure");
				int startHour = Integer.parseInt(startTime.substring(0, 2));
				int startMinutes = Integer.parseInt(startTime.substring(3, 5));
				startMinutes += startHour * 60;

				mCurrentPgm.setStartTimeAtIndex(mStartIndex, startMinutes);
				mStartIndex++;
				break;
			case EXMLCYCLE:
				// Clears the day mask and synchro day so that the following jour and periode
				// elements set them from scratch; they must therefore come after cycle.
				mCurrentPgm.setCycleViaType(attrBundle.getString("type"));
				// Reset any day related parameters
				mCurrentPgm.setWeekDays(0);
				mCurrentPgm.setSynchroDay(0);
				break;
			case EXMLPROGRAMME:
				String type = attrBundle.getString("type");
				int index = 0;
				// contains tests for a substring, so "B" gives index 1, while a letter outside A
				// to C, such as "D", falls back to program A (index 0).
				if ("ABC".contains(type)) {
					index = type.charAt(0) - 'A';
				}
				mCurrentPgm = mIrrigationData.mPrograms[index];
				String title = mCurrentPgm.getName();
				// An empty or missing name defaults to the localized word plus the letter, for
				// example "<programme> B".
				if (title == null  ||  title.equals("")) {
					title = String.format("%s %c", App.getInstance().getString(R.string.programme), index + 'A');
				}
				mCurrentPgm.setName(title);
				int waterBudget = Integer.parseInt(attrBundle.getString("waterbudget"));
				mCurrentPgm.setWaterBudget(waterBudget);
				mStartIndex = 0;
				break;
			case EXMLVOIE:
				// num is 1-based, so "3" selects output 2. Anything outside 1 to 12 falls back to
				// output 0.
				int outputIndex = Integer.parseInt(attrBundle.getString("num")) - 1;
				if (outputIndex < 0  ||  11 < outputIndex) {
					outputIndex = 0; // "Incorrect output index received!"
				}

				// Get the corresponding ouput
				Output output = outputs.get(outputIndex);

				// Get the associated program and the Watering duration
				String pgm = attrBundle.getString("programme");
				index = 0;
				if ("ABC".contains(pgm)) {
					index = pgm.charAt(0) - 'A';
				}
				val = attrBundle.getString("duree");
				// "HH:MM" becomes minutes and is then stored in seconds. For example, "01:15"
				// gives 75 minutes and 4500 seconds.
				int wateringDuration = Integer.parseInt(val.substring(0, 2)) * 60 + Integer.parseInt(val.substring(3, 5));
				// A station belongs to one program only: it gets the duration in the named program
				// and 0 in every other program.
				for (int i=0; i<mIrrigationData.mPrograms.length; i++) {
					if (i == index) {
						mIrrigationData.mPrograms[i].setDureeStation(outputIndex, wateringDuration * 60);
					} else {
						mIrrigationData.mPrograms[i].setDureeStation(outputIndex, 0);
					}
				}

				// Set the output name
				output.setName(attrBundle.getString("nom"));
				String name = output.getName();
				// An empty or missing name defaults to the localized station word plus the 1-based
				// number, for example "<station> 3".
				if (name == null  ||  name.equals("")) {
					name = String.format("%s %d", App.getInstance().getString(R.string.station), outputIndex + 1);
				}
				output.setName(name);
				break;
		}
	}

	//
	// Method to create the manual outgoing xml string
	//
	private String manualHdr(String sernoStr) {
		String str;

		str = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		// dateEtHeure supplies further root attributes. The root is left open, and each manual
		// request appends its action and the closing </wfbe>.
		str = str + String.format("<wfbe commande=\"manuel\" numeroserie=\"%s\" %s>", sernoStr, dateEtHeure());

		return str;
	}

	// Escapes the characters that are not allowed in xml text or attribute values
	static String escapeXml(String text) {
		// Null stays null, and String.format then prints "null". & is replaced first so that the
		// entities produced by the later replacements are not escaped a second time.
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	//
	// Method to create the outgoing configuration xml string
	//

	/**
	 * Creates the programs part of the configuration message.
	 */
	private String toXmlPrograms(IrrigationData irrigationData) {
		int pgmIndex;
		int dayIndex;
		int time;
		String str;
		int start_minutes;
		char progLetter;

		// Programs
		str = "<programmes>";
		// Always writes exactly three programs, lettered A to C.
		for (pgmIndex=0; pgmIndex<3; pgmIndex++) {

			// The program letter
			progLetter = (char)('A' + pgmIndex);

			// Set the water budget
			str = str + String.format("<programme type=\"%c\" waterbudget=\"%d\">", progLetter, irrigationData.mPrograms[pgmIndex].getWaterBudget());

			// Start the cycle
			str = str + String.format("<cycle type=\"%s\">", irrigationData.mPrograms[pgmIndex].getCycleType());

			// If weekly, make a list of the selected days
			if (irrigationData.mPrograms[pgmIndex].getCycle() == 0) {
				str += "<jours>";
				for (dayIndex=0; dayIndex<7; dayIndex++) {
					// Bit n of the day mask selects day title n. For example, a mask of 0b101
					// lists days 0 and 2.
					if ((irrigationData.mPrograms[pgmIndex].getWeekDays() & (1 << dayIndex)) != 0) {
						str += String.format("<jour val=\"%s\" />", irrigationData.mPrograms[pgmIndex].getDayTitles().get(dayIndex));
					}
				}
				str += "</jours>";
			}

			// If periodic, add the values for length and synchronization
			if (irrigationData.mPrograms[pgmIndex].getCycle() == 4) {
				str += String.format("<periode duree=\"%d\" synchro=\"%d\" />", irrigationData.mPrograms[pgmIndex].getPeriodLength(), irrigationData.mPrograms[pgmIndex].getSynchroDay());
			}

			// End the cycle
			str += "</cycle>";

			// Start the start times
			str += "<departs>";
			// Eight start slots; a negative value marks an unused slot. For example, 390 minutes
			// is written as "06:30".
			for (time=0; time<8; time++) {

				// Retrieve the next time
				start_minutes = irrigationData.mPrograms[pgmIndex].getStartTimeAtIndex(time);

				// Skip the unused start times
				if (start_minutes < 0) {
					continue;
				}

				// Place the time in the string
				str = str + String.format("<depart heure=\"%02d:%02d\" />", start_minutes / 60, start_minutes % 60);
			}

			// End the start times
			str += "</departs>";

			// End the program
			str += "</programme>";
		}

		// End of the programs
		str += "</programmes>";

		return str;
	}

	// Creates the valves part of the configuration message
	private String toXmlValves(Product product) {
		String xmlString = "<voies>";

		// One voie per output up to getNbOut. The duration is in seconds and written as HH:MM, so
		// 4500 gives "01:15" and any leftover seconds are dropped.
		for (int stationIndex = 0; stationIndex < product.manufacturerData.getNbOut(); stationIndex++) {
			xmlString += String.format("<voie num=\"%d\" nom=\"%s\" programme=\"%c\" duree=\"%02d:%02d\"/>",
					stationIndex + 1,
					escapeXml(product.outputs.get(stationIndex).getName()),
					'A' + product.irrigationData.getEUProgramIndexForStationAtIndex(stationIndex),
					product.irrigationData.getEUWateringDurationForStationAtIndex(stationIndex) / 3600,
					(product.irrigationData.getEUWateringDurationForStationAtIndex(stationIndex) % 3600) / 60);
		}

		xmlString += "</voies>";

		return xmlString;
	}

	/**
	 * Writes the product name, then the valves, then the programs inside irrigation. Only the
	 * product name and output names pass through escapeXml.
	 */
	public String configurationRequest(Product product) {
		String str;

		str = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		str = str + String.format("<wfbe commande=\"configuration\" numeroserie=\"%s\" %s>", product.manufacturerData.getSN(), dateEtHeure());
		str = str + String.format("<nomproduit>%s</nomproduit>", escapeXml(product.generalData.getName()));
		str = str + "<irrigation>";
		str = str + toXmlValves(product);
		str = str + toXmlPrograms(product.irrigationData);
		str = str + "</irrigation>";
		str = str + "</wfbe>";

		return str;
	}

	public String manualOnRequest(String sernoStr) {
		String str;

		str = manualHdr(sernoStr);
		str = str + "<action type=\"ON\"></action>";
		str = str + "</wfbe>";

		return str;
	}

	public String manualOffRequest(String sernoStr, int delay) {
		String str;

		str = manualHdr(sernoStr);
		// A delay of 0 sends a plain OFF without a delai element.
		if (delay == 0) {
			str = str + "<action type=\"OFF\"></action>";
		} else {
			str = str + String.format("<action type=\"OFF\"><delai>%d</delai></action>", delay);
		}
		str = str + "</wfbe>";

		return str;
	}

	public String manualStopRequest(String sernoStr) {
		String str;

		str = manualHdr(sernoStr);
		str = str + "<action type=\"ARRET\"></action>";
		str = str + "</wfbe>";

		return str;
	}

	public String manualTestValvesRequest(String sernoStr, int time) {
		String str;

		str = manualHdr(sernoStr);
		// time is in minutes. For example, 90 is written as "01:30".
		str = str + String.format("<action type=\"TESTVOIES\"><duree>%02d:%02d</duree></action>", time / 60, time % 60);
		str = str + "</wfbe>";

		return str;
	}

	public String manualRunValveRequest(String sernoStr, int valveNumber, int time) {
		String str;

		str = manualHdr(sernoStr);
		// valveNumber is 0-based and is sent 1-based, so 0 becomes voie 1.
		str = str + String.format("<action type=\"LANCERVOIE\"><voie>%d</voie><duree>%02d:%02d</duree></action>", valveNumber + 1, time / 60, time % 60);
		str = str + "</wfbe>";

		return str;
	}

	public String manualRunProgramRequest(String sernoStr, int programNumber) {
		String str;

		str = manualHdr(sernoStr);
		// programNumber 0 is sent as A, 1 as B, and so on.
		str = str + String.format("<action type=\"LANCERPROGRAMME\"><programme>%c</programme></action>", 'A' + programNumber);
		str = str + "</wfbe>";

		return str;
	}

	public String manualResetValveRequest(String sernoStr, int valveNumber) {
		String str;

		str = manualHdr(sernoStr);
		// valveNumber is sent 1-based, as in manualRunValveRequest.
		str = str + String.format("<action type=\"VALIDERVOIE\"><voie>%d</voie></action>", valveNumber + 1);
		str = str + "</wfbe>";

		return str;
	}
}
