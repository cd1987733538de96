/*
 * Keeps an ordered list of treatments for one parent and drives them by index. The caller starts
 * the treatment at a position, forwards received data to it, ends it, and reads its result code.
 * Only type 1 is created, as a Trt_Identification. Return codes and the end flag in
 * SuiviExecutionTraitement tell the caller when to stop, and failures are logged through
 * SuiviErreurs.
 */
package fr.welmevio.solemwf.com.tcp.bases;

import fr.welmevio.solemwf.com.tcp.traitements.Trt_Identification;
import fr.welmevio.solemwf.data_model.models.SuiviErreurs;

import java.util.ArrayList;

public class ListeTraitements {

    public String TAG = ListeTraitements.class.getSimpleName();
	private ArrayList<BaseTraitements>	mTraitements;
	private XML_BaseMaitreActions		mParent;

	public ListeTraitements(XML_BaseMaitreActions parent) {
		mParent			= parent;
		mTraitements	= new ArrayList<BaseTraitements>();
	}

	public void razTraitements() {
		mTraitements.clear();
	}

	private boolean traitementDefini() {
		return mTraitements.size() > 0;
	}

	/**
	 * Types other than 1 are ignored without error.
	 */
	public void ajoutTraitement( int aType ) {
		BaseTraitements newTtym = null;

		try {

			if( aType == 1 ) {
                newTtym = new Trt_Identification( mParent );
			}

			// ajout dans la liste des traitements define
			if( newTtym != null ) mTraitements.add( newTtym );
		} catch (Exception e) {
			SuiviErreurs.traiteErreurClassique(TAG, "ajoutTraitement", e, 0);
		}
	}

	/**
	 * Returns 10 when the index is past the end of the list; a negative index throws, is logged,
	 * and also returns 10.
	 */
	public int resultatsDernierTraitement( int aNumeroTrt ) {
		int retour = 10;

		try {
			if( aNumeroTrt < mTraitements.size() ) retour = mTraitements.get( aNumeroTrt ).getCodeResultat();
		} catch (Exception e) {
			SuiviErreurs.traiteErreurClassique(TAG, "resultatsDernierTraitement", e, 0);
		}
		return retour;
	}

	public boolean traitementAExecuter( int aNumeroTrt ) {
		return  aNumeroTrt < mTraitements.size();
	}

	public BaseTraitements getLastCharged() {
		if( mTraitements.size() > 0 ) return mTraitements.get( mTraitements.size()-1 ); else return null;
	}

	/**
	 * Searches from the end, so the most recently added treatment with that code wins; returns
	 * null when none matches.
	 */
	public BaseTraitements getParCodeTraitement( short aCode ) {
		int i = 0;
		BaseTraitements retour = null;

		try {
			if( mTraitements.size() > 0 ) {
				i = mTraitements.size() - 1;
				for( ; ( i >= 0 ); i-- ) if( mTraitements.get( i ).getCodeTraitement() == aCode ) return mTraitements.get( i );
			}
		} catch (Exception e) {
			SuiviErreurs.traiteErreurClassique(TAG, "getParCodeTraitement", e, 0);
		}
		return retour;
	}

	/**
	 * Starts the indexed treatment only when the incoming result is 1, and then returns 1. An
	 * empty list sets the end flag and returns 1. Any other incoming result sets the end flag and
	 * returns 13. An out-of-range index is logged and the incoming result is returned unchanged.
	 */
	public int commandeUnTraitement( int aNumeroTrt, SuiviExecutionTraitement l_mSuiviTraitement, int mResultatTraitement ) {
		int retour = mResultatTraitement;
		try {
			if( traitementDefini() ) {
				if( mResultatTraitement == 1  ) {
					// on envoie un trt sur le BUS
					mTraitements.get( aNumeroTrt ).lanceTraitement();
                    retour = mResultatTraitement;
                } else {
                    l_mSuiviTraitement.mbFinTraitements = true;
					retour = 13;
				}
			} else {
                l_mSuiviTraitement.mbFinTraitements = true;
				retour = 1;
			}
		} catch (Exception e) {
			SuiviErreurs.traiteErreurClassique(TAG, "commandeUnTraitement", e, 0);
		}

		return retour;
	}

	public void DatasRecues( int aNumeroTrt ) {
		try {
			mTraitements.get( aNumeroTrt ).DonneesRecues();
		} catch (Exception e) {
			SuiviErreurs.traiteErreurClassique(TAG, "DatasRecues", e, 0);
		}
	}

	public void FinTraitement( int aNumeroTrt ) {
		try {
			mTraitements.get( aNumeroTrt ).FinTraitement();
		} catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "FinTraitement", e, 0);
        }
	}

	public void stopAction() {
	}

    private boolean interrompTraitementEnCours() {
        return false;
    }

}
