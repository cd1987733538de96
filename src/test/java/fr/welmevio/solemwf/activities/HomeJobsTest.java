package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BLE_Scanner;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.DisabledControllerDialog;
import fr.welmevio.solemwf.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.ProductFragment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.ble.BleControllers;
import stubs.cloud.CloudServer;

/**
 * The start, the home grid and adding a Bluetooth controller (jobs 1-7), as a person runs them: the
 * app's activities driven one after the other, against the cloud and Bluetooth controller stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private static final String GARDEN = "B20601000A0001F0";
    private static final String TERRACE = "E20601000B0002A5";

    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private CloudServer cloud;
    private BleControllers ble;

    @Before
    public void freshSingletons() {
        for (Class<?> c : new Class<?>[]{DataManager.class, BleManager.class, BLE_Scanner.class,
                ProductFragment.class, DisabledControllerDialog.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    @After
    public void stopAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = opened.get(i);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        BLE_Scanner.getInstance().stopBLEScanDevices();
        if (ble != null) ble.stop();
        if (cloud != null) cloud.stop();
        System.clearProperty("solemwf.cloud");
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void startOpensTheHomeScreenAndFetchesTheBanishedSerialNumbers() throws Exception {
        startCloud();
        SplashActivity splash = open(SplashActivity.class, null);
        idle(1000);
        assertTrue(splash.isFinishing());
        MainActivity main = open(MainActivity.class, started(MainActivity.class));

        // MainActivity asks the cloud for the banished serial numbers with a fresh app token.
        until("blacklist fetched", () -> DataManager.getInstance().checkBlacklisted("E2000000DEAD0001"));
        String token = App.getInstance().getAppToken();
        assertEquals("app", cloud.store().tokens.get(token.substring("Bearer ".length()))[0]);

        // The home screen: the product list, no bottom bar in this flavour, the empty-list holder.
        assertTrue(main.fragment instanceof ProductFragment);
        assertEquals(View.GONE, main.bottomNavigationView.getVisibility());
        assertEquals(main.getString(R.string.app_name), text(main, R.id.enteteTextView));
        assertEquals(View.VISIBLE, main.findViewById(R.id.holder).getVisibility());
    }

    @Test
    public void homeGridSortsSearchesAndRefreshesTheControllers() throws Exception {
        saved(178, GARDEN, "Garden", "C8:B9:61:00:01:F0");
        saved(178, "B20601000D0007C3", "Shed", "C8:B9:61:00:07:C3");
        // No Bluetooth address can be derived from a serial number of this length: it needs re-association.
        saved(226, "E20601000C03", "Pump", "");
        MainActivity main = home();

        Map<String, List<String>> grid = tiles(main);
        assertEquals(List.of("Garden Available"), grid.get("1"));
        assertEquals(List.of("Shed Unavailable"), grid.get("2"));
        assertEquals(List.of("Pump Unavailable"), grid.get("3"));

        // The toolbar search posts a FilterEvent on every change; the grid keeps the matching names.
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("sh", false);
        idle(100);
        assertEquals(Map.of("2", List.of("Shed Unavailable")), tiles(main));
        search.setQuery("", false);
        idle(100);

        // The garden controller stops advertising; once the scan has lost it, pull-to-refresh
        // rebuilds every tile's reachability from what the scan sees, and the spinner stops.
        ble.stop();
        pass(21000);
        SwipeRefreshLayout swipe = main.findViewById(R.id.pullToRefreshContainer);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idle(100);
        assertEquals(List.of("Garden Unavailable", "Shed Unavailable"), tiles(main).get("2"));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void tappingATileOpensTheScreenOfItsController() throws Exception {
        saved(178, GARDEN, "Garden", "C8:B9:61:00:01:F0");
        saved(226, "E20601000C0003B7", "Lawn", "C8:B9:61:00:03:B7");
        saved(178, "B20601000D0007C3", "Shed", "C8:B9:61:00:07:C3").disabled = true;
        saved(226, "E20601000C03", "Pump", "");
        MainActivity main = home();

        tile(main, "Lawn").performClick();
        assertEquals("E20601000C0003B7", started(ToroModuleActivity.class).getStringExtra("deviceSerialNumber"));
        back(main);
        tile(main, "Garden").performClick();
        ToroModuleActivity garden = open(ToroModuleActivity.class, started(ToroModuleActivity.class));
        assertEquals(GARDEN, garden.device.manufacturerData.getSN());
        assertEquals("Garden", text(garden, R.id.enteteTextView));
        back(main);

        // A disabled controller shows its popup and opens nothing.
        tile(main, "Shed").performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(main.getString(R.string.disabledControllerDescription),
                ((TextView) popup.findViewById(R.id.messageTextView)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        popup.dismiss();
        back(main);

        // A controller to associate again opens the Bluetooth help of its category, which lists the
        // nearby controllers of that category.
        tile(main, "Pump").performClick();
        Intent help = started(HelpBlActivity.class);
        assertEquals("E20601000C03", help.getStringExtra("fr.welmevio.solemwf.recovery"));
        HelpBlActivity helpBl = open(HelpBlActivity.class, help);
        assertEquals(List.of("Terrace"), helpRows(helpBl));
    }

    @Test
    public void aKeyedControllerOpensOnceItsKeyIsTyped() throws Exception {
        saved(178, GARDEN, "Garden", "C8:B9:61:00:01:F0");
        MainActivity main = home("garden.code=4321");
        tile(main, "Garden").performClick();
        ToroModuleActivity garden = open(ToroModuleActivity.class, started(ToroModuleActivity.class));
        until("the key asked", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        answer("1234", AlertDialog.BUTTON_POSITIVE);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(main.getString(R.string.cleferronee), title.getText().toString());
        answer("4321", AlertDialog.BUTTON_POSITIVE);
        until("read once the key is typed", () -> garden.hasBeenRead);
        assertEquals(4321, garden.device.generalData.getBluetoothKey());
    }

    @Test
    public void removingAControllerAlsoRemovesItFromTheCloudAccount() throws Exception {
        startCloud();
        // Both controllers are registered in the cloud with the user's account.
        JSONArray modules = new JSONArray();
        for (String[] m : new String[][]{{"m-garden", GARDEN, "Garden"}, {"m-shed", "B20601000D0007C3", "Shed"}}) {
            modules.put(new JSONObject().put("id", m[0]).put("serialNumber", m[1]).put("manufacturerType", "B2")
                    .put("name", m[2]).put("owner", "demo@example.com"));
        }
        synchronized (cloud.store()) {
            cloud.store().load(new JSONObject().put("modules", modules));
        }
        signIn("demo@example.com", "demo1234");
        String user = App.getInstance().getUserJSON().getString("id");
        Product garden = saved(178, GARDEN, "Garden", "C8:B9:61:00:01:F0");
        garden.manufacturerData.setIdIJC("m-garden");
        DataManager.getInstance().saveProduct(garden);
        Product shed = saved(178, "B20601000D0007C3", "Shed", "C8:B9:61:00:07:C3");
        shed.manufacturerData.setIdIJC("m-shed");
        DataManager.getInstance().saveProduct(shed);
        MainActivity main = home();

        // Long press: the context menu titled with the controller's name; "Remove".
        tile(main, "Garden").performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.enlever), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);

        until("removed", () -> !tiles(main).toString().contains("Garden"));
        assertEquals(Map.of("2", List.of("Shed Unavailable")), tiles(main));
        assertFalse(DataManager.getInstance().isDevicePersisted(garden));
        synchronized (cloud.store()) {
            assertFalse(cloud.store().module("m-garden").users.contains(user));
            assertTrue(cloud.store().module("m-shed").users.contains(user));
        }
    }

    @Test
    public void theAddButtonOffersThisFlavoursTwoBluetoothCategories() throws Exception {
        saved(178, GARDEN, "Garden", "C8:B9:61:00:01:F0");
        MainActivity main = home();
        main.findViewById(R.id.FAB).performClick();
        Intent welcome = started(WelcomeActivity.class);
        assertFalse(welcome.getBooleanExtra("fr.welmevio.solemwf.showmsginhelp", true));

        WelcomeActivity categories = open(WelcomeActivity.class, welcome);
        RecyclerView list = categories.findViewById(R.id.recyclerView);
        row(list, "Tempus DC-LCD");
        row(list, "Tempus DC").performClick();
        Intent help = started(HelpBlActivity.class);
        assertEquals(Product.ProductCategory.blip, help.getSerializableExtra("fr.welmevio.solemwf.productCategory"));
        assertEquals(10, help.getIntExtra("fr.welmevio.solemwf.clientCode", 0));
    }

    @Test
    public void aControllerInInstallModeIsNamedKeyedAndAssociated() throws Exception {
        MainActivity main = home();
        HelpBlActivity help = open(HelpBlActivity.class, helpIntent(Product.ProductCategory.blip));
        pass(2500);
        assertEquals(List.of("Terrace"), helpRows(help));
        assertEquals(View.GONE, help.findViewById(R.id.warningTextView).getVisibility());
        helpRow(help, "Terrace").performClick();
        Intent install = started(BleInstallActivity.class);
        assertEquals(TERRACE, install.getStringExtra("deviceSerialNumber"));

        // The install screen identifies the controller, then takes a name and a security key.
        ActivityController<BleInstallActivity> c = Robolectric.buildActivity(BleInstallActivity.class, install).setup();
        opened.add(c);
        BleInstallActivity setup = c.get();
        ListView rows = setup.findViewById(R.id.section1);
        until("identified", rows::isEnabled);
        assertEquals("Terrace", installRow(rows, 0).<TextView>findViewById(R.id.titleTextView).getText().toString());
        installRow(rows, 0).performClick();
        answer("Patio", AlertDialog.BUTTON_POSITIVE);
        installRow(rows, 1).performClick();
        answer("1234", AlertDialog.BUTTON_POSITIVE);

        // The info screen shows the controller's identity; the install screen stays open behind it.
        installRow(rows, 0).findViewById(R.id.alertImageView).performClick();
        c.pause().stop();
        InfoActivity info = open(InfoActivity.class, started(InfoActivity.class));
        assertEquals(TERRACE, text(info, R.id.serieTextView));
        assertEquals("Tempus DC-6", text(info, R.id.typeTextView));
        info.finish();
        c.restart().resume();

        // Associate: the controller leaves install mode with the new name and key, the app saves it
        // and returns to the home screen.
        installRow(rows, 2).performClick();
        until("associated", setup::isFinishing);
        Intent home = started(MainActivity.class);
        Product terrace = DataManager.getInstance().getDevice(TERRACE);
        assertTrue(DataManager.getInstance().isDevicePersisted(terrace));
        assertEquals("Patio", terrace.generalData.getName());
        assertEquals(1234, terrace.generalData.getBluetoothKey());

        // FLAG_ACTIVITY_CLEAR_TOP: the screens from the old home screen up are closed, a new one opens.
        close(help);
        close(main);
        MainActivity back = open(MainActivity.class, home);
        until("shown as reachable", () -> tiles(back).toString().contains("Patio Available"));
    }

    @Test
    public void theDemoRowOpensTheControllerScreenWithoutADevice() throws Exception {
        HelpBlActivity help = open(HelpBlActivity.class, helpIntent(Product.ProductCategory.joro));
        ListView demo = help.findViewById(R.id.demoListView);
        View row = demo.getAdapter().getView(0, null, demo);
        assertEquals(help.getString(R.string.demoMode), ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        demo.performItemClick(row, 0, 0);
        assertTrue(help.isFinishing());

        ToroModuleActivity screen = open(ToroModuleActivity.class, started(ToroModuleActivity.class));
        assertTrue(screen.device.isDemo());
        assertEquals(178, screen.device.manufacturerData.getType());
        pass(5000);
        assertFalse(BleManager.getInstance().isConnected());
    }

    /** Signs in as the login screen does: the user's token, then the user. */
    private void signIn(String email, String password) throws Exception {
        JSONObject login = new JSONObject().put("grant_type", "password").put("username", email).put("password", password);
        Networking.getUserToken(null, login, () -> Networking.getUser(null, null), null);
        until("signed in", () -> App.getInstance().getUserJSON().length() > 0);
    }

    // ------------------------------------------------------------------ the phone's side

    private void startCloud() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        cloud = CloudServer.start(port, null);
        System.setProperty("solemwf.cloud", cloud.baseUrl());
    }

    /** A controller the app already knows, as a former installation left it in the app's files. */
    private static Product saved(int type, String serial, String name, String address) {
        Product p = DataManager.getInstance().createProductWithManufacturerType(type);
        p.manufacturerData.setSN(serial);
        p.manufacturerData.setBleAddress(address);
        p.generalData.setName(name);
        DataManager.getInstance().saveProduct(p);
        return p;
    }

    /**
     * The home screen with the Bluetooth stand-in advertising (its settings file, with these settings
     * changed) and the app scanning, as in the foreground.
     */
    private MainActivity home(String... settings) throws Exception {
        ble = BleControllers.start(BleControllers.settings(settings));
        MainActivity main = open(MainActivity.class, null);
        BLE_Scanner.getInstance().startBLEScanDevices();
        until("scan running", () -> DataManager.getInstance().getNearbyBluetoothDevice(GARDEN) != null);
        pass(2500);
        return main;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The next activity the app started, checked to be of this type. */
    static Intent started(Class<? extends Activity> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Finishes and destroys one of the activities opened here. */
    private void close(Activity activity) {
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() == activity) {
                activity.finish();
                c.pause().stop().destroy();
            }
        }
    }

    /** Back from the screen a tile opened: the home screen resumes. */
    private void back(MainActivity main) {
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() == main) c.pause().resume();
        }
    }

    /** The bound tile of the home grid showing this name. */
    private static View tile(MainActivity main, String name) {
        return row(main.findViewById(R.id.homelist), name).findViewById(R.id.container);
    }

    /** The row of a sectioned list whose title is this text, bound as the list binds it. */
    private static View row(RecyclerView list, String title) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            TextView view = holder.itemView.findViewById(R.id.titleTextView);
            if (view != null && view.getText().toString().equals(title)) return holder.itemView;
        }
        throw new AssertionError("no row " + title);
    }

    /** The Bluetooth help as the "add a module" screen opens it for a category. */
    static Intent helpIntent(Product.ProductCategory category) {
        return new Intent(RuntimeEnvironment.getApplication(), HelpBlActivity.class)
                .putExtra("fr.welmevio.solemwf.clientCode", App.getClientID())
                .putExtra("fr.welmevio.solemwf.productCategory", category);
    }

    /** The tappable part of the help screen's row for this controller. */
    static View helpRow(HelpBlActivity help, String name) {
        ListView list = help.findViewById(R.id.helpListView);
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.nameTextView)).getText().toString().equals(name)) return row.findViewById(R.id.container);
        }
        throw new AssertionError("no controller " + name);
    }

    /** A row of the install screen's list, wired to its item click as a tap delivers it. */
    static View installRow(ListView rows, int position) {
        View row = rows.getAdapter().getView(position, null, rows);
        row.setOnClickListener(v -> rows.performItemClick(v, position, position));
        return row;
    }

    /** Types into the text field of the dialog on screen and presses one of its buttons. */
    static void answer(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(button).performClick();
        idle(100);
    }

    /** The controller names listed by the Bluetooth help screen (its rows after the two instruction rows). */
    static List<String> helpRows(HelpBlActivity help) {
        ListView list = help.findViewById(R.id.helpListView);
        List<String> names = new ArrayList<>();
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nameTextView)).getText().toString());
        }
        return names;
    }

    /**
     * The tiles of the home grid per section tag (1 connected, 2 disconnected, 3 Bluetooth
     * association required), each as "name state", as the grid binds them.
     */
    static Map<String, List<String>> tiles(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.homelist);
        SectionedRecyclerViewAdapter adapter = (SectionedRecyclerViewAdapter) list.getAdapter();
        Map<String, List<String>> tiles = new LinkedHashMap<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            String tag = null;
            for (Map.Entry<String, ?> e : adapter.getSectionsMap().entrySet()) {
                if (e.getValue() == adapter.getSectionForPosition(position)) tag = e.getKey();
            }
            tiles.computeIfAbsent(tag, k -> new ArrayList<>()).add(
                    ((TextView) holder.itemView.findViewById(R.id.titleTextView)).getText() + " "
                            + ((TextView) holder.itemView.findViewById(R.id.connectiviteTextView)).getText());
        }
        return tiles;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the clock run for ms, and real time pass alongside for the app's other threads. */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(2);
            idle(50);
        }
    }

    /**
     * Lets the clock and real time pass (network answers come on other threads) until done: at most
     * 30 s on the clock and 600 real pauses of 20 ms.
     */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertTrue(what, done.getAsBoolean());
    }
}
