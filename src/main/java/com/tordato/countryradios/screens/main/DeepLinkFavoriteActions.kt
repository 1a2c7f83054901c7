/*
 * Builds the click listeners for the snackbar shown after a radio or podcast deep link. The add
 * buttons store a favorite in the user database on the IO dispatcher, and the cancel buttons do
 * nothing of their own.
 */
package com.tordato.countryradios.screens.main

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.appgeneration.ituner.MyApplication
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity.MediaType
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The application context is read before launching. The coroutine belongs to the activity's
 * lifecycleScope, so it is cancelled when the activity is destroyed.
 */
private fun MainActivity.addFavorite(type: MediaType, id: Long) {
    val context = applicationContext
    lifecycleScope.launch(Dispatchers.IO) {
        UserSelectedEntityQueries.addFavorite(context, MyApplication.instance.daoSession, type, id)
    }
}

fun deepLinkRadioAddFavorite(activity: MainActivity, radio: RadioDeeplinkInfo): View.OnClickListener =
    View.OnClickListener { activity.addFavorite(MediaType.RADIO, radio.id) }

// The snackbar dismisses itself on either button.
val deepLinkRadioCancelAction: View.OnClickListener = View.OnClickListener { }

fun deepLinkPodcastAddFavorite(activity: MainActivity, info: PodcastDeeplinkInfo): View.OnClickListener = View.OnClickListener {
    // When the link's podcast did not load, podcast is null and the click adds nothing.
    info.podcast?.let { activity.addFavorite(MediaType.PODCAST, it.id) }
}

val deepLinkPodcastCancelAction: View.OnClickListener = View.OnClickListener { }
