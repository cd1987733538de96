/*
 * Represents one controller or radio module as a set of data blocks, and runs its exchanges over
 * BLE, TCP and HTTP. A request method, overridden per device, sets mPhase and queues BLE frames or
 * URL calls. The handlers onBluetoothEvent, onTCPEvent and onHTTPEvent drop events meant for other
 * products, parse the answer and branch on mPhase in manageBleAnswer, manageTcpAnswer or
 * manageHttpAnswer. Those branches update the blocks, copy the user's edits back from the
 * DataManager device cache, save the product and post a ProductEvent, while notifyError ends any
 * exchange. The rest classifies the numeric type code from manufacturerData and converts battery
 * values, default names, pictures and the two JSON forms.
 */
package fr.welmevio.solemwf.data_model.products;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.ble.FrameManager;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.com.events.HTTPEvent;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.events.TCPEvent;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.com.tcp.TcpManager;
import fr.welmevio.solemwf.com.tcp.XML_BaseLink;
import fr.welmevio.solemwf.com.tcp.XmlAutomat;
import fr.welmevio.solemwf.com.tcp.XmlBorne;
import fr.welmevio.solemwf.com.tcp.XmlInstall;
import fr.welmevio.solemwf.com.tcp.XmlModule;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.AgriculturalData;
import fr.welmevio.solemwf.data_model.models.AgriculturalModuleGroup;
import fr.welmevio.solemwf.data_model.models.AgriculturalStatusData;
import fr.welmevio.solemwf.data_model.models.BLAGMistingProgram;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputOutputSettings;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.InstallationData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.LoRaWANData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.MasterValveData;
import fr.welmevio.solemwf.data_model.models.MasterValveProgram;
import fr.welmevio.solemwf.data_model.models.MasterValveStatusData;
import fr.welmevio.solemwf.data_model.models.MistingData;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every data section of one device and drives multi-step exchanges over BLE, TCP and HTTP.
 * mPhase records the step in progress, and 0 means no operation is pending.
 *
 * Holds the data models of one device and turns each TCP answer into model updates according to
 * the request phase kept in mPhase.
 *
 * Holds one product's state as blocks of data, one per feature. Some blocks can be null for a
 * given product: inputsData, outputs and masterValveData are checked for null before use below,
 * while the other blocks are used directly by the branches that apply to them.
 *
 * Base class for a device. Every device request defaults to notifyError(), so a subclass overrides
 * only the requests its device supports and the rest fail at once.
 *
 * Static predicates that classify a numeric product type code, plus the enums used to group and
 * display products. Every predicate returns false for any code it does not list, so a new type
 * code must be added to each relevant switch.
 */
public class Product {

	/**
	 * Same text as the key of the nested object that jsonIJCDecode hands to URLStatus. The keys
	 * below name entries that jsonEncode, jsonDecode and the IJC methods write or read, although
	 * those methods spell the strings inline.
	 */
	private static final String	JSON_CTES_WEB_STATUS = "status";
	public static final String	JSON_CTES_WEB_OUTPUTS = "outputs";
	public static final String	JSON_CTES_OUTPUTS = "Outputs";
	public static final String	JSON_CTES_DISABLED = "disabled";
	public static final String	JSON_CTES_DISABLED_DETAILS = "disabledDetails";
    public static final String JSON_CTES_CURRENT_FLOW_RATE = "currentFlowRate";
    public static final String JSON_CTES_DAILY_WATER_CONSUMPTION = "dailyWaterConsumption";
    public static final String JSON_CTES_DAILY_CONSUMPTION_FOR_TODAY = "dailyConsumptionForToday";


	/**
	 * Five ascending thresholds per battery family. Each table is in its own scale, so values from
	 * different tables cannot be compared.
	 *
     * Ascending thresholds, compared with generalData.getBatteryVoltage() in that value's own
     * unit. The level is the number of thresholds reached, so it runs from 0 to 5.
	 */
	private static final int[] BATTERY_LEVELS_9V = {60, 65, 70, 75, 80};
	/**
	 * Used for every cellular type unless the power source is lithiumSaft3V65, which
	 * getBatteryLevel and batteryLevelToBatteryVoltage test first.
	 */
	private static final int[] BATTERY_LEVELS_CELLULAR = {400, 405, 415, 420, 425};
	/**
	 * Integer division makes this table 43, 47, 51, 53, 55, so a stored value of 52 reaches three
	 * thresholds and gives level 3.
	 */
	private static final int[] BATTERY_LEVELS_AAA = {430 / 10, 470 / 10, 510 / 10, 530 / 10, 550 / 10};
	/**
	 * Integer division gives 346, 359, 366, 379, 395. This table is chosen whenever the power
	 * source is lithiumSaft3V65, even on a cellular type.
	 */
	private static final int[] BATTERY_LEVELS_LITHIUM_SAFT_3V65 = {3460 / 10, 3590 / 10, 3660 / 10, 3790 / 10, 3950 / 10};

	/**
	 * Values stored in mPhase. The answer handlers switch on the bare numbers, so a case 4 there
	 * is PHASE_CONFIG and a case 13 is PHASE_READ_KEY. A new phase needs a case in every handler
	 * that can receive its answer, or that answer is silently ignored by the default branch.
	 */
	public static final int PHASE_NONE = 0;
	public static final int PHASE_READ = 1;
	public static final int PHASE_ID = 2;
	public static final int PHASE_STATUS = 3;
	public static final int PHASE_CONFIG = 4;
	public static final int PHASE_RESET_STATION = 5;
	public static final int PHASE_KEY = 6;
	public static final int PHASE_NAME = 7;
	public static final int PHASE_MANUAL = 8;
	public static final int PHASE_MODE = 11;
	public static final int PHASE_READ_KEY = 13;	
	public static final int PHASE_INTERNET = 14;
	public static final int PHASE_INVENTORY = 15;
	public static final int PHASE_DETECT = 16;
	public static final int PHASE_CANCEL = 17;
	public static final int PHASE_DETECTSTATE = 18;
	public static final int PHASE_ASSOCIATE = 19;
	public static final int PHASE_DISSOCIATE = 20;
	public static final int PHASE_ID_INSTALL = 21;
	public static final int PHASE_EXIT_INSTALL = 22;
	public static final int PHASE_WIFI_CONFIG = 23;
	public static final int PHASE_GET_HOTSPOTS = 24;
	public static final int PHASE_TEST = 25;
	public static final int PHASE_READ_SENSOR = 26;
    public static final int PHASE_RESET_SENSOR_DATA = 27;
    public static final int PHASE_ACK_INPUTS_ALERTS = 28;
	public static final int PHASE_CELLULAR_CONFIG = 29;
	public static final int PHASE_MAINTENANCE = 30;
	public static final int PHASE_POWER_SOURCE_TYPE= 31;
	public static final int PHASE_LORA_CONFIG= 32;
    public static final int PHASE_SETUP_WRITE = 33;

	/**
	 * Stays at PHASE_NONE until a request sets a phase.
	 *
	 * Selects how manageTcpAnswer reads the next answer; every handled phase except 22 sets it back
	 * to 0 before using the answer.
	 *
     * Phase of the command whose answer is awaited. 0 means none. manageBleAnswer chooses its
     * branch from this value, so it must be set before the answer arrives.
	 *
     * Reported in the error event and reset to 0 by notifyError().
	 */
	protected int mPhase = PHASE_NONE;
    /**
     * BLE frames waiting to be sent. On event 4901 with a phase pending, device-selection frames
     * are put in front and the whole list is handed to BleManager.execRequests. notifyError swaps
     * it for a new empty list.
     */
    ArrayList<byte[]> mRequests = new ArrayList<>();
	
	/**
	 * Built from this during field initialisation, so it already exists when either constructor
	 * calls DansConstructeurs. onBluetoothEvent reaches it through getFrameManager to build
	 * selection and radio frames.
	 */
	protected FrameManager mFrameManager = new FrameManager(this);
	
	/**
	 * Copied by setRemoteConfiguration and carried by both JSON forms. A disabled module is not
	 * registered on the platform by handleInventoryUpdate.
	 */
	public boolean disabled;
	public JSONObject disabledDetails;

	/**
	 * Flow figures loaded from JSON. getAsynchronousRelayOverviewStatusJSON sums currentFlowRate
	 * and dailyWaterConsumption over a relay's inventory.
	 */
	public double currentFlowRate;
	public double dailyWaterConsumption;
	public double dailyConsumptionForToday;

	int mNewCmdManual = 0;


	/**
	 * Index into inputsData.mInputs read by the sensor-read (26) and sensor-reset (27) answers.
	 * The request that starts those phases has to set it first, or the answer is applied to
	 * whichever input was set last, input 0 at start.
	 */
	int mCurrentInput = 0;


	/**
	 * onTCPEvent picks one of these parsers for each answer. The install parser is used in phases
	 * 21 and 22, the borne parser in phase 7 and for a fixed list of types, the module parser in
	 * phases 2 and 15 and for the remaining types, and the automat parser for type 67.
	 */
	protected XmlModule mXmlModule = new XmlModule();
	protected XmlAutomat mXmlAutomat = new XmlAutomat();
	protected XmlBorne mXmlBorne = new XmlBorne();
	protected XmlInstall mXmlInstall = new XmlInstall();
	


	/**
	 * Holds listeHotSpots. The TCP install identification (21) replaces it with a new list, while
	 * the BLE hotspot answer (24) clears it and refills it in place.
	 */
	public InstallationData installationData;






	/**
	 * The association or dissociation command in progress. The non-relay BLE answers for phases 19
	 * and 20 read its first serial number and its mForced flag, so it must be set before those
	 * phases start.
	 */
	CommandeAssociation mCommandeAssociationDissociation;
	/**
	 * Values waiting for the device to confirm a write. Phase 6 stores mNewCode as the Bluetooth
	 * key, phase 7 stores mNewName as the name, and phase 22 stores both.
	 */
	int mNewCode;
	String 			mNewName;

	Hotspot mHotspot;
	String mPassword;

	/**
	 * Internet settings that the BLE answer for phase 14 copies into generalData: server flag,
	 * URL, site and group id.
	 */
	GeneralData mInternetParams;

	/**
	 * Misting flag applied to mistingData when the phase 22 answer arrives, if the product has
	 * misting data.
	 */
	boolean	mIsMisting;

	/**
	 * While true, onHTTPEvent waits 8000 ms before handling a successful answer. manageHttpAnswer
	 * clears it on its first run.
	 */
	boolean mInternetChange = false;
	/**
	 * Checked and cleared by the phase 14 HTTP answer, so it only applies to the next
	 * internet-settings operation.
	 */
	boolean mBlacklistOperation = false;

	/**
	 * HTTP calls still to run for the current operation. manageHttpAnswer removes and runs the
	 * first one on each successful answer, and only looks at mPhase once the list is empty.
	 */
	ArrayList<Runnable> mURLRequests = new ArrayList<Runnable>();

	/**
	 * At most one of these links is set, because SetXMLLink and SetHTTPLink each clear the other.
	 * transfertCommunicationDatas hands both to another product.
	 */
	protected XML_BaseLink mXMLLink = null;
	protected HTTP_BaseLink mHTTPLink = null;

	/**
	 * Builds a non-demo product with only the always-present blocks. The feature blocks that
	 * DansConstructeurs leaves null must be created by a subclass or by a loader.
	 */
	public Product()
	{
		DansConstructeurs();
		isDemo = false;
		disabled = false;
		currentFlowRate = 0;
		dailyWaterConsumption = 0;
        dailyConsumptionForToday = 0;
	}




	/**
	 * Written to JSON as 1 or 0. isIJCCompatible returns false whenever it is set.
	 */
	private boolean isDemo;

	/**
	 * Same setup as the no-argument constructor, with the demo flag taken from bDemo. The flow
	 * fields keep their default value of 0.
	 */
	public Product(boolean bDemo)
	{
		DansConstructeurs();
		isDemo = bDemo;
		disabled = false;
	}		

	/**
	 * Reports a difference in the name, in any output up to the shortest of both lists and
	 * getNbOut(), in the irrigation characteristics, then in the input configuration. Each later
	 * check runs only while no difference has been found. When this product has irrigationData or
	 * inputsData, the other product's block is passed in for the comparison, so it is expected to
	 * exist too.
	 */
	public boolean isConfigurationDifferent(Product newConfiguration)
	{
		boolean	configurationDifferent = false;
		
		if (!generalData.getName().equals(newConfiguration.generalData.getName()))
			configurationDifferent = true;
		
		// The loop stops at the first difference or at the smallest bound. With 12 outputs on each
		// side and getNbOut() of 4, only outputs 0 to 3 are compared.
		for (int nOutput = 0; !configurationDifferent && nOutput < outputs.size() & nOutput < newConfiguration.outputs.size() & nOutput < manufacturerData.getNbOut(); nOutput ++)
		{
			if (outputs.get(nOutput).isDifferent(newConfiguration.outputs.get(nOutput)))
				configurationDifferent = true;
		}

		if (!configurationDifferent)
			if (irrigationData != null)
				configurationDifferent = irrigationData.areCharacteristicsDifferent(newConfiguration.irrigationData);

		if (!configurationDifferent)
			if (inputsData != null)
				configurationDifferent = inputsData.isConfigurationDifferent(newConfiguration.inputsData, this);
		
		
		return configurationDifferent;
	}

	/**
	 * Compares only the master-valve and sensor usage flags of each pair of outputs, up to the
	 * shorter list. Unlike isConfigurationDifferent it is not capped at getNbOut(), so outputs the
	 * device does not report are compared too.
	 */
	public boolean areOutputsCharacteristicsDifferent(Product newConfiguration) {
		boolean	configurationDifferent = false;

		for (int nOutput = 0; !configurationDifferent & nOutput < outputs.size() & nOutput < newConfiguration.outputs.size(); nOutput ++)
		{
			if (newConfiguration.outputs.get(nOutput).getUseMasterValve() != outputs.get(nOutput).getUseMasterValve())
				configurationDifferent = true;

			if (newConfiguration.outputs.get(nOutput).getUseSensor() != outputs.get(nOutput).getUseSensor())
				configurationDifferent = true;
		}

		return configurationDifferent;
	}

	/**
	 * Looks only at the inputs: unit type, function, reverse function and both thresholds, up to
	 * the smallest of the two arrays and getNbIn(). It returns false at once for a product without
	 * inputsData. When this product has inputs, pNewConfiguration must have them as well.
	 */
	public boolean isRemoteConfigurationDifferent(Product pNewConfiguration)
	{
		boolean			bConfigurationWeb;

		bConfigurationWeb = false;

		// Entrées (sondes, capteurs logiques)
		if (inputsData != null)
		{
			for (int nInput = 0; !bConfigurationWeb && nInput < inputsData.mInputs.length && nInput < pNewConfiguration.inputsData.mInputs.length && nInput < manufacturerData.getNbIn(); nInput ++)
			{
				if (	(pNewConfiguration.inputsData.mInputs[nInput].getUnitType() != inputsData.mInputs[nInput].getUnitType())
						|| (!pNewConfiguration.inputsData.mInputs[nInput].getFunction().equals(inputsData.mInputs[nInput].getFunction()))
						|| (!pNewConfiguration.inputsData.mInputs[nInput].getReverseFunction().equals(inputsData.mInputs[nInput].getReverseFunction()))
						|| (pNewConfiguration.inputsData.mInputs[nInput].getLowThreshold() != inputsData.mInputs[nInput].getLowThreshold())
						|| (pNewConfiguration.inputsData.mInputs[nInput].getHighThreshold() != inputsData.mInputs[nInput].getHighThreshold())
						)
					bConfigurationWeb = true;
			}
		}

		return bConfigurationWeb;
	}

