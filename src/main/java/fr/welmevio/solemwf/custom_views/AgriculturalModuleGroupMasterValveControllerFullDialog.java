/*
 * Shows one non-cancelable alert with a custom title-and-message layout and a single OK button,
 * through a process-wide singleton so every caller shares the same dialog. show builds and
 * displays a new dialog only when none is visible, and hide dismisses whichever one the dialog
 * field holds.
 */
package fr.welmevio.solemwf.custom_views;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;

public class AgriculturalModuleGroupMasterValveControllerFullDialog {
    private static AgriculturalModuleGroupMasterValveControllerFullDialog instance;
    private AlertDialog dialog;

    private AgriculturalModuleGroupMasterValveControllerFullDialog() {}

    public static synchronized AgriculturalModuleGroupMasterValveControllerFullDialog getInstance() {
        if (instance == null) {
            instance = new AgriculturalModuleGroupMasterValveControllerFullDialog();
        }
        return instance;
    }

    public void show(Activity context) {
        // Calls to show made while the dialog is still up are ignored, so several calls in a row
        // produce only one popup.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            View customLayout = context.getLayoutInflater().inflate(R.layout.custom_title_message_popup, new LinearLayout(context), false);

            TextView titleTextView = customLayout.findViewById(R.id.titleTextView);
            TextView messageTextView = customLayout.findViewById(R.id.messageTextView);

            titleTextView.setText(R.string.cluster);
            messageTextView.setText(R.string.someWindowsCouldNotBeAdded);

            builder.setView(customLayout);

            builder.setPositiveButton(android.R.string.ok, null);

            builder.setCancelable(false);

            dialog = builder.show();

            // The buttons exist only after builder.show has created the dialog, so the OK button's
            // color has to be set here and not on the builder.
            Button alertTitle = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            alertTitle.setTextColor(ContextCompat.getColor(context, R.color.welmevio_green));
        }
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
