/*
 * Holds the main screen's one-shot UI actions and the results of deep-link lookups. Clicks and
 * tooltips go through an event LiveData that forwards only values set after an observer
 * subscribed. Radio and podcast lookups run on a plain background thread and post into a LiveData
 * created fresh for each request. Home-tab actions are also kept in homeAction, so a list built
 * later can still act on them.
 */
package com.tordato.countryradios.screens.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.appgeneration.ituner.MyApplication
import com.appgeneration.mytuner.dataprovider.db.objects.Podcast
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.tordato.countryradios.parsers.model.AppProxyAction
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData
import kotlin.concurrent.thread

/**
 * Holds what the play-radio deep link needs from the database: the radio's id and name, and
 * whether it is already a favorite.
 */
data class RadioDeeplinkInfo(val id: Long, val title: String, val isFavorite: Boolean)

/**
 * podcast is null when no row has the requested id; isFavorite is still looked up and posted.
 */
data class PodcastDeeplinkInfo(val podcast: Podcast?, val isFavorite: Boolean)

class MainActivityViewModel(application: Application) : AndroidViewModel(application) {

    sealed class UserAction {
        object ClickedSearchBar : UserAction()
        data class ClickedItem(val item: Any, val statisticsOpenSource: String) : UserAction()
        data class TooltipHighlightHomeTab(
            val message: String,
            val type: TooltipData.HighlightHomeTab,
            val preferenceName: String
        ) : UserAction()
        data class DeeplinkSelectHomeTab(val tabKey: String?) : UserAction()
    }

    /**
     * Typed as Events so past actions are not replayed; it is exposed read-only through
     * userActions.
     */
    private val actions = Events<UserAction>()
    val userActions: LiveData<UserAction> = actions

    /** The last home-tab action until the home list takes it: the list may observe only after the action. */
    var homeAction: UserAction? = null

    // A fresh LiveData per load, so an observer never sees the previous link's value.
    private var radioData = MutableLiveData<Pair<String, RadioDeeplinkInfo>>()
    val deepLinkPlayRadio: LiveData<Pair<String, RadioDeeplinkInfo>> get() = radioData
    private var podcastData = MutableLiveData<PodcastDeeplinkInfo>()
    val podcastInfo: LiveData<PodcastDeeplinkInfo> get() = podcastData

    fun clickedSearchBar() {
        actions.setValue(UserAction.ClickedSearchBar)
    }

    fun clickedItem(item: Any, statisticsOpenSource: String) {
        actions.setValue(UserAction.ClickedItem(item, statisticsOpenSource))
    }

    fun deeplinkSelectHomeTab(tabKey: String?) {
        // homeAction is assigned before setValue dispatches, so an observer reacting to the action
        // can already read it. The same order holds for tooltips.
        actions.setValue(UserAction.DeeplinkSelectHomeTab(tabKey).also { homeAction = it })
    }

    fun showTooltipHomeTab(message: String, type: TooltipData.HighlightHomeTab, preferenceName: String) {
        actions.setValue(UserAction.TooltipHighlightHomeTab(message, type, preferenceName).also { homeAction = it })
    }

    fun loadRadioDeepLink(action: AppProxyAction.PlayRadio, source: String) {
        // The thread posts into this local instance. If a newer request replaces radioData
        // meanwhile, the older result lands in a LiveData nobody reads. Observers must read
        // deepLinkPlayRadio after this call to get the new instance.
        val data = MutableLiveData<Pair<String, RadioDeeplinkInfo>>().also { radioData = it }
        thread {
            val session = MyApplication.instance.daoSession
            // An unknown radio id posts nothing, so observers never fire for it.
            val radio = Radio.get(session, action.radioId) ?: return@thread
            val favorite = UserSelectedEntityQueries.isFavorite(session, UserSelectedEntity.MediaType.RADIO, radio.id)
            data.postValue(source to RadioDeeplinkInfo(radio.id, radio.name, favorite))
        }
    }

    fun loadPodcastInfo(id: Long) {
        val data = MutableLiveData<PodcastDeeplinkInfo>().also { podcastData = it }
        thread {
            val session = MyApplication.instance.daoSession
            val podcast = Podcast.get(session, id)
            val favorite = UserSelectedEntityQueries.isFavorite(session, UserSelectedEntity.MediaType.PODCAST, id)
            data.postValue(PodcastDeeplinkInfo(podcast, favorite))
        }
    }

    /** Delivers only values set after an observer registered, so a recreated activity does not replay a click. */
    private class Events<T> : MutableLiveData<T>() {
        /**
         * Counts every setValue. Posted values count too, because LiveData delivers postValue
         * through setValue on the main thread.
         */
        private var count = 0

        override fun setValue(value: T) {
            count++
            super.setValue(value)
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            // Example: after two clicks count is 2, so a new observer starts with seen at 2. The
            // stored value that LiveData replays on start fails 2 > 2 and is dropped. A third
            // click makes count 3 and is delivered.
            var seen = count
            super.observe(owner) {
                if (count > seen) {
                    seen = count
                    observer.onChanged(it)
                }
            }
        }
    }
}
