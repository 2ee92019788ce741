/*
 * Sends one server delete request for each rule id. Each rule the server deletes is also removed
 * from the local rule table in the background, and each failure is reported. The callback runs
 * once the last response has arrived.
 */
package com.veldevan.aftermarket.app.poi

import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class DeleteRulesTask(
    private val fragment: PlacesFragment,
    private val ruleIdsToDelete: List<Int>,
    private val callback: () -> Unit) {

    fun run() {
        // Counts the responses still outstanding. With an empty list no request is sent, so the
        // callback is never invoked.
        var count = ruleIdsToDelete.size

        ruleIdsToDelete.forEach { id ->
            PortalApiClient.getInstance().deletePlaceRule(id.toLong(), object : ServiceCallback<ServiceResponse<Void>>{
                override fun onResult(response: ServiceResponse<Void>?) {
                    // The count drops for failed responses too, so the callback waits for every
                    // answer, not just the successful ones. For example, with three ids where one
                    // fails, the count goes 3, 2, 1, 0 and the callback runs on the third reply.
                    count--
                    if (response!!.isSuccessful) {
                        // The local delete is launched without waiting, so the callback can run
                        // before the row is gone.
                        GlobalScope.launch {
                            val dao = PNDatabase.getInstance(fragment.context).getRuleDao()
                            dao.deleteRules(id)
                        }
                    } else {
                        showServerError(response)
                    }
                    if (count == 0)
                        callback.invoke()
                }
            })
        }
    }

}
