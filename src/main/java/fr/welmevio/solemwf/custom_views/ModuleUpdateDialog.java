/*
 * Shows a non-cancelable notice that a new device program is available, through a singleton that
 * keeps at most one such dialog visible. Each show call also registers an application-wide
 * lifecycle listener tied to the showing activity. When that activity is destroyed, the listener
 * dismisses the dialog and the singleton forgets it, while hide dismisses it on demand.
 */
package fr.welmevio.solemwf.custom_views;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;

public class ModuleUpdateDialog {
    private static ModuleUpdateDialog instance;
    private AlertDialog dialog;

    private ModuleUpdateDialog() {}

    public static synchronized ModuleUpdateDialog getInstance() {
        if (instance == null) {
            instance = new ModuleUpdateDialog();
        }
        return instance;
    }

    public void show(Activity context) {
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            View customLayout = context.getLayoutInflater().inflate(R.layout.custom_title_message_popup, new LinearLayout(context), false);

            TextView titleTextView = customLayout.findViewById(R.id.titleTextView);
            TextView messageTextView = customLayout.findViewById(R.id.messageTextView);

            titleTextView.setText(R.string.newProgramForDeviceAvailableTitle);
            messageTextView.setText(R.string.newProgramForDeviceAvailableText);

            builder.setView(customLayout);

            builder.setPositiveButton(android.R.string.ok, null);

            builder.setCancelable(false);

            dialog = builder.show();
            // The listener is registered right after showing, so it holds this exact dialog
            // instance for the identity check when the activity is destroyed.
            releaseOnDestroy(context, dialog);

            Button alertTitle = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            alertTitle.setTextColor(ContextCompat.getColor(context, R.color.welmevio_green));
        }
    }

    /**
     * One listener is registered for each dialog shown, and it removes itself when its owner is
     * destroyed; the destruction of any other activity is ignored.
     */
    private void releaseOnDestroy(final Activity owner, final AlertDialog shown) {
        owner.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity != owner) {
                    return;
                }
                owner.getApplication().unregisterActivityLifecycleCallbacks(this);
                // If a later show call has replaced the dialog with one for another activity, that
                // newer dialog is left alone. Only the dialog this listener was created for is
                // dismissed and cleared, so the next show builds a new one.
                if (dialog == shown) {
                    hide();
                    dialog = null;
                }
            }
        });
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
