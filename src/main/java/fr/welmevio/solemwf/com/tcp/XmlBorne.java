package fr.welmevio.solemwf.com.tcp;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The XmlBorne class provides the two-way conversion between the String XML
 * packets and their Bundle equivalent. It provides methods to construct the
 * outgoing XML packets. When parsing an incoming one, the parseXml method will
 * return a Bundle containing either a list of decoded String errors or a
 * decoded request answer, depending on the type of the incoming XML.
 */
public class XmlBorne extends XmlDevice {

    // Tags XML (value >> 4 gives the tag of the parent element)
    static final int EXMLACQUIT = 17;
    static final int EXMLPRODUITS = 18;
    /**
     * Each child tag holds its parent's tag above the low four bits: 289 >> 4 = 18 (produits), 305
     * >> 4 = 19, 321 >> 4 = 20, 353 >> 4 = 22, 369 >> 4 = 23, 385 >> 4 = 24. The containers 17 to
     * 24 all give 1, the wfbe tag, so they are accepted only directly inside wfbe. No tag may be
     * 0.
     */
    static final int EXMLPRODUIT = 289;
    static final int EXMLASSOCIES = 19;
    static final int EXMLASSOCIE = 305;
    static final int EXMLDISSOCIES = 20;
    static final int EXMLDISSOCIE = 321;
    static final int EXMLINFORMATIONS = 21;
    static final int EXMLAUTOMATES = 22;
    static final int EXMLAUTOMATE = 353;
    static final int EXMLMODULES = 23;
    static final int EXMLMODULE = 369;
    static final int EXMLERREURS = 24;
    static final int EXMLERREUR = 385;


    /**
     * This answer state is not reset by pullXml. Each field is replaced only when its own element
     * appears in a later packet.
     */
    private String mAcknowledge;
    private ArrayList<Bundle> mProdArray;
    private ArrayList<Bundle> mAssocArray;
    private ArrayList<Bundle> mDissocArray;

    /**
     * Default constructor for the class. Simply registers the specific element
     * types handled in the element bundle.
     */
    public XmlBorne() {
        super();

        // It starts non-null, so parseXml adds an "acquit" entry even when no acquit element has
        // been received.
        mAcknowledge = "";
        // wfbe is registered here because the base constructor registers no names. An unregistered
        // name reads back as 0, which aborts parsing.
        getElementBundle().putInt("wfbe", EXMLWFBE);
        getElementBundle().putInt("acquit", EXMLACQUIT);
        getElementBundle().putInt("produits", EXMLPRODUITS);
        getElementBundle().putInt("produit", EXMLPRODUIT);
        getElementBundle().putInt("associes", EXMLASSOCIES);
        getElementBundle().putInt("associe", EXMLASSOCIE);
        getElementBundle().putInt("dissocies", EXMLDISSOCIES);
        getElementBundle().putInt("dissocie", EXMLDISSOCIE);
        getElementBundle().putInt("informations", EXMLINFORMATIONS);
        getElementBundle().putInt("automates", EXMLAUTOMATES);
        getElementBundle().putInt("automate", EXMLAUTOMATE);
        getElementBundle().putInt("modules", EXMLMODULES);
        getElementBundle().putInt("module", EXMLMODULE);
        getElementBundle().putInt("erreurs", EXMLERREURS);
        getElementBundle().putInt("erreur", EXMLERREUR);
    }

    /**
     * The method that has to be called to parse an incoming XML and output the
     * data obtained from it in the form of a Bundle.
     */
    public Bundle parseXml(String aXmlString) {
        // 4 is only an initial capacity.
        Bundle decoded = new Bundle(4);
        // A parser or I/O failure is added to the errors list, so no partial answer is returned
        // for it.
        try {
            pullXml(aXmlString);
        } catch (XmlPullParserException | IOException e) {
            getErrorsArray().add(e.toString());
        }
        // Errors take precedence. No answer data is returned with them, even if some was decoded.
        if (getErrorsArray().size() > 0) {
            // The errors are to the server
            decoded.putStringArrayList("erreurs", getErrorsArray());
        } else {
            // No errors, it's an answer
            if (mAcknowledge != null)
                decoded.putString("acquit", mAcknowledge);
            // Lists are added only when they are non-empty, so an empty container gives no key at
            // all.
            if (mProdArray != null && mProdArray.size() > 0)
                decoded.putParcelableArrayList("produits", mProdArray);
            if (mAssocArray != null && mAssocArray.size() > 0)
                decoded.putParcelableArrayList("associes", mAssocArray);
            if (mDissocArray != null && mDissocArray.size() > 0)
                decoded.putParcelableArrayList("dissocies", mDissocArray);
            // Both module and automate entries go into this one list, returned under "devices".
            if (getInventoryArray() != null && getInventoryArray().size() > 0)
                decoded.putParcelableArrayList("devices", getInventoryArray());
        }
        return decoded;
    }

