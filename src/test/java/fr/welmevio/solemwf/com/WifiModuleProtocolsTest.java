/*
 * Exercises the Wi-Fi module layer under Robolectric, each test starting from a Product created by
 * DataManager. The tests build XML requests with XmlModule and read XML answers back as Bundles,
 * check the URLs that the URL objects return from donneURL, and feed JSON answers to litReponseGET
 * to see which Product fields change. The last test starts stub modules and points the code at
 * them through a system property, then waits for ProductEvents that reach the subscriber below.
 * That subscriber is live only between register and unregister, and the events list it fills is
 * the only state shared between threads.
 */
package fr.welmevio.solemwf.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.solemwf.com.http.traitements.URLInformation;
import fr.welmevio.solemwf.com.http.traitements.URLIrriState;
import fr.welmevio.solemwf.com.http.traitements.URLStatus;
import fr.welmevio.solemwf.com.tcp.XML_BaseLink;
import fr.welmevio.solemwf.com.tcp.XmlModule;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.IrrigationProgram;
import fr.welmevio.solemwf.data_model.models.Output;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.wifi.WifiModules;

/** The rules the Wi-Fi module jobs rest on: XML requests and answers, module URLs, answers parsed, errors. */
@RunWith(RobolectricTestRunner.class)
public class WifiModuleProtocolsTest {

    /**
     * Synchronized because EventBus may post from other threads; iterating such a list still needs
     * the list's own lock, which awaitError takes.
     */
    private final List<ProductEvent> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Called by EventBus only while this instance is registered, which happens only inside
     * errorAnswersOfTheModuleEndTheExchange.
     */
    @Subscribe
    public void onProductEvent(ProductEvent event) {
        events.add(event);
    }

    /**
     * An empty serial leaves the product's serial untouched, so a later parsed answer can supply
     * it.
     */
    private static Product product(int type, String serial) {
        Product p = DataManager.getInstance().createProductWithManufacturerType(type);
        if (!serial.isEmpty()) p.manufacturerData.setSN(serial);
        return p;
    }

    @Test
    public void xmlRequestsAreBuiltAndAnswersParsed() {
        // Week-day bits 0b101 come out as Lu and Me, so bit 0 is Monday and bit 2 is Wednesday;
        // start time 6*60+30 = 390 minutes is written "06:30".
        Product p = product(18, "12060001000003");
        p.generalData.setName("Shed & co");
        IrrigationProgram a = p.irrigationData.mPrograms[0];
        a.setWaterBudget(80);
        a.setCycle(0);
        a.setWeekDays(0b101);
        a.setStartTimeAtIndex(0, 6 * 60 + 30);
        IrrigationProgram c = p.irrigationData.mPrograms[2];
        c.setCycle(4);
        c.setPeriodLength(3);
        c.setSynchroDay(1);
        p.outputs.get(0).setName("Front");
        // Station 0 with 4500 s and program 1 becomes voie num="1", programme="B" and
        // duree="01:15", because 4500 s is 75 minutes.
        p.irrigationData.setEUProgramForStationAtIndex(0, 4500, 1);
        String config = new XmlModule().configurationRequest(p);
        // The date attribute changes with each call, so only the text before it is compared.
        assertTrue(config, config.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe commande=\"configuration\" numeroserie=\"12060001000003\" date="));
        assertTrue(config, config.contains("<nomproduit>Shed &amp; co</nomproduit><irrigation><voies><voie num=\"1\" nom=\"Front\" programme=\"B\" duree=\"01:15\"/>"));
        assertTrue(config, config.contains("<programme type=\"A\" waterbudget=\"80\"><cycle type=\"perso\"><jours><jour val=\"Lu\" /><jour val=\"Me\" /></jours></cycle><departs><depart heure=\"06:30\" /></departs></programme>"));
        // Cycle 4 on program C is written as a periodic cycle carrying the period length and the
        // synchro day.
        assertTrue(config, config.contains("<cycle type=\"periodique\"><periode duree=\"3\" synchro=\"1\" /></cycle>"));
        assertTrue(config.endsWith("</irrigation></wfbe>"));

        XmlModule xml = new XmlModule();
        // A delay of 0 leaves out the delai element entirely, while 3 adds it.
        assertTrue(xml.manualOffRequest("S", 0).contains("<action type=\"OFF\"></action>"));
        assertTrue(xml.manualOffRequest("S", 3).contains("<action type=\"OFF\"><delai>3</delai></action>"));
        // Station index 0 is sent as voie 1, and 90 minutes as "01:30"; program index 2 is sent as
        // letter C.
        assertTrue(xml.manualRunValveRequest("S", 0, 90).contains("<action type=\"LANCERVOIE\"><voie>1</voie><duree>01:30</duree></action>"));
        assertTrue(xml.manualRunProgramRequest("S", 2).contains("<action type=\"LANCERPROGRAMME\"><programme>C</programme></action>"));

