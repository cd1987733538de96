/*
 * Drives one irrigation controller model over Bluetooth or over HTTP (direct network or web
 * server), and holds its irrigation, status and sensor-input data. Each public request first sets
 * mPhase and any pending name, code or input index. It then either builds a Bluetooth request
 * list, mostly through sendCommand, or hands the job to a URL helper object; with no HTTP link or
 * no usable transport it calls notifyError. The data copy and JSON methods first delegate to
 * Product and then add the irrigation, status or input sections created in DansConstructeur.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.ChangeEtatIrrigation;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.CommandeManuelleIrrigation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLPrograms;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.com.http.traitements.URLValues;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds irrigationData, irrigationStatusData and inputsData, which DansConstructeur creates; every
 * copy, JSON and command method below dereferences them, so they must be built before any of those
 * methods runs.
 */
public class LRIP_FL_EU extends Product
{
	/**
	 * Calls DansConstructeur right after the base constructor so that the model-specific members
	 * and defaults replace whatever Product set up.
	 */
	public LRIP_FL_EU()
	{
		super();
		
		// Initialisation
		DansConstructeur();
	}
	
	/**
	 * Same as the no-argument constructor, except that the flag is passed on to Product; the
	 * model-specific setup is identical.
	 */
	public LRIP_FL_EU(boolean fabricant)
	{
		super(fabricant);
		
		// Initialisation
		DansConstructeur();
	}
	
	/**
	 * Fills the product with fixed sample values; it overrides the output count of 12 set in
	 * DansConstructeur with 6 and declares a single input.
	 */
	@Override
	public void initDataForDemo(String packageName)
	{
		manufacturerData.setSN("D606" + "01ABCDEF" + "0000");
		manufacturerData.setWifiAddress("58B961ABCDEF");
		manufacturerData.setIHard("0");
		manufacturerData.setNbOut(6);
		manufacturerData.setNbIn(1);
		manufacturerData.setVSoft("6.0");
		
		communicationData.setIPAddress("58B961ABCDEF");

		generalData.setSsidInstall("Wifi");
		generalData.setName(getDefaultName(packageName));
		
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
		
		// Test tableaux ****************************************************************
		generalData.setRssi(3);  
		// Program 0 gets two start times and program 1 gets one; the values are written as
		// products, for example 12*60 = 720 and 19*60 = 1140.
		irrigationData.mPrograms[0].setCycle(2);
		irrigationData.mPrograms[0].setWaterBudget(80);
		irrigationData.mPrograms[0].setStartTimeAtIndex(0, 12*60);
		irrigationData.mPrograms[0].setStartTimeAtIndex(1, 19*60);
		// Stations 0 and 1 get 2*60*60 = 7200 with last argument 0, and station 2 gets 5*60*60 =
		// 18000 with last argument 1; each last argument matches the index of the mPrograms entry
		// configured just above it.
		irrigationData.setEUProgramForStationAtIndex(0, 2*60*60, 0);
		irrigationData.setEUProgramForStationAtIndex(1, 2*60*60, 0);
		
		irrigationData.mPrograms[1].setCycle(4);
		irrigationData.mPrograms[1].setWaterBudget(110);
		irrigationData.mPrograms[1].setStartTimeAtIndex(0, 15*60);
		irrigationData.setEUProgramForStationAtIndex(2, 5*60*60, 1);

		inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
		inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
		inputsData.mInputs[0].setInterval(15);
		// The function and reverse function are inverses: 500 gives 5 through x/100, and 5 gives
		// 500 back through x*100.
		inputsData.mInputs[0].setFunction("x/100");
		inputsData.mInputs[0].setReverseFunction("x*100");
		inputsData.mInputs[0].setHighThreshold(80.0);
		inputsData.mInputs[0].setLowThreshold(10.0);
		// ******************************************************************************
	}

	/**
	 * Replaces the base members with this model's input data, a status object built with 12, and
	 * new irrigation data. It also sets the model type, 12 outputs, the software version, the
	 * power source and a battery voltage computed from level 5. Both constructors call it, and
	 * calling it again discards any data already held.
	 */
	public void DansConstructeur() 
	{
		// Création des membres
		inputsData = new InputsData();
		irrigationStatusData = new IrrigationStatusData(12);
		irrigationData = new IrrigationData();
		irrigationData.mProgrammationType = 1;

		manufacturerData.setType(214);
		manufacturerData.setNbOut(12);
		manufacturerData.setVSoft("6.0.0");

		generalData.setPowerSourceType(defaultPowerSourceType());
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
	}

