package com.veldevan.aftermarket.utils;

import android.util.Patterns;

/**
 * Abstract so it holds only static checks and is never instantiated directly.
 */
public abstract class ValidationUtil {

    /**
     * Determines if the provided string is a valid email address.
     * @param email The email address.
     * @return True, if it is a valid email address. false, otherwise.
     */
    public static final boolean isValidEmail(CharSequence email) {
        // NULL, is NOT valid
        if (email == null) {
            return false;
        }
        // Empty, is NOT valid
        final boolean isEmpty = (email.length() == 0);
        if (isEmpty) {
            return false;
        }
        // matches() requires the whole input to fit the pattern, not just part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static final boolean isValidPhone(CharSequence phone){
        // NULL, is NOT valid
        if (phone == null) {
            return false;
        }
        // Empty, is NOT valid
        final boolean isEmpty = (phone.length() == 0);
        if (isEmpty) {
            return false;
        }
        // Null and empty input are rejected before reaching the pattern.
        return Patterns.PHONE.matcher(phone).matches();
    }
}
