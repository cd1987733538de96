/*
 * Holds one manual irrigation command: each request method overwrites the action code and only the
 * fields it needs, so values from an earlier request stay in the others; the action codes for
 * program runs and fault acknowledgement depend on isHTTPv2.
 */
package fr.welmevio.solemwf.com.http.traitements;

public class CommandeManuelleIrrigation {

    /** Conservation du type HTTP à émettre vers la borne AP  */
    public boolean isHTTPv2;
    // Client only
    public int mAction;

    // Programme Manuel
    public int mProgramme;

    // Station
    public int mStation;

    // Durée activé dans le sub Menu durée
    public int mDuree;


    public CommandeManuelleIrrigation(Boolean isHTTPv2) {
        super();
        this.isHTTPv2 = isHTTPv2;
        mAction = 0;
        mProgramme = 0;
        mStation = 0;
        mDuree = 0;

    }

    public void testDemande(int duree) {
        if (isHTTPv2)
            mAction = 1;
        else
            mAction = 1;
        mDuree = duree;
    }

    public void manuelStationDemande(int station , int duree) {
        if (isHTTPv2)
            mAction = 2;
        else
            mAction = 2;
        // The station index is stored one-based, so index 0 is sent as 1.
        mStation = station + 1;
        mDuree = duree;
    }

    public void manuelProgrammeDemande(int programme) {
        // Program runs use action 4 under HTTP v2 and 3 otherwise; acquitDefautVoie shifts the
        // same way, 5 versus 4.
        if (isHTTPv2)
            mAction = 4;
        else
            mAction = 3;
        mProgramme = programme;
    }

    public void acquitDefautVoie(int station) {
        if (isHTTPv2)
            mAction = 5;
        else
            mAction = 4;
        mStation = station + 1;
    }

    public void arretDemande() {
        if (isHTTPv2)
            mAction = 0;
        else
            mAction = 0;
    }
}
