package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.welmevio.solemwf.com.web.CustomHurlStack;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.cloud.CloudServer;
import stubs.cloud.CloudStore;

/**
 * A user of the cloud stand-in logged in through the app's own login call: the stand-in on a free
 * port with its default seed plus the test's, the app pointed at it, a fresh DataManager; and the
 * looper and view helpers the sensor, map and QR screens need.
 */
final class CloudUserFixture implements AutoCloseable {

    /** The demo user of stubs/host/resources/cloud-seed.json. */
    static final String USER = "5f0000000000000000000001";

    final CloudServer server;

    private CloudUserFixture(CloudServer server) {
        this.server = server;
    }

    /** Starts the stand-in with this extra seed (format at the top of CloudServer) and logs the demo user in. */
    static CloudUserFixture login(String seed) throws Exception {
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CloudServer server = CloudServer.start(port, null);
        CloudUserFixture fixture = new CloudUserFixture(server);
        try {
            synchronized (server.store()) {
                server.store().load(new JSONObject(seed));
            }
            System.setProperty(CustomHurlStack.UrlRewriter.PROPERTY_CLOUD, server.baseUrl());
            JSONObject body = new JSONObject().put("grant_type", "password")
                    .put("username", "demo@example.com").put("password", "demo1234");
            // As LoginActivity does: the token, then the user's profile.
            AtomicBoolean token = new AtomicBoolean();
            Networking.getUserToken(null, body, () -> token.set(true), () -> token.set(true));
            await(token::get, "login");
            assertTrue(App.getInstance().getUserToken().startsWith("Bearer "));
            AtomicBoolean user = new AtomicBoolean();
            Networking.getUser(() -> user.set(true), () -> user.set(true));
            await(user::get, "the user's profile");
        } catch (Exception | AssertionError e) {
            fixture.close();
            throw e;
        }
        return fixture;
    }

    /** The user's modules fetched as the home screen does with a token. */
    static void loadModules() {
        AtomicBoolean done = new AtomicBoolean();
        Networking.getUserWithHisModules(() -> done.set(true), () -> done.set(true));
        await(done::get, "user modules");
    }

    <T> T store(Function<CloudStore, T> read) {
        synchronized (server.store()) {
            return read.apply(server.store());
        }
    }

    @Override
    public void close() {
        server.stop();
        System.clearProperty(CustomHurlStack.UrlRewriter.PROPERTY_CLOUD);
        App.getInstance().setUserToken("");
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads); 15 s at most. */
    static void await(BooleanSupplier condition, String what) {
        await(condition, what, Duration.ZERO);
    }

    /** The same, moving the looper's clock on by step each turn (Bluetooth exchanges are timed). */
    static void await(BooleanSupplier condition, String what, Duration step) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays a list out tall enough for all its rows to exist. */
    static View tall(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The first text view below root showing exactly this text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row (the nearest clickable view) showing this text. */
    static void tap(View root, String text) {
        View v = text(tall(root), text);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("no clickable row '" + text + "'");
        v.performClick();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
