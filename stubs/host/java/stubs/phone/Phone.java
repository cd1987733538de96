// Stand-in for the phone: its screen, touch, radios and push delivery, around the real app in Robolectric. It starts
// the stand-ins the app talks to on loopback, launches the app from its launcher and follows its navigation.
// Run: stubs/phone.sh (commands on standard input, one a line; the screen is printed after each), or in a
// Robolectric test: Phone phone = Phone.start(); phone.command("show").
// Settings (system properties): solemwf.cloud (default http://127.0.0.1:8480), stubs.cloud.seed,
// stubs.ble.controllers, stubs.wifi.modules, solemwf.module, solemwf.wifi.address (the phone's Wi-Fi address, default 127.0.0.1).
// Commands: show | tap <id or text> | type <id> <text> | pick <n> | menu <id or title> | long <id or text> |
//   back | wait <seconds> | screenshot <file.png> | launch <Activity> [key=value ...] | push <json> | quit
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import fr.welmevio.solemwf.com.fcm.MyFcmListenerService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.ble.BleControllers;
import stubs.cloud.CloudServer;
import stubs.wifi.WifiModules;

/** The phone around the app: starts the stand-ins, launches the app, and plays its screen and touch. */
public class Phone {

    /** The phone session on standard input, run by {@link #main} through JUnit so that Robolectric hosts it. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void session() throws Exception {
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
                case "tap": click(find(arg), false); break;
                case "long": click(find(arg), true); break;
                case "type": type(arg); break;
                case "pick": pick(Integer.parseInt(arg.trim())); break;
                case "menu": menu(arg); break;
                case "back": back(); break;
                case "wait": pass(Math.round(Double.parseDouble(arg) * 1000)); break;
                case "screenshot": screenshot(arg); break;
                case "launch": launch(arg); break;
                case "push": push(new JSONObject(arg)); break;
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

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(System.getProperty("solemwf.wifi.address", "127.0.0.1")));
        shadowOf(info).setSSID("\"phone-wifi\"");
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
        View v = find(w[0]);
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no text field " + w[0]);
        ((EditText) v).setText(w.length > 1 ? w[1] : "");
    }

    /** The n-th row (from 1) of the first list or grid on screen. */
    private void pick(int n) {
        ViewGroup list = null;
        for (View v : views(root())) if (isList(v)) { list = (ViewGroup) v; break; }
        if (list == null || n < 1 || n > list.getChildCount()) throw new IllegalArgumentException("no row " + n);
        View row = list.getChildAt(n - 1);
        if (list instanceof AdapterView) { click(row, false); return; }
        for (View v : views(row)) if (v.isClickable()) { v.performClick(); return; }
        row.performClick();
    }

    /** A context menu item when one is shown, else an item of the options menu (in the toolbar or its overflow). */
    private void menu(String arg) {
        if (dialog() != null) { click(find(arg), false); return; }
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

    private void launch(String arg) {
        String[] w = arg.trim().split("\\s+");
        String name = w[0].contains(".") ? w[0] : app.getPackageName() + ".activities." + w[0];
        Intent intent = new Intent().setClassName(app.getPackageName(), name);
        for (int i = 1; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            String v = kv.length > 1 ? kv[1] : "";
            if (v.equals("true") || v.equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(v));
            else if (v.matches("-?\\d{1,9}")) intent.putExtra(kv[0], Integer.parseInt(v));
            else intent.putExtra(kv[0], v);
        }
        open(intent, -1);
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

    /** The first view on top of the screen named by its id, else by its text (whole, then part); rows first. */
    private View find(String arg) {
        List<View> all = views(root());
        for (int pass = 0; pass < 3; pass++) {
            View best = null;
            for (View v : all) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
                boolean match = pass == 0 ? arg.equals(name(v.getId()))
                        : pass == 1 ? !text.isEmpty() && text.equalsIgnoreCase(arg)
                        : !text.isEmpty() && text.toLowerCase().contains(arg.toLowerCase());
                if (match && (best == null || row(best) == null && row(v) != null)) best = v;
            }
            if (best != null) return best;
        }
        throw new IllegalArgumentException("nothing on screen named " + arg);
    }

    // ------------------------------------------------------------------ screen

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
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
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
        if (id == null && text.isEmpty() && !field && !(v instanceof Checkable)) return null;
        StringBuilder d = new StringBuilder(v.getClass().getSimpleName());
        if (id != null) d.append(' ').append(id);
        if (!text.isEmpty()) d.append(" \"").append(text).append('"');
        else if (field && ((TextView) v).getHint() != null) d.append(" hint \"").append(((TextView) v).getHint()).append('"');
        if (v instanceof Checkable) d.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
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
