/*
 * Feeds a list of section items to the expandable RecyclerView adapter, which lays out each
 * section and its children as rows. Each row's view type comes from the item's type field: PARENT_
 * values mark section headers and CHILD_ values choose the child layout. Headers are bound by
 * ParentSectionViewHolder. Children are bound by RulesDefChildViewHolder, which also gets the
 * shared click listener so that row events reach the host.
 */
package com.veldevan.aftermarket.app.poi.accordion.rulesDefAccordion

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RulesDefParentItem
import timber.log.Timber

class RulesAdapter(context: Context, parentItemList: List<RulesDefParentItem>,
                   private val itemClickListener: RulesAccordionClickListener) : ExpandableRecyclerAdapter<RulesDefParentItem, ChildItem, ParentSectionViewHolder, RulesDefChildViewHolder>(parentItemList) {
    /**
     * Parent types (0–4) and child types (100–108) use separate ranges, so isParentViewType can
     * tell headers from children by value alone.
     */
    companion object {
        const val PARENT_QUICK_DEF = 0
        const val PARENT_VEHICLE = 1
        const val PARENT_LOCATION = 2
        const val PARENT_RULES = 3
        const val PARENT_RECEIVING_METHOD = 4

        const val CHILD_QUICK_DEF = 100
        const val CHILD_VEHICLE = 101
        const val CHILD_ADD_VEHICLE = 102
        const val CHILD_LOCATION = 103
        const val CHILD_ADD_LOCATION = 104
        const val CHILD_RECEIVING_METHOD = 105
        const val CHILD_RULE_SIMPLE = 106
        const val CHILD_RULE_WITH_PARAMS = 107
        const val CHILD_ADVANCED_MODE = 108
    }

    /**
     * Built once from the constructor's context and reused for every row that is inflated.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateParentViewHolder(parentViewGroup: ViewGroup, viewType: Int): ParentSectionViewHolder {
        // Every section header is inflated from the same layout; here the view type only decides
        // that the row is a header.
        val view = if (viewType == PARENT_QUICK_DEF || viewType == PARENT_VEHICLE
            || viewType == PARENT_LOCATION || viewType == PARENT_RULES
            || viewType == PARENT_RECEIVING_METHOD) {
            inflater.inflate(R.layout.accordion_parent_view, parentViewGroup, false)
        } else {
            inflater.inflate(R.layout.accordion_parent_view, parentViewGroup, false)
        }

        return ParentSectionViewHolder(view)
    }

    override fun onCreateChildViewHolder(childViewGroup: ViewGroup, viewType: Int): RulesDefChildViewHolder {
        // Vehicle, location and receiving-method rows share the selection layout, and both add
        // rows share the add-item layout. Any type not listed gets the quick-definition layout.
        val view = when (viewType) {
            CHILD_QUICK_DEF -> inflater.inflate(R.layout.accordion_quick_def_view, childViewGroup, false)
            CHILD_VEHICLE -> inflater.inflate(R.layout.accordion_selection_view, childViewGroup, false)
            CHILD_ADD_VEHICLE -> inflater.inflate(R.layout.accordion_add_item_view, childViewGroup, false)
            CHILD_LOCATION -> inflater.inflate(R.layout.accordion_selection_view, childViewGroup, false)
            CHILD_ADD_LOCATION -> inflater.inflate(R.layout.accordion_add_item_view, childViewGroup, false)
            CHILD_RECEIVING_METHOD -> inflater.inflate(R.layout.accordion_selection_view, childViewGroup, false)
            CHILD_RULE_SIMPLE -> inflater.inflate(R.layout.accordion_rule_view, childViewGroup, false)
            CHILD_RULE_WITH_PARAMS -> inflater.inflate(R.layout.accordion_rule_with_params_view, childViewGroup, false)
            CHILD_ADVANCED_MODE -> inflater.inflate(R.layout.accordion_advanced_mode_view, childViewGroup, false)
            else -> inflater.inflate(R.layout.accordion_quick_def_view, childViewGroup, false)
        }

        return RulesDefChildViewHolder(view)
    }

    override fun onBindParentViewHolder(parentSectionViewHolder: ParentSectionViewHolder, parentPosition: Int, parentItem: RulesDefParentItem) {
        parentSectionViewHolder.bind(parentItem)
    }

    /**
     * The listener is passed on every bind because the child holder attaches its click and switch
     * handlers there.
     */
    override fun onBindChildViewHolder(childViewHolder: RulesDefChildViewHolder, parentPosition: Int, childPosition: Int, childItem: ChildItem) {
        childViewHolder.bind(childItem, itemClickListener)
    }

    override fun getParentViewType(parentPosition: Int): Int {
        // The parent's type must be one of the PARENT_ values, or isParentViewType will not
        // treat the row as a parent.
        return parentList[parentPosition].type
    }

    /**
     * Finds the child within its section by position. If no child is found, it logs a warning and
     * falls back to type 0.
     */
    override fun getChildViewType(parentPosition: Int, childPosition: Int): Int {
        val childItem = parentList[parentPosition].getChildAtPosition(childPosition)

        if (childItem == null) {
            Timber.w("childItem == null, check adapter data set")
        }

        return childItem?.type ?: 0
    }

    /**
     * The library calls this with each row's view type to decide whether to create and bind a
     * header holder or a child holder.
     */
    override fun isParentViewType(viewType: Int): Boolean {
        return viewType == PARENT_QUICK_DEF || viewType == PARENT_VEHICLE
            || viewType == PARENT_LOCATION || viewType == PARENT_RULES
            || viewType == PARENT_RECEIVING_METHOD
    }
}
