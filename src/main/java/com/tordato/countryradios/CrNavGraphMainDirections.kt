// Written as navigation's safe-args plugin writes it for the global actions of res/xml/cr_nav_graph_main.xml.
package com.tordato.countryradios

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.appgeneration.mytuner.dataprovider.db.objects.Podcast
import com.tordato.radios.pl.R
import java.io.Serializable

/**
 * The private constructor means directions are only obtained through the companion factories.
 */
class CrNavGraphMainDirections private constructor() {
    /**
     * A data class, so two directions for an equal podcast compare equal.
     */
    private data class ActionToPodcastDetailFragment(val podcast: Podcast) : NavDirections {
        override fun getActionId(): Int = R.id.action_to_podcast_detail_fragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            // Stored under the "podcast" key as a Serializable, which Podcast implements.
            result.putSerializable("podcast", this.podcast as Serializable)
            return result
        }
    }

    companion object {
        /**
         * This action carries no arguments.
         */
        fun actionToSearchFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_search_fragment)

        fun actionToPodcastDetailFragment(podcast: Podcast): NavDirections = ActionToPodcastDetailFragment(podcast)
    }
}
