// Stand-in for the Weplan SDK (network data collection): checks credentials and records that it was enabled; collects nothing.
package com.cumberland.weplansdk

import android.app.Application
import android.content.Context
import android.os.Build
import com.cumberland.weplansdk.init.WeplanSdkCallback
import com.cumberland.weplansdk.init.WeplanSdkException

object WeplanSdk {

    @Volatile
    var isEnabled: Boolean = false
        private set

    // The SDK runs its work in a process of its own, named "<package>:weplan" (this stand-in starts none).
    fun isSdkProcess(context: Context): Boolean =
        Build.VERSION.SDK_INT >= 28 && Application.getProcessName()?.endsWith(":weplan") == true

    fun withContext(context: Context): Builder = Builder()

    class Builder internal constructor() {
        private var clientId = ""
        private var clientSecret = ""
        private var callback: WeplanSdkCallback? = null

        fun withClientId(clientId: String) = apply { this.clientId = clientId }

        fun withClientSecret(clientSecret: String) = apply { this.clientSecret = clientSecret }

        fun listening(callback: WeplanSdkCallback) = apply { this.callback = callback }

        fun enable() {
            if (clientId.isBlank() || clientSecret.isBlank()) {
                callback?.onSdkError(WeplanSdkException("Missing client id or secret"))
                return
            }
            isEnabled = true
            callback?.onSdkInit()
        }
    }
}
