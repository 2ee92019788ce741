/*
 * Shows one child row of the accordion and sends its input to a RulesAccordionClickListener. bind
 * sets the title. For CHILD_RULE_WITH_PARAMS rules it also fills a details line: a summary when
 * the parameters are set, a red prompt when the rule is on but they are missing, or nothing when
 * the rule is off. Switch rows write the new state back into the item before reporting it, and a
 * click listener on the whole row acts according to the item's type.
 */
package com.veldevan.aftermarket.app.poi.accordion.rulesDefAccordion

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bignerdranch.expandablerecyclerview.ChildViewHolder
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.Rule
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.SelectableChildItem
import com.veldevan.aftermarket.utils.NewUtils

class RulesDefChildViewHolder(itemView: View) : ChildViewHolder<ChildItem>(itemView) {
    private val titleTextView: TextView = itemView.findViewById(R.id.child_title_text_view)
    /**
     * Nullable because findViewById returns null when the layout lacks this view; every use goes
     * through a safe call, as with the switch below.
     */
    private val detailsTextView: TextView? = itemView.findViewById(R.id.child_details_text_view)
    private val itemSwitch: SwitchCompat? = itemView.findViewById(R.id.item_switch)

    fun bind(childItem: ChildItem, childClickListener: RulesAccordionClickListener) {
        titleTextView.text = childItem.name

        if (childItem is RuleChildItem && childItem.type == RulesAdapter.CHILD_RULE_WITH_PARAMS) {
            val rule = childItem.rule

            // The two time-window rules count as set only when they have a non-null, non-empty
            // list of time ranges.
            if (rule == Rule.MUST_BE_IN_GIVEN_TIME || rule == Rule.MUST_LEAVE_IN_GIVEN_TIME) {
                if (childItem.selected) {
                    if (childItem.timeRanges != null && childItem.timeRanges!!.isNotEmpty()) {
                        detailsTextView?.text = NewUtils.getTimeRangesText(childItem.timeRanges)
                        detailsTextView?.setTextColor(itemView.resources.getColor(android.R.color.darker_gray))
                        detailsTextView?.visibility = View.VISIBLE
                    } else {
                        detailsTextView?.text = itemView.context.getString(R.string.poi_click_here_to_define_params)
                        detailsTextView?.setTextColor(itemView.resources.getColor(android.R.color.holo_red_light))
                        detailsTextView?.visibility = View.VISIBLE
                    }
                } else {
                    detailsTextView?.visibility = View.GONE
                }
            } else if (rule == Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME) {
                if (childItem.selected) {
                    // This rule counts as set only when the secondary location id and the time to
                    // reach it are both present and greater than zero. For example, an id of 5
                    // with a time of 0 still shows the red prompt.
                    if (childItem.secondaryLocationId != null && childItem.secondaryLocationId!! > 0 && childItem.timeToReachSecondaryLocation != null && childItem.timeToReachSecondaryLocation!! > 0) {
                        detailsTextView?.text = NewUtils.getReachAnotherPoiText(childItem.secondaryLocationName, childItem.timeToReachSecondaryLocation)
                        detailsTextView?.setTextColor(itemView.resources.getColor(android.R.color.darker_gray))
                        detailsTextView?.visibility = View.VISIBLE
                    } else {
                        detailsTextView?.text = itemView.context.getString(R.string.poi_click_here_to_define_params)
                        detailsTextView?.setTextColor(itemView.resources.getColor(android.R.color.holo_red_light))
                        detailsTextView?.visibility = View.VISIBLE
                    }
                } else {
                    detailsTextView?.visibility = View.GONE
                }
            } else {
                detailsTextView?.visibility = View.GONE
            }
        }

        if (childItem is SelectableChildItem) {
            // The old listener is removed first, so setting isChecked on a recycled view does not
            // call onSwitchChanged for the earlier item or for this one.
            itemSwitch?.setOnCheckedChangeListener(null)
            itemSwitch?.isChecked = childItem.selected
            // The item is updated before the callback, so the host receives an item that already
            // holds the new state.
            itemSwitch?.setOnCheckedChangeListener { _, isChecked ->
                (childItem as SelectableChildItem).selected = isChecked
                childClickListener.onSwitchChanged(childItem)
            }
        }

        // Replaced on each bind so that a click acts on the item now shown. Types with no branch
        // here, such as vehicle or simple rule rows, do nothing when the row is clicked.
        itemView.setOnClickListener {
            when (childItem.type) {
                RulesAdapter.CHILD_QUICK_DEF -> childClickListener.onQuickDefClicked(childItem.tag)
                RulesAdapter.CHILD_ADD_VEHICLE -> childClickListener.onAddVehicleClicked()
                RulesAdapter.CHILD_ADD_LOCATION -> childClickListener.onAddLocationClicked()
                RulesAdapter.CHILD_ADVANCED_MODE -> childClickListener.onAdvancedModeChosen()
                RulesAdapter.CHILD_RULE_WITH_PARAMS -> {
                    if (childItem is RuleChildItem) {
                        // Sends the rule with its current time ranges, secondary location and time
                        // to reach it; any of the last three may be null.
                        childClickListener.onSetRuleParamsClicked(childItem.rule, childItem.timeRanges, childItem.secondaryLocationId, childItem.timeToReachSecondaryLocation)
                    }
                }
            }
        }

        // Quick definition titles are shown underlined
        if (childItem.type == RulesAdapter.CHILD_QUICK_DEF) {
            titleTextView.paintFlags = titleTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        // Here the title text, not the whole row, opens the location by its tag.
        if (childItem.type == RulesAdapter.CHILD_LOCATION) {
            titleTextView.setOnClickListener {
                childClickListener.onLocationClicked(childItem.tag)
            }
        }
    }
}
