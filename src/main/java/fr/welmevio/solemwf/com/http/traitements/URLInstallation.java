package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Hotspot;
import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.data_model.models.SuiviErreurs;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the Wi-Fi setup in AP or client mode. A GET reads device identity and the scanned
 * hotspots.
 */
public class URLInstallation extends BaseGestionURL {

	/*
	 * * @param product Produit sur lequel agir
	 */
	public URLInstallation(Product product, Boolean bIsHTTPV2) {
		super(product, bIsHTTPV2);

		mTAG = URLInstallation.class.getSimpleName();
		mCodeURL = 3;
		endpoint = "installation";
	}

	/*
	 * * Lecture des informations d'installation
	 * 
	 * @return Vrai si demande GET effectuee
	 */

	public boolean litWFEnInstallation() {
		// With get() as defined here, this always starts a request and returns true.
		boolean bRetour;

		bRetour = true;
		mbIsGET = true;
		if (get()) {
			demandeDemarrage();
		} else {
			bRetour = false;
		}
		return bRetour;
	}
	/*
	 * * Demande d'installation du WiFi en mode AP Post et lancement de la GET
	 * 
	 * @param oWFInst Objet InstalleWFEnAP decrivant l'installation
	 * 
	 * @return Vrai si demande initialisee
	 */
	public boolean installeEnAP(InstalleWFEnAP oWFInst) {
		boolean bRetour;

		bRetour = false;

		// The request is started only when post built a body.
		mbIsGET = false;
		if (post(oWFInst)) {
			demandeDemarrage();
			bRetour = true;
		}
		return bRetour;
	}

	/*
	 * * Demande d'installation du WiFi en mode CLient Post et lancement de la
	 * GET
	 * 
	 * @param oWFInst Objet InstalleWFEnClient decrivant l'installation
	 * 
	 * @return Vrai si demande initialisee
	 */
	public boolean installeEnClient(InstalleWFEnClient oWFInst) {
		boolean bRetour;

		bRetour = false;

		mbIsGET = false;
		if (post(oWFInst)) {
			demandeDemarrage();
			bRetour = true;
		}
		return bRetour;
	}

	/*
	 * * Post d'installation en mode Client ou AP
	 * 
	 * @param oInstalle InstalleWFEnAP ou InstalleWFEnClient
	 * 
	 * @return Vrai si ok.
	 */
	@Override
	protected boolean post(Object oInstalle) {
		JSONObject jsonPost;
		InstalleWFEnAP oAP;
		InstalleWFEnClient oClient;
		boolean bOK = true;
		try {
			// Matching uses the exact class, so a subclass of either type builds no body. A null
			// argument throws, and post returns false.
			if (oInstalle.getClass().equals(InstalleWFEnAP.class)) {
				oAP = (InstalleWFEnAP) oInstalle;
				jsonPost = new JSONObject();
				// AP mode is 0 and sends channel and security; client mode is 2 and sends neither.
				jsonPost.put("mode", 0);
				jsonPost.put("name", oAP.mNom);
				jsonPost.put("ssid", oAP.mSSID);
				jsonPost.put("canal", oAP.mCanal);
				jsonPost.put("security", oAP.mSecurite);
				jsonPost.put("pwd", oAP.mPWD);
				mPostRequest = jsonPost.toString();
			} else if (oInstalle.getClass().equals(InstalleWFEnClient.class)) {
				oClient = (InstalleWFEnClient) oInstalle;
				jsonPost = new JSONObject();
				jsonPost.put("mode", 2);
				jsonPost.put("name", oClient.mName);
				jsonPost.put("ssid", oClient.mSSIDName);
				jsonPost.put("pwd", oClient.mPWD);
				mPostRequest = jsonPost.toString();
			}
		} catch (Exception e) {
			bOK = false;
		}

		return bOK;
	}

