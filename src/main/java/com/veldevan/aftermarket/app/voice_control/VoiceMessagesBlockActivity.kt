/*
 * Shows one group of voice messages in a list and lets the user play, record, delete or give
 * custom text to each one. getActivityIntent packs the group's title and its message enum names
 * into extras, and onCreate turns them back into VoiceMessage values for the adapter. Row clicks
 * come back through the VoiceMessageClickListener callbacks. Those callbacks drive voiceManager
 * and then refresh the affected row. voiceManager is created in onCreate, stopped in onStop and
 * destroyed in onDestroy; recordingDialog and recordingAnimation hold the open recording dialog so
 * onStop and its dismiss listener can end it.
 */
package com.veldevan.aftermarket.app.voice_control

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.lizy.VoiceManagerPlaybackListener
import com.veldevan.lizy.VoiceManagerRecordingListener
import com.veldevan.lizy.VoiceMessage
import com.veldevan.lizy.VoiceMessageGroup
import com.veldevan.lizy.VoiceMessagesManager

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.roundToInt

class VoiceMessagesBlockActivity : AbsBaseActivity(), VoiceMessageClickListener {
    private var messagesRecyclerView: RecyclerView? = null
    /**
     * Stays null when the intent carries no messages, so every use goes through a safe call.
     */
    internal var adapter: VoiceMessagesAdapter? = null
    private var recordingAnimation: ValueAnimator? = null
    private var recordingDialog: AlertDialog? = null
    /**
     * Assigned in onCreate before any click callback can run.
     */
    lateinit var voiceManager: VoiceMessagesManager

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.activity_voice_messages)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        voiceManager = VoiceMessagesManager(this@VoiceMessagesBlockActivity)
        // Requested on every creation; onRequestPermissionsResult closes the activity if it is
        // refused.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO_PERMISSION)

        intent?.let {
            val title = it.getStringExtra(EXTRA_ACTION_BAR_LABEL)
            title?.let {
                supportActionBar?.title = it
            }
            val messageList = it.getStringArrayListExtra(EXTRA_MESSAGES_CONFIG_LIST)
            val messages = messageList?.map {
                // valueOf throws for a name with no matching constant; getActivityIntent writes
                // enum names, so an intent it built round-trips.
                VoiceMessage.valueOf(it)
            }
            // A missing or empty list leaves the recycler view without an adapter, so the screen
            // stays blank.
            if (messages != null && messages.isNotEmpty()) {
                messagesRecyclerView = findViewById(R.id.voice_messages_recycler_view)
                messagesRecyclerView?.layoutManager = LinearLayoutManager(this@VoiceMessagesBlockActivity)
                (messagesRecyclerView?.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
                adapter = VoiceMessagesAdapter(messages, this@VoiceMessagesBlockActivity)
                messagesRecyclerView?.adapter = adapter
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Any other request code, or an empty result array from an interrupted request, counts as
        // refused.
        val permissionToRecordAccepted = if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        } else false

        if (!permissionToRecordAccepted) finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStop() {
        super.onStop()
        // Dismissing here also triggers the recording dialog's dismiss listener, which cancels the
        // progress animation and refreshes the row.
        voiceManager.stop()
        recordingDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // voiceManager must not be used after this call.
        voiceManager.destroy()
    }

    override fun onPlayButtonClicked(message: VoiceMessage) {
        // The listener captures this message, so progress and completion update only that
        // message's row.
        val listener = object : VoiceManagerPlaybackListener {
            override fun playbackUpdate(currentPosition: Int, duration: Int) {
                adapter?.updatePlaybackProgress(message, currentPosition, duration)
            }

            override fun playbackCompleted() {
                adapter?.updatePlaybackCompleted(message)
            }
        }
        // The sample arguments are spread into the vararg parameters.
        voiceManager.startPlayback(message, listener, *getMessageParameters(message))
    }

    override fun onStopButtonClicked(message: VoiceMessage) {
        voiceManager.stopPlaying()
        // Resets the row right away instead of waiting for a playback callback.
        adapter?.updatePlaybackCompleted(message)
    }

    override fun onRecButtonClicked(message: VoiceMessage, index: Int) {
        showRecordingDialog(message, index)
    }

    override fun onDeleteButtonClicked(message: VoiceMessage, index: Int) {
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.delete_confirmation))
                .setPositiveButton(getString(R.string.dialog_yes)) { _, _ ->
                    voiceManager.deleteRecordedMessage(message)
                    // Redraws the row so it reflects the deleted recording.
                    adapter?.notifyItemChanged(index)
                }
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .show()
    }

    override fun onMessageTextClicked(message: VoiceMessage, index: Int) {
        showMessageTextDialog(message, index)
    }

    /**
     * Opens a non-cancelable dialog with a progress bar. It then starts recording and wires the
     * stop button, so recording ends either by the user or through recordingCompleted.
     */
    private fun showRecordingDialog(message: VoiceMessage, index: Int) {
        val dialogBuilder = AlertDialog.Builder(this)
                .setCancelable(false)
                .setOnDismissListener {
                    recordingAnimation?.cancel()
                    adapter?.notifyItemChanged(index)
                }

        val contentView = layoutInflater.inflate(R.layout.dialog_rec_voice_message, null, false)
                .let {
                    (it as LinearLayout).also {
                        dialogBuilder.setView(it)
                    }
                }
        dialogBuilder.show().also {
            // Clears the default dialog background so only the inflated layout is visible.
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            recordingDialog = it
        }

        val progressBar: ProgressBar? = contentView.findViewById(R.id.recording_seek_bar)
        progressBar?.let {
            // Runs from 0 to the bar's max over RECORDING_LIMIT_MILLIS, so the bar is full exactly
            // when the recording limit elapses.
            recordingAnimation = ValueAnimator.ofInt(0, it.max)
            recordingAnimation?.duration = VoiceMessagesManager.RECORDING_LIMIT_MILLIS.toLong()
            recordingAnimation?.addUpdateListener { animation ->
                it.progress = animation.animatedValue as Int
            }
            // A null interpolator makes ValueAnimator use a linear one, so progress grows evenly
            // with time.
            recordingAnimation?.interpolator = null
            recordingAnimation?.start()
        }

        voiceManager.startRecording(message, object : VoiceManagerRecordingListener {
            // Closes the dialog and tells the user the maximum duration was reached.
            override fun recordingCompleted() {
                recordingDialog?.dismiss()
                Toast.makeText(
                        this@VoiceMessagesBlockActivity,
                        getString(R.string.voice_message_max_duration_reached),
                        Toast.LENGTH_SHORT
                ).show()
            }
        })

        val stopButton = contentView.findViewById<View>(R.id.stop_button)
        stopButton?.setOnClickListener {
            // Recording is stopped before the dialog closes; the dismiss listener then refreshes
            // the row.
            voiceManager.stopRecording()
            recordingDialog?.dismiss()
        }
    }

    // Sample values filled into the message templates for playback previews
    private fun getMessageParameters(message: VoiceMessage) = when (message) {
        // Each array supplies the template's arguments in order; messages without placeholders get
        // an empty array.
        VoiceMessage.TRIP_NUMBER -> arrayOf("21st")
        VoiceMessage.SUMMARY_ONE_TRIP -> arrayOf("21")
        VoiceMessage.SUMMARY -> arrayOf("22")
        VoiceMessage.SUMMARY_ONE_UNSENT -> arrayOf("21")
        VoiceMessage.SUMMARY_UNSENT_TRIPS -> arrayOf("22")
        VoiceMessage.ASSET_MISSING -> {
            // The current time is used, so this preview changes with each playback.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
            arrayOf("Laptop", "Work", "Westminster, London, UK", simpleDateFormat.format(Date()))
        }
        VoiceMessage.ASSET_MISSING_SHORT -> arrayOf("Laptop", "Work")
        VoiceMessage.FEEDBACK -> arrayOf("")
        VoiceMessage.GO_FORWARD,
        VoiceMessage.TURN_AROUND,
        VoiceMessage.TURN_LEFT,
        VoiceMessage.TURN_SLIGHTLY_LEFT,
        VoiceMessage.TURN_RIGHT,
        VoiceMessage.TURN_SLIGHTLY_RIGHT -> arrayOf(getFormattedDistanceTextForVoice(300f))
        else -> arrayOf<String>()
    }

    /**
     * Converts metres to speech text. At 1000 or more it gives whole kilometres plus one truncated
     * decimal: 1250 gives distKmInt 1 and metersLeft 250, and 250 / 100 gives "1.2 km"; 1999 gives
     * "1.9 km". Below 1000 it rounds to whole metres, so 999.6 becomes "1000 m".
     */
    private fun getFormattedDistanceTextForVoice(distanceMeters: Float): String {
        val distKmInt = (distanceMeters / 1000).toInt()
        return when {
            distKmInt > 0 -> {
                (distanceMeters %1000).toInt().let { metersLeft ->
                    "$distKmInt.${metersLeft / 100} km"
                }
            }
            else -> "${distanceMeters.roundToInt()} m"
        }
    }

    /**
     * Opens a text editor dialog prefilled with the saved custom text. The keyboard is forced
     * open, and Done stores the text through voiceManager before refreshing the row.
     */
    private fun showMessageTextDialog(message: VoiceMessage, index: Int) {
        val dialogBuilder = AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("Write your custom message here:")

        val contentView = layoutInflater.inflate(R.layout.dialog_enter_text_custom_view, null, false)
                .let {
                    (it as LinearLayout).also {
                        dialogBuilder.setView(it)
                    }
                }
        val dialog = dialogBuilder.show().apply {
            // Forces the soft keyboard to show as soon as the dialog appears.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

        val textView: EditText? = contentView.findViewById(R.id.enter_text_view)
        // The hint shows the built-in message, so an empty field still shows what will be said.
        textView?.hint = message.getDefaultMessage(dialogBuilder.context)

        // Custom text is read from the preference stored under the enum constant's name.
        val currentText = MyApplication.getInstance().getStringPreference(message.name)
        textView?.setText(currentText)
        textView?.requestFocus()

        val clearButton = contentView.findViewById<View>(R.id.clear_text_button)
        clearButton?.setOnClickListener {
            textView?.setText("")
        }

        val doneButton = contentView.findViewById<View>(R.id.done_button)
        doneButton?.setOnClickListener {
            val userText = textView?.text.toString()
            // Whatever is in the field is passed on as is, including an empty string after Clear.
            voiceManager.setTextForMessage(message, userText)
            dialog.dismiss()
            // Redraws the row so it shows the new text.
            adapter?.notifyItemChanged(index)
        }

        val buttonCancel = contentView.findViewById<View>(com.veldevan.surabraJac.R.id.cancel_button)
        buttonCancel?.setOnClickListener {
            dialog.dismiss()
        }

    }

    companion object {
        /**
         * Matched against the requestCode in onRequestPermissionsResult.
         */
        private const val REQUEST_RECORD_AUDIO_PERMISSION = 200

        private const val EXTRA_ACTION_BAR_LABEL = "EXTRA_ACTION_BAR_LABEL"
        private const val EXTRA_MESSAGES_CONFIG_LIST = "EXTRA_MESSAGES_CONFIG_LIST"

        /**
         * Builds the launch intent with the resolved title text and the group's message names in
         * list order; onCreate reads both extras back.
         */
        fun getActivityIntent(ctx: Context, voiceMessageGroup: VoiceMessageGroup): Intent {
            return Intent(ctx, VoiceMessagesBlockActivity::class.java).apply {
                putExtra(EXTRA_ACTION_BAR_LABEL, ctx.getString(voiceMessageGroup.titleResId))
                putStringArrayListExtra(EXTRA_MESSAGES_CONFIG_LIST, ArrayList(voiceMessageGroup.messages.map {
                    it.name
                }))
            }
        }
    }
}
