// Stand-in for the avast styled-dialogs library (not served by any registry here): a DialogFragment whose
// subclass fills a Builder (title, message, custom view, buttons) that becomes a plain dialog.
package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Lays out only the message, an optional custom view and negative then positive buttons in a plain
 * dialog; the library's Builder also offers a title, a neutral button and item lists, and applies
 * its own styled theme and layout, none of which this stub has.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract Builder build(Builder builder);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Builder builder = build(new Builder(requireContext()));
        AppCompatDialog dialog = new AppCompatDialog(requireContext());
        dialog.setContentView(builder.createView());
        return dialog;
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveText, mNegativeText;
        private View.OnClickListener mPositiveListener, mNegativeListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, View.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, View.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        View createView() {
            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(32, 32, 32, 16);
            if (mMessage != null) addText(root, mMessage, 16);
            if (mView != null) {
                if (mView.getParent() != null) ((ViewGroup) mView.getParent()).removeView(mView);
                root.addView(mView);
            }
            LinearLayout buttons = new LinearLayout(mContext);
            buttons.setGravity(android.view.Gravity.END);
            if (mNegativeText != null) addButton(buttons, mNegativeText, mNegativeListener);
            if (mPositiveText != null) addButton(buttons, mPositiveText, mPositiveListener);
            root.addView(buttons);
            return root;
        }

        private void addText(LinearLayout parent, CharSequence text, int sizeSp) {
            TextView view = new TextView(mContext);
            view.setText(text);
            view.setTextSize(sizeSp);
            parent.addView(view);
        }

        private void addButton(LinearLayout parent, CharSequence text, View.OnClickListener listener) {
            Button button = new Button(mContext);
            button.setText(text);
            button.setOnClickListener(listener);
            parent.addView(button);
        }
    }
}