    /**
     * Applies the settings held remotely onto this product: owner, several general flags and the
     * probes, the input fields compared by isRemoteConfigurationDifferent plus the last measure
     * and raw thresholds, and the disabled state. Names, outputs and programming are left as they
     * are.
     */
    public void setRemoteConfiguration(Product pNewConfiguration) {
		manufacturerData.setOwner(pNewConfiguration.manufacturerData.getOwner());
        generalData.setWaitingForStatusUpdate(pNewConfiguration.generalData.isWaitingForStatusUpdate());
		generalData.setAgriculturalModuleGroupMasterValve(pNewConfiguration.generalData.isAgriculturalModuleGroupMasterValve());
		generalData.setUsesAntiTheft(pNewConfiguration.generalData.usesAntiTheft());
		generalData.setAgriculturalStation(pNewConfiguration.generalData.isAgriculturalStation());
		generalData.setConnectedProbe(pNewConfiguration.generalData.isConnectedProbe());
		generalData.setProbes(pNewConfiguration.generalData.getProbes());
		generalData.setBoundToRelay(pNewConfiguration.generalData.isBoundToRelay());

        // Bounded like isRemoteConfigurationDifferent, so inputs beyond getNbIn() keep their local
        // values.
        if (inputsData != null)
		    for (int nInput = 0; nInput < inputsData.mInputs.length & nInput < pNewConfiguration.inputsData.mInputs.length & nInput < manufacturerData.getNbIn(); nInput ++)
		    {
			    inputsData.mInputs[nInput].setUnitType(pNewConfiguration.inputsData.mInputs[nInput].getUnitType());
                inputsData.mInputs[nInput].setFunction(pNewConfiguration.inputsData.mInputs[nInput].getFunction());
                inputsData.mInputs[nInput].setReverseFunction(pNewConfiguration.inputsData.mInputs[nInput].getReverseFunction());
                inputsData.mInputs[nInput].setLowThreshold(pNewConfiguration.inputsData.mInputs[nInput].getLowThreshold());
                inputsData.mInputs[nInput].setHighThreshold(pNewConfiguration.inputsData.mInputs[nInput].getHighThreshold());
                inputsData.mInputs[nInput].setLastComputedMeasure(pNewConfiguration.inputsData.mInputs[nInput].getLastComputedMeasure());
                inputsData.mInputs[nInput].setLowThresholdRawValue(pNewConfiguration.inputsData.mInputs[nInput].getLowThresholdRawValue());
                inputsData.mInputs[nInput].setHighThresholdRawValue(pNewConfiguration.inputsData.mInputs[nInput].getHighThresholdRawValue());
		}

        // disabledDetails is assigned by reference, so later changes to that JSONObject show on
        // both products.
        disabled = pNewConfiguration.disabled;
		disabledDetails = pNewConfiguration.disabledDetails;
    }

	
	/**
	 * Adds an inputs array to pTrameWEB with one object per input up to getNbIn(). The array is
	 * indexed directly, so mInputs must hold at least getNbIn() entries. Nothing is added for a
	 * product without inputsData. If a put fails inside the loop, the error is printed and the
	 * inputs key is never added.
	 */
	public void jsonIJCRemoteConfigurationEncode(JSONObject pTrameWEB)
	{
		try {
			// Entrées (sondes, capteurs logiques)
			if (inputsData != null)
			{
				JSONArray trameInputsWEB = new JSONArray();
				for (int nInput = 0; nInput < manufacturerData.getNbIn(); nInput++) {
					JSONObject JSONinput = new JSONObject();
					JSONinput.put("id", inputsData.mInputs[nInput].getId());
					JSONinput.put("unit", inputsData.mInputs[nInput].getUnitType().getIntValue());
					JSONinput.put("expression", inputsData.mInputs[nInput].getFunction());
					JSONinput.put("expressionInverse", inputsData.mInputs[nInput].getReverseFunction());
					// Integer.MAX_VALUE means "no threshold" and is sent as null
					JSONinput.put("lowThreshold",
							inputsData.mInputs[nInput].getLowThreshold() != Integer.MAX_VALUE
							? Double.valueOf(inputsData.mInputs[nInput].getLowThreshold()) : JSONObject.NULL);
					JSONinput.put("highThreshold",
							inputsData.mInputs[nInput].getHighThreshold() != Integer.MAX_VALUE
							? Double.valueOf(inputsData.mInputs[nInput].getHighThreshold()) : JSONObject.NULL);
					JSONinput.put("lowThresholdRawValue",
							inputsData.mInputs[nInput].getLowThresholdRawValue() != Integer.MAX_VALUE
							? Integer.valueOf(inputsData.mInputs[nInput].getLowThresholdRawValue()) : JSONObject.NULL);
					JSONinput.put("highThresholdRawValue",
							inputsData.mInputs[nInput].getHighThresholdRawValue() != Integer.MAX_VALUE
							? Integer.valueOf(inputsData.mInputs[nInput].getHighThresholdRawValue()) : JSONObject.NULL);
					// The index is 1-based: the first input is sent as 1, the fourth as 4.
					JSONinput.put("index", nInput + 1);
					trameInputsWEB.put(JSONinput);
				}
				pTrameWEB.put("inputs", trameInputsWEB);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	


    /**
     * Checks irrigation, then lighting, then agricultural programming. The first block that is
     * present and different returns true, and an agricultural product returns its own comparison,
     * even when that is false. Example: irrigationData present but equal, no lightingData and no
     * agriculturalData gives false.
     */
    public boolean isProgrammingDifferent(Product product)
    {
		if ((irrigationData != null) && (irrigationData.isProgrammingDifferent(product.irrigationData)))
           return true;
		else if ((lightingData != null) && (lightingData.isProgrammingDifferent(product.lightingData)))
			return true;
		else if (agriculturalData != null)
		{
			return agriculturalData.isProgrammingDifferent(product.agriculturalData);
		}
		else
			return false;
    }

        public boolean isDemo() {
		    return isDemo;
	    }

	    public void setDemo(boolean bDemo) {
		    isDemo = bDemo;
	    }



	/**
	 * Holds twelve Output objects after construction, numbered 0 to 11. Many loops bound their
	 * walk by getNbOut() instead of the list size.
	 */
	public ArrayList<Output> outputs;

	/**
	 * Null for products without irrigation. isWateringProduct tests this field, so creating it is
	 * what makes a product count as watering.
	 */
	public IrrigationData irrigationData;

	/**
	 * Null when the product has no inputs. Every input loop in this class checks for null first.
	 */
	public InputsData inputsData;

	/**
	 * The configuration-write answers call resetEnCoursSansAlarme on it without a null check, so
	 * it must exist whenever irrigationData does.
	 */
	public IrrigationStatusData irrigationStatusData;

    /** Data fields */
    public LightingData lightingData;


    /**
     * State and ON time of each lighting line. The configuration and manual answers zero the ON
     * time of every line whose cached state is not 1.
     */
    public LightingStatusData lightingStatusData;


    /**
     * A non-null value makes isAgricultural true. The BLE read answer fills its programs from the
     * device only for non-LoRa-child types, or when isJustCreated() holds.
     */
    public AgriculturalData agriculturalData;

	public void setAgriculturalData(AgriculturalData agriculturalData)
	{
		this.agriculturalData = agriculturalData;
	}


    public AgriculturalStatusData agriculturalStatusData;


	/**
	 * Stays null unless a subclass sets it. The BLE read answer checks it for null before use on
	 * LoRa children.
	 */
	public MasterValveData masterValveData;

	public MasterValveData getMasterValveData()
	{
		return masterValveData;
	}

	public void setMasterValveData(MasterValveData masterValveData)
	{
		this.masterValveData = masterValveData;
	}



    public MasterValveStatusData masterValveStatusData;


	/**
	 * Supplies the type code that the predicates below switch on, and also the serial number,
	 * software version and the counts of outputs and inputs.
	 */
	public ManufacturerData manufacturerData;

	public GeneralData generalData;

	public LoRaWANData loRaWANData;

    public MistingData mistingData;

    /**
     * Null except on relay products. The inventory and association answers reset and fill it
     * without a null check.
     */
    public RelayInventory relayInventory;

    public RelayScanStatusData relayScanStatusData;

	/**
	 * Link state: the online flag, the channel in use (Bluetooth, parent, net, web server) and the
	 * Bluetooth devices. notifyError marks it offline.
	 */
	public CommunicationData communicationData;

	/**
	 * True when the product is reached without a direct Bluetooth link. That is a LoRaWAN product
	 * or a cellular relay that is online but not over Bluetooth, or a child of a cellular parent
	 * reached through that parent with no parent Bluetooth device. Only the branch for the
	 * product's own family is tried, so a relay never reaches the parent test.
	 */
	public boolean isAsynchronouslyAccessed()
	{
		if (isLoRaWANProduct()) {
				if (communicationData.isOnline() && !communicationData.isByBluetooth())
					return true;
		} else if (isRelayProduct()) {
			if (isCellular())
				if (communicationData.isOnline() && !communicationData.isByBluetooth())
					return true;
		} else if (!generalData.getParentSN().isEmpty()) {
			if (isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN())))
				if (communicationData.isOnline() && communicationData.isByParent()) {
					if (communicationData.getParentBluetoothDevice() == null)
						return true;
				}

		}

		return false;
	}


	/**
	 * True only while the product is online through a parent whose serial-number type is cellular.
	 */
	public boolean isRemoteAccessedThroughACellularParent()
	{
		if (communicationData.isOnline() && communicationData.isByParent()) {
            return hasCellularParent();
		}
		else
			return false;
	}

	/**
	 * The parent's type comes from its serial number through WFBLUtils.getTypeFromSerialNumber. An
	 * empty parent serial gives false without that call.
	 */
	public boolean hasCellularParent()
	{
		if (!generalData.getParentSN().isEmpty()) {
            return (isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN())));
		}
		else
			return false;
	}



    /**
     * A non-empty user token means no category needs a login. Without a token only the six listed
     * categories require one, and every other category returns false.
     */
    public static boolean isLoginRequired(ProductCategory productCategory)
    {
        if (!App.getInstance().getUserToken().isEmpty())
            return false;

        switch (productCategory) {
            case bstReact:
            case bst:
            case lripwan:
            case taggy:
            case agriculturalStation:
            case connectedProbes:
                return true;
        }

        return false;
    }

    /**
     * Type codes treated as battery-powered. sendCommand gives these a single TCP value of 19000
     * instead of three, and the relay overview counts low batteries only for these types.
     */
    public boolean isBattery() {
        return 	manufacturerData.getType() == 0xF2
                || manufacturerData.getType() == 0xFA
                || manufacturerData.getType() == 0xE2
                || manufacturerData.getType() == 0x52
                || manufacturerData.getType() == 0x62
                || manufacturerData.getType() == 0xE6
                || manufacturerData.getType() == 0xEE
                || manufacturerData.getType() == 0x75
                || manufacturerData.getType() == 0x7E
                || manufacturerData.getType() == 0x74
                || manufacturerData.getType() == 0x7C
                || manufacturerData.getType() == 0x08
                || manufacturerData.getType() == 0x24
                || manufacturerData.getType() == 0x0F
                || manufacturerData.getType() == 0x0E
                || manufacturerData.getType() == 0xB2
                || manufacturerData.getType() == 0xD6
                || manufacturerData.getType() == 0xDE
                || manufacturerData.getType() == 0x1A
                || manufacturerData.getType() == 0x66
                || manufacturerData.getType() == 0x6E
                || manufacturerData.getType() == 0x25
                || manufacturerData.getType() == 0x27
                || manufacturerData.getType() == 0x28
                || manufacturerData.getType() == 0x29
                || manufacturerData.getType() == 0x23
                || manufacturerData.getType() == 0x0C
                || manufacturerData.getType() == 0x1F
                || manufacturerData.getType() == 0x20
                || manufacturerData.getType() == 0x1D
                || manufacturerData.getType() == 0x1E
                || manufacturerData.getType() == 0x35
                || manufacturerData.getType() == 0x36
                || manufacturerData.getType() == 0x1C;
    }

    /**
     * Same eighteen codes as the static isRelayProduct(int), written here in hexadecimal. Both
     * lists must be kept in step.
     */
    public boolean isRelayProduct() {
        return 	manufacturerData.getType() == 0x1
                || manufacturerData.getType() == 0x9
                || manufacturerData.getType() == 0x05
				|| manufacturerData.getType() == 0x0D
				|| manufacturerData.getType() == 0x08
                || manufacturerData.getType() == 0x24
                || manufacturerData.getType() == 0x0F
                || manufacturerData.getType() == 0x0E
                || manufacturerData.getType() == 0x10
                || manufacturerData.getType() == 0x11
                || manufacturerData.getType() == 0x13
                || manufacturerData.getType() == 0x14
                || manufacturerData.getType() == 0x25
                || manufacturerData.getType() == 0x27
                || manufacturerData.getType() == 0x28
                || manufacturerData.getType() == 0x29
                || manufacturerData.getType() == 0x23
                || manufacturerData.getType() == 0x0C
				;
    }

	/**
	 * Decided by whether irrigationData exists, not by the type code.
	 */
	public boolean isWateringProduct() {
		return irrigationData != null;
	}

	public boolean isLightingProduct() {
		return lightingData != null;
	}

	public boolean isLightingV2Product() {
		return(manufacturerData.getType() == 0x4F
                || manufacturerData.getType() == 0x47
				);
	}

	/**
	 * Types 0x1F (31) and 0x20 (32). The answer handlers test this only after the lighting and
	 * agricultural branches, so a product with agriculturalData takes the agricultural branch even
	 * when its type is one of these.
	 */
	public boolean isMasterValve() {
		return(manufacturerData.getType() == 0x1F
                || manufacturerData.getType() == 0x20
				);
	}

	public boolean isAgricultural()
	{
		return agriculturalData != null;
	}

    public boolean isMistingProduct() {
        return mistingData != null;
    }

	/**
	 * Requires both an available platform and type 0xE2 (226) or 0x22 (34).
	 */
	public boolean isProgrammationTypeEditable() {
		return App.getInstance().isPlatformAvailable() && (manufacturerData.getType() == 0xE2 || manufacturerData.getType() == 0x22);
	}

	/**
	 * Radio module types. The HTTP and TCP checks judge these by their parent's software version
	 * instead of their own.
	 */
	public boolean isRadioProduct() {
		return 	manufacturerData.getType() == 0xF2
				|| manufacturerData.getType() == 0xFA
				|| manufacturerData.getType() == 0xE6
				|| manufacturerData.getType() == 0xEE
				|| manufacturerData.getType() == 0x75
				|| manufacturerData.getType() == 0x7E
				|| manufacturerData.getType() == 0x74
				|| manufacturerData.getType() == 0x7C
				|| manufacturerData.getType() == 0xD6
				|| manufacturerData.getType() == 0xDE
				|| manufacturerData.getType() == 0x26
				|| manufacturerData.getType() == 0x2E
				|| manufacturerData.getType() == 0x2E
				|| manufacturerData.getType() == 0x6E
				|| manufacturerData.getType() == 0x66
				|| manufacturerData.getType() == 0x4F
				|| manufacturerData.getType() == 0x47
				|| manufacturerData.getType() == 0x1F
				|| manufacturerData.getType() == 0x20
				|| manufacturerData.getType() == 0x1D
				|| manufacturerData.getType() == 0x1E
				|| manufacturerData.getType() == 0x35
				|| manufacturerData.getType() == 0x36;

	}

	/**
	 * The radio types without 0xF2 and 0xFA. getLoraStatus grades these against their parent's
	 * kind, and the relay overview counts only these as modules.
	 */
	public boolean isLoRaChild() {
		return 	    manufacturerData.getType() == 0xE6
				|| manufacturerData.getType() == 0xEE
				|| manufacturerData.getType() == 0x75
				|| manufacturerData.getType() == 0x7E
				|| manufacturerData.getType() == 0x74
				|| manufacturerData.getType() == 0x7C
				|| manufacturerData.getType() == 0xD6
				|| manufacturerData.getType() == 0xDE
				|| manufacturerData.getType() == 0x26
				|| manufacturerData.getType() == 0x2E
				|| manufacturerData.getType() == 0x66
				|| manufacturerData.getType() == 0x6E
				|| manufacturerData.getType() == 0x4F
				|| manufacturerData.getType() == 0x47
				|| manufacturerData.getType() == 0x1F
				|| manufacturerData.getType() == 0x20
				|| manufacturerData.getType() == 0x1D
				|| manufacturerData.getType() == 0x1E
				|| manufacturerData.getType() == 0x35
				|| manufacturerData.getType() == 0x36;
	}

	/**
	 * Types 0x1A (26) and 0x1C (28), the same two as the static isLoRaWANProduct(int). These
	 * products count as asynchronously reached whenever they are online but not over Bluetooth.
	 */
	public boolean isLoRaWANProduct() {
		return manufacturerData.getType() == 0x1A
				|| manufacturerData.getType() == 0x1C;
	}
	
	/**
	 * The two LoRaWAN types plus 0x35 (53) and 0x36 (54).
	 */
	public boolean requiresLoRaConfiguration() {
		return manufacturerData.getType() == 0x1A
				|| manufacturerData.getType() == 0x1C
				|| manufacturerData.getType() == 0x35
				|| manufacturerData.getType() == 0x36;
	}


    // The numeric values below are product type codes reported by ManufacturerData.getType().
    public boolean isHybridProduct() {
        // Same codes as the static isHybridProduct(int), in another order. A new hybrid type
        // belongs in both lists.
        return manufacturerData.getType() == 5 ||
                manufacturerData.getType() == 13 ||
                manufacturerData.getType() == 8 ||
                manufacturerData.getType() == 36 ||
                manufacturerData.getType() == 15 ||
                manufacturerData.getType() == 14 ||
                manufacturerData.getType() == 230 ||
                manufacturerData.getType() == 238 ||
                manufacturerData.getType() == 117 ||
                manufacturerData.getType() == 126 ||
                manufacturerData.getType() == 116 ||
                manufacturerData.getType() == 124 ||
                manufacturerData.getType() == 162 ||
                manufacturerData.getType() == 214 ||
                manufacturerData.getType() == 222 ||
                manufacturerData.getType() == 38 ||
                manufacturerData.getType() == 46 ||
                manufacturerData.getType() == 16 ||
                manufacturerData.getType() == 17 ||
                manufacturerData.getType() == 19 ||
                manufacturerData.getType() == 20 ||
                manufacturerData.getType() == 26 ||
                manufacturerData.getType() == 102 ||
                manufacturerData.getType() == 110 ||
                manufacturerData.getType() == 79 ||
                manufacturerData.getType() == 71 ||
                manufacturerData.getType() == 37 ||
                manufacturerData.getType() == 39 ||
                manufacturerData.getType() == 40 ||
                manufacturerData.getType() == 41 ||
                manufacturerData.getType() == 35 ||
                manufacturerData.getType() == 12 ||
                manufacturerData.getType() == 31 ||
                manufacturerData.getType() == 32 ||
                manufacturerData.getType() == 29 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 53 ||
                manufacturerData.getType() == 54 ||
                manufacturerData.getType() == 28;
    }

    /**
     * Same codes as the static isUSProductType(int).
     */
    public boolean isUSProduct() {
        return manufacturerData.getType() == 9 ||
                manufacturerData.getType() == 36 ||
                manufacturerData.getType() == 13 ||
                manufacturerData.getType() == 14 ||
                manufacturerData.getType() == 46 ||
                manufacturerData.getType() == 124 ||
                manufacturerData.getType() == 126 ||
                manufacturerData.getType() == 222 ||
                manufacturerData.getType() == 238 ||
                manufacturerData.getType() == 250 ||
                manufacturerData.getType() == 17 ||
                manufacturerData.getType() == 20 ||
                manufacturerData.getType() == 110 ||
                manufacturerData.getType() == 79 ||
                manufacturerData.getType() == 39 ||
                manufacturerData.getType() == 41 ||
                manufacturerData.getType() == 12 ||
                manufacturerData.getType() == 32 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 54;
    }

    /**
     * Types 29, 30, 53 and 54. The BLE read answer does not take the input name, type or interval
     * from the device for these types, nor for 116, 124 and 28.
     */
    public boolean isPressureAnalyzer() {
        return manufacturerData.getType() == 29 ||
                manufacturerData.getType() == 30 ||
                manufacturerData.getType() == 53 ||
                manufacturerData.getType() == 54;
    }

    public void SetXMLLink(XML_BaseLink link) {
        this.mXMLLink = link;
        this.mHTTPLink = null;
    }

    public void SetHTTPLink(HTTP_BaseLink link) {
        this.mXMLLink = null;
        this.mHTTPLink = link;
    }

    // Shared initialisation used by the constructors.
    private void DansConstructeurs() {
        // Replaces every block, so calling it again would discard loaded data. Only manufacturer,
        // installation, general and communication data and the outputs are created here.
        this.manufacturerData = new ManufacturerData();
        this.installationData = new InstallationData();
        this.generalData = new GeneralData();
        this.communicationData = new CommunicationData();
        this.outputs = new ArrayList<Output>();
        // Twelve outputs are created whatever getNbOut() later reports. Loops that index outputs
        // up to getNbOut() therefore stay in range only while that count is at most 12.
        for (int i = 0; i < 12; i++) {
            this.outputs.add(new Output(i));
        }

        // Feature blocks start null. isWateringProduct, isLightingProduct, isAgricultural and
        // isMistingProduct test these fields, so creating a block changes how every handler treats
        // the product.
        this.irrigationStatusData = null;
        this.irrigationData = null;
        this.mistingData = null;
        this.lightingData = null;
        this.lightingStatusData = null;
        this.relayScanStatusData = null;
        this.relayInventory = null;
        this.agriculturalData = null;
        this.agriculturalStatusData = null;
        this.masterValveData = null;
        this.masterValveStatusData = null;
        this.inputsData = null;
        this.loRaWANData = null;
    }

    /**
     * Compares output names pair by pair over the shorter list and returns at the first mismatch.
     */
    public boolean areStationsNameDifferent(Product product) {
        for (int index = 0; index < outputs.size() && index < product.outputs.size(); index++) {
            if (!product.outputs.get(index).getName().equals(outputs.get(index).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets every output in the list, including those past getNbOut().
     */
    public void resetStationsName() {
        for (int index = 0; index < outputs.size(); index++) {
            outputs.get(index).resetName();
        }
    }

    /**
     * Copies the demo flag, the name and each output's fields into product, over the shorter
     * output list. The result is always true.
     */
    public boolean copyFieldsTo(Product product) {
        boolean ret = true;
        product.isDemo = isDemo;
        product.generalData.setName(generalData.getName());

        for (int index = 0; (index < this.outputs.size()) & (index < product.outputs.size()); index++) {
            this.outputs.get(index).copyFieldsTo(product.outputs.get(index));
        }

        return ret;
    }

    /**
     * Hands this product's XML and HTTP links to product, so both then share the same link
     * objects.
     */
    public void transfertCommunicationDatas(Product product) {
        product.mXMLLink = mXMLLink;
        product.mHTTPLink = mHTTPLink;
    }

    /**
     * On the target, online is only ever raised, never cleared, while the net, web server and
     * Bluetooth flags are overwritten. The Bluetooth flag becomes true exactly when this product
     * has a Bluetooth device.
     */
    public void copyStatusTo(Product product) {
        product.generalData.setBatteryVoltage(generalData.getBatteryVoltage());
        product.generalData.setRssi(generalData.getRssi());
        if (communicationData.isOnline()) {
            product.communicationData.setOnline();
        }
        product.communicationData.setByNet(communicationData.isByNet());
        product.communicationData.setByWebSrv(communicationData.isByWebSrv());
        product.communicationData.setByBluetooth(communicationData.getBluetoothDevice() != null);
    }

    /**
     * Writes the full local form: manufacturer and general data, all outputs under Outputs,
     * communication data, isDemo as 1 or 0, the disabled state and the three flow figures. Each
     * put has its own try block, so one failure does not stop the later fields. jsonDecode reads
     * the same keys back.
     */
    public void jsonEncode(JSONObject jsonObject) {
        this.manufacturerData.jsonEncode(jsonObject);
        this.generalData.jsonEncode(jsonObject);
        try {
            JSONArray jsonArray = new JSONArray();
            for (int index = 0; index < this.outputs.size(); index++) {
                jsonArray.put(this.outputs.get(index).jsonEncode());
            }
            jsonObject.put("Outputs", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.communicationData.jsonEncode(jsonObject);
        try {
            jsonObject.put("isDemo", this.isDemo() ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("disabled", disabled);
            if (disabledDetails != null) {
                jsonObject.put("disabledDetails", disabledDetails);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("currentFlowRate", currentFlowRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("dailyConsumptionForToday", dailyConsumptionForToday);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("dailyWaterConsumption", dailyWaterConsumption);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the platform form: no manufacturer data, and only the first getNbOut() outputs under
     * lowercase outputs, each encoded for a watering product or not.
     */
    public void jsonIJCEncode(JSONObject jsonObject) {
        this.generalData.jsonIJCEncode(jsonObject);
        try {
            JSONArray jsonArray = new JSONArray();
            for (int index = 0; ((index < this.outputs.size()) & (index < this.manufacturerData.getNbOut())); index++) {
                jsonArray.put(this.outputs.get(index).jsonIJCEncode(this.isWateringProduct()));
            }
            jsonObject.put("outputs", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.communicationData.jsonIJCEncode(jsonObject);
    }

    /**
     * Inverse of jsonEncode. manufacturerData is decoded first so getNbOut() is current when
     * outputs are read. A missing Outputs array skips the outputs but the later fields still load.
     * optDouble without a default yields NaN for a missing flow key, whereas jsonIJCDecode uses 0.
     */
    public void jsonDecode(JSONObject jsonObject) {
        this.manufacturerData.jsonDecode(jsonObject);
        this.generalData.jsonDecode(jsonObject);
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("Outputs");
            // Outputs are filled up to the smallest of the array length, the list size and
            // getNbOut(). Example: 12 stored outputs with getNbOut() of 6 decode outputs 0 to 5
            // only.
            for (int index = 0; (index < jsonArray.length()) & (index < this.outputs.size()) & (index < this.manufacturerData.getNbOut()); index++) {
                JSONObject object = jsonArray.getJSONObject(index);
                this.outputs.get(index).jsonDecode(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.communicationData.jsonDecode(jsonObject);
        this.setDemo(jsonObject.optInt("isDemo", 0) == 1);
        this.disabled = jsonObject.optBoolean("disabled");
        this.disabledDetails = jsonObject.optJSONObject("disabledDetails");
        this.currentFlowRate = jsonObject.optDouble("currentFlowRate");
        this.dailyConsumptionForToday = jsonObject.optDouble("dailyConsumptionForToday");
        this.dailyWaterConsumption = jsonObject.optDouble("dailyWaterConsumption");
    }

    /**
     * Platform form. A nested status object is first handed to URLStatus.handleState as text, then
     * manufacturer and general data are decoded. Each output object is placed by its own index
     * field, not by its position in the array. Entries without an index, or with one past the end
     * of the list, are skipped.
     */
    public void jsonIJCDecode(JSONObject jsonObject) {
        JSONObject statusObject = jsonObject.optJSONObject("status");
        if (statusObject != null) {
            URLStatus traitement = new URLStatus(this);
            traitement.handleState(statusObject.toString());
        }
        this.manufacturerData.jsonIJCDecode(jsonObject);
        this.generalData.jsonIJCDecode(jsonObject);
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("outputs");
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject object = jsonArray.getJSONObject(index);
                // Example: an entry whose index is 3 updates outputs.get(3), even when it comes
                // first in the array.
                int outputIndex = object.optInt("index", -1);
                if ((outputIndex != -1) && (outputIndex < this.outputs.size())) {
                    this.outputs.get(outputIndex).jsonIJCDecode(object, this.isWateringProduct());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.communicationData.jsonIJCDecode(jsonObject);
        this.disabled = jsonObject.optBoolean("disabled");
        this.disabledDetails = jsonObject.optJSONObject("disabledDetails");
        this.currentFlowRate = jsonObject.optDouble("currentFlowRate", 0);
        this.dailyConsumptionForToday = jsonObject.optDouble("dailyConsumptionForToday", 0);
        this.dailyWaterConsumption = jsonObject.optDouble("dailyWaterConsumption", 0);
    }

    public int getPhase() {
        return (this.mPhase);
    }

    public void setPhase(int phase) {
        this.mPhase = phase;
    }

    /**
     * Any Bluetooth type with software major version 6 or more.
     */
    public boolean isBluetoothAndV6() {
        return isBluetooth() & (manufacturerData.getMajorVSoft() >= 6);
    }

    /**
     * Only types 226, 34, 98 and 178 qualify, and only from major version 5. A type 34 at version
     * 6 therefore matches both this check and isBluetoothAndV6.
     */
    public boolean isBluetoothAndV5() {
        return isBluetooth() & ((manufacturerData.getMajorVSoft() >= 5) & ((manufacturerData.getType() == 226) || (manufacturerData.getType() == 34) || (manufacturerData.getType() == 98) || (manufacturerData.getType() == 178)));
    }

    /**
     * Exactly major version 3, on type 34 only.
     */
    public boolean isBluetoothAndV3() {
        return isBluetooth() & ((manufacturerData.getMajorVSoft() == 3) & (manufacturerData.getType() == 34));
    }

    /**
     * Any Bluetooth type below major version 3. For these, manageBleAnswer applies the status
     * carried in the identification answer instead of the one in the read answer.
     */
    public boolean isBluetoothAndV1() {
        return isBluetooth() & (manufacturerData.getMajorVSoft() < 3);
    }

    /**
     * Tests in order: demo products never qualify, type 254 always does, and types 82 and 66 never
     * do; then Bluetooth version 6, HTTP version 2, Bluetooth version 5 or Wi-Fi with HTTP.
     * Example: type 5 with software major 4 fails the Bluetooth and HTTP V2 tests, but
     * isWifiAndHttp gives true.
     */
    public boolean isIJCCompatible() {

        if (isDemo()) {
            return false;
        }

        if (manufacturerData.getType() == 254)
            return true;

        if ((manufacturerData.getType() == 82) || (manufacturerData.getType() == 66)) {
            return false;
        }

        if (isBluetoothAndV6() || isWifiAndHttpV2()) {
            return true;
        }

        if (isBluetoothAndV5()) {
            return true;
        }

        if (isWifiAndHttp()) {
            return true;
        }

        return false;
    }

    /**
     * True for the taggy, agriculturalStation and connectedProbes categories only.
     */
    public static boolean isQRCodeSetup(ProductCategory productCategory) {
        switch (productCategory) {
            case taggy:
            case agriculturalStation:
            case connectedProbes:
                return true;
            default:
                return false;
        }
    }

    /**
     * Bluetooth-capable type codes. The static isBluetooth(int) holds the same codes plus 3854 and
     * 4066. The read and identification answers also use this result to decide whether a single
     * MAC address is stored as the BLE or the Wi-Fi address.
     */
    public boolean isBluetooth() {
        switch (manufacturerData.getType()) {
            case 5:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 46:
            case 53:
            case 54:
            case 66:
            case 71:
            case 79:
            case 82:
            case 98:
            case 102:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 162:
            case 178:
            case 214:
            case 222:
            case 226:
            case 230:
            case 238:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Category form of the Bluetooth check. Every category not listed, such as wfmb, wfis, wfip,
     * wfol or taggy, gives false.
     */
    public static boolean isBluetooth(ProductCategory productCategory) {
        switch (productCategory) {
            case lrag:
            case lrpm:
            case lrms:
            case lrfl:
            case lrpr:
            case bstReact:
            case lrmb30:
            case bst:
            case lrmb:
            case lrmb10:
            case bstAutonomous:
            case lripwan:
            case blis:
            case lris:
            case blol:
            case lrol:
            case blnr:
            case blag:
            case smartis:
            case joro:
            case lripfl:
            case blip:
            case lrip:
            case blipV2:
            case agriculturalStation:
            case connectedProbes:
            case lrmswan:
                return true;
            default:
                return false;
        }
    }

    /**
     * The HTTP and TCP checks below do not use this list. They use the private static isWifi(int),
     * which also holds 8, 12, 14, 15, 35, 36, 37, 39, 40 and 41.
     */
    public boolean isWifi() {
        switch (manufacturerData.getType()) {
            case 1:
            case 5:
            case 9:
            case 13:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 29:
            case 30:
            case 31:
            case 32:
            case 38:
            case 46:
            case 53:
            case 54:
            case 67:
            case 71:
            case 79:
            case 102:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 162:
            case 214:
            case 222:
            case 230:
            case 238:
            case 242:
            case 250:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Seven types: 5, 13, 16, 17, 19, 20 and 162.
     */
    public boolean isWifiConfigurable() {
        switch (manufacturerData.getType()) {
            case 5:
            case 13:
            case 162:
            case 16:
            case 17:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    /**
     * Same ten codes as the static isCellular(int). Cellular types use the cellular battery table,
     * read modem and APN settings in the identification answers and read signal fields in the
     * plain status.
     */
    public boolean isCellular() {
        switch (manufacturerData.getType()) {
            case 8:
            case 12:
            case 14:
            case 15:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                return true;
            default:
                return false;
        }
    }

    /**
     * Type 178 only. For it, the BLE read answer also takes powerSourceType from the device.
     */
    public boolean isPowerSourceTypeConfigurable() {
        switch (manufacturerData.getType()) {
            case 178:
                return true;
            default:
                return false;
        }
    }

    public boolean isAccessRequestEnabled() {
        switch (manufacturerData.getType()) {
            case 254:
                return true;
            default:
                return false;
        }
    }

    /**
     * A Wi-Fi type talks HTTP from major version 4. Radio modules are judged by their parent's
     * version, other products by their own. Example: type 5 with its own major version 3 gives
     * false here and true in isWifiAndTcp.
     */
    public boolean isWifiAndHttp() {
        boolean httpRequested = isWifi(manufacturerData.getType());
        boolean versionMatched = (isRadioProduct()) ? (generalData.getParentMajorVSoft() >= 4) :
                (manufacturerData.getMajorVSoft() >= 4);
        return (httpRequested & versionMatched);
    }

    /**
     * Exact complement of isWifiAndHttp among the types of the static Wi-Fi list. Both return
     * false for a type outside that list.
     */
    public boolean isWifiAndTcp() {
        boolean httpRequested = isWifi(manufacturerData.getType());
        boolean versionMatched = (isRadioProduct()) ? (generalData.getParentMajorVSoft() >= 4) :
                (manufacturerData.getMajorVSoft() >= 4);
        return (httpRequested & !versionMatched);
    }

    /**
     * Radio modules need a parent version of 6 or more. Other products need one of the listed
     * types and their own version of 6 or more. Example: type 13 at version 6 passes, while type 1
     * at version 7 does not because it is not in the list.
     */
    public boolean isWifiAndHttpV2() {
        boolean httpRequested = isWifi(manufacturerData.getType());
        boolean versionMatched = (isRadioProduct()) ? (generalData.getParentMajorVSoft() >= 6) :
                ((manufacturerData.getType() == 5) |
                        (manufacturerData.getType() == 13) |
                        (manufacturerData.getType() == 8) |
                        (manufacturerData.getType() == 36) |
                        (manufacturerData.getType() == 15) |
                        (manufacturerData.getType() == 14) |
                        (manufacturerData.getType() == 162) |
                        (manufacturerData.getType() == 16) |
                        (manufacturerData.getType() == 17) |
                        (manufacturerData.getType() == 19) |
                        (manufacturerData.getType() == 20) |
                        (manufacturerData.getType() == 37) |
                        (manufacturerData.getType() == 39) |
                        (manufacturerData.getType() == 40) |
                        (manufacturerData.getType() == 41) |
                        (manufacturerData.getType() == 35) |
                        (manufacturerData.getType() == 12)) &
                        (manufacturerData.getMajorVSoft() >= 6);
        return (httpRequested & versionMatched);
    }

    /**
     * Every type except 117 and 126 returns true, unknown codes included.
     */
    public boolean usesRemoteInputFunctions() {
        switch (manufacturerData.getType()) {
            case 117:
            case 126:
                return false;
            default:
                return true;
        }
    }

    /**
     * Builds a type prefix followed by a slice of the serial number. The slice ends four
     * characters before the end and starts ten characters before it, or twelve for type 254.
     * Example: a 16-character serial gives characters 6 to 11, six in all, and eight for type 254.
     * A serial shorter than the start offset makes substring throw. Unknown types give an empty
     * string.
     */
    public String getDefaultName(String defaultName) {
        int startIndex = manufacturerData.getSN().length() - (manufacturerData.getType() == 254 ? 12 : 10);
        String sn = manufacturerData.getSN().substring(startIndex, manufacturerData.getSN().length()-4);

        // An agricultural station takes its own prefix whatever its type code.
        if (generalData.isAgriculturalStation())
            return "STATION-" + sn;
        switch (manufacturerData.getType()) {
            case 1:
            case 9:
                return "WFMB-" + sn;

            case 5:
            case 13:
                return "LRMB-" + sn;

            case 16:
            case 17:
                return "LRMB10-" + sn;

            case 19:
            case 20:
                return "LRMB30-" + sn;

            case 8:
            case 36:
                return "LRBST25-" + sn;

            case 31:
            case 32:
                return "LRPM-" + sn;

            case 14:
            case 15:
                return "LRBST-A-" + sn;

            case 37:
            case 39:
                return "LRBST-4G-" + sn;

            case 40:
            case 41:
                return "LRBST-REACT-4G-" + sn;

            // For these families the output count is part of the name. Example: type 66 with 6
            // outputs gives BL6OL- followed by the serial slice.
            case 66:
                return "BL" + manufacturerData.getNbOut() + "OL-" + sn;

            case 67:
                return "WF" + manufacturerData.getNbOut() + "OL-" + sn;

            case 117:
            case 126:
                return "LRFL-" + sn;

            case 38:
            case 46:
                return "LR" + manufacturerData.getNbOut() + "IS-" + sn;

            case 71:
            case 79:
                return "LR" + manufacturerData.getNbOut() + "OL-" + sn;

            case 214:
            case 222:
                return "LR" + manufacturerData.getNbOut() + "IPFL-" + sn;

            case 26:
                return "LR" + manufacturerData.getNbOut() + "IPWAN-" + sn;

            case 230:
            case 238:
                return "LR" + manufacturerData.getNbOut() + "IP-" + sn;

            case 102:
            case 110:
                return "LR" + manufacturerData.getNbOut() + "AG-" + sn;

            case 98:
                return "BL" + manufacturerData.getNbOut() + "AG-" + sn;

            case 242:
            case 250:
                return "WF" + manufacturerData.getNbOut() + "IP-" + sn;

            case 29:
            case 30:
            case 53:
            case 54:
                return "LRPR-" + sn;

            case 226:
                return "TPSDC-" + sn;

            case 178:
                return "TPSDC-L-" + sn;

            case 82:
                return "BLNR-" + sn;

            case 18:
                return "WF" + manufacturerData.getNbOut() + "IS-" + sn;

            case 34:
                return "BL" + manufacturerData.getNbOut() + "IS-" + sn;

            case 12:
            case 35:
                return "LRBST-REACT-" + sn;

            case 116:
            case 124:
                return "LRMS-" + sn;

            case 28:
                return "LRMSWAN-" + sn;

            case 254:
                return "Taggy-" + sn;

            case 162:
                return "SmartIS-" + sn;

            default:
                return "";
        }
    }

    /**
     * True when the general data has been sent and the programming was last sent no earlier than
     * its last change, both dates compared as milliseconds.
     */
    public boolean dataHasBeenSent() {
        return generalData.hasBeenSent() && getProgrammingLastUpdatedAt() <= getProgrammingLastSentAt();
    }

    public long getProgrammingLastUpdatedAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingUpdatedAt());
    }

    public long getProgrammingLastSentAt() {
        return WFBLUtils.getDateMillis(generalData.getProgrammingSentAt());
    }

    public void setNewCmdManual(int value) {
        mNewCmdManual = value;
    }

    public FrameManager getFrameManager() {
        return mFrameManager;
    }

    /**
     * Ignores events for other products, then reposts the event on the bus before acting on it, so
     * subscribers see it even when the handling ends in an error.
     */
    public void onBluetoothEvent(BluetoothEvent event) {
        if (!event.product.equals(this))
            return;
        EventBus.getDefault().post(event);

        Bundle bundle = event.body;
        switch (event.type) {
            // 4902 carries a parsed answer for the operation named by mPhase.
            case 4902:
                manageBleAnswer(bundle);
                break;
            // 4906 closes the BLE link and fails the operation through notifyError, which also
            // resets mPhase and both queues.
            case 4906:
                BleManager.getInstance().endConnection();
                notifyError();
                break;
            case 4901: // Lecture du RSSI puis envoi des requêtes en attente
                if (bundle != null)
                    generalData.setRssi(bundle.getInt("blemanager_rssi", 0));
                // With no phase pending, the queued frames are not sent. A relay that is also
                // hybrid gets selection frames first. A radio module reached through a parent
                // Bluetooth device gets selection frames first and radio frames last. Inserting at
                // index 0 keeps the queued frames after the selection frames.
                if (mPhase != 0) {
                    if (isRelayProduct() && isHybridProduct()) {
                        mRequests.addAll(0, getFrameManager().selectDevice(this));
                    } else if (isRadioProduct() && communicationData.getParentBluetoothDevice() != null) {
                        mRequests.addAll(0, getFrameManager().selectDevice(this));
                        communicationData.setCommunicating(false);
                        mRequests.addAll(getFrameManager().getRadio());
                    } else {
                        communicationData.setCommunicating(false);
                    }
                    BleManager.getInstance().execRequests(mRequests);
                }
                break;
            // 4908 closes the link and calls sendCommand(), which is empty in this class, so only
            // an overriding subclass sends anything again.
            case 4908:
                BleManager.getInstance().endConnection();
                sendCommand();
                break;
            // 5020 and 5002 both end in sendCommand(), with 5002 first storing a new software
            // version. 5021 either passes a Bluetooth key up or fails the operation.
            case 5020:
                handleLoraBusy(bundle);
                break;
            case 5002:
                handleProtocolChange(bundle);
                break;
            case 5021:
                handleBluetoothKeyChange(bundle);
                break;
        }
    }

    /**
     * Sends one TCP command to the stored IP address on a new thread, and the answer comes back as
     * a TCPEvent. Battery types get the single value 19000 as the second argument of setCommand,
     * and other types get 1000, 2000 and 4000.
     */
    protected void sendCommand(String command) {
        TcpManager tcpManager = new TcpManager(this, communicationData.getIPAddress());

        if (isBattery()) {
            tcpManager.setCommand(command, new int[]{19000});
        } else {
            tcpManager.setCommand(command, new int[]{1000, 2000, 4000});
        }
        new Thread(tcpManager).start();
    }

    /**
     * Parses the XML answer with a parser chosen from mPhase first and then from the type code,
     * and passes the result to manageTcpAnswer. 5524737 carries the answer text, while 5524738,
     * 5524753 and 5524754 end in notifyError.
     */
    public void onTCPEvent(TCPEvent event) {
        if (!event.product.equals(this))
            return;
        Bundle response;
        switch (event.type) {
            case 5524737:
                String answer = event.body.getString("answer");
                // The phase tests come first, so an install answer (21 or 22) is parsed as install
                // XML even for a type that would otherwise use the borne parser.
                if (mPhase == 21 || mPhase == 22)
                    response = mXmlInstall.parseXml(answer);
                else if (mPhase == 7)
                    response = mXmlBorne.parseXml(answer);
                else if (mPhase == 2 || mPhase == 15)
                    response = mXmlModule.parseXml(answer);
                else if (manufacturerData.getType() == 1  ||
                         manufacturerData.getType() == 9  ||
                         manufacturerData.getType() == 5  ||
                         manufacturerData.getType() == 13 ||
                         manufacturerData.getType() == 8  ||
                         manufacturerData.getType() == 36 ||
                         manufacturerData.getType() == 15 ||
                         manufacturerData.getType() == 14 ||
                         manufacturerData.getType() == 16 ||
                         manufacturerData.getType() == 17 ||
                         manufacturerData.getType() == 19 ||
                         manufacturerData.getType() == 20 ||
                         manufacturerData.getType() == 37 ||
                         manufacturerData.getType() == 39 ||
                         manufacturerData.getType() == 40 ||
                         manufacturerData.getType() == 41 ||
                         manufacturerData.getType() == 35 ||
                         manufacturerData.getType() == 12) {
                    response = mXmlBorne.parseXml(answer);
                } else if (manufacturerData.getType() == 67) {
                    response = mXmlAutomat.parseXml(answer);
                } else {
                    // Every other type, radio modules included, uses the module parser.
                    response = mXmlModule.parseXml(answer);
                }

                manageTcpAnswer(response);
                break;
            case 5524738:
            case 5524753:
            case 5524754:
                notifyError();
                break;
        }
    }

    /**
     * Only a result of 1 counts as success. Any other value, including a missing key read as 0,
     * ends in notifyError.
     */
    public void onHTTPEvent(HTTPEvent event) {
        if (!event.product.equals(this))
            return;

        Bundle bundle = event.body;
        int resultat = bundle.getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
        if (resultat == 1) { // Succès
            if (mInternetChange) { // On attend 8s avant de traiter la réponse http
                // new Handler() binds to the calling thread's looper, so this event must arrive on
                // a thread that has one. The answer is then handled 8000 ms later on that thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manageHttpAnswer();
                    }
                }, 8000);
            } else
                manageHttpAnswer();
        } else
            notifyError();
    }

    /**
     * Handles one successful HTTP step. Pending URL calls run first, one per answer in the order
     * they were queued, and the method returns. The phase branch below runs only after the last
     * queued call has answered.
     */
    protected void manageHttpAnswer() {
        if (mInternetChange)
            mInternetChange = false;

        // Example: with two calls queued, the first answer runs call one, the second answer runs
        // call two, and the third answer reaches the switch.
        if (mURLRequests.size() != 0) {
            Runnable runnable = mURLRequests.get(0);
            mURLRequests.remove(0);
            runnable.run();
            return;
        }
        switch (mPhase) {
            // Read answer. Empty line or station names get default names before saving, then
            // readState starts the status read. mPhase is not cleared here.
            case 1:
                if (isLightingProduct()) {
                    // Line names are numbered from 1, so the third line gets the localized word
                    // followed by 3.
                    for (int i = 0; i < manufacturerData.getNbOut(); i++) {
                        RelayLine line = lightingData.mLines[i];
                        if (line.getName().length() == 0)
                            line.setName(String.format(Locale.FRANCE, "%s %d", App.getInstance().getString(R.string.ligne), i + 1));
                    }
                } else if (isWateringProduct()) {
                    for (int i = 0; i < manufacturerData.getNbOut(); i++) {
                        Output output = outputs.get(i);
                        if (output.getName().length() == 0)
                            output.resetName();
                    }
                }
                DataManager.getInstance().saveProduct(Product.this);
                readState();
                break;
            // Identification answer: posts event 3 and leaves mPhase as it is.
            case 2:
                EventBus.getDefault().post(new ProductEvent(Product.this, 3));
                break;
            // Status answers: the status is copied into the cached copy, then the phase is cleared
            // before saving and posting event 4.
            case 3:
            case 5:
            case 28:
                this.copyStatusTo(DataManager.getInstance().getDeviceCache(Product.this));
                mPhase = 0;
                DataManager.getInstance().saveProduct(Product.this);
                EventBus.getDefault().post(new ProductEvent(Product.this, 4));
                break;
            // Configuration write confirmed. The edits held in the device cache are copied back
            // into this product so that the saved product holds what was sent, then dropCurrent
            // releases the cache. For lighting, lines whose cached state is not 1 get their ON
            // time zeroed in both copies.
            case 4:
                mPhase = 0;
                if (isLightingProduct()) {
                    DataManager.getInstance().getDeviceCache(Product.this).lightingStatusData.mTimeLeft = lightingStatusData.mTimeLeft;
                    DataManager.getInstance().getDeviceCache(Product.this).copyFieldsTo(Product.this);
                    for (int i = 0 ; i < DataManager.getInstance().getDeviceCache(this).lightingData.mLines.length ; i++) {
                        if (DataManager.getInstance().getDeviceCache(Product.this).lightingStatusData.getState(i) != 1) {
                            lightingStatusData.setONTime(i, 0);
                            DataManager.getInstance().getDeviceCache(Product.this).lightingStatusData.setONTime(i, 0);
                        }
                    }
                    DataManager.getInstance().saveProduct(Product.this);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent(Product.this);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 6));
                } else {
                    // Input ids are copied from the cache one by one after copyFieldsTo, so input
                    // i keeps the id of cached input i.
                    if (irrigationData != null) {
                        irrigationStatusData.resetEnCoursSansAlarme();
                        DataManager.getInstance().getDeviceCache(Product.this).irrigationData.copyFieldsTo(irrigationData);
                    }
                    if (outputs != null) {
                        // The cache's outputs are indexed by this product's output count, so the
                        // cache must have at least as many outputs.
                        for (int i = 0; i < outputs.size(); i++) {
                            DataManager.getInstance().getDeviceCache(Product.this).outputs.get(i).copyFieldsTo((outputs.get(i)));
                        }
                    }
                    if (inputsData != null) {
                        DataManager.getInstance().getDeviceCache(Product.this).inputsData.copyFieldsTo(inputsData);
                        for(int i = 0; i < inputsData.mInputs.length; i++){
                            inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(Product.this).inputsData.mInputs[i].getId());
                        }
                    }
                    DataManager.getInstance().getDeviceCache(Product.this).copyFieldsTo(Product.this);
                    DataManager.getInstance().saveProduct(Product.this);
                    SoundPlayer.getInstance().playSound(true);
                    // A hybrid radio module with a parent is marked as communicating again once
                    // its write has finished.
                    if (!generalData.getParentSN().isEmpty() && Product.this.isHybridProduct() && Product.this.isRadioProduct())
                        communicationData.setCommunicating(true);
                    DataManager.getInstance().dropCurrent(Product.this);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 6));
                }
                break;
            // Name write confirmed. The new name goes into this product and the cache, and the
            // cache's update date is kept. For the listed types the operation ends here with event
            // 6. Other types go on to write the cached configuration, so the name change and the
            // configuration write form one sequence.
            case 7:
                this.generalData.setName(mNewName);
                DataManager.getInstance().getDeviceCache(Product.this).generalData.setName(mNewName);
                generalData.setUpdatedAt(DataManager.getInstance().getDeviceCache(Product.this).generalData.getUpdatedAt());
                DataManager.getInstance().saveProduct(Product.this);
                // Pas de réécriture de la configuration pour ces types
                if (manufacturerData.getType() == 1 ||
                    manufacturerData.getType() == 9 ||
                    manufacturerData.getType() == 5 ||
                    manufacturerData.getType() == 13 ||
                    manufacturerData.getType() == 8 ||
                    manufacturerData.getType() == 36 ||
                    manufacturerData.getType() == 15 ||
                    manufacturerData.getType() == 14 ||
                    manufacturerData.getType() == 117 ||
                    manufacturerData.getType() == 126 ||
                    manufacturerData.getType() == 16 ||
                    manufacturerData.getType() == 17 ||
                    manufacturerData.getType() == 19 ||
                    manufacturerData.getType() == 20 ||
                    manufacturerData.getType() == 37 ||
                    manufacturerData.getType() == 39 ||
                    manufacturerData.getType() == 40 ||
                    manufacturerData.getType() == 41 ||
                    manufacturerData.getType() == 35 ||
                    manufacturerData.getType() == 12) {
                    DataManager.getInstance().dropCurrent(this);
                    if (!this.generalData.getParentSN().isEmpty() && this.isHybridProduct() && this.isRadioProduct())
                        this.communicationData.setCommunicating(true);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 6));
                }
                else {
                    writeConfiguration(DataManager.getInstance().getDeviceCache(Product.this));
                }

                break;
            // Manual command answer. Lighting products end the operation like a configuration
            // write, while other products only save and post event 4, keeping the cache.
            case 8:
                mPhase = 0;
                if (isLightingProduct()) {
                    DataManager.getInstance().getDeviceCache(Product.this).copyFieldsTo(Product.this);
                    for (int i = 0 ; i < DataManager.getInstance().getDeviceCache(this).lightingData.mLines.length ; i++) {
                        if (DataManager.getInstance().getDeviceCache(Product.this).lightingStatusData.getState(i) != 1) {
                            lightingStatusData.setONTime(i, 0);
                            DataManager.getInstance().getDeviceCache(Product.this).lightingStatusData.setONTime(i, 0);
                        }
                    }
                    DataManager.getInstance().saveProduct(Product.this);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent(Product.this);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 6));
                } else {
                    DataManager.getInstance().saveProduct(Product.this);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 4));
                }
                break;
            // Internet settings answer. Event 11 is posted and the blacklist flag is cleared for
            // the next operation.
            case 14:
                if(mBlacklistOperation) {
                    mBlacklistOperation = false;
                    EventBus.getDefault().post(new ProductEvent(Product.this, 11));
                } else
                    EventBus.getDefault().post(new ProductEvent(Product.this, 11));
                break;
            case 15:
                DataManager.getInstance().saveProduct(Product.this);
                EventBus.getDefault().post(new ProductEvent(Product.this, 4));
                break;
            // Detection start (16) posts event 9 and detection cancel (17) posts event 10. The
            // detection state (18) posts 10 only once a product has been detected, and 9
            // otherwise.
            case 16:
                EventBus.getDefault().post(new ProductEvent(Product.this, 9));
                break;
            case 17:
                EventBus.getDefault().post(new ProductEvent(Product.this, 10));
                break;
            case 18:
                if (relayScanStatusData.estProduitDetecte()) {
                    SoundPlayer.getInstance().playSound(true);
                    EventBus.getDefault().post(new ProductEvent(Product.this, 10));
                } else
                    EventBus.getDefault().post(new ProductEvent(Product.this, 9));
                break;
            // Association, dissociation and install exit all play the success sound and post event
            // 4.
            case 19:
            case 20:
            case 22:
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(Product.this, 4));
                break;
            case 21:
                EventBus.getDefault().post(new ProductEvent(Product.this, 3));
                break;
            // Sensor read: the raw value already parsed into this product for mCurrentInput is
            // copied into the cache.
            case 26:
                DataManager.getInstance().getDeviceCache(Product.this).inputsData.mInputs[mCurrentInput].setCurrentRawValue(inputsData.mInputs[mCurrentInput].getCurrentRawValue());
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(Product.this, 4));
                break;
            case 27:
                SoundPlayer.getInstance().playSound(true);
                EventBus.getDefault().post(new ProductEvent(Product.this, 12));
                break;
        }
    }

  /**
   * Stores the software version when the answer carries one, then calls sendCommand().
   */
  private void handleProtocolChange(Bundle answer) {
    Bundle infos = answer.getBundle("informations");
    if (infos != null) {
      if (infos.getString("software") != null) {
        manufacturerData.setVSoft(infos.getString("software"));
      }
    }
    sendCommand();
  }

  /**
   * A missing information block or a key of -1 fails the operation. Otherwise event 14 carries the
   * key and mPhase is left unchanged.
   */
  private void handleBluetoothKeyChange(Bundle answer) {
    Bundle infos = answer.getBundle("informations");
    if (infos != null) {
      if (infos.getInt("bluetoothkey", -1) != -1) {
        int key = infos.getInt("bluetoothkey", -1);
        Bundle bundlekey = new Bundle();
        bundlekey.putInt("key", key);
        EventBus.getDefault().post(new ProductEvent(this, 14, bundlekey));
        return;
      }
    }
    notifyError();
  }

  /**
   * A busy answer only calls sendCommand() again; the bundle is not read.
   */
  private void handleLoraBusy(Bundle answer) {
    sendCommand();
  }

  /**
   * An erreurs list fails the operation through notifyError. Otherwise each branch reads the
   * informations bundle, which may be null, for the operation in mPhase; an unknown phase does
   * nothing.
   */
  private void manageTcpAnswer(Bundle answer) {
    if (answer.getStringArrayList("erreurs") != null) {
      notifyError();
    } else {
      Bundle infos = answer.getBundle("informations");

      switch (mPhase) {
        // Read answer: identification fields are taken when present, and the MAC becomes the BLE
        // or Wi-Fi address depending on isBluetooth().
        case 1:
          mPhase = 0;
          if (infos != null) {
            if (infos.getString("nom") != null) {
              generalData.setName(infos.getString("nom"));
            }
            if (infos.getString("adressemac") != null) {
              if (this.isBluetooth()) {
                manufacturerData.setBleAddress(infos.getString("adressemac"));
              } else {
                manufacturerData.setWifiAddress(infos.getString("adressemac"));
              }
            }
            if (infos.getString("software") != null) {
              manufacturerData.setVSoft(infos.getString("software"));
            }
            if (infos.getString("hardware") != null) {
              manufacturerData.setIHard(infos.getString("hardware"));
            }
            if (infos.getString("ssid") != null) {
              generalData.setSsidInstall(infos.getString("ssid"));
            }
            if (infos.getString("uuid") != null) {
              manufacturerData.setIDWeb(infos.getString("uuid"));
            }
          }

          // Type 67 carries lighting lines, and line i of the answer goes to mLines[i], so the
          // answer must not hold more lines than mLines.
          if (this.manufacturerData.getType() == 67) {
            ArrayList lignes = answer.getParcelableArrayList("lignes");
            if (lignes != null) {
              for (int i = 0; i < lignes.size(); i++) {
                RelayLine line = lightingData.mLines[i];
                ((RelayLine) lignes.get(i)).copyFieldsTo(line);
              }
            }
          } else if (this.isWateringProduct()) {
            ArrayList<Bundle> outputs = answer.getParcelableArrayList("outputs");
            if (outputs != null) {
              Utilitaires.setStatusIrrigationStation(this, outputs);
            }
            ArrayList<Bundle> programs = answer.getParcelableArrayList("programmes");
            if (programs != null) {
              Utilitaires.setStatusIrrigationPrograms(this, programs);
            }
            // A missing TMV reads as 0, and only values above 1 replace the master-valve delay.
            int TMV = answer.getInt("TMV");
            if (TMV > 1) {
              irrigationData.mTempoMasterValve = TMV;
            }

          }

          if (infos != null) {
            // The parent serial is taken only for a hybrid radio module reached over Bluetooth.
            if ((infos.getString("parentSN") != null) && (this.isRadioProduct()) && (this.isHybridProduct()) && this.communicationData.isByBluetooth()) {
              generalData.setParentSN(infos.getString("parentSN"));
            }
          }
          DataManager.getInstance().saveProduct(this);

          // Chains straight into the status read.
          this.readState();
          break;
        // Identification answer. Besides the read fields, it checks the serial number's client id,
        // and when no single MAC is given it takes separate BLE and Wi-Fi MACs.
        case 2:
          mPhase = 0;
          if (infos != null) {
            if (infos.getString("software") != null) {
              manufacturerData.setVSoft(infos.getString("software"));
            }
            if (infos.getString("hardware") != null) {
              manufacturerData.setIHard(infos.getString("hardware"));
            }
            if (infos.getString("numeroserie") != null) {
              DataManager.getInstance().checkClientIdInSN(this, infos.getString("numeroserie"));
            }
            if (infos.getString("nom") != null) {
              generalData.setName(infos.getString("nom"));
            }
            if (infos.getString("adressemac") != null) {
              if (this.isBluetooth()) {
                manufacturerData.setBleAddress(infos.getString("adressemac"));
              } else {
                manufacturerData.setWifiAddress(infos.getString("adressemac"));
              }
            } else {
              if (infos.getString("adressemacBle") != null) {
                manufacturerData.setBleAddress(infos.getString("adressemacBle"));
              }
              if (infos.getString("adressemacWifi") != null) {
                manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
              }
            }
            if (infos.getString("software") != null) {
              manufacturerData.setVSoft(infos.getString("software"));
            }
            if (infos.getString("hardware") != null) {
              manufacturerData.setIHard(infos.getString("hardware"));
            }
            if (infos.getString("ssid") != null) {
              generalData.setSsidInstall(infos.getString("ssid"));
            }
            if (infos.getString("uuid") != null) {
              manufacturerData.setIDWeb(infos.getString("uuid"));
            }
            if (infos.getString("wifiSSID") != null) {
              generalData.setSsidInstall(infos.getString("wifiSSID"));
            }
            // webSrv is parsed as an integer, so a non-numeric value throws NumberFormatException.
            // A value of 1 sets the placeholder site and the first group id; any other value sets
            // an empty site and the other group id.
            if (infos.getString("webSrv") != null) {
              generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));

              if (Integer.parseInt(infos.getString("webSrv")) == 1) {
                generalData.setWebSite("PlaceHolder");
                generalData.setWebGID("00000000000000000000000000000001");
              } else {
                generalData.setWebSite("");
                generalData.setWebGID("00000000000000000000000000000000");
              }
            }
            if (infos.getString("webURL") != null) {
              generalData.setWebURL(infos.getString("webURL"));
            }
          }
          EventBus.getDefault().post(new ProductEvent(this, 3));
          break;
        // Install identification: the same fields as phase 2, plus the serial number itself. The
        // hotspot list is then rebuilt from the answer, sorted by SSID.
        case 21:
          mPhase = 0;
          if (infos != null) {
            if (infos.getString("software") != null) {
              manufacturerData.setVSoft(infos.getString("software"));
            }
            if (infos.getString("hardware") != null) {
              manufacturerData.setIHard(infos.getString("hardware"));
            }
            if (infos.getString("numeroserie") != null) {
              manufacturerData.setSN(infos.getString("numeroserie"));
              DataManager.getInstance().checkClientIdInSN(this, infos.getString("numeroserie"));
            }
            if (infos.getString("nom") != null) {
              generalData.setName(infos.getString("nom"));
            }
            if (infos.getString("adressemac") != null) {
              if (this.isBluetooth()) {
                manufacturerData.setBleAddress(infos.getString("adressemac"));
              } else {
                manufacturerData.setWifiAddress(infos.getString("adressemac"));
              }
            } else {
              if (infos.getString("adressemacBle") != null) {
                manufacturerData.setBleAddress(infos.getString("adressemacBle"));
              }
              if (infos.getString("adressemacWifi") != null) {
                manufacturerData.setWifiAddress(infos.getString("adressemacWifi"));
              }
            }
            if (infos.getString("ssid") != null) {
              generalData.setSsidInstall(infos.getString("ssid"));
            }
            if (infos.getString("uuid") != null) {
              manufacturerData.setIDWeb(infos.getString("uuid"));
            }
            if (infos.getString("wifiSSID") != null) {
              generalData.setSsidInstall(infos.getString("wifiSSID"));
            }
            if (infos.getString("webSrv") != null) {
              generalData.setWebSrv(Integer.parseInt(infos.getString("webSrv")));

              if (Integer.parseInt(infos.getString("webSrv")) == 1) {
                generalData.setWebSite("PlaceHolder");
                generalData.setWebGID("00000000000000000000000000000001");
              } else {
                generalData.setWebSite("");
                generalData.setWebGID("00000000000000000000000000000000");
              }
            }
            if (infos.getString("webURL") != null) {
              generalData.setWebURL(infos.getString("webURL"));
            }
          }
          ArrayList<Bundle> HotSpots = answer.getParcelableArrayList("hotspots");
          if ((HotSpots != null) && (HotSpots.size() > 0)) {
            // Sort hotspots by SSID, ignoring case
            Collections.sort(HotSpots, new Comparator<Object>() {
              @Override
              public int compare(Object ts, Object t) {
                // Null SSIDs sort after named ones. Example: beta, null, Alpha is ordered as
                // Alpha, beta, null.
                String nameA = ((Bundle) ts).getString("ssid");
                String nameB = ((Bundle) t).getString("ssid");
                if (nameA != null) {
                  return (nameB != null) ? nameA.compareToIgnoreCase(nameB) : -1;
                } else {
                  return (nameB == null) ? 0 : 1;
                }
              }
            });
            // listeHotSpots is replaced by a new list, so an empty or missing hotspot array leaves
            // it empty.
            installationData.listeHotSpots = new ArrayList<Hotspot>();
            ArrayList<Hotspot> hotspots = new ArrayList<>();
            for (Bundle hotspot : HotSpots) {
              Hotspot hs = new Hotspot();
              hs.mSSID = hotspot.getString("ssid");
              hs.mAdresseMAC = hotspot.getString("adressemac");
              // canal and rssi must be numeric strings; a missing value makes Integer.parseInt
              // throw.
              hs.mCanal = Integer.parseInt(hotspot.getString("canal"));
              hs.mRSSI = Integer.parseInt(hotspot.getString("rssi"));
              hs.mSecurite = hotspot.getString("securite");

              hotspots.add(hs);
            }
            installationData.listeHotSpots = hotspots;
          } else {
            installationData.listeHotSpots = new ArrayList<Hotspot>();
          }
          EventBus.getDefault().post(new ProductEvent(this, 3));
          break;
        // Configuration write answer. The cached edits are copied back into this product, program
        // ids from the cache are kept, then the cache is dropped and event 6 is posted.
        case 4:
          mPhase = 0;
          if (this.isLightingProduct()) {
            DataManager.getInstance().getDeviceCache(this).lightingData.copyFieldsTo(lightingData);
            DataManager.getInstance().getDeviceCache(this).lightingStatusData
                .copyFieldsTo(lightingStatusData);
            manageStatusAnswer(answer);
          } else if (this.isWateringProduct()) {
            DataManager.getInstance().getDeviceCache(this).irrigationData
                .copyFieldsTo(irrigationData);
            irrigationStatusData.resetEnCoursSansAlarme();
            for (int i = 0; i < irrigationData.mPrograms.length; i++) {
              irrigationData.mPrograms[i].setId(DataManager.getInstance().getDeviceCache(this).irrigationData.mPrograms[i].getId());
            }
          }

          if (outputs != null) {
            for (int i = 0; i < outputs.size(); i++) {
              DataManager.getInstance().getDeviceCache(this).outputs.get(i)
                  .copyFieldsTo(outputs.get(i));
            }
          }

          DataManager.getInstance().saveProduct(this);
          SoundPlayer.getInstance().playSound(true);
          DataManager.getInstance().dropCurrent(this);
          EventBus.getDefault().post(new ProductEvent(this, 6));
          break;
        // Status answers (3, 5, 8) go through manageStatusAnswer and post event 4.
        case 3:
        case 5:
        case 8:
          mPhase = 0;
          if (infos != null) {
            if ((infos.getString("parentSN") != null) && (this.isRadioProduct()) && (this.isHybridProduct()) && this.communicationData.isByBluetooth()) {
              generalData.setParentSN(infos.getString("parentSN"));
            }
          }
          manageStatusAnswer(answer);
          EventBus.getDefault().post(new ProductEvent(this, 4));
          break;
        // Name write: types 1 and 9 end here, while other types continue with a configuration
        // write from the cache.
        case 7:
          mPhase = 0;
          generalData.setName(mNewName);
          DataManager.getInstance().getDeviceCache(this).generalData.setName(mNewName);
          DataManager.getInstance().saveProduct(this);
          if ((manufacturerData.getType() != 1) && (manufacturerData.getType() != 9)) {
            writeConfiguration(DataManager.getInstance().getDeviceCache(this));
          } else {
            DataManager.getInstance().dropCurrent(this);
            EventBus.getDefault().post(new ProductEvent(this, 6));
          }
          break;
        // Inventory. The relay list is emptied and refilled with at most getMaxRadioProducts()
        // devices, and any unknown device is created from the first two hex digits of its serial
        // number.
        case 15:
          mPhase = 0;
          ArrayList<Bundle> devices = answer.getParcelableArrayList("devices");
          if (devices != null) {
            relayInventory.doReset();
            for (int i = 0; i < devices.size(); i++) {
              // Stop at the maximum number of radio products the relay can handle
              if (i >= relayInventory.getMaxRadioProducts()) {
                break;
              }
              Bundle ds = devices.get(i);
              String sn = ds.getString("numeroserie");
              String nom = ds.getString("nom");
              String dialogTime = ds.getString("dialogTime");
              int battery = ds.getInt("batterie");
              if (sn != null) {
                Product product = DataManager.getInstance().getDevice(sn);
                // If product doesn't exist yet we create it
                if (product == null) {
                  try {
                    // Example: a serial starting with 1F gives type 31. A serial that is too short
                    // or not hexadecimal is caught, and that device is skipped.
                    int prodType = Integer.parseInt(sn.substring(0, 2), 16);
                    product =
                        DataManager.getInstance().createProductWithManufacturerType(prodType);
                    product.manufacturerData.setSN(sn);
                  } catch (Exception e) {
                    // nothing to do
                  }
                }
                if (product != null) {
                  product.generalData.setName(nom);
                  product.communicationData.setLastRadioCommunication(dialogTime);
                  // The TCP inventory reports a battery level, converted with
                  // batteryLevelToBatteryVoltage, while the BLE inventory reports the voltage
                  // directly.
                  product.generalData.setBatteryVoltage(product.batteryLevelToBatteryVoltage(battery,
                      false));
                  relayInventory.add(product);
                  DataManager.getInstance().addProductToDevicesList(product);
                }
              }
            }
          }

          DataManager.getInstance().saveProduct(this);
          EventBus.getDefault().post(new ProductEvent(this, 4));
          break;

        case 16:
          mPhase = 0;
          // Only the exact acquit text detection marks a detection as running.
          String acquit = answer.getString("acquit");
          if (acquit != null && acquit.equals("detection")) {
            relayScanStatusData.setCategorieDetectee(1);
            relayScanStatusData.setDetectionEnCours(true);
          }
          EventBus.getDefault().post(new ProductEvent(this, 9));
          break;

        case 17:
          mPhase = 0;
          String acquitFin = answer.getString("acquit");
          if (acquitFin != null && acquitFin.equals("annuldetection")) {
            relayScanStatusData.setCategorieDetectee(1);
            relayScanStatusData.setDetectionEnCours(false);
          }
          EventBus.getDefault().post(new ProductEvent(this, 10));
          break;

        // Only the first detected product is kept.
        case 18:
          mPhase = 0;
          ArrayList<Bundle> produits = answer.getParcelableArrayList("produits");
          if (produits != null) {
            if (produits.size() > 0) {
              SoundPlayer.getInstance().playSound(true);
              Bundle prod = produits.get(0);
              prod.putBoolean("selected", false);
              String sn = prod.getString("numeroserie");
              String nom = prod.getString("nom");
              String type = prod.getString("type");
              relayScanStatusData.setDetectedType(type);
              relayScanStatusData.setDetectedMSN(sn);
              relayScanStatusData.setDetectedNom(nom);
              relayScanStatusData.setDetectionEnCours(false);
              EventBus.getDefault().post(new ProductEvent(this, 10));
            } else {
              EventBus.getDefault().post(new ProductEvent(this, 9));
            }
          } else {
            EventBus.getDefault().post(new ProductEvent(this, 9));
          }
          break;

        // Each associated serial already known gets the detected name and joins the inventory;
        // unknown serials are skipped.
        case 19:
          mPhase = 0;
          ArrayList<Bundle> assocs = answer.getParcelableArrayList("associes");
          if (assocs != null) {
            for (int i = 0; i < assocs.size(); i++) {
              Bundle assoc = assocs.get(i);
              String sn = assoc.getString("numeroserie");
              Product prod = DataManager.getInstance().getDevice(sn);
              if (prod != null) {
                prod.generalData.setName(relayScanStatusData.getDetectedNom());
                relayInventory.add(prod);
              }
            }
            relayScanStatusData.doReset();
            SoundPlayer.getInstance().playSound(true);
          }
          EventBus.getDefault().post(new ProductEvent(this, 4));
          break;

        case 22:
          SoundPlayer.getInstance().playSound(true);
          EventBus.getDefault().post(new ProductEvent(this, 4));
          break;

        // Dissociated serials are removed from the inventory, and an unknown serial passes null to
        // remove.
        case 20:
          mPhase = 0;
          ArrayList<Bundle> dissocs = answer.getParcelableArrayList("dissocies");
          if (dissocs != null) {
            for (int i = 0; i < dissocs.size(); i++) {
              Bundle dissoc = dissocs.get(i);
              String sn = dissoc.getString("numeroserie");
              Product prod = DataManager.getInstance().getDevice(sn);
              relayInventory.remove(prod);
            }
            SoundPlayer.getInstance().playSound(true);
          }
          EventBus.getDefault().post(new ProductEvent(this, 4));
          break;

        default:
          break;
      }
    }
  }


    // Handles the answer of the command matching the current phase
    private void manageBleAnswer(Bundle reponse) {
        Bundle bInfo;
        // An erreurs list fails the operation, and the BLE link is closed first for Bluetooth
        // types.
        ArrayList<String> tblErreurs = reponse.getStringArrayList("erreurs");
        if (tblErreurs != null) {
            if (isBluetooth()) {
                BleManager.getInstance().endConnection();
            }
            notifyError();
        } else {
            // The radio dialog time and communicating state are refreshed from every successful
            // answer, before the phase branch.
            bInfo = reponse.getBundle("informations");
            if (bInfo != null) {
                String date = bInfo.getString("dialogTime");
                if (date != null) {
                    communicationData.setLastRadioCommunication(date);
                }
                String radio = bInfo.getString("radio");
                if (radio != null) {
                    communicationData.setCommunicating(radio.equals("communicating"));
                }
            }
            switch (mPhase) {
                // Read answer. Identification fields are taken only for non-Bluetooth types, since
                // Bluetooth types get them during identification.
                case 1: {
                    mPhase = 0;
                    if (bInfo != null) {
                        if (!isBluetooth()) {
                            if (bInfo.getString("nom") != null)
                                generalData.setName(bInfo.getString("nom"));
                            if (bInfo.getString("adressemac") != null) {
                                if (isBluetooth()) {
                                    manufacturerData.setBleAddress(bInfo.getString("adressemac"));
                                } else {
                                    manufacturerData.setWifiAddress(bInfo.getString("adressemac"));
                                }
                            }
                            if (bInfo.getString("software") != null)
                                manufacturerData.setVSoft(bInfo.getString("software"));
                            if (bInfo.getString("hardware") != null)
                                manufacturerData.setIHard(bInfo.getString("hardware"));
                            if (bInfo.getString("ssid") != null)
                                generalData.setSsidInstall(bInfo.getString("ssid"));
                            if (bInfo.getString("uuid") != null)
                                manufacturerData.setIDWeb(bInfo.getString("uuid"));
                        }
                    }
                    // Type 82 holds either a misting program or one output and one program. The
                    // current misting flag picks which parcel is read, and only the first element
                    // of each list is used.
                    if (manufacturerData.getType() == 82) {
                        if (mistingData.isMisting()) {
                            MistingData mistingData = reponse.getParcelable("brumisation");
                            if (mistingData != null) {
                                mistingData.copyFieldsToMisting(this.mistingData);
                            }
                        } else {
                            ArrayList<Output> outputList = reponse.getParcelableArrayList("outputs");
                            ArrayList<IrrigationProgram> programList = reponse.getParcelableArrayList("programmes");
                            if (outputList != null) {
                                Output ele = outputList.get(0);
                                ele.copyFieldsTo(outputs.get(0));
                            }
                            if (programList != null) {
                                IrrigationProgram[] programs = programList.toArray(new IrrigationProgram[0]);
                                programs[0].copyFieldsToProgram(irrigationData.mPrograms[0]);
                            }
                        }
                    } else if (isLightingProduct()) {
                        ArrayList<RelayLine> lines = reponse.getParcelableArrayList("lignes");
                        if (lines != null)
                            for (int i = 0; i < lines.size(); i++) {
                                RelayLine ele = lightingData.mLines[i];
                                lines.get(i).copyFieldsTo(ele);
                            }
                    } else if (isAgricultural()) {
                        // A LoRa child takes its programs from the device only right after
                        // creation, and otherwise keeps its local programming. The device list
                        // must hold at least as many programs as mPrograms.
                        if (!isLoRaChild() || (isLoRaChild() && agriculturalData.isJustCreated())) {
                            ArrayList<BLAGMistingProgram> programs = reponse.getParcelableArrayList("agriculturalPrograms");
                            if (programs != null) {
                                for (int i = 0; i < agriculturalData.mPrograms.length; i++) {
                                    programs.get(i).copyProgrammingFieldsToProgram(agriculturalData.mPrograms[i]);
                                }
                            }
                        }
                    } else if (isMasterValve()) {
                        if (!isLoRaChild() || (isLoRaChild() && masterValveData != null && masterValveData.isJustCreated())) {
                            ArrayList<MasterValveProgram> programs = reponse.getParcelableArrayList("masterValvePrograms");
                            if (programs != null) {
                                for (int i = 0; i < masterValveData.mPrograms.length; i++) {
                                    programs.get(i).copyProgrammingFieldsToProgram(masterValveData.mPrograms[i]);
                                }
                            }
                        }
                    } else if (isWateringProduct()) {
                        ArrayList<Output> outputList = reponse.getParcelableArrayList("outputs");
                        if (outputList != null) {
                            Utilitaires.setStatusIrrigationStation(this, outputList);
                        }
                        ArrayList programList = reponse.getParcelableArrayList("programmes");
                        if (programList != null) {
                            Utilitaires.setStatusIrrigationPrograms(this, programList);
                        }
                        // TMV works as in the TCP read: 0 when missing, and only values above 1
                        // are kept. programmationType and the calendar day-off fields are always
                        // overwritten, with 0 when absent.
                        int tmv = reponse.getInt("TMV");
                        if (tmv > 1) {
                            irrigationData.mTempoMasterValve = tmv;
                        }
                        int[] monthWB = reponse.getIntArray("monthWB");
                        if (monthWB != null) {
                            irrigationData.mMonthWB = monthWB;
                        }

                        irrigationData.mProgrammationType = reponse.getInt("programmationType");
                        irrigationData.mCalendarDayOffDay = reponse.getInt("calendarDayOffDay");
                        irrigationData.mCalendarDayOffMonth = reponse.getInt("calendarDayOffMonth");
                    }

                    // Input i of the answer goes to mInputs[i]. Name, type and interval are
                    // skipped for types 116, 124, 28, 29, 30, 53 and 54, and per-output settings
                    // are copied only when the product has outputs.
                    if (inputsData != null) {
                        ArrayList<Input> inputs = reponse.getParcelableArrayList("inputs");
                        if (inputs != null) {
                            for (int i = 0; i < inputs.size(); i++) {
                                Input ele = inputsData.mInputs[i];
                                Input inEle = inputs.get(i);
                                if (manufacturerData.getType() != 116 && manufacturerData.getType() != 124 &&
                                        manufacturerData.getType() != 28 && manufacturerData.getType() != 29 && manufacturerData.getType() != 30 &&
                                        manufacturerData.getType() != 53 && manufacturerData.getType() != 54) {
                                    ele.setName(inEle.getName());
                                    ele.setType(inEle.getType());
                                    ele.setInterval(inEle.getInterval());
                                }
                                if (manufacturerData.getNbOut() > 0) {
                                    for (int j = 0; j < inEle.getInputsOutputsSettings().length; j++) {
                                        inEle.getInputsOutputsSettings()[j].copyFieldsTo(ele.getInputsOutputsSettings()[j]);
                                    }
                                }
                            }
                        }
                    }
                    if (bInfo != null) {
                        if (bInfo.getString("parentSN") != null) {
                            if (this.isRadioProduct() && this.isHybridProduct() && communicationData.isByBluetooth()) {
                                generalData.setParentSN(bInfo.getString("parentSN"));
                            }
                        }
                    }
                    // Only type 178 reads the power source, and -1 means the field is absent.
                    if (isPowerSourceTypeConfigurable() && bInfo != null) {
                        if (bInfo.getInt("powerSourceType", -1) != -1) {
                            generalData.setPowerSourceType(GeneralData.PowerSourceType.fromIntValue(bInfo.getInt("powerSourceType")));
                        }
                    }
                    DataManager.getInstance().saveProduct(this);
                    // Non-Bluetooth types chain into readState. Bluetooth types end here, applying
                    // the status carried in this answer unless the software is below version 3.
                    if (!isBluetooth()) {
                        readState();
                    } else {
                        if (!isBluetoothAndV1()) {
                            manageStatusAnswer(reponse);
                        }
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(this, 4));
                    }
                }
                break;
                // Status answers for phases 3, 5, 8 and 28 close the link after the update.
                case 3:
                case 5:
                case 8:
                case 28: {
                    mPhase = 0;
                    if (bInfo != null) {
                        if (bInfo.getString("parentSN") != null) {
                            if (this.isRadioProduct() && this.isHybridProduct() && communicationData.isByBluetooth()) {
                                generalData.setParentSN(bInfo.getString("parentSN"));
                            }
                        }
                    }
                    manageStatusAnswer(reponse);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 4));
                }
                break;
                // Identification answer, posting event 3. Cellular types also read power mode,
                // LoRa pairing and wake-up settings, modem and APN fields, wake-up times and
                // scanning mode. Booleans and ints absent from the bundle read as false and 0.
                case 2: {
                    mPhase = 0;
                    if (bInfo != null) {
                        if (bInfo.getString("software") != null)
                            manufacturerData.setVSoft(bInfo.getString("software"));
                        if (bInfo.getString("hardware") != null)
                            manufacturerData.setIHard(bInfo.getString("hardware"));
                        if (bInfo.getString("numeroserie") != null) {
                            DataManager.getInstance().checkClientIdInSN(this, bInfo.getString("numeroserie"));
                        }
                        if (bInfo.getString("nom") != null)
                            generalData.setName(bInfo.getString("nom"));
                        if (bInfo.getString("adressemac") != null) {
                            if (isBluetooth()) {
                                manufacturerData.setBleAddress(bInfo.getString("adressemac"));
                            } else {
                                manufacturerData.setWifiAddress(bInfo.getString("adressemac"));
                            }
                        } else {
                            if (bInfo.getString("adressemacBle") != null)
                                manufacturerData.setBleAddress(bInfo.getString("adressemacBle"));
                            if (bInfo.getString("adressemacWifi") != null)
                                manufacturerData.setWifiAddress(bInfo.getString("adressemacWifi"));
                        }
                        if (bInfo.getString("software") != null)
                            manufacturerData.setVSoft(bInfo.getString("software"));
                        if (bInfo.getString("hardware") != null)
                            manufacturerData.setIHard(bInfo.getString("hardware"));
                        if (bInfo.getString("ssid") != null)
                            generalData.setSsidInstall(bInfo.getString("ssid"));
                        if (bInfo.getString("uuid") != null)
                            manufacturerData.setIDWeb(bInfo.getString("uuid"));
                        if (bInfo.getString("wifiSSID") != null)
                            generalData.setSsidInstall(bInfo.getString("wifiSSID"));
                        if (bInfo.getString("webSrv") != null) {
                            generalData.setWebSrv(Integer.parseInt(bInfo.getString("webSrv")));
                            if (Integer.parseInt(bInfo.getString("webSrv")) == 1) {
                                generalData.setWebSite("PlaceHolder");
                                generalData.setWebGID("00000000000000000000000000000001");
                            } else {
                                generalData.setWebSite("");
                                generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (bInfo.getString("webURL") != null)
                            generalData.setWebURL(bInfo.getString("webURL"));

                        if (isCellular()) {
                            generalData.setPowerMode(bInfo.getInt("powerMode"));
                            communicationData.setLoraPairingMode(bInfo.getBoolean("loraPairingMode"));
                            communicationData.setActiveModem(bInfo.getBoolean("activeModem"));
                            communicationData.setAutomaticAPN(bInfo.getBoolean("automaticApn"));
                            communicationData.setLoraWakeUpInterval(bInfo.getInt("loraWakeUpInterval"));
                            communicationData.setLoraWakeUpDuration(bInfo.getInt("loraWakeUpDuration"));
                            communicationData.setApn(bInfo.getString("apn", ""));
                            communicationData.setApnUsername(bInfo.getString("apnUsername", ""));
                            communicationData.setApnPassword(bInfo.getString("apnPassword", ""));
                            // The wake-up set is cleared and refilled in place, so anything
                            // holding getWakeUpTimes() sees the new times.
                            ArrayList listTimes = (ArrayList) bInfo.getSerializable("wakeUpTimes");
                            if (listTimes != null) {
                                TreeSet wakeUpTimes = communicationData.getWakeUpTimes();
                                wakeUpTimes.clear();
                                wakeUpTimes.addAll(listTimes);
                            }
                            communicationData.setPhoneNumber(bInfo.getString("phoneNumber", ""));

                            communicationData.setLoraScanningMode(bInfo.getBoolean("loraScanningMode"));
                            communicationData.setLoraScanningModeRemainingTime(bInfo.getInt("loraScanningModeRemainingTime", 0));
                        }

                        // Each LoRaWAN value is stored only when present and not one of the two
                        // filler patterns compared here; otherwise the stored value is left
                        // unchanged.
                        if (isLoRaWANProduct()) {
                            String devEUI = bInfo.getString("loRaWAN-DevEUI");
                            String hwEUI = bInfo.getString("loRaWAN-HwEUI");
                            String appEUI = bInfo.getString("loRaWAN-AppEUI");
                            String appKey = bInfo.getString("loRaWAN-AppKey");
                            String appSKey = bInfo.getString("loRaWAN-AppSKey");
                            String nwkSKey = bInfo.getString("loRaWAN-NwkSKey");
                            String devAddress = bInfo.getString("loRaWAN-DevAddress");

                            if (devEUI != null && !devEUI.equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !devEUI.equalsIgnoreCase("0000000000000000")) {
                                loRaWANData.setLoRaWAN_devEUI(devEUI);
                            }
                            if (hwEUI != null && !hwEUI.equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !hwEUI.equalsIgnoreCase("0000000000000000")) {
                                loRaWANData.setLoRaWAN_hwEUI(hwEUI);
                            }
                            if (appEUI != null && !appEUI.equalsIgnoreCase("FFFFFFFFFFFFFFFF") && !appEUI.equalsIgnoreCase("0000000000000000")) {
                                loRaWANData.setLoRaWAN_appEUI(appEUI);
                            }
                            if (appKey != null && !appKey.equalsIgnoreCase("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF") && !appKey.equalsIgnoreCase("00000000000000000000000000000000")) {
                                loRaWANData.setLoRaWAN_appKey(appKey);
                            }
                            if (appSKey != null && !appSKey.equalsIgnoreCase("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF") && !appSKey.equalsIgnoreCase("00000000000000000000000000000000")) {
                                loRaWANData.setLoRaWAN_appSKey(appSKey);
                            }
                            if (nwkSKey != null && !nwkSKey.equalsIgnoreCase("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF") && !nwkSKey.equalsIgnoreCase("00000000000000000000000000000000")) {
                                loRaWANData.setLoRaWAN_nwkSKey(nwkSKey);
                            }
                            if (devAddress != null && !devAddress.equalsIgnoreCase("FFFFFFFF") && !devAddress.equalsIgnoreCase("00000000")) {
                                loRaWANData.setLoRaWAN_devAddress(devAddress);
                            }
                        }
                    }
                    // The status is taken from this answer for old Bluetooth software and for
                    // cellular types.
                    if (isBluetoothAndV1() || isCellular()) {
                        manageStatusAnswer(reponse);
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 3));
                }
                break;
                // Install identification: the same fields as phase 2, but the serial is stored and
                // LoRaWAN values are taken whenever present. The Bluetooth key, or -1 without an
                // information block, is sent with event 3.
                case 21: {
                    mPhase = 0;
                    int key;
                    if (bInfo != null) {
                        if (bInfo.getString("software") != null)
                            manufacturerData.setVSoft(bInfo.getString("software"));
                        if (bInfo.getString("hardware") != null)
                            manufacturerData.setIHard(bInfo.getString("hardware"));
                        if (bInfo.getString("numeroserie") != null) {
                            manufacturerData.setSN(bInfo.getString("numeroserie"));
                            DataManager.getInstance().checkClientIdInSN(this, bInfo.getString("numeroserie"));
                        }
                        if (bInfo.getString("nom") != null)
                            generalData.setName(bInfo.getString("nom"));
                        if (bInfo.getString("adressemac") != null) {
                            if (isBluetooth()) {
                                manufacturerData.setBleAddress(bInfo.getString("adressemac"));
                            } else {
                                manufacturerData.setWifiAddress(bInfo.getString("adressemac"));
                            }
                        } else {
                            if (bInfo.getString("adressemacBle") != null)
                                manufacturerData.setBleAddress(bInfo.getString("adressemacBle"));
                            if (bInfo.getString("adressemacWifi") != null)
                                manufacturerData.setWifiAddress(bInfo.getString("adressemacWifi"));
                        }
                        if (bInfo.getString("software") != null)
                            manufacturerData.setVSoft(bInfo.getString("software"));
                        if (bInfo.getString("hardware") != null)
                            manufacturerData.setIHard(bInfo.getString("hardware"));
                        if (bInfo.getString("ssid") != null)
                            generalData.setSsidInstall(bInfo.getString("ssid"));
                        if (bInfo.getString("uuid") != null)
                            manufacturerData.setIDWeb(bInfo.getString("uuid"));
                        if (bInfo.getString("wifiSSID") != null)
                            generalData.setSsidInstall(bInfo.getString("wifiSSID"));
                        if (bInfo.getString("webSrv") != null) {
                            generalData.setWebSrv(Integer.parseInt(bInfo.getString("webSrv")));
                            if (Integer.parseInt(bInfo.getString("webSrv")) == 1) {
                                generalData.setWebSite("PlaceHolder");
                                generalData.setWebGID("00000000000000000000000000000001");
                            } else {
                                generalData.setWebSite("");
                                generalData.setWebGID("00000000000000000000000000000000");
                            }
                        }
                        if (bInfo.getString("webURL") != null)
                            generalData.setWebURL(bInfo.getString("webURL"));

                        if (isCellular()) {
                            generalData.setPowerMode(bInfo.getInt("powerMode"));
                            communicationData.setLoraPairingMode(bInfo.getBoolean("loraPairingMode"));
                            communicationData.setActiveModem(bInfo.getBoolean("activeModem"));
                            communicationData.setAutomaticAPN(bInfo.getBoolean("automaticApn"));
                            communicationData.setLoraWakeUpInterval(bInfo.getInt("loraWakeUpInterval"));
                            communicationData.setLoraWakeUpDuration(bInfo.getInt("loraWakeUpDuration"));
                            communicationData.setApn(bInfo.getString("apn", ""));
                            communicationData.setApnUsername(bInfo.getString("apnUsername", ""));
                            communicationData.setApnPassword(bInfo.getString("apnPassword", ""));
                            ArrayList listTimes = (ArrayList) bInfo.getSerializable("wakeUpTimes");
                            if (listTimes != null) {
                                TreeSet wakeUpTimes = communicationData.getWakeUpTimes();
                                wakeUpTimes.clear();
                                wakeUpTimes.addAll(listTimes);
                            }
                            communicationData.setPhoneNumber(bInfo.getString("phoneNumber", ""));

                            communicationData.setLoraScanningMode(bInfo.getBoolean("loraScanningMode"));
                            communicationData.setLoraScanningModeRemainingTime(bInfo.getInt("loraScanningModeRemainingTime", 0));
                        }

                        if (isLoRaWANProduct()) {
                            if (bInfo.getString("loRaWAN-DevEUI") != null) {
                                // An unset DevEUI falls back to the hardware EUI
                                if (!bInfo.getString("loRaWAN-DevEUI").equalsIgnoreCase("FFFFFFFFFFFFFFFF")
                                        && !bInfo.getString("loRaWAN-DevEUI").equalsIgnoreCase("0000000000000000")) {
                                    loRaWANData.setLoRaWAN_devEUI(bInfo.getString("loRaWAN-DevEUI"));
                                } else if (bInfo.getString("loRaWAN-HwEUI") != null) {
                                    loRaWANData.setLoRaWAN_devEUI(bInfo.getString("loRaWAN-HwEUI"));
                                }
                            }
                            if (bInfo.getString("loRaWAN-HwEUI") != null)
                                loRaWANData.setLoRaWAN_hwEUI(bInfo.getString("loRaWAN-HwEUI"));
                            if (bInfo.getString("loRaWAN-AppEUI") != null)
                                loRaWANData.setLoRaWAN_appEUI(bInfo.getString("loRaWAN-AppEUI"));
                            if (bInfo.getString("loRaWAN-AppKey") != null)
                                loRaWANData.setLoRaWAN_appKey(bInfo.getString("loRaWAN-AppKey"));
                            if (bInfo.getString("loRaWAN-AppSKey") != null)
                                loRaWANData.setLoRaWAN_appSKey(bInfo.getString("loRaWAN-AppSKey"));
                            if (bInfo.getString("loRaWAN-NwkSKey") != null)
                                loRaWANData.setLoRaWAN_nwkSKey(bInfo.getString("loRaWAN-NwkSKey"));
                            if (bInfo.getString("loRaWAN-DevAddress") != null)
                                loRaWANData.setLoRaWAN_devAddress(bInfo.getString("loRaWAN-DevAddress"));
                        }
                        key = bInfo.getInt("bluetoothkey", -1);
                        if (isBluetoothAndV1() || isCellular()) {
                            manageStatusAnswer(reponse);
                        }
                    } else {
                        key = -1;
                    }
                    Bundle b = new Bundle();
                    b.putInt("key", key);
                    EventBus.getDefault().post(new ProductEvent(this, 3, b));
                }
                break;
                // Configuration write (4) and setup write (33). The setupWrite flag is put in the
                // event bundle before mPhase is cleared, since the flag is derived from mPhase.
                case 4:
                case 33: {
                    Bundle param = new Bundle();
                    if (mPhase == 33)
                        param.putBoolean("setupWrite", true);
                    mPhase = 0;
                    if (isLightingProduct()) {
                        manageStatusAnswer(reponse);
                        DataManager.getInstance().getDeviceCache(this).copyFieldsTo(this);
                        for (int i = 0; i < DataManager.getInstance().getDeviceCache(this).lightingData.mLines.length; i++)
                            if (DataManager.getInstance().getDeviceCache(this).lightingStatusData.getState(i) != 1) {
                                lightingStatusData.setONTime(i, 0);
                                DataManager.getInstance().getDeviceCache(this).lightingStatusData.setONTime(i, 0);
                            }
                    } else if (isAgricultural()) {
                        for (int i = 0; i < manufacturerData.getNbOut(); i++) {
                            if (agriculturalData.mPrograms[i].isDifferent(DataManager.getInstance().getDeviceCache(this).agriculturalData.mPrograms[i])) {
                                if (agriculturalStatusData.getState(i) != 1 && agriculturalStatusData.getState(i) != 0) {
                                    agriculturalStatusData.setState(i, 0);
                                    agriculturalStatusData.setDureeRestante(i, 0);
                                }
                            }
                        }
                        DataManager.getInstance().getDeviceCache(this).agriculturalData.copyFieldsTo(agriculturalData);
                    } else if (isMasterValve()) {
                        for (int i = 0; i < manufacturerData.getNbOut(); i++) {
                            if (masterValveData.mPrograms[i].isDifferent(DataManager.getInstance().getDeviceCache(this).masterValveData.mPrograms[i])) {
                                if (masterValveStatusData.getOffState(i) != 1 && masterValveStatusData.getOffState(i) != 0) {
                                    masterValveStatusData.setOffState(i, 0);
                                    masterValveStatusData.setDureeRestante(i, 0);
                                }
                            }
                        }
                        DataManager.getInstance().getDeviceCache(this).masterValveData.copyFieldsTo(masterValveData);
                    } else if (isWateringProduct()) {
                        DataManager.getInstance().getDeviceCache(this).irrigationData.copyFieldsTo(irrigationData);
                        irrigationStatusData.resetEnCoursSansAlarme();
                        for (int i = 0; i < irrigationData.mPrograms.length; i++) {
                            irrigationData.mPrograms[i].setId(DataManager.getInstance().getDeviceCache(this).irrigationData.mPrograms[i].getId());
                        }
                        // For a type-82 cache in misting mode, the misting settings and state also
                        // come from the cache.
                        if (DataManager.getInstance().getDeviceCache(this).manufacturerData.getType() == 82) {
                            if (DataManager.getInstance().getDeviceCache(this).mistingData.isMisting()) {
                                DataManager.getInstance().getDeviceCache(this).mistingData.copyFieldsToMisting(mistingData);
                                mistingData.setMistingState(DataManager.getInstance().getDeviceCache(this).mistingData.getMistingState());
                            }
                        }
                    } else if (isRelayProduct()) {
                        generalData.setName(DataManager.getInstance().getDeviceCache(this).generalData.getName());
                        DataManager.getInstance().getDeviceCache(this).relayInventory.copyFieldsTo(relayInventory);
                        handleInventoryUpdate();
                    }

                    if (outputs != null) {
                        for (int i = 0; i < outputs.size(); i++) {
                            DataManager.getInstance().getDeviceCache(this).outputs.get(i).copyFieldsTo(outputs.get(i));
                        }
                    }

                    if (inputsData != null) {
                        DataManager.getInstance().getDeviceCache(this).inputsData.copyFieldsTo(inputsData);
                        for (int i = 0; i < inputsData.mInputs.length; i++) {
                            inputsData.mInputs[i].setId(DataManager.getInstance().getDeviceCache(this).inputsData.mInputs[i].getId());
                        }
                    }
                    // A product reached through a parent Bluetooth device is marked as
                    // communicating again.
                    if (communicationData.isByBluetooth()) {
                        if (communicationData.getParentBluetoothDevice() != null) {
                            communicationData.setCommunicating(true);
                        }
                    }
                    DataManager.getInstance().saveProduct(this);
                    SoundPlayer.getInstance().playSound(true);
                    DataManager.getInstance().dropCurrent(this);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 6, param));
                }
                break;
                // Name write: relays end here, playing the sound only for types 117 and 126, while
                // other products continue with the cached configuration write.
                case 7: {
                    mPhase = 0;
                    generalData.setName(mNewName);
                    DataManager.getInstance().getDeviceCache(this).generalData.setName(mNewName);
                    DataManager.getInstance().saveProduct(this);
                    if (isRelayProduct()) {
                        DataManager.getInstance().dropCurrent(this);
                        if (communicationData.isByBluetooth()) {
                            if (communicationData.getParentBluetoothDevice() != null) {
                                communicationData.setCommunicating(true);
                            }
                        }
                        if (this.manufacturerData.getType() == 117 || this.manufacturerData.getType() == 126) {
                            SoundPlayer.getInstance().playSound(true);
                        }
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(this, 6));
                    } else {
                        writeConfiguration(DataManager.getInstance().getDeviceCache(this));
                    }
                }
                break;
                // Security code write: mNewCode becomes the Bluetooth key here and in the cache,
                // if one exists. The product is saved only when it is already persisted, and the
                // code is posted with event 4.
                case 6: {
                    mPhase = 0;
                    generalData.setBluetoothKey(mNewCode);
                    Product d = DataManager.getInstance().getDeviceCache(this);
                    if (d != null) {
                        d.generalData.setBluetoothKey(mNewCode);
                    }
                    if (DataManager.getInstance().isDevicePersisted(this)) {
                        DataManager.getInstance().saveProduct(this);
                    }
                    Bundle args = new Bundle();
                    args.putInt("securityKey", mNewCode);
                    EventBus.getDefault().post(new ProductEvent(this, 4, args));
                }
                break;
                // Sensor read: -1 or a missing information block posts event 1 directly, without
                // notifyError, so the online flag is not cleared.
                case 26: {
                    mPhase = 0;
                    int realValue = -1;
                    if (bInfo != null) {
                        realValue = bInfo.getInt("immediateValue", -1);
                    }
                    if (realValue != -1) {
                        DataManager.getInstance().getDeviceCache(this).inputsData.mInputs[mCurrentInput].setCurrentRawValue(realValue);
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(this, 4));
                    } else {
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(this, 1));
                    }
                }
                break;
                // Sensor data reset: the collection of input mCurrentInput is emptied in both
                // copies.
                case 27: {
                    mPhase = 0;
                    inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    DataManager.getInstance().getDeviceCache(this).inputsData.mInputs[mCurrentInput].setDataCollection(new ArrayList<>());
                    DataManager.getInstance().saveProduct(this);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 12));
                }
                break;
                // Mode change: irrigation and misting data are reset, the cached misting flag is
                // kept, and event 5 is posted.
                case 11: {
                    mPhase = 0;
                    irrigationData.resetAll();
                    mistingData.resetAll();
                    mistingData.setMisting(DataManager.getInstance().getDeviceCache(this).mistingData.isMisting());
                    DataManager.getInstance().saveProduct(this);
                    DataManager.getInstance().dropCurrent(this);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 5));
                }
                break;
                // Install exit: stores the name, key and misting flag chosen for the install; the
                // link is not closed here.
                case 22: {
                    mPhase = 0;
                    generalData.setName(mNewName);
                    generalData.setBluetoothKey(mNewCode);
                    if (mistingData != null) {
                        mistingData.setMisting(mIsMisting);
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 4));
                }
                break;
                case 23: {
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 6));
                }
                break;
                case 13: {
                    mPhase = 0;
                    if (bInfo != null) {
                        int key = bInfo.getInt("bluetoothkey", -1);
                        // Key 0 is adopted and reading continues. A different key is passed on
                        // with event 2 and the phase stays, so that once the user has typed it
                        // (bluetoothKeyHasBeenHandled) the key is read again and matches. A
                        // matching key continues directly. Without bInfo nothing is posted.
                        if (key == 0) {
                            generalData.setBluetoothKey(key);
                            if (isRelayProduct()) {
                                inventory();
                            } else {
                                readConfiguration();
                            }
                        } else if (key != generalData.getBluetoothKey()) {
                            mPhase = 13;
                            Bundle b = new Bundle();
                            b.putInt("key", key);
                            EventBus.getDefault().post(new ProductEvent(this, 2, b));
                        } else {
                            if (isRelayProduct()) {
                                inventory();
                            } else {
                                readConfiguration();
                            }
                        }
                    }
                }
                break;
                case 29: {
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 6));
                }
                break;
                case 30: {
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 13, null));
                }
                break;
                // Power source write: the cached value is kept and the status read follows; mPhase
                // is not cleared first.
                case 31: {
                    generalData.setPowerSourceType(DataManager.getInstance().getDeviceCache(this).generalData.getPowerSourceType());
                    DataManager.getInstance().saveProduct(this);
                    readState();
                }
                break;
                // LoRa configuration: posts event 6 with a loRaConfiguration flag and leaves
                // mPhase as it is.
                case 32: {
                    Bundle b = new Bundle();
                    b.putBoolean("loRaConfiguration", true);
                    EventBus.getDefault().post(new ProductEvent(this, 6, b));
                }
                break;
                // Hotspot scan: the existing list is cleared and refilled in place, while a
                // missing list keeps the old entries.
                case 24: {
                    mPhase = 0;
                    ArrayList hotspots = reponse.getParcelableArrayList("hotspots");
                    if (hotspots != null) {
                        installationData.listeHotSpots.clear();
                        for (Hotspot hotspot : (ArrayList<Hotspot>) hotspots) {
                            installationData.listeHotSpots.add(hotspot);
                        }
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 4));
                }
                break;
                // Ping test: the link is closed, and the ping result is posted only when the
                // answer has an information block.
                case 25: {
                    mPhase = 0;
                    BleManager.getInstance().endConnection();
                    if (bInfo != null) {
                        Bundle b = new Bundle();
                        b.putBoolean("ping", bInfo.getBoolean("ping"));
                        EventBus.getDefault().post(new ProductEvent(this, 4, b));
                    }
                }
                break;
                default:
                    break;
                // Internet settings write: the values from mInternetParams are applied, and mPhase
                // is not cleared.
                case 14: {
                    generalData.setWebSrv(mInternetParams.getWebSrv());
                    generalData.setWebURL(mInternetParams.getWebURL());
                    generalData.setWebSite(mInternetParams.getWebSite());
                    generalData.setWebGID(mInternetParams.getWebGID());
                    EventBus.getDefault().post(new ProductEvent(this, 11));
                }
                break;

                //GESTION RADIO
                case 15: {
                    // Same inventory rebuild as the TCP answer, except that each BLE entry gives
                    // batteryVoltage directly, 0 when absent.
                    mPhase = 0;
                    ArrayList<Bundle> devices = reponse.getParcelableArrayList("devices");
                    if (devices != null) {
                        relayInventory.doReset();
                        for (int i = 0; (i < devices.size() && i < relayInventory.getMaxRadioProducts()); i++) {
                            Bundle device = devices.get(i);
                            String msn = device.getString("numeroserie");
                            String name = device.getString("nom");
                            String date = device.getString("dialogTime");
                            int battery = device.getInt("batteryVoltage");
                            if (msn != null) {
                                Product rp = DataManager.getInstance().getDevice(msn);
                                if (rp == null) {
                                    // The first two hex digits of the serial number give the product type
                                    try {
                                        String prefixe = msn.substring(0, 2);
                                        int type = Integer.parseInt(prefixe, 16);
                                        rp = DataManager.getInstance().createProductWithManufacturerType(type);
                                        rp.manufacturerData.setSN(msn);
                                    } catch (Exception e) {
                                    }
                                }
                                if (rp != null) {
                                    rp.generalData.setName(name);
                                    rp.communicationData.setLastRadioCommunication(date);
                                    rp.generalData.setBatteryVoltage(battery);
                                    relayInventory.add(rp);
                                    DataManager.getInstance().addProductToDevicesList(rp);
                                }
                            }
                        }
                    }
                    DataManager.getInstance().saveProduct(this);
                    BleManager.getInstance().endConnection();
                    EventBus.getDefault().post(new ProductEvent(this, 4));
                }
                break;
                case 16: {
                    mPhase = 0;
                    String reportage = reponse.getString("acquit");
                    if (reportage != null && reportage.equals("detection")) {
                        relayScanStatusData.setCategorieDetectee(1);
                        relayScanStatusData.setDetectionEnCours(true);
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 9));
                }
                break;
                case 17: {
                    mPhase = 0;
                    String reportage = reponse.getString("acquit");
                    if (reportage != null && reportage.equals("annuldetection")) {
                        relayScanStatusData.setCategorieDetectee(1);
                        relayScanStatusData.setDetectionEnCours(false);
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 10));
                }
                break;
                case 18: {
                    mPhase = 0;
                    ArrayList<Bundle> detection = reponse.getParcelableArrayList("produits");
                    if (detection != null) {
                        if (detection.size() > 0) {
                            SoundPlayer.getInstance().playSound(true);
                            Bundle rp = detection.get(0);
                            rp.putBoolean("selected", false);
                            String s = rp.getString("numeroserie");
                            String name = rp.getString("nom");
                            String type = rp.getString("type");
                            relayScanStatusData.setDetectedType(type);
                            relayScanStatusData.setDetectedMSN(s);
                            relayScanStatusData.setDetectedNom(name);
                            relayScanStatusData.setDetectionEnCours(false);
                            EventBus.getDefault().post(new ProductEvent(this, 10));
                        } else {
                            EventBus.getDefault().post(new ProductEvent(this, 9));
                        }
                    } else {
                        EventBus.getDefault().post(new ProductEvent(this, 9));
                    }
                }
                break;
                case 19: {
                    mPhase = 0;
                    if (isRelayProduct()) {
                        // Every associated product gets the name found during detection. The scan
                        // status is reset once all entries are handled.
                        ArrayList<Bundle> associes = reponse.getParcelableArrayList("associes");
                        if (associes != null) {
                            for (int i = 0; i < associes.size(); i++) {
                                Bundle lu = associes.get(i);
                                String msn = lu.getString("numeroserie");
                                Product p = DataManager.getInstance().getDevice(msn);
                                if (p != null) {
                                    p.generalData.setName(relayScanStatusData.getDetectedNom());
                                    relayInventory.add(p);
                                }
                            }
                            relayScanStatusData.doReset();
                            SoundPlayer.getInstance().playSound(true);
                        }
                    } else {
                        // A module paired to a relay takes the first serial of the association
                        // command as its parent.
                        if (bInfo != null) {
                            boolean ack = bInfo.getBoolean("paired");
                            if (ack) {
                                generalData.setParentSN(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0));
                            }
                        }
                        DataManager.getInstance().saveProduct(this);
                        BleManager.getInstance().endConnection();
                    }
                    EventBus.getDefault().post(new ProductEvent(this, 4));
                }
                break;
                // Dissociation. A relay drops the module named first in the command when the
                // answer confirms it. A module clears its parent on confirmation, or always when
                // the command was forced.
                case 20: {
                    mPhase = 0;
                    if (isRelayProduct()) {
                        if (bInfo != null) {
                            if (bInfo.getBoolean("unpaired")) {
                                Product p = DataManager.getInstance().getDevice(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0));
                                relayInventory.remove(p);
                                SoundPlayer.getInstance().playSound(true);
                            }
                        }
                        EventBus.getDefault().post(new ProductEvent(this, 4));
                    } else {
                        if (bInfo != null) {
                            if (bInfo.getBoolean("unpaired")) {
                                generalData.setParentSN("");
                            }
                        }
                        if (mCommandeAssociationDissociation.mForced) {
                            generalData.setParentSN("");
                        }
                        DataManager.getInstance().saveProduct(this);
                        BleManager.getInstance().endConnection();
                        EventBus.getDefault().post(new ProductEvent(this, 6));
                    }
                }
                break;
            }
        }
    }


    /**
     * Applies a status answer to this product and, when one exists, to its copy in the DataManager
     * device cache. The hour alarm is cleared, and set again only if the alarme text contains
     * heure. Input status comes next, then exactly one family branch: lighting, agricultural,
     * watering, master valve, or the plain status fields.
     */
    private void manageStatusAnswer(Bundle message) {
        Bundle reading = message.getBundle("informations");
        if (reading != null) {
            generalData.setAlarmeHeure(false);
            if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                DataManager.getInstance().getDeviceCache(this).generalData.setAlarmeHeure(false);
            }
            String arrayData = reading.getString("alarme");
            if (arrayData != null && arrayData.contains("heure")) {
                generalData.setAlarmeHeure(true);
                if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                    DataManager.getInstance().getDeviceCache(this).generalData.setAlarmeHeure(true);
                }
            }
        }
        if (inputsData != null) {
            ArrayList<Input> inputs = message.getParcelableArrayList("inputs");
            if (inputs != null) {
                // Input status i goes to mInputs[i], so the answer must not list more inputs than
                // the array holds.
                int ii = 0;
                for (Input input : inputs) {
                    Input inp = inputsData.mInputs[ii];
                    input.copyStatusTo(inp);
                    ii++;
                }
            }
        }

        if (isLightingProduct()) {
            ArrayList<Bundle> lightingStatus = message.getParcelableArrayList("lightingStatus");
            Bundle status = message.getBundle("statut");
            // Both the list and the statut bundle are applied, but only when the list is present.
            if (lightingStatus != null) {
                Utilitaires.setLightingStatus(this, lightingStatus);
                Utilitaires.setLightingStatus(this, status);
                if (DataManager.getInstance().getDeviceCache(this) != null) {
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(this), lightingStatus);
                    Utilitaires.setLightingStatus(DataManager.getInstance().getDeviceCache(this), status);
                }
            }
        } else if (isAgricultural()){
            AgriculturalStatusData status = message.getParcelable("agriculturalStatus");
            Bundle message2 = message.getBundle("statut");
            if (status != null) {
                status.copyFieldsTo(this.agriculturalStatusData);
                if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                    status.copyFieldsTo(DataManager.getInstance().getDeviceCache(this).agriculturalStatusData);
                }

                Utilitaires.setAgriculturalStatus(this, message2);
                if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                    Utilitaires.setAgriculturalStatus(DataManager.getInstance().getDeviceCache(this), message2);
                }
            }
        } else if (isWateringProduct()) {
            Bundle message2 = message.getBundle("statut");
            if (message2 != null) {
                // In misting mode the misting status is applied, and event 5 is posted when that
                // status has switched misting off. In irrigation mode a modebrumisation flag turns
                // misting on and also posts event 5.
                if (mistingData != null && mistingData.isMisting()) {
                    Utilitaires.setMistingStatus(this, message2);
                    if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                        Utilitaires.setMistingStatus(DataManager.getInstance().getDeviceCache(this), message2);
                    }
                    if (mistingData != null && !mistingData.isMisting()) {
                        EventBus.getDefault().post(new ProductEvent(this, 5));
                    }
                } else {
                    Utilitaires.setStatusIrrigation(this, message2);
                    if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                        Utilitaires.setStatusIrrigation(DataManager.getInstance().getDeviceCache(this), message2);
                    }
                    if (mistingData != null && message2.getBoolean("modebrumisation", false)) {
                        mistingData.setMisting(true);
                    }
                    if (mistingData != null && mistingData.isMisting()) {
                        EventBus.getDefault().post(new ProductEvent(this, 5));
                    }
                }
            }
        } else if (isMasterValve()) {
            MasterValveStatusData status = message.getParcelable("masterValveStatus");
            Bundle message2 = message.getBundle("statut");
            if (status != null) {
                status.copyFieldsTo(this.masterValveStatusData);
                if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                    status.copyFieldsTo(DataManager.getInstance().getDeviceCache(this).masterValveStatusData);
                }

                Utilitaires.setMasterValveStatus(this, message2);
                if (DataManager.getInstance().getDeviceCache(this) != null) { // copy to cache if any
                    Utilitaires.setMasterValveStatus(DataManager.getInstance().getDeviceCache(this), message2);
                }
            }
        } else {
            // Products of no family read battery voltage and RSSI, with -1 or null meaning absent;
            // the statut bundle must be present. Cellular types also read power state, network
            // code, signal quality and network type.
            Bundle message2 = message.getBundle("statut");
            int batteryLevel = message2.getInt("batteryVoltage", -1);
            String rssi = message2.getString("rssi");
            if (batteryLevel != -1) {
                generalData.setBatteryVoltage(batteryLevel);
            }
            if (rssi != null) {
                generalData.setRssi(Integer.parseInt(rssi));
            }
            if (isCellular()) {
                int powerState = message2.getInt("powerState", -1);
                int MCC_MNC = message2.getInt("MCCMNC", -1);
                int CSQ = message2.getInt("CSQ", -1);
                int networkType = message2.getInt("networkType", -1);
                if (powerState != -1) {
                    generalData.setPowerState(powerState);
                }
                if (MCC_MNC != -1) {
                    communicationData.setMCCMNC(MCC_MNC);
                }
                if (CSQ != -1) {
                    communicationData.setCellularSignalQuality(CSQ);
                }
                if (networkType != -1) {
                    communicationData.setNetworkType(CommunicationData.NetworkType.fromIntValue(networkType));
                }
            }
        }
    }

    /**
     * Called once the user has dealt with a key request. It resends through sendCommand(), which
     * does nothing unless a subclass overrides it.
     */
    public void bluetoothKeyHasBeenHandled() {
        sendCommand();
    }

    /**
     * The phase is put into the event before it is cleared, so subscribers of event 1 learn which
     * operation failed.
     */
    protected void notifyError() {
        Bundle message = new Bundle();
        message.putInt("phase", this.mPhase);
        communicationData.setOffLine();
        mPhase = 0;
        initRequests();
        EventBus.getDefault().post(new ProductEvent(this, 1, message));
    }


    /**
     * Replaces both queues with new lists instead of clearing them, so a list already handed to
     * BleManager.execRequests is not changed by this call.
     */
    private void initRequests(){
        mRequests = new ArrayList<>();
        mURLRequests = new ArrayList<>();
    }

    /**
     * Each override must set mPhase to the matching PHASE_ value before sending, because the
     * answer handlers branch on it.
     */
    public void identification() {notifyError();}
    public void identificationInstall() {
        notifyError();
    }
    public void identificationList() {
        notifyError();
    }
    public void exitBleInstall(String name, int code) {
        notifyError();
    }
    public void exitBleInstall(String name, int code, boolean showError) {
        notifyError();
    }
    public void exitWiFiInstall() {
        notifyError();
    }
    public void exitWiFiInstall(InstalleWFEnAP demandeRJ) {
        notifyError();
    }
    public void exitWiFiInstall(InstalleWFEnClient demandeRDR) {
        notifyError();
    }
    public void getHotspots() {
        notifyError();
    }
    public void wifiConfig(String idWeb, Hotspot selectedHotspot, String wifiName){
        notifyError();
    }
    public void writeName(String name){notifyError();}
    public void writeInternetParams(GeneralData generalData, boolean blacklistOperation){
        notifyError();
    }
    public void changeMode() {
        notifyError();
    }
    public void inventory(){
        notifyError();
    }
    public void inventoryList(){ notifyError();}
    public void readSecurityCode() {
        notifyError();
    }
    public void writeSecurityCode(int code) {
        notifyError();
    }
    public void readConfiguration(){
        notifyError();
    }

    /**
     * The name-write answers call this with the device cache as w, so an override writes the
     * cached edits.
     */
    public void writeConfiguration(Product w){
        notifyError();
    }
    public void setupWrite(Product w) {notifyError();}
    /**
     * Called by the read answers for non-Bluetooth types and by the power-source answer. With this
     * default, such a read ends in an error.
     */
    public void readState(){
        notifyError();
    }
    public void resetStationAnomaly(int channel){
        notifyError();
    }
    public void irriManualRunValveRequest(int valve, int time){
        notifyError();
    }
    public void irriManualRunProgramRequest(int program){
        notifyError();
    }
    public void irriManualStopRequest(){
        notifyError();
    }
    public void irriManualTestValvesRequest(int time){
        notifyError();
    }

    public void irriStateOn(){
        notifyError();
    }
    public void irriStateOff(int rainDelay){
        notifyError();
    }
    public void writeLightingState(LightingStatusData data){
        notifyError();
    }
    public void detectionControl(Object message){
        notifyError();
    }
    public void detectionState(){
        notifyError();
    }
    public void association(CommandeAssociation message){
        notifyError();
    }
    public void dissociation(CommandeAssociation message){
        notifyError();
    }


    public void agriManualRunValveRequest(int valve, int duration, int misting, int interval) {
        notifyError();
    }

    public void agriManualStopRequest(int valve) {
        notifyError();
    }

    public void agriStateOn(int valve) {
        notifyError();
    }

    public void agriStateOff(int valve, int option) {
        notifyError();
    }

    public void masterValveStateOn(int valve) {
        notifyError();
    }

    public void masterValveStateOff(int valve, int option) {
        notifyError();
    }

    public void testLora(){
        notifyError();
    }

    public void readSensorValue(int sensorNumber){
        notifyError();
    }
    public void resetSensorData(int sensor){
        notifyError();
    }

    public void ackOutputsAlerts(){notifyError();}

    public void ackInputsAlerts(){notifyError();}

    public void writeCellularConfiguration(Product w){
        notifyError();
    }

    public void cellularMaintenance(int seq1) {notifyError();}

    public void writeLoRaConfiguration(Product p) {notifyError();}

    public void writePowerSourceType(Product p) {notifyError();}

    public void masterValveManualRunValveRequest(int valve, int duration, int misting, int interval) {
        notifyError();
    }

    public void masterValveManualStopRequest(int i) {
        notifyError();
    }

    /**
     * Picks a threshold table, then counts how many thresholds the stored voltage reaches. Lithium
     * Saft power wins over the cellular table, which wins over AAA, and anything else uses the 9 V
     * table. Example: 72 on the 9 V table reaches 60, 65 and 70, so the level is 3; 90 gives 5 and
     * 50 gives 0.
     */
    public int getBatteryLevel() {
        int milliVolts = generalData.getBatteryVoltage();
        int value_array[] = BATTERY_LEVELS_9V;
        // An undefined power source is replaced by the type's default and stored, so this getter
        // can change generalData.
        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.undefined) {
            // Fall back to the default power source of the product type
            generalData.setPowerSourceType(defaultPowerSourceType());
        }
        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
            value_array = BATTERY_LEVELS_LITHIUM_SAFT_3V65;
        } else if (isCellular()) {
            value_array = BATTERY_LEVELS_CELLULAR;
        } else if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
            value_array = BATTERY_LEVELS_AAA;
        }
        int level = 0;
        while (level < value_array.length && milliVolts >= value_array[level]) {
            level++;
        }
        return level;
    }

    /**
     * @return One unit less than the voltage threshold of the given battery level,
     *         or the highest threshold when the level is beyond the table.
     */
    public int batteryLevelToBatteryVoltage(int batteryLevel, boolean isTripleAAlkaline) {
        // Uses the same table order as getBatteryLevel, but does not fill in an undefined power
        // source first. The value returned maps back to the same level: level 2 on the 9 V table
        // gives 69, which reaches only 60 and 65.
        int value_array[] = BATTERY_LEVELS_9V;
        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.lithiumSaft3V65) {
            value_array = BATTERY_LEVELS_LITHIUM_SAFT_3V65;

            if (batteryLevel >= value_array.length) {
                return value_array[value_array.length - 1];
            } else {
                return value_array[batteryLevel] - 1;
            }

        } else if (isCellular()) {
            value_array = BATTERY_LEVELS_CELLULAR;

            if (batteryLevel >= value_array.length) {
                return value_array[value_array.length - 1];
            } else {
                return value_array[batteryLevel] - 1;
            }

        } else if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
            // Triple-A alkaline returns 39 whatever the level, just below the limit of 40 that
            // isBatteryAlert uses for triple A.
            if (isTripleAAlkaline) {
                return 39;
            }

            value_array = BATTERY_LEVELS_AAA;

            if (batteryLevel >= value_array.length) {
                return value_array[value_array.length-1];
            } else {
                return value_array[batteryLevel] - 1;
            }
        }

        // For other power sources the alkaline flag returns 49, just below the limit of 50 in
        // isBatteryAlert.
        if (isTripleAAlkaline) {
            return 49;
        }


        if (batteryLevel >= value_array.length) {
            return value_array[value_array.length - 1];
        } else {
            return value_array[batteryLevel] - 1;
        }
    }

    /**
     * Fixed limits in the same unit as getBatteryVoltage(): below 40 for triple A and below 50
     * otherwise, whatever battery table applies.
     */
    public boolean isBatteryAlert() {
        int milliVolts = generalData.getBatteryVoltage();

        if (generalData.getPowerSourceType() == GeneralData.PowerSourceType.tripleA) {
            return milliVolts < 40;
        } else {
            return milliVolts < 50;
        }
    }

    /**
     * Copies through JSON, so only what jsonEncode writes is carried over and
     * DataManager.initFromJSON rebuilds the product from it. The XML and HTTP links are not part
     * of that form.
     */
    @Override
    public Product clone(){
        JSONObject object = new JSONObject();
        jsonEncode(object);
        return DataManager.getInstance().initFromJSON(object);
    }

    /**
     * The LoRa child types without 0x75, 0x7E, 0xE6 and 0xEE, plus 0xB2, 0x1A and 0x1C.
     */
    public boolean typeIsNewDFU() {
        return this.manufacturerData.getType() == 0x74 ||
                this.manufacturerData.getType() == 0x7C ||
                this.manufacturerData.getType() == 0xD6 ||
                this.manufacturerData.getType() == 0xDE ||
                this.manufacturerData.getType() == 0x26 ||
                this.manufacturerData.getType() == 0x2E ||
                this.manufacturerData.getType() == 0xB2 ||
                this.manufacturerData.getType() == 0x1A ||
                this.manufacturerData.getType() == 0x66 ||
                this.manufacturerData.getType() == 0x6E ||
                this.manufacturerData.getType() == 0x47 ||
                this.manufacturerData.getType() == 0x4F ||
                this.manufacturerData.getType() == 0x1F ||
                this.manufacturerData.getType() == 0x20 ||
                this.manufacturerData.getType() == 0x1D ||
                this.manufacturerData.getType() == 0x1E ||
                this.manufacturerData.getType() == 0x35 ||
                this.manufacturerData.getType() == 0x36 ||
                this.manufacturerData.getType() == 0x1C;
    }

    /**
     * Maps each type to its usual power source. Unlisted types return undefined, which
     * getBatteryLevel stores unchanged, so such a type keeps the 9 V table unless it is cellular.
     */
    public GeneralData.PowerSourceType defaultPowerSourceType() {
        switch (manufacturerData.getType()) {
            case 0x0001:
            case 0x0005:
            case 0x0009:
            case 0x000D:
            case 0x0010:
            case 0x0011:
            case 0x0012:
            case 0x0013:
            case 0x0014:
            case 0x0022:
            case 0x0026:
            case 0x002E:
            case 0x0042:
            case 0x0043:
            case 0x0047:
            case 0x004F:
            case 0x00A2:
                return GeneralData.PowerSourceType.alternativeCurrent24V;
            case 0x0008:
            case 0x0024:
            case 0x0025:
            case 0x0027:
                return GeneralData.PowerSourceType.lead4V2;
            case 0x000C:
            case 0x0023:
            case 0x0028:
            case 0x0029:
                return GeneralData.PowerSourceType.lithiumSaft3V65;
            case 0x000E:
            case 0x000F:
                return GeneralData.PowerSourceType.lithium7V2;
            case 0x001A:
            case 0x001C:
            case 0x001D:
            case 0x001E:
            case 0x001F:
            case 0x0020:
            case 0x0035:
            case 0x0036:
            case 0x0052:
            case 0x0062:
            case 0x0066:
            case 0x006E:
            case 0x0074:
            case 0x0075:
            case 0x007C:
            case 0x007E:
            case 0x00D6:
            case 0x00DE:
            case 0x00E2:
            case 0x00E6:
            case 0x00EE:
            case 0x00F2:
            case 0x00FA:
                return GeneralData.PowerSourceType.nineVolts;
            case 0x00B2:
                return GeneralData.PowerSourceType.tripleA;
            case 0x00FE:
                return GeneralData.PowerSourceType.lithium3V6;
        }

        return GeneralData.PowerSourceType.undefined;
    }

    /*
     * Copies this relay's connection settings to every device of its inventory, and removes the radio
     * devices whose parent is this relay but which are no longer in its inventory. */

    public void handleInventoryUpdate() {
        // Nothing happens for a product without an inventory.
        if (this.relayInventory == null) {
            return;
        }

        for (final String solematSn : this.relayInventory.associatedDevices) {
            // Each serial must already be known to DataManager, since the result is used without a
            // null check.
            final Product product = DataManager.getInstance().getDevice(solematSn);

            product.manufacturerData.setIDWeb(this.manufacturerData.getIDWeb());
            if (product.isBluetooth()) {
                // Bluetooth modules get an address derived from their serial number.
                product.manufacturerData.setBleAddress(product.manufacturerData.getBleAddressFromSN());
            }
            product.generalData.setWebSrv(this.generalData.getWebSrv());
            product.generalData.setWebGID(this.generalData.getWebGID());
            product.generalData.setWebURL(this.generalData.getWebURL());
            product.generalData.setWebSite(this.generalData.getWebSite());
            product.generalData.setSsidInstall(this.generalData.getSsidInstall());
            product.generalData.setParentSN(this.manufacturerData.getSN());
            product.generalData.setParentMajorVSoft(this.manufacturerData.getMajorVSoft());
            product.communicationData.setIPAddress(this.communicationData.getIPAddress());
            product.communicationData.setByNet(this.communicationData.isByNet());
            product.communicationData.setByWebSrv(this.communicationData.isByWebSrv());

            // The settings are copied even while the relay is not persisted yet; only the saving
            // and platform registration below wait for that.
            if (!DataManager.getInstance().isDevicePersisted(this)) {
                continue;
            }
            // Modules that cannot use the platform are saved locally at once. Platform modules
            // with no platform id that are not disabled are registered first and saved only on
            // success, and event 15 is posted either way.
            if (!product.isIJCCompatible()) {
                DataManager.getInstance().saveProduct(product);
                EventBus.getDefault().post(new ProductEvent(this, 15));
            } else if (product.manufacturerData.getIdIJC().isEmpty() && !product.disabled) {  // Not yet registered on IJC
                final Product relay = this;
                Networking.addModuleToUser(product, new Runnable() { @Override public void run() {
                    DataManager.getInstance().saveProduct(product);
                    EventBus.getDefault().post(new ProductEvent(relay, 15));
                }}, new Runnable() { @Override public void run() {
                    EventBus.getDefault().post(new ProductEvent(relay, 15));
                }});
            }
        }

        // Cleanup of modules no longer in the inventory runs only for types 1 and 9. The device
        // list is cloned so that removals inside the loop do not disturb the iteration.
        if (this.manufacturerData.getType() == 0x1 || this.manufacturerData.getType() == 0x9) {
            /* Only radio modules whose parent is this relay are removed. */
            for (final Product product : (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone()) {
                if (!product.isRadioProduct()) {
                    continue;
                }
                if (!product.generalData.getParentSN().equals(this.manufacturerData.getSN())) {
                    continue;
                }
                if (this.relayInventory.containsSN(product.manufacturerData.getSN())) {
                    continue;
                }
                // On the platform the removal is requested only while a user token exists.
                // Otherwise the module, its current copy and its DFU data are dropped locally.
                if (this.isIJCCompatible()) {
                    if (!App.getInstance().getUserToken().isEmpty())
                            Networking.removeProduct(product, true, null, null);
                } else {
                    DataManager.getInstance().dropProduct(product);
                    DataManager.getInstance().dropCurrent(product);
                    DataManager.getInstance().dropDfuFile(product.manufacturerData.getType(), product.manufacturerData.getBleAddress());
                    DataManager.getInstance().dropDfuProduct(product);
                }
            }
        }
    }

    public boolean isAgriculturalModuleGroupMasterValve() {
        return this.generalData.isAgriculturalModuleGroupMasterValve();
    }

	/**
	 * True when any agricultural module group's product list contains this product, as judged by
	 * equals.
	 */
	public boolean isUsedByAgriculturalModuleGroup() {
		for(AgriculturalModuleGroup agModuleGroup : DataManager.getInstance().getAgriculturalModuleGroupsList() ) {
			if( agModuleGroup.getProducts().contains( this ) )
				return true ;
		}
		return false ;
	}

	// region connexion  indicator
	public LoraStatus getLoraStatus() {
		// Grades the link from getDialogTimeIntervalInMin(). A LoRa child needs a recorded dialog
		// time. Under a cellular parent, below 1440 is good and anything more is bad; otherwise
		// below 5 is good, below 10 average and more bad. Example: 7 under a non-cellular parent
		// gives average.
		int parentProductType = WFBLUtils.getTypeFromSerialNumber( generalData.getParentSN() ) ;
		long delayTriggerOffAlert = communicationData.getDialogTimeIntervalInMin();

		if (isLoRaChild()) {
			if (WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication()) > 0) {
				if( isCellular( parentProductType ) ) {
					if ( delayTriggerOffAlert < 1440 ) {
						return LoraStatus.good;
					} else {
						return LoraStatus.bad;
					}
				} else {
					if ( delayTriggerOffAlert < 5 ) {
						return LoraStatus.good;
					} else if (delayTriggerOffAlert < 10) {
						return LoraStatus.average;
					} else {
						return LoraStatus.bad;
					}
				}
			}
		} else {
			// A LoRaWAN product is graded without checking for a recorded dialog time, using only
			// the 1440 limit.
			if (isLoRaWANProduct() ) {
				if ( delayTriggerOffAlert < 1440 ) {
					return LoraStatus.good;
				} else {
					return LoraStatus.bad;
				}
			}

			if (WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication()) > 0) {
				if (delayTriggerOffAlert < 5) {
					return LoraStatus.good;

				} else if (delayTriggerOffAlert < 10) {
					return LoraStatus.average;
				} else {
					return LoraStatus.bad;
				}
			}
		}
		// Reached when no dialog time was ever recorded, for LoRa children and other products
		// alike.
		return  LoraStatus.never ;
	}
	//endregion

	// region get photo
	public Drawable getPhoto ( boolean isSmall ) {
		// Returns a drawable chosen by type, small or full size. An agricultural station always
		// gets the station picture, and an unlisted type gives null.
		Drawable returnImage = null ;

		if(generalData.isAgriculturalStation() ) {
			returnImage = ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.weatherstation_small: R.drawable.weatherstation ) ;
			return returnImage ;
		}
		switch ( manufacturerData.getType() )
		{
			case 1: case 9:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.wf_mb_small: R.drawable.wf_mb_photo) ;
				break ;

			case 5: case 13: case 16: case 17:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_mb_small: R.drawable.lr_mb_photo) ;
				break ;

			case 8: case 14: case 15: case 36: case 37: case 39:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_bst_25_small: R.drawable.lr_bst_25_photo) ;
				break ;

			case 35: case 40:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_bst_react_small: R.drawable.lr_bst_react_photo) ;
				break ;

			case 12: case 41:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_bst_react_us_small: R.drawable.lr_bst_react_us_photo) ;
				break ;

			case 38: case 46:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_is_small: R.drawable.lr_is_photo) ;
				break ;

			case 18:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.wf_is_small: R.drawable.wf_is_photo) ;
				break ;

			case 254:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.taggy_small: R.drawable.taggy_photo) ;
				break ;

			case 178:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.joro_small: R.drawable.joro_photo) ;
				break ;

			case 117: case 126:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_fl_small: R.drawable.lr_fl_photo) ;
				break ;

			case 102:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_ag_small: R.drawable.lr_ag_photo) ;
				break ;

			case 110:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_ag_us_small: R.drawable.lr_ag_us_photo) ;
				break ;

			case 116:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_ms_small: R.drawable.lr_ms_photo) ;
				break ;

			case 124:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_ms_us_small: R.drawable.lr_ms_us_photo) ;
				break;

			case 28:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_ms_wan_small: R.drawable.lr_ms_wan_photo) ;
				break ;

			case 26:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_ip_wan_small: R.drawable.lr_ip_wan_photo) ;
				break ;

			case 98:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.bl_ag_small: R.drawable.bl_ag_photo) ;

			break;

			case 82:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.bl_nr_small: R.drawable.bl_nr_photo) ;
				break ;

			case 226:

				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.bl_ip_small: R.drawable.bl_ip_photo) ;
				break ;

			case 66:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.bl_ol_small: R.drawable.bl_ol_photo) ;
				break ;

			case 67:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.wf_ol_small: R.drawable.wf_ol_photo) ;
				break ;

			case 19:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_mb_30_small: R.drawable.lr_mb_30_photo) ;
				break ;

			case 20:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_mb_30_us_small: R.drawable.lr_mb_30_us_photo) ;
				break ;

			case 71: case 79:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_ol_small: R.drawable.lr_ol_photo) ;
				break ;

			case 34:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.bl_is_small: R.drawable.bl_is_photo) ;
				break ;

			case 162:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.smart_is_small: R.drawable.smart_is_photo) ;
				break ;

			case 222:
			case 214:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_ip_fl_small: R.drawable.lr_ip_fl_photo) ;
				break ;

			case 242: case 250:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.wf_ip_small: R.drawable.wf_ip_photo) ;
				break ;

			case 230: case 238:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_ip_small: R.drawable.lr_ip_photo) ;
				break ;

			case 29: case 53:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_pr_small: R.drawable.lr_pr_photo) ;
				break ;

			case 30: case 54:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_pr_us_small: R.drawable.lr_pr_us_photo) ;
				break ;

			case 31:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_pm_small: R.drawable.lr_pm_photo) ;
				break ;

			case 32:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), isSmall? R.drawable.lr_pm_us_small: R.drawable.lr_pm_us_photo) ;
				break ;

			default:
				break ;
		}
		return  returnImage ;
	}
	// endregion

	// region # inputs sensors types are correct
	public ArrayList<Input.SensorType> getSupportedSensorTypes(){
		// Lists the sensor types offered for the product's type code. The thermometer is added
		// only when the product has four inputs, and unlisted types get an empty list.
		ArrayList<Input.SensorType> sensorTypeList = new ArrayList<>();
		if(manufacturerData.getType() == 116 || manufacturerData.getType() == 124 || manufacturerData.getType() == 28){//Lr moving sensor
			sensorTypeList.add( Input.SensorType.flowmeter ) ;
			sensorTypeList.add( Input.SensorType.rainSensor ) ;
			sensorTypeList.add( Input.SensorType.moistureSensor1 ) ;
			if(manufacturerData.getNbIn() == 4){
				sensorTypeList.add( Input.SensorType.thermometer1 ) ;
			}
			sensorTypeList.add( Input.SensorType.anemometer1 ) ;
			sensorTypeList.add( Input.SensorType.pluviometer ) ;
			sensorTypeList.add( Input.SensorType.moistureSensor3 ) ;
		} else if(manufacturerData.getType() == 178){//Joro
			sensorTypeList.add( Input.SensorType.flowmeter ) ;
			sensorTypeList.add( Input.SensorType.rainSensor ) ;
		} else if(manufacturerData.getType() == 117 || manufacturerData.getType() == 126){//LR flowmeter
			sensorTypeList.add( Input.SensorType.flowmeter ) ;
		}else if(manufacturerData.getType() == 102 || manufacturerData.getType() == 110
				|| manufacturerData.getType() == 31 || manufacturerData.getType() == 32
		){
			sensorTypeList.add( Input.SensorType.flowmeter ) ;
			sensorTypeList.add( Input.SensorType.rainSensor ) ;
			sensorTypeList.add( Input.SensorType.pressureSwitchNO ) ;
		} else if(manufacturerData.getType() == 162 || manufacturerData.getType() == 38 || manufacturerData.getType() == 46 || manufacturerData.getType() == 26
				|| manufacturerData.getType() == 214 || manufacturerData.getType() == 222){
			sensorTypeList.add( Input.SensorType.flowmeter ) ;
			sensorTypeList.add( Input.SensorType.rainSensor ) ;

		} else if( manufacturerData.getType() == 29 || manufacturerData.getType() == 30 || manufacturerData.getType() == 53 || manufacturerData.getType() == 54 ) {
			sensorTypeList.add( Input.SensorType.pressureSensor ) ;
		}
		return sensorTypeList;
	}
	// endregion

	public JSONObject getAsynchronousRelayOverviewStatusJSON() {
		// Summarises a relay's inventory: connected LoRa children over all LoRa children, low
		// batteries, alerts, leak alerts and summed flows. A non-relay product gets an empty
		// object. A JSON failure leaves the keys written before it.
		JSONObject result = new JSONObject() ;

		Product device ;

		if (isRelayProduct()) {
			int connectedModules = 0 ;
			int numberOfModules = 0 ;
			int lowBatteryModules = 0 ;
			int numberOfAlerts = 0 ;
			int leakAlertModules = 0 ;
			double currentDailyConsumption = 0.0 ;
			double immediateConsumption = 0.0 ;

			for(String serialNumber : relayInventory.associatedDevices ) {
				device = DataManager.getInstance().getDevice(serialNumber);
				if( device != null ) {
					if( device.isLoRaChild() ){
						numberOfModules++ ;
						// Good and average links both count as connected.
						if( device.getLoraStatus() == LoraStatus.good || device.getLoraStatus() == LoraStatus.average){
							connectedModules++ ;
						}
					}
					// A battery module counts as low only after at least one dialog time, with a
					// level of 0 or 1.
					if( device.isBattery() && WFBLUtils.getDateMillis(device.communicationData.getLastRadioCommunication()) != 0 && device.getBatteryLevel() < 2) {
						lowBatteryModules ++ ;
					}
					immediateConsumption += device.currentFlowRate ;

					// alerts
					boolean isInAlert = false, isNotOnAlertFired = false;
					if( device.inputsData != null && device.inputsData.hasAlerts() ) {
						isInAlert = true ;
					}
					if(isInAlert){
						// Inputs past getNbIn() and settings past getNbOut() are ignored. Each low
						// or high on-alert counts once, so an input with both on two outputs adds
						// 4. A high off-alert on any output of an input adds one to
						// leakAlertModules for that input.
						for (int i = 0; i < device.inputsData.mInputs.length; i++) {
							if(i>= device.manufacturerData.getNbIn())
								break ;
							Input input = device.inputsData.mInputs[i];
							isNotOnAlertFired = false ;
							if (input.hasAlerts()) {
								for (int j = 0; j < input.getInputsOutputsSettings().length; j++) {
									if(j>= device.manufacturerData.getNbOut() )
										break ;

									InputOutputSettings outputSettings = input.getInputOutputsSettings(j);
									if (outputSettings.lowThresholdOnAlert || outputSettings.highThresholdOnAlert ) {
										if (outputSettings.lowThresholdOnAlert) {
											numberOfAlerts++ ;
										}
										if (outputSettings.highThresholdOnAlert) {
											numberOfAlerts++ ;
										}
									}
									if(outputSettings.highThresholdOffAlert){
										isNotOnAlertFired = true ;
									}
								}
							}
							// leakAlertModules is counted per input, so a module with two such
							// inputs adds 2.
							if(isNotOnAlertFired){
								leakAlertModules++ ;
							}
						}
					}
					currentDailyConsumption += device.dailyWaterConsumption ;
				}
			}

			try {
				// connectedModules is text such as 3 / 5, not a number.
				result.put("connectedModules", String.valueOf(connectedModules)+ " / " + String.valueOf(numberOfModules) ) ;
				result.put("lowBatteryModules", lowBatteryModules) ;
				result.put("numberOfAlerts", numberOfAlerts) ;
				result.put("leakAlertModules", leakAlertModules ) ;
				result.put("currentDailyConsumption", currentDailyConsumption);
				result.put("immediateConsumption", immediateConsumption);
			} catch (JSONException ignored) { }

		}

		return result ;
	}

	/**
	 * Platform slug for a type code. Its values can differ from the category method: type 31 gives
	 * lr-pm where the lrpm category gives lr-mv, and no locale suffix is added. Unknown codes give
	 * an empty string.
	 */
	public static String getPlatformDocumentationType(int productType) {
		switch ( productType ) {
			case 1: case 9:
				return "wf-mb" ;

			case 5: case 13:
				return "lr-mb" ;

			case 16: case 17:
				return "lr-mb-10" ;

			case 8: case 36:
				return "lr-bst-outdoor" ;

			case 14: case 15:
				return "lr-bst-autonomous" ;

			case 12: case 35:
				return "lr-bst-react" ;

			case 37: case 39:
				return "lr-bst-4g" ;

			case 40: case 41:
				return "lr-bst-react-4g" ;

			case 53:
				return "lr-pr-ag" ;

			case 54:
				return "lr-pr-ag-us" ;

			case 29:
				return "lr-pr" ;

			case 30:
				return "lr-pr-us" ;

			case 31:
				return "lr-pm" ;

			case 32:
				return "lr-pm-us" ;

			case 66: return "bl-ol" ;

			case 67: return "wf-ol" ;

			case 116: case 124:
				return "lr-ms" ;

			case 28:
				return "lr-ms-wan" ;

			case 117: case 126:
				return "lr-fl" ;

			case 26:
				return "lr-ip-wan" ;

			case 38: case 46:
				return "lr-is" ;

			case 18:
				return "wf-is" ;

			case 71: case 79:
				return "lr-ol" ;

			case 82:
				return "bl-nr" ;

			case 98:
				return "bl-ag" ;

			case 102: case 110:
				return "lr-ag" ;

			case 178:
				return "joro" ;

			case 214: case 222:
				return "lr-ip-fl" ;

			case 226:
				return "bl-ip" ;

			case 230: case 238:
				return "lr-ip" ;

			case 242: case 250:
				return "wf-ip" ;

			case 34: return "bl-is" ;

			case 162: return "smart-is" ;


		}

		return "" ;
	}

    public static boolean isBluetooth(int type) {
        switch (type) {
            case 8:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 5:
            case 110:
            case 102:
            case 124:
            case 126:
            case 14:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 46:
            case 66:
            case 116:
            case 117:
            case 162:
            case 178:
            case 98:
            case 53:
            case 54:
            case 71:
            case 79:
            case 82:
            case 226:
            case 3854:
            case 4066:
            case 214:
            case 222:
            case 230:
            case 238:
                return true;
        }
        return false;
    }

    private static boolean isWifi(int type) {
        switch (type) {
            case 5:
            case 46:
            case 102:
            case 110:
            case 124:
            case 126:
            case 214:
            case 222:
            case 230:
            case 238:
            case 242:
            case 250:
            case 162:
            case 71:
            case 79:
            case 1:
            case 8:
            case 9:
            case 53:
            case 54:
            case 67:
            case 116:
            case 117:
            case 29:
            case 30:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }


    /**
     * Same codes as isCellular(). hasCellularParent and getLoraStatus call it with a parent's type
     * taken from its serial number.
     */
    public static boolean isCellular(int type) {
        switch (type) {
            case 12:
            case 8:
            case 15:
            case 14:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                return true;
        }
        return false;
    }

    /**
     * The cellular types without 14 and 15.
     */
    public static boolean typeCanReceiveSMS(int type) {
        switch (type) {
            case 8:
            case 12:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                return true;
        }
        return false;
    }

    public static boolean isHybridProduct(int type) {
        switch (type) {
            case 5:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 46:
            case 53:
            case 54:
            case 71:
            case 79:
            case 102:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 162:
            case 214:
            case 222:
            case 230:
            case 238:
                return true;
        }
        return false;
    }

    public static boolean isLoRaWANProduct(int type) {
        switch (type) {
            case 26:
            case 28:
                return true;
        }
        return false;
    }

    public static boolean isRelayProduct(int type) {
        switch (type) {
            case 1:
            case 5:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                return true;
        }
        return false;
    }

    public static boolean isUSProductType(int type) {
        switch (type) {
            case 14:
            case 13:
            case 17:
            case 20:
            case 9:
            case 12:
            case 36:
            case 32:
            case 30:
            case 41:
            case 39:
            case 54:
            case 110:
            case 222:
            case 79:
            case 238:
            case 126:
            case 124:
            case 250:
            case 46:
                return true;
        }
        return false;
    }

    /**
     * Empty here, so a demo product keeps the blocks from construction unless a subclass fills
     * them.
     */
    public void initDataForDemo(String packageName) {
    }

    /**
     * Empty in this class. The resend paths (events 4908, 5002 and 5020, and
     * bluetoothKeyHasBeenHandled) do nothing unless a subclass overrides it.
     */
    protected void sendCommand() {
    }


    /**
     * Etat de la connexion lora
     */
    public enum LoraStatus {
        /**
         * never means no dialog time was recorded; the other three grade the last dialog interval.
         */
        never,
        good, average, bad;

        /**
         * Returns one drawable per status, and the switch handles every constant.
         */
        public Drawable getImage() {
            Drawable drawable = null;
            switch (this) {

                case never:
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_none);
                    break;
                case good:
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_good);
                    break;
                case average:
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_average);
                    break;
                case bad:
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_bad);
                    break;
            }
            return drawable;
        }
    }

    /**
     * Families shown to the user. getTypes maps each family to type codes, and a code can belong
     * to several families: 40, 41, 35 and 12 are listed for both bstReact and agriculturalStation.
     */
    public enum ProductCategory {
        wfmb,
        lrmb,
        lrmb10,
        bst,
        bstReact,
        bstAutonomous,
        wfis,
        lrmb30,
        lripwan,
        blis,
        lris,
        blol,
        lrol,
        blnr,
        blag,
        lrag,
        lrms,
        lrfl,
        smartis,
        joro,
        lripfl,
        blip,
        blipV2,
        lrip,
        wfip,
        wfol,
        taggy,
        agriculturalStation,
        lrpm,
        connectedProbes,
        lrpr,

        lrmswan,

        ;

        /**
         * Fixed labels, except agriculturalStation and connectedProbes, which come from string
         * resources.
         */
        public String getDisplayName() {
            switch (this) {
                case lrag:
                    return "LR-AG";
                case lrpm:
                    return "LR-PM-AG";

                case lrms:
                    return "LR-MS";

                case lrfl:
                    return "LR-FL";

                case lrpr:
                    return "LR-PR";
                case bstReact:
                    return "LR-BST-REACT";

                case lrmb30:
                    return "LR-MB-30";

                case bst:
                    return "LR-BST";

                case wfmb:
                    return "WF-MB";

                case lrmb10:
                    return "LR-MB-10";
                case lrmb:
                    return "LR-MB";

                case bstAutonomous:
                    return "LR-BST-Autonome";

                case wfis:
                    return "WF-IS";

                case blis:
                    return "BL-IS";

                case lris:
                    return "LR-IS-FL";

                case blol:
                    return "BL-OL";

                case lrol:
                    return "LR-OL";

                case blnr:
                    return "BL-NR";

                case lripwan:
                    return "LR-IP-WAN";

                case blag:
                    return "BL-AG";

                case smartis:
                    return "SMART-IS";

                case joro:
                    return "Tempus DC-LCD";
                case lripfl:
                    return "LR-IP-FL";
                case blip:
                    return "Tempus DC";
                case lrip:
                    return "LR-IP";
                case wfip:
                    return "WF-IP";
                case wfol:
                    return "WF-OL";
                case taggy:
                    return "TAGGY";
                case blipV2:
                    return "BL-KR V2.0";
                case agriculturalStation:
                    return App.getInstance().getString(R.string.irrigationStation);
                case connectedProbes:
                    return App.getInstance().getString(R.string.connectedProbes);

                case lrmswan:
                    return "LR-MS-WAN";
            }

            return "";
        }

        /**
         * Returns a new list on each call. blipV2 maps to 4066, a code that among the type checks
         * only the static isBluetooth(int) lists.
         */
        public ArrayList<Integer> getTypes() {

            ArrayList<Integer> types = new ArrayList<>();

            switch (this) {

                case wfmb:
                    types.add(1);
                    types.add(9);
                    break;

                case lrmb:
                    types.add(5);
                    types.add(13);
                    break;

                case lrmb10:
                    types.add(16);
                    types.add(17);
                    break;

                case lrms:
                    types.add(116);
                    types.add(124);
                    break;

                case lrag:
                    types.add(102);
                    types.add(110);
                    break;

                case lrpm:
                    types.add(31);
                    types.add(32);
                    break;

                case lrfl:
                    types.add(117);
                    types.add(126);
                    break;

                case lrpr:
                    types.add(29);
                    types.add(30);
                    types.add(53);
                    types.add(54);
                    break;

                case bst:
                    types.add(8);
                    types.add(36);
                    types.add(37);
                    types.add(39);
                    break;

                case bstReact:
                    types.add(40);
                    types.add(41);
                    types.add(35);
                    types.add(12);
                    break;

                case lrmb30:
                    types.add(19);
                    types.add(20);
                    break;

                case bstAutonomous:
                    types.add(15);
                    types.add(14);
                    break;

                case wfis:
                    types.add(18);
                    break;

                case blis:
                    types.add(34);
                    break;

                case lris:
                    types.add(38);
                    types.add(46);
                    break;

                case lripwan:
                    types.add(26);
                    break;

                case blol:
                    types.add(66);
                    break;

                case lrol:
                    types.add(71);
                    types.add(79);
                    break;

                case blnr:
                    types.add(82);
                    break;

                case blag:
                    types.add(98);
                    break;

                case lrmswan:
                    types.add(28);
                    break;

                case smartis:
                    types.add(162);
                    break;

                case joro:
                    types.add(178);
                    break;

                case lripfl:
                    types.add(214);
                    types.add(222);
                    break;

                case blip:
                    types.add(226);
                    break;

                case lrip:
                    types.add(230);
                    types.add(238);
                    break;

                case wfip:
                    types.add(242);
                    types.add(250);
                    break;

                case wfol:
                    types.add(67);
                    break;

                case taggy:
                    types.add(254);
                    break;

                case agriculturalStation:
                    types.add(40);
                    types.add(41);
                    types.add(35);
                    types.add(12);
                    break;

                case connectedProbes:
                    types.add(116);
                    types.add(124);
                    types.add(29);
                    types.add(30);
                    types.add(53);
                    types.add(54);
                    break;

                case blipV2:
                    types.add(4066);
                    break;
            }

            return types;
        }

        /**
         * Several families share a picture: lrmb, lrmb10 and lrmb30 all use the LR-MB drawables,
         * and connectedProbes uses the LR-MS ones.
         */
        public Drawable getPicture(boolean smallPhoto) {

            switch (this) {

                case wfmb:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.wf_mb_small : R.drawable.wf_mb_photo);

                case lrmb:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);

                case lrmb10:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);

                case bstAutonomous:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);

                case lrmb30:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);

                case bstReact:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_bst_react_small : R.drawable.lr_bst_react_photo);

                case lrfl:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_fl_small : R.drawable.lr_fl_photo);

                case lrpr:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_pr_small : R.drawable.lr_pr_photo);

                case lrpm:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_pm_small : R.drawable.lr_pm_photo);

                case lrag:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ag_small : R.drawable.lr_ag_photo);

                case bst:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);

                case lrms:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo);

                case lrmswan:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ms_wan_small : R.drawable.lr_ms_wan_photo);

                case wfis:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.wf_is_small : R.drawable.wf_is_photo);

                case blis:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_is_small : R.drawable.bl_is_photo);

                case lris:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_is_small : R.drawable.lr_is_photo);

                case blol:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_ol_small : R.drawable.bl_ol_photo);

                case lrol:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ol_small : R.drawable.lr_ol_photo);

                case blnr:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_nr_small : R.drawable.bl_nr_photo);

                case blag:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_ag_small : R.drawable.bl_ag_photo);

                case lripwan:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ip_wan_small : R.drawable.lr_ip_wan_photo);

                case smartis:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.smart_is_small : R.drawable.smart_is_photo);

                case joro:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.joro_small : R.drawable.joro_photo);

                case lripfl:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ip_fl_small : R.drawable.lr_ip_fl_photo);

                case blip:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_ip_small : R.drawable.bl_ip_photo);

                case lrip:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ip_small : R.drawable.lr_ip_photo);

                case blipV2:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_ip_2_small : R.drawable.bl_ip_2_photo);

                case wfip:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.wf_ip_small : R.drawable.wf_ip_photo);

                case wfol:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.wf_ol_small : R.drawable.wf_ol_photo);

                case taggy:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.taggy_small : R.drawable.taggy_photo);

                case agriculturalStation:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.weatherstation_small : R.drawable.weatherstation);

                case connectedProbes:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo);
            }
            return null;
        }

        public boolean usesEncryptedSerialNumbers() {
            switch (this) {
                case agriculturalStation:
                case connectedProbes:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Slug per category, with -us appended to LoRa slugs when Utilitaires.isAnAmericanCountry
         * accepts the default locale's country. Example: lrpr there gives lr-pr-ag-us, the same
         * slug the static method gives type 54. taggy, agriculturalStation, connectedProbes and
         * blipV2 give an empty string.
         */
        public String getPlatformDocumentationType() {

            String productType;

            switch (this) {
                case wfmb:
                    productType = "wf-mb";
                    break;
                case lrmb:
                    productType = "lr-mb";
                    break;
                case lrmb10:
                    productType = "lr-mb-10";
                    break;
                case bstReact:
                    productType = "lr-bst-react";
                    break;
                case lrmb30:
                    productType = "lr-mb-30";
                    break;
                case bst:
                    productType = "lr-bst-outdoor";
                    break;
                case bstAutonomous:
                    productType = "lr-bst-autonomous";
                    break;
                case wfis:
                    productType = "wf-is";
                    break;
                case blis:
                    productType = "bl-is";
                    break;
                case lris:
                    productType = "lr-is";
                    break;
                case blol:
                    productType = "bl-ol";
                    break;
                case lrol:
                    productType = "lr-ol";
                    break;
                case blnr:
                    productType = "bl-nr";
                    break;
                case blag:
                    productType = "bl-ag";
                    break;
                case smartis:
                    productType = "smart-is";
                    break;
                case joro:
                    productType = "joro";
                    break;
                case lripfl:
                    productType = "lr-ip-fl";
                    break;
                case blip:
                    productType = "bl-ip";
                    break;
                case lrip:
                    productType = "lr-ip";
                    break;
                case wfip:
                    productType = "wf-ip";
                    break;
                case wfol:
                    productType = "wf-ol";
                    break;
                case lripwan:
                    productType = "lr-ip-wan";
                    break;
                case lrfl:
                    productType = "lr-fl";
                    break;
                case lrms:
                    productType = "lr-ms";
                    break;
                case lrmswan:
                    productType = "lr-ms-wan";
                    break;
                case lrag:
                    productType = "lr-ag";
                    break;
                case lrpm:
                    productType = "lr-mv";
                    break;
                case lrpr:
                    productType = "lr-pr-ag";
                    break;
                default:
                    productType = "";
            }

            // LoRa documentation has a dedicated US variant
            return (Utilitaires.isAnAmericanCountry(Locale.getDefault().getCountry()) && productType.startsWith("lr-")) ? productType + "-us" : productType;
        }
    }
}
