/*
 * Handles the otafu endpoint as a GET whose reply is always accepted as 200.
 */
package fr.welmevio.solemwf.com.http.traitements;

import fr.welmevio.solemwf.data_model.products.Product;

public class URLOtafu extends BaseGestionURL
{
    public URLOtafu(Product product, Boolean bLocalTraitement)
    {
        super(product, bLocalTraitement);
        mTAG = URLOtafu.class.getSimpleName();
        mCodeURL = 5;
        endpoint = "otafu";
    }

    /**
     * Forces GET mode. Since get() always succeeds, this always calls demandeDemarrage and returns
     * true.
     */
    public boolean demandeOTAFU()
    {
        boolean bOk = true;
        mbIsGET = true;
        if (get())
        {
            demandeDemarrage();
        }
        else
        {
            bOk = false;
        }
        return bOk;
    }
    @Override
    protected boolean get()
    {
        return true;
    }

    @Override
    public int litReponseGET(String reponse)
    {
        return 200;
    }
}
