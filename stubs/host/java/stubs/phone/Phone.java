// Stand-in for the phone: its screen, touch, radios and push delivery, around the real app in Robolectric. It starts
// the stand-ins the app talks to on loopback, launches the app from its launcher and follows its navigation.
// Run: stubs/phone.sh (commands on standard input, one a line; the screen is printed after each), or in a
// Robolectric test: Phone phone = Phone.start(); phone.command("show").
// Settings (system properties): solemwf.cloud (default http://127.0.0.1:8480), stubs.cloud.seed,
// stubs.ble.controllers, stubs.wifi.modules, stubs.places, solemwf.module, solemwf.wifi.address (the phone's Wi-Fi
// address, default 127.0.0.1).
// Commands: show | tap <id or text> [in <row text>] | type <id> <text> | set [<id>] <value> | pick <n> |
//   scroll [down|up] [<id>] | refresh | menu <id or title> | long <id or text> [in <row text>] | back |
//   wait <seconds> | screenshot <file.png> | launch <Activity> [key=value ...] | push <json> | action <button> | quit
package stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import fr.welmevio.solemwf.com.fcm.MyFcmListenerService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.ble.BleControllers;
import stubs.camera.PhoneCamera;
import stubs.cloud.CloudServer;
import stubs.wifi.WifiModules;

/** The phone around the app: starts the stand-ins, launches the app, and plays its screen and touch. */
public class Phone {

