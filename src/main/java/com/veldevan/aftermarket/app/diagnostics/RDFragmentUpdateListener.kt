/*
 * Declares the one callback a fragment uses to rebuild what it shows.
 */
package com.veldevan.aftermarket.app.diagnostics

interface RDFragmentUpdateListener {

    fun updateFragment()
}
