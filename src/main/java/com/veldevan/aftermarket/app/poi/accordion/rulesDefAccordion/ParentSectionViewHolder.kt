/*
 * Draws one accordion section header: a title that turns gray when the item is grayed out, and an
 * arrow whose angle shows whether the section is open. bind stores the item's click flag, which
 * onClick checks before passing the tap to the library. setExpanded sets the arrow's resting angle
 * at once, and onExpansionToggled plays a short turn on top of that angle.
 */
package com.veldevan.aftermarket.app.poi.accordion.rulesDefAccordion

import android.graphics.Color
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.bignerdranch.expandablerecyclerview.ParentViewHolder
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RulesDefParentItem

class ParentSectionViewHolder(itemView: View): ParentViewHolder<RulesDefParentItem, ChildItem>(itemView) {
    companion object {
        private const val INITIAL_POSITION = 0.0f
        private const val ROTATED_POSITION = 90f
    }

    /**
     * Copied from the item in bind; while false, taps on the header are dropped and the section
     * does not toggle by click.
     */
    private var shouldItemViewClickToggleExpansion: Boolean = true

    private val expandArrowIcon: ImageView = itemView.findViewById(R.id.expand_arrow_icon)

    private val sectionTitle: TextView = itemView.findViewById(R.id.section_title_text_view)

    fun bind(parentItem: RulesDefParentItem) {
        sectionTitle.text = parentItem.name
        shouldItemViewClickToggleExpansion = parentItem.clicksEnabled
        sectionTitle.setTextColor(if (parentItem.grayedOut) Color.GRAY else Color.WHITE)
    }

    override fun onClick(v: View?) {
        if (shouldItemViewClickToggleExpansion) {
            super.onClick(v)
        }
    }

    override fun setExpanded(expanded: Boolean) {
        super.setExpanded(expanded)
        expandArrowIcon.rotation = if (expanded) ROTATED_POSITION else INITIAL_POSITION
    }

    override fun onExpansionToggled(expanded: Boolean) {
        super.onExpansionToggled(expanded)

        // The animation is drawn on top of the rotation set in setExpanded and turns about the
        // icon's center. With true it goes from an extra 90 degrees to 0, and with false from an
        // extra -90 to 0. For example, over a resting rotation of 90, false shows the arrow
        // turning from 0 to 90.
        val rotateAnimation: RotateAnimation = if (expanded) {
            RotateAnimation(ROTATED_POSITION, INITIAL_POSITION, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        } else {
            RotateAnimation(-ROTATED_POSITION, INITIAL_POSITION, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        }

        rotateAnimation.duration = 200
        // Keeps the end transform, which adds 0 degrees, so the arrow stays at the angle set by
        // setExpanded.
        rotateAnimation.fillAfter = true
        expandArrowIcon.startAnimation(rotateAnimation)
    }
}
