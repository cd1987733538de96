/*
 * Receives Firebase Cloud Messaging token refreshes and data messages. A new token replaces the
 * server-side registration through Networking. For a data message, the JSON "payload" entry's
 * action is handled on the main thread: it refreshes one module, posts a GCMEvent on the EventBus,
 * or reloads the user's modules and may raise a once-per-app-version firmware update alert.
 * Separately, any "alert" entry is turned into a system notification by the static
 * sendNotification. For access requests, that notification gets accept and refuse buttons answered
 * by NotificationBroadcastReceiver.
 */
package fr.welmevio.solemwf.com.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.com.events.GCMEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Log;
import fr.welmevio.solemwf.data_model.VersionManager;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * Set to the service itself in onCreate, so onNewToken and the update callback depend on
     * onCreate having run first.
     */
    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        checkNewToken(token, mContext);
    }

    /**
     * Static so it can be called with any context. It compares the token against the one
     * Networking reports as registered.
     */
    public static void checkNewToken(final String token, final Context context) {
        String registeredToken = Networking.getInternalRegistrationId();
        // && binds tighter than ||, so removal happens when the token is null, or when a non-empty
        // registered token differs. With registered "" and token "abc" nothing is removed; with
        // registered "old" and token "abc" the old one is removed first.
        if (token == null || !registeredToken.equals(token) && !registeredToken.isEmpty()) {
            Networking.removeFCMToken();
        }
        // A null token only clears the old registration and registers nothing.
        if (token == null) return;

        // Runs even when the token equals the registered one, so the same token is registered
        // again.
        Networking.registerFCMToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        final Map<String,String> data = message.getData();

        if (data == null) return;
        Log.e("data:", data.toString());

        // Defaults to an empty object so that a missing or malformed payload gives an empty action
        // below, and no action branch runs.
        JSONObject jsonPayload = new JSONObject();
        try {
            // A malformed payload is only printed, and the alert check at the end still runs.
            if (data.get("payload") != null) jsonPayload = new JSONObject(data.get("payload"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String action = jsonPayload.optString("action");
        if (!action.isEmpty()) {
            final JSONObject finalPayload = jsonPayload;
            // Onboard work is posted to the main looper and runs later, and the alert notification
            // below does not wait for it.
            Handler uiHandler = new Handler(getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty "module" value or an unknown platform id makes these two branches
                    // do nothing.
                    if (action.equals("updatedModulePrograms")) {
                        final String platformId = finalPayload.optString("module");
                        if (!platformId.isEmpty()) {
                            Product p = DataManager.getInstance().getDeviceWithPlatformId(platformId);
                            if (p != null) {
                                Networking.getModulePrograms(p, true);
                            }
                        }
                    } else if (action.equals("updatedModule")) {
                        final String platformId = finalPayload.optString("module");
                        if (!platformId.isEmpty()) {
                            Product p = DataManager.getInstance().getDeviceWithPlatformId(platformId);
                            if (p != null) {
                                Networking.getModule(p, true);
                            }
                        }
                    } else if (action.equals("updatedAccessRequestsList")) {
                        // Each of these three posts the action name as the event type with a null
                        // message.
                        EventBus.getDefault().post(new GCMEvent("updatedAccessRequestsList", null));
                    } else if (action.equals("moduleAdded")) {
                        EventBus.getDefault().post(new GCMEvent("moduleAdded", null));
                    } else if (action.equals("moduleDeleted")) {
                        EventBus.getDefault().post(new GCMEvent("moduleDeleted", null));
                    } else if (action.equals("processModuleUpdatesAvailable")) {
                        // The first runnable holds all the update-alert logic. The second is
                        // empty, so when that one is invoked no alert is considered.
                        Networking.getUserWithHisModules(new Runnable() {
                            @Override
                            public void run() {
                                // Checks run in order: feature enabled, not already alerted for
                                // this app version, then updates actually available. Any failure
                                // returns silently.
                                if (!App.getInstance().isFeatureAvailable(App.Feature.availableBluetoothUpdatesAlerts)) {
                                    return;
                                }
                                // Notify only once per app version
                                if (App.getInstance().getSoftwareUpdateNotificationLastAppVersion().equals(App.getAppVersionString())) {
                                    return;
                                }

                                if (!VersionManager.bluetoothUpdatesAreAvailable(mContext)) {
                                    return;
                                }

                                // Writes a JSON alert into the message's own data map, so
                                // sendNotification reads it like a server alert, and any
                                // "category" sent with the message goes along too.
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("title", getString(R.string.updatesAvailable));
                                    jsonObject.put("body", getString(R.string.availableDeviceFirmwareUpdates));
                                    data.put("alert", jsonObject.toString());
                                    sendNotification(data);
                                    // Recorded only after sending, so a JSONException leaves the
                                    // version unrecorded and a later message can try again.
                                    App.getInstance().setSoftwareUpdateNotificationLastAppVersion(App.getAppVersionString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            });
        }

        // Independent of the action handling above, so one message can trigger both an action and
        // a notification.
        if (data.get("alert") != null) {
            sendNotification(data);
        }
    }

    /**
     * Static and built only on App.getInstance(), so it works without a service instance. Title
     * and body come from the alert JSON, or the raw alert string is used as the body under the app
     * name.
     */
    public static void sendNotification(final Map<String,String> data) {
        String title = "";
        String message = "";
        JSONArray titlelocArgs = new JSONArray();
        JSONArray locArgs = new JSONArray();
        String titlelocKey = "";
        String locKey = "";
        String launchImage = "";

        String category = "";

        try {
            JSONObject alert = new JSONObject(data.get("alert"));
            title = alert.optString("title");
            message = alert.optString("body");
            titlelocKey = alert.optString("title-loc-key");
            titlelocArgs = alert.optJSONArray("title-loc-args");
            locKey = alert.optString("loc-key");
            locArgs = alert.optJSONArray("loc-args");
            launchImage = alert.optString("launch-image");
        } catch (Exception e) {
            // The alert is not JSON: show it as plain text
            try {
                // Example: an alert of plain text "Door open" gives title app name and message
                // "Door open".
                if (!data.isEmpty()) {
                    title = App.getInstance().getString(R.string.app_name);
                    message = data.get("alert");
                }
            } catch (Exception ex) {
                return;
            }
        }

        // No body means no notification, e.g. an alert JSON holding only a title.
        if (message.isEmpty()) return;
        if (title.isEmpty()) title = App.getInstance().getString(R.string.app_name);

        final NotificationManager mNotificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) return;

        // Channels are required from Android O. Calling this again with the same id does not reset
        // an existing channel's importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("app_notification_channel_id", App.getInstance().getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(ContextCompat.getColor(App.getInstance(), R.color.welmevio_green));
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The channel id must match the one created above, or the notification has no channel on
        // Android O and later.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getInstance(), "app_notification_channel_id")
                .setSmallIcon(R.drawable.push_notification_icon)
                .setColor(ContextCompat.getColor(App.getInstance(), R.color.welmevio_green))
                .setContentTitle(title)
                .setContentText(message);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(App.getInstance(), MainActivity.class);

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Every notification uses request code 0 with the same intent, so they all share one
        // PendingIntent that opens MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(App.getInstance(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // The LED is on for 1000 ms and off for 5000 ms.
        mBuilder.setLights(ContextCompat.getColor(App.getInstance(), R.color.welmevio_green), 1000, 5000);

        mBuilder.setTicker(message);

        // Dismiss notification once the user touches it.
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // Notification ID derived from the current timestamp in seconds, kept within int range
        int idNotification = (int)((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
        try {
            // A missing category leaves this null. The equals call below then throws into the
            // empty catch, and the notification posts without buttons.
            category = data.get("category");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (category.equals("module_access_request")) {
                // The payload needs "token" and "type", and getString throws if either is missing.
                // A missing "type" leaves only the refuse button, since it is added first.
                JSONObject jsonPayload = new JSONObject(data.get("payload"));

                // Create accept intent
                final String requestToken = jsonPayload.getString("token");
                // Both button intents carry the request token and the notification id, so the
                // receiver can answer the server and later dismiss this exact notification.
                Intent acceptIntent = new Intent(App.getInstance(), NotificationBroadcastReceiver.class);
                acceptIntent.setAction("accept");
                acceptIntent.putExtra("requestToken", requestToken);
                acceptIntent.putExtra("notifId", idNotification);
                // With request code 0 and FLAG_CANCEL_CURRENT, each new access-request
                // notification cancels the previous PendingIntent with the same action. Only the
                // latest notification's buttons deliver.
                PendingIntent acceptPIntent = PendingIntent.getBroadcast(App.getInstance(), 0, acceptIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Create deny intent
                final Intent declineIntent = new Intent(App.getInstance(), NotificationBroadcastReceiver.class);
                declineIntent.setAction("deny");
                declineIntent.putExtra("requestToken", requestToken);
                declineIntent.putExtra("notifId", idNotification);
                PendingIntent declinePIntent = PendingIntent.getBroadcast(App.getInstance(), 0, declineIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                mBuilder.addAction(0, App.getInstance().getString(R.string.refuse), declinePIntent);
                String requestType = jsonPayload.getString("type");
                // The accept button's label depends on the request type, either "share" or
                // anything else, but both labels send the same accept intent.
                if (requestType.equals("share")) {
                    mBuilder.addAction(0, App.getInstance().getString(R.string.add), acceptPIntent);
                } else {
                    mBuilder.addAction(0, App.getInstance().getString(R.string.share), acceptPIntent);
                }
                // Secret visibility keeps the notification off a secure lock screen.
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
            }
        } catch (Exception e) {
        }

        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mNotificationManager.notify(idNotification, mBuilder.build());
    }
}