	/*
	 * * Transfert des donnes d'un json Hotspot dans la section HT vers un
	 * objet Hotspot. Le nom de l'objet est défini ailleurs
	 */
	private boolean litHotSpot(JSONObject json, Hotspot hotSp) {
		// "ht" holds five comma-separated fields: SSID, MAC, RSSI, channel and security flags.
		// Returns false when "ht" is absent, when the SSID is empty, or when a number fails to
		// parse.
		String[] sValue = new String[1];
		String[] sVals;
		boolean bRet = false;
		boolean bHT;
		int iVal;

		try {
			bHT = Utils.getJSONValue(json, "ht", sValue);
			if (bHT) {
				sVals = sValue[0].split(",");
				if (sVals.length == 5) {
					hotSp.mSSID = sVals[0];
					hotSp.mAdresseMAC = sVals[1];
					hotSp.mRSSI = Integer.parseInt(sVals[2]);
					hotSp.mCanal = Integer.parseInt(sVals[3]);
					// Only the low byte counts, and the first matching bit in this order wins. For
					// example 0x50 (0x40|0x10) gives "WPA", not "WPA2". The label is appended to
					// whatever mSecurite already holds.
					iVal = (Integer.parseInt(sVals[4]) & 0x000000ff);
					if ((iVal & 0x0080) == 0x0080) {
						hotSp.mSecurite = hotSp.mSecurite + "WEP";
					} else if ((iVal & 0x0040) == 0x0040) {
						hotSp.mSecurite = hotSp.mSecurite + "WPA";
					} else if ((iVal & 0x0010) == 0x0010) {
						hotSp.mSecurite = hotSp.mSecurite + "WPA2";
					} else if ((iVal & 0x0020) == 0x0020) {
						hotSp.mSecurite = hotSp.mSecurite + "TKIP";
					} else if ((iVal & 0x0008) == 0x0008) {
						hotSp.mSecurite = hotSp.mSecurite + "CCMP";
					} else if ((iVal & 0x0004) == 0x0004) {
						hotSp.mSecurite = hotSp.mSecurite + "NONE";
					} else if ((iVal & 0x0002) == 0x0002) {
						hotSp.mSecurite = hotSp.mSecurite + "ALL";
					}
					// Un SSID vide invalide le hotspot
					if ((hotSp.mSSID == null) || hotSp.mSSID.isEmpty()) {
						// hotSp is already filled at this point, but returning false makes the
						// caller drop it.
						return bRet;
					}
					bRet = true;
				}
			}

		} catch (Exception e) {
		}
		return bRet;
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
		// Needs installationData, otherwise returns 10. Hotspots are appended to listeHotSpots,
		// and nothing here clears that list first.
		String[] sValue = new String[1];
		int iRet;
		JSONArray jsonTbl;
		JSONObject jsonChild;
		Hotspot nHotSp;

		if (mProduct.installationData != null) {
			try {
				JSONObject rootJsonObject = new JSONObject(sReponse);

				if (!Utils.getJSONValue(rootJsonObject, "error", sValue)) {

					if (Utils.getJSONValue(rootJsonObject, "mtype", sValue)) {
						// Hex type, as in the information reply.
						mProduct.manufacturerData.setType(Integer.parseInt(
								sValue[0], 16));
					}
					if (Utils.getJSONValue(rootJsonObject, "msn", sValue)) {
						mProduct.manufacturerData.setSN(sValue[0]);
					}
					if (Utils.getJSONValue(rootJsonObject, "macaddr", sValue)) {// Adresse
																				// MAC
																				// Wifi
						mProduct.manufacturerData.setWifiAddress(sValue[0]);
					}

					if (Utils.getJSONValue(rootJsonObject, "name", sValue)) {
						mProduct.generalData.setName(sValue[0]);
					}
					if (Utils.getJSONValue(rootJsonObject, "mid", sValue)) {
						mProduct.manufacturerData.setIDWeb(sValue[0]);
					}
					if (Utils.getJSONValue(rootJsonObject, "hard", sValue)) {
						mProduct.manufacturerData.setIHard(sValue[0]);
					}
					if (Utils.getJSONValue(rootJsonObject, "vsoft", sValue)) {
						mProduct.manufacturerData.setVSoft(sValue[0]);
					}
					if (Utils.getJSONValue(rootJsonObject, "ssid", sValue)) {
						mProduct.generalData.setSsidInstall(sValue[0]);
					}
					if (Utils.getJSONValue(rootJsonObject, "web", sValue)) {
						// Here "web" must be numeric; a boolean value makes the whole reply return
						// 19.
						mProduct.generalData.setWebSrv(Integer
								.parseInt(sValue[0]));
					}
					if (Utils.getJSONValue(rootJsonObject, "url", sValue)) {
						mProduct.generalData.setWebURL(sValue[0]);
					}
					
					if (!isHTTPV2) {
						if (Utils.getJSONValue(rootJsonObject, "gid", sValue)) {
							mProduct.generalData.setWebGID(sValue[0]);
						}
						if (Utils.getJSONValue(rootJsonObject, "site", sValue)) {
							mProduct.generalData.setWebSite(sValue[0]);
						}
					}

					// Mode 0 : effacement du GID et du site
					if ((Utils.getJSONValue(rootJsonObject, "mode", sValue))) {
						// Must stay after the gid/site reads so that mode 0 wins.
						if (Integer.parseInt(sValue[0]) == 0) {
							mProduct.generalData.setWebGID("");
							mProduct.generalData.setWebSite("");
						}
					}

					// A reply without "hotspots" makes getJSONArray throw. It then returns 19 even
					// though the fields above were already stored.
					jsonTbl = rootJsonObject.getJSONArray("hotspots");
					if (jsonTbl != null) {
						for (int i = 0; i < jsonTbl.length(); ++i) {
							// A non-object entry fails the cast, and the reply returns 19.
							jsonChild = (JSONObject) jsonTbl.get(i);
							nHotSp = new Hotspot();
							if (litHotSpot(jsonChild, nHotSp)) {
								mProduct.installationData.listeHotSpots
										.add(nHotSp);
							}
						}
					}		
					// This is set on every successful GET, whatever the reply holds.
					mProduct.communicationData.setIPAddress("192.168.240.1");
					iRet = 200;
				} else {
					iRet = Integer.parseInt(sValue[0]);
				}
			} catch (Exception e) {
				iRet = 19;
			}
		} else {
			iRet = 10;
		}
		return iRet;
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
		// Only "error" is checked: its value is returned if present, otherwise 200. Unparsable
		// JSON returns 19.
		String[] sValue = new String[1];
		int iRet;

		try {
			JSONObject rootJsonObject = new JSONObject(sReponse);
			
			iRet = 200;
			if (Utils.getJSONValue(rootJsonObject, "error", sValue)) {
				iRet = Integer.parseInt(sValue[0]);
			}
		} catch (Exception e) {
			SuiviErreurs.traiteErreurClassique(mTAG, "litReponsePOST", e, 0);
			iRet = 19;
		}
		return iRet;
	}

	@Override
	protected boolean get() {
		return true;
	}
}
