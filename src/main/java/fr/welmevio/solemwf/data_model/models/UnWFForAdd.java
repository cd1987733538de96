package fr.welmevio.solemwf.data_model.models;

/**
 * Plain holder for a module found for adding. Strings start empty rather than null, and the port
 * defaults to 80, the standard HTTP port.
 */
public class UnWFForAdd {
    public String mMSN;     // Numero de serie
    public int    mMType;   // Type du module
    public int    mNbVoies; // Nombre de voies du module
    public String mVSoft;   // Version Soft
    public String mIHard;   // Version Hard
    public String mNom;
    public String mAdIP;    // Adresse IP
    public String mMID;
    public String mSSID_Str;
    public String mMacAddr;
    public int mPort;
    public boolean mbIrrigation;
    public boolean mbRelais;    // ce module est il un relais
    public boolean mbOtafu;
    public boolean mbInstallation;

    public UnWFForAdd() {
        mMSN = "";
        mMType = 18;
        mNbVoies = 0;
        mVSoft = "";
        mIHard = "";
        mNom = "";
        mAdIP = "";
        mMID = "";
        mSSID_Str = "";
        mMacAddr = "";
        mPort = 80;
        mbIrrigation = false;
        mbRelais = false;
        mbOtafu = false;
        mbInstallation = false;
    }
}
