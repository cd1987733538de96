/*
 * Drives one product model over a network link: each request method records a step number in
 * mPhase and then picks a transport. When communication is by network or by web server, a present
 * XML link gets a request built by mXmlModule, mXmlInstall or mXmlBorne and passed to sendCommand;
 * otherwise a present HTTP link gets a new URL handler built around this product; with neither, or
 * another communication mode, notifyError is called. writeInternetParams is narrower, accepting
 * only a network link and having no XML branch. Both constructors run DansConstructeur after the
 * base constructor, creating the relay objects that the JSON and copy methods rely on.
 */
package fr.welmevio.solemwf.data_model.products;

import android.os.Bundle;

import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.CommandeDetection;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.solemwf.com.http.traitements.URLAbortInstallation;
import fr.welmevio.solemwf.com.http.traitements.URLDetection;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLInstallation;
import fr.welmevio.solemwf.com.http.traitements.URLInventory;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class WFMB_EU  extends Product 
{
	public WFMB_EU()
	{
		super();
		// Runs after the base constructor has returned, so the type descriptor and data set here
		// overwrite whatever the base set instead of being overwritten by it.
		DansConstructeur();
	}
	public WFMB_EU( boolean bAdvanceRegulation )
	{
		super( bAdvanceRegulation );
		DansConstructeur();
	}
	/*************************************************************************************
		DONNEES SOUHAITE MEMORISE
	 *************************************************************************************/
	@Override
	public void jsonEncode(JSONObject inJsonObj) 
	{
		// The base product writes its fields first, then the relay inventory writes into the same
		// object; jsonDecode reads back in the same order.
		super.jsonEncode(inJsonObj);
		relayInventory.jsonEncode(inJsonObj);
	}
	@Override
	public void jsonDecode(JSONObject inJsonObj) 
	{
		super.jsonDecode(inJsonObj);
		relayInventory.jsonDecode(inJsonObj);
	}	
	/**
	 * Sets the fixed descriptor for this model (type 1, no outputs) and default general data, then
	 * replaces relayScanStatusData and relayInventory with new instances, the inventory receiving
	 * this product. Being public, a later call resets both relay objects and drops their contents.
	 */
	public void DansConstructeur()
	{
		// Descripteur du type
		manufacturerData.setType(1);
		manufacturerData.setNbOut(0);
		// Initialiser DATA
		generalData.setPowerSourceType(defaultPowerSourceType());
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
		relayScanStatusData =  new RelayScanStatusData();
		relayInventory =  new RelayInventory( this );
	}	
	@Override
	public boolean copyFieldsTo(Product out) 
	{
		// The base result is ignored and true is returned in every case; out must already hold
		// non-null relayScanStatusData and relayInventory, or these copies throw.
		super.copyFieldsTo(out);
		relayScanStatusData.copyFieldsTo(out.relayScanStatusData);
		relayInventory.copyFieldsTo(out.relayInventory);
		return true;
	}
	/*****************************************************************************
	 * ##IDENTIFICATION
	 *****************************************************************************/
	@Override
	public void identification()
	{
		// mPhase is written before any link check, so it holds 2 even when the request ends in
		// notifyError.
		mPhase = 2;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			// BASE sur XML
			if( mXMLLink!=null )
			{
				sendCommand( mXmlModule.identificationRequest() );
			}
			else if( mHTTPLink!=null )
			{
				// The flag given to lecture is !isByNet(), so it is true only for a
				// web-server-only link: isByNet false and isByWebSrv true gives lecture(true).
				new URLInformation(this, this.isWifiAndHttpV2()).lecture(!communicationData.isByNet());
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
	/*****************************************************************************
	 * ##WIFI_IDENTIFICATION
	 *****************************************************************************/
	@Override
	public void identificationInstall()
	{
    	mPhase = 21;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			// BASE sur XML
			if( mXMLLink!=null )
			{
				sendCommand( mXmlInstall.identificationRequest() );
			}
			else if( mHTTPLink!=null )
			{
				// The installation handlers are built with false rather than isWifiAndHttpV2(),
				// unlike the information, inventory and detection handlers.
				new URLInstallation(this, false).litWFEnInstallation();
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
	/*****************************************************************************
	 * ##WIFI_SORTIR
	 *****************************************************************************/
	@Override
	public void exitWiFiInstall()
	{
	    // All three exitWiFiInstall overloads record the same step 22, so mPhase alone does not
	    // tell a cancel from an AP or client save.
	    mPhase = 22;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			// BASE sur XML
			if( mXMLLink!=null )
			{
				sendCommand( mXmlInstall.cancelRequest() );
			}
			else if( mHTTPLink!=null )
			{
				new URLAbortInstallation(this, false).annuleInstallation();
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
	/*****************************************************************************
	 * ##WIFI_ENREGISTRER AP
	 *****************************************************************************/
	@Override
	public void exitWiFiInstall( InstalleWFEnAP ap )
	{
	    mPhase = 22;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			// BASE sur XML
			if( mXMLLink!=null )
			{
				// Construire les données
				Bundle argsToSend = new Bundle();
				// The serial number comes from this product's manufacturer data, not from ap; the
				// channel goes through String.valueOf since every value is put as a string.
				argsToSend.putString("numeroserie", manufacturerData.getSN() );
				argsToSend.putString("nom", ap.mNom );
				argsToSend.putString("ssid", ap.mSSID );
				argsToSend.putString("canal", String.valueOf(ap.mCanal) );
				argsToSend.putString("securite", ap.mSecurite );
				argsToSend.putString("motdepasse", ap.mPWD );
				// Envoyer la commande
				sendCommand( mXmlInstall.apRequest( argsToSend ) );
			}
			else if( mHTTPLink!=null )
			{
				new URLInstallation(this, false).installeEnAP(ap);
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
	/*****************************************************************************
	 * ##WIFI_ENREGISTRER CLIENT
	 *****************************************************************************/
	@Override
	public void exitWiFiInstall( InstalleWFEnClient client )
	{
		mPhase = 22;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			// BASE sur XML
			if( mXMLLink!=null )
			{
				// Construire les données
				Bundle argsToSend = new Bundle();
				// Unlike the AP path, the serial number is taken from client.mMSN, and no channel
				// or security value is sent.
				argsToSend.putString("numeroserie", client.mMSN);
				argsToSend.putString("nom", client.mName);
				argsToSend.putString("ssid", client.mSSIDName);
				argsToSend.putString("motdepasse", client.mPWD);
				// Envoyer la commande
				sendCommand( mXmlInstall.clientRequest(argsToSend) );
			}
			else if( mHTTPLink!=null )
			{
				new URLInstallation(this, false).installeEnClient(client);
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
	/**
	 * Sends the same requests as identification and records the same step 2, so mPhase does not
	 * distinguish the two.
	 */
	@Override
	public void identificationList()
	{
		mPhase = 2;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			// BASE sur XML
			if( mXMLLink!=null )
			{
				sendCommand( mXmlModule.identificationRequest() );
			}
			else if( mHTTPLink!=null )
			{
				new URLInformation(this, this.isWifiAndHttpV2()).lecture(!communicationData.isByNet());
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
	/*****************************************************************************
	 * ##WRITE WIZARD
	 *****************************************************************************/
	@Override
	public void writeName( String newName )
	{
		mPhase = 7;
		// The name is stored in mNewName before any transport check; the XML path reads the field
		// while the HTTP path passes the parameter, which holds the same value.
		mNewName = newName;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			// BASE sur XML
			if( mXMLLink!=null )
			{
				sendCommand( mXmlBorne.configNameRequest(manufacturerData.getSN(), mNewName) );
			}
			else if( mHTTPLink!=null )
			{
				new URLInformation(this, this.isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), newName);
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
	/*****************************************************************************
	 * ##WRITE INTERNET
	 *****************************************************************************/
	@Override
	public void writeInternetParams( GeneralData newGenData, boolean blacklistOperation )
	{
		mPhase = 14;
		// A web-server-only link, or a missing HTTP link, ends in notifyError here.
		if( communicationData.isByNet() )
		{
			if( mHTTPLink!=null )
			{
				// Both flags are set only on the HTTP path; on either error path they keep their
				// previous values.
				mInternetChange = true;
				mBlacklistOperation = blacklistOperation;
				// This branch runs only when isByNet() is true, so the first argument to ecriture
				// is always false here.
				new URLInformation(this, this.isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), newGenData);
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
	/*****************************************************************************
	 * ##INVENTORY
	 *****************************************************************************/
	@Override
	public void inventory()
	{
		mPhase = 15;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			// BASE sur XML
			if( mXMLLink!=null )
			{
				sendCommand( mXmlBorne.inventoryRequest() );
			}
			else if( mHTTPLink!=null )
			{
				new URLInventory(this, this.isWifiAndHttpV2()).lecture(!communicationData.isByNet());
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
	/*****************************************************************************
	 * ##INVENTORY LIST
	 *****************************************************************************/
	@Override
	public void inventoryList()
	{
		mPhase = 15;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			// BASE sur XML
			if( mXMLLink!=null )
			{
				sendCommand( mXmlBorne.inventoryRequest() );
			}
			else if( mHTTPLink!=null )
			{
				new URLInventory(this, this.isWifiAndHttpV2()).lecture(!communicationData.isByNet());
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
	/*****************************************************************************
	 * ##DETECTION CONTROL
	 *****************************************************************************/
	@Override
	public void detectionControl( Object cmd )
	{
		// cmd must be a CommandeDetection, or a ClassCastException is thrown before mPhase
		// changes; mbActiveDetection false means cancel and step 17, true means step 16.
		boolean bCancel = !((CommandeDetection)cmd).mbActiveDetection;
		if( bCancel )
		{
			mPhase = 17;
		}
		else
		{
			mPhase = 16;
		}
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			if( mXMLLink!=null )
			{
				// BASE sur XML
				if( bCancel )
				{
					sendCommand( mXmlBorne.cancelDetectRequest(manufacturerData.getSN()) );
				}
				else
				{
					sendCommand( mXmlBorne.detectRequest(manufacturerData.getSN()) );
				}
			}
			else if( mHTTPLink!=null )
			{
				// The HTTP handler receives the whole command, not the cancel flag computed above.
				new URLDetection(this, this.isWifiAndHttpV2()).ecriture( !communicationData.isByNet(), cmd );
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
    
	/*****************************************************************************
	 * ##DETECTION STATE
	 *****************************************************************************/
	@Override
	public void detectionState()
	{
		mPhase = 18;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			if( mXMLLink!=null )
			{
				// BASE sur XML
				sendCommand( mXmlBorne.detectionStateRequest(manufacturerData.getSN()) );
			}
			else if( mHTTPLink!=null )
			{
				new URLDetection(this, this.isWifiAndHttpV2()).lecture( !communicationData.isByNet() );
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
    
	/*****************************************************************************
	 * ##ASSOCATION
	 *****************************************************************************/
	@Override
	public void association( CommandeAssociation cmd )
	{
		mPhase = 19;
		// The command is stored before the transport checks, so it is kept even when the request
		// ends in notifyError.
		mCommandeAssociationDissociation = cmd;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			if( mXMLLink!=null )
			{
				// BASE sur XML
				sendCommand( mXmlBorne.associateRequest( cmd.mTblAssocieDissocie, manufacturerData.getSN() ) );
			}
			else if( mHTTPLink!=null )
			{
				// Association and dissociation make the same URLInventory.ecriture call; on this
				// path only the step set beforehand, 19 or 20, differs.
				new URLInventory(this, this.isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), cmd);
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
	/*****************************************************************************
	 * ##DISSOCIATION
	 *****************************************************************************/
	@Override
	public void dissociation( CommandeAssociation cmd )
	{
	    mPhase = 20;
		if( communicationData.isByNet() || communicationData.isByWebSrv() )
		{
			if( mXMLLink!=null )
			{
				// BASE sur XML
				sendCommand( mXmlBorne.dissociateRequest(cmd.mTblAssocieDissocie, manufacturerData.getSN()) );
			}
			else if( mHTTPLink!=null )
			{
				new URLInventory(this, this.isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), cmd);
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
}