	/// Copie dans un autre objet
	@Override
	public boolean copyFieldsTo(Product destination)
	{
		// The destination's irrigationData, irrigationStatusData and inputsData must already
		// exist, so the destination should have been built through DansConstructeur as well. The
		// method returns true whatever the base copy reports.
		super.copyFieldsTo(destination);
		
		irrigationData.copyFieldsTo(destination.irrigationData);
		irrigationStatusData.copyFieldsTo(destination.irrigationStatusData);
		inputsData.copyFieldsTo(destination.inputsData);

		return true;
	}

	/// Export des données en JSON
	@Override
	public void jsonEncode(JSONObject jsonO)
	{
		// Only irrigation and input data are added after the base fields; the status data is not
		// part of this export.
		super.jsonEncode(jsonO);
		irrigationData.jsonEncode(jsonO);
		inputsData.jsonEncode(jsonO);
	}

	/// Export des données en JSON IJC
	@Override
	public void jsonIJCEncode(JSONObject jsonO)
	{
		// Unlike jsonEncode, the inputs are written here as an "inputs" array built element by
		// element, because each input needs the output count and a position number.
		super.jsonIJCEncode(jsonO);
		irrigationData.jsonIJCEncode(jsonO);

		// Création du tableau des entrées
		JSONArray jsonA;
		try
		{
			jsonA = new JSONArray();
			// The loop runs up to manufacturerData.getNbIn(), so that count must not exceed the
			// length of inputsData.mInputs. With getNbIn() at 1, the array holds one object with
			// "index": 1, since the written index is the array position plus one.
			for (int index=0; index<manufacturerData.getNbIn(); index++)
			{
				JSONObject jsonOI = inputsData.mInputs[index].jsonIJCEncode(this.manufacturerData.getNbOut());
				jsonOI.put("index", index + 1);
				jsonA.put(jsonOI);
			}
			jsonO.put("inputs", jsonA);
		}
		catch (JSONException e)
		{
			// On a JSON error the trace is printed and "inputs" may be missing from jsonO, while
			// the fields already written by the base and irrigation encoders stay in place.
			e.printStackTrace();
		}
	}

	/// Import des données depuis le JSON
	@Override
	public void jsonDecode(JSONObject jsonO)
	{
		super.jsonDecode(jsonO);
		irrigationData.jsonDecode(jsonO);
		inputsData.jsonDecode(jsonO);
	}

	/// Import des données depuis le JSON IJC
	@Override
	public void jsonIJCDecode(JSONObject jsonO)
	{
		super.jsonIJCDecode(jsonO);
		irrigationData.jsonIJCDecode(jsonO);
		inputsData.jsonIJCDecode(jsonO);
	}

	@Override
	public void copyStatusTo(Product product)
	{
		super.copyStatusTo(product);
		// Only the status part is copied on top of the base status; configuration and input data
		// are left unchanged.
		irrigationStatusData.copyFieldsTo(product.irrigationStatusData);
	}

