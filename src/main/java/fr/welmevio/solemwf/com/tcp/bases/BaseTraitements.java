/*
 * Runs a treatment in three steps. lanceTraitement calls the initialiseDonnees hook and then step
 * 1, DonneesRecues runs step 2 when data arrives, and FinTraitement runs step 3. Step 1 reports
 * the start to the parent only the first time and sets the result to 1. Step 3 hands the code,
 * result and parameter back to the parent and signals that one treatment ended. Each public entry
 * point logs exceptions through SuiviErreurs instead of throwing them. Helpers format the local
 * date and time as XML attribute text and copy attributes of parsed XML elements into the parent's
 * mMDToUse and mGDToUse objects.
 */
package fr.welmevio.solemwf.com.tcp.bases;

import fr.welmevio.solemwf.data_model.models.SuiviErreurs;

import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;

public class BaseTraitements {

    public String TAG = BaseTraitements.class.getSimpleName();
    /**
     * Owner that receives the start and end notifications and holds the data objects the decode
     * helpers fill; step 1 checks it for null before notifying.
     */
    protected XML_BaseMaitreActions mParent;
    /**
     * Treatment code, 1 by default; it is reported to the parent and is what
     * ListeTraitements.getParCodeTraitement compares against.
     */
    protected int mCode;
    /**
     * Result code returned by getCodeResultat; it starts at 0 and step 1 sets it to 1.
     */
    protected int mResultatCode;
    protected int mResultatParametre;
    protected int mVHrsTps;
    /**
     * Makes the start notification happen only on the first step 1 run of this instance, even if
     * lanceTraitement is called again.
     */
    private boolean mbFirstE1 = true;

    public BaseTraitements(XML_BaseMaitreActions parent) {
        mParent = parent;
        mCode = 1;
        mResultatCode = 0;
        mResultatParametre = 0;
        mVHrsTps = 5;
    }

    public int getCodeResultat() {
        return mResultatCode;
    }

    public int getCodeTraitement() {
        return mCode;
    }