    /** The phone session on standard input, run by {@link #main} through JUnit so that Robolectric hosts it. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h891dp", shadows = {Places.class, PhoneCamera.class}) // a common phone's screen
    public static class Session {
        @Test
        public void session() throws Exception {
            PhoneCamera.install();
            Places.load();
            Phone phone = start();
            System.out.print(phone.command("show"));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; !phone.quit && (line = in.readLine()) != null; System.out.flush()) {
                System.out.print(phone.command(line));
            }
            phone.stop();
        }
    }

    /** An activity on the back stack, who started it, and the request code if it was for a result. */
    private record Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int request) {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final StringBuilder notes = new StringBuilder();
    private Activity last;
    private int toasts;
    private CloudServer cloud;
    private BleControllers ble;
    private WifiModules wifi;
    private boolean quit;

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // Real text and pictures on screenshots; Robolectric ships no native graphics for Linux on Arm.
        boolean linuxArm = System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").equals("aarch64");
        if (System.getProperty("robolectric.graphicsMode") == null && !linuxArm) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Switches the radios on, starts the stand-ins and launches the app; call it inside a Robolectric test. */
    public static Phone start() throws Exception {
        Phone phone = new Phone();
        phone.radios();
        phone.hosts();
        phone.launch();
        return phone;
    }

    public void stop() {
        // The app's screens close with the phone, so none stays alive (or holds the app's singletons) after it.
        for (int top = stack.size() - 1, i = top; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.remove(i).controller();
            if (c.get().isDestroyed()) continue;
            if (i == top) c.pause().stop();
            c.get().finish();
            c.destroy();
        }
        if (cloud != null) cloud.stop();
        if (ble != null) ble.stop();
        if (wifi != null) wifi.stop();
        cloud = null;
        ble = null;
        wifi = null;
    }

    /** Runs one command and returns what it printed and the screen after it. */
    public String command(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        try {
            switch (w[0]) {
                case "": case "show": break;
                case "tap": click(target(arg), false); break;
                case "long": click(target(arg), true); break;
                case "type": type(arg); break;
                case "set": set(arg); break;
                case "pick": pick(Integer.parseInt(arg.trim())); break;
                case "scroll": scroll(arg); break;
                case "refresh": refresh(); break;
                case "menu": menu(arg); break;
                case "back": back(); break;
                case "wait": pass(Math.round(Double.parseDouble(arg) * 1000)); break;
                case "screenshot": screenshot(arg); break;
                case "launch": launch(arg); break;
                case "push": push(new JSONObject(arg)); break;
                case "action": action(arg); break;
                case "quit": quit = true; stop(); return "bye\n";
                default: notes.append("unknown command: ").append(w[0]).append('\n');
            }
            follow();
        } catch (Throwable e) {
            e.printStackTrace();
            notes.append("error: ").append(e).append('\n');
            for (Throwable c = e.getCause(); c != null; c = c.getCause()) notes.append("  caused by: ").append(c).append('\n');
        }
        return screen();
    }

    // ------------------------------------------------------------------ start

    /** Permissions granted, Bluetooth on, Wi-Fi connected with the phone's address (location is on already). */
    private void radios() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        joinWifi(app, InetAddress.getByName(System.getProperty("solemwf.wifi.address", "127.0.0.1")), "phone-wifi");

        // A browser, for the web links that the app hands to another app.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
    }

    /** Wi-Fi on, and connected to this network with this address. */
    public static void joinWifi(Application app, InetAddress address, String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(address);
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNet);
        shadowOf(net).setActiveNetworkInfo(wifiNet);
    }

    /** The stand-ins on loopback, and the settings that point the app at them. */
    private void hosts() throws Exception {
        cloud = CloudServer.start(0, null);
        if (System.getProperty("solemwf.cloud") == null) System.setProperty("solemwf.cloud", cloud.baseUrl());
        ble = BleControllers.start();
        wifi = WifiModules.start((String) null);
        if (System.getProperty("solemwf.module") == null) System.setProperty("solemwf.module", wifi.baseUrl());
    }

    /** As the launcher does: the app's MAIN/LAUNCHER activity, after the libraries' start-up providers. */
    private void launch() {
        // The merged manifest of a real build declares this library provider; the app's own manifest does not.
        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.INITIALIZED) {
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        }
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        follow();
    }

    // ------------------------------------------------------------------ navigation

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller().get();
    }

    /** Runs what is due on the main thread, opens the activities the app started and closes the finished ones. */
    private void follow() {
        for (int guard = 0; guard < 50; guard++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                IntentForResult r = last == null ? null : shadowOf(last).getNextStartedActivityForResult();
                open(next, r == null ? -1 : r.requestCode);
                continue;
            }
            int finished = -1;
            for (int i = 0; i < stack.size(); i++) if (stack.get(i).controller().get().isFinishing()) finished = i;
            if (finished < 0) return;
            close(finished);
        }
    }

    private void open(Intent intent, int request) {
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo info = resolved == null ? null : resolved.activityInfo;
        Activity caller = top();
        if (info == null || !info.packageName.equals(app.getPackageName())) {
            notes.append("(outside the app: ").append(intent).append(")\n");
            if (request >= 0 && caller != null) shadowOf(caller).receiveResult(intent, Activity.RESULT_CANCELED, null);
            return;
        }
        int from = stack.size();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) from = 0;
        else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) if (stack.get(i).controller().get().getClass().getName().equals(info.name)) from = i;
        }
        for (int i = stack.size() - 1; i >= from; i--) {
            ActivityController<? extends Activity> c = stack.remove(i).controller();
            if (c.get() == caller) c.pause().stop();
            c.get().finish();
            c.destroy();
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1).controller();
        if (below != null && below.get() != caller) below = null;
        if (below != null) below.pause();
        Intent started = new Intent(intent).setComponent(new ComponentName(app.getPackageName(), info.name));
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), started).setup();
        } catch (ClassNotFoundException | RuntimeException e) {
            if (below != null) below.resume();
            throw new IllegalStateException("crash starting " + info.name, e);
        }
        stack.add(new Entry(c, caller, intent, request));
        last = c.get();
        if (below != null) below.stop();
    }

    /** Removes a finished activity; if it was on top, the one below comes back and gets its result. */
    private void close(int i) {
        boolean wasTop = i == stack.size() - 1;
        Entry e = stack.remove(i);
        Activity a = e.controller().get();
        if (wasTop) e.controller().pause();
        Activity below = top();
        if (wasTop && below != null) stack.get(stack.size() - 1).controller().restart();
        if (e.request() >= 0 && e.caller() != null && !e.caller().isDestroyed()) {
            shadowOf(e.caller()).receiveResult(e.intent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        if (wasTop && below != null) stack.get(stack.size() - 1).controller().resume().topActivityResumed(true);
        if (wasTop) e.controller().stop();
        e.controller().destroy();
    }

    /** Lets time pass on the clock and in real time, so that answers of the network threads arrive. */
    private void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    // ------------------------------------------------------------------ commands

    private void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else if (top() != null) top().onBackPressed();
    }

    private void type(String arg) {
        String[] w = arg.split("\\s+", 2);
        View v = find(w[0], null);
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no text field " + w[0]);
        // The finger's tap focuses the field in the phone's focused window, where suggestions can drop down.
        if (dialog() == null && !v.hasWindowFocus()) stack.get(stack.size() - 1).controller().windowFocusChanged(true);
        v.requestFocus();
        ((EditText) v).setText(w.length > 1 ? w[1] : "");
    }

    /** The suggestions dropped down below a text field on screen, or null. */
    private ListView suggestions() {
        View field = first(v -> v instanceof AutoCompleteTextView && ((AutoCompleteTextView) v).isPopupShowing());
        return field == null ? null : ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
    }

    /**
     * A picker set as a finger turns it: a number picker to a number or one of the words it shows, a time picker to
     * HH:MM, a date picker to YYYY-MM-DD; without an id, the first picker on screen.
     */
    private void set(String arg) {
        String[] w = arg.trim().split("\\s+");
        View v = null;
        if (w.length > 1) v = find(w[0], null);
        else v = first(Phone::isPicker);
        String value = w[w.length - 1];
        if (v instanceof NumberPicker) {
            NumberPicker p = (NumberPicker) v;
            int n = p.getDisplayedValues() == null ? -1 : Arrays.asList(p.getDisplayedValues()).indexOf(value);
            n = n >= 0 ? p.getMinValue() + n : Integer.parseInt(value);
            if (n < p.getMinValue() || n > p.getMaxValue()) throw new IllegalArgumentException("out of " + p.getMinValue() + ".." + p.getMaxValue());
            ReflectionHelpers.callInstanceMethod(NumberPicker.class, p, "setValueInternal",
                    ReflectionHelpers.ClassParameter.from(int.class, n), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        } else if (v instanceof TimePicker) {
            String[] t = value.split(":");
            ((TimePicker) v).setHour(Integer.parseInt(t[0]));
            ((TimePicker) v).setMinute(Integer.parseInt(t[1]));
        } else if (v instanceof DatePicker) {
            String[] d = value.split("-");
            ((DatePicker) v).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
        } else {
            throw new IllegalArgumentException("no picker " + (w.length > 1 ? w[0] : "on screen"));
        }
    }

    /** A swipe over the named list or scrolling view (else the first on screen that can go that way), by most of its height. */
    private void scroll(String arg) {
        List<String> w = new ArrayList<>(Arrays.asList(arg.trim().split("\\s+")));
        int way = w.remove("up") ? -1 : 1;
        w.remove("down");
        w.remove("");
        View v = null;
        if (!w.isEmpty()) v = find(w.get(0), null);
        else v = first(x -> x instanceof ViewGroup && x.canScrollVertically(way));
        if (v == null) throw new IllegalArgumentException("nothing to scroll " + (way < 0 ? "up" : "down"));
        int by = way * Math.max(1, v.getHeight() * 3 / 4);
        if (v instanceof RecyclerView) ((RecyclerView) v).scrollBy(0, by);
        else if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(by);
        else v.scrollBy(0, by);
    }

    /** Pull to refresh: a finger drags the first refreshable view on screen down from its top and lets go. */
    private void refresh() {
        View v = first(x -> x instanceof SwipeRefreshLayout);
        if (v == null) throw new IllegalArgumentException("nothing to pull on screen");
        float x = v.getWidth() / 2f, drag = 300 * v.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int i = 1; i <= 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x, 1 + drag * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, 1 + drag, 0));
        // The spinner then slides into place; Robolectric never draws, so the phone ends that animation, whose end
        // hands the pull to the app's refresh listener.
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            if (child instanceof ImageView) ReflectionHelpers.callInstanceMethod(View.class, child, "onAnimationEnd");
        }
    }

    /** The n-th row (from 1) of the first list or grid on screen. */
    private void pick(int n) {
        ListView suggested = suggestions();
        if (suggested != null && n >= 1 && n <= suggested.getCount()) {
            suggested.performItemClick(suggested.getChildAt(n - 1), n - 1, suggested.getItemIdAtPosition(n - 1));
            return;
        }
        ViewGroup list = (ViewGroup) first(Phone::isList);
        if (list == null || n < 1 || n > list.getChildCount()) throw new IllegalArgumentException("no row " + n);
        View row = list.getChildAt(n - 1);
        if (list instanceof AdapterView) { click(row, false); return; }
        for (View v : views(row)) if (v.isClickable()) { v.performClick(); return; }
        row.performClick();
    }

    /** A context menu item when one is shown, else an item of the options menu (in the toolbar or its overflow). */
    private void menu(String arg) {
        if (dialog() != null) { click(find(arg, null), false); return; }
        Menu menu = toolbarMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (arg.equals(name(item.getItemId())) || String.valueOf(item.getTitle()).equalsIgnoreCase(arg)) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + arg);
    }

    private Menu toolbarMenu() {
        for (View v : views(top().getWindow().getDecorView())) {
            if (v instanceof Toolbar && ((Toolbar) v).getMenu().size() > 0) return ((Toolbar) v).getMenu();
        }
        return null;
    }

    private void launch(String arg) throws Exception {
        String[] w = arg.trim().split("\\s+");
        String name = w[0].contains(".") ? w[0] : app.getPackageName() + ".activities." + w[0];
        Intent intent = new Intent().setClassName(app.getPackageName(), name);
        for (int i = 1; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            String v = kv.length > 1 ? kv[1] : "";
            Enum<?> constant;
            if (v.equals("true") || v.equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(v));
            else if (v.matches("-?\\d{1,9}")) intent.putExtra(kv[0], Integer.parseInt(v));
            else if ((constant = constant(v)) != null) intent.putExtra(kv[0], constant);
            else intent.putExtra(kv[0], v);
        }
        open(intent, -1);
    }

    /** The app's enum constant that a value names as <Enum>.<CONSTANT> (e.g. Product.ProductCategory.wfip), else null. */
    private Enum<?> constant(String value) throws Exception {
        int dot = value.lastIndexOf('.');
        if (dot <= 0) return null;
        String file = value.substring(0, dot).replace('.', '$') + ".class";
        String pkg = app.getPackageName();
        for (URL classes : Collections.list(getClass().getClassLoader().getResources(pkg.replace('.', '/')))) {
            if (!classes.getProtocol().equals("file")) continue;
            Path dir = Paths.get(classes.toURI()), root = dir;
            for (String ignored : pkg.split("\\.")) root = root.getParent();
            try (Stream<Path> all = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    String name = p.getFileName().toString();
                    if (!name.equals(file) && !name.endsWith("$" + file)) continue;
                    Class<?> type = Class.forName(root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", ""));
                    for (Object c : type.isEnum() ? type.getEnumConstants() : new Object[0]) {
                        if (((Enum<?>) c).name().equals(value.substring(dot + 1))) return (Enum<?>) c;
                    }
                }
            }
        }
        return null;
    }

    /** A push message as FCM delivers it to the app's messaging service. */
    private void push(JSONObject json) {
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, String.valueOf(json.opt(key)));
        }
        RemoteMessage message = new RemoteMessage.Builder("phone@fcm.googleapis.com").setData(data).build();
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(message);
    }

    /** Presses the button of this title on the newest notification that shows one. */
    private void action(String title) throws Exception {
        NotificationManager shade = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(shade).getAllNotifications();
        for (int i = shown.size() - 1; i >= 0; i--) {
            for (Notification.Action a : actions(shown.get(i))) {
                if (String.valueOf(a.title).equalsIgnoreCase(title.trim())) { a.actionIntent.send(); return; }
            }
        }
        throw new IllegalArgumentException("no notification button " + title);
    }

    private static Notification.Action[] actions(Notification n) {
        return n.actions == null ? new Notification.Action[0] : n.actions;
    }

    private void screenshot(String file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        notes.append("screenshot: ").append(file).append(' ').append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append('\n');
    }

    // ------------------------------------------------------------------ touch

    /** A tap (or long press) where Android would send it: the nearest clickable view, or the list row. */
    private void click(View v, boolean longPress) {
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            boolean own = longPress ? x.isLongClickable() : x.isClickable();
            if (x.getParent() instanceof AdapterView && !own) {
                AdapterView<?> list = (AdapterView<?>) x.getParent();
                int position = list.getPositionForView(x);
                long id = list.getItemIdAtPosition(position);
                if (!longPress) list.performItemClick(x, position, id);
                else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, x, position, id);
                else list.showContextMenuForChild(x);
                return;
            }
            if (own) {
                if (longPress) x.performLongClick(); else x.performClick();
                return;
            }
        }
        if (longPress) v.performLongClick(); else v.performClick();
    }

    /** The view that a tap names: "<id or text>", or "<id or text> in <row text>" for the one on the row showing that text. */
    private View target(String arg) {
        int in = arg.lastIndexOf(" in ");
        if (in > 0) {
            try {
                return find(arg.substring(0, in).trim(), arg.substring(in + 4).trim());
            } catch (IllegalArgumentException e) {
                // a text that holds " in " itself
            }
        }
        return find(arg.trim(), null);
    }

    /**
     * The first view on top of the screen named by its id, else by its text (whole, then part), on the row showing
     * rowText if given; by text a button comes first, then rows.
     */
    private View find(String arg, String rowText) {
        List<View> all = views(root());
        for (int pass = 0; pass < 3; pass++) {
            View best = null;
            for (View v : all) {
                boolean match = pass == 0 ? arg.equals(name(v.getId())) : matches(v, arg, pass == 1);
                if (match && rowText != null) {
                    match = false;
                    for (View r : row(v) == null ? new ArrayList<View>() : views(row(v))) match |= matches(r, rowText, false);
                }
                if (match && (best == null || rank(v, pass) > rank(best, pass))) best = v;
            }
            if (best != null) return best;
        }
        throw new IllegalArgumentException("nothing on screen named " + arg + (rowText == null ? "" : " in " + rowText));
    }

    private static boolean matches(View v, String text, boolean whole) {
        String shown = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
        return !shown.isEmpty() && (whole ? shown.equalsIgnoreCase(text) : shown.toLowerCase().contains(text.toLowerCase()));
    }

    /** A word that names a button presses the button; else a row's view comes before the rest. */
    private static int rank(View v, int pass) {
        return (pass > 0 && v instanceof Button ? 2 : 0) + (row(v) != null ? 1 : 0);
    }

    // ------------------------------------------------------------------ screen

    /** The first view on top of the screen of this kind, or null. */
    private View first(Predicate<View> kind) {
        for (View v : views(root())) if (kind.test(v)) return v;
        return null;
    }

    /** The dialog shown over the top activity, if any. */
    private Dialog dialog() {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && (c == top() || !(c instanceof Activity))) found = d;
        }
        return found;
    }

    /** The window that gets touches: the dialog, else the activity. */
    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        if (top() == null) throw new IllegalStateException("no activity");
        return top().getWindow().getDecorView();
    }

    private String screen() {
        StringBuilder s = new StringBuilder(notes);
        notes.setLength(0);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        NotificationManager shade = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(shade).getAllNotifications()) {
            s.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action a : actions(n)) s.append(" [").append(a.title).append(']');
            s.append('\n');
        }
        Activity a = top();
        s.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        if (a == null) return s.toString();
        print(a.getWindow().getDecorView(), s, "  ");
        Menu menu = toolbarMenu();
        if (menu != null) {
            s.append("  menu:");
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) s.append(" [").append(menu.getItem(i).getTitle()).append(']');
            s.append('\n');
        }
        ListView suggested = suggestions();
        if (suggested != null) {
            s.append("-- suggestions\n");
            for (int i = 0; i < suggested.getCount(); i++) {
                s.append("  #").append(i + 1).append('\n');
                print(suggested.getAdapter().getView(i, null, suggested), s, "    ");
            }
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            s.append("-- dialog\n");
            print(dialog.getWindow().getDecorView(), s, "  ");
        }
        return s.toString();
    }

    /** Visible views in order; rows of lists and grids numbered as pick counts them. */
    private void print(View v, StringBuilder s, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String line = describe(v);
        if (line != null) s.append(indent).append(line).append('\n');
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        if (isPicker(v)) return;
        String inner = line != null ? indent + "  " : indent;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (isList(g) && g.getChildAt(i).getVisibility() == View.VISIBLE) s.append(inner).append('#').append(i + 1).append('\n');
            print(g.getChildAt(i), s, isList(g) ? inner + "  " : inner);
        }
    }

    private String describe(View v) {
        String id = name(v.getId());
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace("\n", " / ").trim() : "";
        boolean field = v instanceof EditText;
        if (id == null && text.isEmpty() && !field && !(v instanceof Checkable) && !isPicker(v)) return null;
        StringBuilder d = new StringBuilder(v.getClass().getSimpleName());
        if (id != null) d.append(' ').append(id);
        if (!text.isEmpty()) d.append(" \"").append(text).append('"');
        else if (field && ((TextView) v).getHint() != null) d.append(" hint \"").append(((TextView) v).getHint()).append('"');
        if (v instanceof Checkable) d.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
        if (v instanceof NumberPicker) {
            NumberPicker p = (NumberPicker) v;
            String[] words = p.getDisplayedValues();
            d.append(" = ").append(words != null && p.getValue() - p.getMinValue() < words.length ? words[p.getValue() - p.getMinValue()] : String.valueOf(p.getValue()));
        }
        if (v instanceof TimePicker) d.append(String.format(" = %02d:%02d", ((TimePicker) v).getHour(), ((TimePicker) v).getMinute()));
        if (v instanceof DatePicker) {
            DatePicker p = (DatePicker) v;
            d.append(String.format(" = %04d-%02d-%02d", p.getYear(), p.getMonth() + 1, p.getDayOfMonth()));
        }
        if (!v.isEnabled()) d.append(" [disabled]");
        return d.toString();
    }

    private String name(int id) {
        if ((id >>> 24) != 0x7f) return null; // app and library ids only
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isPicker(View v) {
        return v instanceof NumberPicker || v instanceof TimePicker || v instanceof DatePicker;
    }

    private static boolean isList(View v) {
        return v instanceof RecyclerView || v instanceof AdapterView;
    }

    /** The row of a list or grid holding v, or null. */
    private static View row(View v) {
        for (View x = v; x.getParent() instanceof View; x = (View) x.getParent()) if (isList((View) x.getParent())) return x;
        return null;
    }

    /** v and its visible descendants, in drawing order. */
    private static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