    /**
     * The method that gets called for each element encountered in the incoming
     * XML.
     */
    @Override
    protected void handleElement(int aElementToken, Bundle aElement) {
        // Table de routage
        switch (aElementToken) {
            // wfbe is always the first element handled, so the serial is set before informations
            // copies it.
            case EXMLWFBE:
                setSernoString(aElement.getString("numeroserie"));
                break;
            case EXMLACQUIT:
                mAcknowledge = aElement.getString("commande");
                break;
            case EXMLPRODUITS:
                // A fresh list is made for each container. produit can only follow it, because the
                // hierarchy check accepts produit only directly under produits.
                mProdArray = new ArrayList<Bundle>();
                break;
            case EXMLPRODUIT:
                mProdArray.add(aElement);
                break;
            case EXMLASSOCIES:
                mAssocArray = new ArrayList<Bundle>();
                break;
            case EXMLASSOCIE:
                mAssocArray.add(aElement);
                break;
            case EXMLDISSOCIES:
                mDissocArray = new ArrayList<Bundle>();
                break;
            case EXMLDISSOCIE:
                mDissocArray.add(aElement);
                break;
            case EXMLINFORMATIONS:
                // The bundle is reused across calls. pullXml clears it before each parse.
                if (getInfoBundle() == null)
                    setInfoBundle(new Bundle(EXMLWFBE << 3));
                // putAll runs first, so the wfbe serial written next replaces any numeroserie
                // attribute of informations. It is null if wfbe had none.
                getInfoBundle().putAll(aElement);
                // Reabsorbe le numero serie renvoye par le device
                getInfoBundle().putString("numeroserie", getSernoString());
                break;
            case EXMLMODULE:
                // Module and automate entries share one list and are appended in document order.
                getInventoryArray().add(aElement);
                break;
            case EXMLMODULES:
                if (getInventoryArray() == null)
                    setInventoryArray(new ArrayList<Bundle>(EXMLWFBE << 3));
                break;
            case EXMLAUTOMATE:
                getInventoryArray().add(aElement);
                break;
            case EXMLAUTOMATES:
                if (getInventoryArray() == null)
                    setInventoryArray(new ArrayList<Bundle>(EXMLWFBE << 3));
                break;
            case EXMLERREUR:
                // An erreur without libelle adds a null entry, which still counts as an error in
                // parseXml.
                getErrorsArray().add(aElement.getString("libelle"));
                break;
            case EXMLERREURS:
                // No explicit processing
                break;
        }
    }

    public String configNameRequest(String nomAutomate, String mailServeur) {
        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        // The numeroserie attribute carries nomAutomate and nomproduit carries mailServeur. A null
        // argument is written as the text "null".
        answer += String.format("<wfbe commande=\"configuration\" numeroserie=\"%s\" %s>", escapeXml(nomAutomate), dateEtHeure());
        answer += String.format("<nomproduit>%s</nomproduit>", escapeXml(mailServeur));
        answer += "</wfbe>";
        return answer;
    }

    public String detectRequest(String aModuleType) {
        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        answer += String.format("<wfbe commande=\"detection\" numeroserie=\"%s\" %s>", escapeXml(aModuleType), dateEtHeure());
        answer += "<categorie>";
        // The category is always I.
        answer += "I";
        answer += "</categorie>";
        answer += "</wfbe>";
        return answer;
    }

    /**
     * returns a detection stop order
     *
     * @return the order
     */
    public String cancelDetectRequest(String aModuleType) {
        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        answer += String.format("<wfbe commande=\"annuldetection\" numeroserie=\"%s\" %s></wfbe>", escapeXml(aModuleType), dateEtHeure());
        return answer;
    }

    /**
     * returns a status for detection order
     *
     * @return the order
     */
    public String detectionStateRequest(String aModuleType) {
        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        answer += String.format("<wfbe commande=\"etatdetection\" numeroserie=\"%s\" %s></wfbe>", escapeXml(aModuleType), dateEtHeure());
        return answer;
    }

    public String associateRequest(ArrayList<String> aProdArray, String aModType) {
        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        answer += String.format("<wfbe commande=\"association\" numeroserie=\"%s\" %s>", escapeXml(aModType), dateEtHeure());
        answer += "<produits>";
        // An empty list gives an empty produits element. A null list throws.
        for (int i = 0; i < aProdArray.size(); i++) {
            answer += String.format("<produit numeroserie=\"%s\" />", escapeXml(aProdArray.get(i)));
        }
        answer += "</produits>";
        answer += "</wfbe>";
        return answer;
    }

    /**
     * @return the order
     */
    public String dissociateRequest(ArrayList<String> aProdArray, String aModType) {
        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        answer += String.format("<wfbe commande=\"dissociation\" numeroserie=\"%s\" %s>", escapeXml(aModType), dateEtHeure());
        answer += "<produits>";
        // Same layout as associateRequest; only the command differs.
        for (int i = 0; i < aProdArray.size(); i++) {
            answer += String.format("<produit numeroserie=\"%s\" />", escapeXml(aProdArray.get(i)));
        }
        answer += "</produits>";
        answer += "</wfbe>";
        return answer;
    }

    /**
     * htmlEncode escapes & < > " and ', so values cannot close an attribute or element early. null
     * passes through, and String.format then prints "null".
     */
    private static String escapeXml(String aValue) {
        if (aValue == null)
            return null;
        return TextUtils.htmlEncode(aValue);
    }
}
