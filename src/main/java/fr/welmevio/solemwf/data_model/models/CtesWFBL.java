/*
 * Holds only compile-time constants that the rest of the program reads by name. They are string
 * keys with a shared dotted prefix, integer command, state, result and failure codes, size and
 * count limits, device-type codes, two hardware-address prefixes, a network address, a server host
 * name and two date-time patterns. Every field is a static final primitive or string with a
 * constant initializer, so Java inlines its value into each class that uses it, and changing a
 * value means recompiling those callers. Several groups reuse the same numbers, so a code only has
 * meaning next to the field it was read from.
 */
package fr.welmevio.solemwf.data_model.models;

/**
 * Declares no constructor, so the compiler adds a public no-argument one; every member is static,
 * so callers read values as CtesWFBL.NAME without an instance.
 */
public class CtesWFBL {

    /**
     * Each key differs from the others only after the shared prefix; a key must be unique in one
     * key-value container, because storing a second value under an equal key replaces the first.
     */
    public static final String INBUNDLE_MADRESSE = "fr.welmevio.wfblbases.cteswfbl.madresse";
    public static final String INBUNDLE_SSID = "fr.welmevio.wfblbases.cteswfbl.ssid";
    public static final String INBUNDLE_RSSI = "fr.welmevio.wfblbases.cteswfbl.rssi";
    public static final String INBUNDLE_TYPE = "fr.welmevio.wfblbases.cteswfbl.type";
    public static final String INBUNDLE_MSN = "fr.welmevio.wfblbases.cteswfbl.msn";
    public static final String INBUNDLE_MID = "fr.welmevio.wfblbases.cteswfbl.mid";
    public static final String INBUNDLE_ADRESSEIP = "fr.welmevio.wfblbases.cteswfbl.adresseip";
    public static final String INBUNDLE_NBOUT = "fr.welmevio.wfblbases.cteswfbl.nbout";
    public static final String INBUNDLE_VSOFT = "fr.welmevio.wfblbases.cteswfbl.vsoft";
    public static final String INBUNDLE_NAME = "fr.welmevio.wfblbases.cteswfbl.name";
    public static final String INBUNDLE_IN_DFU = "fr.welmevio.wfblbases.cteswfbl.indfu";
    public static final String INBUNDLE_IN_INST = "fr.welmevio.wfblbases.cteswfbl.ininstall";
    public static final String INBUNDLE_IHARD = "fr.welmevio.wfblbases.cteswfbl.ihard";
    public static final String INBUNDLE_ADVERTISED = "fr.welmevio.wfblbases.cteswfbl.advertised";
    public static final String INBUNDLE_BLEDEVICE = "fr.welmevio.wfblbases.cteswfbl.bledevice";
    public static final String INBUNDLE_NOTIFICATION_CODE_RESULTAT = "fr.welmevio.wfblbases.cteswfbl.resultat";
    public static final String INBUNDLE_NOTIFICATION_URL_ACTION = "fr.welmevio.wfblbases.cteswfbl.urlaction";
    /**
     * Holds the same string as INBUNDLE_BLEDEVICE, so a value written under either key is read
     * back under the other, and the two cannot hold separate values in one container.
     */
    public static final String INBUNDLE_NOTIFICATION_DEVICE = "fr.welmevio.wfblbases.cteswfbl.bledevice";
    public static final String INBUNDLE_NOTIFICATION_FONCTION = "fr.welmevio.wfblbases.cteswfbl.fonction";
    /**
     * Equal to INBUNDLE_MSN, so the same sharing applies as for the device key pair above.
     */
    public static final String INBUNDLE_NOTIFICATION_MSN = "fr.welmevio.wfblbases.cteswfbl.msn";
    public static final String INBUNDLE_NOTIFICATION_PARAMETRE = "fr.welmevio.wfblbases.cteswfbl.parametre";

    // ------> IRRIGATION

