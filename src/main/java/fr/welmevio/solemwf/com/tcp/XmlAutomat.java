package fr.welmevio.solemwf.com.tcp;

import android.os.Bundle;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.LightingData;
import fr.welmevio.solemwf.data_model.models.LightingStatusData;
import fr.welmevio.solemwf.data_model.models.ManufacturerData;
import fr.welmevio.solemwf.data_model.models.RelayLine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * classe XmlAutomat
 * gère les XML reçus des WF, une reponse XML est associé à une instance
 *
 */
public class XmlAutomat extends XmlDevice{

    /**
     * Tag ids registered in the element bundle; handleElement switches on them, so each value must
     * stay unique. The root tag "wfbe" is registered as 1 and matched by case 1.
     */
    static final int EXMLACTION = 5393;
    static final int EXMLDEPARTS = 5394;
    static final int EXMLDEPART = 86305;
    static final int EXMLAUTOMATES = 17;
    static final int EXMLMODULES = 18;
    static final int EXMLAUTOMATE = 273;
    static final int EXMLMODULE = 289;
    static final int EXMLINFORMATIONS = 19;
    static final int EXMLSTATUT = 20;
    static final int EXMLSTATUTLIGNE = 321;
    static final int EXMLLIGNES = 21;
    static final int EXMLLIGNE = 337;
    static final int EXMLERREURS = 22;
    static final int EXMLERREUR = 353;

    // On cherche à grouper des infos
    private ArrayList<Bundle> mStatusArray;
    private ArrayList<RelayLine> mLinesArray;
    
    // Ce n'est possible de traiter ces infos que
    // si cela se passe en séquence entre 2 balises de même niveau
    private RelayLine mCurrentLine;
    private int mStartIndex;
    
    // Construction d'une structure, création des éléments captables
    public XmlAutomat() {
	    	// Only tags registered here reach handleElement.
	    	getElementBundle().putInt("wfbe", 1);
	    	// interface automate
	    	getElementBundle().putInt("automates", EXMLAUTOMATES);
	    	getElementBundle().putInt("automate", EXMLAUTOMATE);
	    	getElementBundle().putInt("modules", EXMLMODULES);
	    	getElementBundle().putInt("module", EXMLMODULE);
	    	getElementBundle().putInt("informations", EXMLINFORMATIONS);
	    	getElementBundle().putInt("statut", EXMLSTATUT);
	    	getElementBundle().putInt("statutligne", EXMLSTATUTLIGNE);
	    	getElementBundle().putInt("lignes", EXMLLIGNES);
	    	getElementBundle().putInt("ligne", EXMLLIGNE);
	    	getElementBundle().putInt("action", EXMLACTION);
	    	getElementBundle().putInt("departs", EXMLDEPARTS);
	    	getElementBundle().putInt("depart", EXMLDEPART);
	    	// erreurs 
	    	getElementBundle().putInt("erreurs", EXMLERREURS);
	    	getElementBundle().putInt("erreur", EXMLERREUR);
	}
   
    /**
     * A parse error is added to the errors list, so a truncated answer returns no partial data.
     * If any error tag was seen, only "erreurs" is returned and all other data is dropped. Empty
     * collections are left out, so a missing key means nothing was found.
     */
    public Bundle parseXml(String pXmlBuff) {
    		
    		Bundle returnBundle = new Bundle(4);

	    	// Lists from an earlier parse on this instance are emptied first.
	    	if ( mStatusArray != null )
	    	{
	    		mStatusArray.clear();
	    	}
	    	if ( mLinesArray != null )
	    	{
	    		mLinesArray.clear();
	    	}
	    	try {
			pullXml(pXmlBuff);
		} catch (XmlPullParserException | IOException e1) {
			getErrorsArray().add(e1.toString());
		}
		
	    	if ( getErrorsArray().size() > 0 )
		{
	    		returnBundle.putStringArrayList("erreurs", getErrorsArray() );
		}
		else
		{
			if ( (getInventoryArray() != null) && (getInventoryArray().size() > 0) )
			{
	        	returnBundle.putParcelableArrayList("devices", getInventoryArray());
			}

			if ( (getInfoBundle() != null) && (getInfoBundle().size()>0) )
			{
				returnBundle.putBundle("informations", getInfoBundle() );			
			}

			if ( (mStatusArray != null) && (mStatusArray.size() > 0)) {
				returnBundle.putParcelableArrayList("lightingStatus", mStatusArray );
			}

			if ( (mLinesArray != null) && (mLinesArray.size()>0) )
			{
				returnBundle.putParcelableArrayList("lignes", mLinesArray);
			}
	    }


	    return( returnBundle );
	}
	
