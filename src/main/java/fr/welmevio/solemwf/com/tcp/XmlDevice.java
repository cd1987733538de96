package fr.welmevio.solemwf.com.tcp;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A base class to perform low level XML packets decoding and pack the data as
 * Bundles for easier interaction with the rest of the application. The element
 * tags and structure are stored as attributes and they provide a way to read
 * the structure stack and retrieve the current attribute key and value. The
 * base class provide methods to convert to XML some common requests.
 */
public class XmlDevice
{

    // Tags XML
    static final int            EXMLWFBE         = 1;

    /**
     * Name of the last start or end tag seen. TEXT events are stored under it.
     */
    private String mCurrentElement;
    private Bundle              mElementBundle;
    private Bundle              mInfoBundle;
    private ArrayList<Bundle>   mInventoryArray;
    private Bundle              mStatusBundle;
    private String              mSernoString;
    /**
     * Stack of open element tags. Index 0 is the innermost one, against which a new child's parent
     * code is checked.
     */
    private ArrayList<Integer>  mStackArray;
    private ArrayList<String>   mErrorsArray;

    public XmlDevice() {
        super();
        // Maps element names to tags. It is empty here and the subclasses fill it. 8 is an initial
        // capacity.
        mElementBundle = new Bundle(EXMLWFBE << 3);
        mStackArray = new ArrayList<Integer>(EXMLWFBE << 3);
        // Capacity 1. parseXml treats any entry as a failed packet.
        mErrorsArray = new ArrayList<String>(EXMLWFBE);
        mSernoString = new String("");
        mCurrentElement = new String("");
    }

    // Accesseurs
    /**
     * @return the mStackArray
     */
    public ArrayList<Integer> getStackArray() {
        return mStackArray;
    }

    /**
     * @param aStackArray the mStackArray to set
     */
    public void setStackArray(ArrayList<Integer> aStackArray) {
        this.mStackArray = aStackArray;
    }

    /**
     * @return the mErrorsArray
     */
    public ArrayList<String> getErrorsArray() {
        // Returns the list itself, which is cleared at the start of each document.
        return mErrorsArray;
    }

    /**
     * @param aErrorsArray the mErrorsArray to set
     */
    public void setErrorsArray(ArrayList<String> aErrorsArray) {
        this.mErrorsArray = aErrorsArray;
    }

    /**
     * @return the mSernoString
     */
    public String getSernoString() {
        return mSernoString;
    }

    /**
     * @param aSernoString the mSernoString to set
     */
    public void setSernoString(String aSernoString) {
        this.mSernoString = aSernoString;
    }

    /**
     * @return the mElementBundle
     */
    public Bundle getElementBundle() {
        return mElementBundle;
    }

    /**
     * @param aElementBundle the mElementBundle to set
     */
    public void setElementBundle(Bundle aElementBundle) {
        this.mElementBundle = aElementBundle;
    }

    /**
     * @return the mInventoryArray
     */
    public ArrayList<Bundle> getInventoryArray() {
        return mInventoryArray;
    }

    /**
     * @param aInventoryArray the mInventoryArray to set
     */
    public void setInventoryArray(ArrayList<Bundle> aInventoryArray) {
        this.mInventoryArray = aInventoryArray;
    }

    /**
     * @return the mInfoBundle
     */
    public Bundle getInfoBundle() {
        return mInfoBundle;
    }

    /**
     * @param aInfoBundle the mInfoBundle to set
     */
    public void setInfoBundle(Bundle aInfoBundle) {
        this.mInfoBundle = aInfoBundle;
    }

    /**
     * @return the mStatusBundle
     */
    public Bundle getStatusBundle() {
        return mStatusBundle;
    }

    /**
     * @param aStatusBundle the mStatusBundle to set
     */
    public void setStatusBundle(Bundle aStatusBundle) {
        this.mStatusBundle = aStatusBundle;
    }

