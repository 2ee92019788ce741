// Stands in for the phone's text-to-speech engine (Robolectric's TextToSpeech never finishes binding to an engine and
// knows no language): the engine is bound at once (onInit SUCCESS, posted to the main thread as the binding's answer
// is) and speaks English. The rest is Robolectric's shadow: what was spoken (getSpokenTextList), each utterance
// reported started and done.
package stubs.host;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@Implements(TextToSpeech.class)
public class TextToSpeechHost extends ShadowTextToSpeech {
    @Implementation
    @Override
    protected int initTts() {
        addLanguageAvailability(Locale.ENGLISH);
        new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }
}
