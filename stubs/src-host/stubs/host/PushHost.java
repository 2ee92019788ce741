// Stands in for the phone's push service (Google Play services' cloud messaging, with Firebase's servers behind it, which
// can't be had here): it hands the app its registration token (through FirebaseInstanceId, ShadowFirebaseInstanceId),
// one per phone and app, the same at every start; and it carries a message sent to that token to the app as Play
// services does: a "com.google.android.c2dm.intent.RECEIVE" broadcast to the app with the message's data as extras,
// which Firebase's receiver (FirebaseInstanceIdReceiver, in the manifest) hands on to the app's
// FirebaseMessagingService, where it arrives as a RemoteMessage.
package stubs.host;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public final class PushHost {
    private static int delivered;

    private PushHost() {
    }

    /** The app's installation id and registration token on this phone. */
    static InstanceIdResult registration() {
        Context context = RuntimeEnvironment.getApplication();
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String id = hash(device + " " + context.getPackageName()).substring(0, 22);
        String token = id + ":APA91b" + hash(id + " " + senderId());
        return new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        };
    }

    /**
     * A message sent to this token reaches the phone: the app gets it if the token is its own (else it is another
     * phone's, and this one hears nothing). Returns whether it was delivered.
     */
    public static boolean deliver(String token, JsonObject data) {
        Context context = RuntimeEnvironment.getApplication();
        if (!registration().getToken().equals(token))
            return false;
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.setPackage(context.getPackageName());
        message.putExtra("from", senderId());
        message.putExtra("google.message_id", "0:" + System.currentTimeMillis() + "%" + ++delivered);
        message.putExtra("google.sent_time", System.currentTimeMillis());
        for (Map.Entry<String, com.google.gson.JsonElement> e : data.entrySet())
            message.putExtra(e.getKey(), e.getValue().getAsString());
        context.sendOrderedBroadcast(message, null);
        // the host hands the receiver this message's PendingResult now: it takes it (goAsync) before a next message's comes
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The sender the app registered for: its Firebase project's (google-services' gcm_defaultSenderId). */
    private static String senderId() {
        return FirebaseApp.getInstance().getOptions().getGcmSenderId();
    }

    private static String hash(String s) {
        UUID u = UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%016x%016x", u.getMostSignificantBits(), u.getLeastSignificantBits());
    }
}
