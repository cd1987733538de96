package fr.welmevio.solemwf.com.http;

/**
 * Constantes éventuellement partagées par les différentes
 * classes du package HTTP.
 */
public class CtesHTTPWF {

    /*
    ---------------------> Identifiants DNS_SD (i.e. noms)
     */

    /**
     * Nom long des services DNS-SD pour les télécommandes WelmevioWf
     */
    public static final String SERVICE_NAME_SOLEMWF = "_solemwf._tcp";
    /**
     * Nom long des services DNS-SD pour les télécommandes Jardibric WF
     */
    public static final String SERVICE_NAME_JARDIBRICWF = "_jardibricwf._tcp";
    /**
     * Nom long des services DNS-SD pour les télécommandes WelmevioV2
     */
    public static final String SERVICE_NAME_SOLEMV2 = "_solemv2._tcp";


    /**
     * Nom d'enregistrement TXT "DO"
     */
    public static final String TXT_RECORD_NAME_DO = "DO";

    /**
     * Nom d'enregistrement TXT "MSN"
     */
    public static final String TXT_RECORD_NAME_MSN = "MSN";

    /**
     * Nom d'enregistrement TXT "IS"
     */
    public static final String TXT_RECORD_NAME_IS = "IS";

    /**
     * Adresse MAC du device distant
     */
    public static final String TXT_RECORD_NAME_MAC = "MAC";

    /**
     * Nom d'enregistrement TXT "MID"
     */
    public static final String TXT_RECORD_NAME_MID = "MID";

    /**
     * Nom d'enregistrement TXT "LEVEL"
     */
    public static final String TXT_RECORD_NAME_LEVEL = "LEVEL";

    /**
     * Durée de scan des réseaux mDNS
     */
    public static final int DUREE_SCAN_MDNS = 4;


    /**
     *
     * ---------------------> Infos de connection HTTP
     **/

    public static final String REST_METHOD_GET = "GET"; /* Types de méthodes REST - GET */
    /**
     * HTTP method tokens are case-sensitive, so GET and POST stay upper-case.
     */
    public static final String REST_METHOD_POST = "POST"; /* Types de méthodes REST - POST */

    /**
     * Connection timeout in milliseconds: 5000 means giving up after 5 seconds if the socket to
     * the device cannot be opened.
     */
    public static final int HRSTPS_CONNEXION_SOCKET = 5000; /* ms - Timeout pour établir la connexion socket */
    /**
     * Read timeout in milliseconds, four times the connect timeout: 20000 allows 20 seconds of
     * silence on an open socket before the read fails.
     */
    public static final int HRSTPS_TIMEOUT_SOCKET = 20000; /* ms - Timeout en lecture sur le socket */
    /**
     * Port 80 is the standard HTTP port; the name marks it as a default.
     */
    public static final int TYPE_WF_DFLT_PORT = 80;

    public static final String CLOSING_TAG = "</div>";
    /**
     * Pairs with CLOSING_TAG: text enclosed as <div id="fwupmsg">text</div> lies between the two,
     * so the closing tag must keep matching the element opened here.
     */
    public static final String OPENING_TAG = "<div id=\"fwupmsg\">";

    /*
    ----------------------> Classe Fichiers Binaires
    */

    public static final String SD_CARD_PATH = "/sdcard"; /* Generel */
    /**
     * All three extensions share the value ".bin", so the extension alone cannot tell an
     * application binary, a web image and a WLAN binary apart.
     */
    public static final String APP_BINARIES_EXTENSION = ".bin";
    public static final String WEB_IMAGE_EXTENSION = ".bin";
    public static final String WLAN_BINARY_EXTENSION = ".bin";

    public static final String FILE_APP1 = "app1";
    public static final String FILE_APP2 = "app2";
    public static final String FILE_WLAN = "wlan";
    /**
     * Upper- and lower-case spellings of the same name; String.equals is case-sensitive, so
     * matching one spelling does not match the other.
     */
    public static final String FILE_WLAN_WFW = "WFW";
    public static final String FILE_WLAN_WFW_LOWER = "wfw";
    public static final String FILE_WEBIMAGE = "webImage";

    public static final String UPDATE_TYPE = "UpdateType";

