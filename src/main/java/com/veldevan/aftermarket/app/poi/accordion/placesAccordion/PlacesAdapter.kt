/*
 * Adapts a list of PlacesParentItem sections to an expandable recycler list. Every section shares
 * one parent view type, while each child's own type field picks a rule or location layout. Parent
 * and child holders are bound with the same click listener, and child holders also receive their
 * parent position.
 */
package com.veldevan.aftermarket.app.poi.accordion.placesAccordion

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.PlacesParentItem

class PlacesAdapter(context : Context, parentItemList: List<PlacesParentItem>, private val itemClickListener : PlacesAccordionClickListener)
  : ExpandableRecyclerAdapter<PlacesParentItem, ChildItem, PlacesParentViewHolder, PlacesChildViewHolder>(parentItemList)
{
  /**
   * Parent code 0 differs from child codes 100 and 101, so isParentViewType can tell section rows
   * from child rows.
   */
  companion object {
    const val PARENT_VEHICLE_SECTION = 0
    const val CHILD_LOCATION = 100
    const val CHILD_RULE = 101
  }

  private val inflater : LayoutInflater = LayoutInflater.from(context)

  override fun onCreateParentViewHolder(parentViewGroup: ViewGroup, viewType: Int): PlacesParentViewHolder {
    return PlacesParentViewHolder(inflater.inflate(R.layout.accordion_place_parent_view, parentViewGroup, false))
  }

  override fun onCreateChildViewHolder(childViewGroup: ViewGroup, viewType: Int): PlacesChildViewHolder {
    val childView : View = when(viewType) {
      CHILD_RULE -> inflater.inflate(R.layout.accordion_place_rule_view, childViewGroup, false)
      CHILD_LOCATION -> inflater.inflate(R.layout.accordion_place_location_view, childViewGroup, false)
      else -> View(childViewGroup.getContext())
    }

    return PlacesChildViewHolder(childView)
  }

  override fun onBindParentViewHolder(parentViewHolder: PlacesParentViewHolder, parentPosition: Int, parent: PlacesParentItem) {
    parentViewHolder.bind(parent, itemClickListener)
  }

  override fun onBindChildViewHolder(childViewHolder: PlacesChildViewHolder, parentPosition: Int,
                                     childPosition: Int, child: ChildItem)
  {
    // Passes parentPosition so the child holder can report which section it belongs to.
    childViewHolder.bind(child, itemClickListener, parentPosition)
  }

  override fun isParentViewType(viewType: Int): Boolean {
    return viewType == PARENT_VEHICLE_SECTION
  }

  override fun getParentViewType(parentPosition: Int): Int {
    return PARENT_VEHICLE_SECTION
  }

  /**
   * Reads the child's own type, e.g. a child with type 101 selects the rule layout; a missing
   * child yields 0.
   */
  override fun getChildViewType(parentPosition: Int, childPosition: Int): Int {
    val parent = parentList[parentPosition]
    val child = parent.getChildAtPosition(childPosition)
    return child?.type ?: 0
  }
}
