package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.data_model.products.Product;

/**
 * Factory pour les demandes d'annulation d'installation
 *
 */
public class URLAbortInstallation extends BaseGestionURL {

    public URLAbortInstallation(Product product, Boolean isHTTPv2) {
        super(product,isHTTPv2);

        mTAG = URLAbortInstallation.class.getSimpleName();

        mCodeURL = 4;
        endpoint = "abortinst";
    }


//#################################################
//#                   PUBLIC INTERFACE            #
//#################################################

    /**
     * Demande l'annulation de l'installation à l'appareil connecté
     * @return False, si la requête n'a pas pu être préparée
     */
    public boolean annuleInstallation() {
        // Selects the GET path before the request is prepared and started.
        mbIsGET = true;
        boolean bDemandeDemarrage;
        // Ajoute le contenu
        bDemandeDemarrage = get();
        // Lance la requête GET
        if (bDemandeDemarrage)
            demandeDemarrage();
        // Since get() always returns true here, the request is always started and this method
        // always returns true.
        return (bDemandeDemarrage);
    }

//#################################################
//#                   INHERITE INTERFACE          #
//#################################################

    /**
     * Overriding Method to retrieve the results of the request GET
     * @param result results in String format
     * @return 200
     */
    @Override
    public int litReponseGET(String result) {
        // The response body is ignored; every reply that reaches this method counts as 200.
        return 200;
    }

    /**
     * Mandatory for Step, but never used.
     * @return true
     */
    @Override
    protected boolean get() {
        // No content to prepare, so preparation cannot fail.
        return (true);
    }

    /**
     * Necessary for Step, but never used.
     * @return true
     */
    @Override
    protected boolean post( Object oTableauData) {
        return (true);
    }

}
