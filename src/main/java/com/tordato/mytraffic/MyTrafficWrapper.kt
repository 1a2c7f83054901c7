/*
 * Defines start and stop entry points, each taking the application plus an onFailure callback
 * receiving a Throwable.
 */
package com.tordato.mytraffic

import android.app.Application

object MyTrafficWrapper {

    fun start(
        application: Application,
        myTrafficAppID: String,
        onFailure: (Throwable) -> Unit
    ) {
    }

    fun stop(application: Application, onFailure: (Throwable) -> Unit) {
    }
}
