/*
 * Declares a single callback signalling that a fragment has finished.
 */
package com.veldevan.aftermarket.app.login2

interface Login2Interface {
    fun fragmentFinished()
}
