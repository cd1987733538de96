package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.FrameManager;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.tcp.XML_BaseLink;
import fr.welmevio.solemwf.com.tcp.XmlAutomat;
import fr.welmevio.solemwf.com.tcp.XmlBorne;
import fr.welmevio.solemwf.com.tcp.XmlInstall;
import fr.welmevio.solemwf.com.tcp.XmlModule;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.models.AgriculturalData;
import fr.welmevio.solemwf.data_model.models.AgriculturalStatusData;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.InstallationData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.LoRaWANData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.MasterValveData;
import fr.welmevio.solemwf.data_model.models.MasterValveStatusData;
import fr.welmevio.solemwf.data_model.models.MistingData;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {

	private static final String	JSON_CTES_WEB_STATUS = "status";
	/**
	 * "outputs" and "Outputs" differ only by case, and JSON keys are case-sensitive, so they are
	 * two separate keys.
	 */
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
	 */
	private static final int[] BATTERY_LEVELS_9V = {60, 65, 70, 75, 80};
	private static final int[] BATTERY_LEVELS_CELLULAR = {400, 405, 415, 420, 425};
	/**
	 * Integer division scales the values down by ten and drops remainders, e.g. 430 / 10 = 43 and
	 * 3460 / 10 = 346.
	 */
	private static final int[] BATTERY_LEVELS_AAA = {430 / 10, 470 / 10, 510 / 10, 530 / 10, 550 / 10};
	private static final int[] BATTERY_LEVELS_LITHIUM_SAFT_3V65 = {3460 / 10, 3590 / 10, 3660 / 10, 3790 / 10, 3950 / 10};

	/**
	 * Phase identifiers are compared by value. Some numbers in the sequence are not assigned, so a
	 * new phase must reuse none of the listed values.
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
	 */
	protected int mPhase = PHASE_NONE;
    ArrayList<byte[]> mRequests = new ArrayList<>();
	
	/**
	 * Created during field initialisation, so it receives this before any constructor body has
	 * run.
	 */
	protected FrameManager mFrameManager = new FrameManager(this);
	
	public boolean disabled;
	public JSONObject disabledDetails;

	public double currentFlowRate;
	public double dailyWaterConsumption;
	public double dailyConsumptionForToday;

	int mNewCmdManual = 0;


	int mCurrentInput = 0;


	protected XmlModule mXmlModule = new XmlModule();
	protected XmlAutomat mXmlAutomat = new XmlAutomat();
	protected XmlBorne mXmlBorne = new XmlBorne();
	protected XmlInstall mXmlInstall = new XmlInstall();
	


	public InstallationData installationData;






	CommandeAssociation mCommandeAssociationDissociation;
	int mNewCode;
	String 			mNewName;

	Hotspot mHotspot;
	String mPassword;

	GeneralData mInternetParams;

	boolean	mIsMisting;

	boolean mInternetChange = false;
	boolean mBlacklistOperation = false;

	ArrayList<Runnable> mURLRequests = new ArrayList<Runnable>();

	protected XML_BaseLink mXMLLink = null;
	protected HTTP_BaseLink mHTTPLink = null;

	/**
	 * The flow and consumption fields are zeroed explicitly here. The demo constructor leaves them
	 * at Java's default of 0.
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
	 * Declared after the constructors but still initialised before their bodies run; the
	 * constructors then set it.
	 */
	private boolean isDemo;

	public Product(boolean bDemo)
	{
		DansConstructeurs();
		isDemo = bDemo;
		disabled = false;
	}		

	public boolean isConfigurationDifferent(Product newConfiguration)
	{
		boolean	configurationDifferent = false;
		
		if (!generalData.getName().equals(newConfiguration.generalData.getName()))
			configurationDifferent = true;
		
		// Compares the name first, then outputs by index. The loop stops at the first difference
		// and never reads past the shorter output list or getNbOut(). The bound checks use the
		// non-short-circuit & operator, so all three are always evaluated.
		for (int nOutput = 0; !configurationDifferent && nOutput < outputs.size() & nOutput < newConfiguration.outputs.size() & nOutput < manufacturerData.getNbOut(); nOutput ++)
		{
			if (outputs.get(nOutput).isDifferent(newConfiguration.outputs.get(nOutput)))
				configurationDifferent = true;
		}

		// Characteristic checks only run while no difference has been found, and each is skipped
		// when this product has no such data.
		if (!configurationDifferent)
			if (irrigationData != null)
				configurationDifferent = irrigationData.areCharacteristicsDifferent(newConfiguration.irrigationData);

		if (!configurationDifferent)
			if (inputsData != null)
				configurationDifferent = inputsData.isConfigurationDifferent(newConfiguration.inputsData, this);
		
		
		return configurationDifferent;
	}

	public boolean areOutputsCharacteristicsDifferent(Product newConfiguration) {
		boolean	configurationDifferent = false;

		// Only the master-valve and sensor flags are compared, up to the shorter of the two output
		// lists. Unlike isConfigurationDifferent, getNbOut() is not a bound here. Both flags are
		// checked in the same pass, and the loop ends after the first output that differs.
		for (int nOutput = 0; !configurationDifferent & nOutput < outputs.size() & nOutput < newConfiguration.outputs.size(); nOutput ++)
		{
			if (newConfiguration.outputs.get(nOutput).getUseMasterValve() != outputs.get(nOutput).getUseMasterValve())
				configurationDifferent = true;

			if (newConfiguration.outputs.get(nOutput).getUseSensor() != outputs.get(nOutput).getUseSensor())
				configurationDifferent = true;
		}

		return configurationDifferent;
	}

	public boolean isRemoteConfigurationDifferent(Product pNewConfiguration)
	{
		boolean			bConfigurationWeb;

		bConfigurationWeb = false;

		// Entrées (sondes, capteurs logiques)
		if (inputsData != null)
		{
			// Compares only the input settings the remote side edits: unit, function, reverse
			// function and the two thresholds. The loop never goes past either array or getNbIn(),
			// and stops at the first difference. The new configuration's inputs are only read when
			// this product has inputs.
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
     * Copies only the fields that can change remotely; outputs and programming are left untouched.
     * disabledDetails is assigned by reference, so both products end up holding the same
     * JSONObject.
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

        disabled = pNewConfiguration.disabled;
		disabledDetails = pNewConfiguration.disabledDetails;
    }

	
	/**
	 * Writes one entry per input under "inputs", numbering them from 1 in "index". Nothing is
	 * written when there is no input data. A JSONException is only printed. Because "inputs" is
	 * put after the loop, a failure leaves pTrameWEB without that key.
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
					// Unlike "id", this is the 1-based position in the array.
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
     * Checks irrigation first, then lighting, then agricultural data. A product whose irrigation
     * data matches still goes on to the lighting check.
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



	public ArrayList<Output> outputs;

	public IrrigationData irrigationData;

	public InputsData inputsData;

	public IrrigationStatusData irrigationStatusData;

    public LightingData lightingData;


    public LightingStatusData lightingStatusData;


    public AgriculturalData agriculturalData;

	public void setAgriculturalData(AgriculturalData agriculturalData)
	{
		this.agriculturalData = agriculturalData;
	}


    public AgriculturalStatusData agriculturalStatusData;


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


	public ManufacturerData manufacturerData;

	public GeneralData generalData;

	public LoRaWANData loRaWANData;

    public MistingData mistingData;

    public RelayInventory relayInventory;

    public RelayScanStatusData relayScanStatusData;

	public CommunicationData communicationData;

	/**
	 * True when the product is reached through the network rather than directly over Bluetooth.
	 * LoRaWAN products only need to be online and not on Bluetooth. Relay products must also be
	 * cellular. Any other product with a parent must be online through a cellular parent that has
	 * no Bluetooth device attached.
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
	 * Requires an online link through a parent, and that parent's type, taken from its serial
	 * number, must be cellular.
	 */
	public boolean isRemoteAccessedThroughACellularParent()
	{
		if (communicationData.isOnline() && communicationData.isByParent()) {
            return hasCellularParent();
		}
		else
			return false;
	}

	public boolean hasCellularParent()
	{
		// An empty parent serial number means there is no parent, so the result is false.
		if (!generalData.getParentSN().isEmpty()) {
            return (isCellular(WFBLUtils.getTypeFromSerialNumber(generalData.getParentSN())));
		}
		else
			return false;
	}



    /**
     * A non-empty user token lifts the login requirement for every category. Without a token, only
     * the listed categories require login.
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
     * The type-code lists in these predicates overlap. For example, 0x08 counts both as battery
     * and as relay. A code added to one list is not added to the others.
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
	 * Watering, lighting, agricultural and misting are decided by which data object is present,
	 * not by the type code.
	 */
	public boolean isWateringProduct() {
		return irrigationData != null;
	}

	public boolean isLightingProduct() {
		return lightingData != null;
	}

	/**
	 * Unlike isLightingProduct, this test uses the type code only.
	 */
	public boolean isLightingV2Product() {
		return(manufacturerData.getType() == 0x4F
                || manufacturerData.getType() == 0x47
				);
	}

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
	 * Needs the platform to be available as well as one of the two type codes.
	 */
	public boolean isProgrammationTypeEditable() {
		return App.getInstance().isPlatformAvailable() && (manufacturerData.getType() == 0xE2 || manufacturerData.getType() == 0x22);
	}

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

	public boolean isLoRaWANProduct() {
		return manufacturerData.getType() == 0x1A
				|| manufacturerData.getType() == 0x1C;
	}
	
	/**
	 * Covers the two LoRaWAN types plus two types that isLoRaChild also lists.
	 */
	public boolean requiresLoRaConfiguration() {
		return manufacturerData.getType() == 0x1A
				|| manufacturerData.getType() == 0x1C
				|| manufacturerData.getType() == 0x35
				|| manufacturerData.getType() == 0x36;
	}

}
