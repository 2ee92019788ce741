/*
 * Shows one badge in a dialog: its image, achievement date, title, full description, experience
 * and currency awards, plus an overlay when the badge is not active. The badge travels in the
 * fragment arguments. newInstance puts it there, onCreate reads it back, and onCreateView binds it
 * into the views found in the inflated layout. Because onCreateView reads mBadge, the arguments
 * must be set before the fragment is created. The OK button only dismisses the dialog.
 */
package com.veldevan.aftermarket.app.gamification

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.veldevan.aftermarket.R
import com.veldevan.portalapiclient.models.Badge

import java.text.SimpleDateFormat
import java.util.Date

class BadgePopup : DialogFragment() {
    /**
     * Stays null when the fragment was built without newInstance; every read below uses safe calls
     * for that case.
     */
    private var mBadge: Badge? = null

    private lateinit var mOkButton: View
    private lateinit var mBadgeDateView: TextView
    private lateinit var mBadgeImageView: ImageView
    private lateinit var mBadgeTitleView: TextView
    private lateinit var mBadgeDescriptionView: TextView
    private lateinit var mBadgeReputationView: TextView
    private lateinit var mBadgeCurrencyView: TextView
    private lateinit var mBadgeOverlay: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read from the arguments rather than passed to a constructor, since Android restores the
        // arguments bundle when it recreates the fragment.
        mBadge = arguments?.getParcelable(PARAM_BADGE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.item_badge_dialog, container, false)
        mBadgeDateView = view.findViewById(R.id.date_achieved)
        mBadgeImageView = view.findViewById(R.id.badge_image)
        mBadgeTitleView = view.findViewById(R.id.badge_title)
        mBadgeDescriptionView = view.findViewById(R.id.badge_description)
        mBadgeReputationView = view.findViewById(R.id.reputation_text)
        mBadgeCurrencyView = view.findViewById(R.id.currency_text)
        mOkButton = view.findViewById(R.id.ok_button)
        mBadgeOverlay = view.findViewById(R.id.badge_overlay)

        // With no URL nothing is loaded and the image view keeps what the layout gives it; with a
        // URL, the placeholder shows while loading and also replaces a failed load.
        if (!TextUtils.isEmpty(mBadge?.badgeImageUrl)) {
            Glide.with(view).load(mBadge?.badgeImageUrl)
                    .apply(RequestOptions().placeholder(R.drawable.badge_placeholder).error(R.drawable.badge_placeholder))
                    .into(mBadgeImageView)
        }

        // The date row is only made visible when a creation date exists; otherwise its visibility
        // is left as the layout sets it.
        formatDate(mBadge?.dateCreatedUtc?.toDate())?.let {
            mBadgeDateView.text = getString(R.string.achieved_at, it)
            mBadgeDateView.visibility = View.VISIBLE
        }
        mBadgeTitleView.text = mBadge?.badgeName
        mBadgeDescriptionView.text = mBadge?.descriptionFull
        mBadgeReputationView.text = mBadge?.experiencePointAmountAwarded.toString()
        mBadgeCurrencyView.text = mBadge?.currencyAmountAwarded.toString()
        // The match is exact and case-sensitive, so any status other than "Active", including
        // null, shows the overlay.
        mBadgeOverlay.visibility = if ("Active" == mBadge?.status) View.GONE else View.VISIBLE

        mOkButton.setOnClickListener {
            dismiss()
        }

        return view
    }

    companion object {
        private const val PARAM_BADGE = "badge"

        /**
         * Creates the popup so the badge reaches onCreate through the arguments bundle.
         */
        fun newInstance(badge: Badge) = BadgePopup().apply {
            arguments = Bundle().apply {
                putParcelable(PARAM_BADGE, badge)
            }
        }

        /**
         * Returns null for a missing date so the caller's let skips the date row. Otherwise it
         * gives day, short month and 24-hour time, such as 05 Mar 14:30, in the default locale and
         * time zone.
         */
        private fun formatDate(unformattedDate: Date?): String? {
            unformattedDate?.let {
                return SimpleDateFormat("dd MMM HH:mm").format(unformattedDate)
            }
            return null
        }
    }
}
