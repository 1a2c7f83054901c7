/*
 * Lists the actions that a link or push can ask for, and holds one parser, of, that every source
 * shares.
 */
package com.tordato.countryradios.parsers.model

sealed class AppProxyAction {
    object MenuPodcasts : AppProxyAction()
    object MenuStationsOrLocals : AppProxyAction()
    data class OpenHomeTab(val tabKey: String?) : AppProxyAction()
    data class PlayRadio(val radioId: Long, val addFavorite: Boolean) : AppProxyAction()
    /**
     * A missing or non-numeric id still gives this action, with podcastId null.
     */
    data class ShowPodcastEpisodes(val podcastId: Long?) : AppProxyAction() {
        val eitherPodcastID: Long? get() = podcastId
    }
    object PresentBuyPro : AppProxyAction()

    /**
     * Names match in any letter case. A null or unknown name, or radio without a numeric id, gives
     * null; RADIO with id=12 and favorite=1 gives PlayRadio(12, true).
     */
    companion object {
        // The link grammar of app links, deep links and pushes; [param] reads a query parameter or push extra.
        fun of(name: String?, param: (String) -> String?): AppProxyAction? = when (name?.lowercase()) {
            "podcasts" -> MenuPodcasts
            "stations" -> MenuStationsOrLocals
            "home" -> OpenHomeTab(param("tab"))
            "radio" -> param("id")?.toLongOrNull()?.let { PlayRadio(it, param("favorite") == "1") }
            "podcast" -> ShowPodcastEpisodes(param("id")?.toLongOrNull())
            "buypro" -> PresentBuyPro
            else -> null
        }
    }
}
