/*
 * Drives an exchange with a WF through the base class XML_BaseMaitreActions. Identifie stores the
 * caller's handler, sets sub-action code 2, resets the treatment list to the single entry 1 and
 * starts the action with the given hash.
 */
package fr.welmevio.solemwf.com.tcp;

import android.content.Context;
import android.os.Handler;

import fr.welmevio.solemwf.com.tcp.bases.XML_BaseMaitreActions;
import fr.welmevio.solemwf.data_model.models.SuiviErreurs;

/**
 * XML_MaitreActionWelmevioWF gère la communication vers un WF
 *
 */
public class XML_MaitreActionWelmevioWF extends XML_BaseMaitreActions {
	private String TAG = XML_MaitreActionWelmevioWF.class.getSimpleName();

	/**
	 * Constructeurs
	 */
	public XML_MaitreActionWelmevioWF(Context pContext) {
		super ( pContext );
	}

	/**
	 * Identifie demarre le séquencement de l'identification
	 */
	public boolean Identifie(Handler pUsrHandler, String pHash ) {
		// Stays false if any step throws; the exception is reported through SuiviErreurs and not
		// rethrown.
		boolean bIdentifie = false;
		try {
			mUsrHandler = pUsrHandler;
			mCodeSsAction = 2;
			logi("identification - 1");
			mTrtSsAction.razTraitements();
			mTrtSsAction.ajoutTraitement(1);
			bIdentifie = demarreAction(pHash);
		} catch (Exception e) {
			SuiviErreurs.traiteErreurClassique(TAG, "identification", e, 0);
		}
		return( bIdentifie );
	}

}
