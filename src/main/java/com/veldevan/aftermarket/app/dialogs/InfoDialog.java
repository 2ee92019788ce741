/*
 * Shows a plain message with a single OK button. The text arrives either as a string resource id
 * or as literal text, stored in the fragment arguments by one of the two factories so it is still
 * there when the dialog is re-created.
 */
package com.veldevan.aftermarket.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.veldevan.aftermarket.R;

public class InfoDialog extends DialogFragment {

    private static final String KEY_MSG_ID = "KEY_MSG_ID";
    private static final String KEY_MSG = "KEY_MSG";

    public static InfoDialog newInstance(int msgId) {
        InfoDialog dlg = new InfoDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_MSG_ID, msgId);
        dlg.setArguments(args);

        return dlg;
    }

    public static InfoDialog newInstance(String msg) {
        InfoDialog dlg = new InfoDialog();
        Bundle args = new Bundle();
        args.putString(KEY_MSG, msg);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Literal text takes priority; when it is absent or empty, the resource id is resolved
        // instead, e.g. newInstance(R.string.x) never stores KEY_MSG, so getString returns null
        // and the resource lookup runs.
        String msg = args.getString(KEY_MSG);
        if (TextUtils.isEmpty(msg)) {
            msg = getString(args.getInt(KEY_MSG_ID));
        }

        // Build the dialog with its OK button
        builder.setMessage(msg)
               .setPositiveButton(R.string.button_ok, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
