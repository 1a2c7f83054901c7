// Stand-in for the Weplan SDK's init error.
package com.cumberland.weplansdk.init

class WeplanSdkException(message: String) : Exception(message)
