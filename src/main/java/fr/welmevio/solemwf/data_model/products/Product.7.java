package fr.welmevio.solemwf.data_model.products;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.AgriculturalModuleGroup;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.models.InputOutputSettings;
import fr.welmevio.solemwf.data_model.models.InputsData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;

import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class Product {

	//region relations
	public GeneralData generalData ;
	public CommunicationData communicationData ;
	/**
	 * May stay null. The relay overview checks it before reading alerts.
	 */
	public InputsData inputsData = null ;
	public ManufacturerData manufacturerData ;

	public RelayInventory relayInventory ;
	// endregion

	public enum LoraStatus {
		never, good, average, bad ;

		// region status image
		public Drawable getImage() {
			Drawable returnImage = null ;

			switch (this) { 

			case never:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_none) ;
				break ;
			case good:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_good) ;
				break ;
			case average:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_average) ;
				break ;
			case bad:
				returnImage =  ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_bad) ;
				break ;
			default:
				break ;
			}

			return returnImage ;
		}
		// endregion
	}

	// region Dynamic data
	public double currentFlowRate ;
	// region Consumption and savings
	public double dailyWaterConsumption ;
	// endregion
	// endregion

	public boolean isUsedByAgriculturalModuleGroup() {
		// Membership is tested with contains, so it follows Product's equals. Every group is
		// checked on each call.
		for(AgriculturalModuleGroup agModuleGroup : DataManager.getInstance().getAgriculturalModuleGroupsList() ) {
			if( agModuleGroup.getProducts().contains( this ) )
				return true ;
		}
		return false ;
	}

	// region connexion  indicator
	public LoraStatus getLoraStatus() {
		int parentProductType = WFBLUtils.getTypeFromSerialNumber( generalData.getParentSN() ) ;
		long delayTriggerOffAlert = communicationData.getDialogTimeIntervalInMin();

		// A LoRa child with no recorded radio communication skips every branch and ends up as
		// never. The interval is then never looked at.
		if (isLoRaChild()) {
			if (WFBLUtils.getDateMillis(communicationData.getLastRadioCommunication()) > 0) {
				if( isCellular( parentProductType ) ) {
					// A cellular parent allows up to 1440 minutes, which is one day, before the
					// child is rated bad. Other parents use the 5 and 10 minute bands below.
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
			// LoRaWAN products are rated only on the dialog interval, before the
			// last-communication check. So they get good or bad even if no radio communication was
			// ever recorded, and they never get average or never.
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
		// Reached when the last radio communication date is zero or earlier.
		return  LoraStatus.never ;
	}
	//endregion

	// region get photo
	public Drawable getPhoto ( boolean isSmall ) {
		Drawable returnImage = null ;

		// The agricultural station flag wins over the manufacturer type, so a station always shows
		// the weather station picture.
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

			// Unlisted types return null, so callers must handle a missing picture.
			default:
				break ;
		}
		return  returnImage ;
	}
	// endregion

	// region # inputs sensors types are correct
	public ArrayList<Input.SensorType> getSupportedSensorTypes(){
		ArrayList<Input.SensorType> sensorTypeList = new ArrayList<>();
		// Sensor types are added in the order they should be offered. The list is never null and
		// is empty for types not listed below.
		if(manufacturerData.getType() == 116 || manufacturerData.getType() == 124 || manufacturerData.getType() == 28){//Lr moving sensor
			sensorTypeList.add( Input.SensorType.flowmeter ) ;
			sensorTypeList.add( Input.SensorType.rainSensor ) ;
			sensorTypeList.add( Input.SensorType.moistureSensor1 ) ;
			// The thermometer is offered only when the product has exactly four inputs.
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
		JSONObject result = new JSONObject() ;

		Product device ;

		// A product that is not a relay gets an empty JSON object, not null.
		if (isRelayProduct()) {
			int connectedModules = 0 ;
			int numberOfModules = 0 ;
			int lowBatteryModules = 0 ;
			int numberOfAlerts = 0 ;
			int leakAlertModules = 0 ;
			double currentDailyConsumption = 0.0 ;
			double immediateConsumption = 0.0 ;

			// Serial numbers that DataManager does not know are skipped. They add nothing, not
			// even to numberOfModules.
			for(String serialNumber : relayInventory.associatedDevices ) {
				device = DataManager.getInstance().getDevice(serialNumber);
				if( device != null ) {
					if( device.isLoRaChild() ){
						numberOfModules++ ;
						// Average counts as connected. Only LoRa children are counted as modules,
						// but every known device adds to flow, battery, alert and consumption
						// totals.
						if( device.getLoraStatus() == LoraStatus.good || device.getLoraStatus() == LoraStatus.average){
							connectedModules++ ;
						}
					}
					// Only battery devices that have communicated at least once are counted, so a
					// module that has never reported does not show as low battery. The test here
					// is != 0, while getLoraStatus uses > 0.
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
						// Both loops are capped by the array length and by the device's declared
						// input and output counts. Slots beyond getNbIn or getNbOut are ignored
						// even when the arrays are longer.
						for (int i = 0; i < device.inputsData.mInputs.length; i++) {
							if(i>= device.manufacturerData.getNbIn())
								break ;
							Input input = device.inputsData.mInputs[i];
							// Reset for each input so that a flag set on an earlier input is not
							// counted again.
							isNotOnAlertFired = false ;
							if (input.hasAlerts()) {
								for (int j = 0; j < input.getInputsOutputsSettings().length; j++) {
									if(j>= device.manufacturerData.getNbOut() )
										break ;

									InputOutputSettings outputSettings = input.getInputOutputsSettings(j);
									// Each output adds one for a low threshold on alert and one
									// for a high threshold on alert. One output can therefore add
									// 2, and numberOfAlerts counts thresholds rather than modules.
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
							// This is counted once per input, not per device. A device with two
							// inputs that each have an output with highThresholdOffAlert adds 2 to
							// leakAlertModules.
							if(isNotOnAlertFired){
								leakAlertModules++ ;
							}
						}
					}
					currentDailyConsumption += device.dailyWaterConsumption ;
				}
			}

			// connectedModules is a text such as "3 / 5", while the other values are numbers. A
			// NaN or infinite consumption makes put throw. The exception is swallowed, so that key
			// and any later ones are missing from the result.
			try {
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

		// Unknown types give an empty string. The grouping differs from getPhoto: for example 29
		// and 53 share a picture but map to different names, and 254 has a picture but no name
		// here.
		return "" ;
	}
}
