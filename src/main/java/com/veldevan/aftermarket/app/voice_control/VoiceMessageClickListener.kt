/*
 * Callbacks for a voice message row: play and stop pass only the message, while text, record and
 * delete taps also pass an index.
 */
package com.veldevan.aftermarket.app.voice_control

import com.veldevan.lizy.VoiceMessage

interface VoiceMessageClickListener {
    fun onMessageTextClicked(message: VoiceMessage, index: Int)
    fun onPlayButtonClicked(message: VoiceMessage)
    fun onStopButtonClicked(message: VoiceMessage)

    fun onRecButtonClicked(message: VoiceMessage, index: Int)
    fun onDeleteButtonClicked(message: VoiceMessage, index: Int)
}
