/*
 * Callbacks from intro pages to their host, which pages, finishes the intro or requests a
 * permission.
 */
package com.veldevan.aftermarket.app.intro

interface IntroPageListener {
    fun onNextClicked()
    fun onFinishClicked()
    fun onPermissionRequested(permission: String)
}
