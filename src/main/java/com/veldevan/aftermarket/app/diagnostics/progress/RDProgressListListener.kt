/*
 * Callbacks for the progress list's cancel and new-request actions.
 */
package com.veldevan.aftermarket.app.diagnostics.progress

interface RDProgressListListener {
    fun onCancelClicked()
    fun onNewRequestClicked()
}
