/*
 * Callback delivering an encryption or decryption result, or a failure message.
 */
package com.veldevan.aftermarket.utils.keystore;

public interface EncryptionDecryptionListener {
    public void onSuccess(String result);
    public void onFailure(String message);
}
