/*
 * Offers an init attempt that callers may repeat, plus a process flag.
 */
package com.tordato.weplan.data

interface WeplanWrapper {
    val isSdkProcess: Boolean

    fun tryInit()
}
