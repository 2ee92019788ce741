/*
 * Plays, records and speaks short voice messages. A request for a VoiceMessage first checks the
 * group preferences. It then plays a recorded file with MediaPlayer: user recordings are .3gp
 * files in app storage and daily quotes are bundled .mp3 assets. When no file exists, it speaks
 * the preference or default text through a lazily created English TextToSpeech engine. Playback,
 * speech and recording share one playbackListener and one Handler that carries progress ticks and
 * completion callbacks, and starting new playback or a recording calls stopPlaying first. An
 * active recording blocks playback and deletion until the flag is cleared.
 */
package com.veldevan.lizy

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.TextUtils
import com.veldevan.lizy.utils.PrefUtils
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import timber.log.Timber

class VoiceMessagesManager(private val context: Context) {
	/**
	 * Set only after prepare and start succeed in startRecording; stopRecording releases and
	 * clears it.
	 */
	private var recorder: MediaRecorder? = null
	/**
	 * Raised before the recorder is built, so isRecording is true at once; each path that ends or
	 * aborts a recording clears it.
	 */
	private var recordingInProgress = false
	private var player: MediaPlayer? = null
	/**
	 * Created on first use by getTextToSpeechEngine and reused until destroy or a failed init
	 * nulls it.
	 */
	private var textToSpeechEngine: TextToSpeech? = null
	/**
	 * True while the engine's asynchronous init is pending; a request in that window gets
	 * onEngineFailed and is not queued.
	 */
	private var textToSpeechInitInProgress = false
	/**
	 * The one listener that gets progress and completion for the current playback or utterance;
	 * stopPlaying clears it.
	 */
	private var playbackListener: VoiceManagerPlaybackListener? = null
	/**
	 * Bound to the looper of the thread that builds this object; carries progress ticks and
	 * delivers TextToSpeech callbacks on that looper.
	 */
	private val handler = Handler()

	fun stop() {
		stopPlaying()
		stopRecording()
	}

	fun destroy() {
		textToSpeechEngine?.shutdown()
	}

