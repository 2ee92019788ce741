/*
 * Drives spoken voice prompts and one-shot speech recognition from a single process-wide instance
 * bound to the application context. The public speak methods return early unless the voice control
 * preference is on, then hand messages to a VoiceMessagesManager. Multi-part speech is chained by
 * starting each next message inside the previous playbackCompleted callback. speakAndWaitForAnswer
 * plays a question and then starts the SpeechRecognizer. The class is its own RecognitionListener,
 * so onResults or onError deliver the outcome to the stored LizyManagerListener once and then
 * clear it. isListening and callbackHandler are the state shared between the question path and
 * those recognizer callbacks.
 */
package com.veldevan.lizy

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.veldevan.lizy.models.LizyManagerListener
import com.veldevan.lizy.utils.PrefUtils

import java.util.Calendar
import java.util.Random

import timber.log.Timber

/**
 * The constructor is private, so instances come only from getInstance, which passes the
 * application context so the long-lived instance never keeps the caller's own context.
 */
class LizyManager private constructor(private val mContext: Context) : RecognitionListener {
    /**
     * Null when RECORD_AUDIO was not granted at construction, or after destroy; startListening
     * tries to create it again.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    private var recognizerIntent: Intent? = null
    /**
     * Set by speakAndWaitForAnswer and cleared after the first result or error, so each question
     * gets at most one answer callback.
     */
    private var callbackHandler: LizyManagerListener? = null
    /**
     * True from a successful startListening until onResults, onError or destroy; it gates
     * stopListening and stops a second question from starting while recognition runs.
     */
    private var isListening: Boolean = false

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * voiceMessagesManager exists and initSpeechToText must not use that property.
     */
    init {
        initSpeechToText()
    }

    private val voiceMessagesManager: VoiceMessagesManager = VoiceMessagesManager(mContext)

    fun stopPlayback() {
        voiceMessagesManager.stopPlaying()
    }

    /**
     * The field is cleared before posting so later calls see no recognizer, and the local copy is
     * destroyed on the main looper, where SpeechRecognizer calls belong; a later startListening
     * rebuilds it through initSpeechToText.
     */
    fun destroy() {
        voiceMessagesManager.destroy()
        val recognizer = speechRecognizer
        speechRecognizer = null
        isListening = false
        Handler(mContext.mainLooper).post { recognizer?.destroy() }
    }

    /**
     * isListening is not reset here; it is cleared only when onResults, onError or destroy runs.
     */
    private fun stopListening() {
        if (isListening) {
            Handler(mContext.mainLooper).post { speechRecognizer?.stopListening() }
        }
    }

    fun startForegroundTrip(bundle: Bundle) {
        if (!isVoiceControlEnabled()) {
            return
        }
        // The stored count is incremented so the upcoming trip is announced; a missing key gives 0
        // + 1 = 1, which speakTripRecordingText says as "1st".
        val tripNumber = bundle.getInt("tripNumber", 0) + 1
        val voiceControlFeedbackMessage = bundle.getString("voiceControlFeedbackMessage")
        // yesPressed and startDialog are both true, which selects the trip-number announcement
        // branch.
        speakTripRecordingText(true, true, tripNumber, voiceControlFeedbackMessage)
    }

    fun speak(text: String) {
        if (!isVoiceControlEnabled()) {
            return
        }
        // Plain text uses the speaking utterance id and no listener, so nothing follows this
        // playback.
        voiceMessagesManager.playWithLizy(text, SPEAKING_UTTERANCE_ID, null)
    }

    fun speak(message: VoiceMessage, vararg additionalParams: String) {
        if (!isVoiceControlEnabled()) {
            return
        }
        voiceMessagesManager.startPlaybackWithPreferencesCheck(message, null, *additionalParams)
    }

