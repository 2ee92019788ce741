/*
 * Callback fired once a voice recording has finished.
 */
package com.veldevan.lizy

interface VoiceManagerRecordingListener {
    fun recordingCompleted()
}
