/*
 * Shows a yes/no AlertDialog whose message is either a string or a string resource id given to one
 * of the two factories, and reports the answer, together with the dialog's tag, to the target
 * fragment as Listener.
 */
package com.veldevan.aftermarket.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.veldevan.aftermarket.R;

public class ConfirmDialog extends DialogFragment {
    private static final String KEY_MSG = "KEY_MSG";
    private static final String KEY_MSG_ID = "KEY_MSG_ID";

    /**
     * Null when no target fragment is set, in which case both buttons only close the dialog.
     */
    private Listener mListener;

    public interface Listener {
        void onConfirmYesClicked(String tag);

        void onConfirmNoClicked(String tag);
    }

    /**
     * Factory for a resource-id message, which onCreateDialog resolves only when no string message
     * is present.
     */
    public static ConfirmDialog newInstance(int msgId) {
        ConfirmDialog fragment = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_MSG_ID, msgId);
        fragment.setArguments(args);
        return fragment;
    }

    public static ConfirmDialog newInstance(String msg) {
        ConfirmDialog fragment = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString(KEY_MSG, msg);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Example: newInstance("Delete?") shows that text, while newInstance(someResId) leaves
        // KEY_MSG absent, so getString returns null, TextUtils.isEmpty is true and the resource
        // text is loaded.
        String msg = args.getString(KEY_MSG);
        if (TextUtils.isEmpty(msg)) {
            msg = getString(args.getInt(KEY_MSG_ID));
        }
        builder.setMessage(msg)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    // Both buttons forward the tag, so one listener can tell several confirm
                    // dialogs apart.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onConfirmYesClicked(ConfirmDialog.this.getTag());
                        }
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onConfirmNoClicked(ConfirmDialog.this.getTag());
                        }
                    }
                })
        ;
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A target of the wrong type shows the cast message in a toast and leaves mListener
            // null.
            mListener = (Listener)getTargetFragment();
        } catch (ClassCastException e) {
            Toast.makeText(activity.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
