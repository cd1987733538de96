package fr.welmevio.solemwf.data_model.products;

import android.os.Bundle;

import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.InstallationData;
import fr.welmevio.solemwf.data_model.models.IrrigationData;
import fr.welmevio.solemwf.data_model.models.IrrigationStatusData;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.RelayLine;
import fr.welmevio.solemwf.data_model.models.RelayScanStatusData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the data models of one device and turns each TCP answer into model updates according to
 * the request phase kept in mPhase.
 */
public class Product {

  /** Data fields */
  public LightingData lightingData;
  public IrrigationData irrigationData;
  public LightingStatusData lightingStatusData;
  public IrrigationStatusData irrigationStatusData;
  public RelayScanStatusData relayScanStatusData;
  public RelayInventory relayInventory;
  public GeneralData generalData;
  public CommunicationData communicationData;
  public ManufacturerData manufacturerData;
  public InstallationData installationData;
  public ArrayList<Output> outputs;
  /**
   * Selects how manageTcpAnswer reads the next answer; every handled phase except 22 sets it back
   * to 0 before using the answer.
   */
  protected int mPhase = 0;
  /**
   * Written into the name fields only when a phase 7 answer arrives without errors.
   */
  String mNewName;

  /**
   * The software version is updated only when present, but the pending command is sent again in
   * every case.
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
   * A stored value of -1 is treated as "no key", so an answer carrying -1 goes to notifyError just
   * like a missing key.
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
   * The answer is ignored and the same command is sent again.
   */
  private void handleLoraBusy(Bundle answer) {
    sendCommand();
  }

  /**
   * Any "erreurs" list, even an empty one, counts as a failure: notifyError runs and mPhase keeps
   * its value.
   */
  private void manageTcpAnswer(Bundle answer) {
    if (answer.getStringArrayList("erreurs") != null) {
      notifyError();
    } else {
      Bundle infos = answer.getBundle("informations");

      switch (mPhase) {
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

          // Lines are copied by index, so the answer must not carry more lines than
          // lightingData.mLines holds.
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
            // getInt gives 0 when "TMV" is missing, so 0 and 1 both keep the stored master valve
            // delay.
            int TMV = answer.getInt("TMV");
            if (TMV > 1) {
              irrigationData.mTempoMasterValve = TMV;
            }

          }

          if (infos != null) {
            // The parent serial number is kept only for radio hybrid products reached over
            // Bluetooth.
            if ((infos.getString("parentSN") != null) && (this.isRadioProduct()) && (this.isHybridProduct()) && this.communicationData.isByBluetooth()) {
              generalData.setParentSN(infos.getString("parentSN"));
            }
          }
          // The identity read above is saved before the follow-up state read starts.
          DataManager.getInstance().saveProduct(this);

          this.readState();
          break;
        case 2:
          mPhase = 0;
          if (infos != null) {
            if (infos.getString("software") != null) {
              manufacturerData.setVSoft(infos.getString("software"));
            }
            if (infos.getString("hardware") != null) {
              manufacturerData.setIHard(infos.getString("hardware"));
            }
            // This phase checks the serial number against the client id but does not store it;
            // phase 21 stores it first.
            if (infos.getString("numeroserie") != null) {
              DataManager.getInstance().checkClientIdInSN(this, infos.getString("numeroserie"));
            }
            if (infos.getString("nom") != null) {
              generalData.setName(infos.getString("nom"));
            }
            // A single "adressemac" goes to the BLE or WiFi field depending on the transport.
            // Without it, the two transport-specific keys are read separately.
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
            // Read after "ssid", so "wifiSSID" wins when both are present.
            if (infos.getString("wifiSSID") != null) {
              generalData.setSsidInstall(infos.getString("wifiSSID"));
            }
            if (infos.getString("webSrv") != null) {
              // "webSrv" must be a decimal integer string, otherwise parseInt throws. Only the
              // value 1 sets a web site and the GID ending in 1; any other value clears the site.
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
                String nameA = ((Bundle) ts).getString("ssid");
                String nameB = ((Bundle) t).getString("ssid");
                if (nameA != null) {
                  return nameA.compareToIgnoreCase(nameB);
                } else {
                  return 1;
                }
              }
            });
            // The list is replaced before parsing. If a later parseInt throws, the empty list
            // stays in place and the previous scan is gone.
            installationData.listeHotSpots = new ArrayList<Hotspot>();
            ArrayList<Hotspot> hotspots = new ArrayList<>();
            for (Bundle hotspot : HotSpots) {
              Hotspot hs = new Hotspot();
              hs.mSSID = hotspot.getString("ssid");
              hs.mAdresseMAC = hotspot.getString("adressemac");
              // "canal" and "rssi" must be decimal integer strings.
              hs.mCanal = Integer.parseInt(hotspot.getString("canal"));
              hs.mRSSI = Integer.parseInt(hotspot.getString("rssi"));
              hs.mSecurite = hotspot.getString("securite");

              hotspots.add(hs);
            }
            // Assigned only after every entry has parsed, so a partly built list is never exposed.
            installationData.listeHotSpots = hotspots;
          } else {
            // A missing or empty hotspot list still leaves an empty list, never null.
            installationData.listeHotSpots = new ArrayList<Hotspot>();
          }
          EventBus.getDefault().post(new ProductEvent(this, 3));
          break;
        case 4:
          mPhase = 0;
          // After a successful write, the device cache is copied back into this product.
          if (this.isLightingProduct()) {
            DataManager.getInstance().getDeviceCache(this).lightingData.copyFieldsTo(lightingData);
            DataManager.getInstance().getDeviceCache(this).lightingStatusData
                .copyFieldsTo(lightingStatusData);
            manageStatusAnswer(answer);
          } else if (this.isWateringProduct()) {
            DataManager.getInstance().getDeviceCache(this).irrigationData
                .copyFieldsTo(irrigationData);
            irrigationStatusData.resetEnCoursSansAlarme();
            // Program ids are copied by index, so the cache must hold at least as many programs as
            // irrigationData.
            for (int i = 0; i < irrigationData.mPrograms.length; i++) {
              irrigationData.mPrograms[i].setId(DataManager.getInstance().getDeviceCache(this).irrigationData.mPrograms[i].getId());
            }
          }

