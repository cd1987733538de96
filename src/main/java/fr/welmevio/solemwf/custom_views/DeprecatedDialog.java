/*
 * Shows a blocking, non-cancelable alert that tells the user the app is out of date. Its only
 * button sends the user to the app's store listing and then closes the app's activities. A
 * singleton holds the dialog and the activity from the latest show call, and the button handler
 * reads that activity when it runs.
 */
package fr.welmevio.solemwf.custom_views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;

public class DeprecatedDialog {
    private static DeprecatedDialog instance;
    private AlertDialog dialog;

    private Activity mContext;

    private DeprecatedDialog() {}

    public static synchronized DeprecatedDialog getInstance() {
        if (instance == null) {
            instance = new DeprecatedDialog();
        }
        return instance;
    }

    public void show(Activity context) {
        if (dialog == null || !dialog.isShowing()) {
            // Stored so that the click handler, which runs later, starts the store activity and
            // finishes the task from the same activity the dialog belongs to.
            mContext = context;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.majapprequisetitre);
            builder.setMessage(R.string.applicationOutOfDateMessage);

            builder.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The Handler is bound to the looper of the calling thread, here the main
                    // thread, so the store launch runs after the click callback has returned.
                    Handler h = new Handler();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            final String appPackageName = mContext.getPackageName();

                            Intent intent;
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                mContext.startActivity(intent);

                                // finishAffinity closes this activity and the ones beneath it with
                                // the same affinity, so the app does not stay on screen behind the
                                // store page.
                                ActivityCompat.finishAffinity(mContext);
                            } catch (ActivityNotFoundException anfe) {
                                // No store app available, open the store page in a browser instead
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                                mContext.startActivity(intent);

                                ActivityCompat.finishAffinity(mContext);
                            }
                        }
                    });
                }
            });

            builder.setCancelable(false);

            dialog = builder.show();

            Button alertTitle = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            alertTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        }
    }
}
