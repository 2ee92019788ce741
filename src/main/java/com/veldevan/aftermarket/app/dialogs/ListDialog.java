/*
 * Shows a titled list of strings and reports which entry was tapped to the host activity. The host
 * must implement Listener; onAttach casts the activity and rethrows a clearer ClassCastException
 * if it does not. The title id and items are kept in the arguments, so the dialog can be rebuilt
 * from them.
 */
package com.veldevan.aftermarket.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class ListDialog extends DialogFragment {

    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_ITEMS = "KEY_ITEMS";

    /**
     * Host activity, set in onAttach before onCreateDialog uses it.
     */
    private Listener mListener;

    public interface Listener {
        /**
         * tag is this fragment's tag, letting a host that shows several lists tell them apart;
         * which is the zero-based position in the items list.
         */
        public void onItemClicked(String tag, int which);

    }

    public static ListDialog newInstance(int titleId,
            ArrayList<String> items) {
        ListDialog dlg = new ListDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleId);
        // An ArrayList is Serializable, so the whole list fits in the Bundle and is cast back in
        // onCreateDialog.
        args.putSerializable(KEY_ITEMS, items);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        ArrayList<?> aItems = (ArrayList<?>)args.getSerializable(KEY_ITEMS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(args.getInt(KEY_TITLE))
               .setItems(aItems.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onItemClicked(getTag(), which);
                        }
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ListDialog.Listener");
        }
    }
}
