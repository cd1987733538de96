/*
 * Describes a product type with a relay inventory that is driven over Bluetooth or HTTP. Every
 * command records a phase number, plus any name, code or parameters, in inherited fields, and then
 * either calls sendCommand, starts an HTTP request, or reports an error. sendCommand turns the
 * current phase into a Bluetooth frame list, which it runs at once when connected or keeps while
 * it connects. Serialisation and copying add the relay inventory and scan status to the base
 * product, and both objects are created by DansConstructeur.
 */
package fr.welmevio.solemwf.data_model.products;

import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.http.traitements.CommandeAssociation;
import fr.welmevio.solemwf.com.http.traitements.URLConfiguration;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLInventory;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import org.json.JSONObject;

public class LR_BST_4G_US extends Product
{
	// constructeurs
	// -------------

	public LR_BST_4G_US()
	{
		super();
		// Called after super() because it overwrites manufacturerData and generalData that the
		// base constructor creates.
		DansConstructeur();
	}

	public LR_BST_4G_US(boolean bForTests)
	{
		// Apart from passing the test flag to the base class, this is set up the same way as the
		// default constructor.
		super(bForTests);
		DansConstructeur();
	}

	// sérialisation Json
	// ------------------

	@Override
	public void jsonEncode(JSONObject jsonObject)
	{
		// Relay inventory keys are added after the base fields, into the same JSON object.
		super.jsonEncode(jsonObject);
		relayInventory.jsonEncode(jsonObject);
	}

	@Override
	public void jsonDecode(JSONObject jsonObject)
	{
		// Mirrors jsonEncode: base fields first, then the relay inventory.
		super.jsonDecode(jsonObject);
		relayInventory.jsonDecode(jsonObject);
	}

	// initialisation du constructeur
	// ------------------------------

	public void DansConstructeur()
	{
		// paramètres spécifiques au produit
		manufacturerData.setType(39);
		manufacturerData.setNbOut(0);
		manufacturerData.setVSoft("6.0.0");
		generalData.setPowerSourceType(defaultPowerSourceType());
		// Stores the voltage that the base conversion gives for battery level 5.
		generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
		// Both objects are created unconditionally, because the JSON and copy methods use them
		// without null checks.
		relayScanStatusData = new RelayScanStatusData();
		relayInventory = new RelayInventory(this);
	}

	// comparaisons et copies
	// ----------------------

	@Override
	public boolean copyFieldsTo(Product productDest)
	{
		// Always returns true, whatever the base copy returns. The destination needs non-null
		// relayScanStatusData and relayInventory.
		super.copyFieldsTo(productDest);
		relayScanStatusData.copyFieldsTo(productDest.relayScanStatusData);
		relayInventory.copyFieldsTo(productDest.relayInventory);
		return true;
	}

	// envoi d'un ordre
	// ----------------

