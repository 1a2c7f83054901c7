/*
 * Starts the Weplan SDK only when the client credentials are non-blank, the user consents and fine
 * location permission is granted. tryInit reads consent off the caller's thread. It then either
 * calls firstInit at once or, lacking permission, registers a process lifecycle observer. That
 * observer re-checks consent and permission on every resume. A flag plus self-removal make the
 * observer start setup at most once.
 */
package com.tordato.weplan.data

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.cumberland.weplansdk.WeplanSdk
import com.cumberland.weplansdk.init.WeplanSdkCallback
import com.cumberland.weplansdk.init.WeplanSdkException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeplanWrapperImpl(
    val application: Application,
    private val clientId: String,
    private val clientSecret: String,
    private val getUserConsent: () -> Boolean
) : WeplanWrapper {

    /**
     * Both the id and the secret must contain non-whitespace text; otherwise tryInit, firstInit
     * and isSdkProcess all short-circuit.
     */
    val hasClientCredentials
        get() = clientId.isNotBlank() && clientSecret.isNotBlank()

    val hasLocationPermission: Boolean
        get() {
            val permission = Manifest.permission.ACCESS_FINE_LOCATION
            val granted = PackageManager.PERMISSION_GRANTED
            return ContextCompat.checkSelfPermission(application, permission) == granted
        }

    override val isSdkProcess: Boolean
        get() = hasClientCredentials && WeplanSdk.isSdkProcess(application)

    override fun tryInit() {
        if (!hasClientCredentials) return

        GlobalScope.launch {
            // The consent lookup runs on the IO dispatcher, so tryInit returns without waiting for
            // it.
            val hasConsent = withContext(Dispatchers.IO) { getUserConsent() }

            if (!hasConsent) return@launch

            if (hasLocationPermission) {
                firstInit()
            } else {
                // The outer coroutine runs on the default dispatcher, but lifecycle observers must
                // be added on the main thread.
                launch(Dispatchers.Main) {
                    observeLocationPermission()
                }
            }
        }
    }

    fun firstInit() {
        if (!hasClientCredentials) return

        WeplanSdk.withContext(application)
            .withClientId(clientId)
            .withClientSecret(clientSecret)
            .listening(object : WeplanSdkCallback {
                override fun onSdkInit() {}

                override fun onSdkError(error: WeplanSdkException) {}
            })
            .enable()
    }

    // Waits until the app is resumed with consent and location permission, then initialises the SDK once
    fun observeLocationPermission() {
        // The flag is read and set only inside main-dispatcher coroutines, with no suspension
        // between the check and the set. Two quick resumes therefore cannot both pass the guard.
        val runOncePerSession = AtomicBoolean(false)
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle

        val observer = object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                // The observer is captured here because, inside the launched coroutine, this
                // refers to the coroutine scope.
                val observer = this
                GlobalScope.launch(Dispatchers.Main) {
                    val trackingEnabled = withContext(Dispatchers.IO) { getUserConsent() }

                    if (!runOncePerSession.get() && trackingEnabled && hasLocationPermission) {
                        runOncePerSession.set(true)
                        GlobalScope.launch(Dispatchers.IO) { firstInit() }
                        // Removing the observer ends further resume checks once setup has been
                        // started.
                        processLifecycle.removeObserver(observer)
                    }
                }
            }
        }

        processLifecycle.addObserver(observer)
    }
}
