/*
 * Drives the identification exchange as one processing of the chain. Step one sends an
 * identification command, wrapped in a wfbe element carrying the date and time, through the
 * parent's network link. Step two reads the received reply from mParent.mRecu and walks it with a
 * pull parser. The result code becomes 1 when the reply has the expected element structure and 13
 * otherwise.
 */
package fr.welmevio.solemwf.com.tcp.traitements;

import fr.welmevio.solemwf.com.tcp.bases.BaseTraitements;
import fr.welmevio.solemwf.com.tcp.bases.XML_BaseMaitreActions;
import fr.welmevio.solemwf.data_model.models.SuiviErreurs;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Trt_Identification extends BaseTraitements {
	private String TAG = Trt_Identification.class.getSimpleName();

	public Trt_Identification(XML_BaseMaitreActions iParent){
		super(iParent);
		mCode = 1;
		mVHrsTps = 5;
	}

	protected void etape1InitialiseTraitement() {
		try {
			// donneDateHeure's text is inserted inside the wfbe opening tag, so it must be
			// well-formed attribute text.
			String strTrtStart = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"identification\" %s></wfbe>", donneDateHeure());
			mParent.emissionReseau(strTrtStart, 5);

		} catch (Exception e) { SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", e, 0);}
	}

	protected void etape2AttendFinTraitement() {
		try {
			// Any parse exception also leads to 13, because decodeTrameInformations then returns
			// false.
			if(decodeTrameInformations(mParent.mRecu.donneDatas())) {
				mResultatCode = 1;
			}
			else {
				mResultatCode = 13;
			}

		} catch (Exception e) { SuiviErreurs.traiteErreurClassique(TAG, "etape2AttendFinTraitement", e, 0);	}
	}

	private boolean decodeTrameInformations(String strMessage) {
		boolean bReturn = false;
		try {
			bReturn = decodeInformations(strMessage);

		}catch (XmlPullParserException e) {
			SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", e, 0);
		}catch (IOException e) {
			SuiviErreurs.traiteErreurClassique(TAG, "etape_1_InitialiseTraitement", e, 0);
		}
		return(bReturn);
	}

	// Only "wfbe" and "informations" elements are accepted, and "wfbe" must come first
	private boolean decodeInformations(String strMessage) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		String sStartTag;
		String sEndTag;
		boolean bReturnValue = true;
		xpp.setInput(new StringReader(strMessage));
		int eventType = xpp.getEventType();
		sStartTag = new String("wfbe");
		sEndTag = new String("informations");
		boolean bLookForStartTag = true;

		// A failure does not stop the walk; bReturnValue stays false while the rest of the
		// document is read to its end.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch(eventType) {
				case XmlPullParser.START_DOCUMENT:
					bLookForStartTag = true;
					break;
				case XmlPullParser.START_TAG:
					// Worked example: "<wfbe><informations/></wfbe>" passes both tag checks and
					// returns true; "<informations/>" as first element sets false and is not
					// decoded.
					if ((xpp.getName().equals(sStartTag)) || (xpp.getName().equals(sEndTag))) {
						if (bLookForStartTag) {
							if (xpp.getName().equals(sStartTag)) {
								bLookForStartTag = false;
							}else {
								bReturnValue = false;
								// This break leaves only the switch, so the informations element
								// is skipped and parsing continues.
								break;
							}
						}
						if (xpp.getName().equals(sStartTag)) {
							decodeElementWFBE(xpp);
						}
						if (xpp.getName().equals(sEndTag)) {
							decodeElementInformations(xpp);
						}
					}else {
						bReturnValue = false;
					}
					break;
				case XmlPullParser.END_TAG:
					// Closing tags are checked against the same two names, so a stray end tag
					// alone also gives false.
					if ((!xpp.getName().equals(sStartTag)) && (!xpp.getName().equals(sEndTag))) {
						bReturnValue = false;
					}
					break;
				default:
					break;
			}
			eventType = xpp.next();
		}
		return(bReturnValue);
	}
}
