package fr.welmevio.solemwf.com.http.traitements;

/**
 *
 * Conserve les éléments à envoyer à la passerelle
 *
 */
public class CommandeDetection {

    // Active ou désactive la détection
    public boolean mbActiveDetection;

    public int mCategorie;

    public CommandeDetection() {
        super();

        mbActiveDetection = false;
        // Defaults leave detection off with category 1.
        mCategorie = 1;
    }



}