    /**
     * File identifiers are the strings "1" to "4" and do not line up with the REQUEST_CODE values
     * below: the WLAN file is "3" here but request code 2. These four are not final, so any code
     * can reassign them.
     */
    public static String APP1FILE_IDENTIFIER = "1";
    public static String APP2FILE_IDENTIFIER = "2";
    public static String WLANFILE_IDENTIFIER = "3";
    public static String WEBPACKAGE_IDENTIFIER = "4";

    /**
     * Values 1 to 3, distinct from each other; keep them distinct so one code cannot be mistaken
     * for another.
     */
    public static final int REQUEST_CODE_APP_BINARIES = 1;
    public static final int REQUEST_CODE_WLAN_BINARY = 2;
    public static final int REQUEST_CODE_WEB_BINARY = 3;

    public static final String EXTRA_NAME_EXIT = "com.gs.adk.provisioning.Exit";
    public static final String TAG = "FirmwareUpdateActivity";

    /*
    ------------------------> Identifiants et données JSON
     */

    public static final String JSON_DEFAULT = "default";

    /*
    JSON (Java Script Object Notation)
     */

    /**
     * Réponse Json
     */
    public static final String JSON_OUT  = "out";
    /**
     * Erreur Json
     */
    public static final String JSON_ERREUR  = "error";
    /**
     * Action json
     */
    public static final String JSON_ACTION = "action";
    /**
     * Origin json
     */
    public static final String JSON_ORIGIN = "origin";
    /**
     * Description du matériel Json
     */
    public static final String JSON_HOTSPOTS = "hotspots";
    /**
     * Description du Hotspot Json
     */
    public static final String JSON_UN_HOTSPOT = "ht";
    /**
     * SSID json
     */
    public static final String JSON_SSID = "ssid";
    /**
     * Security json
     */
    public static final String JSON_SECURITY = "security";
    /**
     * RSSI json
     */
    public static final String JSON_RSSI = "rssi";
    /**
     * Mot de passe Json
     */
    public static final String JSON_PWD = "pwd";
    /**
     * Mode WIFI json
     */
    public static final String JSON_MODE  = "mode";
    /**
     * Station json
     */
    public static final String JSON_STATIONS  = "stations";
    /**
     * Station_N json
     */
    public static final String JSON_STATION_N  = "s";
    /**
     * Station_nom json
     */
    public static final String JSON_STATION_NOM  = "n";
    /**
     * Station_timing json
     */
    public static final String JSON_STATION_TIME  = "t";
    /**
     * Station_program json
     */
    public static final String JSON_STATION_PROGRAM  = "p";
    /**
     * Station json
     */
    public static final String JSON_STATION  = "station";
    /**
     * Time json
     */
    public static final String JSON_TIME  = "time";
    /**
     * Program json
     */
    public static final String JSON_PROGRAM  = "program";
    /**
     * State json
     */
    public static final String JSON_STATE  = "state";
    /**
     * Sensor json
     */
    public static final String JSON_SENSOR  = "sensor";
    /**
     * Hard json
     */
    public static final String JSON_HARD  = "hard";
    /**
     * Clear json
     */
    public static final String JSON_CLEAR  = "clear";
    /**
     * Batterie json
     */
    public static final String JSON_BATTERY  = "battery";
    /**
     * Version Soft de la MDB
     */
    public static final String JSON_VSOFT  = "vsoft";
    /**
     * Nom de la MDB Soft
     */
    public static final String JSON_NAME  = "name";
    /**
     * Programmes Json
     */
    public static final String JSON_PROGRAMS  = "programs";
    /**
     * Configuration du Programme Json
     * ou Indentifiant "id"
     */
    public static final String JSON_PGM_ID  = "id";
    /**
     * Cycle+Soak Json
     */
    public static final String JSON_PGM_CYCLE  = "cycle";
    /**
     * Nombre de jours Json
     */
    public static final String JSON_PGM_NBDAYS  = "nbdays";
    /**
     * Synchronisation Json
     */
    public static final String JSON_PGM_SYNCHRO  = "synchro";
    /**
     * Watering Budget Json
     */
    public static final String JSON_PGM_WB  = "wb";
    /**
     * Day Json
     */
    public static final String JSON_PGM_DAYS  = "days";
    /**
     * Start times Json
     */
    public static final String JSON_PGM_ST  = "st";
    /**
     * Date Json
     */
    public static final String JSON_CDATE  = "cdate";
    /**
     * Canal Json
     */
    public static final String JSON_CANAL  = "canal";
    /**
     * Alarme Horaires Json
     */
    public static final String JSON_ALARME_HEURE  = "houralarm";
    /**
     * Alarme Pile Json
     */
    public static final String JSON_ALARME_PILE  = "batteryalarm";
    /**
     * Raindelay Json
     */
    public static final String JSON_RAINDELAY  = "raindelay";
    /**
     * (Adresse) Mac Json
     */
    public static final String JSON_MACADDR  = "macaddr";
    /**
     * MID Json
     */
    public static final String JSON_MID  = "mid";
    /**
     * MSN Json
     */
    public static final String JSON_MSN  = "msn";
    /**
     * Type de module Json
     */
    public static final String JSON_MTYPE  = "mtype";
    /**
     * Site Json
     */
    public static final String JSON_WEBSITE  = "site";
    /**
     * Adresse Web
     */
    public static final String JSON_WEBURL  = "url";
    /**
     * GID Json
     */
    public static final String JSON_WEBGID  = "gid";
    /**
     * WEB Json
     */
    public static final String JSON_WEB  = "web";
    /**
     * WFXPX Json
     */
    public static final String JSON_WFMB_WFXPX  = "wfxpx";
    /**
     * Association Json
     */
    public static final String JSON_WFMB_ASSOCIATION  = "association";
    /**
     * Type Json
     */
    public static final String JSON_WFMB_TYPE  = "type";
    /**
     * Sous catégorie
     */
    public static final String JSON_WFMB_CATEGORIE  = "categorie";
    /**
     * Detection
     */
    public static final String JSON_WFMB_DETECTION = "detection";
    /**
     * MSN
     */
    public static final String JSON_WFMB_TBLMSN = "tblmsn";
    /**
     * Lignes d'éclairage
     */
    public static final String JSON_LIGNES = "lines";
    /**
     * Ligne d'éclairage
     */
    public static final String JSON_LIGNE = "line";
    /**
     * ID de la ligne
     */
    public static final String JSON_LIGNE_NUM = "n";
    /**
     * Nom de la ligne
     */
    public static final String JSON_LIGNE_NOM = "name";
    /**
     * Etat de la ligne
     */
    public static final String JSON_LIGNE_ETAT = "state";
    /**
     * Origine de la commande de la ligne
     */
    public static final String JSON_LIGNE_ORIGINE = "origin";
    /**
     * Durée de la ligne
     */
    public static final String JSON_LIGNE_DUREE = "time";
    /**
     * random
     */
    public static final String JSON_LIGNE_RANDOM = "rand";
    /**
     * Temps restant
     */
    public static final String JSON_LIGNE_RESTANTE = "time";
    /**
     * Number of slots
     */
    public static final String JSON_LIGNE_SLOTS = "slots";

