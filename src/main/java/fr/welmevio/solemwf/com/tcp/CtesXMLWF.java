/*
 * Holds the constants shared by the XML link with WF devices: a port number, numeric settings,
 * processing state codes and the element names under which the discovery code reads values from
 * parsed XML bundles, such as the serial number, the name and the hotspot list.
 */
package fr.welmevio.solemwf.com.tcp;

public class CtesXMLWF
{
	/**
	 * Has no leading '<', so it matches the last characters of the closing tag of XMLTAG_WFBE.
	 */
	public final static String XML_END_TO_COMPARE = "/wfbe>"; // fin du fichier XML WF

	public final static int SOCKET_PORT_WF = 8255;

	public final static int    NBREEMISSIONS = 3;
	public final static int	    HORSTEMPS_CONNECT	= 400;
	public final static int    HORSTEMPS_GENERAL	= 5;
	/**
	 * DecouverteXML passes these same three values to TcpManager.setCommand as inline arrays.
	 */
	public final static int HRSTEMPS_XML_SECTEUR[] = {1000, 2000, 4000};

	public final static int    FINTRAITEMENT = 3;
	public final static int	    TRT_IDENTIFICATION = 1;  // en cours d'identification

	public static final int	TLL_TRAME_XML			= 4096;

	public final static String XMLTAG_WFBE 			= "wfbe";
	public final static String XMLTAG_INFORMATIONS	= "informations";
	public final static String XMLTAG_HOTSPOTS		= "hotspots";
	public final static String XMLTAG_HOTSPOT		= "hotspot";
	public final static String XMLTAG_ERREURS		= "erreurs";
	public final static String XMLTAG_ERREUR		= "erreur";
	public final static String XMLTAG_TYPE			= "type";
	public final static String XMLTAG_NOM			= "nom";
	public final static String XMLTAG_SSID			= "ssid";
	public final static String XMLTAG_MADRESSE		= "adressemac";
	public final static String XMLTAG_SECURITE		= "securite";
	public final static String XMLTAG_MODE			= "modewifi";
	public final static String XMLTAG_DATE			= "date";
	public final static String XMLTAG_HEURE			= "heure";
	public final static String XMLTAG_VSOFT			= "software";
	public final static String XMLTAG_IHARD			= "hardware";
	/**
	 * DecouverteXML reads the first two hex digits of this value as the manufacturer type and the
	 * next two as the output count.
	 */
	public final static String XMLTAG_MSN			= "numeroserie";

}
