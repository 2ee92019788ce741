/*
 * Lays out badge groups as a grid of tiles, one tile per group, padded with empty tiles so the
 * last row is full. updateData replaces the groups with the values of a map and redraws
 * everything, and getItemCount rounds the group count up to a multiple of columnCount.
 * onBindViewHolder picks a rounded-corner background from each tile's grid position, then fills
 * group tiles with the first badge's image and name plus a count flag. Tapping a group tile hands
 * its first badge to the BadgeClickListener; padding tiles are blank and not clickable.
 */
package com.veldevan.aftermarket.app.gamification

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.veldevan.aftermarket.R
import com.veldevan.portalapiclient.models.Badge

/**
 * columnCount must match the span of the grid this adapter feeds, since corners and padding are
 * computed from it. It must be above zero because getItemCount takes a remainder by it.
 */
class BadgesGridAdapter(private val badgeClickListener: BadgeClickListener, private val columnCount: Int) : RecyclerView.Adapter<BadgesGridAdapter.BadgeViewHolder>() {
    /**
     * One entry per tile. Each inner list must be non-empty, because binding calls first() on it,
     * which throws for an empty list.
     */
    private val badgesGroupsList = mutableListOf<List<Badge>>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BadgeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_badge, parent, false)
        return BadgeViewHolder(view)
    }

    override fun onBindViewHolder(holder: BadgeViewHolder, position: Int) {
        // Branches are tried in order, so in a single-row grid position 0 and the last column take
        // the top-row cases before the bottom-row ones. Example with 3 columns and 9 items: 0 is
        // top-left, 2 top-right, 6 bottom-left, 8 bottom-right, and the rest are center.
        when {
            // itemCount equal to columnCount means one row. For example, 2 groups in 3 columns
            // give 3 items, and 0 == 3 - 3.
            position == 0           -> if (position == itemCount - columnCount) {
                // grid has a single row: leftmost item
                holder.itemView.setBackgroundResource(R.drawable.grid_item_bg_left)
            } else {
                holder.itemView.setBackgroundResource(R.drawable.grid_item_bg_top_left)
            }
            position == columnCount - 1 -> if (position == itemCount - 1) {
                // grid has a single row: rightmost item
                holder.itemView.setBackgroundResource(R.drawable.grid_item_bg_right)
            } else {
                holder.itemView.setBackgroundResource(R.drawable.grid_item_bg_top_right)
            }
            position == itemCount - columnCount -> holder.itemView.setBackgroundResource(R.drawable.grid_item_bg_bottom_left)
            position == itemCount - 1 -> holder.itemView.setBackgroundResource(R.drawable.grid_item_bg_bottom_right)
            else -> holder.itemView.setBackgroundResource(R.drawable.grid_item_bg_center)
        }

        // Positions past the real groups are padding tiles and get null.
        val group: List<Badge>? = if (badgesGroupsList.size > position) badgesGroupsList[position] else null

        group?.let {
            val firstBadgeFromGroup = it.first()

            if (!TextUtils.isEmpty(firstBadgeFromGroup.badgeImageUrl)) {
                holder.badgeImage.visibility = View.VISIBLE
                Glide.with(holder.itemView.context).load(firstBadgeFromGroup.badgeImageUrl)
                        .apply(RequestOptions().placeholder(R.drawable.badge_placeholder).error(R.drawable.badge_placeholder))
                        .into(holder.badgeImage)
            } else {
                holder.badgeImage.visibility = View.GONE
            }
            holder.badgeTitle.text = firstBadgeFromGroup.badgeName
            // Only the group's first badge is passed on; the others are counted by the flag.
            holder.itemView.setOnClickListener { badgeClickListener.onBadgeClicked(firstBadgeFromGroup) }

            holder.badgeFlag.visibility = View.VISIBLE
            // Shows the group size, so a group of three badges reads x3.
            holder.badgeFlagText.text = "x${it.size}"
        } ?: run {
            // if grid item is empty
            holder.badgeFlag.visibility = View.GONE
            // Holders are recycled, so the image request, title and click listener left by an
            // earlier group tile are cleared here.
            Glide.with(holder.itemView.context).clear(holder.badgeImage)
            holder.badgeImage.visibility = View.GONE
            holder.badgeTitle.text = ""
            holder.itemView.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int {
        // Example: 7 groups in 3 columns leave rest 1, so 2 padding tiles are added for 9 items. 6
        // groups add none, and an empty list gives 0.
        val rest = badgesGroupsList.size % columnCount
        val freeItems = if (rest > 0) columnCount - rest else 0
        return badgesGroupsList.size + freeItems
    }

    fun updateData(newBadgesList: Map<String, List<Badge>>) {
        badgesGroupsList.clear()
        // Map keys are dropped; only the grouped lists are kept, in the map's iteration order.
        badgesGroupsList.addAll(newBadgesList.values.toMutableList())
        // Full refresh, because the item count and every tile's corner background can change
        // together.
        notifyDataSetChanged()
    }

    class BadgeViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        val badgeImage: ImageView = itemView.findViewById(R.id.badge_image)
        val badgeFlag: View = itemView.findViewById(R.id.badge_flag)
        val badgeFlagText: TextView = itemView.findViewById(R.id.badge_flag_text)
        val badgeTitle: TextView = itemView.findViewById(R.id.badge_title)
    }
}
