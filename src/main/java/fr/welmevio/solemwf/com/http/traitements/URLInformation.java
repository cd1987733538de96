package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.SuiviErreurs;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONObject;

/**
 * Handles the "information" endpoint; GET and POST replies go through the same parser, litReponse.
 */
public class URLInformation extends BaseGestionURL {
	/*
	 * * @param product Produit sur lequel agir
	 */
	public URLInformation(Product product, Boolean bIsHTTPV2) {
		super(product, bIsHTTPV2);

		mTAG = URLInformation.class.getSimpleName();
		mCodeURL = 2;
		endpoint = "information";
	}


	/*
	 * * Post d'informations vers le produit comportant soit un nom, soit des
	 * informations web
	 * 
	 * @param oInfo Si nom seul, type String. Sinon, GeneralData
	 * 
	 * @return Vrai si ok.
	 */
	@Override
	protected boolean post(Object oInfo) {
		// A String posts only the name, and a GeneralData posts the web settings. Any other type
		// returns false and leaves mPostRequest unchanged.
		JSONObject jsonPost;
		String sName;
		String sWebURL="";
		String sWebGID="";
		String sWebSite="";
		Integer bWebSrv;
		boolean bRet = false;

		try {
			jsonPost = new JSONObject();
			if (oInfo instanceof String) {
				sName = (String) oInfo;
				jsonPost.put("name", sName);
				mPostRequest = jsonPost.toString();
				bRet = true;
			} else if (oInfo instanceof GeneralData) {
				bWebSrv = ((GeneralData) oInfo).getWebSrv();
			    // V2 sends "web" as a boolean that is true only when getWebSrv() is 1; V1 sends
			    // the integer as it is. A null getWebSrv() fails the unboxing, and post returns
			    // false.
			    if (isHTTPV2) {
			        jsonPost.put("web", (bWebSrv == 1));
                } else {
                    jsonPost.put("web", bWebSrv);
			    }
				sWebURL = ((GeneralData) oInfo).getWebURL();
				jsonPost.put("url", sWebURL);

				// "gid" and "site" exist only in the V1 format.
				if (!isHTTPV2) {
					sWebGID = ((GeneralData) oInfo).getWebGID();
					jsonPost.put("gid", sWebGID);
					sWebSite = ((GeneralData) oInfo).getWebSite();
					jsonPost.put("site", sWebSite);
				}
				mPostRequest = jsonPost.toString();
				bRet = true;
			}
		} catch (Exception e) {
		}
		return bRet;
	}