	@Override
	protected void sendCommand()
	{
		// Clearing first means any requests still held from an earlier phase are dropped. The list
		// is then rebuilt only from mPhase, so callers must set mPhase, and mNewName, mNewCode or
		// mCurrentInput where needed, before calling.
		mRequests.clear();
		// The phases handled here are 1, 2, 21, 22, 4, 3, 26, 27, 5, 28, 13, 6, 7, 19, 20, 25 and 24.
		// Any other value queues nothing.
		switch(mPhase)
		{
		// BLE - Installation
			case 1 : // Lecture configuration
				// Requests are queued in the order they are added, so the status read comes first
				// and the clock is set before the valve, characteristics, configuration and input
				// reads.
				mRequests.addAll(mFrameManager.statusV5());
				mRequests.addAll(mFrameManager.setTimeV6());
				mRequests.addAll(mFrameManager.readValveStatusV5());
				mRequests.addAll(mFrameManager.readCarac());
				mRequests.addAll(mFrameManager.readConfigV5());
                mRequests.addAll(mFrameManager.readInputsConfiguration());
                mRequests.addAll(mFrameManager.readInputsThresholds());
                mRequests.addAll(mFrameManager.readInputsAlerts());
				break;

			case 2 : // Identification
				mRequests.addAll(mFrameManager.identificationV6());
				break;

			case 21 : // Identification installation
				mRequests.addAll(mFrameManager.identificationV6());
				mRequests.addAll(mFrameManager.installCodeV5());
				break;

			case 22 : // Fin installation
            {
                // mNewName must not be null here, which exitBleInstall ensures by storing its
                // argument just before. The rename request is queued only when the name differs
                // from the stored one; the end-of-install request with mNewCode and a clock update
                // are always queued.
                if (mNewName.equals(generalData.getName()) == false)
                {
                    // Demande de changement de nom
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }

                mRequests.addAll(mFrameManager.installEndV5(mNewCode));
                mRequests.addAll(mFrameManager.setTimeV6());
            }
			break;

			case 4 : // Ecriture configuration
			{
				// Configuration
				mRequests.addAll(mFrameManager.configurationV5(DataManager.getInstance().getDeviceCache(this), this));

				// Nom des sorties
				for (int index = 0; index < DataManager.getInstance().getDeviceCache(this).manufacturerData.getNbOut(); index++)
				{
					// An output name is written only when the cached output differs from this
					// product's output at the same index. The loop bound is the cache's output
					// count, so both output lists must have at least that many entries.
					if (DataManager.getInstance().getDeviceCache(this).outputs.get(index).isDifferent(outputs.get(index)))
					{
						mRequests.addAll(mFrameManager.writeOutputNameV5(DataManager.getInstance().getDeviceCache(this).outputs.get(index).getName(), index));
					}
				}

                // Capteurs
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this), this));
			}
			break;

			case 3 : // Lecture état
				// Input alerts are read together with status and valves, so one state read
				// refreshes all three.
				mRequests.addAll(mFrameManager.statusV5());
				mRequests.addAll(mFrameManager.readValveStatusV5());
				mRequests.addAll(mFrameManager.readInputsAlerts());
				break;

            case 26: // Read input current value
                // mCurrentInput is set by readSensorValue or resetSensorData just before they call
                // sendCommand.
                mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));
                break;

            case 27: // On watering volume reset
                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));
                break;

			case 5 : // Acquittement alertes sorties
				// The reset is queued ahead of the status, valve and alert reads, so the values
				// read back already reflect the acknowledgement; phase 28 follows the same order
				// for input alerts.
				mRequests.addAll(mFrameManager.resetValveStatusV5());
				mRequests.addAll(mFrameManager.statusV5());
				mRequests.addAll(mFrameManager.readValveStatusV5());
				mRequests.addAll(mFrameManager.readInputsAlerts());
				break;

			case 28: // Acquittement alertes
				mRequests.addAll(mFrameManager.ackInputsAlerts());
				mRequests.addAll(mFrameManager.statusV5());
				mRequests.addAll(mFrameManager.readValveStatusV5());
				mRequests.addAll(mFrameManager.readInputsAlerts());
				break;

			case 13 : // Lecture code utilisateur
				mRequests.addAll(mFrameManager.installCodeV5());
				break;

			case 6 : // Ecriture du code
				mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
				break;

			case 7 : // Ecriture nom programmateur
				mRequests.addAll(mFrameManager.writeNameV6(mNewName));
				break;

			case 19: // Demande d'association avec un périphérique LoRA
			case 20: // Demande de dissociation avec un périphérique LoRA
				// Nothing is queued for these two phases; association and dissociation build their
				// own request lists and never call sendCommand.
				break;

			case 25: // Test LoRa
				mRequests.addAll(mFrameManager.testLora());
				break;

			case 24: // Lecture des Hotspots Wifi
				mRequests.addAll(mFrameManager.getHotspots());
				break;
		}

		// When no link is up, connect receives this product and mRequests stays filled; this
		// method does not send it.
		if (BleManager.getInstance().isConnected())
		{
			BleManager.getInstance().execRequests(mRequests);
		}
		else
		{
			BleManager.getInstance().connect(this);
		}
	}

	/**  Identification  **/

	/// Identification
	@Override
	public void identification()
	{
		// Bluetooth goes through sendCommand phase 2. HTTP reads through URLInformation, where the
		// argument isByNet() == false is true on the web-server path and false on the direct
		// network path; the other HTTP calls in this class pass the same flag.
		mPhase = 2;
		if (communicationData.isByBluetooth())
		{
			sendCommand();
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				new URLInformation(this, isWifiAndHttpV2()).lecture((communicationData.isByNet() == false));
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/// Identification dans le cadre de l'installation
	@Override
	public void identificationInstall()
	{
		// The phase is sent through sendCommand without checking the transport, so this always
		// goes the Bluetooth way.
		mPhase = 21;
        sendCommand();
	}

	/// Identification dans le cadre de la liste
	@Override
	public void identificationList()
	{
		// Unlike identification there is no Bluetooth branch, so a Bluetooth-only product ends in
		// notifyError.
		mPhase = 2;
		if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				new URLInformation(this, isWifiAndHttpV2()).lecture((communicationData.isByNet()== false));
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/** Bluetooth à Wifi  **/

	/// Sortie d'installation Bluetooth
	@Override
	public void exitBleInstall(String name, int code)
	{
        // The name and code are stored before sendCommand because phase 22 reads them from
        // mNewName and mNewCode.
        mPhase = 22;
        mNewName = name;
        mNewCode = code;
        sendCommand();
	}
    
    /** Code  **/
	
	/// Demande lecture du Code
	@Override
	public void readSecurityCode()
	{
		// readSecurityCode, getHotspots, writeSecurityCode and testLora always use sendCommand,
		// whatever transport is set.
		mPhase = 13;
		sendCommand();
	}

	/** Hotspots  **/
	/// Lecture des Hotspots Wifi
	@Override
	public void getHotspots()
	{
		mPhase = 24;
		sendCommand();
	}

	/** Ecriture  du Code **/
	
	/// Demande écriture du Code
	@Override
	public void writeSecurityCode(int code)
	{
		mPhase = 6;
		mNewCode = code;
		sendCommand();
	}

	/// Demande écriture du Name
	@Override
	public void writeName(final String name)
	{
		mPhase = 7;
		// Bluetooth reads the new name from mNewName in phase 7, while HTTP posts the argument
		// directly.
		mNewName = name;
		if (communicationData.isByBluetooth())
		{
			sendCommand();
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				new URLConfiguration(this).postName(communicationData.isByNet() == false, name);
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}
	
	/// Lecture configuration
	@Override
	public void readConfiguration()
	{
        mPhase = 1;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                // One Runnable per program request is added to mURLRequests and none of them runs
                // here. Each captures its own final request so that it calls lecture on the right
                // object later.
                for( final URLPrograms request : URLPrograms.getProgramsRequests(this)) {
                    mURLRequests.add(new Runnable() {
                        @Override
                        public void run() {
                            request.lecture(communicationData.isByNet() == false);
                        }
                    });
                }
                // The configuration read is the only HTTP request started at once; the program
                // reads stay queued in mURLRequests.
                new URLConfiguration(this).lecture((communicationData.isByNet() == false));
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
	}

	/// Ecriture configuration
	@Override
	public void writeConfiguration(Product destination)
	{
		// Over Bluetooth the destination argument is not used: phase 4 takes the edited values
		// from the DataManager device cache instead.
		mPhase = 4;
		if (communicationData.isByBluetooth())
		{
			sendCommand();
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				for( final URLPrograms request : URLPrograms.getProgramsRequests(this)) {
					mURLRequests.add(new Runnable() {
						@Override
						public void run() {
							// Each queued program write receives the same destination and the
							// transport flag as it is when the Runnable runs, not when it was
							// queued.
							request.ecriture(communicationData.isByNet() == false, destination);
						}
					});
				}
				// Configuration envoyée seulement si elle a changé
				if (isConfigurationDifferent(destination))
				{
					new URLConfiguration(this).ecriture((communicationData.isByNet() == false), destination);
				}
				else
				{
					// When the configuration is unchanged, no configuration request is sent and
					// manageHttpAnswer is called directly.
					manageHttpAnswer();
				}
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/** Etat **/
	
	/// Lecture état
	@Override
	public void readState()
	{
		// Phase 3 reads status, valves and input alerts over Bluetooth, while HTTP asks URLStatus
		// for the state.
		mPhase = 3;
		if (communicationData.isByBluetooth())
		{
			sendCommand();
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				new URLStatus(this).lecture((communicationData.isByNet() == false));
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

   /// Demande activation irrigation
	@Override
	public void irriStateOn()
	{
		// Phase 8 has no case in sendCommand, so the request list is built here: the command
		// followed by a status read that returns the new state. The other manual commands below
		// follow the same pattern.
		mPhase = 8;
		if (communicationData.isByBluetooth())
		{
			mRequests.clear();
			mRequests.addAll(mFrameManager.manualOnV5());
			mRequests.addAll(mFrameManager.statusV5());
			if (BleManager.getInstance().isConnected())
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				ChangeEtatIrrigation ceiData = new ChangeEtatIrrigation();
				ceiData.mbON = true;
				new URLStatus(this).ecriture((communicationData.isByNet() == false), ceiData);
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/// Demande de désactivation de l'irrigation
	@Override
	public void irriStateOff(int rainDelay)
	{
		mPhase = 8;
		if (communicationData.isByBluetooth())
		{
			mRequests.clear();
			mRequests.addAll(mFrameManager.manualOffV5(rainDelay));
			mRequests.addAll(mFrameManager.statusV5());
			if (BleManager.getInstance().isConnected())
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				ChangeEtatIrrigation ceiData = new ChangeEtatIrrigation();
				ceiData.mbON = false;
				// The rain delay reaches the device in both transports: as the manualOffV5
				// argument over Bluetooth and as mRainDelay over HTTP.
				ceiData.mRainDelay = rainDelay;
				new URLStatus(this).ecriture((communicationData.isByNet() == false), ceiData);
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/// Lancement d'une station sans programme
	@Override
	public void irriManualRunValveRequest(int boutonPressed, int totalTime)
	{
		mPhase = 8;
		if (communicationData.isByBluetooth())
		{
			mRequests.clear();
			// Bluetooth takes a one-based button and the time multiplied by 60, while HTTP gets
			// both values unchanged. For example, button 0 with time 10 gives testValvesV5(1, 600)
			// but manuelStationDemande(0, 10).
			mRequests.addAll(mFrameManager.testValvesV5(boutonPressed+1, totalTime*60));
			mRequests.addAll(mFrameManager.statusV5());
			if (BleManager.getInstance().isConnected())
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				CommandeManuelleIrrigation cmiData = new CommandeManuelleIrrigation(isWifiAndHttpV2());
				cmiData.manuelStationDemande(boutonPressed, totalTime);
				new URLManual(this).ecriture((communicationData.isByNet() == false), cmiData);
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

	/// Lancement d'un programme
	@Override
	public void irriManualRunProgramRequest(int programIndex)
	{
		mPhase = 8;
		if (communicationData.isByBluetooth())
		{
			mRequests.clear();
			// Bluetooth receives programIndex as given, while HTTP receives it minus one. For
			// example, program 1 is sent as 1 over Bluetooth and as 0 over HTTP.
			mRequests.addAll(mFrameManager.manualRunProgramV5(programIndex));
			mRequests.addAll(mFrameManager.statusV5());
			if (BleManager.getInstance().isConnected())
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
			{
				CommandeManuelleIrrigation cmiData = new CommandeManuelleIrrigation(isWifiAndHttpV2());
				cmiData.manuelProgrammeDemande(programIndex - 1);
				new URLManual(this).ecriture((communicationData.isByNet() == false), cmiData);
			}
			else
			{
				notifyError();
			}
		}
		else
		{
			notifyError();
		}
	}

    /// Arret manuel
    @Override
    public void irriManualStopRequest()
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            mRequests.addAll(mFrameManager.manualStopV5());
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected())
            {
                BleManager.getInstance().execRequests(mRequests);
            }
            else
            {
                BleManager.getInstance().connect(this);
            }
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                CommandeManuelleIrrigation cmiData = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                cmiData.arretDemande();
                new URLManual(this).ecriture((communicationData.isByNet() == false), cmiData);
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

    /// Test des électrovannes
    @Override
    public void irriManualTestValvesRequest(int selectedIndex)
    {
        mPhase = 8;
        if (communicationData.isByBluetooth())
        {
            mRequests.clear();
            // Only the Bluetooth value is multiplied by 60: a selection of 5 is sent as 300 over
            // Bluetooth and as 5 to testDemande over HTTP.
            mRequests.addAll(mFrameManager.manualRunValvesV5(selectedIndex*60));
            mRequests.addAll(mFrameManager.statusV5());
            if (BleManager.getInstance().isConnected())
            {
                BleManager.getInstance().execRequests(mRequests);
            }
            else
            {
                BleManager.getInstance().connect(this);
            }
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                CommandeManuelleIrrigation cmiData = new CommandeManuelleIrrigation(isWifiAndHttpV2());
                cmiData.testDemande(selectedIndex);
                new URLManual(this).ecriture((communicationData.isByNet() == false), cmiData);
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

	/// Demande association LoRa
	@Override
	public void association(CommandeAssociation commandeAssociation)
	{
		mPhase = 19;
		// The command is stored before the transport check, so it stays set even when the call
		// ends in notifyError.
		mCommandeAssociationDissociation = commandeAssociation;

		// Pairing works only over a direct Bluetooth link, with no parent device; HTTP and relayed
		// connections end in notifyError.
		if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null))
		{
			mRequests.clear();
			// Only the first entry of mTblAssocieDissocie is sent, so the list must not be empty.
			mRequests.addAll(mFrameManager.loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));

			if (BleManager.getInstance().isConnected())
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else
		{
			notifyError();
		}
	}

	/// Demande dissociation LoRa
	@Override
	public void dissociation(CommandeAssociation commandeAssociation)
	{
		mPhase = 20;
		mCommandeAssociationDissociation = commandeAssociation;

		if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null))
		{
			mRequests.clear();
			// Unpairing sends only the mForced flag of the command; the device list is not used.
			mRequests.addAll(mFrameManager.loraUnpairing(mCommandeAssociationDissociation.mForced));

			if (BleManager.getInstance().isConnected())
			{
				BleManager.getInstance().execRequests(mRequests);
			}
			else
			{
				BleManager.getInstance().connect(this);
			}
		}
		else
		{
			notifyError();
		}
	}

    /** Inputs **/

    /// Read input current value
    @Override
    public void readSensorValue(int sensorIndex)
    {
        mPhase = 26;
        // The index is stored first because the Bluetooth path reads it back from mCurrentInput in
        // phase 26. The HTTP path passes the same stored index.
        mCurrentInput = sensorIndex;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                new URLValues(this).getInputInstantValue((communicationData.isByNet() == false), mCurrentInput);
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

    /// Reset input watering volume
    @Override
    public void resetSensorData(int sensorIndex)
    {
        mPhase = 27;
        mCurrentInput = sensorIndex;
        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                // The reset goes through URLConfiguration over HTTP, while the instant value read
                // in readSensorValue goes through URLValues.
                new URLConfiguration(this).resetSensorData((communicationData.isByNet() == false), mCurrentInput);
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

    /// Acquittement alertes sorties
    @Override
    public void ackOutputsAlerts()
    {
        // Phase 5 acknowledges output alerts and then re-reads status, valves and input alerts.
        // ackInputsAlerts uses phase 28 with the same follow-up reads.
        mPhase = 5;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                new URLStatus(this).ackOutputsAlerts((communicationData.isByNet() == false));
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

    /// Acquittement alertes capteur
    @Override
    public void ackInputsAlerts()
    {
        mPhase = 28;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }
        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                new URLStatus(this).ackInputsAlerts((communicationData.isByNet() == false));
            }
            else
            {
                notifyError();
            }
        }
        else
        {
            notifyError();
        }
    }

	/// Test LoRa
	@Override
	public void testLora()
	{
		// Phase 25 queues the LoRa test frame through sendCommand, whatever transport is set.
		mPhase = 25;
		sendCommand();
	}
}