	/**
	 * implémentation de la classe abstraite pour interpréter les balises XML
	 * ces balises ont été appelé précédemment afin d'optimiser l'analyse de leur déclaration
	 * et de la faire de façon unique à la 1ère décodification rencontrée du XML.
	 * le principe retenu consiste à générer un bundle contenant une copie de l'interprétation au niveau de cette balise
	 * et de laisser faire à ce bundle le travail de convertion.
	 */
	@Override
	protected void handleElement(int pBalId, Bundle pBundle) {
		
			switch (pBalId) {
			case EXMLERREUR:
			    	getErrorsArray().add(pBundle.getString("libelle") );
				break;				
			// Root tag: its serial number is kept so a later informations tag can copy it.
			case 1:
				setSernoString(pBundle.getString("numeroserie"));
				break;				
			// Container tags only create the list; the child tags that follow append to it.
			case EXMLAUTOMATES:
			case EXMLMODULES:
				// balise conteneur
				if ( getInventoryArray() == null )
				{
					setInventoryArray( new ArrayList<Bundle>(8) );
				}
				break;
				
			// Needs a preceding automates or modules tag to have created the list.
			case EXMLAUTOMATE:
			case EXMLMODULE:
				// component
				getInventoryArray().add(pBundle);
				break;								

			// Each informations tag replaces the previous bundle and receives the serial number
			// from the root tag.
			case EXMLINFORMATIONS:
			    	setInfoBundle( new Bundle(8) );
			    	getInfoBundle().putAll(pBundle);
			    	getInfoBundle().putString("numeroserie", getSernoString() );
				break;				
			case EXMLSTATUT:
				String alarme =  pBundle.getString("alarme");

				// The alarm is copied only if an informations tag came earlier.
				if ( (getInfoBundle() != null) && (alarme != null) )
				{
					getInfoBundle().putString("alarme", alarme);
				}

				if ( mStatusArray == null )
				{
					mStatusArray = new ArrayList<Bundle>(4);
				}				
				break;
				
			// Needs a preceding statut tag to have created the list.
			case EXMLSTATUTLIGNE:
    				// compléter le statut
	    			mStatusArray.add(pBundle);
				break;
				
			// Always four lines, whatever the answer holds; ligne tags with num 1 to 4 fill them.
			case EXMLLIGNES:
				mLinesArray = new ArrayList<RelayLine>();
				for ( int i=0; i < 4; i++ )
				{
				    	mLinesArray.add(new RelayLine());
				}
				break;
				
			case EXMLLIGNE:
				// num is 1-based in the XML and 0-based in the list: num="3" gives index 2.
				int numero = Integer.parseInt(pBundle.getString("num")) - 1;
				String libelle = pBundle.getString("nom");
				String TypeDeLigne =  pBundle.getString("mode");
				
				if ( mLinesArray == null || numero < 0 || numero >= mLinesArray.size() )
				{
					// ligne hors de la liste, ses départs sont ignorés
					mCurrentLine = null;
					break;
				}

				if ( libelle == null || libelle.equals("") )
				{
				    	// An empty name becomes the localized "ligne" string plus the 1-based
				    	// number, e.g. index 2 gives "... 3".
				    	libelle = String.format(Locale.FRANCE, "%s %d",  App.getInstance().getString(R.string.ligne), numero+1 );
				}
				// Following depart tags fill this line's slots from index 0.
				mCurrentLine = mLinesArray.get(numero);
				mCurrentLine.setName(libelle);
				// Any mode other than "fixe" counts as random, including "aleatoire", which
				// toXmlWire writes.
				mCurrentLine.setRandom(!TypeDeLigne.equalsIgnoreCase("fixe"));
				
				// Positionner le pointeur de câblage
				mStartIndex = 0;
				break;
				
			// Depart tags fill the current line's slots in document order; those beyond
			// mSlots.length, or with no current line, are dropped.
			case EXMLDEPART:
				if ( mCurrentLine == null || mCurrentLine.mSlots == null
						|| mStartIndex < 0 || mStartIndex >= mCurrentLine.mSlots.length )
				{
					break;
				}
				String debut = pBundle.getString("debut");
				String fin = pBundle.getString("fin");
				String mask = pBundle.getString("jours");
				
				// parser l'heure (format hh:mm)
				boolean bDebut = (debut != null );
				// Fixed positions expect two-digit "hh:mm": "07:30" gives 7*60+30 = 450 minutes. A
				// missing time gives -1.
				int heureDebut = bDebut ? (Integer.parseInt(debut.substring(0,2)) * 60 + Integer.parseInt(debut.substring(3,5))) : -1;

				boolean bFin = (fin != null );
				int heureFin = bFin ? (Integer.parseInt(fin.substring(0,2)) * 60 + Integer.parseInt(fin.substring(3,5))) : -1;
				
				// "jours" must be present and decimal; it is stored as the day mask.
				mCurrentLine.mSlots[mStartIndex].setTime(heureDebut, heureFin);
				// load jour
				mCurrentLine.mSlots[mStartIndex].setDays(Integer.parseInt(mask));
				// Incremente le pointeur
				mStartIndex++;
				break;
				
			case EXMLACTION:
				break;
				
			default:
				break;
			}
		
	}