    public static final int V2_MAX_PROGRAMME = 2;

    /* JSON des actions */
    public static final String V2_JSON_ACTION  = "action";

    /* JSON des Ordres secondaires possibles complémentaires de action en paramètre de l'ordre GET*/
    public static final String V2_JSON_ON  = "on";
    public static final String V2_JSON_OFF  = "off";
    public static final String V2_JSON_RESET  = "reset";


    /* JSON des Ordres Ajoutés suite à la version V2 */
    public static final String V2_JSON_CLIENTCODE  = "clientCode";
    /**
     * Several constants share the key "name" (also JSON_NAME, JSON_LIGNE_NOM and
     * V2_JSON_PGM_NAME); changing one leaves the others as they are.
     */
    public static final String V2_JSON_NAME  = "name";
    /**
     * "sensor" is also the value of V2_JSON_IRRI_SENSOR and JSON_SENSOR.
     */
    public static final String V2_JSON_SENSOR  = "sensor";
    public static final String V2_JSON_RADIO  = "radio";

    public static final String V2_JSON_PUMP  = "pump";
    public static final String V2_JSON_RELAY  = "relay";

    public static final String V2_JSON_TYPE  = "type";
    public static final String V2_JSON_UNIT  = "unit";
    public static final String V2_JSON_INPUT  = "input";
    public static final String V2_JSON_OUTPUTS  = "outputs";