	/**
	 * Groups are checked in order: greetings, find my car, daily quotes, the single FEEDBACK
	 * message, then iBeacons, and the first match decides. A disabled group still reports
	 * playbackCompleted, so a caller waiting on the listener moves on. A message in no listed
	 * group always plays. Example: a daily quote with SpeechToTextEnabled set to false completes
	 * at once without sound.
	 */
	fun startPlaybackWithPreferencesCheck(message: VoiceMessage, voicePlaybackListener: VoiceManagerPlaybackListener?, vararg additionalParams: String) {
		if (VoiceMessageGroup.GREETINGS.containsMessage(message)) {
			if (!isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.GREETINGS)) {
				voicePlaybackListener?.playbackCompleted()
				return
			}
		} else if (VoiceMessageGroup.FIND_MY_CAR.containsMessage(message)) {
			if (!isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.FIND_MY_CAR)) {
				voicePlaybackListener?.playbackCompleted()
				return
			}
		} else if (VoiceMessageGroup.DAILY_QUOTES_LIST.containsMessage(message)) {
			if (!isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.DAILY_QUOTES_GROUP)) {
				voicePlaybackListener?.playbackCompleted()
				return
			}
		} else if (VoiceMessage.FEEDBACK === message) {
			if (!isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.FEEDBACK)) {
				voicePlaybackListener?.playbackCompleted()
				return
			}
		} else if (VoiceMessageGroup.I_BEACONS.containsMessage(message) && !isVoiceMessagesGroupEnabled(context, VoiceMessageGroup.I_BEACONS)) {
			voicePlaybackListener?.playbackCompleted()
			return
		}

		startPlayback(message, voicePlaybackListener, *additionalParams)
	}

	fun startPlayback(message: VoiceMessage, voicePlaybackListener: VoiceManagerPlaybackListener?, vararg additionalParams: String) {
		// While recording, playback is dropped and no callback is sent.
		if (isRecording) {
			return
		}

		// A call with the listener already held while it is still playing returns without playing,
		// so a repeated request for the same listener does not restart playback.
		if (voicePlaybackListener != null && playbackListener == voicePlaybackListener && (isPlaying() || textToSpeechEngine?.isSpeaking == true)) {
			return
		}

		// The previous listener gets its playbackCompleted posted before the new listener is
		// stored, so the new one is not told of the old stop.
		stopPlaying()

		playbackListener = voicePlaybackListener

		val fileName = getMessageFileName(context, message)

		// Without a file it falls back to speech; daily quotes always count as having audio, so
		// they never take this path.
		if (!Companion.hasRecordedAudio(context, message)) {
			Timber.i("No file to play: $message file: $fileName")
			playText(message, additionalParams)
			return
		}

		Timber.i("Playback started")

		val newPlayer = MediaPlayer()

		try {
			// Daily quotes are read from APK assets through a descriptor with offset and length;
			// other messages are opened by file path.
			if (VoiceMessageGroup.DAILY_QUOTES_LIST.containsMessage(message)) {
				val afd = context.assets.openFd(fileName)
				newPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
				afd.close()
			} else {
				newPlayer.setDataSource(fileName)
			}

			newPlayer.setOnCompletionListener {
				// Ticks are removed before completion is reported, so no progress update follows
				// playbackCompleted.
				handler.removeCallbacks(progressUpdateRunnable)
				playbackListener?.playbackCompleted()
				Timber.i("Playback completed")
			}
			newPlayer.setOnErrorListener { _, what, extra ->
				handler.removeCallbacks(progressUpdateRunnable)
				playbackListener?.playbackCompleted()
				Timber.w("Playback error: $what - $extra")
				// Returning true marks the error handled, so MediaPlayer does not also call the
				// completion listener.
				true
			}
			newPlayer.prepare()
			newPlayer.start()
			// The first tick is posted at once; the runnable then reschedules itself.
			handler.postDelayed(progressUpdateRunnable, 0)
		} catch (e: Exception) {
			// Only these four exception types are logged and swallowed; anything else propagates.
			// The player is still stored afterwards, so a later stopPlaying releases it.
			if (e is IOException ||
					e is IllegalArgumentException ||
					e is SecurityException ||
					e is IllegalStateException) {
				Timber.e(e, "startPlayback() failed")
			} else {
				throw e
			}
		}

		player = newPlayer
	}

	fun stopPlaying() {
		handler.removeCallbacks(progressUpdateRunnable)

		// Completion is reported only if something was sounding. The old listener is captured
		// because the field is nulled below, and the callback is posted, so it runs after this
		// method returns.
		if (player?.isPlaying == true || textToSpeechEngine?.isSpeaking == true) {
			val listener = playbackListener
			handler.post { listener?.playbackCompleted() }
		}

		playbackListener = null

		textToSpeechEngine?.stop()

		player?.release()
		player = null

		Timber.i("Playback stopped")
	}

	/**
	 * Speaks any text under the same guards as startPlayback: it is blocked while recording and
	 * ignored for the current listener while it still sounds.
	 */
	fun playWithLizy(message: String, messageId: String, voicePlaybackListener: VoiceManagerPlaybackListener?) {
		if (isRecording) {
			return
		}

		if (voicePlaybackListener != null && playbackListener == voicePlaybackListener && (isPlaying() || textToSpeechEngine?.isSpeaking == true)) {
			return
		}

		stopPlaying()

		playbackListener = voicePlaybackListener

		playWithLizy(message, messageId)
	}

	private fun playText(message: VoiceMessage, additionalParams: Array<out String>) {
		// Text stored by setTextForMessage under the message name overrides the default text.
		val messageString = PrefUtils.getStringPreference(context, message.name) ?: message.getDefaultMessage(context)

		// Example: "Parked at %" with one param "level 2" gives "Parked at level 2".
		val text = formatString(messageString, additionalParams)

		playWithLizy(text, message.name)
	}

	private fun playWithLizy(text: String, messageId: String) {
		// Empty text is skipped, and no callback follows.
		if (!TextUtils.isEmpty(text)) {
			getTextToSpeechEngine(PlayWithLizyInitListener(text, messageId))
		}
	}

	private fun getTextToSpeechEngine(listener: TextToSpeechInitListener?) {
		if (textToSpeechInitInProgress) {
			Timber.w("TextToSpeech not ready yet!")
			listener?.onEngineFailed()
		} else if (textToSpeechEngine == null) {
			textToSpeechInitInProgress = true
			// The init callback captures this request's listener, so it is the one told ready or
			// failed.
			textToSpeechEngine = TextToSpeech(context, TextToSpeech.OnInitListener { status ->
				if (status != TextToSpeech.SUCCESS) {
					Timber.w("TextToSpeech init failed!")
					// After a failed init the engine is shut down and nulled, so the next request
					// starts a fresh init.
					textToSpeechEngine?.shutdown()
					textToSpeechEngine = null
					textToSpeechInitInProgress = false
					listener?.onEngineFailed()
					return@OnInitListener
				}

				// Speech is fixed to English; missing or unsupported language data counts as an
				// init failure.
				val result = textToSpeechEngine?.setLanguage(Locale.ENGLISH)

				if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					Timber.w("This Language is not supported")
					textToSpeechEngine?.shutdown()
					textToSpeechEngine = null
					textToSpeechInitInProgress = false
					listener?.onEngineFailed()
					return@OnInitListener
				}

				// The utterance listener is attached once, when the engine first becomes ready,
				// and it reports completion for every later utterance.
				setupTextToSpeechUtteranceListener()

				textToSpeechInitInProgress = false
				Timber.i("TextToSpeech init finished")

				listener?.onEngineReady(textToSpeechEngine)
			})
		} else {
			// A reused engine stops any current speech before the new text is handed over.
			textToSpeechEngine?.stop()
			Timber.w("TextToSpeech ready!")
			listener?.onEngineReady(textToSpeechEngine)
		}
	}

	private fun setupTextToSpeechUtteranceListener() {
		textToSpeechEngine?.setOnUtteranceProgressListener(UtteranceListener())
	}

	fun isPlaying(): Boolean {
		return player?.isPlaying == true
	}

	/**
	 * When no player is held, position -1 and duration 0 are reported.
	 */
	private val progressUpdateRunnable = object : Runnable {
		override fun run() {
			playbackListener?.playbackUpdate(player?.currentPosition ?: -1, player?.duration ?: 0)
			// Runs every 40 ms until completion, an error or stopPlaying removes it.
			handler.postDelayed(this, PROGRESS_UPDATE_INTERVAL)

		}
	}

	fun startRecording(message: VoiceMessage, recordingListener: VoiceManagerRecordingListener?) {
		if (isRecording) {
			return
		}

		stopPlaying()

		Timber.i("Recording started")

		recordingInProgress = true

		val newRecorder = MediaRecorder()
		newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
		newRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
		// Overwrites any earlier recording for this message.
		newRecorder.setOutputFile(getMessageFileName(context, message))
		newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
		// The limit is 60 seconds; reaching it fires MAX_DURATION_REACHED, which ends the
		// recording through stopRecording.
		newRecorder.setMaxDuration(RECORDING_LIMIT_MILLIS.toInt())
		newRecorder.setOnInfoListener { _, what, extra ->
			when (what) {
				MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
					stopRecording()
					recordingInProgress = false
					recordingListener?.recordingCompleted()
					Timber.i("Recording max duration reached")
				}
				MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
					stopRecording()
					recordingInProgress = false
					recordingListener?.recordingCompleted()
					Timber.i("Recording max file size reached")
				}
				else -> Timber.i("Recording info update: $what - $extra")
			}
		}
		// An error ends the recording and tells the listener it completed, as a reached limit
		// does.
		newRecorder.setOnErrorListener { _, what, extra ->
			stopRecording()
			recordingListener?.recordingCompleted()
			Timber.w("Recording error: $what - $extra")
		}

		try {
			newRecorder.prepare()
		} catch (e: Exception) {
			if (e is IOException ||
					e is IllegalStateException) {
				Timber.e(e, "startRecording() failed")
				// A failed prepare releases the recorder and clears the flag; recordingListener is
				// not called.
				newRecorder.release()
				recordingInProgress = false
				return
			} else {
				throw e
			}
		}

		newRecorder.start()

		// The recorder is stored only after start, so stopRecording before this point finds none.
		recorder = newRecorder
	}

	fun stopRecording() {
		try {
			// MediaRecorder.stop throws RuntimeException when no valid data was captured; this is
			// logged and release still runs.
			recorder?.stop()
		} catch (e: RuntimeException) {
			Timber.w(e, "stopRecording() failed")
		}
		recorder?.release()
		recorder = null

		recordingInProgress = false

		Timber.i("Recording stopped")
	}

	private val isRecording: Boolean
		get() = recordingInProgress

	fun deleteRecordedMessage(message: VoiceMessage) {
		// The delete is refused while recording, so the file being written stays in place.
		if (isRecording) {
			return
		}

		val file = File(getMessageFileName(context, message))

		if (file.exists()) {
			file.delete()
			Timber.i("Recorded message removed")
		}
	}

	fun setTextForMessage(message: VoiceMessage, text: String?) {
		// Null or empty text is stored as null.
		val t = if (TextUtils.isEmpty(text)) null else text
		PrefUtils.setStringPreference(context, message.name, t)
	}

	private inner class PlayWithLizyInitListener(private val text: String, private val messageId: String) : TextToSpeechInitListener {

		override fun onEngineReady(textToSpeechEngine: TextToSpeech?) {
			val bundle = Bundle()

			textToSpeechEngine?.let {
				if (!TextUtils.isEmpty(messageId)) {
					it.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, messageId)
				} else {
					it.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, java.lang.Long.toString(System.currentTimeMillis()))
				}
			}
		}

		override fun onEngineFailed() {
			Timber.e("Error in playWithLizy: onEngineFailed audio speech not started!")
		}
	}

	private inner class UtteranceListener : UtteranceProgressListener() {

		override fun onStart(utteranceId: String) {}

		override fun onDone(utteranceId: String) {
			// Callbacks arrive on a TextToSpeech thread, so completion is posted to the handler,
			// and it reaches whichever listener is current when the post runs.
			handler.post { playbackListener?.playbackCompleted() }
		}

		override fun onError(utteranceId: String) {
			handler.post { playbackListener?.playbackCompleted() }
			Timber.e("Error in playWithLizy: $utteranceId")
		}
	}

	/**
	 * Each getTextToSpeechEngine request ends in one of these two calls.
	 */
	interface TextToSpeechInitListener {

		fun onEngineFailed()
		fun onEngineReady(textToSpeechEngine: TextToSpeech?)
	}

	companion object {
		val RECORDING_LIMIT_MILLIS = TimeUnit.SECONDS.toMillis(60)
		private val PROGRESS_UPDATE_INTERVAL = 40L

		fun isVoiceMessagesGroupEnabled(context: Context, messageGroup: VoiceMessageGroup): Boolean {
			// Both the global SpeechToTextEnabled switch (default on) and the group's own key
			// (default off) must be true, so a group that was never set stays disabled.
			return PrefUtils.getBooleanPreference(context, "SpeechToTextEnabled", true) &&
					PrefUtils.getBooleanPreference(context, messageGroup.preferenceKey, false)
		}

		fun hasRecordedAudio(context: Context, message: VoiceMessage): Boolean {
			val fileName = getMessageFileName(context, message)
			// Daily quotes ship as assets, so they are taken as present without a check.
			return if (VoiceMessageGroup.DAILY_QUOTES_LIST.containsMessage(message)) {
				true
			} else {
				File(fileName).exists()
			}
		}

		private fun getMessageFileName(context: Context, message: VoiceMessage): String {
			val fileName: String
			// Example: a daily quote named Q1 maps to asset "dailyQuoteMessages/Q1.mp3"; a message
			// named X maps to filesDir plus "/X.3gp".
			if (VoiceMessageGroup.DAILY_QUOTES_LIST.containsMessage(message)) {
				fileName = "dailyQuoteMessages/" + message.name + ".mp3"
			} else {
				fileName = context.filesDir.absolutePath + "/" + message.name + ".3gp"
			}
			return fileName
		}

		// A single item replaces every "%"; several items replace "1%", "2%", ... in order
		fun formatString(stringToFormat: String, items: Array<out String>): String {
			// Example: "Turn 1% then 2%" with ["left","right"] gives "Turn left then right". With
			// one item only "%" is matched, so "1%" becomes "1left", and with no items the string
			// comes back unchanged.
			if (items.size == 1) {
				return stringToFormat.replace("%", items[0])
			} else {
				var resultString = stringToFormat
				for (i in items.indices) {
					resultString = resultString.replace((i + 1).toString() + "%", items[i])
				}
				return resultString
			}
		}
	}
}
