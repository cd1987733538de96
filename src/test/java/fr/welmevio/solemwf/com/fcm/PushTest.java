/*
 * Checks push handling against the cloud set up by CloudTestBase. The first test hands
 * MyFcmListenerService a token, waits until the app has registered it, and then pushes a payload
 * with a JSON alert: the notification shows that title and text, the open
 * ModuleAccessRequestsActivity reloads its list, and tapping the notification opens MainActivity.
 * The second test pushes an access-request category with the request's token: the notification
 * gets two buttons, refuse and share, and share makes the cloud approve the request, after which
 * the notification goes away. Each test first seeds the store and then logs in, in that order.
 */
package fr.welmevio.solemwf.com.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.CloudTestBase;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.ModuleAccessRequestsActivity;
import fr.welmevio.solemwf.com.web.Networking;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages as FCM delivers them to the app's service (job 59) and the buttons of an access-request notification (job 60). */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends CloudTestBase {

    /** Olive, and the demo user's controller "Garden". */
    static final String OLIVE_AND_GARDEN = "{\"users\":[" + OLIVE_USER + "],\"modules\":["
            + module("E2040000A1B2C3D4", 4, "Garden", "5.0.11", EMAIL, "") + "]}";

    /**
     * Robolectric's shadow of this manager keeps each posted notification, which the tests read
     * back.
     */
    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aPushMessageShowsItsNotificationAndRefreshesTheRequests() throws Exception {
        seed(OLIVE_AND_GARDEN);
        logIn(EMAIL, PASSWORD);
        // FCM hands the app its token; the app registers it with the cloud.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("fcm-token-1");
        // The registration runs in the background, so the test polls until Networking holds the
        // token before it checks the cloud store.
        await("the token registered", () -> "fcm-token-1".equals(Networking.getInternalRegistrationId()));
        assertTrue(cloud.store().pushTokens.get(USER_ID).contains("fcm-token-1"));

        ModuleAccessRequestsActivity requests = launch(ModuleAccessRequestsActivity.class,
                intent(ModuleAccessRequestsActivity.class));
        // The screen must be showing its list before the push, so that the later refresh can be
        // seen.
        await("the empty list", () -> requests.holder.getVisibility() == View.VISIBLE);

        // From her phone, Olive asks for access to Garden; the cloud pushes the news.
        otherPhone(OLIVE, "olive123", "POST", "/api/modules/E2040000A1B2C3D4/module-access-requests/add", null);
        Map<String, String> data = new HashMap<>();
        // The action in the payload asks the app to reload the request list; the alert is a JSON
        // object with title and body.
        data.put("payload", new JSONObject().put("action", "updatedAccessRequestsList").toString());
        data.put("alert", new JSONObject().put("title", "Access request").put("body", "Olive Tree asks for Garden").toString());
        push(data);

        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Access request", shadowOf(shown).getContentTitle().toString());
        assertEquals("Olive Tree asks for Garden", shadowOf(shown).getContentText().toString());
        RecyclerView list = requests.findViewById(R.id.recyclerView);
        await("the refreshed list", () -> row(list, "Garden") != null);

        // Sending the content intent starts the next activity, which Robolectric records instead
        // of showing.
        shown.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theNotificationsShareButtonApprovesTheRequest() throws Exception {
        seed(OLIVE_AND_GARDEN);
        logIn(EMAIL, PASSWORD);
        JSONObject request = otherPhone(OLIVE, "olive123", "POST", "/api/modules/E2040000A1B2C3D4/module-access-requests/add", null);
        Map<String, String> data = new HashMap<>();
        // The category gives the notification its refuse and share buttons, which the first test's
        // push had no reason to check.
        data.put("category", "module_access_request");
        data.put("payload", new JSONObject().put("action", "updatedAccessRequestsList")
                .put("token", request.getString("token")).put("type", "request").toString());
        // Here the alert is a plain string, not a JSON object as in the first test.
        data.put("alert", "Olive Tree asks for Garden");
        push(data);

        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(2, shown.actions.length);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.refuse), shown.actions[0].title.toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.share), shown.actions[1].title.toString());
        // Button 1 is share, as the title checks above show.
        shown.actions[1].actionIntent.send();

        await("the approval", () -> cloud.store().module("E2040000A1B2C3D4").users.contains(OLIVE_ID));
        assertEquals("approved", cloud.store().accessRequests.get(request.getString("token")).getString("status"));
        // After the approval the app removes the notification as well.
        await("the notification closed", () -> shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