    /**
     * Threshold keys mix case ("thOn", "thOff"); they must be written exactly so.
     */
    public static final String V2_JSON_THRESHOLDS_ON  = "thOn";
    public static final String V2_JSON_THRESHOLDS_OFF  = "thOff";
    /**
     * MAC addresses come under two keys in V2, "wifiMacAddress" and "bluetoothMacAddress", where
     * JSON_MACADDR has the single "macaddr".
     */
    public static final String V2_JSON_WIFIMACADDR  = "wifiMacAddress";
    public static final String V2_JSON_BLEMACADDR  = "bluetoothMacAddress";

    /* JSON Generaux MASTER */
    public static final String V2_JSON_PROGRAMMINGTYPE  = "programmingType";

    public static final String V2_JSON_IRRI  = "watering";
    public static final String V2_JSON_PGMS  = "programs";
    public static final String V2_JSON_IRRI_PGM  = "program";
    public static final String V2_JSON_PGMS_INDEXES  = "programsIndexes";
    /**
     * Same camel-case rule: "rainDelay" here against "raindelay" in JSON_RAINDELAY.
     */
    public static final String V2_JSON_IRRI_RAINDELAY  = "rainDelay";
    public static final String V2_JSON_IRRI_SENSOR  = "sensor";
    /**
     * "battery" and "rssi" equal JSON_BATTERY and JSON_RSSI; these V2 keys keep the same spelling
     * as the older ones.
     */
    public static final String V2_JSON_IRRI_BATTERY  = "battery";
    public static final String V2_JSON_IRRI_RSSI  = "rssi";
    public static final String V2_JSON_IRRI_STATION  = "station";
    public static final String V2_JSON_IRRI_ORIGIN  = "origin";
    public static final String V2_JSON_IRRI_STATE  = "state";
    public static final String V2_JSON_IRRI_DEFAULTS  = "defaults";
    public static final String V2_JSON_IRRI_RUNNINGSTATION  = "runningStation";
    public static final String V2_JSON_IRRI_RUNNINGPGM  = "runningProgram";
    /**
     * V2 keys are camel-case ("hourAlarm", "batteryAlarm") while JSON_ALARME_HEURE and
     * JSON_ALARME_PILE are all lower-case; JSON keys are case-sensitive, so a key from one set
     * will not match the other.
     */
    public static final String V2_JSON_ALARME_HEURE  = "hourAlarm";
    public static final String V2_JSON_ALARME_PILE  = "batteryAlarm";

    /* JSON DES PROGRAMMES */
    public static final String V2_JSON_PGM_NAME  = "name";
    public static final String V2_JSON_PGM_CHARACTERISTICS  = "programCharacteristics";
    public static final String V2_JSON_PGM_CYCLE  = "cycle";
    public static final String V2_JSON_PGM_WB  = "waterBudget";
    public static final String V2_JSON_PGM_NBDAYS  = "numberOfDays";
    public static final String V2_JSON_PGM_SYNCHRO  = "synchroDay";
    /**
     * The V2 program identifier key is "index", not "id" as in JSON_PGM_ID; V2_JSON_INDEX and
     * V2_JSON_MISTING_INDEX carry the same "index" value.
     */
    public static final String V2_JSON_PGM_ID  = "index";

    public static final String V2_JSON_PGM_ST  = "startTimes";
    public static final String V2_JSON_PGM_ENDTIMES  = "endTimes";
    public static final String V2_JSON_PGM_SD  = "stationsDuration";
    public static final String V2_JSON_PGM_TIMEBETWEENSTATIONS  = "timeBetweenStations";

    public static final String V2_JSON_PGM_CHARACT_SENSOR  = "isUsingSensor";
    public static final String V2_JSON_PGM_CHARACT_RANDOM  = "isRandom";
    /**
     * "mode" is also the value of JSON_MODE.
     */
    public static final String V2_JSON_PGM_CHARACT_MODE  = "mode";
    public static final String V2_JSON_MONTHLYWATERBUDGET  = "monthlyWaterBudget";
    public static final String V2_JSON_MASTERVALVEDELAY  = "masterValveDelay";

