package fr.welmevio.solemwf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.firebase.messaging.RemoteMessage;

import fr.welmevio.solemwf.com.fcm.MyFcmListenerService;
import fr.welmevio.solemwf.com.web.CustomHurlStack;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.custom_views.DeprecatedDialog;
import fr.welmevio.solemwf.custom_views.DisabledControllerDialog;
import fr.welmevio.solemwf.custom_views.ModuleUpdateDialog;
import fr.welmevio.solemwf.custom_views.SessionExpiredDialog;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.fragments.AccountFragment;
import fr.welmevio.solemwf.fragments.ProductFragment;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.cloud.CloudServer;
import stubs.cloud.CloudStore;

/**
 * Base of the tests that run the app against the cloud stand-in: starts it on a free port with its
 * default seed, points the app at it (solemwf.cloud), gives each test fresh app singletons, and
 * drives the main looper while the app's requests travel.
 */
public abstract class CloudTestBase {

    /** The user of the default seed (stubs/host/resources/cloud-seed.json), and a second user. */
    protected static final String EMAIL = "demo@example.com", PASSWORD = "demo1234", USER_ID = "5f0000000000000000000001";
    protected static final String OLIVE = "olive@example.com", OLIVE_ID = "5f0000000000000000000002";
    protected static final String OLIVE_USER = "{\"id\":\"" + OLIVE_ID + "\",\"email\":\"" + OLIVE
            + "\",\"password\":\"olive123\",\"firstName\":\"Olive\",\"lastName\":\"Tree\"}";

    protected CloudServer cloud;
    /** The app's requests queued and not yet finished (answered and handled). */
    private final AtomicInteger pending = new AtomicInteger();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startCloud() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        cloud = CloudServer.start(port, null);
        System.setProperty(CustomHurlStack.UrlRewriter.PROPERTY_CLOUD, cloud.baseUrl());
        // Screens, lists, dialogs and the event bus (with the screens earlier tests left on it) that the
        // app keeps process-wide: each test starts without them.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        for (Class<?> type : new Class<?>[]{DataManager.class, ProductFragment.class, AccountFragment.class,
                SessionExpiredDialog.class, DeprecatedDialog.class, ModuleUpdateDialog.class, DisabledControllerDialog.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        App.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
            else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
        });
    }

    @After
    public void stopCloud() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) controllers.get(i).pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        App.getInstance().getRequestQueue().stop();
        System.clearProperty(CustomHurlStack.UrlRewriter.PROPERTY_CLOUD);
        cloud.stop();
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
    }

    protected static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** Builds an activity as Android launches it (create, start, resume, visible); it is closed at the end. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /** The controller of an activity built by launch, to move it through its life as Android does. */
    protected ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> c : controllers) if (c.get() == activity) return c;
        throw new IllegalArgumentException("not launched here: " + activity);
    }

    /**
     * Runs the main looper, its clock following the real one, until the condition holds (the app's
     * requests go to the stand-in on Volley's threads; some answers are handed on after a delay).
     */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the main looper until every request the app has queued is answered and handled. */
    protected void awaitQuiet() {
        await("the app's requests", () -> pending.get() == 0);
    }

    /** Logs a user in through the app's own calls (token, then profile). */
    protected static void logIn(String email, String password) throws Exception {
        boolean[] done = new boolean[1];
        JSONObject body = new JSONObject().put("grant_type", "password").put("username", email).put("password", password);
        Networking.getUserToken(null, body, () -> Networking.getUser(() -> done[0] = true, null), null);
        await("login", () -> done[0]);
    }

    /** Reads the user's modules from the cloud into the app's list, through the app's own sync. */
    protected static void syncModules() {
        boolean[] done = new boolean[1];
        Networking.getUserWithHisModules(() -> done[0] = true, () -> done[0] = true);
        await("the modules", () -> done[0]);
    }

    /** A push message as FCM hands it to the app's messaging service (built as Android builds it). */
    protected static void push(Map<String, String> data) {
        RemoteMessage message = new RemoteMessage.Builder("phone@fcm.googleapis.com").setData(data).build();
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(message);
    }

    /** The shown alert dialog that shows this text (title, message or its own layout), or null. */
    protected static AlertDialog alert(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && shows(d.getWindow().getDecorView(), text)) return (AlertDialog) d;
        }
        return null;
    }

    /** Taps a button of a shown alert dialog (its click is handed on through the main looper). */
    protected static void tap(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the shown InfoManager popup (progress, cross, check), or null. */
    protected static String popupText() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.isShowing() && !(d instanceof AlertDialog) ? d.findViewById(R.id.messageTextView) : null;
            if (message != null) return message.getText().toString();
        }
        return null;
    }

    /** The laid-out row of a list (RecyclerView) that shows this text somewhere in it, or null. */
    protected static View row(RecyclerView list, String text) {
        for (int pass = 0; pass < 2; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Seed JSON of a module as the app sends it (type = the serial's first two digits), then more fields if given. */
    protected static String module(String sn, int outputs, String name, String version, String owner, String more) {
        return "{\"serialNumber\":\"" + sn + "\",\"manufacturerType\":\"" + sn.substring(0, 2) + "\",\"numberOfOutputs\":" + outputs
                + ",\"name\":\"" + name + "\",\"softwareVersion\":\"" + version + "\",\"owner\":\"" + owner + "\"" + more + "}";
    }

    /** Adds seed data (the CloudServer seed format) to the stand-in. */
    protected void seed(String json) throws Exception {
        CloudStore store = cloud.store();
        synchronized (store) {
            store.load(new JSONObject(json));
        }
    }

    /** A call that another phone makes to the cloud as this user (password login, then the call); its JSON answer. */
    protected JSONObject otherPhone(String email, String password, String method, String path, JSONObject body) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String basic = Base64.getEncoder().encodeToString((cloud.store().clientId + ":" + cloud.store().clientSecret).getBytes());
        String login = new JSONObject().put("grant_type", "password").put("username", email).put("password", password).toString();
        JSONObject token = new JSONObject(http.send(HttpRequest.newBuilder(URI.create(cloud.baseUrl() + "/oauth2/token"))
                .header("Authorization", "Basic " + basic).POST(HttpRequest.BodyPublishers.ofString(login)).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        HttpRequest call = HttpRequest.newBuilder(URI.create(cloud.baseUrl() + path))
                .header("Authorization", "Bearer " + token.getString("access_token"))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return new JSONObject(http.send(call, HttpResponse.BodyHandlers.ofString()).body());
    }
}