	@Override
	protected void sendCommand()
	{
		// Each call starts from an empty list. An unmatched phase sends an empty batch or opens a
		// connection.
		mRequests.clear();
		switch (mPhase)
		{
			case 2:
				// lecture des informations
				mRequests.addAll(mFrameManager.identificationV6());
				mRequests.addAll(mFrameManager.readCellularConfiguration());
				mRequests.addAll(mFrameManager.readCellularStatus());
				break;
			case 13:
				// lecture du code de sécurité
				mRequests.addAll(mFrameManager.installCodeV5());
				break;
			case 29:
				// écriture de la configuration cellulaire
				mRequests.addAll(mFrameManager.writeCellularConfiguration(DataManager.getInstance().getDeviceCache(this)));
				break;
			case 7:
				// écriture du nom
				mRequests.addAll(mFrameManager.writeNameV6(mNewName));
				break;
			case 15:
				// inventaire
				mRequests.addAll(mFrameManager.setTimeV6());
				mRequests.addAll(mFrameManager.getInventory());
				break;
			case 6:
				// écriture du code de sécurité
				mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));
				break;
			case 14:
				// écriture des paramètres internet
				mRequests.addAll(mFrameManager.writeInternetParams(mInternetParams));
				break;
			case 33:
				// écriture de la configuration depuis le cache
				if (communicationData.communicationMode == CommunicationData.CommunicationMode.I)
				{
					mNewCode = DataManager.getInstance().getDeviceCache(this).generalData.getBluetoothKey();
					mRequests.addAll(mFrameManager.installEndV5(mNewCode));
					mRequests.addAll(mFrameManager.setTimeV6());
				}
				mNewName = DataManager.getInstance().getDeviceCache(this).generalData.getName();
				mRequests.addAll(mFrameManager.writeNameV6(mNewName));
				// Devices associated now but missing from the cache are posted with false. Cached
				// devices not associated now are posted with true. For example, current {X} and
				// cached {Y} gives postInventory(false, X) and postInventory(true, Y).
				for (String communicationId : relayInventory.associatedDevices)
				{
					if (!DataManager.getInstance().getDeviceCache(this).relayInventory.associatedDevices.contains(communicationId))
						mRequests.addAll(mFrameManager.postInventory(false, communicationId));
				}
				for (String communicationId : DataManager.getInstance().getDeviceCache(this).relayInventory.associatedDevices)
				{
					if (!relayInventory.associatedDevices.contains(communicationId))
						mRequests.addAll(mFrameManager.postInventory(true, communicationId));
				}
				mRequests.addAll(mFrameManager.cellularMaintenance(0));
				break;
			case 21:
				// identification pendant l'installation
				mRequests.addAll(mFrameManager.identificationV6());
				mRequests.addAll(mFrameManager.readCellularConfiguration());
				mRequests.addAll(mFrameManager.readCellularStatus());
				mRequests.addAll(mFrameManager.installCodeV5());
				break;
			case 22:
				// fin de l'installation
				if (!mNewName.equals(generalData.getName()))
					mRequests.addAll(mFrameManager.installNameV6(mNewName));
				mRequests.addAll(mFrameManager.installEndV5(mNewCode));
				mRequests.addAll(mFrameManager.setTimeV6());
				break;
		}
		// Not connected: mRequests keeps this batch and a connection is opened with this product.
		if (BleManager.getInstance().isConnected())
			BleManager.getInstance().execRequests(mRequests);
		else
			BleManager.getInstance().connect(this);
	}

	// actions pour commandes
	// ----------------------

	@Override
	public void identification()
	{
		mPhase = 2;
		// Bluetooth uses sendCommand. Net or web server reads over HTTP when a link exists,
		// passing true for web server. Every other case calls notifyError.
		if (communicationData.isByBluetooth())
			sendCommand();
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
				new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
			else
				notifyError();
		}
		else
			notifyError();
	}

	@Override
	public void identificationInstall()
	{
		// Always uses Bluetooth, whatever the communication mode.
		mPhase = 21;
		sendCommand();
	}

	@Override
	public void identificationList()
	{
		mPhase = 2;
		// List reads are HTTP only, so Bluetooth alone gives notifyError.
		if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
				new URLInformation(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
			else
				notifyError();
		}
		else
			notifyError();
	}

	@Override
	public void exitBleInstall(String name, int securityCodeForWebServices)
	{
		mPhase = 22;
		// Stored first, because the phase 22 case reads mNewName and mNewCode.
		mNewName = name;
		mNewCode = securityCodeForWebServices;
		sendCommand();
	}

	@Override
	public void readSecurityCode()
	{
		mPhase = 13;
		sendCommand();
	}

	@Override
	public void writeSecurityCode(int newCode)
	{
		mPhase = 6;
		// Goes straight to sendCommand, with no transport check.
		mNewCode = newCode;
		sendCommand();
	}

	@Override
	public void setupWrite(Product productDest)
	{
		mPhase = 33;
		sendCommand();
	}

	@Override
	public void writeInternetParams(GeneralData data, boolean blacklistOperation)
	{
		mPhase = 14;
		mInternetParams = data;
		// Only Bluetooth outside a blacklist operation is handled. The fields are set even on error.
		if (communicationData.isByBluetooth() && !blacklistOperation)
			sendCommand();
		else
			notifyError();
	}

	@Override
	public void writeCellularConfiguration(Product productSrc)
	{
		mPhase = 29;
		sendCommand();
	}

	@Override
	public void cellularMaintenance(int level)
	{
		// Phase 30 has no case in sendCommand, so the frame for this level is queued and sent
		// here.
		mPhase = 30;
		if (communicationData.isByBluetooth())
		{
			mRequests.clear();
			mRequests.addAll(mFrameManager.cellularMaintenance(level));
			if (BleManager.getInstance().isConnected())
				BleManager.getInstance().execRequests(mRequests);
			else
				BleManager.getInstance().connect(this);
		}
		else
			notifyError();
	}

	@Override
	public void writeName(String name)
	{
		mPhase = 7;
		// mNewName is set for the Bluetooth path, while HTTP posts the argument directly.
		mNewName = name;
		if (communicationData.isByBluetooth())
			sendCommand();
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
				new URLConfiguration(this).postName(!communicationData.isByNet(), name);
			else
				notifyError();
		}
		else
			notifyError();
	}

	@Override
	public void inventory()
	{
		mPhase = 15;
		if (communicationData.isByBluetooth())
			sendCommand();
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
				new URLInventory(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
			else
				notifyError();
		}
		else
			notifyError();
	}

	@Override
	public void inventoryList()
	{
		// No Bluetooth branch, unlike inventory.
		mPhase = 15;
		if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
				new URLInventory(this, isWifiAndHttpV2()).lecture(!communicationData.isByNet());
			else
				notifyError();
		}
		else
			notifyError();
	}

	@Override
	public void dissociation(CommandeAssociation commande)
	{
		mPhase = 20;
		// Bluetooth dissociates only the first listed device and needs a non-empty list. HTTP
		// hands the whole command to ecriture.
		mCommandeAssociationDissociation = commande;
		if (communicationData.isByBluetooth())
		{
			mRequests.clear();
			mRequests.addAll(mFrameManager.postInventory(false, commande.mTblAssocieDissocie.get(0)));
			if (BleManager.getInstance().isConnected())
				BleManager.getInstance().execRequests(mRequests);
			else
				BleManager.getInstance().connect(this);
		}
		else if (communicationData.isByNet() || communicationData.isByWebSrv())
		{
			if (mHTTPLink != null)
				new URLInventory(this, isWifiAndHttpV2()).ecriture(!communicationData.isByNet(), commande);
			else
				notifyError();
		}
		else
			notifyError();
	}
}
