/*
 * Callbacks for taps on the calibration row and on a group row.
 */
package com.veldevan.aftermarket.app.voice_control

import com.veldevan.lizy.VoiceMessageGroup

interface VoiceControlListClickListener {
    fun onCalibrationCellClicked()
    fun onVoiceMessageGroupClicked(messageGroup: VoiceMessageGroup)
}
