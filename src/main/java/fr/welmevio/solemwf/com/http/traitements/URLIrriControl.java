package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Sends manual irrigation commands by POST only; the reply is parsed like irristate.
 */
public class URLIrriControl extends BaseGestionURL {
	/*
	 * * @param product Produit sur lequel agir
	 */
	public URLIrriControl(Product product) {
		// Always uses the V1 format.
		super(product, false);
		mbIsGET = false;
		mTAG = URLIrriControl.class.getSimpleName();
		mCodeURL = 11;
		endpoint = "irricontrol";
	}

	/*
	 * * Post d'un ordre d'irrigation manuelle simulant un appui sur les boutons
	 * 
	 * @param oIMI CommandeManuelleIrrigation a envoyer
	 * 
	 * @return Vrai si ok.
	 */
	@Override
	protected boolean post(Object oIMI) {
		JSONObject jsonPost;
		CommandeManuelleIrrigation oCommand;
		boolean bOK = false;

		try {
			oCommand = (CommandeManuelleIrrigation) oIMI;
			jsonPost = new JSONObject();

			// Only actions 0 to 4 build a body; any other value returns false. A missing or
			// wrong-typed command throws, and post returns false.
			if (oCommand.mAction == 1) {
				jsonPost.put("action", 1);
				// mDuree is in minutes and is sent as HH:MM, so 90 gives "01:30". The fixed locale
				// keeps this format independent of device settings.
				jsonPost.put(
						"time",
						String.format(Locale.FRANCE, "%02d:%02d", oCommand.mDuree / 60,
								oCommand.mDuree % 60));
				mPostRequest = jsonPost.toString();
				bOK = true;

			} else if (oCommand.mAction == 2) {
				jsonPost.put("action", 2);
				jsonPost.put(
						"time",
						String.format(Locale.FRANCE, "%02d:%02d", oCommand.mDuree / 60,
								oCommand.mDuree % 60));
				jsonPost.put("station", oCommand.mStation);
				mPostRequest = jsonPost.toString();
				bOK = true;

			} else if (oCommand.mAction == 3) {
				jsonPost.put("action", 3);
				jsonPost.put("program", oCommand.mProgramme);
				mPostRequest = jsonPost.toString();
				bOK = true;
			} else if (oCommand.mAction == 0) {
				jsonPost.put("action", 0);
				mPostRequest = jsonPost.toString();
				bOK = true;
			} else if (oCommand.mAction == 4) {
				jsonPost.put("action", 4);
				jsonPost.put("station", oCommand.mStation);
				mPostRequest = jsonPost.toString();
				bOK = true;
			}

		} catch (Exception e) {
			bOK = false;
		}

		return bOK;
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

}
