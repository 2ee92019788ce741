/*
 * Shows a fixed list of voice messages as RecyclerView rows. Each row shows header and footer
 * text, the saved or default message text, a record/delete button and a play/stop button. At
 * construction each message is paired with its own mutable playback record. Binding reads that
 * record to pick the play or stop state, and the update methods change it in place and rebind the
 * row. Taps only go to the click listener; this adapter does not play or record audio itself.
 */
package com.veldevan.aftermarket.app.voice_control

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.lizy.VoiceMessage
import com.veldevan.lizy.VoiceMessagesManager

class VoiceMessagesAdapter(
    voiceMessagesConfigList: List<VoiceMessage>,
    private val clickListener: VoiceMessageClickListener)
    : RecyclerView.Adapter<VoiceMessagesAdapter.VoiceMessageViewHolder>() {

    /**
     * Each view lookup may be null. If the layout lacks an id, binding skips that part through the
     * safe calls.
     */
    class VoiceMessageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val header: TextView? = itemView.findViewById(R.id.voice_message_header)
        val footer: TextView? = itemView.findViewById(R.id.voice_message_footer)
        val message: TextView? = itemView.findViewById(R.id.voice_message_text)
        val playStopButton: PlayButtonView? = itemView.findViewById(R.id.voice_message_play)
        val recDeleteButton: View? = itemView.findViewById(R.id.voice_message_rec)
    }

    // A progress of -1 means the message is not being played
    private data class ProgressInfo(var progress: Int = -1, var duration: Int = 0)

    private var inflater: LayoutInflater? = null
    /**
     * Built once, so the size and order never change and positions stay stable. The ProgressInfo
     * objects are changed in place, not replaced.
     */
    private val voiceMessagesList: List<Pair<VoiceMessage, ProgressInfo>> =
        voiceMessagesConfigList.map { value ->
            Pair(value, ProgressInfo())
        }

    override fun getItemCount(): Int {
        return voiceMessagesList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceMessageViewHolder {
        // The inflater is taken from the first parent's context and reused for every later row.
        if (inflater == null) {
            inflater =
                parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
        val view: View = inflater!!.inflate(R.layout.voice_messages_block_item, parent, false)
        return VoiceMessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: VoiceMessageViewHolder, position: Int) {
        val voiceMessage = voiceMessagesList[position].first
        val progressInfo = voiceMessagesList[position].second

        holder.header?.setText(voiceMessage.headerTextResId)

        holder.footer?.setText(voiceMessage.footerTextResId)

        // The preference key is the message's name. A non-empty saved text is shown in black;
        // otherwise the default message is shown in gray.
        val savedMessage =
            MyApplication.getInstance().getStringPreference(voiceMessage.name)
        if (!TextUtils.isEmpty(savedMessage)) {
            holder.message?.text = savedMessage
            holder.message?.setTextColor(ContextCompat.getColor(holder.message!!.context, android.R.color.black))
        } else {
            holder.message?.text = voiceMessage.getDefaultMessage(holder.itemView.context)
            holder.message?.setTextColor(ContextCompat.getColor(holder.message!!.context, android.R.color.darker_gray))
        }

        holder.message?.setOnClickListener {
            // Passes the position captured when the row was bound.
            clickListener.onMessageTextClicked(voiceMessage, position)
        }

        holder.recDeleteButton?.setBackgroundResource(
            if (VoiceMessagesManager.hasRecordedAudio(holder.itemView.context, voiceMessage))
                R.drawable.ic_delete_black_36dp
            else
                R.drawable.ic_voice_message_rec_32dp)
        holder.recDeleteButton?.setOnClickListener {
            // Checks for recorded audio again at click time instead of relying on the icon chosen
            // during binding.
            if (VoiceMessagesManager.hasRecordedAudio(holder.itemView.context, voiceMessage)) {
                clickListener.onDeleteButtonClicked(voiceMessage, position)
            } else {
                clickListener.onRecButtonClicked(voiceMessage, position)
            }
        }

        holder.playStopButton?.let { playStopButton ->
            if (progressInfo.progress > -1 && progressInfo.duration > 0) {
                playStopButton.setPlaying(progressInfo.progress, progressInfo.duration)
                playStopButton.setOnClickListener {
                    clickListener.onStopButtonClicked(voiceMessage)
                }
            }
            else {
                playStopButton.setStopped()
                playStopButton.setOnClickListener {
                    clickListener.onPlayButtonClicked(voiceMessage)
                }
            }
        }
    }

    fun updatePlaybackProgress(voiceMessage: VoiceMessage, progress: Int, duration: Int) {
        // Matches by identity, so the caller must pass the same instance given at construction.
        // Any other instance gives -1, and the list lookup then throws.
        val position = voiceMessagesList.indexOfFirst { value -> value.first === voiceMessage }
        val progressInfo = voiceMessagesList[position].second
        progressInfo.progress = progress
        progressInfo.duration = duration
        // Rebinds only this row, which redraws the button from the updated record.
        notifyItemChanged(position)
    }

    fun updatePlaybackCompleted(voiceMessage: VoiceMessage) {
        // Progress -1 and duration 0 put the row back in the stopped state on its next bind.
        updatePlaybackProgress(voiceMessage, -1, 0)
    }
}
