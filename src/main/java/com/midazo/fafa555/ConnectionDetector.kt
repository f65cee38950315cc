/*
 * Reports whether there is an active network and it is connected. When there is no active network,
 * the result is false rather than null.
 */
package com.midazo.fafa555

import android.content.Context
import android.net.ConnectivityManager

@Suppress("DEPRECATION")
class ConnectionDetector {
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
