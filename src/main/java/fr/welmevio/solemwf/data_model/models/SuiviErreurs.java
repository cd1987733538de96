/*
 * Logs errors at error level through android.util.Log, joining the message, the exception text and
 * the error code with semicolons; both methods build the same line.
 */
package fr.welmevio.solemwf.data_model.models;

import android.util.Log;

public class SuiviErreurs {
    public static void traiteErreurClassique(String poTag, String poMessage, Exception e, int piCodeErreurAssocie) {

        // A null exception message becomes empty: a message of "save failed" with code 3 logs
        // "save failed;;3".
        Log.e(poTag, poMessage + ";" + ((e.getMessage() != null) ? e.getMessage() : "") + ";" + String.valueOf(piCodeErreurAssocie));
    }

    public static void traiteErreurDsApplicatif(String poTag, String poMessage, Exception e, int piCodeErreurAssocie) {
        // Traitement identique à celui des autres erreurs
        Log.e(poTag, poMessage + ";" + ((e.getMessage() != null) ? e.getMessage() : "") + ";" + String.valueOf(piCodeErreurAssocie));
    }
}
