/*
 * Caches a row's info text view for a RecyclerView adapter, found once when the holder is created
 * so later binds skip the lookup.
 */
package com.veldevan.aftermarket.app.diagnostics

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veldevan.surabraJac.R

class RDInfoViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {

    val titleTextView: TextView = parent.findViewById(R.id.info_textView)
}
