package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONObject;

/**
 * Reads and sets the irrigation state, always in the V1 format.
 */
public class URLIrriState extends BaseGestionURL {
	
	/*
	 * * @param product Produit sur lequel agir
	 */
	public URLIrriState(Product product) {
		super(product, false);
		
		mTAG = URLIrriState.class.getSimpleName();
		mCodeURL = 10;
		endpoint = "irristate";
	}
	
	/*
	 * * Post de l'état d'irrigation
	 * 
	 * @param oIMI ChangeEtatIrrigation nouvel état
	 * 
	 * @return Vrai si ok
	 */
	@Override
	protected boolean post(Object oIMI) {
		JSONObject jsonPost;
		ChangeEtatIrrigation oCEI;
		boolean bOK = true;
		
		try {
			oCEI = (ChangeEtatIrrigation)oIMI;
			jsonPost = new JSONObject();
			
			// Both states send "raindelay"; only the state value differs.
			if (oCEI.mbON) {
				jsonPost.put("state", 1);
				jsonPost.put("raindelay", oCEI.mRainDelay);
				mPostRequest = jsonPost.toString();
			}
			else {
				jsonPost.put("state", 0);
				jsonPost.put("raindelay", oCEI.mRainDelay);
				mPostRequest = jsonPost.toString();
			}
			
		} catch (Exception e) {
			bOK = false;
		}
		
		return bOK;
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
		// GET and POST replies share the same parser.
		return litReponsePOSTGETIrriState(sReponse);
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
		return litReponsePOSTGETIrriState(sReponse);
	}
	
	@Override
	protected boolean get() { return true;}
}
