/*
 * Shows one page of an intro sequence, whose PageType is read from the fragment arguments in
 * onCreate and then picks the title, description and button in onCreateView. Buttons report to an
 * IntroPageListener given through setPageEventsListener. Permission pages hand a Manifest
 * permission name to that listener instead of requesting it themselves.
 */
package com.veldevan.aftermarket.app.intro

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.veldevan.aftermarket.R

class IntroPagerFragment : Fragment() {

    enum class PageType {
        TYPE_START,
        TYPE_FINISH,
        TYPE_PERM_ACCESS_FINE_LOCATION,
        TYPE_PERM_RECORD_AUDIO
    }

    /**
     * Stays null until setPageEventsListener is called; every click handler uses a safe call, so
     * clicks before then do nothing.
     */
    private var eventsListener: IntroPageListener? = null

    private lateinit var pageType: PageType

    companion object {
        /**
         * The argument value must be the exact name of a PageType constant, for example
         * "TYPE_FINISH".
         */
        const val ARG_PAGE_TYPE: String = "ARG_PAGE_TYPE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing bundle or key fails the !! checks, and an unknown name makes valueOf throw
        // IllegalArgumentException, so a valid page type is required.
        val args = arguments!!
        val pageTypeStr: String = args.getString(ARG_PAGE_TYPE)!!
        pageType = PageType.valueOf(pageTypeStr)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_intro_page, container, false)

        val titleTextView: TextView? = view.findViewById(R.id.page_title)
        titleTextView?.text = getPageTitle()

        val descriptionTextView: TextView? = view.findViewById(R.id.page_description)
        descriptionTextView?.text = getPageDescription()

        val grantPermissionsButton: View? = view.findViewById(R.id.button_grant_permissions)
        val nextFinishButton: Button? = view.findViewById(R.id.button_next_finish)

        // Only the button matching the page type is shown and wired; the other keeps the
        // visibility the layout gives it.
        when (pageType) {
            PageType.TYPE_START -> {
                nextFinishButton?.text = view.context.getString(R.string.intro_next)
                nextFinishButton?.visibility = View.VISIBLE

                nextFinishButton?.setOnClickListener {
                    eventsListener?.onNextClicked()
                }
            }
            PageType.TYPE_FINISH -> {
                nextFinishButton?.text = view.context.getString(R.string.intro_finish)
                nextFinishButton?.visibility = View.VISIBLE

                nextFinishButton?.setOnClickListener {
                    eventsListener?.onFinishClicked()
                }
            }
            PageType.TYPE_PERM_ACCESS_FINE_LOCATION, PageType.TYPE_PERM_RECORD_AUDIO -> {
                grantPermissionsButton?.visibility = View.VISIBLE

                // The permission name is derived at click time; this handler exists only on the
                // two permission pages.
                grantPermissionsButton?.setOnClickListener {
                    val permissionString: String = getPermissionString()
                    this.eventsListener?.onPermissionRequested(permissionString)
                }
            }
        }

        return view
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one.
     */
    fun setPageEventsListener(pageEventsListener: IntroPageListener) {
        eventsListener = pageEventsListener
    }

    /**
     * The when has no else branch, so adding a PageType constant requires a new title here and a
     * new description in getPageDescription.
     */
    private fun getPageTitle(): String {
        return when (pageType) {
            PageType.TYPE_START -> getString(R.string.intro_title_start)
            PageType.TYPE_FINISH -> getString(R.string.intro_title_finish)
            PageType.TYPE_PERM_ACCESS_FINE_LOCATION -> getString(R.string.intro_title_location)
            PageType.TYPE_PERM_RECORD_AUDIO -> getString(R.string.intro_title_audio)
        }
    }

    private fun getPageDescription(): String {
        return when (pageType) {
            PageType.TYPE_START -> getString(R.string.intro_description_start)
            PageType.TYPE_FINISH -> getString(R.string.intro_description_finish)
            PageType.TYPE_PERM_ACCESS_FINE_LOCATION -> getString(R.string.intro_description_location)
            PageType.TYPE_PERM_RECORD_AUDIO -> getString(R.string.intro_description_audio)
        }
    }

    /**
     * Only the grant-permissions handler calls this, so only the two permission branches are
     * reached in practice.
     */
    private fun getPermissionString(): String {
        return when (pageType) {
            PageType.TYPE_PERM_ACCESS_FINE_LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
            PageType.TYPE_PERM_RECORD_AUDIO -> Manifest.permission.RECORD_AUDIO
            else -> ""
        }
    }
}
