/*
 * Accumulates the bytes of a TCP reply across reads and decodes the whole buffer as UTF-8 after
 * each chunk, so a character split between reads comes out whole once both parts are in. aLire
 * reports whether the text ends with /wfbe>, ignoring case. initialisation empties the buffer for
 * a new reply.
 */
package fr.welmevio.solemwf.com.tcp.bases;

import java.io.ByteArrayOutputStream;

import fr.welmevio.solemwf.data_model.models.SuiviErreurs;

public class MessageRecu {

    public String TAG = MessageRecu.class.getSimpleName();

    private String mMessage;

    private ByteArrayOutputStream mOctets;

    // Constructeur
    public MessageRecu() {
        initialisation();
    }

    // Initialisation des donnees
    public void initialisation() {
        mMessage = "";
        mOctets = new ByteArrayOutputStream();
    }

    // Charge les donnees recues
    public void charge( int nbCaracteres, byte[] datasRecues ) {
        try {
            mOctets.write( datasRecues, 0, nbCaracteres );
            mMessage = new String( mOctets.toByteArray(), "UTF-8" );
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique( TAG, "Charge", e, 0 );
        }
    }

    // Indique si le message est a lire
    public boolean aLire() {
        boolean retour = false;

        try {
            // Compares the last six characters; text shorter than six throws, which is logged and
            // gives false.
            retour = mMessage.substring( mMessage.length() - 6 ).equalsIgnoreCase(
                    "/wfbe>" );
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "aLire", e, 0);
        }

        return retour;
    }

    // Retourne les donnees
    public String donneDatas() {
        return mMessage;
    }
}
