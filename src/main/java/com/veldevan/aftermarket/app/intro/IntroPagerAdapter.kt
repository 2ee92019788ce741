/*
 * Creates one IntroPagerFragment per page type, passing the type's enum name under ARG_PAGE_TYPE
 * and attaching the host listener.
 */
package com.veldevan.aftermarket.app.intro

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class IntroPagerAdapter(fm: FragmentManager, private val pageEventsListener: IntroPageListener,
                        private val screensList: List<IntroPagerFragment.PageType>)
    : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        val fragment = IntroPagerFragment()
        val args = Bundle()
        args.putString("ARG_PAGE_TYPE", screensList[position].name)
        fragment.arguments = args
        fragment.setPageEventsListener(pageEventsListener)
        return fragment
    }

    override fun getCount(): Int = screensList.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The superclass may hand back a fragment the FragmentManager already holds instead of
        // calling getItem, and the listener does not travel in the arguments, so it is set again
        // here.
        val item = super.instantiateItem(container, position)
        (item as? IntroPagerFragment)?.setPageEventsListener(pageEventsListener)
        return item
    }
}