    /**
     * The method that has to be called to really decode the incoming XML and
     * trigger the element handling and attributes retrieval and processing
     */
    protected void pullXml(String aXmlString) throws XmlPullParserException, IOException {
        // The X/M/L Pull Parser variables
        int eventType;

        // Clear everything that could have been written in previous calls
        if (mInventoryArray != null)
            mInventoryArray.clear();
        // These are cleared rather than set to null, so the same objects are reused and null
        // checks in subclasses keep finding them.
        if (mInfoBundle != null)
            mInfoBundle.clear();
        if (mStatusBundle != null)
            mStatusBundle.clear();

        // Make use of a Pull Parser to decode the String XML
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName returns the local name, so a prefixed element matches by its
        // local name.
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        // Exceptions from here on leave this method with whatever state was already filled in.
        parser.setInput(new StringReader(aXmlString));
        // Parse the XML packet to the end
        eventType = parser.getEventType();
        // tant que fin du document non atteinte
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Parsing stops at the first structural error, so this method records at most one
            // message.
            switch (eventType) {
                // Le document commence
                case XmlPullParser.START_DOCUMENT:
                    // Clear last transmission cruft
                    mStackArray.clear();
                    // The stack is emptied because an earlier parse may have returned with
                    // elements still open.
                    mErrorsArray.clear();
                    break;

                // Debut d'element
                case XmlPullParser.START_TAG:
                	mCurrentElement = new String(parser.getName());
                    // 0 is the default for an unregistered name and marks it as unknown.
                    int myElementTag = mElementBundle.getInt(this.mCurrentElement, 0);
                    if (myElementTag == 0) {
                        // Message d'erreur XML
                        mErrorsArray.add("Debut d'element inconnu.");
                        return;
                    } else if (mStackArray.size() == 0) {
                        // top level, has to be wfbe
                        if (myElementTag != EXMLWFBE) {
                            // This is checked only when the stack is empty. After wfbe closes,
                            // another top-level wfbe would pass.
                            mErrorsArray.add("L'element de niveau superieur n'est pas wfbe.");
                            return;
                        }
                    } else if ((myElementTag >> 4) != mStackArray.get(0)) {
                        // Erreur de hierarchie des elements
                        mErrorsArray.add("Hierarchie d'elements non respectee.");
                        // Reached when the parent code, tag >> 4, differs from the innermost open
                        // tag. For example, 289 >> 4 = 18, so that tag is accepted only directly
                        // inside the element tagged 18.
                        return;
                    }
                    // The tag is pushed only after every check passes, so it becomes the parent
                    // for the next child.
                    mStackArray.add(0, myElementTag);
                    // Decodage des attributs
                    Bundle myAttribsBundle = new Bundle(EXMLWFBE << 2);
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        myAttribsBundle.putString(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // Traite les actions liees a la bonne detection de
                    // l'element
                    handleElement(myElementTag, myAttribsBundle);
                    break;

                // Fin d'element; on verifie que la pile est equilibree
                case XmlPullParser.END_TAG:
                	mCurrentElement = new String(parser.getName());
                    myElementTag = mElementBundle.getInt(this.mCurrentElement, 0);
                    // Message d'erreur XML
                    if (myElementTag == 0) {
                        // Unknown end names abort just like unknown start names.
                        mErrorsArray.add("Fin d'element inconnu.");
                        return;
                    }
                    // Popping the innermost element makes its parent index 0 again.
                    mStackArray.remove(0);
                    break;

                // Contenu d'un element
                case XmlPullParser.TEXT:
                    if (mStatusBundle != null && !parser.isWhitespace()) {
                        // Text is recorded only when a status bundle has been set and the text is
                        // not only whitespace. It goes under
                        // the last tag name, even a closing one, and later text for the same name
                        // replaces earlier text.
                        mStatusBundle.putString(this.mCurrentElement, parser.getText());
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    protected String dateEtHeure() // Non private pour la classe derivee
    {
        Calendar day = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January (0) is written as 01. Fields are zero-padded to
        // 4, 2, 2 and 2, 2, 2 digits in the default time zone. The trailing space separates it
        // from the closing ">".
        String attributs = String.format("date=\"%04d-%02d-%02d\" heure=\"%02d:%02d:%02d\" ",
                day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH),
                day.get(Calendar.HOUR_OF_DAY), day.get(Calendar.MINUTE), day.get(Calendar.SECOND));
        return attributs;
    }
    
    /**
     * The method that gets called for each element encountered in the incoming
     * XML.
     */
    protected void handleElement(int aElementToken, Bundle aAttribsBundle) {
    }

    /*
     * Construction des requetes XML
     */
    public String identificationRequest() {
        // This request carries no numeroserie attribute.
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"identification\" %s></wfbe>",
                dateEtHeure());
    }

    public String inventoryRequest() {
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"inventaire\" %s></wfbe>",
                dateEtHeure());
    }

    public String readRequest(String aSerNoString) {
        // A null serial is written as "null".
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"lecture\" numeroserie=\"%s\" %s></wfbe>",
                escapeXml(aSerNoString), dateEtHeure());
    }

    public String statusRequest(String aSerNoString) {
        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"statut\" numeroserie=\"%s\" %s></wfbe>",
                escapeXml(aSerNoString), dateEtHeure());
    }

    /**
     * A null value passes through unescaped.
     */
    private static String escapeXml(String aValue) {
        if (aValue == null)
            return null;
        return TextUtils.htmlEncode(aValue);
    }

}
