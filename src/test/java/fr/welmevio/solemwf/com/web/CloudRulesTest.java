/*
 * Drives the app's screens, FCM service and Networking calls against the stub cloud of
 * CloudTestBase, then checks both the app's state and what cloud.store() holds. The cloud's side
 * of a scenario is set by changing the store inside a synchronized block on it. Async results are
 * waited for with await, polling a condition under a label. Callbacks flip one-element arrays,
 * since the lambdas cannot assign locals.
 */
package fr.welmevio.solemwf.com.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import fr.welmevio.solemwf.CloudTestBase;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.ModuleAccessRequestsActivity;
import fr.welmevio.solemwf.activities.PersonalActivity;
import fr.welmevio.solemwf.com.events.UserEvent;
import fr.welmevio.solemwf.com.fcm.MyFcmListenerService;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.models.WFBLUtils;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.LoginFragment;
import fr.welmevio.solemwf.fragments.ProductFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudStore;

/** The rules the cloud jobs rest on: tokens and session expiry, the cloud's error codes, notification actions. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest extends CloudTestBase {

    /**
     * Types of the UserEvent posts seen while this instance is registered on the default EventBus.
     */
    private final List<String> userEvents = new ArrayList<>();

    /**
     * EventBus finds this method by its annotation and UserEvent parameter once register(this) has
     * run; only the event's type is kept.
     */
    @Subscribe
    public void onUserEvent(UserEvent event) {
        userEvents.add(event.type);
    }

    /**
     * Puts Olive's account and the Garden module, serial E2040000A1B2C3D4 with EMAIL given as its
     * user, into the stub cloud.
     */
    private void seedOliveAndGarden() throws Exception {
        seed("{\"users\":[" + OLIVE_USER + "],\"modules\":[" + module("E2040000A1B2C3D4", 4, "Garden", "5.0.11", EMAIL, "") + "]}");
    }

    @Test
    public void tokensAndSessionExpiry() throws Exception {
        // The login page of the (hidden) settings tab: a wrong password is refused, the right one logs in.
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // No user is logged in, so the settings tab shows the login fragment.
        main.bottomNavigationView.setSelectedItemId(R.id.item_settings);
        await("the login page", () -> main.fragment instanceof LoginFragment && main.fragment.isResumed());
        ((EditText) main.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) main.findViewById(R.id.password)).setText("wrong");
        main.findViewById(R.id.sign_in_button).performClick();
        await("the refusal", () -> main.getString(R.string.errorWrongLoginPasswordCombo).equals(popupText()));
        // The refused login stores no user token.
        assertEquals("", App.getInstance().getUserToken());
        ((EditText) main.findViewById(R.id.password)).setText(PASSWORD);
        main.findViewById(R.id.sign_in_button).performClick();
        await("the home page", () -> main.fragment instanceof ProductFragment);
        assertEquals(USER_ID, App.getInstance().getUserJSON().optString("id"));

        // FCM renews its token: the old one leaves the cloud, the new one is registered.
        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        fcm.onNewToken("fcm-1");
        // The first token is kept by Networking as its registration id.
        await("the first token", () -> "fcm-1".equals(Networking.getInternalRegistrationId()));
        fcm.onNewToken("fcm-2");
        // A renewal swaps the cloud's push tokens for USER_ID: fcm-2 is in and fcm-1 is gone.
        await("the second token", () -> cloud.store().pushTokens.get(USER_ID).contains("fcm-2")
                && !cloud.store().pushTokens.get(USER_ID).contains("fcm-1"));

        // The cloud forgets the app token: the anonymous call fails, the token is dropped, the next call gets a new one.
        Networking.logout();
        String appToken = App.getInstance().getAppToken();
        synchronized (cloud.store()) {
            // The store keys tokens without the "Bearer " prefix the app keeps, hence the
            // substring.
            cloud.store().tokens.remove(appToken.substring("Bearer ".length()));
        }
        boolean[] failed = new boolean[1];
        // Only the failure callback is given, so the flag shows the refusal reached the caller.
        Networking.getBlacklist(null, () -> failed[0] = true);
        await("the refused app token", () -> failed[0]);
        // The refusal cleared the stored app token.
        assertEquals("", App.getInstance().getAppToken());
        boolean[] served = new boolean[1];
        // The same call, now with no app token, gets a fresh one first and then succeeds.
        Networking.getBlacklist(() -> served[0] = true, null);
        await("a new app token", () -> served[0]);
        assertFalse(appToken.equals(App.getInstance().getAppToken()));

        // With a user, a refused token ends the session: the caller is not called back, the user is told.
        logIn(EMAIL, PASSWORD);
        // Registered only for this step; the finally block unregisters so the subscriber does not
        // outlive the test.
        EventBus.getDefault().register(this);
        try {
            synchronized (cloud.store()) {
                // Dropping every token in the store also drops the logged-in user's token.
                cloud.store().tokens.clear();
            }
            boolean[] called = new boolean[1];
            // Both callbacks set the same flag, so a false flag proves neither ran.
            Networking.getUser(() -> called[0] = true, () -> called[0] = true);
            await("the session end", () -> userEvents.contains("session_expired"));
            assertFalse(called[0]);
            assertEquals("", App.getInstance().getUserToken());
            // The session end also empties the stored user JSON.
            assertEquals(0, App.getInstance().getUserJSON().length());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void errorCodesFromTheCloud() throws Exception {
        // Each step provokes one error answer of the cloud and checks how the app reports it.
        seedOliveAndGarden();
        // Signing up with an e-mail already in use.
        PersonalActivity signUp = launch(PersonalActivity.class, intent(PersonalActivity.class).putExtra("requestType", 3));
        ((EditText) signUp.findViewById(R.id.register_form_first_name)).setText("Demo");
        ((EditText) signUp.findViewById(R.id.register_form_last_name)).setText("Again");
        ((EditText) signUp.findViewById(R.id.register_form_email)).setText(EMAIL);
        ((EditText) signUp.findViewById(R.id.register_form_password)).setText("other");
        signUp.findViewById(R.id.validate_button).performClick();
        await("the refusal", () -> signUp.getString(R.string.errorEmailAlreadyInUse, EMAIL).equals(popupText()));
        // The refused sign-up added no account to the store.
        assertEquals(2, cloud.store().users.size());

        // A module already on the account counts as added.
        logIn(EMAIL, PASSWORD);
        Product garden = DataManager.getInstance().createProductWithManufacturerType(0xE2);
        garden.manufacturerData.setSN("E2040000A1B2C3D4");
        boolean[] added = new boolean[1];
        // The module is already on this account; the success callback, not the failure one, must
        // run.
        Networking.addModuleToUser(garden, () -> added[0] = true, null);
        await("the module added", () -> added[0]);

        // Asking twice for the same module extends the first request.
        logIn(OLIVE, "olive123");
        int[] asked = new int[1];
        // Each successful request increments the counter, so 1 then 2 shows both were accepted.
        Networking.askAccessForDevice(garden, () -> asked[0]++, null);
        await("the request", () -> asked[0] == 1);
        Networking.askAccessForDevice(garden, () -> asked[0]++, null);
        await("the extended request", () -> asked[0] == 2);
        // The second request did not create a new entry.
        assertEquals(1, cloud.store().accessRequests.size());

        // A disabled module is refused and shown as disabled.
        synchronized (cloud.store()) {
            // Marks the module disabled on the cloud side only.
            cloud.store().module("E2040000A1B2C3D4").data.put("disabled", true);
        }
        ModuleAccessRequestsActivity screen = launch(ModuleAccessRequestsActivity.class, intent(ModuleAccessRequestsActivity.class));
        boolean[] refused = new boolean[1];
        // This overload takes the screen to show an alert on; the refusal runs the failure
        // callback.
        Networking.addModuleToUser(screen, garden, true, null, () -> refused[0] = true);
        await("the refusal", () -> refused[0]);
        // The refusal also marks the local product as disabled.
        assertTrue(garden.disabled);
        assertNotNull(alert(screen.getString(R.string.disabledControllerDescription)));
    }

    /**
     * Pushes FCM data maps and reads what the shadow NotificationManager recorded, then presses
     * notification buttons through their pending intents.
     */
    @Test
    public void notificationActions() throws Exception {
        seedOliveAndGarden();
        logIn(EMAIL, PASSWORD);
        // Robolectric's shadow of this manager records every notification posted.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Nothing to show: no alert, or an alert without text.
        Map<String, String> silent = new HashMap<>();
        // A payload with no alert must post nothing.
        silent.put("payload", new JSONObject().put("action", "moduleAdded").toString());
        push(silent);
        // An alert JSON with a title but no body must post nothing either.
        silent.put("alert", new JSONObject().put("title", "Empty").toString());
        push(silent);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // A plain-text alert takes the app's name as its title.
        Map<String, String> plain = new HashMap<>();
        // The alert is a plain string, not JSON.
        plain.put("alert", "Watering done");
        push(plain);
        Notification done = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(done).getContentTitle().toString());
        // A plain alert has no buttons.
        assertNull(done.actions);
        // Cleared so the share notification below is found at index 0.
        manager.cancelAll();

        // Olive shares a module with the demo user: the notification's accept button reads "Add"; Refuse denies.
        seed("{\"modules\":[" + module("B2060000C0FFEE01", 6, "Lawn", "6.2.36", OLIVE, "") + "]}");
        String lawnId = cloud.store().module("B2060000C0FFEE01").id();
        // Olive's own session asks the cloud to share Lawn with EMAIL; the returned token links
        // the notification to this request.
        JSONObject request = otherPhone(OLIVE, "olive123", "POST",
                "/api/modules/" + lawnId + "/module-access-requests/share?targetEmail=" + EMAIL, null);
        Map<String, String> data = new HashMap<>();
        data.put("category", "module_access_request");
        data.put("payload", new JSONObject().put("token", request.getString("token")).put("type", "share").toString());
        data.put("alert", new JSONObject().put("title", "Lawn").put("body", "Olive Tree shares Lawn").toString());
        push(data);
        Notification offer = shadowOf(manager).getAllNotifications().get(0);
        // actions[1] is the accept button, titled with R.string.add; actions[0] is the refuse
        // button.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.add), offer.actions[1].title.toString());
        offer.actions[0].actionIntent.send();
        // Held in a local so the lambdas below read it.
        CloudStore store = cloud.store();
        await("the refusal", () -> "denied".equals(store.accessRequests.get(request.optString("token")).optString("status")));
        // The refusal gave the demo user no access to Lawn.
        assertFalse(store.module("B2060000C0FFEE01").users.contains(USER_ID));
        await("the notification closed", () -> shadowOf(manager).getAllNotifications().isEmpty());

        // The same notification again: the request is no longer pending; the notification still closes.
        push(data);
        // Presses the accept button this time, on a request already denied.
        shadowOf(manager).getAllNotifications().get(0).actions[1].actionIntent.send();
        await("the notification closed", () -> shadowOf(manager).getAllNotifications().isEmpty());
        // The accept on a closed request left its status denied.
        assertEquals("denied", store.accessRequests.get(request.getString("token")).getString("status"));
    }

    @Test
    public void aPushRefreshLeavesPendingEditsOnThePhone() throws Exception {
        // The extra fields give the module realyUpdatedAt, sentAt and seenAt times in the cloud.
        seed("{\"modules\":[" + module("E2040000A1B2C3D4", 4, "Garden", "5.0.11", EMAIL, ",\"realyUpdatedAt\":"
                + "\"2024-05-01T09:00:00.000Z\",\"sentAt\":\"2024-05-01T09:00:00.000Z\",\"seenAt\":\"2024-05-01T10:00:00.000Z\"") + "]}");
        logIn(EMAIL, PASSWORD);
        // Loads the cloud's modules into DataManager.
        syncModules();
        Product garden = DataManager.getInstance().getDevice("E2040000A1B2C3D4");
        // A rename waiting on the phone to be written to the controller.
        Product cache = DataManager.getInstance().getDeviceCache(garden);
        cache.generalData.setName("Pending name");
        // The current time makes this edit newer than the cloud's data.
        cache.generalData.setUpdatedAt(WFBLUtils.getTimeRepresentation());

        // The controller is seen again by the cloud, which pushes the news.
        CloudStore.Module module = cloud.store().module("E2040000A1B2C3D4");
        synchronized (cloud.store()) {
            // Only seenAt changes in the cloud, not the name.
            module.data.put("seenAt", "2024-06-01T10:00:00.000Z");
        }
        Map<String, String> data = new HashMap<>();
        // The updatedModule action names the module by its cloud id.
        data.put("payload", new JSONObject().put("action", "updatedModule").put("module", module.id()).toString());
        push(data);
        // The refresh reached the product: its seenAt now matches the cloud's new value.
        await("the refreshed module", () -> "2024-06-01T10:00:00.000Z".equals(garden.generalData.getSeenAt()));
        awaitQuiet();
        // The cloud kept its name and the phone kept the pending one: the refresh overwrote
        // neither.
        assertEquals("Garden", module.data.getString("name"));
        assertEquals("Pending name", cache.generalData.getName());
    }
}
