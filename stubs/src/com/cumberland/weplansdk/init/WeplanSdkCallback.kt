// Stand-in for the Weplan SDK's init callback.
package com.cumberland.weplansdk.init

interface WeplanSdkCallback {
    fun onSdkInit()

    fun onSdkError(error: WeplanSdkException)
}
