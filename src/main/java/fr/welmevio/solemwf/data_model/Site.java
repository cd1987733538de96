package fr.welmevio.solemwf.data_model;

import org.json.JSONException;
import org.json.JSONObject;

public class Site {
	
	private String	mName;
	private String	mGID;

	/** Pour la sérialisation en JSON. */
	private static final String JSON_CTES_SITE = "Site";
	/**
	 * Key names in the stored JSON; renaming either makes previously saved sites fail to decode.
	 */
	private static final String JSON_CTES_GID = "Gid";

	/**
	 * Constructeur vide.
	 */
	Site () {
	}

	/**
	 * Constructeur.
	 * @param	name Le nom
	 * @param	GID L'identifiant
	 */
	Site(String name, String GID) {
		mName = name;
		mGID = GID;
	}

	/**
	 * Le nom.
	 * @return	le nom.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Modifie le nom.
	 * @param name Le nouveau nom.
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * L'identifiant.
	 * @return	le GID.
	 */
	public String getGID() {
		return mGID;
	}


	//------------------------------------
	// Begin < Serialisation Methods >
	//------------------------------------

	/**
	 * Encodage JSON de l'objet.
	 * @return l'objet JSON
	 */
	JSONObject jsonEncode() {
		JSONObject siteJson = new JSONObject();
		try {
			siteJson.put(JSON_CTES_SITE, mName);
			siteJson.put(JSON_CTES_GID, mGID);
		} catch (JSONException e) {
			// JSON errors are rethrown unchecked instead of being returned to the caller.
			throw new RuntimeException(e);
		}
		return siteJson;
	}

	/**
	 * Décodage JSON de l'objet.
	 * @param siteJson L'objet JSON
	 */
	void jsonDecode(JSONObject siteJson) {
		try {
			// Both keys are required. If the GID key is missing, the name has already been
			// overwritten before the RuntimeException is thrown.
			this.mName = siteJson.getString(JSON_CTES_SITE);
			this.mGID = siteJson.getString(JSON_CTES_GID);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	//----------------------------------
	// End < Serialisation Methods >
	//----------------------------------


}
