/*
 * Callback through which the workshops adapter reports a tapped workshop and its list index.
 */
package com.veldevan.aftermarket.app.diagnostics.workshops

import com.veldevan.diagnostics.models.RDWorkshop

interface RDWorkshopsListListener {
    fun onWorkshopItemClicked(workshop: RDWorkshop, itemIndex: Int)
}