    /**
     * The initialiseDonnees hook always runs before step 1 in the same try, so an exception in the
     * hook skips step 1 entirely.
     */
    public void lanceTraitement() {
        try {
            initialiseDonnees();
            etape1InitialiseTraitement();
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "lanceTraitement", e, 0);
        }
    }

    /**
     * Entry point for received data; it delegates to the step 2 hook, which does nothing in this
     * class.
     */
    public void DonneesRecues() {
        try {
            etape2AttendFinTraitement();
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "DonneesRecues", e, 0);
        }
    }

    public void FinTraitement() {
        try {
            etape3FinTraitement();
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "FinTraitement", e, 0);
        }
    }

    protected void initialiseDonnees() {
    }

    protected void etape1InitialiseTraitement() {
        try {
            if (mbFirstE1) {
                if (mParent != null) {
                    mParent.notifieDebutTraitement(mCode);
                }
            }
            mbFirstE1 = false;
            // The result becomes 1 on every call, including repeat calls that skip the start
            // notification.
            mResultatCode = 1;
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", e, 0);
        }
    }

    protected void etape2AttendFinTraitement() {
    }

    /**
     * Reports code, result and parameter to the parent first, then calls signaleUneFinTraitement
     * so the parent can move on.
     */
    protected void etape3FinTraitement() {
        try {
            mParent.notifieFinTraitement(mCode, mResultatCode, mResultatParametre);

            if (mParent != null) {
                mParent.signaleUneFinTraitement();
            }
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "etape_3_FinTraitement", e, 0);
        }
    }

    /**
     * Builds attribute text of the form date="YYYY-MM-DD" heure="HH:MM:SS" followed by a space,
     * zero-padded, from the local clock; returns an empty string if formatting fails.
     */
    protected String donneDateHeure() {
        String sRet = "";

        Calendar cal;

        try {
            cal = Calendar.getInstance();

            // Calendar months start at 0, so month 0 is printed as 01 and month 11 as 12.
            sRet = String.format("date=\"%04d-%02d-%02d\" heure=\"%02d:%02d:%02d\" ", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1),
                    cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "donneDateHeure", e, 0);
        }
        return sRet;
    }

    protected void decodeTrameEtatIrrigation(byte[] fccomm) {
    }

    protected void DecodeDatasIrrigation_TrameType1(byte[] fcode, int Offset) {
    }

    /**
     * Reads the numeroserie, date and heure attributes of the current element; the serial number
     * is stored as soon as it is met, while date and time are joined after the loop.
     */
    protected void decodeElementWFBE(XmlPullParser pParser) {

        String sDate = "";
        String sTime = "";
        String sVal = "";

        try {
            for (int i = 0; i < pParser.getAttributeCount(); i++) {
                if (pParser.getAttributeName(i).equals("numeroserie")) {
                    sVal = pParser.getAttributeValue(i);
                    mParent.mMDToUse.setSN(sVal);
                } else if (pParser.getAttributeName(i).equals("date")) {
                    sDate = pParser.getAttributeValue(i);
                } else if (pParser.getAttributeName(i).equals("heure")) {
                    sTime = pParser.getAttributeValue(i);
                }
            }
            // Stored as date + "T" + heure; a missing attribute leaves its side empty, so with no
            // heure attribute the stored value ends in T.
            mParent.mGDToUse.setDateHeureCourante(sDate + "T" + sTime);
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "decodeElementWFBE", e, 0);
        }
    }

    /**
     * Copies device information attributes into mMDToUse and the name into mGDToUse. The whole
     * loop sits in one try, so an exception on one attribute stops processing of every later
     * attribute.
     */
    protected void decodeElementInformations(XmlPullParser pParser) {

        String sVal;
        int iNbValves;

        try {

            for (int i = 0; i < pParser.getAttributeCount(); i++) {
                if (pParser.getAttributeName(i).equals("type")) {
                    sVal = pParser.getAttributeValue(i);
                    iNbValves = 0;
                    // Le dernier caractere du type donne le nombre de sorties
                    if (sVal.contains("WF-OL")) {
                        mParent.mMDToUse.setType(67);
                        iNbValves = Integer.parseInt(sVal.substring(sVal.length() - 1));
                    } else if (sVal.contains("WF-MB-US")) {
                        // Both WF-MB variants are stored with zero outputs whatever their last
                        // character.
                        mParent.mMDToUse.setType(9);
                        iNbValves = 0;
                    } else if (sVal.contains("WF-MB-EU")) {
                        mParent.mMDToUse.setType(1);
                        iNbValves = 0;
                    } else if (sVal.contains("WF-IP-EU")) {
                        mParent.mMDToUse.setType(242);
                        iNbValves = Integer.parseInt(sVal.substring(sVal.length() - 1));
                    } else if (sVal.contains("WF-IP-US")) {
                        mParent.mMDToUse.setType(250);
                        iNbValves = Integer.parseInt(sVal.substring(sVal.length() - 1));
                    } else {
                        // Any type not matched above falls back to type 18.
                        mParent.mMDToUse.setType(18);
                        iNbValves = Integer.parseInt(sVal.substring(sVal.length() - 1));
                    }
                    mParent.mMDToUse.setNbOut(iNbValves);
                } else if (pParser.getAttributeName(i).equals("adressemac")) {
                    sVal = pParser.getAttributeValue(i);
                    mParent.mMDToUse.setWifiAddress(sVal);
                } else if (pParser.getAttributeName(i).equals("nom")) {
                    sVal = pParser.getAttributeValue(i);
                    mParent.mGDToUse.setName(sVal);
                } else if (pParser.getAttributeName(i).equals("hardware")) {
                    sVal = pParser.getAttributeValue(i);
                    mParent.mMDToUse.setIHard(sVal);
                } else if (pParser.getAttributeName(i).equals("software")) {
                    sVal = pParser.getAttributeValue(i);
                    mParent.mMDToUse.setVSoft(sVal);
                } else if (pParser.getAttributeName(i).equals("modewifi")) {
                    sVal = pParser.getAttributeValue(i);
                } else if (pParser.getAttributeName(i).equals("ssid")) {
                    sVal = pParser.getAttributeValue(i);
                } else if (pParser.getAttributeName(i).equals("securite")) {
                    sVal = pParser.getAttributeValue(i);
                }
            }
        } catch (Exception e) {
            SuiviErreurs.traiteErreurClassique(TAG, "decodeElementInformations", e, 0);
        }
    }
}
