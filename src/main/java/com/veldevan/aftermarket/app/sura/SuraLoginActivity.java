/*
 * Login screen that reuses the base login activity with its own layout and shows the password as
 * asterisks. onCreate runs the base setup first, then finds the password field and installs a
 * transformation. That transformation wraps the entered text in a view that keeps its length but
 * reports '*' for every character.
 */
package com.veldevan.aftermarket.app.sura;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.LoginActivity;

public class SuraLoginActivity extends LoginActivity {
    private static final String TAG = SuraLoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EditText pw = findViewById(R.id.password);
        // Mask the password with asterisks
        pw.setTransformationMethod(new AsteriskPasswordTransformationMethod());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sura_login;
    }

    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                // Keeps a reference to the source rather than a copy, so length reads follow the
                // live text.
                mSource = source;
            }

            public int length() {
                return mSource.length();
            }

            /**
             * Returns the unmasked text, not asterisks.
             */
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end);
            }

            /**
             * Every position maps to '*', while length() still matches the source, so cursor
             * positions line up.
             */
            public char charAt(int index) {
                return '*';
            }
        }
    }
}