    public static final String V2_JSON_RADIOPRODUCTS  = "radioProducts";

    public static final String V2_JSON_PGM_DAYS  = "weekDays";
    public static final String V2_JSON_PGM_ST_DAYS  = "startTimesDays";
    public static final String V2_JSON_PGM_CHARACT_TYPE  = "programType";
    public static final String V2_JSON_PGM_CHARACT_MV  = "isUsingMasterValve";
    public static final String V2_JSON_PGM_CHARACT_BUTTON  = "isUsingButton";
    public static final String V2_JSON_PGM_MISTINGTIMEOFF  = "mistingTimeOff";
    public static final String V2_JSON_PGM_MISTINGTIMEON  = "mistingTimeOn";


    /* JSON des Entrees / Sorties Exchange & Capteurs  EXCHANGE */
    public static final String V2_JSON_IN  = "in";
    public static final String V2_JSON_CURRENT  = "current";
    public static final String V2_JSON_INPUT_OUTPUT_HIGH_RAW_VALUE  = "max";
    /**
     * "mid" is also the value of JSON_MID, so the two keys cannot be told apart within one JSON
     * object.
     */
    public static final String V2_JSON_INPUT_OUTPUT_MIDDLE_RAW_VALUE  = "mid";
    public static final String V2_JSON_INPUT_OUTPUT_LOW_RAW_VALUE  = "min";
    public static final String V2_JSON_INPUT_OUTPUT_HIGH_RAW_VALUE_ACTION  = "amax";
    public static final String V2_JSON_INPUT_OUTPUT_LOW_RAW_VALUE_ACTION  = "amin";
    public static final String V2_JSON_INPUT_OUTPUT_SETTLING_TIME  = "set";
    /**
     * Same value as JSON_OUT ("out").
     */
    public static final String V2_JSON_OUT  = "out";
    /* JSON des Sorties de Master */
    public static final String V2_JSON_SLOTS  = "slots";
    public static final String V2_JSON_FUNCTION  = "function";
    public static final String V2_JSON_INDEX  = "index";
    public static final String V2_JSON_INTERVAL  = "interval";
    public static final String V2_JSON_INPUTS  = "inputs";

    /* JSON du capteur sensorInfo */
    public static final String V2_JSON_INPUTS_ALERTS  = "inputsAlerts";
    public static final String V2_JSON_OUTPUTS_ALERTS  = "outputsAlerts";

    /* JSON des zones/stations */
    public static final String V2_JSON_STATIONS  = "stations";
    public static final String V2_JSON_CALENDARDAYOFF  = "calendarDayOff";
    public static final String V2_JSON_MASTERVALVESTATION  = "usesMasterValve";
    public static final String V2_JSON_SENSORSTATION  = "usesSensor";

    /* JSON des fenêtres */
    public static final String V2_JSON_WINDOWS  = "windows";
    public static final String V2_JSON_START  = "start";
    public static final String V2_JSON_END  = "end";
    /**
     * Same value as JSON_TIME; JSON_STATION_TIME uses "t" instead.
     */
    public static final String V2_JSON_TIME  = "time";

    /* JSON du lighting */
    public static final String V2_JSON_LIGHTING  = "lighting";
    /* JSON de state */
    public static final String V2_JSON_LIGHTING_STATE  = "state";
    public static final String V2_JSON_LIGHTING_ORIGIN  = "origin";
    public static final String V2_JSON_LIGHTING_LIGNE  = "line";
    /* JSON du mistingInfo */
    public static final String V2_JSON_MISTING  = "misting";
    /* JSON de state */
    public static final String V2_JSON_MISTING_STATE  = "state";
    public static final String V2_JSON_MISTING_INDEX  = "index";
    /* JSON des objets de mistingInfo */
    public static final String V2_JSON_MISTING_ISMISTING  = "isMisting";

    /* EXPLORER */
    public static final String V2_JSON_AGRI  = "ag";

    /* dialogTimeStamp */
    public static final String V2_JSON_DIALOGTIME  = "dialogTimeStamp";

}