    public final static int IRRI_ALL_JRSPERSO_DANS_BASE = 127;
    public final static int IRRI_ALL_JRSPERSO_DANS_WFBL = 254;
    public final static int IRRI_OFF_PERMANENT = 255;
    public final static int IRRI_ON = 0;
    /**
     * IRRI_MAX_PGMES is 3 while the HTTPV2 and V5 limits are 12, so a buffer sized from the first
     * holds nine fewer entries than one sized from either of the others.
     */
    public final static int IRRI_MAX_PGMES = 3;
    public final static int IRRI_MAX_PGMES_HTTPV2 = 12;
    public final static int IRRI_MAX_PGMES_V5 = 12;
    public final static int IRRI_MAX_START_TIME = 8;
    public final static int IRRI_MAX_RAINDELAY = 15;
    public final static int IRRI_MAX_MISTING_STARTEND = 8;
    public final static int IRRI_MISTING_MINSPAN = 5;
    public final static int IRRI_MISTING_MININTERVAL = 30;
    /**
     * Equals REL_TIME_MAXONEDAY at 1440, the count of minutes in a day given by the comment on
     * that constant.
     */
    public final static int IRRI_MAX_MINSTARTTIME = 1440;
    public final static int IRRI_MAX_STATIONS_IP = 6;
    public final static int IRRI_MAX_STATIONS_IS = 12;

    /**
     * The cycle codes run from 0 to 4 without gaps, so a value v names a cycle exactly when 0 <= v
     * <= IRRI_PGM_CYCLE_PERIODIQUE.
     */
    public final static int IRRI_PGM_CYCLE_PERSONNALISE = 0;
    public final static int IRRI_PGM_CYCLE_JOURSPAIRS = 1;
    public final static int IRRI_PGM_CYCLE_JOURSIMPAIRS = 2;
    public final static int IRRI_PGM_CYCLE_JOURSIMPAIRS31 = 3;
    public final static int IRRI_PGM_CYCLE_PERIODIQUE = 4;

    /**
     * These states start at 1, unlike REL_LINE_STATE* and PRG_STATE*, which start at 0, so a zero
     * here matches no named state.
     */
    public final static int IRRI_MISTING_STATEON = 1;
    public final static int IRRI_MISTING_STATEOFF = 2;
    public final static int IRRI_MISTING_STATEAUTO = 3;

    public final static int IRRI_CMD_STOP        = 0x00;
    public final static int IRRI_CMD_TEST        = 0x01;
    public final static int IRRI_CMD_MANUEL_STATION  = 0x02;
    public final static int IRRI_CMD_MANUEL_PROGRAMME  = 0x03;
    public final static int IRRI_CMD_ACQUITTE_STATION  = 0x04;

    // ------< IRRIGATION

    // ------> IRRIGATIONV2
    public final static int IRRI_CMD_STOP_V2        = 0x00;
    /**
     * The V2 set inserts IRRI_CMD_TEST_STATION_V2 at 0x02 and shifts manual station, manual
     * program and acknowledge up by one; manual program is 0x03 in the first set but 0x04 here, so
     * a code must be read against the set it belongs to.
     */
    public final static int IRRI_CMD_TEST_V2        = 0x01;
    public final static int IRRI_CMD_TEST_STATION_V2  = 0x02;
    public final static int IRRI_CMD_MANUEL_STATION_V2  = 0x03;
    public final static int IRRI_CMD_MANUEL_PROGRAMME_V2  = 0x04;
    public final static int IRRI_CMD_ACQUITTE_STATION_V2  = 0x05;
    // ------< IRRIGATIONV2

    // ------> ECLAIRAGE
    public final static int MAX_SENSORS = 5;
    // ------< ECLAIRAGE

    // ------> RELAIS
    public final static int REL_MAX_LIGNES = 4;
    public final static int REL_MAX_SLOTS = 8;
    public final static int REL_TIME_MAXONEDAY = 1440;        // 0 à 1439 minutes une journée.
    /**
     * The BL name limit is 15 and the WF limit is 16, so a 16-character name fits the WF form but
     * not the BL one.
     */
    public final static int REL_TAILLE_SZNOMLIGNEBL  = 15;
    public final static int REL_TAILLE_SZNOMLIGNEWF  = 16;
    /**
     * Equal to REL_TIME_MAXONEDAY, one past the last valid minute 1439, so it never collides with
     * a real time of day; a check such as t < REL_TIME_MAXONEDAY rejects it.
     */
    public final static int REL_TIME_UNUSED = 1440;
    /**
     * Origin and state codes both use 0 and 1, so only the field a value came from decides which
     * meaning applies.
     */
    public final static int REL_LINE_ORIGINE_MANUAL = 0;
    public final static int REL_LINE_ORIGINE_CONFIGURATION = 1;
    public final static int REL_LINE_STATEOFF = 0;
    public final static int REL_LINE_STATEON = 1;
    public final static int REL_LINE_STATEAUTO = 2;
    // ------< RELAIS

