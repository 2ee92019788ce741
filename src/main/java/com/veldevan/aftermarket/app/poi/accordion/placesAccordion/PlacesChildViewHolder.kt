/*
 * Binds one child row of an expandable places list, either a location or a rule, and wires its
 * buttons to a PlacesAccordionClickListener together with the parent position. For rule rows it
 * sets the switch and picks a details line by rule kind. It also paints a status dot that starts
 * in the deactivated colour and switches to the activated colour once an asynchronous
 * PortalApiClient request reports an activation date for that rule. The tag field remembers which
 * item the holder currently shows, so a reply for an earlier item is ignored after the holder is
 * recycled.
 */
package com.veldevan.aftermarket.app.poi.accordion.placesAccordion

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bignerdranch.expandablerecyclerview.ChildViewHolder
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.poi.Rule
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem
import com.veldevan.aftermarket.utils.NewUtils
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.poi.RuleActivation

class PlacesChildViewHolder : ChildViewHolder<ChildItem> {
    /**
     * Id of the item from the latest bind, and -1 before any bind. The activation callback
     * compares its captured id with this value to tell whether the holder has since been rebound.
     */
    private var tag: Int = -1

    // Each holder gets its own mutable copy so tinting one does not affect the others
    private val statusIcon: Drawable = ContextCompat.getDrawable(MyApplication.getInstance().applicationContext, R.drawable.ic_circle)!!.mutate()

    private val titleTextView : TextView = itemView.findViewById(R.id.child_title_text_view)
    /**
     * findViewById returns null when the inflated layout lacks the id, and every use of these
     * optional views goes through ?. so a missing view is skipped.
     */
    private val detailsTextView : TextView? = itemView.findViewById(R.id.child_details_text_view)
    private val itemSwitch : androidx.appcompat.widget.SwitchCompat? = itemView.findViewById(R.id.item_switch)
    private val statusImageView : ImageView? = itemView.findViewById(R.id.iv_status)
    private val editButton: View? = itemView.findViewById(R.id.edit_button)
    private val deleteButton: View? = itemView.findViewById(R.id.delete_button)
    private val moreButton: View? = itemView.findViewById(R.id.more_button)

    constructor(itemView: View) : super(itemView)

    /**
     * parentPosition is passed on to the delete and more callbacks so the listener knows which
     * section the row belongs to.
     */
    fun bind(childItem: ChildItem, childClickListener : PlacesAccordionClickListener, parentPosition: Int) {
        tag = childItem.tag
        titleTextView.text = childItem.name

        when (childItem.type) {
            // location item
            PlacesAdapter.CHILD_LOCATION -> {
                editButton?.setOnClickListener {
                    childClickListener.onLocationEditClicked(child.tag)
                }

                deleteButton?.setOnClickListener {
                    childClickListener.onLocationDeleteClicked(parentPosition, childItem)
                }
            }
            // rule item
            PlacesAdapter.CHILD_RULE -> {
                // A CHILD_RULE item that is not a RuleChildItem gets no switch, details or click
                // wiring, but it still gets the status dot and the activation request below.
                if(childItem is RuleChildItem) {
                    itemSwitch?.isChecked = childItem.selected
                    itemSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
                        if(buttonView.isPressed) {
                            childClickListener.onRuleSwitchClicked(child.tag, isChecked)
                            // Keeps the model in step, so rebinding this row shows the state the
                            // user chose.
                            childItem.selected = isChecked
                        }
                    }

                    moreButton?.setOnClickListener {
                        childClickListener.onRuleMoreButtonClicked(childItem, parentPosition)
                    }

                    itemView.setOnClickListener {
                        childClickListener.onRuleClicked(childItem)
                    }

                    // Time-window rules show the formatted ranges when at least one exists. A null
                    // or empty list hides the details line.
                    if (childItem.rule == Rule.MUST_BE_IN_GIVEN_TIME
                        || childItem.rule == Rule.MUST_LEAVE_IN_GIVEN_TIME) {
                        val times = childItem.timeRanges
                        if (times != null && times.isNotEmpty()) {
                            detailsTextView?.visibility = View.VISIBLE
                            detailsTextView?.text = NewUtils.getTimeRangesText(childItem.timeRanges)
                        } else {
                            detailsTextView?.visibility = View.GONE
                        }
                    } else if (childItem.rule == Rule.REACH_ANOTHER_POI_IN_GIVEN_TIME) {
                        // The line is shown when either the secondary location id or the travel
                        // time is set. The secondary name and the time are passed to NewUtils, and
                        // either of them may be null.
                        if (childItem.secondaryLocationId != null || childItem.timeToReachSecondaryLocation != null) {
                            detailsTextView?.visibility = View.VISIBLE
                            detailsTextView?.text = NewUtils.getReachAnotherPoiText(
                                childItem.secondaryLocationName,
                                childItem.timeToReachSecondaryLocation)
                        } else {
                            detailsTextView?.visibility = View.GONE
                        }
                    } else {
                        detailsTextView?.visibility = View.GONE
                    }
                }

                // Reset to the deactivated colour before the request, so a recycled holder does
                // not keep the previous rule's activated colour while it waits.
                statusImageView?.let {
                    statusIcon.setColorFilter(colorDeactivated, PorterDuff.Mode.SRC_ATOP)
                    it.setImageDrawable(statusIcon)
                }

                // The rule's tag doubles as the rule id for the activation lookup.
                PortalApiClient.getInstance().getRuleActivations(childItem.tag.toLong(), object: ServiceCallback<ServiceResponse<List<RuleActivation>>> {

                    // Captured when the request starts, because tag may belong to another item by
                    // the time the reply arrives.
                    val id = childItem.tag

                    override fun onResult(response: ServiceResponse<List<RuleActivation>>) {
                        // Ignore results for a rule this holder no longer shows
                        if (id == tag) {
                            if (response.isSuccessful) {
                                response.result?.let {
                                    for (ruleActivation in it) {
                                        // Any one activation with a matching ruleId and a non-null
                                        // date turns the dot to the activated colour. With no
                                        // match, a null result or an unsuccessful response, the
                                        // dot keeps the deactivated colour.
                                        if (ruleActivation.ruleId == id.toLong() && ruleActivation.activationDate != null) {
                                            statusImageView?.let {
                                                statusIcon.setColorFilter(colorActivated, PorterDuff.Mode.SRC_ATOP)
                                                it.setImageDrawable(statusIcon)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
            }
        }

    }

    companion object {
        private val colorActivated: Int = Color.rgb(0, 205, 25)
        private val colorDeactivated: Int = Color.rgb(255, 80, 80)
    }

}
