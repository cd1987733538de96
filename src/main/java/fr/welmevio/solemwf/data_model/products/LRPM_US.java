/*
 * Represents one product model with sensor inputs, master-valve program data and master-valve
 * status, and turns user actions into device requests. Each action stores a phase code in mPhase
 * and its parameters in shared fields (mNewName, mNewCode, mCurrentInput,
 * mCommandeAssociationDissociation), then picks a transport. Over Bluetooth, sendCommand (or an
 * inline equivalent) fills mRequests from mFrameManager and hands it to BleManager, connecting
 * first if needed. Over net or web server with an HTTP link, a URL helper class sends the request;
 * any other case calls notifyError. The copy, encode and decode overrides extend Product's
 * versions with the inputs and master-valve data.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.ManualMasterValveCommand;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLManual;
import fr.welmevio.solemwf.com.http.traitements.URLSlots;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.com.http.traitements.URLValues;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.MasterValveData;
import fr.welmevio.solemwf.data_model.models.MasterValveStatusData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LRPM_US extends Product
{
	/**
	 * The no-argument form relies on the superclass default constructor and then runs the same
	 * setup as the flagged form.
	 */
	public LRPM_US()
	{
		DansConstructeur( );
	}
	public LRPM_US( boolean pReal )
	{
		super( pReal );
		DansConstructeur( );
	}
	/**
	 * Both constructors call this after the superclass constructor, so the inputs, master-valve
	 * and status holders exist before any copy, encode or request method uses them; the battery
	 * voltage starts from level 5 converted by batteryLevelToBatteryVoltage.
	 */
	public void DansConstructeur( )
	{
		inputsData = new InputsData( );
		masterValveData = new MasterValveData( 12 );
		masterValveStatusData = new MasterValveStatusData( 12 );
		
		manufacturerData.setType( 0x20 );
		generalData.setPowerSourceType( defaultPowerSourceType( ) );
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
	}
	/**
	 * Fills fixed sample values so the product can be shown without a device; setNbIn(1) matters
	 * because jsonIJCEncode encodes only the first getNbIn() inputs.
	 */
	@Override
	public void initDataForDemo(String packageName)
	{
		manufacturerData.setSN("200101ABCDEF0000");
		manufacturerData.setBleAddress( "C8B961ABCDEF" );
		manufacturerData.setIHard( "0" );
		manufacturerData.setNbIn( 1 );
		manufacturerData.setNbOut( 1 );
		manufacturerData.setVSoft( "6.0" );

		communicationData.setIPAddress( "C8B961ABCDEF" );

		generalData.setSsidInstall( "Wifi" );
		generalData.setName( getDefaultName( packageName ) );
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
		generalData.setRssi( 3 );
		
		inputsData.mInputs[ 0 ].setType( Input.SensorType.flowmeter );
		inputsData.mInputs[ 0 ].setUnitType( Input.SensorUnit.liter );
		inputsData.mInputs[ 0 ].setInterval( 15 );
		// The function and reverse function are an inverse pair: a raw 1500 maps to 15 and back to
		// 1500.
		inputsData.mInputs[ 0 ].setFunction( "x/100" );
		inputsData.mInputs[ 0 ].setReverseFunction( "x*100" );
		inputsData.mInputs[ 0 ].setHighThreshold( 80.0 );
		inputsData.mInputs[ 0 ].setLowThreshold( 10.0 );
	}
	/**
	 * Copies the base fields, then this model's three data holders into the target; it returns
	 * true whatever the superclass call returns.
	 */
	@Override
	public boolean copyFieldsTo(Product pCible)
	{
		super.copyFieldsTo( pCible );

		inputsData.copyFieldsTo( pCible.inputsData );
		masterValveData.copyFieldsTo( pCible.masterValveData );
		masterValveStatusData.copyFieldsTo( pCible.masterValveStatusData );

		return (true );
	}
	/**
	 * Writes master-valve data before inputs; jsonDecode reads them in the opposite order, which
	 * works only as long as each holder reads its own keys.
	 */
	@Override
	public void jsonEncode(final JSONObject pObjetTransmis)
	{
		super.jsonEncode( pObjetTransmis );

		masterValveData.jsonEncode( pObjetTransmis );
		inputsData.jsonEncode( pObjetTransmis );
	}
	/**
	 * Builds the "inputs" array from the first getNbIn() entries of mInputs, each encoded with the
	 * output count and given a 1-based "index"; with one input the result is [{..., "index": 1}].
	 */
	@Override
	public void jsonIJCEncode(final JSONObject pObjetTransmis)
	{
		super.jsonIJCEncode( pObjetTransmis );

		masterValveData.jsonIJCEncode( pObjetTransmis );

		// ----- inputs ------------------------------
		try
		{
			JSONArray JSONinputs = new JSONArray( );
			for( int i = 0; i < manufacturerData.getNbIn( ); i++ )
			{
				JSONObject JSONinput = inputsData.mInputs[ i ].jsonIJCEncode( manufacturerData.getNbOut( ) );
				JSONinput.put( "index", i + 1 );
				JSONinputs.put( JSONinput );
			}
			pObjetTransmis.put( "inputs", JSONinputs );
		}
		catch ( JSONException e )
		{
			e.printStackTrace( );
		}
	}
	/**
	 * Status copy adds only master-valve status; inputs and valve program are left to
	 * copyFieldsTo.
	 */
	@Override
	public void copyStatusTo(Product pCible)
	{
		super.copyStatusTo( pCible );

		masterValveStatusData.copyFieldsTo( pCible.masterValveStatusData );
	}
	@Override
	public void jsonDecode(JSONObject pObjetRecu)
	{
		super.jsonDecode( pObjetRecu );

		inputsData.jsonDecode( pObjetRecu );
		masterValveData.jsonDecode( pObjetRecu );
	}
	@Override
	public void jsonIJCDecode( JSONObject pObjetRecu )
	{
		super.jsonIJCDecode( pObjetRecu );

		masterValveData.jsonIJCDecode( pObjetRecu );
		inputsData.jsonIJCDecode( pObjetRecu );
	}
	/**
	 * Rebuilds mRequests from scratch for the current mPhase, so frames from an earlier action are
	 * never resent. An unknown phase leaves the list empty but still reaches the send step below.
	 */
	@Override
	protected void sendCommand( )
	{
		mRequests.clear( );

		switch( mPhase )
		{
			case 1: // configuration
			{
				mRequests.addAll(mFrameManager.statusV5( ));
				mRequests.addAll( mFrameManager.masterValveOutputStatus( ) );
				mRequests.addAll(mFrameManager.setTimeV6( ));
				// LoRa status is read only when the device is reached directly, not through a
				// parent Bluetooth device.
				if( communicationData.getParentBluetoothDevice( ) == null )
					mRequests.addAll( mFrameManager.getLoraStatus( ) );
				mRequests.addAll( mFrameManager.readInputsConfiguration( ) );
				mRequests.addAll( mFrameManager.readInputsThresholds( ) );
				mRequests.addAll( mFrameManager.readInputsAlerts( ) );

				break;
			}
			case 2: // identification
			{
				mRequests.addAll(mFrameManager.identificationV6());

				break;
			}
			case 21: // identification during install
			{
				mRequests.addAll(mFrameManager.identificationV6());
				mRequests.addAll(mFrameManager.installCodeV5());

				break;
			}
			case 13: // read security code
			{
				mRequests.addAll(mFrameManager.installCodeV5());

				break;
			}
			case 6: // write security code
			{
				mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));

				break;
			}
			case 3: // status
			{
				mRequests.addAll(mFrameManager.statusV5( ));
				mRequests.addAll( mFrameManager.masterValveOutputStatus( ) );
				mRequests.addAll( mFrameManager.readInputsAlerts( ) );
				if( communicationData.getParentBluetoothDevice( ) == null )
					mRequests.addAll( mFrameManager.getLoraStatus( ) );

				break;
			}
			case 4: // write configuration
			{
				// All three writes take their values from the DataManager device cache for this
				// product, not from this object's own fields.
				mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance( ).getDeviceCache(this), this));
				mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance( ).getDeviceCache(this), this));
				mRequests.addAll( mFrameManager.writeMasterValveProgram(DataManager.getInstance( ).getDeviceCache(this)) );

				break;
			}
			case 25: // LoRa test
			{
				mRequests.addAll(mFrameManager.testLora( ) );
				// Uses mCurrentInput as left by the last readSensorValue or resetSensorData call,
				// since testLora sets no input itself.
				mRequests.addAll( mFrameManager.resetSensorData( mCurrentInput ) );

				break;
			}
			case 5: // acknowledge output alerts
			{
				// The acknowledgement comes first so the status and alert reads that follow in the
				// same batch return the cleared state.
				mRequests.addAll(mFrameManager.resetValveStatusV5( ) );
				mRequests.addAll(mFrameManager.statusV5( ) );
				mRequests.addAll(mFrameManager.readInputsAlerts( ) );

				break;
			}
			case 28: // acknowledge input alerts
			{
				mRequests.addAll(mFrameManager.ackInputsAlerts( ) );
				mRequests.addAll(mFrameManager.statusV5( ) );
				mRequests.addAll(mFrameManager.readInputsAlerts( ) );

				break;
			}
			case 26: // read sensor value
			{
				mRequests.addAll(mFrameManager.readSensorValue( mCurrentInput ) );
				break;
			}
			case 27: // reset sensor data
			{
				mRequests.addAll( mFrameManager.resetSensorData( mCurrentInput ) );
				break;
			}
			case 22: // exit BLE install
			{
				// mNewName must be non-null here because equals is called on it; the name frame is
				// skipped when the name is unchanged.
				if( !mNewName.equals( generalData.getName( ) ) ) // changement de nom
					mRequests.addAll(mFrameManager.installNameV6(mNewName));
				mRequests.addAll(mFrameManager.installEndV5(mNewCode));
				mRequests.addAll(mFrameManager.setTimeV6( ));
				break;
			}
			case 7: // write name
			{
				mRequests.addAll(mFrameManager.writeNameV6(mNewName));
				break;
			}
			default:
				break;
		}

		// When not connected, the old connection is ended and a new one started with this product;
		// the list just built stays in mRequests.
		if( BleManager.getInstance( ).isConnected( ) )
		{
			BleManager.getInstance( ).execRequests( mRequests );
		}
		else
		{
			BleManager.getInstance( ).endConnection( );
			BleManager.getInstance( ).connect( this );
		}
	}

	// ------ ACTIONS ----------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void identification( )
	{
		mPhase = 2;

		if(communicationData.isByBluetooth( )) // via bluetooth
			sendCommand();
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
			new URLInformation( this, isWifiAndHttpV2( ) ).lecture( !communicationData.isByNet( ) );
		else
			notifyError();
	}
	/**
	 * Install identification has no transport check and always goes through sendCommand, so it
	 * assumes Bluetooth.
	 */
	@Override
	public void identificationInstall( )
	{
		mPhase = 21;

		sendCommand();
	}
	/**
	 * Name and code are stored before sendCommand because phase 22 reads them from the shared
	 * fields.
	 */
	@Override
	public void exitBleInstall(final String pName, int pCode )
	{
		mPhase = 22;
		mNewName = pName;
		mNewCode = pCode;

		sendCommand();
	}
	@Override
	public void readSecurityCode( )
	{
		mPhase = 13;

		sendCommand();
	}
	@Override
	public void writeSecurityCode( int pCode )
	{
		mPhase = 6;
		mNewCode = pCode;

		sendCommand();
	}
	/**
	 * Over HTTP no request is made here; manageHttpAnswer is called directly.
	 */
	@Override
	public void readConfiguration( )
	{
		mPhase = 1;

		if(communicationData.isByBluetooth( )) // via bluetooth
			sendCommand();
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
			manageHttpAnswer( );
		else
			notifyError();
	}
	@Override
	public void writeName( final String pNewName )
	{
		mPhase = 7;

		mNewName = pNewName;

		if(communicationData.isByBluetooth( )) // via bluetooth
			sendCommand();
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
			new URLConfiguration( this ).postName( !communicationData.isByNet( ), pNewName );
		else
			notifyError();
	}
	/**
	 * Over HTTP the slot write is queued in mURLRequests instead of being sent at once. The
	 * configuration POST goes out only when isConfigurationDifferent reports a change; otherwise
	 * manageHttpAnswer is called straight away.
	 */
	@Override
	public void writeConfiguration( final Product product )
	{
		mPhase = 4;

		if(communicationData.isByBluetooth( )) // via bluetooth
			sendCommand();
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
		{
			final URLSlots POSTSlots = new URLSlots( this, null );
			mURLRequests.add( new Runnable( )
			{
				@Override
				public void run( )
				{
					POSTSlots.ecriture( !communicationData.isByNet( ), product );
				}
			} );
			if( isConfigurationDifferent(  product ) )
				new URLConfiguration( this ).ecriture( !communicationData.isByNet( ), product );
			else
				manageHttpAnswer();
		}
		else
			notifyError();
	}
	@Override
	public void readState( )
	{
		mPhase = 3;

		if(communicationData.isByBluetooth( )) // via bluetooth
			sendCommand();
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
			new URLStatus( this ).lecture( !communicationData.isByNet( ) );
		else
			notifyError();
	}
	/**
	 * Phase 8 has no case in sendCommand, so the four manual valve methods build their own batch:
	 * the command, then status and master-valve output reads so the new state is returned. Unlike
	 * sendCommand, they connect without ending the old connection first.
	 */
	@Override
	public void masterValveManualRunValveRequest(int valve, int duration, int misting, int interval )
	{
		mPhase = 8;

		if(communicationData.isByBluetooth( )) // via bluetooth
		{
			mRequests.clear();
			mRequests.addAll( mFrameManager.manualMasterValveStation( valve, duration, misting, interval ) );
			mRequests.addAll(mFrameManager.statusV5( ));
			mRequests.addAll( mFrameManager.masterValveOutputStatus( ) );

			if( BleManager.getInstance( ).isConnected( ) )
			{
				BleManager.getInstance( ).execRequests( mRequests );
			}
			else
			{
				BleManager.getInstance( ).connect( this );
			}
		}
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
		{
			ManualMasterValveCommand command = new ManualMasterValveCommand();
			command.sendManualCommand( valve, duration, misting, interval );

			new URLManual( this ).ecriture( !communicationData.isByNet( ), command ); // via http
		}
		else
			notifyError();
	}
	@Override
	public void masterValveManualStopRequest(int pStation )
	{
		mPhase = 8;

		if(communicationData.isByBluetooth( )) // via bluetooth
		{
			mRequests.clear();
			mRequests.addAll( mFrameManager.manualMasterValveStop( pStation ) );
			mRequests.addAll(mFrameManager.statusV5( ));
			mRequests.addAll( mFrameManager.masterValveOutputStatus( ) );

			if( BleManager.getInstance( ).isConnected( ) )
			{
				BleManager.getInstance( ).execRequests( mRequests );
			}
			else
			{
				BleManager.getInstance( ).connect( this );
			}
		}
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
		{
			ManualMasterValveCommand command = new ManualMasterValveCommand();
			command.stopCommand( pStation );

			new URLManual( this ).ecriture( !communicationData.isByNet( ), command ); // via http
		}
		else
			notifyError();
	}
	@Override
	public void masterValveStateOn(int pStation )
	{
		mPhase = 8;

		if(communicationData.isByBluetooth( )) // via bluetooth
		{
			mRequests.clear();
			mRequests.addAll( mFrameManager.manualMasterValveOn( pStation ) );
			mRequests.addAll(mFrameManager.statusV5( ));
			mRequests.addAll( mFrameManager.masterValveOutputStatus( ) );

			if( BleManager.getInstance( ).isConnected( ) )
			{
				BleManager.getInstance( ).execRequests( mRequests );
			}
			else
			{
				BleManager.getInstance( ).connect( this );
			}
		}
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
		{
			ManualMasterValveCommand command = new ManualMasterValveCommand();
			// On: program number 0, state 1 for the station; masterValveStateOff passes the
			// caller's program number with state 0.
			command.sendStatusCommand( 0, 1, pStation );

			new URLStatus( this ).ecriture( !communicationData.isByNet( ), command ); // via http
		}
		else
			notifyError();
	}
	@Override
	public void masterValveStateOff(int pStation, int pManualProgramNumber )
	{
		mPhase = 8;

		if(communicationData.isByBluetooth( )) // via bluetooth
		{
			mRequests.clear();
			mRequests.addAll( mFrameManager.manualMasterValveOff( pStation, pManualProgramNumber ) );
			mRequests.addAll(mFrameManager.statusV5( ));
			mRequests.addAll( mFrameManager.masterValveOutputStatus( ) );

			if( BleManager.getInstance( ).isConnected( ) )
			{
				BleManager.getInstance( ).execRequests( mRequests );
			}
			else
			{
				BleManager.getInstance( ).connect( this );
			}
		}
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
		{
			ManualMasterValveCommand command = new ManualMasterValveCommand();
			command.sendStatusCommand( pManualProgramNumber, 0, pStation );

			new URLStatus( this ).ecriture( !communicationData.isByNet( ), command ); // via http
		}
		else
			notifyError();
	}
	/**
	 * Allowed only over a direct Bluetooth link (no parent device). Only the first entry of
	 * mTblAssocieDissocie is paired, so that list must not be empty.
	 */
	@Override
	public void association(CommandeAssociation pCommandeAssociationDissociation )
	{
		mPhase = 19;

		mCommandeAssociationDissociation = pCommandeAssociationDissociation;

		if(communicationData.isByBluetooth( ) && communicationData.getParentBluetoothDevice( ) == null)
		{
			mRequests.clear();
			mRequests.addAll(mFrameManager.loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));
			if(BleManager.getInstance().isConnected())
				BleManager.getInstance().execRequests(mRequests);
			else
				BleManager.getInstance().connect(this);
		}
		else
			notifyError();
	}
	/**
	 * Same direct-Bluetooth-only rule as association; the unpairing frame carries only the mForced
	 * flag.
	 */
	@Override
	public void dissociation(CommandeAssociation pCommandeAssociationDissociation )
	{
		mPhase = 20;

		mCommandeAssociationDissociation = pCommandeAssociationDissociation;

		if( communicationData.isByBluetooth( ) && communicationData.getParentBluetoothDevice( ) == null)
		{
			mRequests.clear( );
			mRequests.addAll(mFrameManager.loraUnpairing(mCommandeAssociationDissociation.mForced));
			if(BleManager.getInstance().isConnected())
				BleManager.getInstance().execRequests(mRequests);
			else
				BleManager.getInstance().connect(this);
		}
		else
			notifyError();
	}
	/**
	 * LoRa test goes only through sendCommand, with no transport check.
	 */
	@Override
	public void testLora( )
	{
		mPhase = 25;

		sendCommand();
	}
	/**
	 * mCurrentInput is set before dispatch because sendCommand reads it for phase 26, and the HTTP
	 * call uses the same value.
	 */
	@Override
	public void readSensorValue(int pInput )
	{
		mPhase = 26;
		mCurrentInput = pInput;

		if(communicationData.isByBluetooth( )) // via bluetooth
			sendCommand();
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
			new URLValues( this).getInputInstantValue( !communicationData.isByNet( ), mCurrentInput );
		else
			notifyError();
	}
	/**
	 * The stored input is used for the reset and is also the one phase 25 resets later.
	 */
	@Override
	public void resetSensorData(int pInput )
	{
		mPhase = 27;
		mCurrentInput = pInput;

		if(communicationData.isByBluetooth( )) // via bluetooth
			sendCommand();
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
			new URLConfiguration( this).resetSensorData( !communicationData.isByNet( ), mCurrentInput );
		else
			notifyError();
	}
	/**
	 * Over HTTP the acknowledgement is a single call; the Bluetooth path also rereads status and
	 * input alerts in the same batch.
	 */
	@Override
	public void ackOutputsAlerts( )
	{
		mPhase = 5;

		if(communicationData.isByBluetooth( )) // via bluetooth
			sendCommand();
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
			new URLStatus( this).ackOutputsAlerts( !communicationData.isByNet( ) );
		else
			notifyError();
	}
	/**
	 * Mirrors ackOutputsAlerts for input alerts, using phase 28 so sendCommand acknowledges inputs
	 * and then rereads status and alerts.
	 */
	@Override
	public void ackInputsAlerts( )
	{
		mPhase = 28;

		if(communicationData.isByBluetooth( )) // via bluetooth
			sendCommand();
		else if(!communicationData.isByNet( ) && !communicationData.isByWebSrv( ))
			notifyError();
		else if(mHTTPLink != null) // via http
			new URLStatus( this).ackInputsAlerts( !communicationData.isByNet( ) );
		else
			notifyError();
	}
}
