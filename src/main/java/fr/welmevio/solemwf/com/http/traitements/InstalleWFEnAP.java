/*
 * Holds the Wi-Fi access-point setup values; every string starts empty and the channel starts at 0
 * until the caller fills them.
 */
package fr.welmevio.solemwf.com.http.traitements;

public class InstalleWFEnAP {

    // Client only
    public String mMID;
    public String mNom;
    public String mSSID;
    public String mSecurite;
    public int mCanal;
    public String mPWD;

    // Constructeur par défaut
    public InstalleWFEnAP() {
        super();

        mMID = "";
        mNom = "";
        mSSID = "";
        mSecurite = "";
        mCanal = 0;
        mPWD = "";
    }

}
