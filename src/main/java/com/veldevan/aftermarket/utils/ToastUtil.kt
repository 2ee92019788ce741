package com.veldevan.aftermarket.utils

import android.content.Context
import android.os.Handler
import android.widget.Toast

object ToastUtil {

    /**
     * LENGTH_SHORT and LENGTH_LONG pass through unchanged. Any other non-negative value is counted
     * as seconds.
     */
    fun show(context: Context, resId: Int, duration: Int) {

        // A negative duration shows nothing.
        if (duration < 0) {
            return
        }

        when (duration) {
            Toast.LENGTH_SHORT, Toast.LENGTH_LONG -> Toast.makeText(context, resId, duration).show()
            else -> {
                // A value of 3 posts shows at 0, 1, 2 and 3 seconds, which is four in all.
                // Handler() needs a thread that has a looper.
                var counter = 0

                val toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT)

                // Re-show the short toast once per second to keep it visible for the given number of seconds
                val handler = Handler()
                while (counter <= duration) {
                    handler.postDelayed({
                        toast.show()
                    }, counter * 1000L)
                    counter++
                }
            }
        }
    }

}
