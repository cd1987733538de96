/*
 * Models one sensor-only product type: it holds an input set next to the base product data,
 * carries it through copying and both JSON formats, and turns each high-level operation into
 * device traffic. Every operation first stores a phase number in mPhase, plus any argument in
 * mNewCode, mNewName or mCurrentInput. It then either calls sendCommand for Bluetooth, hands off
 * to an HTTP helper for net or web-server links, or calls notifyError. sendCommand reads those
 * fields to rebuild mRequests, so they must be set before it is called. The request list then runs
 * on the open BLE link, or a connection is started instead.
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

public class LRMS_US extends Product
{
    /**
     * Both constructors finish with the same setup, so the product values and the fresh input set
     * are the same whichever one is used.
     */
    public LRMS_US()
    {
        DansConstructeur();
    }

    public LRMS_US(boolean dataForDemo)
    {
        // The base constructor runs before DansConstructeur, so the values set there override any
        // base defaults for the same fields.
        super(dataForDemo);

        DansConstructeur();
    }

    @Override
    public void initDataForDemo(String packageName)
    {
        // Demo values overwrite those from DansConstructeur; for example the input count becomes 4
        // here, against 5 in the constructor.
        manufacturerData.setSN("7C0004ABCDEF0000");
        manufacturerData.setWifiAddress("58B961ABCDEF");
        manufacturerData.setIHard("0");
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(4);
        manufacturerData.setVSoft("6.00");

        communicationData.setIPAddress("58B961ABCDEF");

        generalData.setSsidInstall("Wifi");
        generalData.setName(getDefaultName(packageName));
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(3, false));
        generalData.setRssi(3);

        // Each input pairs a function with its reverse; "x/100" and "x*100" undo each other, so a
        // raw 2500 reads as 25 and maps back to 2500.
        inputsData.mInputs[0].setType(Input.SensorType.flowmeter);
        inputsData.mInputs[0].setUnitType(Input.SensorUnit.liter);
        inputsData.mInputs[0].setInterval(15);
        inputsData.mInputs[0].setFunction("x/100");
        inputsData.mInputs[0].setReverseFunction("x*100");
        inputsData.mInputs[0].setHighThreshold(80.0);
        inputsData.mInputs[0].setLowThreshold(10.0);

        inputsData.mInputs[1].setType(Input.SensorType.rainSensor);
        inputsData.mInputs[1].setInterval(15);
        inputsData.mInputs[1].setFunction("x");
        inputsData.mInputs[1].setReverseFunction("x");

        inputsData.mInputs[2].setType(Input.SensorType.moistureSensor2);
        inputsData.mInputs[2].setUnitType(Input.SensorUnit.volumetricWaterContent);
        inputsData.mInputs[2].setInterval(15);
        // The reverse function's breakpoints are the forward pieces evaluated at their bounds: at
        // v=1.1, 10*1.1-1 gives 10; at v=1.3, 25*1.3-17.5 gives 15; at v=1.82, 48.08*1.82-47.5
        // gives 40.0056.
        inputsData.mInputs[2].setFunction("javascript:var v=x/1000;if(v<=1.1){10*v-1}else if(v>1.1&&v<=1.3){25*v-17.5}else if(v>1.3&&v<=1.82){48.08*v-47.5}else if(v>1.82&&v<=2.2){26.32*v-7.89}else if(v>2.2){62.5*v-87.5}");
        inputsData.mInputs[2].setReverseFunction("javascript:if(x<=10){((x+1)*1000)/10}else if(x>10&&x<=15){((x+17.5)*1000)/25}else if(x>15&&x<=40.0056){((x+47.5)*1000)/48.08}else if(x>40.0056&&x<=50.014){((x+7.89)*1000)/26.32}else if(x>50.014){((x+87.5)*1000)/62.5}");

        inputsData.mInputs[3].setType(Input.SensorType.thermometer2);
        inputsData.mInputs[3].setUnitType(Input.SensorUnit.degreeCelsius);
        inputsData.mInputs[3].setInterval(15);
        inputsData.mInputs[3].setFunction("x/100");
        inputsData.mInputs[3].setReverseFunction("x*100");
    }

    /**
     * Replaces any existing input set with a new InputsData, then fixes the type code, output and
     * input counts, software version, power source and battery voltage.
     */
    public void DansConstructeur()
    {
        inputsData = new InputsData();

        manufacturerData.setType(124);
        manufacturerData.setNbOut(0);
        manufacturerData.setNbIn(5);
        manufacturerData.setVSoft("6.0.0");

        generalData.setPowerSourceType(defaultPowerSourceType());
        generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(5, false));
    }

    @Override
    public boolean copyFieldsTo(Product p)
    {
        super.copyFieldsTo(p);

        inputsData.copyFieldsTo(p.inputsData);

        return true;
    }

    @Override
    public void jsonEncode(JSONObject container)
    {
        super.jsonEncode(container);

        inputsData.jsonEncode(container);
    }

    @Override
    public void jsonIJCEncode(JSONObject container)
    {
        super.jsonIJCEncode(container);

        try
        {
            JSONArray inputArray = new JSONArray();

            for (int i = 0; i < manufacturerData.getNbIn(); i++)
            {
                JSONObject inputContainer = inputsData.mInputs[i].jsonIJCEncode(manufacturerData.getNbOut());

                int index = i+1;

                inputContainer.put("index",index);

                inputArray.put(inputContainer);
            }

            container.put("inputs",inputArray);
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void jsonDecode(JSONObject container)
    {
        super.jsonDecode(container);

        inputsData.jsonDecode(container);
    }

    @Override
    public void jsonIJCDecode(JSONObject container)
    {
        super.jsonIJCDecode(container);

        inputsData.jsonIJCDecode(container);
    }

    @Override
    public void copyStatusTo(Product p)
    {
        super.copyStatusTo(p);
    }

    // Commandes (différentes selon les produits)
    // ==========================================

    @Override
    protected void sendCommand()
    {
        mRequests.clear();

        switch(mPhase)
        {
            case 1 : // Lecture configuration

                mRequests.addAll(mFrameManager.statusV5());

                mRequests.addAll(mFrameManager.setTimeV6());

                // The LoRa status is requested only for a direct link, meaning no parent Bluetooth
                // device; the same rule applies in phase 3.
                if (communicationData.getParentBluetoothDevice() == null)
                {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }

                break;

            case 2 : // Identification

                mRequests.addAll(mFrameManager.identificationV6());

                break;

            case 3 : // Lecture des étas

                mRequests.addAll(mFrameManager.statusV5());

                if (communicationData.getParentBluetoothDevice() == null)
                {
                    mRequests.addAll(mFrameManager.getLoraStatus());
                }

                break;

            case 4 : // Ecritures des configurations

                // Writing from a user edit passes this product as the second argument, while
                // installation in phase 33 passes null.
                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this),this));

                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this),this));

                break;

            case 6 : // Ecriture d'un nouveau code de sécurité

                mRequests.addAll(mFrameManager.writeCodeV5(mNewCode));

                break;

            case 7 : // Ecriture d'un nouveau nom

                mRequests.addAll(mFrameManager.writeNameV6(mNewName));

                break;

            case 13 : // Lecture du code de sécurité

                mRequests.addAll(mFrameManager.installCodeV5());

                break;

            case 33 : // Installation

                // In mode I, the product's own Bluetooth key replaces mNewCode, so any code set
                // earlier is discarded before installEndV5 uses it.
                if (communicationData.communicationMode == CommunicationData.CommunicationMode.I)
                {
                    // Reprise de la clé bluetooth du produit

                    mNewCode = generalData.getBluetoothKey();

                    mRequests.addAll(mFrameManager.installEndV5(mNewCode));

                    mRequests.addAll(mFrameManager.setTimeV6());
                }

                mRequests.addAll(mFrameManager.writeInputsConfiguration(DataManager.getInstance().getDeviceCache(this),null));

                mRequests.addAll(mFrameManager.writeInputsThresholds(DataManager.getInstance().getDeviceCache(this),null));

                break;

            case 21 : // Test Bluetooth installation

                mRequests.addAll(mFrameManager.identificationV6());

                mRequests.addAll(mFrameManager.installCodeV5());

                break;

            case 22 : // Exit Bluetooth installation

                // The name is only resent when it has changed. mNewName must not be null here, or
                // equals throws.
                if (!mNewName.equals(generalData.getName()))
                {
                    mRequests.addAll(mFrameManager.installNameV6(mNewName));
                }

                mRequests.addAll(mFrameManager.installEndV5(mNewCode));

                mRequests.addAll(mFrameManager.setTimeV6());

                break;

            case 25 : // Test lora

                mRequests.addAll(mFrameManager.testLora());

                break;

            case 26 : // Lecture des valeurs en direct de l'entrée selectionnée

                mRequests.addAll(mFrameManager.readSensorValue(mCurrentInput));

                break;

            case 27 : // RaZ des comptages

                mRequests.addAll(mFrameManager.resetSensorData(mCurrentInput));

                break;
        }

        // If no link is open, the requests just built stay in mRequests while connect(this) is
        // started.
        if (BleManager.getInstance().isConnected())
        {
            BleManager.getInstance().execRequests(mRequests);
        }

        else
        {
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void identification()
    {
        mPhase = 2;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }

        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                new URLInformation(this,isWifiAndHttpV2()).lecture(!communicationData.isByNet());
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

    @Override
    public void identificationInstall()
    {
        mPhase = 21;

        sendCommand();
    }

    @Override
    public void exitBleInstall(String newName,int newCode)
    {
        mPhase = 22;

        mNewName = newName;
        mNewCode = newCode;

        sendCommand();
    }

    @Override
    public void readSecurityCode()
    {
        mPhase = 13;

        sendCommand();
    }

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
                manageHttpAnswer();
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

    @Override
    public void readState()
    {
        mPhase = 3;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }

        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                new URLStatus(this).lecture(!communicationData.isByNet());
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

    @Override
    public void writeConfiguration(Product pNew)
    {
        mPhase = 4;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }

        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                if (!isConfigurationDifferent(pNew) && pNew.generalData.hasBeenSent())
                {
                    manageHttpAnswer();
                }

                else
                {
                    URLConfiguration urlConfig = new URLConfiguration(this);

                    urlConfig.ecriture(!communicationData.isByNet(), pNew);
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

    @Override
    public void setupWrite(Product pNew)
    {
        mPhase = 33;

        sendCommand();
    }

    @Override
    public void writeSecurityCode(int newCode)
    {
        mPhase = 6;

        mNewCode = newCode;

        sendCommand();
    }

    @Override
    public void writeName(String newName)
    {
        mPhase = 7;

        mNewName = newName;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }

        else if (communicationData.isByNet() || communicationData.isByWebSrv())
        {
            if (mHTTPLink != null)
            {
                URLConfiguration urlConfig = new URLConfiguration(this);

                urlConfig.postName(!communicationData.isByNet(),newName);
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

    @Override
    public void association(CommandeAssociation commande)
    {
        mPhase = 19;

        mCommandeAssociationDissociation = commande;

        if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null))
        {
            mRequests.clear();

            mRequests.addAll(mFrameManager.loraPairing(mCommandeAssociationDissociation.mTblAssocieDissocie.get(0)));

            // Connexion si besoin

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

    @Override
    public void dissociation(CommandeAssociation commande)
    {
        mPhase = 20;

        mCommandeAssociationDissociation = commande;

        if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null))
        {
            mRequests.clear();

            mRequests.addAll(mFrameManager.loraUnpairing(mCommandeAssociationDissociation.mForced));

            // Connexion si besoin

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

    @Override
    public void testLora()
    {
        mPhase = 25;

        sendCommand();
    }

    @Override
    public void readSensorValue(int inputIndex)
    {
        mPhase = 26;

        mCurrentInput = inputIndex;

        if (communicationData.isByBluetooth() && (communicationData.getParentBluetoothDevice() == null))
        {
            sendCommand();
        }

        else
        {
            notifyError();
        }
    }

    @Override
    public void resetSensorData(int inputIndex)
    {
        mPhase = 27;

        mCurrentInput = inputIndex;

        if (communicationData.isByBluetooth())
        {
            sendCommand();
        }

        else
        {
            notifyError();
        }
    }
}
