/*
 * Shows challenges as a list of cards with a picture, rule name, experience and currency amounts,
 * and one action button whose label and callback depend on the challenge status. updateData swaps
 * in a new list and redraws all cards, and onBindViewHolder fills a card and then hands the button
 * to setupActionButton. Taps go to the optional BadgeClickListener with true to join an available
 * challenge and false to leave one the user takes part in. Other statuses hide the button.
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
import com.veldevan.aftermarket.R
import com.veldevan.portalapiclient.models.Challenge

/**
 * A null listener keeps the buttons visible but makes their taps do nothing.
 */
class ChallengesAdapter(private val clickListener: BadgeClickListener?) : RecyclerView.Adapter<ChallengesAdapter.ChallengeViewHolder>() {
    private val challengesList = mutableListOf<Challenge>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChallengeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_challenge_card, parent, false)
        return ChallengeViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChallengeViewHolder, position: Int) {
        val item = challengesList[position]
        // Cards with an empty or null image URL set the picture to GONE, so it takes no space in
        // the card.
        if (!TextUtils.isEmpty(item.imgUrl)) {
            holder.challengePicture.visibility = View.VISIBLE
            Glide.with(holder.itemView.context).load(item.imgUrl).into(holder.challengePicture)
        } else {
            holder.challengePicture.visibility = View.GONE
        }
        holder.challengeDescription.text = item.ruleName
        holder.reputationTextView.text = item.experiencePointAmount.toString()
        holder.currencyTextView.text = item.currencyAmount.toString()

        // Runs on each bind because recycled holders still carry the label, listener and
        // visibility of the card they showed before.
        setupActionButton(holder, item)
    }

    override fun getItemCount() = challengesList.size

    fun updateData(newChallengesList: List<Challenge>) {
        challengesList.clear()
        challengesList.addAll(newChallengesList)
        notifyDataSetChanged()
    }

    private fun setupActionButton(holder: ChallengeViewHolder, challenge: Challenge) {
        // Each listener captures the challenge bound now, so a tap reports the card's current
        // item.
        when (challenge.status) {
            Challenge.STATUS_AVAILABLE -> {
                holder.acceptButton.text = holder.itemView.context.getString(R.string.challenge_participate)
                holder.acceptButton.setOnClickListener {
                    clickListener?.onChallengeClicked(challenge, true)
                }
                holder.acceptButton.visibility = View.VISIBLE
            }
            Challenge.STATUS_PARTICIPATING -> {
                holder.acceptButton.text = holder.itemView.context.getString(R.string.challenge_cancel)
                holder.acceptButton.setOnClickListener {
                    clickListener?.onChallengeClicked(challenge, false)
                }
                holder.acceptButton.visibility = View.VISIBLE
            }
            else -> {
                // A listener set on an earlier bind stays attached, but the hidden button cannot
                // be tapped.
                holder.acceptButton.visibility = View.GONE
            }
        }
    }

    class ChallengeViewHolder(parent: View) : RecyclerView.ViewHolder(parent) {
        val challengePicture: ImageView = itemView.findViewById(R.id.challenge_picture)
        val challengeDescription: TextView = itemView.findViewById(R.id.challenge_description)
        val reputationTextView: TextView = itemView.findViewById(R.id.reputation_text)
        val currencyTextView: TextView = itemView.findViewById(R.id.currency_text)
        val acceptButton: TextView = itemView.findViewById(R.id.accept_button)
    }
}