        // The serial on the root element ends up in the informations bundle, as the checks below
        // show.
        Bundle answer = xml.parseXml("<?xml version=\"1.0\" encoding=\"utf-8\"?><wfbe numeroserie=\"12060001000003\">"
                + "<informations nom=\"Shed\" software=\"1.15.0\"/><statut><etat>arret</etat><delai>3</delai><encoursvoie>0</encoursvoie></statut>"
                + "<irrigation><programmes><programme type=\"B\" waterbudget=\"90\"><cycle type=\"periodique\"><periode duree=\"3\" synchro=\"1\"/></cycle>"
                + "<departs><depart heure=\"06:30\"/></departs></programme></programmes><voies><voie num=\"2\" nom=\"\" programme=\"B\" duree=\"00:20\"/></voies>"
                + "</irrigation></wfbe>");
        assertEquals("Shed", answer.getBundle("informations").getString("nom"));
        assertEquals("12060001000003", answer.getBundle("informations").getString("numeroserie"));
        assertEquals("arret", answer.getBundle("statut").getString("etat"));
        assertEquals("3", answer.getBundle("statut").getString("delai"));
        // Program type B lands at index 1 of the programmes list, and voie 2 sets index 1 of the
        // station durations: "00:20" gives 1200 seconds.
        IrrigationProgram b = (IrrigationProgram) answer.getParcelableArrayList("programmes").get(1);
        assertEquals(90, b.getWaterBudget());
        assertEquals(4, b.getCycle());
        assertEquals(3, b.getPeriodLength());
        assertEquals(390, b.getStartTimeAtIndex(0));
        assertEquals(1200, b.getDureeStations()[1]);
        // A voie with an empty name comes back named after its number.
        assertEquals("Station 2", ((Output) answer.getParcelableArrayList("outputs").get(1)).getName());

