/*
 * Callbacks for voice playback: its end, and its progress against duration.
 */
package com.veldevan.lizy

interface VoiceManagerPlaybackListener {
    fun playbackCompleted()

    fun playbackUpdate(currentPosition: Int, duration: Int)
}
