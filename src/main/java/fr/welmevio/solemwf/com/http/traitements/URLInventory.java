package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.com.http.Utils;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.RelayInventory;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the relay's inventory of radio products and posts association or dissociation requests.
 */
public class URLInventory extends BaseGestionURL {
	/* 
	 * Liste des WFxPx a associer ou dissocier  
	 */
	private CommandeAssociation mToTrt;

	/*
	 * * @param product Produit sur lequel agir
	 */
	public URLInventory(Product product, Boolean bIsHTTPV2) {
		super(product, bIsHTTPV2);

		// post replaces this, and litReponsePOST reads whichever command was posted last.
		mToTrt = new CommandeAssociation();
		mTAG = URLInventory.class.getSimpleName();
		mCodeURL = 30;
		endpoint = "inventory";
	}
	
	/*
	 * * Post d'association ou de dissociation
	 * 
	 * @param oTblAss CommandeAssociation a envoyer
	 * 
	 * @return Vrai si ok.
	 */
	@Override
	protected boolean post(Object oTblAss) {
		JSONObject jsonPost;
		JSONArray jsonTbl;
		boolean bRet;
		
		bRet = true;
		
		try {
			mToTrt = ((CommandeAssociation)oTblAss);
			jsonPost = new JSONObject();
			jsonTbl = new JSONArray();
			// Association sends only the first MSN, and dissociation sends them all. An empty list
			// on association throws, so post returns false.
			if (mToTrt.mbAssociation)
			{
				jsonPost.put("association", 1);
				jsonTbl.put(mToTrt.mTblAssocieDissocie.get(0));
				jsonPost.put("tblmsn", jsonTbl);
			}
			else {
				jsonPost.put("association", 0);
	    		for(String sMSN : mToTrt.mTblAssocieDissocie) {
	    			jsonTbl.put(sMSN);
	    		}
	    		jsonPost.put("tblmsn", jsonTbl);
			}
			mPostRequest = jsonPost.toString();
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}
	
	/*
	 * * Transfert des donnes d'un json wfxpx dans la section data vers un objet Product.
	 * Le nom de l'objet est défini ailleurs
 	 */
	private boolean litUnWFxIP(JSONObject json, Product prdRelais) {
		// Finds the device by "msn", or creates it from the type in the MSN's first two hex
		// characters. It then adds the device to the relay inventory and the device list. A failed
		// creation skips the entry but still returns true.
		RelayInventory refInv;
		String	sMSN;
		boolean bRet = true;
		Product prdTrt;
		String		[]sValue = new String[1];
		int mType;

		refInv = prdRelais.relayInventory;
		try {
			// MSN
	    	Utils.getJSONValue(json, "msn", sValue);
	    	sMSN = sValue[0];

	    	prdTrt= DataManager.getInstance().getDevice(sMSN);
	    	// Cree un produit s'il n'existe pas
	    	if (prdTrt == null) {
				try {
					// An MSN starting "0A" gives type 10.
					mType = Integer.parseInt(sMSN.substring(0, 2),16);
					prdTrt = DataManager.getInstance().createProductWithManufacturerType(mType);
		    		prdTrt.manufacturerData.setSN(sMSN);
				}
				catch (Exception e) {
				}
	    	}
	    	if (prdTrt != null) {
		    	// Nom
		    	if (Utils.getJSONValue(json, "name", sValue)) {
		    		prdTrt.generalData.setName(sValue[0]);
		    	}
		    	// Time stamp
		    	if (Utils.getJSONValue(json, "dialogTimeStamp", sValue)) {
		    		prdTrt.communicationData.setLastRadioCommunication(sValue[0]);
		    	}
		    	// Battery
		    	if (Utils.getJSONValue(json, "battery", sValue)) {
					// A non-integer battery value throws before the adds below, so the product
					// stays out of both lists. Name and timestamp are already set by then.
					prdTrt.generalData.setBatteryVoltage(Integer.parseInt(sValue[0]));
		    	}
		    	// Rajout dans la liste du relai
				refInv.add(prdTrt);
				
				// Rajout dans la liste des produits
				DataManager.getInstance().addProductToDevicesList(prdTrt);
	    	}

		} catch (Exception e) {
    		bRet = false;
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
		String []sValue = new String[1];
		// Starts at 19 so that any exception returns it.
		int iRet = 19;
		JSONArray jsonTbl;
		JSONObject jsonChild;
		boolean bRet =true;
		
		try {
			JSONObject rootJsonObject = new JSONObject(sReponse);
    		if (!Utils.getJSONValue(rootJsonObject, "error", sValue)) {
    			if (mProduct.relayInventory != null) {
    				// The inventory is reset before parsing. A missing array leaves it empty, and
    				// the reply returns 19.
    				mProduct.relayInventory.doReset();
    				// WFxPx
    				if (!isHTTPV2) {
    	    			// V1 lists entries under "wfxpx", V2 under "radioProducts".
    	    			jsonTbl = rootJsonObject.getJSONArray("wfxpx");
    	    			if (jsonTbl != null) {
    	    				// The first entry that fails stops the loop, yet the result is still
    	    				// 200.
    	    				for (int i = 0 ; (i < jsonTbl.length()) && bRet ; ++i) {
    	    					 jsonChild = (JSONObject) jsonTbl.get(i);
    	 						 bRet &= litUnWFxIP(jsonChild,mProduct);
    	 					 }
    	    			}
    				}
    				else {
    					// HTTP V2
    	    			jsonTbl = rootJsonObject.getJSONArray("radioProducts");
    	    			if (jsonTbl != null) {
    	    				for (int i = 0 ; (i < jsonTbl.length()) && bRet ; ++i) {
    	    					 jsonChild = (JSONObject) jsonTbl.get(i);
    	 						 bRet &= litUnWFxIP(jsonChild,mProduct);
    	 					 }
    	    			}
     				}
    			} 
    			iRet = 200;
    		}
    		else {
    			iRet = Integer.parseInt(sValue[0]);
    		}
   		 } catch (Exception e) {
		}
		return iRet;
	}

	/*
	 * * Lecture des informations reçues lors d'un POST
	 *     Pour HTTPV1, la reponse contient un tableau wfxpx
	 *     d'objets comportant un msn
	 *       
	 * @param sReponse Chaine de reception
	 * 
	 * @return Code spécifique
	 */
	@Override
	public int litReponsePOST(String sReponse) {
		// V2 POST replies have the GET format.
		if (isHTTPV2) return litReponseGET(sReponse);
		
		String	 sValue[] = new String[1];
		int iRet;
		JSONObject rootJsonObject, jsonChild;
		JSONArray jsonTbl;
		boolean bTrouve;
		
		try {
			rootJsonObject = new JSONObject(sReponse);
			
			if (!Utils.getJSONValue(rootJsonObject, "error", sValue)) {
	    		iRet = 200;
	    		// Renvoie une liste avec une entree quand on associe
	    		if (!mToTrt.mbAssociation) {
	    			// For dissociation, every returned msn must be one that was requested. Matches
	    			// are removed from the inventory; a stray msn gives 13 and stops the loop.
	    			jsonTbl = rootJsonObject.getJSONArray("wfxpx");
	    			if (jsonTbl != null) {
		    			for (int i =0; i < jsonTbl.length() && (iRet == 200); ++i) {
		    				 bTrouve = false;
		    				 jsonChild = (JSONObject) jsonTbl.get(i);
		    				 for (String sMSN : mToTrt.mTblAssocieDissocie) {
		    					 if (Utils.getJSONValue(jsonChild, "msn", sValue) && sValue[0].equals(sMSN)) {
		    						if (mProduct.relayInventory != null) {
		    							Product prdTrt = DataManager.getInstance().getDevice(sMSN);
		    							if (prdTrt != null)mProduct.relayInventory.remove(prdTrt);
		    						}
		    						// On a trouve, on sort de la boucle
		    						bTrouve = true;
		    						break;
		    					 }
		    				 }
		    				 // MSN renvoye absent de la liste demandee
		    				 if (!bTrouve) {
		    					 iRet = 13;
		    				 }
		    			 }
		    		}
				}
				else {
					if (Utils.getJSONValue(rootJsonObject, "msn", sValue)) {
						// Association is confirmed only when the returned msn equals the requested
						// one. The product detected by the scan then gets the detected name and
						// joins the inventory. A reply without "msn" returns 200 and changes
						// nothing.
						if (sValue[0].equals(mToTrt.mTblAssocieDissocie.get(0))) {
							if ((mProduct.relayInventory != null)&&(mProduct.relayScanStatusData != null)) {
								Product prdTrt = DataManager.getInstance().getDevice(mProduct.relayScanStatusData.getDetectedMSN());
								if (prdTrt != null) {
									prdTrt.generalData.setName(mProduct.relayScanStatusData.getDetectedNom());
			    					mProduct.relayInventory.add(prdTrt);
								}
							}							
						}
						else {
							iRet = 13;
						}
					}	
				}
    		}
    		else {
    			iRet = Integer.parseInt(sValue[0]);
    		}
   		 } catch (Exception e) {
   			iRet = 19;
		}
		return iRet;
	}
	
	@Override
	protected boolean get() { return true;}
}