        // Module errors come back as strings under erreurs, and an element the parser does not
        // know is reported there too rather than being skipped.
        assertEquals("busy", xml.parseXml("<wfbe><erreurs><erreur libelle=\"busy\"/></erreurs></wfbe>").getStringArrayList("erreurs").get(0));
        assertTrue(xml.parseXml("<wfbe><hotspots/></wfbe>").getStringArrayList("erreurs").get(0).startsWith("Debut d'element inconnu"));
    }

    @Test
    public void moduleUrlsOfV1AndV2() {
        Product wfis = product(18, "120C0001000001");
        wfis.manufacturerData.setIDWeb("MID1");
        wfis.communicationData.setIPAddress("127.0.0.1");
        // A v1 URL is built from the IP address and the web ID, not from the serial number.
        assertEquals("http://127.0.0.1/v1/module/MID1/information", new URLInformation(wfis, false).donneURL());
        assertEquals("http://127.0.0.1/v1/module/MID1/irristate", new URLIrriState(wfis).donneURL());

        Product smart = product(162, "A20C0001000002");
        smart.manufacturerData.setVSoft("6.1.0");
        smart.communicationData.setIPAddress("127.0.0.1");
        // Type 162 with software 6.1.0 selects the v2 paths, which name the module by its serial
        // number.
        assertTrue(smart.isWifiAndHttpV2());
        assertEquals("http://127.0.0.1/v2/module/A20C0001000002/status", new URLStatus(smart).donneURL());
        // A module behind a gateway: the gateway's serial number, then six digits of its own.
        smart.generalData.setParentSN("0D0C0009000009");
        assertEquals("http://127.0.0.1/v2/module/0D0C0009000009/status/000100", new URLStatus(smart).donneURL());
    }

    @Test
    public void informationAndStatusAnswersAreParsed() {
        Product wfis = product(18, "");
        wfis.generalData.setWebGID("g");
        // Fields of the answer are copied into the product: out gives the output count, mid the
        // web ID, and web "true" gives 1.
        assertEquals(200, new URLInformation(wfis, false).litReponseGET("{\"msn\":\"120C0001000001\",\"mtype\":\"12\",\"out\":\"6\","
                + "\"macaddr\":\"58B961000001\",\"vsoft\":\"4.2.5\",\"mid\":\"M\",\"name\":\"Orchard\",\"web\":\"true\",\"gid\":\"x\",\"mode\":0}"));
        assertEquals(18, wfis.manufacturerData.getType());
        assertEquals(6, wfis.manufacturerData.getNbOut());
        assertEquals("M", wfis.manufacturerData.getIDWeb());
        assertEquals(1, (int) wfis.generalData.getWebSrv());
        // Mode 0 (own access point) clears the site group.
        assertEquals("", wfis.generalData.getWebGID());
        // Another module's answer changes nothing.
        assertEquals(200, new URLInformation(wfis, false).litReponseGET("{\"msn\":\"120C0001000009\",\"name\":\"Other\"}"));
        assertEquals("Orchard", wfis.generalData.getName());

        Product smart = product(162, "");
        // For this v2 answer the asserted output and input counts of 12 and 3 come from the module
        // data, not from the JSON fields.
        assertEquals(200, new URLInformation(smart, true).litReponseGET("{\"msn\":\"A20C0301000002\",\"vsoft\":\"6.1.0\",\"programmingType\":1}"));
        assertEquals(162, smart.manufacturerData.getType());
        assertEquals(12, smart.manufacturerData.getNbOut());
        assertEquals(3, smart.manufacturerData.getNbIn());

        // raindelay 4 is stored as the off state, and time "1:30" as 90 remaining; the default
        // list marks station 2 as faulty.
        assertEquals(200, new URLIrriState(wfis).litReponseGET("{\"state\":\"0\",\"raindelay\":\"4\",\"station\":\"2\",\"time\":\"1:30\",\"default\":[3]}"));
        assertEquals(4, wfis.irrigationStatusData.getOffState());
        assertEquals(90, wfis.irrigationStatusData.getDureeRestante());
        assertTrue(wfis.irrigationStatusData.getStationAnomaly(2));
        // Without a rain delay the off state becomes 255.
        assertEquals(200, new URLIrriState(wfis).litReponseGET("{\"state\":0}"));
        assertEquals(255, wfis.irrigationStatusData.getOffState());

        URLStatus status = new URLStatus(smart);
        // A status answer with rainDelay 0 also yields off state 255, and outputsAlerts [1] marks
        // station 1 as faulty.
        assertEquals(200, status.litReponseGET("{\"watering\":{\"state\":0,\"rainDelay\":0,\"runningStation\":0},\"outputsAlerts\":[1]}"));
        assertEquals(255, smart.irrigationStatusData.getOffState());
        assertTrue(smart.irrigationStatusData.getStationAnomaly(1));
        // An answer without the expected content returns 19, and an error field returns its own
        // number, here 3, instead of 200.
        assertEquals(19, status.litReponseGET("{\"rssi\":3}"));
        assertEquals(3, status.litReponseGET("{\"error\":\"3\"}"));
    }

    /** A module's error answer ends the exchange in error, over XML (erreurs) and over HTTP ({"error"}). */
    @Test
    public void errorAnswersOfTheModuleEndTheExchange() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("wifi-modules.properties")) {
            settings.load(in);
        }
        // Overrides the module list from the resource, so only these two stub modules are started.
        settings.setProperty("modules", "shed,newone");
        WifiModules modules = WifiModules.start(settings);
        // The module code reads this property to reach the stubs, so it must be set before any
        // exchange starts.
        System.setProperty("solemwf.module", modules.baseUrl());
        // Registering before the first request makes sure no event posted by the exchanges is
        // missed.
        EventBus.getDefault().register(this);
        try {
            // This serial is not among the started modules, so reading state over XML must end in
            // a communication error.
            Product unknown = product(18, "12060001000099");
            unknown.communicationData.setIPAddress("127.0.0.20");
            unknown.communicationData.setByNet(true);
            unknown.SetXMLLink(new XML_BaseLink());
            unknown.readState();
            awaitError(unknown);

            Product installing = product(18, "120C0001000004");
            installing.manufacturerData.setIDWeb(modules.module("120C0001000004").mid);
            installing.communicationData.setIPAddress("192.168.240.1");
            installing.communicationData.setByNet(true);
            installing.SetHTTPLink(new HTTP_BaseLink());
            InstalleWFEnClient join = new InstalleWFEnClient();
            join.mSSIDName = "home";
            join.mPWD = "wrong password";
            // Leaving install mode with a wrong password still reaches the module, which records
            // setup, and the exchange still ends in error.
            installing.exitWiFiInstall(join);
            awaitError(installing);
            assertTrue(modules.module("120C0001000004").setup);
        } finally {
            EventBus.getDefault().unregister(this);
            modules.stop();
            System.clearProperty("solemwf.module");
        }
    }

    /**
     * Polls up to 200 times 50 ms, about ten seconds, and idles the main looper each round so that
     * posted work runs. The first event for this exact product, matched by identity, must be
     * ERROR_COM and must leave the product offline.
     */
    private void awaitError(Product p) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            synchronized (events) {
                for (ProductEvent e : events) {
                    if (e.product == p) {
                        assertEquals(ProductEvent.ERROR_COM, e.type);
                        assertFalse(p.communicationData.isOnline());
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("no answer");
    }
}
