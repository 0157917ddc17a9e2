/*
 * Wraps one ProgressDialog built for the given activity. show and dismiss check isShowing first,
 * so repeated or unmatched calls do nothing extra.
 */
package com.lab.PhotoLabEffects;

import android.app.Activity;
import android.app.ProgressDialog;

/** A small progress dialog that the user can't cancel. */
public class LoadingHelper {
    private final ProgressDialog dialog;

    public LoadingHelper(Activity activity) {
        dialog = new ProgressDialog(activity);
        dialog.setMessage("Please wait...");
        // Back presses and outside taps don't close it, so only dismiss ends it.
        dialog.setCancelable(false);
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
