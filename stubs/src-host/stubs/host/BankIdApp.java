// Stands in for the BankID app on the phone (package com.bankid.bus): installed, so the app's
// bankid:///?autostarttoken=... intent resolves to it; sign() is the user identifying in it, after which the BankID
// order started with that token completes at the portal stub (POST stub/bankid/{token}/sign; the app's next
// order check finds it Completed).
package stubs.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;

public final class BankIdApp {
    public static final String PACKAGE = "com.bankid.bus";

    private BankIdApp() {
    }

    /** Puts the BankID app on the phone: an activity that views bankid: links. */
    public static void install(Context context) {
        ShadowPackageManager pm = Shadows.shadowOf(context.getPackageManager());
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("bankid");
        try {
            pm.addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The start token in the intent that opened the BankID app (bankid:///?autostarttoken=...), or null. */
    public static String startToken(Intent opened) {
        if (opened == null || !PACKAGE.equals(opened.getPackage()) || opened.getData() == null || !"bankid".equals(opened.getData().getScheme()))
            return null;
        return Uri.parse(opened.getDataString().replaceFirst("^bankid:/*", "bankid://app/")).getQueryParameter("autostarttoken");
    }

    /** The user identifies in the BankID app that the intent opened (e.g. shadowOf(activity).getNextStartedActivity()). */
    public static void sign(Intent opened) throws Exception {
        String token = startToken(opened);
        if (token == null)
            throw new IllegalStateException("not an intent that opens the BankID app: " + opened);
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/stub/bankid/" + token + "/sign").openConnection();
        c.setRequestMethod("POST");
        if (c.getResponseCode() != 200)
            throw new IllegalStateException("BankID order " + token + ": " + c.getResponseCode());
    }
}
