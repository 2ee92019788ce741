/*
 * Builds simple alert dialogs with a title, a message and an OK button. Int parameters are string
 * resource ids and String ones are literal text. The show methods display the dialog at once,
 * while createAlertDialog returns it unshown so the caller decides when to show it.
 */
package com.veldevan.aftermarket.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.veldevan.aftermarket.R;

public class DialogUtils {
    public static void showAlertDialog(Context context, int title, int message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    public static AlertDialog createAlertDialog(Context context, int title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }

    public static AlertDialog createAlertDialog(Context context, int title, int message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }

    public static void showAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    /**
     * OK runs the given listener and Cancel only dismisses; this is the one overload that offers
     * the user a choice.
     */
    public static void showAlertDialog(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, onClickListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
