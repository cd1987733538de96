/*
 * Shows a non-cancelable alert explaining that a controller is disabled. For the user who disabled
 * it, the alert also offers an enable button that asks the server to turn it back on. The two show
 * overloads do the same work, one for an activity host and one for a fragment host; they differ
 * only in where they get the activity and whose updateUI refresh runs afterwards. A singleton
 * holds the current dialog, so show is ignored while one is visible and hide can dismiss it.
 */
package fr.welmevio.solemwf.custom_views;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivity;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.BaseFragment;

public class DisabledControllerDialog {
    private static DisabledControllerDialog instance;
    private AlertDialog dialog;

    private DisabledControllerDialog() {}

    public static synchronized DisabledControllerDialog getInstance() {
        if (instance == null) {
            instance = new DisabledControllerDialog();
        }
        return instance;
    }

    public void show(BaseActivity context, Product device) {
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // A throwaway LinearLayout is passed as the parent only so that the root layout params
            // of the inflated view get resolved; attachToRoot false keeps the view detached so it
            // can be handed to setView.
            View customLayout = context.getLayoutInflater().inflate(R.layout.custom_title_message_popup, new LinearLayout(context), false);

            TextView titleTextView = customLayout.findViewById(R.id.titleTextView);
            TextView messageTextView = customLayout.findViewById(R.id.messageTextView);

            titleTextView.setText(R.string.disabledController);
            messageTextView.setText(R.string.disabledControllerDescription);

            builder.setView(customLayout);

            builder.setPositiveButton(android.R.string.ok, null);

            // Only the user who disabled the controller may enable it again
            if (device.disabledDetails != null && !App.getInstance().getUserToken().isEmpty() && device.disabledDetails.optString("user").equals(App.getInstance().getUserJSON().optString("id"))) {
                // optString returns an empty string for a missing key, so the ids match only when
                // the stored user equals the logged-in user's id. The non-empty token check also
                // requires that a session token is stored.
                builder.setNegativeButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // AlertDialog dismisses itself after a button click, so this progress
                        // indicator appears once the popup has closed, and one of the two
                        // callbacks below follows it.
                        App.getInstance().getInfoManager().showProgress(context);

                        // The first Runnable runs on success: it shows a check popup with no text
                        // and refreshes the host so the controller appears enabled. The second
                        // runs on failure: it reports the network error and also refreshes the
                        // host.
                        Networking.enableController(device, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCheck(context, "");
                                context.updateUI();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(context, context.getString(R.string.errorInternetNotAvailable));
                                context.updateUI();
                            }
                        });
                    }
                });
            }

            builder.setCancelable(false);

            dialog = builder.show();

            // The buttons are created by builder.show, so their colors can only be set after it
            // returns.
            Button alertTitle = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            alertTitle.setTextColor(ContextCompat.getColor(context, R.color.welmevio_green));

            Button alertMessage = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            alertMessage.setTextColor(ContextCompat.getColor(context, R.color.welmevio_green));
        }
    }

    public void show(BaseFragment context, Product device) {
        if (dialog == null || !dialog.isShowing()) {
            // The dialog is built on the fragment's activity, while the layout is inflated with
            // the fragment's own inflater.
            AlertDialog.Builder builder = new AlertDialog.Builder(context.mActivity);

            View customLayout = context.getLayoutInflater().inflate(R.layout.custom_title_message_popup, new LinearLayout(context.mActivity), false);

            TextView titleTextView = customLayout.findViewById(R.id.titleTextView);
            TextView messageTextView = customLayout.findViewById(R.id.messageTextView);

            titleTextView.setText(R.string.disabledController);
            messageTextView.setText(R.string.disabledControllerDescription);

            builder.setView(customLayout);

            builder.setPositiveButton(android.R.string.ok, null);

            // Only the user who disabled the controller may enable it again
            if (device.disabledDetails != null && !App.getInstance().getUserToken().isEmpty() && device.disabledDetails.optString("user").equals(App.getInstance().getUserJSON().optString("id"))) {
                builder.setNegativeButton(R.string.enable, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        App.getInstance().getInfoManager().showProgress(context.mActivity);

                        Networking.enableController(device, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCheck(context.mActivity, "");
                                context.updateUI();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(context.mActivity, context.mActivity.getString(R.string.errorInternetNotAvailable));
                                // This refreshes the fragment and not its activity, unlike the
                                // activity overload.
                                context.updateUI();
                            }
                        });
                    }
                });
            }

            builder.setCancelable(false);

            dialog = builder.show();

            Button alertTitle = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            alertTitle.setTextColor(ContextCompat.getColor(context.mActivity, R.color.welmevio_green));

            Button alertMessage = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            alertMessage.setTextColor(ContextCompat.getColor(context.mActivity, R.color.welmevio_green));
        }
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
