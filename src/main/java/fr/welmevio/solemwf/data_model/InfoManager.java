/*
 * Shows one transient overlay dialog at a time over an activity: a progress message, a cross or
 * check popup, or a plain timed message. Each show method stores the activity, calls hide() to
 * tear down any current dialog, then has buildDlg() create a fresh one, fills its layout and
 * records a kind prefix plus the text in isShowing. That state string lets a repeat call with the
 * same kind and text return early. Timed popups post hideRunnable, which hides the dialog and then
 * runs the stored completion callback.
 */
package fr.welmevio.solemwf.data_model;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import fr.welmevio.solemwf.R;

public class InfoManager {

    private AppCompatDialog mDlg;
    private boolean mKeepScreenOn = false;
    /**
     * Holds "none" or a kind prefix ("Progress:", "Cross:", "Check:", "Message:") joined to the
     * shown text; e.g. showPopupCheck(a, "Saved") stores "Check:Saved", so an identical second
     * call returns without redisplaying.
     */
    private String isShowing = "none";
    private AppCompatActivity		mActivity = null;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the delayed auto-hide
     * runs on that thread and construction needs a thread with a Looper.
     */
    private Handler hideHandler = new Handler();
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // hide() runs first, so the dialog is gone and isShowing is "none" before the callback
            // runs; the callback can therefore open another dialog.
            hide();
            if (completionRunnable != null) {
                completionRunnable.run();
            }
        }
    };
    /**
     * buildDlg() resets this to null, so if a popup is replaced before its timer fires, its
     * callback is dropped rather than run for the next dialog.
     */
    private Runnable completionRunnable;

    InfoManager() {
    }

    private void buildDlg() {
        try {
            if (mActivity != null) {
                // mDlg is only created when an activity is set; otherwise it stays null.
                mDlg = new AppCompatDialog(mActivity, R.style.Theme_AppCompat_Translucent);
                Window w = mDlg.getWindow();
                if (w != null) {
                    w.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    w.setGravity(Gravity.CENTER);
                }

                // Button retour
                mDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Forwards only the release of the back key to the activity. Returning
                        // true consumes every key event, including the back press, so the dialog
                        // never cancels itself from keys.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            mActivity.onBackPressed();
                        }
                        return true;
                    }
                });
            }
            this.completionRunnable = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Masque la fenêtre en cours d'affichage (quelle qu'elle soit).
     */
    public void hide() {
        // Removes any pending auto-hide so an earlier popup's timer cannot dismiss a later dialog
        // or fire its callback.
        hideHandler.removeCallbacks(hideRunnable);
        try {
            if (mDlg != null) {
                // Undoes the keep-screen-on flag that the show methods set on the activity's
                // content view.
                if (mActivity != null && mKeepScreenOn) {
                    View	v = mActivity.findViewById(android.R.id.content);
                    if (v != null) {
                        v.setKeepScreenOn(false);
                    }
                }
                mDlg.hide();
                mDlg.dismiss();
                // Nulling mDlg makes the next show method build a new dialog; isShowing is reset
                // only when a dialog existed.
                mDlg = null;
                isShowing = "none";
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Vrai si un message ou un progreess est éventuellement affiche.
     * @return le status de l'affichage.
     */
    public boolean isShowing() {
        // True for any state other than "none", whichever kind is shown.
        return !isShowing.equals("none");
    }

    /**
     * Affiche un message de progress.
     * @param context
     * @param str
     */
    public void showProgress(AppCompatActivity context, String str) {
        // Same progress text: nothing to do.
        if (isShowing.equals("Progress:" + str))
            return;
        else if (isShowing.startsWith("Progress:")) {
            TextView tv = (TextView) mDlg.findViewById(R.id.messageTextView);
            tv.setText(str);
            isShowing = "Progress:" + str;
            return;
        }
        try {
            mActivity = context;
            // hide() leaves mDlg null, so the following check normally passes and a fresh dialog
            // is built.
            this.hide();
            if (mDlg == null) {
                buildDlg();
                if (mActivity != null) {
                    // Empêche la mise en veille pendant l'affichage.
                    View	v = mActivity.findViewById(android.R.id.content);
                    v.setKeepScreenOn(true);
                    mKeepScreenOn = true;
                    mDlg.setContentView(R.layout.progress_large_dialog);
                    LinearLayout back = (LinearLayout) mDlg.findViewById(R.id.background);
                    // 178 of 255 gives about 70 % background opacity.
                    back.getBackground().setAlpha(178); // 70 %
                    TextView tv = (TextView) mDlg.findViewById(R.id.messageTextView);
                    tv.setText(str);

                    mDlg.show();
                    isShowing = "Progress:" + str;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Affiche un message de progress.
     *
     * @param context
     */
    public void showProgress(AppCompatActivity context) {
        // Uses the connecting string resource as the default progress text.
        this.showProgress(context, context.getString(R.string.connecting));
    }

    /**
     * Affiche une croix avec le message donné.
     *
     * @param context
     * @param str
     */
    public void showPopupCross(AppCompatActivity context, final String str) {
        this.showPopupCross(context, str, null);
    }

    /**
     * Affiche une croix avec le message donné.
     *
     * @param context
     * @param str
     */
    public void showPopupCross(AppCompatActivity context, final String str, final Runnable completionRunnable) {
        // Only the same kind with the same text is skipped; a different text or kind replaces the
        // current dialog.
        if (isShowing.equals("Cross:" + str))
            return;
        try {
            mActivity = context;
            this.hide();
            if (mDlg == null) {
                buildDlg();
                if (mActivity != null) {
                    // Empêche la mise en veille pendant l'affichage.
                    View	v = mActivity.findViewById(android.R.id.content);
                    v.setKeepScreenOn(true);
                    mKeepScreenOn = true;
                    mDlg.setContentView(R.layout.layout_popup_cross);
                    LinearLayout back = (LinearLayout) mDlg.findViewById(R.id.background);
                    back.getBackground().setAlpha(178); // 70 %
                    TextView tv = (TextView) mDlg.findViewById(R.id.messageTextView);
                    tv.setText(str);

                    mDlg.show();
                    isShowing = "Cross:" + str;
                    this.completionRunnable = completionRunnable;
                    // Auto-hides after 2000 ms, then runs the completion callback.
                    hideHandler.postDelayed(hideRunnable, 2000);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Affiche une coche avec le message donné.
     *
     * @param context
     * @param str
     */
    public void showPopupCheck(AppCompatActivity context, String str) {
        this.showPopupCheck(context, str, null);
    }

    /**
     * Affiche une coche avec le message donné.
     *
     * @param context
     * @param str
     */
    public void showPopupCheck(AppCompatActivity context, final String str, final Runnable completionRunnable) {
        if (isShowing.equals("Check:" + str))
            return;
        try {
            mActivity = context;
            this.hide();
            if (mDlg == null) {
                buildDlg();
                if (mActivity != null) {
                    // Empêche la mise en veille pendant l'affichage.
                    View	v = mActivity.findViewById(android.R.id.content);
                    v.setKeepScreenOn(true);
                    mKeepScreenOn = true;
                    mDlg.setContentView(R.layout.layout_popup_check);
                    LinearLayout back = (LinearLayout) mDlg.findViewById(R.id.background);
                    back.getBackground().setAlpha(178); // 70 %
                    // An empty text hides the message view so only the check icon shows.
                    if (str.isEmpty()) {
                        TextView tv = (TextView) mDlg.findViewById(R.id.messageTextView);
                        tv.setVisibility(View.GONE);
                    } else {
                        TextView tv = (TextView) mDlg.findViewById(R.id.messageTextView);
                        tv.setText(str);
                    }

                    mDlg.show();
                    isShowing = "Check:" + str;
                    this.completionRunnable = completionRunnable;
                    hideHandler.postDelayed(hideRunnable, 2000);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Affiche un message, avec cancel automatique au bout de 3 secondes.
     * @param activity
     * @param resId
     */
    public void showMessage(AppCompatActivity activity, int resId) {
        try {
            mActivity = activity;
            // The resource string is resolved here and passed on; a failing lookup such as an
            // unknown resId throws and is swallowed by the catch.
            this.showMessage(activity, activity.getString(resId));
        } catch (Exception ignored) {
        }
    }

    /**
     * Affiche un message, avec cancel automatique au bout de 3 secondes.
     *
     * @param activity
     * @param str
     */
    public void showMessage(AppCompatActivity activity, final String str) {
        this.showMessage(activity, str, null);
    }

    /**
     * Affiche un message, avec cancel automatique au bout de 3 secondes.
     *
     * @param activity
     * @param str
     */
    public void showMessage(AppCompatActivity activity, final String str, final Runnable completionRunnable) {
        if (isShowing.equals("Message:" + str))
            return;
        try {
            mActivity = activity;
            this.hide();
            if (mDlg == null) {
                buildDlg();
                // Unlike the other show methods, this path does not check mActivity and does not
                // set keep-screen-on; without an activity, the exception from the null dialog is
                // caught and nothing is shown.
                mDlg.setContentView(R.layout.message_dialog);
                TextView	messageView = (TextView) mDlg.findViewById(R.id.messageView);
                messageView.setText(str);

                mDlg.show();
                isShowing = "Message:" + str;
                mDlg.setCancelable(false);
                this.completionRunnable = completionRunnable;
                // Auto-hides after 3000 ms; since the dialog is not cancelable, the timer or an
                // explicit hide() closes it.
                hideHandler.postDelayed(hideRunnable, 3000);
            }
        } catch (Exception ignored) {
        }
    }

}
