/*
 * Models one sensor product that keeps input-channel settings and talks to the device over BLE or
 * HTTP. Each public operation first stores a phase number in mPhase and any argument (name, code,
 * input index) in shared fields. It then does one of three things: calls sendCommand, which turns
 * the phase into a list of BLE frames and executes or connects; builds an HTTP request object; or
 * calls notifyError when no suitable link exists. Serialisation and copying delegate to Product
 * first and then to inputsData, so input settings travel alongside the common fields.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product subtype whose only extra state is inputsData; type 116, zero outputs and the other
 * defaults are set in DansConstructeur.
 */
public class LRMS_EU extends Product
{
	//------------------------------------------------------------------------------------------------
    public LRMS_EU() {
        super();
        // Runs only after super() has finished, so whatever Product sets up is in place before the
        // defaults below overwrite fields; both constructors share this step.
        DansConstructeur ();
    }
    public LRMS_EU( boolean isExpert) {
        super( isExpert);
        DansConstructeur ();
    }
	//------------------------------------------------------------------------------------------------
    @Override
	public void initDataForDemo( String packageName) {
		// Fills the product with fixed demo values. The four inputs below need inputsData to hold
		// at least four entries, and NbIn 4 replaces the 5 set in DansConstructeur, which limits
		// the loop in jsonIJCEncode to four inputs.
		manufacturerData.setSN("740004ABCDEF0000");
		manufacturerData.setWifiAddress( "58B961ABCDEF");
        manufacturerData.setIHard("0");
		manufacturerData.setNbOut( 0);
        manufacturerData.setNbIn( 4);
        manufacturerData.setVSoft( "6.00");

		communicationData.setIPAddress( "58B961ABCDEF");

		generalData.setSsidInstall( "Wifi");
		generalData.setName( getDefaultName(packageName));
		generalData.setBatteryVoltage( batteryLevelToBatteryVoltage( 3, false));
		generalData.setRssi( 3);

		inputsData.mInputs[0].setType( Input.SensorType.flowmeter);
		inputsData.mInputs[0].setUnitType( Input.SensorUnit.liter);
		inputsData.mInputs[0].setInterval( 15);
		// Function and reverse function form a pair: with x/100 a raw 2150 reads 21.5 L, and x*100
		// turns 21.5 back into 2150.
		inputsData.mInputs[0].setFunction( "x/100");
		inputsData.mInputs[0].setReverseFunction( "x*100");
		inputsData.mInputs[0].setHighThreshold( 80.0);
		inputsData.mInputs[0].setLowThreshold( 10.0);

		inputsData.mInputs[1].setType( Input.SensorType.rainSensor);
		inputsData.mInputs[1].setInterval( 15);
		inputsData.mInputs[1].setFunction( "x");
		inputsData.mInputs[1].setReverseFunction( "x");

		inputsData.mInputs[2].setType( Input.SensorType.moistureSensor2);
		inputsData.mInputs[2].setUnitType( Input.SensorUnit.volumetricWaterContent);
		inputsData.mInputs[2].setInterval( 15);
		// Piecewise-linear conversion chosen by v = x/1000: for x = 1000, v = 1 takes the first
		// branch, giving 10*1-1 = 9.
		inputsData.mInputs[2].setFunction( "javascript:var v=x/1000;if(v<=1.1){10*v-1}else if(v>1.1&&v<=1.3){25*v-17.5}else if(v>1.3&&v<=1.82){48.08*v-47.5}else if(v>1.82&&v<=2.2){26.32*v-7.89}else if(v>2.2){62.5*v-87.5}");
		// Inverse of the function above, segment by segment: x = 9 is at most 10, so
		// ((9+1)*1000)/10 = 1000, the raw value that produced 9. The breakpoints are the forward
		// outputs at each v limit, e.g. 48.08*1.82-47.5 = 40.0056 and 26.32*2.2-7.89 = 50.014.
		inputsData.mInputs[2].setReverseFunction( "javascript:if(x<=10){((x+1)*1000)/10}else if(x>10&&x<=15){((x+17.5)*1000)/25}else if(x>15&&x<=40.0056){((x+47.5)*1000)/48.08}else if(x>40.0056&&x<=50.014){((x+7.89)*1000)/26.32}else if(x>50.014){((x+87.5)*1000)/62.5}");

		inputsData.mInputs[3].setType( Input.SensorType.thermometer2);
		inputsData.mInputs[3].setUnitType( Input.SensorUnit.degreeCelsius);
		inputsData.mInputs[3].setInterval( 15);
		inputsData.mInputs[3].setFunction( "x/100");
		inputsData.mInputs[3].setReverseFunction( "x*100");
	}
    //------------------------------------------------------------------------------------------------
    public void DansConstructeur() {
        // A fresh InputsData replaces any earlier one, so calling this public method again
        // discards every input setting.
        inputsData = new InputsData();

        manufacturerData.setType( 116);
        manufacturerData.setNbOut( 0);
        manufacturerData.setNbIn( 5);
        manufacturerData.setVSoft( "6.0.0");

        generalData.setPowerSourceType( defaultPowerSourceType());
        // Battery level 5 goes through the same conversion helper the demo uses with level 3.
        generalData.setBatteryVoltage( batteryLevelToBatteryVoltage( 5, false));
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public boolean copyFieldsTo(Product other)
    {
        // Common fields are copied first, then the input settings; the result is true whatever the
        // copies do.
        super.copyFieldsTo( other);
        inputsData.copyFieldsTo( other.inputsData);
        return( true);
    }
	//------------------------------------------------------------------------------------------------
    @Override
	public void jsonEncode( JSONObject object)
	{
    	// Both encoders write into the same object, so input keys sit beside the common ones;
    	// jsonDecode reads them back in the same order.
    	super.jsonEncode( object);
        inputsData.jsonEncode( object);
	}
    //------------------------------------------------------------------------------------------------
    @Override
    public void jsonIJCEncode( JSONObject object)
    {
    	super.jsonIJCEncode( object);

        try {
            JSONArray ThInputs = new JSONArray();
            // One entry per declared input, counted by getNbIn; each input also receives the
            // output count for its own encoding.
            for( int i=0; i < manufacturerData.getNbIn(); i++)
            {
                JSONObject objectI = inputsData.mInputs[i].jsonIJCEncode( manufacturerData.getNbOut());
                // Indices are one-based: with four inputs the array holds indices 1 to 4.
                objectI.put( "index", i+1);
                ThInputs.put( objectI);
            }
            object.put( "inputs", ThInputs);

        } catch (JSONException e) {
            // On a JSON error the trace is printed and the "inputs" key may be absent; the caller
            // receives no signal.
            e.printStackTrace();
        }

    }
	//------------------------------------------------------------------------------------------------
	@Override
	public void jsonDecode( JSONObject object)
	{
    	super.jsonDecode( object);
        inputsData.jsonDecode( object);
	}
    //------------------------------------------------------------------------------------------------
    @Override
    public void jsonIJCDecode( JSONObject object)
    {
    	super.jsonIJCDecode( object);
        inputsData.jsonIJCDecode( object);
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void copyStatusTo(Product other) {
        // Only the common status is copied; inputsData takes no part in it here.
        super.copyStatusTo( other);
    }
	//------------------------------------------------------------------------------------------------
    // Builds the BLE requests for the current phase, then sends them (or connects first)
    @Override
    protected void sendCommand()
    {
        // The list is rebuilt on every call, so frames from a previous phase are never sent again.
        mRequests.clear();

        switch( mPhase)
        {
            case 1: // read configuration
                mRequests.addAll( mFrameManager.statusV5());
                mRequests.addAll( mFrameManager.setTimeV6());
                // LoRa status is only requested when no parent BLE device is recorded;
                // association, dissociation and readSensorValue use the same guard.
                if( communicationData.getParentBluetoothDevice() == null) mRequests.addAll( mFrameManager.getLoraStatus());
                break;

            case 2: // read hardware
                mRequests.addAll( mFrameManager.identificationV6());
                break;

            case 3: // read state
                mRequests.addAll( mFrameManager.statusV5());
                if( communicationData.getParentBluetoothDevice() == null) mRequests.addAll( mFrameManager.getLoraStatus());
                break;

            case 4: // write configuration
                // Configuration and thresholds are both built from the device cache, with this
                // product passed as the second argument.
                mRequests.addAll( mFrameManager.writeInputsConfiguration( DataManager.getInstance().getDeviceCache(this), this));
                mRequests.addAll( mFrameManager.writeInputsThresholds( DataManager.getInstance().getDeviceCache(this), this));
                break;

            case 6: // write security code
                mRequests.addAll( mFrameManager.writeCodeV5( mNewCode));
                break;

            case 7: // write name
                mRequests.addAll( mFrameManager.writeNameV6( mNewName));
                break;

            case 13: // read security code
                mRequests.addAll( mFrameManager.installCodeV5());
                break;

            case 21: // identification during install
                mRequests.addAll( mFrameManager.identificationV6());
                mRequests.addAll( mFrameManager.installCodeV5());
                break;

            case 22: // exit install
                // The name frame is added only when the requested name differs from the current
                // one; the unlock code and the clock are always written.
                if( !mNewName.equals(generalData.getName())) {
                    mRequests.addAll( mFrameManager.installNameV6( mNewName));
                }
                mRequests.addAll( mFrameManager.installEndV5( mNewCode));
                mRequests.addAll( mFrameManager.setTimeV6());
                break;

            case 25: // LoRa test
                mRequests.addAll( mFrameManager.testLora());
                break;

            case 26: // read sensor value
                mRequests.addAll( mFrameManager.readSensorValue( mCurrentInput));
                break;

            case 27: // reset sensor data
                mRequests.addAll( mFrameManager.resetSensorData( mCurrentInput));
                break;

            case 33: // BLE setup write
                if( communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                {
                    mNewCode = generalData.getBluetoothKey();
                    mRequests.addAll( mFrameManager.installEndV5( mNewCode));
                    mRequests.addAll( mFrameManager.setTimeV6());
                }
                mRequests.addAll( mFrameManager.writeInputsConfiguration( DataManager.getInstance().getDeviceCache(this), null));
                mRequests.addAll( mFrameManager.writeInputsThresholds( DataManager.getInstance().getDeviceCache(this), null));
                break;

            // Phases without a case, such as 5, leave the list empty but still reach the
            // execute-or-connect step below.
            default:
                break;
        }

        // On an open link the frames go out at once; otherwise connect receives this product and
        // mRequests keeps the frames just built.
        if( BleManager.getInstance().isConnected()) {
            BleManager.getInstance().execRequests(mRequests);
        } else {
            BleManager.getInstance().connect( this);
        }
    }

    //------------------------------------------------------------------------------------------------
    @Override
    public void identification()
    {
        // The phase is set before the link is chosen, so it stays 2 even when notifyError is
        // reached.
        mPhase = 2;

        if( communicationData.isByBluetooth()) {
            sendCommand();
        } else if( communicationData.isByNet() || communicationData.isByWebSrv()) {
            if( mHTTPLink != null) {
                URLInformation urlInformation = new URLInformation( this, isWifiAndHttpV2());
                // The flag passed is true when the link is the web server rather than the net;
                // readState and the writes pass it the same way.
                urlInformation.lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else notifyError();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void identificationInstall()
    {
        // Install identification is BLE only: there is no link check and sendCommand is called
        // directly, as in readSecurityCode, testLora and setupWrite.
        mPhase = 21;
        sendCommand();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void exitBleInstall( String name, int unlockCode)
    {
        mPhase = 22;
        mNewName = name;
        mNewCode = unlockCode;
        sendCommand();
    }
	//------------------------------------------------------------------------------------------------
	@Override
	public void readSecurityCode()
	{
        mPhase = 13;
        sendCommand();
	}
    //------------------------------------------------------------------------------------------------
    @Override
    public void readConfiguration()
    {
        mPhase = 1;

        if( communicationData.isByBluetooth()) {
            sendCommand();
        } else if( communicationData.isByNet() || communicationData.isByWebSrv()) {
            if( mHTTPLink != null) {
                // Over HTTP no request is built for phase 1; manageHttpAnswer is called directly.
                manageHttpAnswer();
            } else {
                notifyError();
            }
        } else notifyError();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void readState()
    {
        mPhase = 3;

        if( communicationData.isByBluetooth()) {
            sendCommand();
        } else if( communicationData.isByNet() || communicationData.isByWebSrv()){
            if( mHTTPLink != null)
            {
                URLStatus urlStatus = new URLStatus(this);
                urlStatus.lecture(!communicationData.isByNet());
            } else {
                notifyError();
            }
        } else notifyError();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void writeConfiguration( Product toWrite)
    {
        mPhase = 4;

        if( communicationData.isByBluetooth()) {
            sendCommand();
        } else if( communicationData.isByNet() || communicationData.isByWebSrv()){
            if( mHTTPLink != null)
            {
                // The HTTP write is skipped only when the configuration matches and the general
                // data has already been sent; either difference triggers a write.
                if( isConfigurationDifferent( toWrite) || !toWrite.generalData.hasBeenSent()) {
                    URLConfiguration urlConfiguration = new URLConfiguration(this);
                    urlConfiguration.ecriture(!communicationData.isByNet(), toWrite);
                } else {
                    manageHttpAnswer(); // comme si ca s'etait bien passé
                }
            } else {
                notifyError();
            }
        } else notifyError();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void setupWrite(Product toWrite)
    {
        // The toWrite argument is not read; phase 33 builds its frames from the device cache.
        mPhase = 33;
        sendCommand();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void writeSecurityCode( int newCode)
    {
        mPhase = 6;
        // Case 6 in sendCommand reads mNewCode, so it must be stored before the call.
        mNewCode = newCode;
        sendCommand();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void writeName( String name)
    {
        mPhase = 7;
        // mNewName is stored for case 7 even on the HTTP path, which passes name directly.
        mNewName = name;

        if( communicationData.isByBluetooth()) {
            sendCommand();
        } else if( communicationData.isByNet() || communicationData.isByWebSrv()){
            if( mHTTPLink != null)
            {
                URLConfiguration urlConfiguration = new URLConfiguration(this);
                urlConfiguration.postName(!communicationData.isByNet(), name);
            } else {
                notifyError();
            }
        } else notifyError();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void association( CommandeAssociation commandeAssociation)
    {
        // Association bypasses sendCommand, which has no case 19; only the first entry of
        // mTblAssocieDissocie is paired, so that list must not be empty.
        mPhase = 19;
        mCommandeAssociationDissociation = commandeAssociation;

        // Allowed only over BLE with no parent device; any other setup ends in notifyError.
        if( communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll( mFrameManager.loraPairing( commandeAssociation.mTblAssocieDissocie.get(0)));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else notifyError();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void dissociation( CommandeAssociation commandeDissociation)
    {
        mPhase = 20;
        mCommandeAssociationDissociation = commandeDissociation;

        if( communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            // Unpairing passes only the mForced flag, not the device list.
            mRequests.addAll( mFrameManager.loraUnpairing( commandeDissociation.mForced));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else notifyError();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void testLora()
    {
        mPhase = 25;
        sendCommand();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void readSensorValue( int currentInput)
    {
        mPhase = 26;
        mCurrentInput = currentInput;

        // Unlike resetSensorData, reading also requires no parent device; the frames match case 26
        // of sendCommand but are built here.
        if( communicationData.isByBluetooth() && communicationData.getParentBluetoothDevice() == null) {
            mRequests.clear();
            mRequests.addAll( mFrameManager.readSensorValue( currentInput));
            if (BleManager.getInstance().isConnected()) {
                BleManager.getInstance().execRequests(mRequests);
            } else {
                BleManager.getInstance().connect(this);
            }
        } else notifyError();
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void resetSensorData( int currentInput)
    {
        mPhase = 27;
        // Case 27 reads mCurrentInput to choose the input to reset, so it is stored first.
        mCurrentInput = currentInput;

        if( communicationData.isByBluetooth()) {
            sendCommand();
        } else notifyError();
    }
}
