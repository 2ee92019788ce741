// Stands in for the connection to Google Play services (GoogleApiClient.Builder.build()): the client it builds
// connects at once, as it does on a phone with Play services, and tells the app's connection callbacks on the main looper.
package stubs.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
public class ShadowGoogleApiClientBuilder {
    @RealObject
    private GoogleApiClient.Builder real;
    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
    /**
     * These listeners are kept and copied into the client but never called, because a client built
     * here never fails to connect, unlike Play services.
     */
    private final List<GoogleApiClient.OnConnectionFailedListener> failed = new ArrayList<>();

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks c) {
        callbacks.add(c);
        return real;
    }

    @Implementation
    protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener l) {
        failed.add(l);
        return real;
    }

    @Implementation
    protected GoogleApiClient build() {
        // APIs, scopes and accounts given to the builder are not passed on, so the client neither
        // checks nor uses them.
        return new HostClient(callbacks, failed);
    }

    /** A client connected to the (stand-in) Play services. */
    static class HostClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private final List<OnConnectionFailedListener> failed;
        private boolean connected, connecting;

        HostClient(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failed) {
            this.callbacks = new ArrayList<>(callbacks);
            this.failed = new ArrayList<>(failed);
        }

        @Override
        public void connect() {
            if (connected || connecting)
                return;
            connecting = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!connecting)
                    return;
                connecting = false;
                connected = true;
                for (ConnectionCallbacks c : new ArrayList<>(callbacks))
                    c.onConnected((Bundle) null);
            });
        }

        @Override
        public ConnectionResult blockingConnect() {
            connecting = false;
            connected = true;
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public void disconnect() {
            connected = false;
            connecting = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            reconnect();
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        /**
         * Empty here, where the library's client would disconnect and stop following the
         * activity's lifecycle.
         */
        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            // Any API counts as connected once the client is, even one never added to the builder.
            return connected;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.API_UNAVAILABLE);
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) {
            return callbacks.contains(c);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.remove(c);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener l) {
            failed.add(l);
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) {
            return failed.contains(l);
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener l) {
            failed.remove(l);
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.println(prefix + "HostClient connected=" + connected);
        }
    }
}
