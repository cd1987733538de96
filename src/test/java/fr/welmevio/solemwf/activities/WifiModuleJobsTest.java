package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.github.druk.dnssd.DNSSD;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.http.WiFi_Scanner;
import fr.welmevio.solemwf.com.otafu.OtafuCredentialsCallback;
import fr.welmevio.solemwf.com.otafu.OtafuUtils;
import fr.welmevio.solemwf.com.tcp.Tcp_Scanner;
import fr.welmevio.solemwf.com.tcp.XML_BaseLink;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.InputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNumberPicker;
import org.robolectric.util.ReflectionHelpers;

import stubs.phone.Phone;
import stubs.wifi.Module;
import stubs.wifi.WifiModules;

/**
 * The Wi-Fi module jobs as the app runs them against the module stand-ins on the phone's loopback Wi-Fi network:
 * discovery by DNS-SD and by the XML sweep, installation, firmware upload, the control screens, a relay base's
 * radio modules and a lighting controller's lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class WifiModuleJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, IntentForResult> requests = new HashMap<>();
    private WifiModules modules;

    /** The phone on its Wi-Fi network at 127.0.0.1, with fresh app singletons. */
    @Before
    public void phoneOnWifi() throws Exception {
        for (Class<?> c : new Class<?>[]{DataManager.class, WiFi_Scanner.class, HTTP_BaseLink.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(Tcp_Scanner.class, "sInstance", null);
        ReflectionHelpers.setStaticField(XML_BaseLink.class, "sInstance", null);
        InetAddress phone = InetAddress.getByName("127.0.0.1");
        System.setProperty("solemwf.wifi.address", phone.getHostAddress());
        closeDnsSd();
        Phone.joinWifi(app, phone, "home");
    }

    @After
    public void tearDown() throws Exception {
        WiFi_Scanner.getInstance().stopWiFiScanDevices();
        Tcp_Scanner.getInstance().stopTcpScanDevices();
        for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
        if (modules != null) modules.stop();
        closeDnsSd();
        System.clearProperty("solemwf.module");
        System.clearProperty("solemwf.wifi.address");
    }

    /**
     * The app's DNS-SD responder is opened once per process, on the phone's Wi-Fi address when first used: each test
     * starts with a new one, whose cache holds no module of another test.
     */
    private static void closeDnsSd() throws Exception {
        JmDNS dns = ReflectionHelpers.getStaticField(DNSSD.class, "jmdns");
        if (dns != null) dns.close();
        ReflectionHelpers.setStaticField(DNSSD.class, "jmdns", null);
    }

    /** Starts these modules of the default settings (with changed settings); set-up address URLs go to them. */
    private void modules(String ids, String... changes) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("wifi-modules.properties")) {
            settings.load(in);
        }
        settings.setProperty("modules", ids);
        for (String c : changes) settings.setProperty(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
        modules = WifiModules.start(settings);
        System.setProperty("solemwf.module", modules.baseUrl());
    }

    // ------------------------------------------------------------------ the phone's screen

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        if (!stack.isEmpty()) top().pause();
        ActivityController<T> c = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        stack.add(c);
        return c.get();
    }

    /** Runs the main looper, opens the activities the app starts and closes the finished ones with their result. */
    @SuppressWarnings("unchecked")
    private void follow() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (next.getComponent() == null) continue; // outside the app, e.g. the permission dialog
            IntentForResult forResult = stack.isEmpty() ? null : shadowOf(screen()).getNextStartedActivityForResult();
            open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
            requests.put(screen(), forResult);
        }
        while (stack.size() > 1 && screen().isFinishing()) {
            Activity done = screen();
            stack.remove(stack.size() - 1).pause().stop().destroy();
            IntentForResult r = requests.remove(done);
            if (r != null) shadowOf(screen()).receiveResult(r.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            top().resume();
        }
    }

    /** Lets real and looper time pass (network threads answer) until done, for at most 30 seconds. */
    private void waitUntil(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600; i++) {
            follow();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("timed out waiting for " + what);
    }

    private Activity screen() {
        return top().get();
    }

    private boolean showing(Class<? extends Activity> type) {
        return !stack.isEmpty() && type.isInstance(screen());
    }

    /** The first view on screen showing this text. */
    private View text(String text) {
        for (View v : views(screen().getWindow().getDecorView())) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        }
        return null;
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) all.get(i);
                for (int j = 0; j < g.getChildCount(); j++) all.add(g.getChildAt(j));
            }
        }
        return all;
    }

    /** Taps the row of a list that shows this text. */
    private void tapRow(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (View v : views(list.getChildAt(i))) {
                if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                    View row = list.getChildAt(i);
                    View tap = row;
                    for (View c : views(row)) if (c.hasOnClickListeners() && list.getOnItemClickListener() == null) tap = c;
                    if (!tap.performClick()) list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
                    follow();
                    return;
                }
            }
        }
        fail("no row " + text);
    }

    private static Product nearby(String serial) {
        synchronized (DataManager.getInstance().getNearbyWiFiDevicesList()) {
            for (Product p : DataManager.getInstance().getNearbyWiFiDevicesList()) if (p.manufacturerData.getSN().equals(serial)) return p;
        }
        return null;
    }

    /** The module with this serial number as the app's DNS-SD discovery (or XML sweep) found it. */
    private Product discovered(String serial, boolean xmlSweep) throws Exception {
        if (xmlSweep) Tcp_Scanner.getInstance().startTcpScanDevices();
        else WiFi_Scanner.getInstance().startWiFiScanDevices();
        waitUntil("module " + serial, () -> nearby(serial) != null);
        return nearby(serial);
    }

    /** Opens a device screen on this product as the app does (BaseActivity keeps it and passes its serial number). */
    private <T extends Activity> T openOn(Class<T> type, Product product) {
        DataManager.getInstance().addProductToDevicesList(product);
        return open(type, new Intent().putExtra("deviceSerialNumber", product.manufacturerData.getSN()));
    }

    /** A module of the stand-ins as the phone keeps it once installed: saved in the app's list of modules. */
    private Product known(String serial) {
        Module m = modules.module(serial);
        Product p = DataManager.getInstance().createProductWithManufacturerType(m.type);
        p.manufacturerData.setSN(m.serial);
        p.manufacturerData.setIDWeb(m.mid);
        p.manufacturerData.setVSoft(m.software);
        p.manufacturerData.setNbOut(m.stations);
        p.generalData.setName(m.name);
        DataManager.getInstance().saveProduct(p);
        return p;
    }

    /** Taps the clickable view that holds this text. */
    private void tap(String shownText) throws Exception {
        View v = text(shownText);
        assertTrue("no " + shownText, v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        follow();
    }

    private int count(String shownText) {
        int n = 0;
        for (View v : views(screen().getWindow().getDecorView())) {
            if (v instanceof TextView && shownText.equals(((TextView) v).getText().toString())) n++;
        }
        return n;
    }

    /** Home, then the tap on this saved module's tile once the module is reachable: its screen. */
    private Activity tile(String serial) throws Exception {
        Product product = known(serial);
        open(MainActivity.class, new Intent());
        waitUntil("the module reachable", () -> product.communicationData.isByNet());
        tap(product.generalData.getName());
        return screen();
    }

    /** The screen of this saved module's tile once it has read the module. */
    private ModuleActivity control(String serial) throws Exception {
        ModuleActivity screen = (ModuleActivity) tile(serial);
        waitUntil("the module read", () -> screen.hasBeenRead);
        return screen;
    }

    /** Sets a number picker as the user's scroll does: value, then the picker's change listener. */
    private static void scroll(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        NumberPicker.OnValueChangeListener l = ((ShadowNumberPicker) Shadow.extract(picker)).getOnValueChangeListener();
        if (l != null) l.onValueChange(picker, old, value);
    }

    private void tapItem(int list, int position) throws Exception {
        ListView l = screen().findViewById(list);
        l.performItemClick(l.getChildAt(position), position, 0);
        follow();
    }

    private void back() throws Exception {
        screen().onBackPressed();
        follow();
    }

    private AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Answers the dialog on screen with this button, after typing text in its field if given. */
    private void answer(int button, String typed) throws Exception {
        AlertDialog d = dialog();
        assertTrue("a dialog", d != null);
        if (typed != null) {
            for (View v : views(d.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText(typed);
        }
        d.getButton(button).performClick();
        follow();
    }

    private static boolean text(Dialog dialog, String text) {
        for (View v : views(dialog.getWindow().getDecorView())) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        }
        return false;
    }

    private String string(int id) {
        return app.getString(id);
    }

    private String shown(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    // ------------------------------------------------------------------ jobs

    /** Discovery: the saved modules found on the network (DNS-SD and HTTP, XML sweep) show on the home grid. */
    @Test
    public void modulesOnTheNetworkShowOnTheHomeGridWithTheirState() throws Exception {
        modules("orchard,shed");
        Product orchard = known("120C0001000001");
        Product shed = known("12060001000003");
        Module shedModule = modules.module("12060001000003");
        shedModule.on = false;
        shedModule.rainDelay = 3;
        open(MainActivity.class, new Intent());
        // DNS-SD finds the HTTP module; the XML sweep that home runs for a module of software 1 finds the other.
        waitUntil("both modules reachable", () -> orchard.communicationData.isByNet() && shed.communicationData.isByNet());
        assertEquals("127.0.0.1", orchard.communicationData.getIPAddress());
        assertEquals("127.0.0.20", shed.communicationData.getIPAddress());
        waitUntil("two available tiles", () -> count(string(R.string.available)) == 2);

        tap("Shed");
        assertTrue(showing(ModuleActivity.class));
        ModuleActivity module = (ModuleActivity) screen();
        waitUntil("the module read", () -> module.hasBeenRead);
        assertEquals(3, shed.irrigationStatusData.getOffState());
        waitUntil("its state shown", () -> Utilitaires.ChaineStatut(shed).equals(shown(R.id.stateTextView)));
    }

    /** Job 8: the Wi-Fi help screen lists the modules found by DNS-SD; the tapped one on the LAN is kept. */
    @Test
    public void helpScreenListsTheModulesFoundAndKeepsTheTappedOne() throws Exception {
        modules("orchard,lawn,newone");
        Intent intent = new Intent().putExtra("fr.welmevio.solemwf.productCategory", Product.ProductCategory.wfis);
        HelpWFActivity help = open(HelpWFActivity.class, intent);
        // As the app does when it comes to the foreground.
        WiFi_Scanner.getInstance().startWiFiScanDevices();

        waitUntil("the three modules", () -> DataManager.getInstance().getNearbyWiFiDevicesList().size() == 3);
        Product lawn = nearby("A20C0001000002");
        assertEquals(162, lawn.manufacturerData.getType());
        assertTrue(lawn.isWifiAndHttpV2());
        assertEquals("Lawn", lawn.generalData.getName());
        waitUntil("the WF-IS rows", () -> text("Orchard") != null && text("WF-IS 0004") != null);

        tapRow(help.findViewById(R.id.helpListView), "Orchard");
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        Product orchard = DataManager.getInstance().getDevice("120C0001000001");
        assertEquals("127.0.0.1", orchard.communicationData.getIPAddress());
        assertEquals("00000000000000000000000000000001", orchard.manufacturerData.getIDWeb());
        assertEquals("home", orchard.generalData.getSsidInstall());
    }

    /** Job 8 for a WF-IP below firmware 4: the help screen sweeps the network for XML modules. */
    @Test
    public void helpScreenListsAnXmlModuleFoundByTheSweep() throws Exception {
        modules("shed", "shed.serial=F2060001000003", "shed.software=3.2.0");
        open(HelpWFActivity.class, new Intent().putExtra("fr.welmevio.solemwf.productCategory", Product.ProductCategory.wfip));
        waitUntil("the WF-IP's row", () -> text("Shed") != null);
    }

    /** Job 9: a module on its own access point joins the home network (client mode), over HTTP. */
    @Test
    public void installsAModuleOnTheHomeNetworkOverHttp() throws Exception {
        modules("newone", "newone.software=4.2.5");
        Product product = discovered("120C0001000004", false);
        InstallActivity install = openOn(InstallActivity.class, product);
        waitUntil("the module's networks", () -> product.installationData.listeHotSpots.size() == 2);
        // From here on the app addresses the module at its set-up address, which solemwf.module sends to the stand-in.
        assertEquals("192.168.240.1", product.communicationData.getIPAddress());

        tapRow(install.findViewById(R.id.section1), string(R.string.modeclientwifi));
        assertTrue(showing(SSIDActivity.class));
        tapRow(screen().findViewById(R.id.hotspotsList), "home");
        answer(DialogInterface.BUTTON_POSITIVE, "garden123");
        screen().findViewById(R.id.sendButton).performClick();
        waitUntil("the final screen", () -> showing(LastActivity.class));
        assertEquals("home", shown(R.id.middleTextView));

        Module module = modules.module("120C0001000004");
        assertFalse(module.setup);
        assertFalse(module.accessPoint);
        assertEquals("home", module.ssid);
    }

    /** Job 10: a module on its own access point becomes a protected access point, over XML. */
    @Test
    public void makesAModuleAnAccessPointOverXml() throws Exception {
        modules("greenhouse");
        Product product = discovered("12060001000005", true);
        assertEquals("127.0.0.21", product.communicationData.getIPAddress());
        InstallActivity install = openOn(InstallActivity.class, product);
        waitUntil("the offer of the newer firmware", () -> dialog() != null);
        answer(DialogInterface.BUTTON_NEGATIVE, null);
        assertEquals(1, product.installationData.listeHotSpots.size());

        tapRow(install.findViewById(R.id.section1), string(R.string.modeapwifi));
        assertTrue(showing(AccessActivity.class));
        ((EditText) screen().findViewById(R.id.ssidEditText)).setText("greenhouse-ap");
        screen().findViewById(R.id.radio_wpa2).performClick();
        ((EditText) screen().findViewById(R.id.pwdEditText)).setText("tomatoes42");
        screen().findViewById(R.id.sendButton).performClick();
        // Another app comes in front while the module answers: the screen ends the installation on its return.
        Module module = modules.module("12060001000005");
        top().pause();
        int[] polls = {0};
        waitUntil("the module's answer", () -> module.accessPoint && ++polls[0] > 3);
        top().resume();
        waitUntil("the final screen", () -> showing(LastActivity.class));
        assertEquals("greenhouse-ap", shown(R.id.middleTextView));

        assertTrue(module.accessPoint);
        assertEquals("greenhouse-ap", module.ssid);
        assertEquals("WPA2", module.apSecurity);
        // The only network seen is on channel 6: the app picks the middle one of five free channels.
        assertEquals(3, module.apChannel);
    }

    /** Job 11: the module is renamed on the install screen, then its installation skipped, over HTTP. */
    @Test
    public void renamesThenSkipsTheInstallationOverHttp() throws Exception {
        modules("newone", "newone.software=4.2.5");
        Product product = discovered("120C0001000004", false);
        InstallActivity install = openOn(InstallActivity.class, product);
        waitUntil("the module's name", () -> text("WF-IS 0004") != null);

        tapRow(install.findViewById(R.id.section1), "WF-IS 0004");
        answer(DialogInterface.BUTTON_POSITIVE, "Vegetable patch");
        assertTrue(text("Vegetable patch") != null);
        tapRow(install.findViewById(R.id.section1), string(R.string.ignorerinstall));
        waitUntil("the final screen", () -> showing(LastActivity.class));
        assertEquals("home", shown(R.id.middleTextView));

        Module module = modules.module("120C0001000004");
        assertFalse(module.setup);
        assertEquals("home", module.ssid);
    }

    /** Job 12: the install screen offers the newer firmware; the images are posted to the module over HTTP. */
    @Test
    public void updatesTheFirmwareDuringTheInstallation() throws Exception {
        modules("newone");
        Product product = discovered("120C0001000004", false);
        openOn(InstallActivity.class, product);
        waitUntil("the offer of the newer firmware", () -> dialog() != null);
        answer(DialogInterface.BUTTON_POSITIVE, null);
        waitUntil("the end of the update", () -> dialog() != null && text(dialog(), string(R.string.majterminee)));
        answer(DialogInterface.BUTTON_POSITIVE, null);
        assertTrue(showing(LastActivity.class));
        assertEquals(string(R.string.modulemaj), shown(R.id.upperTextView));

        Module module = modules.module("120C0001000004");
        assertEquals(List.of("app1", "app2", "wlan"), module.uploaded);
        assertEquals("4.2.5", module.software);
        assertEquals("4.2.5", product.manufacturerData.getVSoftString());
    }

    /** Job 13: images picked from the phone's storage are posted from the OTAFU screen; the module's page is shown. */
    @Test
    public void uploadsFirmwareFilesPickedOnThePhone() throws Exception {
        modules("orchard", "orchard.software=4.1.0");
        Product product = discovered("120C0001000001", false);
        // The picker lists /sdcard: a folder there holds the two application images.
        Path sdcard = Path.of("/sdcard");
        boolean made = !Files.exists(sdcard);
        Path folder = Files.createTempDirectory(Files.createDirectories(sdcard), "otafu");
        try {
            for (String part : new String[]{"app1", "app2"}) {
                try (InputStream in = getClass().getResourceAsStream("/res/raw/wf_is_912_4_2_5_" + part + ".bin")) {
                    Files.copy(in, folder.resolve("wf_is_912_4_2_5_" + part + ".bin"), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            OtafuActivity otafu = openOn(OtafuActivity.class, product);
            otafu.findViewById(R.id.buttonSelct).performClick();
            follow();
            assertTrue(showing(OtafuListActivity.class));
            // Back climbs one folder, then closes the picker at /sdcard/.
            tapRow(screen().findViewById(R.id.listotafu), folder.getFileName() + "/");
            screen().onBackPressed();
            follow();
            assertTrue(showing(OtafuListActivity.class));
            screen().onBackPressed();
            follow();
            assertTrue(showing(OtafuActivity.class));
            otafu.findViewById(R.id.buttonSelct).performClick();
            follow();
            tapRow(screen().findViewById(R.id.listotafu), folder.getFileName() + "/");
            tapRow(screen().findViewById(R.id.listotafu), "wf_is_912_4_2_5_app1.bin");
            assertTrue(showing(OtafuActivity.class));
            assertEquals(folder + "/wf_is_912_4_2_5_app2.bin", shown(R.id.editTextPathApp2));

            otafu.findViewById(R.id.buttonUpLoad).performClick();
            waitUntil("the module's answer", () -> dialog() != null && text(dialog(), "Firmware update successful, version 4.2.5"));

            // A module that refuses an upload (401) asks for a login: the dialog hands over what is typed in its fields.
            String[] given = new String[2];
            OtafuUtils.showCredentialsDialog(otafu, new OtafuCredentialsCallback() {
                @Override
                public void onCredentialsObtained(String login, String password) {
                    given[0] = login;
                    given[1] = password;
                }

                @Override
                public void onBackKeyPressed() {
                }
            });
            List<View> fields = new ArrayList<>();
            for (View v : views(dialog().getWindow().getDecorView())) if (v instanceof EditText) fields.add(v);
            ((EditText) fields.get(0)).setText("gardener");
            ((EditText) fields.get(1)).setText("s3cret");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            follow();
            assertEquals("gardener", given[0]);
            assertEquals("s3cret", given[1]);
        } finally {
            for (Path f : Files.list(folder).toArray(Path[]::new)) Files.delete(f);
            Files.delete(folder);
            if (made) Files.delete(sdcard);
        }
        assertEquals(List.of("app1", "app2"), modules.module("120C0001000001").uploaded);
        assertEquals("4.2.5", modules.module("120C0001000001").software);
    }

    /** Job 21 (and the generic program screen): program and station changes sent, then a manual run, over HTTP v1. */
    @Test
    public void programStationAndManualScreensOverHttp() throws Exception {
        modules("orchard");
        ModuleActivity home = control("120C0001000001");
        Product orchard = home.device;
        Module module = modules.module("120C0001000001");

        tap(string(R.string.programmes).toUpperCase());
        assertTrue(showing(ProgramActivity.class));
        tapItem(R.id.section1, 1);
        scroll(dialog().findViewById(R.id.wbPicker), 13);
        answer(DialogInterface.BUTTON_POSITIVE, null);
        back();
        tap(string(R.string.stations).toUpperCase());
        assertTrue(showing(ValvesActivity.class));
        tapItem(R.id.section1, 0);
        scroll(dialog().findViewById(R.id.hourPicker), 0);
        scroll(dialog().findViewById(R.id.minutePicker), 25);
        answer(DialogInterface.BUTTON_POSITIVE, null);
        back();

        View send = home.findViewById(R.id.sendButton);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        waitUntil("the programming sent", () -> module.wb[0] == 130 && module.stationSeconds[0] == 25 * 60);
        waitUntil("and read back", () -> orchard.irrigationData.mPrograms[0].getWaterBudget() == 130 && send.getVisibility() != View.VISIBLE);
        assertEquals(25 * 60, orchard.irrigationData.getEUWateringDurationForStationAtIndex(0));

        tap(string(R.string.manuel).toUpperCase());
        assertTrue(showing(ManualActivity.class));
        screen().findViewById(R.id.button2).performClick();
        screen().findViewById(R.id.sendButton).performClick();
        waitUntil("station 2 watering", () -> orchard.irrigationStatusData.getEncoursStation() == 2);
        assertEquals(2, module.running()[0]);
        assertEquals(10, orchard.irrigationStatusData.getDureeRestante());
    }

    /** Job 22: irrigation switched off with a rain delay, then on again, over XML. */
    @Test
    public void switchesIrrigationOffForThreeDaysThenOnOverXml() throws Exception {
        modules("shed");
        ModuleActivity home = control("12060001000003");
        Product shed = home.device;
        Module module = modules.module("12060001000003");

        tap((string(R.string.on) + " / " + string(R.string.off)).toUpperCase());
        assertTrue(showing(OnOffActivity.class));
        screen().findViewById(R.id.offRadioButton).performClick();
        scroll(screen().findViewById(R.id.offDaysPicker), 3);
        screen().findViewById(R.id.sendButton).performClick();
        waitUntil("irrigation off for 3 days", () -> shed.irrigationStatusData.getOffState() == 3);
        assertFalse(module.on);
        assertEquals(3, module.rainDelay);

        screen().findViewById(R.id.onRadioButton).performClick();
        waitUntil("irrigation on", () -> shed.irrigationStatusData.getOffState() == 0);
        assertTrue(module.on);
    }

    /** Job 21 over HTTP v2 (SMART-IS): a program change sent to the programs endpoint and read back. */
    @Test
    public void programChangeOverHttpV2() throws Exception {
        modules("lawn");
        ModuleActivity home = control("A20C0001000002");
        Product lawn = home.device;
        Module module = modules.module("A20C0001000002");

        tap(string(R.string.programmes).toUpperCase());
        tapItem(R.id.section1, 1);
        scroll(dialog().findViewById(R.id.wbPicker), 7);
        answer(DialogInterface.BUTTON_POSITIVE, null);
        back();
        home.findViewById(R.id.sendButton).performClick();
        waitUntil("the program sent", () -> module.programs[0].optInt("waterBudget") == 70);
        waitUntil("and read back", () -> lawn.irrigationData.mPrograms[0].getWaterBudget() == 70
                && home.findViewById(R.id.sendButton).getVisibility() != View.VISIBLE);
    }

    /**
     * Job 26 on a Wi-Fi relay base (WF-MB) over HTTP v1: the inventory of its radio modules, the detection and
     * association of the one in range, the screen of a module the phone keeps read through the base, then a
     * dissociation. A new module is registered on the user's cloud account before it opens: without an account
     * (this flavour), its row opens nothing.
     */
    @Test
    public void relayBaseDetectsAssociatesAndDissociatesItsRadioModulesOverHttp() throws Exception {
        modules("yard,bed,hedge");
        known("F20400B7010107");
        modules.module("F20400B7010107").on = false;
        modules.module("F20400B7010107").rainDelay = 2;
        BorneActivity base = (BorneActivity) tile("01000001000006");
        waitUntil("the inventory", () -> base.device.relayInventory.associatedDevices.size() == 1 && text("Bed valves") != null);

        tapItem(R.id.section4, 0);
        assertTrue(showing(BorneDetectActivity.class));
        waitUntil("the module in range detected", () -> text("Hedge valves") != null);
        tapItem(R.id.section1, 0);
        screen().findViewById(R.id.sendButton).performClick();
        waitUntil("both modules on the base", () -> showing(BorneActivity.class) && base.device.relayInventory.associatedDevices.size() == 2);
        assertTrue(modules.module("F20400B7020108").associated);

        tapRow(base.findViewById(R.id.section3), "Hedge valves");
        assertTrue(showing(BorneActivity.class));
        tapRow(base.findViewById(R.id.section3), "Bed valves");
        ModuleActivity bed = (ModuleActivity) screen();
        waitUntil("the module read through the base", () -> bed.hasBeenRead);
        assertEquals("01000001000006", bed.device.generalData.getParentSN());
        assertEquals(2, bed.device.irrigationStatusData.getOffState());
        back();
        waitUntil("the base's screen idle", () -> !App.getInstance().getInfoManager().isShowing());

        ListView rows = base.findViewById(R.id.section3);
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE, null);
        waitUntil("a module dissociated", () -> base.device.relayInventory.associatedDevices.size() == 1);
        assertFalse(modules.module("F20400B7010107").associated);
        assertEquals("Hedge valves", DataManager.getInstance().getDevice(base.device.relayInventory.associatedDevices.get(0)).generalData.getName());
    }

    /** A detection that finds no module in the base's range stops after two minutes: the base's screen says so, the base stops detecting. */
    @Test
    public void relayBaseDetectionWithNoModuleInRangeTimesOut() throws Exception {
        modules("yard");
        BorneActivity base = (BorneActivity) tile("01000001000006");
        waitUntil("the base online", () -> base.device.communicationData.isOnline());
        tapItem(R.id.section4, 0);
        waitUntil("the detection running", () -> modules.module("01000001000006").detecting);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        follow();
        assertTrue(showing(BorneActivity.class));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && text(d, string(R.string.noBatteryModulesFoundMessage))));
        waitUntil("the detection stopped", () -> !modules.module("01000001000006").detecting);
    }

    /** Job 31 on a Wi-Fi lighting controller (WF-OL) over HTTP v1: a line switched on, then a line's time slot sent. */
    @Test
    public void lightingLineSwitchedOnAndSlotSentOverHttp() throws Exception {
        modules("porch");
        Module porch = modules.module("43040001000009");
        porch.lineState[1] = 0;
        LightActivity lights = (LightActivity) tile("43040001000009");
        waitUntil("the lines read", () -> lights.hasBeenRead);
        ListView lines = lights.findViewById(R.id.lightListView);
        assertEquals(0, lights.device.lightingStatusData.getState(1));

        ((RadioGroup) lines.getChildAt(1).findViewById(R.id.offOnAutoRadioGroup)).check(R.id.onRadioButton);
        follow();
        lights.findViewById(R.id.sendButton).performClick();
        waitUntil("line 2 on", () -> porch.lineState[1] == 1 && lights.device.lightingStatusData.getState(1) == 1);

        lines.getChildAt(0).findViewById(R.id.programButton).performClick();
        follow();
        tapItem(R.id.slotListView, 0);
        assertTrue(showing(SlotActivity.class));
        TimePicker from = screen().findViewById(R.id.debutTimePicker);
        from.setCurrentHour(19);
        from.setCurrentMinute(15);
        screen().findViewById(R.id.optionTextView).performClick();
        follow();
        back();
        lights.findViewById(R.id.sendButton).performClick();
        waitUntil("the slot sent", () -> porch.lineSlots[0].optString(0).startsWith((19 * 60 + 15) + "|"));
    }
}