    // ------> BRUMISATION
    public final static int PRG_STATE_OFF = 0;
    public final static int PRG_STATE_MAN = 1;
    public final static int PRG_STATE_AUTO = 2;
    public final static int PRG_STATE_AUTO_RANDOM = 3;
    public final static int MASTERVALVE_CMD_MANUAL_STATION = 0;
    public final static int MASTERVALVE_CMD_MANUAL_STOP = 1;
    public final static int STATION_MAX_SLOTS = 200;
    // ------< BRUMISATION

    // ------> MESUREURS
    public final static int MB_MAX_LRXIP = 25;
    public final static int MB_MAX_WFXIP = 8;
    /**
     * MB_MAX_LRXIP and MB_MAX_WFXIP are separate bounds of 25 and 8, and the MB_DETECTE_* codes
     * start at 1, so 0 matches none of them.
     */
    public final static int MB_DETECTE_IRRIGATION = 1;
    public final static int MB_DETECTE_RELAIS = 2;
    public final static int MB_DETECTE_PISCINE = 3;
    public final static int TAILLE_SZNOWFIP = 15;
    /**
     * The V5 station-name limit of 31 is far above the BL and WF limits of 12, so a 20-character
     * name fits only the V5 limit.
     */
    public final static int TAILLE_SZNOMSTATION_V5 = 31;
    public final static int TAILLE_SZNOMSTATIONBL = 12;
    public final static int TAILLE_SZNOMSTATIONWF = 12;
    // ------< MESUREURS

    // ------> IPBL
    public final static int TAILLE_SZNOMBL        = 15;
    /**
     * At 64, TAILLE_SZADCNXWEB is the largest length limit in the class; TAILLE_SZNOMWF at 32
     * equals INPUT_NAME_MAX_LENGTH.
     */
    public final static int TAILLE_SZADCNXWEB     = 64;
    public final static int TAILLE_SZNOMWF        = 32;

    public static final int AGRI_MAX_WINDOWS = 4;

    // ------< IPBL

    // ------< COMMUNS
    public final static int INPUT_NAME_MAX_LENGTH = 32;
    public final static int INPUT_FUNCTION_MAX_LENGTH = 20;
    public final static int TAILLE_NOMPRODUITV6 = 31;
    public final static int TAILLE_NOMPROGRAMME = 31;
    public final static int MAX_BATTERIE_LEVEL = 5;
    public final static int MAX_RSSI_LEVEL = 4;

    public final static int AGRI_CMD_MANUAL_PROGRAM = 2;
    // ------< COMMUNS

    public static final int AGRI_MAX_PGRME_HTTPV2 = 6;


    /**
     * Both prefixes are three colon-separated hex bytes and differ only in the first byte; their
     * letters are upper case, so String.startsWith fails on an address string written in lower
     * case.
     */
    public static final String OUI_WELMEVIO_WIFI = "58:B9:61";
    public static final String OUI_WELMEVIO_BLE = "C8:B9:61";

    /**
     * Neither this address nor the host name below carries a scheme or a port.
     */
    public final static String ADDRESSE_INSTALLATION = "192.168.240.1";
    public final static String URL_SERVEUR = "api.vendor.example";

    // ¨Produits
    public static final int PRG_IRRI = 1;
    public static final int PRG_ECL = 2;
    public static final int PRG_BRUMI = 3;

    /**
     * Both patterns quote T, so it is read as a literal letter between date and time; the V2 form
     * adds a zone field after the seconds, while the plain form has none.
     */
    public static final String SZ_FORMAT_DATEHEURE_V2 =         "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    public static final String SZ_FORMAT_DATEHEURE =         "yyyy-MM-dd'T'HH:mm:ss";

    // Modes de fonctionnement . Serveurs virtuels WiFi;
    public static final int MODE_AP = 0;
    public static final int NOTIFIE_NEW_DEVICE = 1;
    public static final int NOTIFIE_OLD_DEVICE = 2;
    public static final int NOTIFIE_SERVICEINIT = 50;
    public static final int NOTIFIE_CONNEXION_DECONNEXION = 51;
    public static final int NOTIFIE_DEBUT_SSACTION = 52;
    public static final int NOTIFIE_FIN_SSACTION = 53;

