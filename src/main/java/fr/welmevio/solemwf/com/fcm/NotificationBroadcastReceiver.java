/*
 * Handles the buttons of access-request notifications. It reads the request token and notification
 * id extras, sends the accept or deny answer to the server as a GET through the app's request
 * queue, and dismisses the notification when the server responds. Any other action, or an empty
 * token, dismisses the notification at once. Both paths close the notification through
 * cancelNotification, which treats id 0 as absent.
 */
package fr.welmevio.solemwf.com.fcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.com.web.WebRequest;
import fr.welmevio.solemwf.data_model.App;

import org.json.JSONObject;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String requestToken = intent.getStringExtra("requestToken");
        // Defaults to 0, which cancelNotification treats as nothing to cancel.
        final int notifId = intent.getIntExtra("notifId", 0);
        // Kept for the callbacks, which run after onReceive has returned.
        final Context appContext = context.getApplicationContext();
        boolean answerSent = false;

        // Both a non-empty token and a non-empty action are required. Otherwise answerSent stays
        // false and the notification is dismissed without contacting the server.
        if (!requestToken.equals("") && intent.getAction() != null && !intent.getAction().isEmpty()) {
            if (intent.getAction().equals("accept")) {
                // The answer goes as a query parameter on a GET. The notification is only closed
                // once the server has answered, so an answer that never reached it leaves it in place.
                WebRequest acceptRequest = WebConstants.createWebRequest(Request.Method.GET, WebConstants.getBaseUrl(context) + "/module-access-requests/" + requestToken + "?answer=approve", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        cancelNotification(appContext, notifId);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Example: an HTTP 404 for an unknown token carries a networkResponse and
                        // dismisses. A timeout or missing connection carries none and leaves the
                        // notification.
                        if (error.networkResponse != null) {
                            cancelNotification(appContext, notifId);
                        }
                    }
                });

                // The request is queued asynchronously, so onReceive returns before any answer
                // arrives.
                App.getInstance().addToRequestQueue(acceptRequest);
                answerSent = true;
            } else if (intent.getAction().equals("deny")) {
                // Same flow as accept, differing only in answer=deny.
                WebRequest acceptRequest = WebConstants.createWebRequest(Request.Method.GET, WebConstants.getBaseUrl(context) + "/module-access-requests/" + requestToken + "?answer=deny", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        cancelNotification(appContext, notifId);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            cancelNotification(appContext, notifId);
                        }
                    }
                });

                App.getInstance().addToRequestQueue(acceptRequest);
                answerSent = true;
            }
        }

        // When an answer was sent, dismissal waits for the server's response instead.
        if (!answerSent) {
            // Example: action "accept" with an empty token lands here and only dismisses.
            cancelNotification(context, notifId);
        }
    }

    private static void cancelNotification(Context context, int notifId) {
        // 0 is the default when no id was attached, and it is treated as nothing to cancel.
        if (notifId != 0) {
            // A null manager is skipped silently.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(notifId);
            }
        }
    }
}