	/*
	 * * Lecture des informations reçues Sert GET et POST
	 * 
	 * @param sReponse Chaine de reception
	 * 
	 * @return Code spécifique
	 */
	private int litReponse(String sReponse) {
		// Returns 200 on success and the numeric "error" value when the reply has one. Returns 10
		// if generalData, manufacturerData or communicationData is null, and 19 on any exception.
		// sValue is a one-slot out parameter for getJSONValue.
		String[] sValue = new String[1];
		int iRet;
		boolean bVal;
		int iVal;

		try {
			if ((mProduct.generalData != null)
					&& (mProduct.manufacturerData != null)
					&& (mProduct.communicationData != null)) {
				JSONObject rootJsonObject = new JSONObject(sReponse);

				if (!Utils.getJSONValue(rootJsonObject, "error", sValue)) {
					// Lecture du MSN
					Utils.getJSONValue(rootJsonObject, "msn", sValue);
					// Teste de coherence entre le MSN stocke et celui renvoye, seulement si le MSN stocke est non vide 
					if (sValue[0].equals(mProduct.manufacturerData.getSN()) || mProduct.manufacturerData.getSN().isEmpty()) {
							// MSN ok
							if (Utils.getJSONValue(rootJsonObject, "msn", sValue)) {
								mProduct.manufacturerData.setSN(sValue[0]);
							}
							if (!isHTTPV2) {
								if (Utils.getJSONValue(rootJsonObject, "mtype", sValue)) {// ManufacturerType
									// mtype is hex; "0A" gives type 10.
									int mType = Integer.parseInt(sValue[0], 16);
									mProduct.manufacturerData.setType(mType);
								}
								if (Utils.getJSONValue(rootJsonObject, "out", sValue)) {// Nombre de sorties
									int nbOut = Integer.parseInt(sValue[0]);
									mProduct.manufacturerData.setNbOut(nbOut);
								}
							}
							else {
								// Calcul du type produit depuis le MSN
								mProduct.manufacturerData.setType(Integer.parseInt(mProduct.manufacturerData.getSN().substring(0, 2), 16));
								// V2 reads the counts as hex pairs of the SN. SN "0A0402..." gives
								// type 10, 4 outputs and 2 inputs. An SN shorter than six
								// characters throws, and the reply returns 19.
								mProduct.manufacturerData.setNbOut(Integer.parseInt(mProduct.manufacturerData.getSN().substring(2, 4), 16));
								mProduct.manufacturerData.setNbIn(Integer.parseInt(mProduct.manufacturerData.getSN().substring(4, 6), 16));
							}
							
							if (!isHTTPV2) {
								if (Utils.getJSONValue(rootJsonObject, "macaddr", sValue)) {// Adresse MAC Wifi
									mProduct.manufacturerData.setWifiAddress(sValue[0]);
								}
								
							}
							else {
								if (Utils.getJSONValue(rootJsonObject, "bluetoothMacAddress", sValue)) {// Adresse MAC Bluetooth
									mProduct.manufacturerData.setBleAddress(sValue[0]);
								}
								if (Utils.getJSONValue(rootJsonObject, "wifiMacAddress", sValue)) {// Adresse MAC Wifi
									mProduct.manufacturerData.setWifiAddress(sValue[0]);
								}
							}
							
							if (Utils.getJSONValue(rootJsonObject, "vsoft",sValue)) {// Logiciel
								mProduct.manufacturerData.setVSoft(sValue[0]);
							}
							if (Utils.getJSONValue(rootJsonObject, "hard", sValue)) {
								mProduct.manufacturerData.setIHard(sValue[0]);
							}
							// Pas d'IDWeb pour les types 242 et 250
							if ((mProduct.manufacturerData.getType() != 242)&&(mProduct.manufacturerData.getType() != 250)) {
								// This depends on the type set earlier from this same reply, so it
								// must stay after that step.
								if (Utils.getJSONValue(rootJsonObject, "mid",sValue)) {
									mProduct.manufacturerData.setIDWeb(sValue[0]);
								}
							}

							// Valeurs stockees dans le GeneralData
							if (Utils.getJSONValue(rootJsonObject, "name",sValue)) {// Nom
								mProduct.generalData.setName(sValue[0]);
							}
							if (Utils.getJSONValue(rootJsonObject, "ssid",sValue)) {
								mProduct.generalData.setSsidInstall(sValue[0]);
							}
							if (Utils.getJSONValue(rootJsonObject, "cdate",sValue))  {// Date et heure courante
								mProduct.generalData.setDateHeureCourante(sValue[0]);
							}
							if (Utils.getJSONValue(rootJsonObject, "web",sValue)) {// Mode web, entier ou booleen
								try {
								// "web" may be an integer or a boolean. "true" in any case maps to
								// 1, and any other non-numeric text maps to 0.
								iVal = Integer.parseInt(sValue[0]);
								}
								catch (NumberFormatException nfe) {
									 bVal = Boolean.parseBoolean(sValue[0]);
									 iVal = bVal?1:0;
								}
								mProduct.generalData.setWebSrv(iVal);
							}
							if (Utils.getJSONValue(rootJsonObject, "url",sValue)) {// Adresse serveur WEb
								mProduct.generalData.setWebURL(sValue[0]);
							}
							if (!isHTTPV2) {
								if (Utils.getJSONValue(rootJsonObject, "gid", sValue)) {
									mProduct.generalData.setWebGID(sValue[0]);
								}
								if (Utils.getJSONValue(rootJsonObject, "site", sValue)) {// Site
									mProduct.generalData.setWebSite(sValue[0]);
								}
							}
							
							// Information sur le mode d'irrigation (basic ou éco)
							if (isHTTPV2) {
								// programmingType is skipped when irrigationData is null.
								if ((Utils.getJSONValue(rootJsonObject, "programmingType", sValue))&&(mProduct.irrigationData != null)) {
									mProduct.irrigationData.mProgrammationType = Integer.parseInt(sValue[0]);
								}
							}
							
							// Mode 0 : effacement du GID et du site
							if ((Utils.getJSONValue(rootJsonObject, "mode", sValue))) {
								// Mode 0 clearing must stay after the gid/site reads, or this
								// reply's values would overwrite the clearing.
								if (Integer.parseInt(sValue[0]) == 0) {
									mProduct.generalData.setWebGID("");
									mProduct.generalData.setWebSite("");
								}
							}
					}
					// A mismatching MSN skips every update above but still returns 200.
					iRet = 200;
				} else {
					iRet = Integer.parseInt(sValue[0]);
				}
			} else {
				iRet = 10;
			}

		} catch (Exception e) {
			SuiviErreurs.traiteErreurClassique(mTAG, "litReponse", e, 0);
			iRet = 19;
		}

		return iRet;
	}

	/*
	 * * Lecture des informations reçues lors d'un GET
	 * 
	 * @param sReponse Chaine de reception
	 * 
	 * @return Code spécifique
	 */
	@Override
	public int litReponseGET(String sReponse) {
		return litReponse(sReponse);
	}
	/*
	 * * Lecture des informations reçues lors d'un POST
	 * 
	 * @param sReponse Chaine de reception
	 * 
	 * @return Code spécifique
	 */
	@Override
	public int litReponsePOST(String sReponse) {
		return litReponse(sReponse);
	}
	
	// Methode GET
	@Override
	protected boolean get() {
		// A GET carries no body, so there is nothing to prepare.
		return true;
	}

}
