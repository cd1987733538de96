package fr.welmevio.solemwf.custom_views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.LoginActivity;
import fr.welmevio.solemwf.data_model.App;

/**
 * Shared, non-cancelable notice that the user's session has expired (the server refused the
 * stored token). Its button opens the login screen when this build uses a login, otherwise it just
 * closes the notice. show and hide always act on the same dialog.
 */
public class SessionExpiredDialog {
    private static SessionExpiredDialog instance;
    private AlertDialog dialog;

    private Activity mContext;

    private SessionExpiredDialog() {}

    public static synchronized SessionExpiredDialog getInstance() {
        if (instance == null) {
            instance = new SessionExpiredDialog();
        }
        return instance;
    }

    public void show(Activity context) {
        // Skips building when a dialog is already showing on a live activity, so repeated 401/403
        // answers don't stack copies.
        if (dialog == null || !dialog.isShowing()
                || mContext == null || mContext.isFinishing() || mContext.isDestroyed()) {
            mContext = context;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.session_expired_title);
            builder.setMessage(R.string.session_expired_message);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Same condition as MainActivity.initFromUser: the login screen is only used
                    // when the platform is available and this build requires a login.
                    if (App.getInstance().isPlatformAvailable() && App.getInstance().isLoginRequired()) {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mContext.startActivity(intent);
                        mContext.finish();
                    }
                }
            });

            builder.setCancelable(false);

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (dialog == dialogInterface) {
                        dialog = null;
                        mContext = null;
                    }
                }
            });

            dialog = builder.show();

            // The button only exists after show(), so the colour is applied here.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(ContextCompat.getColor(context, R.color.welmevio_green));
        }
    }

    /**
     * Does nothing when no dialog is showing.
     */
    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