    /**
     * Result codes 0x0000 to 0x0005 stay below the failure codes, which start at 0x0A, so any
     * value of 0x0A or more falls in the IECHEC_* range.
     */
    public static final int IRLT_INDEFINI         = 0x0000;
    public static final int IRLT_SUCCES           = 0x0001;
    public static final int IRLT_INTERROMPU       = 0x0002;
    public static final int IRLT_SUCCES_IN_DFU    = 0x0003;
    public static final int IRLT_SUCCES_IN_I      = 0x0004;
    public static final int IRLT_SUCCES_IN_N      = 0x0005;

    /**
     * IECHEC_STARTCODE and IECHEC_INDEFINI are both 0x0A, so they compare equal and cannot both
     * label cases in one switch.
     */
    public static final int IECHEC_STARTCODE      = 0x0A;
    public static final int IECHEC_INDEFINI       = 0x0A;
    public static final int IECHEC_HRSTPS         = 0x0B;
    public static final int IECHEC_CHECKSUM       = 0x0C;
    public static final int IECHEC_PBACTION       = 0x0D;
    public static final int IECHEC_PBPRODUIT      = 0x0E;
    public static final int IECHEC_PBLIAISON      = 0x0F;
    public static final int IECHEC_INITSERVICE    = 0x10;
    public static final int IECHEC_PBNACK         = 0x11;
    public static final int IECHEC_CODAGE_XML     = 0x12;
    public static final int IECHEC_CODAGE_HTTP    = 0x13;

    /**
     * ACTION_MAH and ACTION_REBOOT are both 3, so a test against either one also matches the
     * other; ACTION_IDENTIFIE, at 2, is listed after ACTION_MAH.
     */
    public static final int ACTION_IND = 0;
    public static final int ACTION_TB = 1;
    public static final int ACTION_MAH = 3;
    public static final int ACTION_IDENTIFIE = 2;
    public static final int ACTION_REBOOT = 3;
    public static final int ACTION_PAIRING_MODE = 4;
    public static final int ACTION_FETCH_PHONE_NUMBER = 5;
    public static final int ACTION_SCANNING_MODE = 6;

    /**
     * ACTION_BLE_* codes run from 50 to 56, clear of the 0 to 6 used above, while
     * ACTION_SYNCHRONIZATION and ACTION_NETWORK_SEARCH reuse 0 and 1, the values of ACTION_IND and
     * ACTION_TB.
     */
    public static final int ACTION_BLE_SCANNER = 50;
    public static final int ACTION_BLE_DFUSCAN = 51;
    public static final int ACTION_BLE_LITCLESECURITE = 52;
    public static final int ACTION_BLE_PASSAGEBOOTLOADER = 53;
    public static final int ACTION_BLE_FIN_MODE_INSTALL = 54;
    public static final int ACTION_BLE_DEBUT_INSTALLATION = 55;
    public static final int ACTION_BLE_FIN_INSTALLATION = 56;

    public static final int ACTION_SYNCHRONIZATION = 0;
    public static final int ACTION_NETWORK_SEARCH = 1;

    // URL
    public static final int URL_LISTE_ID = 1;
    public static final int URL_INFORMATION = 2;
    public static final int URL_INSTALLATION = 3;
    public static final int URL_ABORTINST = 4;
    public static final int URL_OTAFU = 5;

    /**
     * NOTIFICATION_END_DNSSD, NOTIFICATION_END_SCANXML and NOTIFICATION_END_WORKURL, at 10 to 12,
     * equal URL_IRRISTATE, URL_IRRICONTROL and URL_IRRICFG below, so the two groups overlap.
     */
    public static final int NOTIFICATION_SERVICE_DNSSD = 9;
    public static final int NOTIFICATION_END_DNSSD = 10;
    public static final int NOTIFICATION_END_SCANXML = 11;
    public static final int NOTIFICATION_END_WORKURL = 12;

    // URL
    public static final int URL_IRRICFG = 12;
    public static final int URL_IRRISTATE = 10;
    public static final int URL_IRRICONTROL = 11;

