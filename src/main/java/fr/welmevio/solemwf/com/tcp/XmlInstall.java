package fr.welmevio.solemwf.com.tcp;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Decodes an incoming XML packet and returns either a Bundle containing an
 * error message of a properly decoded data. Provide methods for request
 * construction, especially the installation of the AP and the device itself.
 */
public class XmlInstall extends XmlDevice {

    // Tags XML (value >> 4 gives the tag of the parent element)
    static final int EXMLHOTSPOTS = 17;
    /**
     * 273 >> 4 = 17 (hotspots) and 305 >> 4 = 19 (erreurs). 17, 18 and 19 >> 4 all give 1, the
     * wfbe tag.
     */
    static final int EXMLHOTSPOT = 273;
    static final int EXMLINFORMATIONS = 18;
    static final int EXMLERREURS = 19;
    static final int EXMLERREUR = 305;

    /**
     * Default constructor for the class. Simply registers the specific element
     * types handled in the element bundle.
     */
    public XmlInstall() {
        super();

        // The base constructor registers no names, so wfbe must be added here.
        getElementBundle().putInt("wfbe", EXMLWFBE);
        getElementBundle().putInt("hotspots", EXMLHOTSPOTS);
        getElementBundle().putInt("hotspot", EXMLHOTSPOT);
        getElementBundle().putInt("informations", EXMLINFORMATIONS);
        getElementBundle().putInt("erreurs", EXMLERREURS);
        getElementBundle().putInt("erreur", EXMLERREUR);
    }

    /**
     * The method that has to be called to parse an incoming XML and output the
     * data obtained from it in the form of a Bundle.
     */
    public Bundle parseXml(String aXmlString) {
        Bundle decoded = new Bundle(4);

        // It is set to null before parsing, so "hotspots" appears only when the packet has a
        // hotspots element. pullXml alone would only clear the list.
        setInventoryArray(null); // Pour detecter l'absence d'hotspots
        // A parse failure is recorded as an error, so no partially decoded data is returned.
        try {
            pullXml(aXmlString);
        } catch (XmlPullParserException | IOException e) {
            getErrorsArray().add(e.toString());
        }
        // Errors take precedence. No hotspots or informations are returned with them.
        if (getErrorsArray().size() > 0) {
            // The errors are to the server
            decoded.putStringArrayList("erreurs", getErrorsArray());
        } else {
            // No errors, we have an actual request
            // only if hotspot list present though !
            if (getInventoryArray() != null) {
                // An empty hotspots element still yields an empty list here, which differs from it
                // being absent.
                decoded.putParcelableArrayList("hotspots", getInventoryArray());
            }
            // Possibly informational data
            if (getInfoBundle() != null && getInfoBundle().size() > 0) {
                // pullXml clears the stored bundle, so a packet without informations does not
                // return an earlier packet's data.
                decoded.putBundle("informations", getInfoBundle());
            }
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
            case EXMLWFBE:
                setSernoString(aElement.getString("numeroserie"));
                break;
            case EXMLHOTSPOT:
                // hotspot is accepted only inside hotspots, so the list already exists.
                getInventoryArray().add(aElement);
                break;
            case EXMLHOTSPOTS:
                // A new list is made each time, so a second hotspots element discards the entries
                // of the first.
                setInventoryArray(new ArrayList<Bundle>(EXMLWFBE << 3));
                break;
            case EXMLINFORMATIONS:
                // A new bundle is made for each informations element. The wfbe serial then
                // replaces any numeroserie attribute.
                setInfoBundle(new Bundle(EXMLWFBE << 3));
                getInfoBundle().putAll(aElement);
                // Reabsorbe le numero serie renvoye par le device
                getInfoBundle().putString("numeroserie", getSernoString());
                break;
            case EXMLERREUR:
                // A missing libelle adds a null entry, which still counts as an error.
                getErrorsArray().add(aElement.getString("libelle"));
                break;
            case EXMLERREURS:
                break;
        }
    }

    /**
     * returns an installation cancellation order that has been asked of a
     * device
     *
     * @return the order
     */
    public String cancelRequest() {
        String answer;
        answer = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"annulinstall\" %s></wfbe>",
                dateEtHeure());
        return answer;
    }

    /**
     * returns an installation order that has been asked of an automate
     *
     * @return the order
     */
    private String install(String aSerNoString) {
        // The wfbe element is left open. Callers must append the body and "</wfbe>".
        String answer;
        answer = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"installation\" numeroserie=\"%s\" %s>",
                escapeXml(aSerNoString), dateEtHeure());
        return answer;
    }

    /**
     * Prepares the AP installation XML packet
     */
    public String apRequest(Bundle aAttribsBundle) {
        String answer;
        answer = install(aAttribsBundle.getString("numeroserie"));

        answer += "<ap>";
        answer += String.format("<nom>%s</nom>", escapeXml(aAttribsBundle.getString("nom")));
        // Missing keys are written as "null".
        answer += String.format("<ssid id=\"%s\" canal=\"%s\" securite=\"%s\" motdepasse=\"%s\" />",
                escapeXml(aAttribsBundle.getString("ssid")), escapeXml(aAttribsBundle.getString("canal")), escapeXml(aAttribsBundle
                        .getString("securite")), escapeXml(aAttribsBundle.getString("motdepasse")));
        answer += "</ap>";
        answer += "</wfbe>";
        return answer;
    }

    /**
     * Prepares the Device installation XML packet
     */
    public String clientRequest(Bundle aAttribsBundle) {
        String answer;
        answer = install(aAttribsBundle.getString("numeroserie"));

        answer += "<client>";
        answer += String.format("<nom>%s</nom>", escapeXml(aAttribsBundle.getString("nom")));
        answer += String.format("<ssid id=\"%s\" motdepasse=\"%s\" />", escapeXml(aAttribsBundle.getString("ssid")),
                escapeXml(aAttribsBundle.getString("motdepasse")));
        String typeConnexion = aAttribsBundle.getString("type");
        // internet is added only when "type" is set. url and numclient are then written even if
        // missing, as "null".
        if (typeConnexion != null) {
            // Add connection type and server URL
            answer += String.format("<internet type=\"%s\" url=\"%s\"  numclient=\"%s\" />", escapeXml(typeConnexion), escapeXml(aAttribsBundle
                    .getString("url")), escapeXml(aAttribsBundle.getString("numclient")));
        }
        answer += "</client>";
        answer += "</wfbe>";
        return answer;
    }

    /**
     * A null value passes through, and String.format then prints "null".
     */
    private static String escapeXml(String aValue) {
        if (aValue == null)
            return null;
        return TextUtils.htmlEncode(aValue);
    }

}
