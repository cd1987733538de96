package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;

/**
 * Dialog click listener that does nothing; it only keeps the given activity.
 */
class NoOpDialogClickListener2 implements DialogInterface.OnClickListener {

    MainActivity activity;
    NoOpDialogClickListener2(MainActivity parentActivity) {
        activity = parentActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
