/*
 * Dialog click listener whose onClick does nothing; its constructor only stores the given
 * MainActivity.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {

    MainActivity activity;
    NoOpDialogClickListener(MainActivity parentActivity) {
        activity = parentActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
