// Stand-in for the avast styled-dialogs library (not served by any registry here): a dialog with title,
// message and buttons that calls back the IPositive/INegativeButtonDialogListener of its host.
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.iface.INegativeButtonDialogListener;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only a message and a positive button; the library's builder also takes a title, negative
 * and neutral buttons, a request code, a target fragment and a cancelable flag.
 */
public class SimpleDialogFragment extends BaseDialogFragment {
    private static final String ARG_MESSAGE = "message", ARG_POSITIVE = "positive";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        if (args.getInt(ARG_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), v -> {
                // Always reports 0, whereas the library reports the request code set on its
                // builder.
                for (IPositiveButtonDialogListener l : getPositiveButtonDialogListeners()) l.onPositiveButtonClicked(0);
                dismiss();
            });
        }
        return builder;
    }

    protected List<IPositiveButtonDialogListener> getPositiveButtonDialogListeners() {
        return listeners(IPositiveButtonDialogListener.class);
    }

    protected List<INegativeButtonDialogListener> getNegativeButtonDialogListeners() {
        return listeners(INegativeButtonDialogListener.class);
    }

    private <T> List<T> listeners(Class<T> type) {
        List<T> result = new ArrayList<>();
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) result.add(type.cast(target));
        if (type.isInstance(getActivity())) result.add(type.cast(getActivity()));
        return result;
    }

    public static class SimpleDialogBuilder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private final Bundle mArgs = new Bundle();

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setMessage(int messageId) {
            mArgs.putCharSequence(ARG_MESSAGE, mContext.getText(messageId));
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textId) {
            mArgs.putInt(ARG_POSITIVE, textId);
            return this;
        }

        public SimpleDialogFragment show() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(mArgs);
            fragment.show(mFragmentManager, "simple_dialog");
            return fragment;
        }
    }
}
