/*
 * Holds the state of a scan for a relay product: whether detection is running, a detected
 * category, and the detected type, MSN and name. The constructor calls doReset, so the strings
 * start empty and the category starts at 1. copyFieldsTo copies all five fields, and
 * estProduitDetecte derives the detected state from the three strings.
 */
package fr.welmevio.solemwf.data_model.models;

public class RelayScanStatusData {
    public boolean getDetectionEnCours() {
        return mDetection_EnCours;
    }
    public void setDetectionEnCours(boolean detection_EnCours) {
        mDetection_EnCours = detection_EnCours;
    }
    private boolean mDetection_EnCours;

    public int getCategorieDetectee() {
        return mDetection_Categorie;
    }
    public void setCategorieDetectee(int detection_Categorie) {
        mDetection_Categorie = detection_Categorie;
    }
    private int mDetection_Categorie;

    public String getDetectedType() {
        return mDetected_Type;
    }
    public void setDetectedType(String detected_Type) {
        mDetected_Type = detected_Type;
    }
    private String mDetected_Type;

    public String getDetectedMSN() {
        return mDetected_MSN;
    }
    public void setDetectedMSN(String detectedMSN) {
        mDetected_MSN = detectedMSN;
    }
    private String mDetected_MSN;

    public String getDetectedNom() {
        return mDetected_Nom;
    }
    public void setDetectedNom(String detectedNom) {
        mDetected_Nom = detectedNom;
    }
    private String mDetected_Nom;


    public RelayScanStatusData() {
        doReset();
    }

    public void doReset() {
        mDetection_EnCours = false;
        mDetection_Categorie = 1;
        mDetected_Type = "";
        mDetected_MSN = "";
        mDetected_Nom = "";
    }

    /**
     * Copies the fields directly rather than through the setters.
     */
    public void copyFieldsTo(RelayScanStatusData dest) {
        dest.mDetection_EnCours = mDetection_EnCours;
        dest.mDetection_Categorie = mDetection_Categorie;
        dest.mDetected_Type = mDetected_Type;
        dest.mDetected_MSN = mDetected_MSN;
        dest.mDetected_Nom = mDetected_Nom;
    }

    /**
     * Returns true when at least one of type, name or MSN is non-empty; a scan that filled only
     * the MSN counts as detected.
     */
    public boolean estProduitDetecte() {
        // On estime que le produit a ete detecte si le type, le nom ou le MSN ne sont pas vides
        if (! mDetected_Type.equals("") ||
                ! mDetected_Nom.equals("") ||
                ! mDetected_MSN.equals("")) {
            return true;
        }

        return false;
    }
}
