/*
 * Wraps any value, null included, in a new WeakReference on every call.
 */
package com.appgeneration.android

import java.lang.ref.WeakReference

fun <T> T.getWeak(): WeakReference<T> = WeakReference(this)

val <T> T.weak: WeakReference<T>
    @JvmName("weakReference") get() = WeakReference(this)
