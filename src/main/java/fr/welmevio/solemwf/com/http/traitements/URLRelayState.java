/*
 * Reads relay states with GET on the "relaystate" endpoint; POST builds no body and returns false,
 * and both reply kinds go to the shared relay state parser.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.data_model.products.Product;

public class URLRelayState extends BaseGestionURL {
    public URLRelayState(Product product) {
        super(product, false);
        mTAG = URLRelayState.class.getSimpleName();
        mCodeURL = 21;
        endpoint = "relaystate";
    }

    @Override
    public int litReponseGET(String resultatDemande) {
        return litReponsePOSTGETRelayState(resultatDemande);
    }

    @Override
    public int litReponsePOST(String resultatDemande) {
        return litReponsePOSTGETRelayState(resultatDemande);
    }

    @Override
    protected boolean get() {
        return true;
    }

    @Override
    protected boolean post(Object data) {
        return false;
    }
}
