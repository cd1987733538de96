/*
 * Holds one device's identity and capability record: type code, output and input counts, software
 * and hardware versions, serial number, web and IJC ids, owner and MAC addresses. It converts this
 * record to and from two JSON layouts, a local one keyed by the JSON_CTES_M_* names and a web one
 * keyed by the JSON_CTES_WEB_* names. jsonIJCDecode, and jsonDecode when all its required keys are
 * present, end with checkAddresses and then checkSN. That moves a legacy single address into the
 * Wi-Fi or BLE slot and re-derives the output and input counts from the serial number, replacing
 * the decoded counts. The address getters store any bare 12-digit MAC in colon-separated form, so
 * reading an address can change it.
 */
package fr.welmevio.solemwf.data_model.models;

import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class ManufacturerData
{
    /**
     * Product type code. It is written as two uppercase hex digits in the web JSON and as the
     * first byte of getRadioUUID, and jsonIJCDecode parses it back from hex.
     */
    protected int mType = 0x12;

    /**
     * checkSN overwrites this count from the serial number each time the SN is set or decoded.
     */
    protected int mNbOut = 6;

    protected int mVSoftMajor = 0;
    protected int mVSoftMinor = 0;
    protected int mVSoftBuild = 0;

    /**
     * Hardware version as text; jsonDecode falls back to "0" when its key is absent.
     */
    protected String mIHard = "0";
    /**
     * Legacy single MAC address, filled only by the decoders. checkAddresses moves it into the
     * Wi-Fi or BLE address and clears it, and neither encoder writes it.
     */
    protected String mAddress = "";
    protected String mSN = "";
    protected String mIDWeb = "";
    protected String mIDIJC = "";
    protected String mWifiAddress = "";
    protected String mBleAddress = "";
    protected String owner = "";

    protected int mNbIn = 0;


    /**
     * Keys of the local layout used by jsonEncode and jsonDecode; the maddress key is only ever
     * read, never written.
     */
    public static final String JSON_CTES_M_TYPE = "mtype";
    public static final String JSON_CTES_M_NBOUT = "mnbout";
    public static final String JSON_CTES_M_VSOFT_MAJOR = "mvsoftmajor";
    public static final String JSON_CTES_M_VSOFT_MINOR = "mvsoftminor";
    public static final String JSON_CTES_M_IHARD = "mihard";
    public static final String JSON_CTES_M_ADDRESS = "maddress";
    public static final String JSON_CTES_M_SN = "msn";
    public static final String JSON_CTES_M_IDWEB = "midweb";
    public static final String JSON_CTES_M_IDIJC = "ijcid_v2";
    public static final String JSON_CTES_M_VSOFT_BUILD = "mvsoftbuild";
    public static final String JSON_CTES_M_WIFI_ADDRESS = "WifiMacAddress";
    public static final String JSON_CTES_M_BLE_ADDRESS = "BleMacAddress";
    public static final String JSON_CTES_M_NBIN = "mnbin";
    public static final String JSON_CTES_M_OWNER = "owner";


    /**
     * Keys of the web layout. When encoding, macAddress carries the BLE or Wi-Fi address depending
     * on the type, but when decoding it fills the legacy address.
     */
    public static final String JSON_CTES_WEB_MANU_TYPE = "manufacturerType";
    public static final String JSON_CTES_WEB_TYPE = "type";
    public static final String JSON_CTES_WEB_NBOUT = "numberOfOutputs";
    public static final String JSON_CTES_WEB_VSOFT = "softwareVersion";
    public static final String JSON_CTES_WEB_IHARD = "hardwareVersion";
    public static final String JSON_CTES_WEB_ADDRESS = "macAddress";
    public static final String JSON_CTES_WEB_SN = "serialNumber";
    public static final String JSON_CTES_WEB_UUID = "uuid";
    public static final String JSON_CTES_WEB_IDIJC = "id";
    public static final String JSON_CTES_WEB_WIFI_ADDRESS = "WifiMacAddress";
    public static final String JSON_CTES_WEB_BLE_ADDRESS = "BleMacAddress";
    public static final String JSON_CTES_WEB_NBIN = "numberOfInputs";
    public static final String JSON_CTES_WEB_OWNER = "owner";


    ///////////////////////////////////////////////////////////////////////////

    public int getType()
    {
        return mType;
    }
    public void setType(int type) {  mType = type; }

    ///////////////////////////////////////////////////////////////////////////

    public int getNbOut()
    {
        return mNbOut;
    }
    public void setNbOut(int nbOut) {  mNbOut = nbOut; }

    public int getNbIn(){ return mNbIn;}
    public void setNbIn(int nbin){mNbIn = nbin;}

    ///////////////////////////////////////////////////////////////////////////

    public int getMajorVSoft()
    {
        return mVSoftMajor;
    }
    public int getMinorVSoft()
    {
        return mVSoftMinor;
    }
    public int getBuildVSoft()
    {
        return mVSoftBuild;
    }
    /**
     * The build part is dropped when it is zero: version 2.5.0 gives "2.5" and 2.5.3 gives
     * "2.5.3".
     */
    public String getVSoftString()
    {
        if (getBuildVSoft() != 0) {
            return String.format("%d.%d.%d", getMajorVSoft(), getMinorVSoft(), getBuildVSoft());
        } else {
            return String.format("%d.%d", getMajorVSoft(), getMinorVSoft());
        }
    }
    /**
     * Accepts "major.minor" or "major.minor.build", and a two-part string resets build to 0. Any
     * other part count leaves the version unchanged, as does a null string, whose exception is
     * caught. A non-numeric part stops parsing there, so parts before it are already updated.
     */
    public void setVSoft(String vSoftStr)
    {
        try {
            // split takes a regular expression, so the dot is escaped; "1.4.2" gives three parts.
            String[] splitStr = vSoftStr.split("\\.");
            if (splitStr.length ==3) {
                mVSoftMajor = Integer.valueOf(splitStr[0]);
                mVSoftMinor = Integer.valueOf(splitStr[1]);
                mVSoftBuild = Integer.valueOf(splitStr[2]);
            } else if (splitStr.length ==2){
                mVSoftMajor = Integer.valueOf(splitStr[0]);
                mVSoftMinor = Integer.valueOf(splitStr[1]);
                mVSoftBuild = 0;
            }
        } catch (Exception e) {
            // NOP
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public String getIHard()
    {
        return mIHard;
    }
    public void setIHard(String iHard) {  mIHard = iHard; }

    ///////////////////////////////////////////////////////////////////////////

    public String getAddress()
    {
        // A colon-free 12-character value such as "A1B2C3D4E5F6" is rewritten to
        // "A1:B2:C3:D4:E5:F6" and stored, so later calls return it unchanged. Any other value is
        // returned as it is.
        if (!mAddress.contains(":") && mAddress.length()==12)
        {
            mAddress = String.format("%s:%s:%s:%s:%s:%s",
                    mAddress.substring(0, 2),
                    mAddress.substring(2, 4),
                    mAddress.substring(4, 6),
                    mAddress.substring(6, 8),
                    mAddress.substring(8, 10),
                    mAddress.substring(10, 12));
        }
        return mAddress;
    }

    public String getWifiAddress()
    {
        // Same in-place normalisation as getAddress, applied to the Wi-Fi address.
        if (!mWifiAddress.contains(":") && mWifiAddress.length()==12)
        {
            mWifiAddress = String.format("%s:%s:%s:%s:%s:%s",
                    mWifiAddress.substring(0, 2),
                    mWifiAddress.substring(2, 4),
                    mWifiAddress.substring(4, 6),
                    mWifiAddress.substring(6, 8),
                    mWifiAddress.substring(8, 10),
                    mWifiAddress.substring(10, 12));
        }
        return mWifiAddress;
    }
    public void setWifiAddress(String wifiAddress) {
        // The setter normalises a bare 12-character value the same way; a value that already has
        // colons, or has another length, is stored as given.
        if (!wifiAddress.contains(":") && wifiAddress.length()==12)
        {
            mWifiAddress = String.format("%s:%s:%s:%s:%s:%s",
                    wifiAddress.substring(0, 2),
                    wifiAddress.substring(2, 4),
                    wifiAddress.substring(4, 6),
                    wifiAddress.substring(6, 8),
                    wifiAddress.substring(8, 10),
                    wifiAddress.substring(10, 12));
        }
        else
        {
            mWifiAddress = wifiAddress;
        }
    }

    public String getBleAddress()
    {
        if (!mBleAddress.contains(":") && mBleAddress.length()==12)
        {
            mBleAddress = String.format("%s:%s:%s:%s:%s:%s",
                    mBleAddress.substring(0, 2),
                    mBleAddress.substring(2, 4),
                    mBleAddress.substring(4, 6),
                    mBleAddress.substring(6, 8),
                    mBleAddress.substring(8, 10),
                    mBleAddress.substring(10, 12));
        }
        return mBleAddress;
    }
    public void setBleAddress(String bleAddress) {
        // Same normalisation rule as setWifiAddress, applied to the BLE address.
        if (!bleAddress.contains(":") && bleAddress.length()==12)
        {
            mBleAddress = String.format("%s:%s:%s:%s:%s:%s",
                    bleAddress.substring(0, 2),
                    bleAddress.substring(2, 4),
                    bleAddress.substring(4, 6),
                    bleAddress.substring(6, 8),
                    bleAddress.substring(8, 10),
                    bleAddress.substring(10, 12));
        }
        else
        {
            mBleAddress = bleAddress;
        }
    }

    /**
     * Builds a colon-free address from a fixed three-byte prefix followed by six SN characters.
     * Only 14- or 16-character SNs qualify; any other length returns an empty string.
     */
    public String getBleAddressFromSN()
    {
        String ret = "";

        if (mSN.length() == 14 || mSN.length() ==16) {

            String BASE_BLE_ADDRESS = "C8:B9:61";
            String baseBLe = BASE_BLE_ADDRESS.replace(":", "");
            // The six characters end four before the end of the SN, skipping the client code:
            // characters 4 to 9 of a 14-character SN, or 6 to 11 of a 16-character one.
            ret = baseBLe + mSN.substring(mSN.length() - 10, mSN.length() - 4);

        }

        return ret;
    }
    ///////////////////////////////////////////////////////////////////////////

    public String getSN()
    {
        return mSN;
    }
    public void setSN(String SN)
    {
        // Because checkSN runs on every set, the output and input counts always follow the new
        // serial number.
        mSN = SN; checkSN();
    }

    /**
     * Last four characters of the SN, e.g. "…1234" gives "1234"; an SN shorter than four
     * characters gives "0000".
     */
    public String getClientCode(){
        if (mSN.length() >=4) {
            return mSN.substring(mSN.length() - 4, mSN.length());
        }
        else
        {
            return "0000";
        }
    }



    ///////////////////////////////////////////////////////////////////////////

    public String getIDWeb()
    {
        return mIDWeb;
    }

    public void setIDWeb(String iDWeb)
    {
        mIDWeb = iDWeb;
    }


    ////////////////////////////////////////////////////////////////////////////

    public String getIdIJC()
    {
        return mIDIJC;
    }

    public void setIdIJC(String idijc)
    {
        mIDIJC = idijc;
    }

    ///////////////////////////////////////////////////////////////////////////

    public String getOwner()
    {
        return owner;
    }
    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Operations
    ///////////////////////////////////////////////////////////////////////////

    public boolean isDifferent(ManufacturerData manufacturerData)
    {
        // Only type, output count, hardware version (compared null-aware), SN and web id take
        // part. Software version, addresses, input count, IJC id and owner do not.
        boolean ret = true;

        if ((manufacturerData.mType != mType)       ||
                (manufacturerData.mNbOut != mNbOut)       ||
                !(manufacturerData.mIHard == null ? mIHard == null : manufacturerData.mIHard.equals(mIHard)) ||
                !(manufacturerData.mSN.equals(mSN))       ||
                !(manufacturerData.mIDWeb.equals(mIDWeb))     )
        {
            ret = true;
        }
        else
        {
            ret = false;
        }

        return ret;
    }

    /**
     * Copies only when the target already has the same type code, and returns false without
     * touching the target otherwise. The type itself is never copied.
     */
    public boolean copyFieldsTo(ManufacturerData manufacturerData)
    {
        boolean ret = true;

        if(manufacturerData.getType() == mType)
        {
            manufacturerData.setNbOut(mNbOut);
            // The version is passed as text with all three parts, so a zero build is copied as 0
            // rather than being dropped.
            manufacturerData.setVSoft(String.format("%d.%d.%d", mVSoftMajor, mVSoftMinor, mVSoftBuild));
            manufacturerData.setIHard(mIHard);
            // setSN re-derives the target's output and input counts from the SN, replacing the
            // output count set above. The setNbIn call further down then puts back this object's
            // input count.
            manufacturerData.setSN(mSN);
            manufacturerData.setIDWeb(mIDWeb);
            manufacturerData.setIdIJC(mIDIJC);
            manufacturerData.setWifiAddress(mWifiAddress);
            manufacturerData.setBleAddress(mBleAddress);
            manufacturerData.setNbIn(mNbIn);
            manufacturerData.setOwner(owner);
        }
        else
        {
            ret = false;
        }

        return ret;
    }


    public void jsonEncode(JSONObject jsonObject)
    {

        try
        {
            // Runs first so that a record holding only a legacy address or an SN has its Wi-Fi or
            // BLE address filled before writing. A JSONException is swallowed, keeping the keys
            // already put.
            checkAddresses();

            jsonObject.put(JSON_CTES_M_TYPE, mType);

            jsonObject.put(JSON_CTES_M_NBOUT, mNbOut);

            jsonObject.put(JSON_CTES_M_VSOFT_MAJOR, mVSoftMajor);
            jsonObject.put(JSON_CTES_M_VSOFT_MINOR, mVSoftMinor);
            jsonObject.put(JSON_CTES_M_VSOFT_BUILD, mVSoftBuild);

            jsonObject.put(JSON_CTES_M_IHARD, mIHard);

            jsonObject.put(JSON_CTES_M_SN, mSN);

            jsonObject.put(JSON_CTES_M_IDWEB, mIDWeb);

            jsonObject.put(JSON_CTES_M_IDIJC, mIDIJC);

            jsonObject.put(JSON_CTES_M_WIFI_ADDRESS, mWifiAddress);

            jsonObject.put(JSON_CTES_M_BLE_ADDRESS, mBleAddress);

            jsonObject.put(JSON_CTES_M_NBIN, mNbIn);

            jsonObject.put(JSON_CTES_M_OWNER, owner);



        }
        catch(JSONException e)
        {

        }
    }

    public void jsonIJCEncode(JSONObject jsonObject)
    {
        checkAddresses();

        try
        {
            // 0x12 is sent as "12" and 242 as "F2".
            jsonObject.put(JSON_CTES_WEB_MANU_TYPE, String.format("%02X", mType));

            jsonObject.put(JSON_CTES_WEB_NBOUT, mNbOut);

            // Sent as "major.minor" when the build is 0, otherwise as "major.minor.build".
            jsonObject.put(JSON_CTES_WEB_VSOFT, getVSoftString());

            jsonObject.put(JSON_CTES_WEB_IHARD, mIHard);

            jsonObject.put(JSON_CTES_WEB_SN, mSN);

            // manufacturerUdid
            if ((mType == 242) ||
                    (mType == 250) ||
                    (Product.isHybridProduct(mType)))
            {
                // Types 242 and 250, and types Product.isHybridProduct accepts, send the UUID that
                // getRadioUUID builds from the type and SN. Other types send the stored web id.
                jsonObject.put(JSON_CTES_WEB_UUID, getRadioUUID());
            }
            else
            {
                jsonObject.put(JSON_CTES_WEB_UUID, mIDWeb);
            }

            jsonObject.put(JSON_CTES_WEB_IDIJC, mIDIJC);

            // macAddress
            if (Product.isBluetooth(getType())) {
                // Types Product.isBluetooth accepts report the BLE address under macAddress; all
                // others report the Wi-Fi address.
                jsonObject.put(JSON_CTES_WEB_ADDRESS, mBleAddress);
            } else {
                jsonObject.put(JSON_CTES_WEB_ADDRESS, mWifiAddress);
            }

            jsonObject.put(JSON_CTES_WEB_NBIN, mNbIn);

        }
        catch(JSONException e)
        {

        }
    }

    /**
     * Type, output count, the three version parts, SN and web id must be present. If one is
     * missing, the JSONException is swallowed, fields read before it stay updated, and the address
     * and SN checks are skipped.
     */
    public void jsonDecode(JSONObject jsonObject)
    {
        try
        {
            mType = jsonObject.getInt(JSON_CTES_M_TYPE);

            mNbOut = jsonObject.getInt(JSON_CTES_M_NBOUT);

            mVSoftMajor = jsonObject.getInt(JSON_CTES_M_VSOFT_MAJOR);
            mVSoftMinor = jsonObject.getInt(JSON_CTES_M_VSOFT_MINOR);
            mVSoftBuild = jsonObject.getInt(JSON_CTES_M_VSOFT_BUILD);

            // Optional keys fall back to an empty string, hardware to "0" and the input count to
            // 0; checkSN then recomputes the input count anyway.
            mIHard = jsonObject.optString(JSON_CTES_M_IHARD, "0");
            mAddress  = jsonObject.optString(JSON_CTES_M_ADDRESS);

            mSN = jsonObject.getString(JSON_CTES_M_SN);

            mIDWeb = jsonObject.getString(JSON_CTES_M_IDWEB);

            mIDIJC = jsonObject.optString(JSON_CTES_M_IDIJC);

            mWifiAddress = jsonObject.optString(JSON_CTES_M_WIFI_ADDRESS);

            mBleAddress = jsonObject.optString(JSON_CTES_M_BLE_ADDRESS);

            mNbIn = jsonObject.optInt(JSON_CTES_M_NBIN);

            owner = jsonObject.optString(JSON_CTES_M_OWNER);

            // Fills an empty Wi-Fi/BLE pair from the legacy address or the SN, then checkSN
            // replaces the decoded counts with those encoded in the SN.
            checkAddresses();

            checkSN();


        }
        catch(JSONException e)
        {

        }

    }

    // Moves a legacy single address into the BLE or Wi-Fi address, or derives the BLE address from the SN
    private void checkAddresses(){
        // Acts only when both addresses are empty. The getters called here also store any 12-digit
        // values in colon form as a side effect.
        if (getBleAddress().isEmpty() && getWifiAddress().isEmpty()){

            if (!getAddress().isEmpty()) {

                if (Product.isBluetooth(getType())) {
                    setBleAddress(getAddress());
                } else {
                    setWifiAddress(getAddress());
                }
                mAddress = "";

            } else {
                if (Product.isBluetooth(getType())) {
                    // With no address at all, only Bluetooth types get one, derived from the SN;
                    // it stays empty unless the SN has 14 or 16 characters.
                    setBleAddress(getBleAddressFromSN());
                }
            }

        }
    }

    /**
     * Characters 2-3 of the SN give the output count in hex. A 14-character SN means no inputs;
     * any other length also reads the input count from characters 4-5. For example, "AB0C04…"
     * gives 12 outputs and 4 inputs.
     */
    private void checkSN() {
        if (mSN.length() == 14) {
            setNbOut(Integer.parseInt(mSN.substring(2, 4), 16));
            setNbIn(0);
        }
        else
        {
            setNbOut(Integer.parseInt(mSN.substring(2, 4), 16));
            setNbIn(Integer.parseInt(mSN.substring(4, 6), 16));
        }
    }

    /**
     * Each key is read in its own try, so a missing or mistyped key leaves only that field as it
     * was.
     */
    public void jsonIJCDecode(JSONObject jsonObject)
    {

        try {
            // The type arrives as hex text, e.g. "F2" becomes 242.
            mType = Integer.parseInt(jsonObject.getString(JSON_CTES_WEB_MANU_TYPE), 16);
        } catch (JSONException e)
        {}

        try {
            mNbOut = jsonObject.getInt(JSON_CTES_WEB_NBOUT);
        } catch (JSONException e)
        {}

        try {
            setVSoft(jsonObject.getString(JSON_CTES_WEB_VSOFT));
        } catch (JSONException e)
        {}

        try {
            mIHard = jsonObject.getString(JSON_CTES_WEB_IHARD);
        } catch (JSONException e)
        {}

        try {
            // The web macAddress lands in the legacy address. checkAddresses moves it into the BLE
            // or Wi-Fi slot only if both slots are still empty.
            mAddress = jsonObject.getString(JSON_CTES_WEB_ADDRESS);
        } catch (JSONException e)
        {}

        try {
            mSN = jsonObject.getString(JSON_CTES_WEB_SN);
        } catch (JSONException e)
        {}

        try {
            // The web uuid key is stored as the web id, which jsonIJCEncode sends back under the
            // same key for non-radio types.
            mIDWeb = jsonObject.getString(JSON_CTES_WEB_UUID);
        } catch (JSONException e)
        {}

        try {
            mIDIJC = jsonObject.getString(JSON_CTES_WEB_IDIJC);
        } catch (JSONException e)
        {}

        try {
            mWifiAddress = jsonObject.getString(JSON_CTES_WEB_WIFI_ADDRESS);
        } catch (JSONException e)
        {}

        try {
            mBleAddress = jsonObject.getString(JSON_CTES_WEB_BLE_ADDRESS);
        } catch (JSONException e)
        {}

        try {
            mNbIn = jsonObject.getInt(JSON_CTES_WEB_NBIN);
        } catch (JSONException e)
        {}

        try {
            owner = jsonObject.getString(JSON_CTES_WEB_OWNER);
        } catch (JSONException e)
        {}

        checkAddresses();

        checkSN();



    }

    /**
     * Yields 32 hex characters: type (2), "00", a fixed 6-digit prefix, 6 SN digits, "0000", the
     * 4-digit client code, "00" and the same 6 SN digits again. The SN must be at least 10
     * characters long for the substring calls.
     */
    public String getRadioUUID(){
        String radioUUID ="";
        // first byte is product type on 8 bits
        String typeHex = String.format("%02X", mType);
        radioUUID = radioUUID +  typeHex;

        // next byte is reserved, here 0
        radioUUID = radioUUID + "00";

        // next is the BLE address base
        String BASE_BLE_ADDRESS = "58:B9:61";
        String baseBLe = BASE_BLE_ADDRESS.replace(":", "");
        radioUUID = radioUUID + baseBLe ;

        // then 6 hex digits taken from the module SN, before the client code
        radioUUID = radioUUID + getSN().substring(getSN().length() - 10, getSN().length() - 4);

        // next are reserved, here 0, followed by the client code
        radioUUID = radioUUID + "0000";
        radioUUID = radioUUID + getClientCode();

        // next byte is reserved, here 0
        radioUUID = radioUUID + "00";

        // then the same 6 hex digits of the module SN
        radioUUID = radioUUID + getSN().substring(getSN().length()-10, getSN().length()-4);

        return radioUUID;
    }


}
