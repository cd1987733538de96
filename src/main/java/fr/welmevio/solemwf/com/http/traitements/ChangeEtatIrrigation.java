package fr.welmevio.solemwf.com.http.traitements;

/**
 * Conserve les éléments à envoyer à la passerelle
 *
 */
public class ChangeEtatIrrigation {

    /** Emplacement tableau de la valve  */
    public int mStation;
    /** Etat ON ou OFF que l'on veut appliquer */
    public boolean mbON;
    /** Nombre de jours de pause, si différent de 0 délai est activé  */
    public int mRainDelay;


    public ChangeEtatIrrigation() {
        super();

        // Defaults ask for the station at index 0 switched on with no rain delay.
        mbON = true;
        mRainDelay = 0;
        mStation = 0;
    }



}