    fun speakAndWaitForAnswer(
        question: String,
        callback: LizyManagerListener,
        forceSpeak: Boolean
    ) {
        if (!isVoiceControlEnabled()) {
            return
        }
        // A false SpeechToTextEnabled preference (default true) suppresses the question unless
        // forceSpeak is set; the voice control check above still applies first.
        val speechToTextEnabled =
            PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(
                "SpeechToTextEnabled",
                true
            )
        if (forceSpeak || speechToTextEnabled) {
            // The question is dropped, not queued, when recognition or playback is already under
            // way, and the earlier callback stays in place.
            if (!isListening && !voiceMessagesManager.isPlaying()) {
                callbackHandler = callback

                // once the question has been spoken, start listening for the answer
                voiceMessagesManager.playWithLizy(question, CALIBRATION_UTTERANCE_ID, object : VoiceManagerPlaybackListener {
                    override fun playbackCompleted() {
                        startListening()
                    }

                    override fun playbackUpdate(currentPosition: Int, duration: Int) {
                    }
                })
            } else {
                Timber.i("skipped talking")
            }
        }
    }

    private fun startListening() {
        // Retries creation in case RECORD_AUDIO was granted after construction.
        if ((speechRecognizer == null) || (recognizerIntent == null)) {
            initSpeechToText()
        }
        // Without the permission no recognition starts and isListening stays false, so no
        // recognizer callback follows.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            speechRecognizer?.startListening(recognizerIntent)
            isListening = true
        }
    }

    /**
     * Records LastSpeechTime on every call, but speaks only when sayGreeting is true. The chain is
     * greeting, trip summary, optional unsent trips, optional feedback,
     * then a daily quote.
     */
    private fun doSpeaking(bundle: Bundle) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong(
            "LastSpeechTime",
            System.currentTimeMillis()
        ).apply()
        val sayGreeting = bundle.getBoolean("sayGreeting", false)
        val tripNumber = bundle.getInt("tripNumber", 0)
        val unsentTrips = bundle.getInt("unsentTrips", 0)
        val voiceControlFeedbackMessage = bundle.getString("voiceControlFeedbackMessage")

        if (sayGreeting) {
            voiceMessagesManager.startPlaybackWithPreferencesCheck(
                    getGreetingMessage(),
                    object : VoiceManagerPlaybackListener {
                        override fun playbackCompleted() {
                            // Unlike startForegroundTrip, the trip number here is used as stored,
                            // not incremented.
                            if (tripNumber == 0) {
                                voiceMessagesManager.startPlayback(
                                        VoiceMessage.SUMMARY_NO_TRIPS,
                                        object : VoiceManagerPlaybackListener {
                                            override fun playbackCompleted() {
                                                continueWithUnsentTripsMessage()
                                            }

                                            override fun playbackUpdate(currentPosition: Int, duration: Int) {
                                            }
                                        }
                                )
                            } else {
                                // Uses the singular wording when the count ends in 1 but is not
                                // 11: 21 gives 21 % 10 = 1 and 21 != 11, so SUMMARY_ONE_TRIP; 11
                                // falls through to SUMMARY.
                                val summaryMessage = if (tripNumber % 10 == 1 && tripNumber != 11) VoiceMessage.SUMMARY_ONE_TRIP else VoiceMessage.SUMMARY
                                voiceMessagesManager.startPlayback(
                                        summaryMessage,
                                        object : VoiceManagerPlaybackListener {
                                            override fun playbackCompleted() {
                                                continueWithUnsentTripsMessage()
                                            }

                                            override fun playbackUpdate(currentPosition: Int, duration: Int) {
                                            }
                                        },
                                        tripNumber.toString()
                                )
                            }
                        }

                        // Declared on the anonymous listener so the nested summary callbacks can
                        // call it and reach the captured bundle values.
                        fun continueWithUnsentTripsMessage() {
                            if (unsentTrips > 0) {
                                // The same singular rule as the trip summary: 1 or 31 unsent trips
                                // give SUMMARY_ONE_UNSENT, while 11 or 12 give
                                // SUMMARY_UNSENT_TRIPS.
                                val unsentTripsMessage = if (unsentTrips % 10 == 1 && unsentTrips != 11) VoiceMessage.SUMMARY_ONE_UNSENT else VoiceMessage.SUMMARY_UNSENT_TRIPS
                                voiceMessagesManager.startPlayback(
                                        unsentTripsMessage,
                                        object : VoiceManagerPlaybackListener {
                                            override fun playbackCompleted() {
                                                continueWithFeedbackAndDailyQuotes()
                                            }

                                            override fun playbackUpdate(currentPosition: Int, duration: Int) {
                                            }
                                        },
                                        unsentTrips.toString()
                                )
                            } else {
                                continueWithFeedbackAndDailyQuotes()
                            }
                        }

                        fun continueWithFeedbackAndDailyQuotes() {
                            // TextUtils.isEmpty is true for null as well, so the !! below is
                            // reached only with a non-null message.
                            if (!TextUtils.isEmpty(voiceControlFeedbackMessage)) {
                                voiceMessagesManager.startPlaybackWithPreferencesCheck(
                                        VoiceMessage.FEEDBACK,
                                        object : VoiceManagerPlaybackListener {
                                            override fun playbackCompleted() {
                                                // The daily quote ends the chain, so it gets no
                                                // listener.
                                                voiceMessagesManager.startPlaybackWithPreferencesCheck(getDailyQuoteMessage(), null)
                                            }

                                            override fun playbackUpdate(currentPosition: Int, duration: Int) {
                                            }
                                        },
                                        *arrayOf(voiceControlFeedbackMessage!!)
                                )
                            } else {
                                voiceMessagesManager.startPlaybackWithPreferencesCheck(
                                        getDailyQuoteMessage(),
                                        null
                                )
                            }
                        }

                        override fun playbackUpdate(currentPosition: Int, duration: Int) {
                        }
                    }
            )
        }
    }

    private fun speakTripRecordingText(yesPressed: Boolean, startDialog: Boolean, tripNumber: Int, voiceControlFeedbackMessage: String?) {
        // yesPressed false plays only the time-of-day wish; yesPressed true with startDialog false
        // plays the send suggestion and then the wish.
        if (yesPressed) {
            if (startDialog) {
                // On the start-dialog path a trip number of 0 or less produces no speech at all.
                if (tripNumber > 0) {
                    // For example 22 gives lastDigit 2 and lastTwoDigits 22, so "22nd", while 112
                    // gives lastTwoDigits 12, so "112th".
                    val lastDigit = tripNumber % 10
                    val lastTwoDigits = tripNumber % 100
                    // English ordinal suffix; 11th, 12th and 13th are the exceptions
                    val countTypeValue = if (lastDigit == 1 && lastTwoDigits != 11)
                        "st"
                    else
                        if (lastDigit == 2 && lastTwoDigits != 12)
                            "nd"
                        else
                            if (lastDigit == 3 && lastTwoDigits != 13)
                                "rd"
                            else
                                "th"

                    // The ordinal string, such as "3rd", is passed as the extra parameter of
                    // TRIP_NUMBER.
                    voiceMessagesManager.startPlayback(
                            VoiceMessage.TRIP_NUMBER,
                            object : VoiceManagerPlaybackListener {
                                override fun playbackCompleted() {
                                    // The feedback message is optional; WISH_NICE_DRIVE follows in
                                    // both branches.
                                    if (!TextUtils.isEmpty(voiceControlFeedbackMessage)) {
                                        voiceMessagesManager.startPlaybackWithPreferencesCheck(
                                                VoiceMessage.FEEDBACK,
                                                object : VoiceManagerPlaybackListener {
                                                    override fun playbackCompleted() {
                                                        voiceMessagesManager.startPlayback(VoiceMessage.WISH_NICE_DRIVE, null)
                                                    }

                                                    override fun playbackUpdate(currentPosition: Int, duration: Int) {
                                                    }
                                                },
                                                *arrayOf(voiceControlFeedbackMessage!!)
                                        )
                                    } else {
                                        voiceMessagesManager.startPlayback(VoiceMessage.WISH_NICE_DRIVE, null)
                                    }
                                }

                                override fun playbackUpdate(currentPosition: Int, duration: Int) {
                                }
                            },
                            tripNumber.toString() + countTypeValue
                    )
                }
            } else {
                voiceMessagesManager.startPlayback(
                        VoiceMessage.TRIP_RECORDED_SEND_SUGGESTION,
                        object : VoiceManagerPlaybackListener {
                            override fun playbackCompleted() {
                                voiceMessagesManager.startPlayback(getWishMessage(), null)
                            }

                            override fun playbackUpdate(currentPosition: Int, duration: Int) {
                            }
                        }
                )
            }
        } else {
            voiceMessagesManager.startPlayback(getWishMessage(), null)
        }
    }

    fun speak(bundle: Bundle) {
        if (!isVoiceControlEnabled()) {
            return
        }
        Timber.i("speaking...")
        // Unlike speakAndWaitForAnswer, this path does not check isPlaying before starting the
        // summary chain.
        stopListening()
        doSpeaking(bundle)
    }

    fun tripStartEndQuestion(bundle: Bundle) {
        if (!isVoiceControlEnabled()) {
            return
        }
        Timber.i("speaking...")
        stopListening()
        // sayTripQuestion wins over sayText: it plays the greeting, then TRIP_START or TRIP_STOP
        // according to isTripStarting.
        if (bundle.getBoolean("sayTripQuestion", false)) {
            voiceMessagesManager.startPlaybackWithPreferencesCheck(
                    getGreetingMessage(),
                    object : VoiceManagerPlaybackListener {
                        override fun playbackCompleted() {
                            if (bundle.getBoolean("isTripStarting", false)) {
                                voiceMessagesManager.startPlayback(VoiceMessage.TRIP_START, null)
                            } else {
                                voiceMessagesManager.startPlayback(VoiceMessage.TRIP_STOP, null)
                            }
                        }

                        override fun playbackUpdate(currentPosition: Int, duration: Int) {
                        }
                    }
            )
        } else {
            if (bundle.getBoolean("sayText", false)) {
                // yesPressed and startDialog default to true and no feedback text is passed; the
                // trip number is used as given, so a missing key (0) speaks nothing on the
                // start-dialog path.
                speakTripRecordingText(bundle.getBoolean("yesPressed", true), bundle.getBoolean("startDialog", true), bundle.getInt("tripNumber", 0), null)
            }
        }
    }

    private fun initSpeechToText() {
        // Without RECORD_AUDIO both fields keep their current values, null on the first run, and
        // startListening will try again.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext)
            speechRecognizer?.setRecognitionListener(this)
            // Asks for English recognition with the web-search language model, naming this app as
            // the caller.
            recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                    "en"
                )
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.packageName)
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH
                )
            }
        } else {
            Timber.i("No record audio permission granted")
        }
    }

    fun getGreeting(): String? {
        val greetingMessage = getGreetingMessage()
        // Returns the text of the time-of-day greeting as resolved by VoiceMessage for this
        // context, without playing it.
        return greetingMessage.getDefaultMessage(mContext)
    }

    fun speakNavigationMessage(currentAngle: Int, distance: String, playbackListener: VoiceManagerPlaybackListener) {
        if (!isVoiceControlEnabled()) {
            return
        }
        // maps the relative heading angle in degrees to a turn instruction
        val message = when (currentAngle) {
            in 0..20, in 340..360 -> VoiceMessage.GO_FORWARD
            in 21..60 -> VoiceMessage.TURN_SLIGHTLY_RIGHT
            in 61..140 -> VoiceMessage.TURN_RIGHT
            in 141..219 -> VoiceMessage.TURN_AROUND
            in 220..299 -> VoiceMessage.TURN_LEFT
            in 300..339 -> VoiceMessage.TURN_SLIGHTLY_LEFT
            else -> null
        }
        // A negative angle or one above 360 maps to null, so nothing is spoken and
        // playbackListener is never called; callers must pass the angle within 0..360.
        if (message != null) {
            voiceMessagesManager.startPlaybackWithPreferencesCheck(message, playbackListener, distance)
        }
    }

    companion object {
        /**
         * Created lazily by getInstance and kept for the life of the process.
         */
        private var sInstance: LizyManager? = null
        /**
         * Utterance tags for playWithLizy: the speaking id for plain text and the calibration id
         * for questions that wait for an answer.
         */
        private var SPEAKING_UTTERANCE_ID = "speaking utterance id"
        private var CALIBRATION_UTTERANCE_ID = "calibration utterance id"

        /**
         * Synchronized on the companion so concurrent first calls create only one instance; later
         * calls ignore their context argument.
         */
        @Synchronized fun getInstance(context: Context): LizyManager {
            if (sInstance == null) {
                sInstance = LizyManager(context.applicationContext)
            }
            return sInstance!!
        }

        private fun getGreetingMessage(): VoiceMessage {
            // Uses the device's default time zone: hours 0 to 11 fall to the else branch, so 11
            // gives GOOD_MORNING and 12 gives GOOD_AFTERNOON.
            val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
            return when (hour) {
                in 12..17 -> VoiceMessage.GOOD_AFTERNOON
                in 18..23 -> VoiceMessage.GOOD_EVENING
                else -> VoiceMessage.GOOD_MORNING
            }
        }

        private fun getWishMessage(): VoiceMessage {
            // Uses the same hour bands as the greeting: 12 to 17 afternoon, 18 to 23 evening, all
            // others day.
            val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
            return when (hour) {
                in 12..17 -> VoiceMessage.WISH_NICE_AFTERNOON
                in 18..23 -> VoiceMessage.WISH_NICE_EVENING
                else -> VoiceMessage.WISH_NICE_DAY
            }
        }

        internal fun getDailyQuoteMessage(): VoiceMessage {
            val availableTtlMessages = VoiceMessageGroup.DAILY_QUOTES_LIST.messages

            // Random.nextInt throws IllegalArgumentException for a bound of 0, so the daily quotes
            // group must not be empty; each call picks independently, so repeats are possible.
            val ttlIndex = Random().nextInt(availableTtlMessages.size)
            return availableTtlMessages[ttlIndex]
        }

        private fun getErrorText(errorCode: Int): String {
            // Turns SpeechRecognizer error codes into the text handed to lizyFinishedWithError;
            // any code not listed gets the generic retry prompt.
            return when (errorCode) {
                SpeechRecognizer.ERROR_AUDIO -> "Audio recording error"
                SpeechRecognizer.ERROR_CLIENT -> "Client side error"
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Insufficient permissions"
                SpeechRecognizer.ERROR_NETWORK -> "Network error"
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout"
                SpeechRecognizer.ERROR_NO_MATCH -> "No match"
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "RecognitionService busy"
                SpeechRecognizer.ERROR_SERVER -> "error from server"
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech input"
                else -> "Didn't understand, please try again."
            }
        }

    }

    /**
     * Intermediate recognizer events are not used; only onResults and onError end a listening
     * session.
     */
    override fun onBeginningOfSpeech() {}
    override fun onBufferReceived(buffer: ByteArray) {}
    override fun onEndOfSpeech() {}

    override fun onError(error: Int) {
        // The listener is notified before it is cleared, so any later recognizer event finds no
        // callback.
        isListening = false
        callbackHandler?.lizyFinishedWithError(getErrorText(error))
        callbackHandler = null
    }

    override fun onEvent(eventType: Int, params: Bundle) {}

    override fun onPartialResults(partialResults: Bundle) {}

    override fun onReadyForSpeech(params: Bundle) {}

    override fun onResults(results: Bundle) {
        isListening = false
        // Passes the recognizer's ranked candidate strings; getStringArrayList returns null if the
        // bundle lacks that key.
        callbackHandler?.lizyFinishedWithResult(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION))
        callbackHandler = null
    }

    override fun onRmsChanged(rmsdB: Float) {}


    private fun isVoiceControlEnabled(): Boolean {
        // Read from preferences on every call, with true as the default passed in, so a change
        // takes effect without recreating the single instance.
        return PrefUtils.getBooleanPreference(mContext, "VOICE_CONTROL_ENABLED_PREF", true)
    }


}
