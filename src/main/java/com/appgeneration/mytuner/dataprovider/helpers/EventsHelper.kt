package com.appgeneration.mytuner.dataprovider.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

// App-internal events: receivers are not exported and broadcasts stay inside the package.
object EventsHelper {

    /**
     * Registers one receiver for every given action, with the not-exported flag applied through
     * ContextCompat.
     */
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, vararg actions: String) {
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
        context.unregisterReceiver(receiver)
    }

    fun sendEvent(context: Context, action: String) {
        // setPackage limits delivery to receivers in this app's package.
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
    }
}
