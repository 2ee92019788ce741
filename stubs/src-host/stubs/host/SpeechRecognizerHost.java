// Stands in for the phone's speech recogniser (Robolectric's never ends a listen by itself): a listen that hears no
// speech ends after SILENCE_MS with onError(ERROR_SPEECH_TIMEOUT), by the main thread's clock (so `wait` moves it),
// also after stopListening, as a phone's ends a stopped listen that heard nothing with an error. The rest is
// Robolectric's shadow: what the user says (`say`) is its triggerOnResults, which ends the listen.
package stubs.host;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;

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

    /** What the user says (`say`) ends the listen. */
    @Override
    public void triggerOnResults(Bundle bundle) {
        main.removeCallbacks(silence);
        super.triggerOnResults(bundle);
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
