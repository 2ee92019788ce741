/*
 * Wraps an inflated icon-and-switch layout and keeps a three-value state in step with both views.
 * Setting state updates the icon and the switch. Toggling the switch updates state and then
 * reports the new state to clickListener.
 */
package com.veldevan.aftermarket.app.ar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import com.veldevan.aftermarket.R

class VolumeButton : FrameLayout {

    private var volumeIcon: View? = null
    private var volumeSwitch: SwitchCompat? = null

    interface OnVoiceButtonClickListener {
        fun onClicked(newState: State)
    }

    var clickListener: OnVoiceButtonClickListener? = null

    enum class State {
        VOLUME_ON,
        VOLUME_OFF,
        DISABLED
    }

    /**
     * DISABLED looks the same as VOLUME_OFF. Changing isChecked here fires the switch listener, so
     * setting state from code can also reach clickListener.
     */
    var state = State.VOLUME_ON
        set(value) {
            field = value
            when (value) {
                State.VOLUME_ON -> {
                    volumeIcon?.setBackgroundResource(R.drawable.ic_volume_up_white_36dp)
                    volumeSwitch?.isChecked = true
                }

                State.DISABLED, State.VOLUME_OFF -> {
                    volumeIcon?.setBackgroundResource(R.drawable.ic_volume_off_white_36dp)
                    volumeSwitch?.isChecked = false
                }
            }
        }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
        val voiceInteractionHost = View.inflate(context, R.layout.volume_switch_button, null)
        volumeIcon = voiceInteractionHost.findViewById(R.id.volume_icon)
        volumeSwitch = voiceInteractionHost.findViewById(R.id.volume_switch)
        // The switch starts checked to match the initial VOLUME_ON. It is set before the listener
        // is attached, so no event fires.
        volumeSwitch?.isChecked = true
        addView(voiceInteractionHost)

        // Checking the switch always gives VOLUME_ON. Unchecking it while DISABLED keeps DISABLED.
        // For example, when the state is DISABLED and the switch is turned off, the listener
        // receives DISABLED.
        volumeSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                state = VolumeButton.State.VOLUME_ON
                invalidate()
            } else if (state != VolumeButton.State.DISABLED) {
                state = VolumeButton.State.VOLUME_OFF
                invalidate()
            }

            clickListener?.onClicked(state)
        }
    }
}