          if (outputs != null) {
            // Outputs are copied by index, so the cache output list must be at least as long as
            // outputs.
            for (int i = 0; i < outputs.size(); i++) {
              DataManager.getInstance().getDeviceCache(this).outputs.get(i)
                  .copyFieldsTo(outputs.get(i));
            }
          }

          // Saving and dropping the current product happen before event 6 is posted, so listeners
          // see the final state.
          DataManager.getInstance().saveProduct(this);
          SoundPlayer.getInstance().playSound(true);
          DataManager.getInstance().dropCurrent(this);
          EventBus.getDefault().post(new ProductEvent(this, 6));
          break;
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
        case 7:
          mPhase = 0;
          generalData.setName(mNewName);
          DataManager.getInstance().getDeviceCache(this).generalData.setName(mNewName);
          DataManager.getInstance().saveProduct(this);
          // For types 1 and 9 the rename finishes the sequence. Other types go on to write the
          // whole cached configuration.
          if ((manufacturerData.getType() != 1) && (manufacturerData.getType() != 9)) {
            writeConfiguration(DataManager.getInstance().getDeviceCache(this));
          } else {
            DataManager.getInstance().dropCurrent(this);
            EventBus.getDefault().post(new ProductEvent(this, 6));
          }
          break;
        case 15:
          mPhase = 0;
          ArrayList<Bundle> devices = answer.getParcelableArrayList("devices");
          if (devices != null) {
            // The inventory is cleared only when a device list came back; a missing list keeps the
            // old inventory.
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
                    // The first two serial characters are read as hex, for example "1A" gives 26.
                    // Any exception here, including a serial shorter than two characters, leaves
                    // product null, and the entry is skipped.
                    int prodType = Integer.parseInt(sn.substring(0, 2), 16);
                    product =
                        DataManager.getInstance().createProductWithManufacturerType(prodType);
                    product.manufacturerData.setSN(sn);
                  } catch (Exception e) {
                    // nothing to do
                  }
                }
                if (product != null) {
                  // Existing products are updated in place with the relay's name, last dialog time
                  // and battery voltage.
                  product.generalData.setName(nom);
                  product.communicationData.setLastRadioCommunication(dialogTime);
                  product.generalData.setBatteryVoltage(batteryLevelToBatteryVoltage(battery,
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
          String acquit = answer.getString("acquit");
          // Detection is marked as running only when the acquit is "detection". Event 9 is posted
          // in every case.
          if (acquit != null && acquit.equals("detection")) {
            relayScanStatusData.setCategorieDetectee(1);
            relayScanStatusData.setDetectionEnCours(true);
          }
          EventBus.getDefault().post(new ProductEvent(this, 9));
          break;

        case 17:
          mPhase = 0;
          String acquitFin = answer.getString("acquit");
          // Detection is marked as stopped only when the acquit is "annuldetection". Event 10 is
          // posted in every case.
          if (acquitFin != null && acquitFin.equals("annuldetection")) {
            relayScanStatusData.setCategorieDetectee(1);
            relayScanStatusData.setDetectionEnCours(false);
          }
          EventBus.getDefault().post(new ProductEvent(this, 10));
          break;

        case 18:
          mPhase = 0;
          ArrayList<Bundle> produits = answer.getParcelableArrayList("produits");
          if (produits != null) {
            // Only the first detected product is recorded. Event 10 signals a detection and event
            // 9 an empty or missing list.
            if (produits.size() > 0) {
              SoundPlayer.getInstance().playSound(true);
              Bundle prod = produits.get(0);
              // The "selected" flag is cleared on that entry before it is read.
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

        case 19:
          mPhase = 0;
          ArrayList<Bundle> assocs = answer.getParcelableArrayList("associes");
          if (assocs != null) {
            for (int i = 0; i < assocs.size(); i++) {
              Bundle assoc = assocs.get(i);
              String sn = assoc.getString("numeroserie");
              // Serial numbers that are not in the device list are skipped and not added to the
              // inventory.
              Product prod = DataManager.getInstance().getDevice(sn);
              if (prod != null) {
                prod.generalData.setName(relayScanStatusData.getDetectedNom());
                relayInventory.add(prod);
              }
              relayScanStatusData.doReset();
            }
            // The sound plays whenever an "associes" list is present, even an empty one.
            SoundPlayer.getInstance().playSound(true);
          }
          EventBus.getDefault().post(new ProductEvent(this, 4));
          break;

        case 22:
          // mPhase is not cleared here, so a later answer is read as phase 22 again.
          SoundPlayer.getInstance().playSound(true);
          EventBus.getDefault().post(new ProductEvent(this, 4));
          break;

        case 20:
          mPhase = 0;
          ArrayList<Bundle> dissocs = answer.getParcelableArrayList("dissocies");
          if (dissocs != null) {
            for (int i = 0; i < dissocs.size(); i++) {
              Bundle dissoc = dissocs.get(i);
              String sn = dissoc.getString("numeroserie");
              Product prod = DataManager.getInstance().getDevice(sn);
              // The inventory is handed whatever getDevice returns, including a device that is not
              // in the device list.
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

}
