/*
 * Shows the section header of the places accordion: a title, a new-POI button that reports the
 * section's tag, and an arrow that reflects expansion. setExpanded snaps the arrow's rotation
 * property at once. onExpansionToggled plays a 200 ms rotation animation around the icon's centre.
 */
package com.veldevan.aftermarket.app.poi.accordion.placesAccordion

import android.view.View
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import com.bignerdranch.expandablerecyclerview.ParentViewHolder
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.PlacesParentItem

class PlacesParentViewHolder : ParentViewHolder<PlacesParentItem, ChildItem> {

    private val expandArrowIcon = itemView.findViewById<ImageView>(R.id.expand_arrow_icon)
    private val sectionTitle = itemView.findViewById<TextView>(R.id.section_title_text_view)
    private val newPoiButton = itemView.findViewById<TextView>(R.id.new_poi_button)

    constructor(itemView: View) : super(itemView)

    fun bind(parentItem: PlacesParentItem, itemClickListener : PlacesAccordionClickListener) {

        sectionTitle.text = parentItem.name

        // The listener is replaced on each bind, so a reused holder reports the tag of the parent
        // it currently shows.
        newPoiButton.setOnClickListener {
            itemClickListener.onNewPoiClicked(parentItem.tag)
        }

    }

    override fun setExpanded(expanded: Boolean) {
        super.setExpanded(expanded)
        // Sets the rotation directly with no animation: 90 degrees when expanded and 0 when
        // collapsed.
        expandArrowIcon.rotation = if (expanded) ROTATED_POSITION else INITIAL_POSITION
    }

    override fun onExpansionToggled(expanded: Boolean) {
        super.onExpansionToggled(expanded)

        val rotateAnimation: RotateAnimation

        // Both animations end at a 0 offset. The expanded case starts at +90 and the other starts
        // at -90, so the arrow sweeps in opposite directions.
        if (expanded) { // rotate counterclockwise
            rotateAnimation = RotateAnimation(
                ROTATED_POSITION,
                INITIAL_POSITION,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f
            )
        } else { // rotate clockwise
            rotateAnimation = RotateAnimation(
                -1 * ROTATED_POSITION,
                INITIAL_POSITION,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f,
                RotateAnimation.RELATIVE_TO_SELF,
                0.5f
            )
        }

        rotateAnimation.duration = 200
        // fillAfter keeps the final frame applied after the 200 ms, so the arrow does not jump
        // back to its starting offset.
        rotateAnimation.fillAfter = true
        expandArrowIcon.startAnimation(rotateAnimation)
    }

    companion object {
        /**
         * Angles in degrees.
         */
        private const val INITIAL_POSITION = 0.0f
        private const val ROTATED_POSITION = 90f
    }

}
