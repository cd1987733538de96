package fr.welmevio.solemwf.data_model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteList {

	/** La liste des sites. */
	public ArrayList<Site> mList;
	
	/** Pour la sérialisation en JSON. */
	private static final String JSON_CTES_SITES = "Sites";

	/**
	 * Constructeur.
	 */
	public SiteList() {
		mList = new ArrayList<>();
	}


	/**
	 * Ce GID est-il déjà présent.
	 * @param gid L'identifiant
	 * @return vrai si c'est le cas.
	 */
	boolean isGIDExist(String gid) {
		// Case-sensitive linear search; every site in the list must have a non-null GID, or this
		// throws.
		for (Site one : mList) {
			if (one.getGID().equals(gid)) {
				return true;
			}
		}
		return false;
	}


	//------------------------------------
	// Begin < Serialisation Methods >
	//------------------------------------

	/**
	 * Encodage JSON des objets.
	 * @param dataObject le Conteneur JSON
	 */
	void jsonEncode(JSONObject dataObject) {
		try {
			JSONArray sitesArray = new JSONArray();
			for (int i = 0; i < mList.size(); i++) {
				JSONObject one = mList.get(i).jsonEncode();
				sitesArray.put(one);
			}
			// On a JSON error the "Sites" key is silently left out of the container.
			dataObject.put(JSON_CTES_SITES, sitesArray);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Décodage JSON des objets.
	 * @param dataObject le Conteneur JSON
	 */
	void jsonDecode(JSONObject dataObject) {
		try {
			// Appends to the current list without clearing it, so decoding twice duplicates the
			// sites. A missing "Sites" key throws a RuntimeException, and an entry that is not an
			// object throws ClassCastException.
			JSONArray sitesJson = dataObject.getJSONArray(JSON_CTES_SITES);
			for (int i = 0; i < sitesJson.length(); i++) {				
				Site one = new Site();
				one.jsonDecode((JSONObject) sitesJson.get(i));
				mList.add(one);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

	}
}