    // RELAYS
    public static final int URL_INVENTORY = 30;
    public static final int URL_DETECTION = 31;

    public static final int URL_RELAYSTATE = 21;
    public static final int URL_RELAYCONTROL = 22;
    public static final int URL_RELAYCFG = 20;

    // Nouvelles URLS API WF V2;
    public static final int URL_PROGRAMS = 40;
    public static final int URL_CONFIG = 41;
    public static final int URL_STATUS = 42;
    public static final int URL_MANUAL = 43;
    public static final int URL_VALUES = 44;
    public static final int URL_SLOTS = 45;

    // Gestion des permissions
    public static final int MY_PERMISSIONS_REQUEST = 123;

    // Types de modules / Produits
    public static final int MTYPE_JORO = 178;
    public static final int MTYPE_WFMB_EU = 1;
    public static final int MTYPE_WFMB_US = 9;
    public static final int MTYPE_WFOL = 67;
    public static final int MTYPE_WFIP_EU = 0xF2;
    public static final int MTYPE_WFIP_US = 0xFA;
    public static final int MTYPE_LRMB_30_EU = 19;
    public static final int MTYPE_LRMB_30_US = 20;
    public static final int MTYPE_LRMB_10_EU = 16;
    public static final int MTYPE_LRMB_10_US = 17;
    public static final int MTYPE_LRMB_EU = 5;
    public static final int MTYPE_LRMB_US = 13;
    public static final int MTYPE_LR_BST_REACT_EU = 35;
    public static final int MTYPE_LR_BST_REACT_US = 12;

    public static final int MTYPE_LR_BST_25_EU = 8;
    public static final int MTYPE_LR_BST_25_US = 36;
    public static final int MTYPE_LR_BST_AUTONOMOUS_EU = 15;
    public static final int MTYPE_LR_BST_AUTONOMOUS_US = 14;
    public static final int MTYPE_LR_BST_REACT_4G_EU = 40;
    public static final int MTYPE_LR_BST_REACT_4G_US = 41;

    public static final int MTYPE_LR_BST_4G_EU = 37;
    public static final int MTYPE_LR_BST_4G_US = 39;
    public static final int MTYPE_WFIS = 18;
    public static final int MTYPE_BLIS = 34;
    public static final int MTYPE_LRIS_EU = 38;
    public static final int MTYPE_LRIS_US = 46;
    public static final int MTYPE_LRIP_WAN = 26;
    public static final int MTYPE_LRIP_EU = 0xE6;
    public static final int MTYPE_LRIP_US = 0xEE;
    public static final int MTYPE_LRIP_FL_EU = 0xD6;
    public static final int MTYPE_LRIP_FL_US = 0xDE;

    public static final int MTYPE_LRAG_US = 110;
    public static final int MTYPE_LRAG_EU = 102;
    public static final int MTYPE_LRFL_US = 126;
    public static final int MTYPE_LRFL_EU = 117;
    public static final int MTYPE_LRPR_AG_EU = 0x35;
    public static final int MTYPE_LRPR_AG_US = 54;
    public static final int MTYPE_LROL_EU = 0x47;
    public static final int MTYPE_LROL_US = 0x4F;

    public static final int MTYPE_SMART_IS = 162;
    public static final int MTYPE_LRMS_WAN = 28;
    public static final int MTYPE_LRMS_EU = 116;
    public static final int MTYPE_LRMS_US = 124;
    public static final int MTYPE_BLAG = 98;
    public static final int MTYPE_BLOL = 66;
    public static final int MTYPE_BLNR = 82;
    public static final int MTYPE_BLIP = 226;
    /**
     * MTYPE_BLIP2 (4066) and MTYPE_AGRICULTURAL_STATION (0x0f0e, which is 3854) exceed 255, unlike
     * every other type code, so they do not fit in one unsigned byte.
     */
    public static final int MTYPE_BLIP2 = 4066;

    public static final int MTYPE_TAGGY = 254;
    public static final int MTYPE_LRPM_EU = 31;
    public static final int MTYPE_LRPM_US = 32;
    public static final int MTYPE_LRPR_EU = 29;
    public static final int MTYPE_LRPR_US = 30;

    public static final int MTYPE_AGRICULTURAL_STATION = 0x0f0e;

}
