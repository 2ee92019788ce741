/*
 * Drives a settings list whose first three rows are fixed (a speech-to-text switch, a calibration
 * entry and a spacer), followed by one switch row per voice message group. getItemViewType maps
 * each position to a row kind, onCreateViewHolder picks a layout per kind, and onBindViewHolder
 * fills the row from preferences held by MyApplication. Switch changes are written straight back
 * to those preferences, while row taps go out through the click listener.
 */
package com.veldevan.aftermarket.app.voice_control

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.lizy.VoiceMessageGroup

class VoiceControlListAdapter(private val clickListener: VoiceControlListClickListener)
    : RecyclerView.Adapter<VoiceControlListAdapter.VoiceControlViewHolder>() {

    /**
     * Lookups are nullable, so a layout without one of these ids yields a null field that binding
     * then skips through safe calls.
     */
    class VoiceControlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView? = itemView.findViewById(com.veldevan.surabraJac.R.id.title_textView)
        val switch: SwitchCompat? = itemView.findViewById(R.id.pref_switch)
        val imageView: ImageView? = itemView.findViewById(com.veldevan.surabraJac.R.id.imageView)
    }

    /**
     * Group rows, indexed by adapter position minus COUNT_OF_NONGROUP_CELLS; while empty, only the
     * three fixed rows are shown.
     */
    private var groups: List<VoiceMessageGroup> = emptyList()
    /**
     * Created lazily from the first parent's context and reused for every later row.
     */
    private var inflater: LayoutInflater? = null

    companion object {
        const val VOICE_CONTROL_TYPE = 1
        const val CALIBRATION_TYPE = 2
        const val SPACER_TYPE = 3
        const val GROUP_TYPE = 4

        // Rows shown before the first group row
        const val COUNT_OF_NONGROUP_CELLS = 3
    }

    /**
     * Redraws all rows, since any group row's content may change with the new list.
     */
    fun setData(groups: List<VoiceMessageGroup>) {
        this.groups = groups
        notifyDataSetChanged()
    }

    /**
     * For example, five groups give eight rows: positions 0 to 2 are fixed and 3 to 7 are groups.
     */
    override fun getItemCount() = groups.size + COUNT_OF_NONGROUP_CELLS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoiceControlViewHolder {
        if (inflater == null) {
            inflater = parent.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        // The two fixed setting rows share one layout; every other type except the spacer gets the
        // group layout.
        val view = when (viewType) {
            VOICE_CONTROL_TYPE, CALIBRATION_TYPE ->
                inflater!!.inflate(R.layout.voice_control_row, parent, false)
            SPACER_TYPE ->
                inflater!!.inflate(R.layout.voice_control_spacer, parent, false)
            else ->
                inflater!!.inflate(R.layout.voice_control_group_row, parent, false)
        }
        return VoiceControlViewHolder(view)
    }

    override fun onBindViewHolder(holder: VoiceControlViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VOICE_CONTROL_TYPE -> with(holder) {
                // Made visible here and hidden for calibration, as both rows inflate the same
                // layout.
                switch?.visibility = View.VISIBLE
                titleTextView?.text = MyApplication.getInstance().getText(R.string.pref_speech)
                // Defaults to true, so speech input counts as on until the user turns it off.
                switch?.isChecked = MyApplication.getInstance().getBooleanPreference(
                        "SpeechToTextEnabled", true)
                switch?.setOnCheckedChangeListener { _, isChecked ->
                    MyApplication.getInstance().setBooleanPreference(
                            "SpeechToTextEnabled", isChecked)
                }
                val app = MyApplication.getInstance()
                imageView?.setImageDrawable(ContextCompat.getDrawable(
                        app.applicationContext, R.drawable.ic_settings_speech))
                // Tapping anywhere on the row flips the switch, which fires the listener above and
                // saves the new value.
                itemView.setOnClickListener { switch?.toggle() }
            }
            CALIBRATION_TYPE -> with(holder) {
                switch?.visibility = View.GONE
                titleTextView?.text = MyApplication.getInstance().getText(R.string.pref_text_voice_recognition)
                val app = MyApplication.getInstance()
                imageView?.setImageDrawable(ContextCompat.getDrawable(
                        app.applicationContext, R.drawable.ic_settings_voice_calibration))
                itemView.setOnClickListener { clickListener.onCalibrationCellClicked() }
            }
            GROUP_TYPE -> {
                // Position 3 maps to groups[0], position 4 to groups[1], and so on.
                val group = groups[position - COUNT_OF_NONGROUP_CELLS]

                holder.titleTextView?.setText(group.titleResId)
                // Detach the listener of a recycled row before restoring the state
                holder.switch?.setOnCheckedChangeListener(null)
                // A group counts as off when no value is stored under its key.
                holder.switch?.isChecked = MyApplication.getInstance().getBooleanPreference(group.preferenceKey, false)
                holder.switch?.setOnCheckedChangeListener { _, isChecked ->
                    MyApplication.getInstance().setBooleanPreference(group.preferenceKey, isChecked)
                }

                // Row taps report the group itself; the switch only changes its stored flag.
                holder.itemView.setOnClickListener { clickListener.onVoiceMessageGroupClicked(group) }
            }
        }
    }

    override fun getItemViewType(position: Int) =
            when (position) {
                0 -> VOICE_CONTROL_TYPE
                1 -> CALIBRATION_TYPE
                2 -> SPACER_TYPE
                else -> GROUP_TYPE
            }
}
