/*
 * Holds the Wi-Fi client setup values; every field starts as an empty string until the caller sets
 * it.
 */
package fr.welmevio.solemwf.com.http.traitements;

public class InstalleWFEnClient {

    // Client only
    public String mMID;
    public String mMSN;
    public String mName;
    public String mSSIDName;
    public String mPWD;

    // Constructeur par défaut
    public InstalleWFEnClient() {
        super();
        mMID = "";
        mMSN = "";
        mName = "";
        mSSIDName = "";
        mPWD = "";
    }

}
