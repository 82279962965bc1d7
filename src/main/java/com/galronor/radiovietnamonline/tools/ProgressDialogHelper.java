/*
 * Keeps at most one dialog in a static field. Every show first dismisses the one before, so
 * callers never have to close a dialog before opening another. dismissProgress does nothing when
 * no dialog is showing.
 */
package com.galronor.radiovietnamonline.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * One app-wide modal dialog. showProgress replaces the one showing; dismissProgress closes it.
 */
public class ProgressDialogHelper {
    private static Dialog dialog;

    /**
     * @param blocking false: a spinner with the message, for work in progress; true: the message
     *                 alone, which the user cannot dismiss
     */
    public static void showProgress(Context context, String message, boolean blocking) {
        // Without this, the old dialog would stay on screen while the field is pointed at the new
        // one.
        dismissProgress();
        if (blocking) {
            dialog = new AlertDialog.Builder(context).setMessage(message).create();
        } else {
            ProgressDialog progress = new ProgressDialog(context);
            progress.setMessage(message);
            dialog = progress;
        }
        // The flag is inverted: the spinner can be cancelled with back, and the plain message
        // cannot.
        dialog.setCancelable(!blocking);
        dialog.show();
    }

    public static void dismissProgress() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared so that a second dismissProgress call, or the dismiss inside showProgress,
            // does nothing.
            dialog = null;
        }
    }
}
