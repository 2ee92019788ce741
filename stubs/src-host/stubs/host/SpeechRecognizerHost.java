// Stands in for the phone's speech recogniser (Robolectric's never ends a listen by itself): a listen that hears no
// speech ends after SILENCE_MS with onError(ERROR_SPEECH_TIMEOUT), by the main thread's clock (so `wait` moves it),
// also after stopListening, as a phone's ends a stopped listen that heard nothing with an error. The rest is
// Robolectric's shadow: what the user says (`say`) is its triggerOnResults, which ends the listen.
package stubs.host;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;

import java.lang.reflect.Proxy;

@Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
public class SpeechRecognizerHost extends ShadowSpeechRecognizerImpl {
    public static final long SILENCE_MS = 5000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable silence = () -> triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);

    @Implementation
    @Override
    protected void startListening(Intent recognizerIntent) {
        super.startListening(recognizerIntent);
        main.removeCallbacks(silence);
        main.postDelayed(silence, SILENCE_MS);
    }

    /** The app's listener, told first that the listen has ended when it gets results or an error. */
    @Implementation
    @Override
    protected void handleChangeListener(RecognitionListener listener) {
        super.handleChangeListener(listener == null ? null : (RecognitionListener) Proxy.newProxyInstance(
                RecognitionListener.class.getClassLoader(), new Class<?>[]{RecognitionListener.class}, (proxy, method, args) -> {
                    if (method.getName().matches("onResults|onError")) main.removeCallbacks(silence);
                    return method.invoke(listener, args);
                }));
    }

    @Implementation
    protected void cancel() {
        main.removeCallbacks(silence);
    }

    @Filter
    @Override
    protected void destroy() {
        main.removeCallbacks(silence);
        super.destroy();
    }
}