    /***********************************************************
     * 
     * Création de la trame XML de commande
     * 
     ***********************************************************/
    protected String toXmlWire(int numLine, LightingData pRDToWire, LightingStatusData pRsdToWire) {
	// Builds one ligne element: numLine is 0-based and written 1-based, followed by one action and
	// exactly eight departs.
	String xmlBuff = "";
	int lineState = pRsdToWire.getState(numLine);
	int needONTime = pRsdToWire.getONTime(numLine);		
	int beginHour = 0, beginMin  = 0;
	int endHour = 0, endMin = 0;
	// Always eight departs, so mSlots must hold at least eight entries.
	int nbSchd = 8;
	String sBuff;
	int duty;
    	
    	// Envoyer chaque départ
    	int Nb;
		sBuff = String.format("<ligne num=\"%d\" nom=\"%s\" mode=\"%s\" >",
		    numLine+1, XmlModule.escapeXml(pRDToWire.mLines[numLine].getName()), pRDToWire.mLines[numLine].isRandom() ? "aleatoire" : "fixe");
		// The action follows: state 1 with a nonzero ON time starts the line, state 0 stops it,
		// and anything else, including state 1 with zero time, sets it to auto.
		xmlBuff += sBuff;
		
	    // l'état de la ligne
            if ( (lineState == 1) && (needONTime != 0) )
		{
			// Il faut lancer la ligne
			beginHour = needONTime / 60; beginMin = needONTime % 60;
			// ON time in minutes becomes hh:mm: 95 gives 01:35.
			sBuff = String.format("<action type=\"LANCERLIGNE\" ><duree>%02d:%02d</duree></action>",
				beginHour, beginMin);
		}
	    else if ( lineState == 0 )
		{
			// Il faut arreter la ligne
			sBuff = "<action type=\"ARRETLIGNE\" ></action>";
		}
		else
		{
			// Il faut auto la ligne
			sBuff = "<action type=\"AUTOLIGNE\" ></action>";
		}
		xmlBuff += sBuff;
		    	
		// Départs
		int [] HourDeb = new int[1];
		// One-element arrays serve as output parameters for getTime.
		int [] HourFin = new int[1];

		xmlBuff += "<departs>";
		// Boucler tous les départs
		for (Nb = 0; Nb < nbSchd; Nb++) {
		    	pRDToWire.mLines[numLine].mSlots[Nb].getTime ( HourDeb, HourFin );
		    	duty = pRDToWire.mLines[numLine].mSlots[Nb].getDays();
		    	// Syntaxe xml d'un départ vide
		    	if ( ((HourDeb[0] < 0) && (HourFin[0] < 0)) || (duty == 0))
		    	{
		    		// A slot with both times negative or a day mask of 0 is sent as this fixed
		    		// empty depart.
		    		sBuff = "<depart debut=\"24:00\" fin=\"24:00\" jours=\"0\"/>";
		    	}
		    	else
		    	{
				// parser les horaires
				beginHour = HourDeb[0] / 60; beginMin = HourDeb[0] % 60;
				// Minutes back to hh:mm: 450 gives 07:30.
				endHour = HourFin[0] / 60; endMin = HourFin[0] % 60;
				// On continue sur les départs
				sBuff = String.format("<depart debut=\"%02d:%02d\" fin=\"%02d:%02d\" jours=\"%d\"/>",
					beginHour, beginMin, endHour, endMin, duty);
			}
			xmlBuff += sBuff;
		}
		xmlBuff += "</departs>";	
		xmlBuff += "</ligne>";

		return xmlBuff;
	}




	/**
	 * Builds the full "eclairage" command: the name only when changed, then every line of
	 * pRDToWire.
	 */
	public String toXmlLighting(ManufacturerData mdToManage, GeneralData pGDToWire,
			LightingData pRDToWire, LightingStatusData pRsdToWire, GeneralData pXmlGdToCompare,
			LightingData pXmlRdToCompare) {
		String xmlBuff = "";
		String sBuff;
		
		xmlBuff += "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		sBuff = String.format("<wfbe commande=\"eclairage\" numeroserie=\"%s\" %s>", mdToManage.getSN(),dateEtHeure());
		xmlBuff += sBuff;

	// Envoyer le nom du produit s'il a changé
		if (pGDToWire.getName().equals(pXmlGdToCompare.getName()) != true) {
			// Sent only when the name differs from pXmlGdToCompare.
			sBuff = String.format("<nomproduit>%s</nomproduit>", XmlModule.escapeXml(pGDToWire.getName()));
			xmlBuff += sBuff;

		}
	// Envoyer chaque ligne
	    	int Nb;
		xmlBuff += "<lignes>";
		for (Nb = 0; Nb < pRDToWire.mLines.length; Nb++) {
		    xmlBuff += toXmlWire(Nb, pRDToWire, pRsdToWire);
		}
		xmlBuff += "</lignes>";
		
	// ajouter end
		xmlBuff += "</wfbe>";

		return xmlBuff;
	}

}
