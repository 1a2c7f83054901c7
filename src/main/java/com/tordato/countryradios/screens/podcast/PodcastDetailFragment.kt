/*
 * Shows a podcast's name and description, taken from the Podcast passed as the serializable
 * "podcast" argument.
 */
package com.tordato.countryradios.screens.podcast

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.appgeneration.mytuner.dataprovider.db.objects.Podcast
import com.tordato.radios.pl.R

class PodcastDetailFragment : Fragment(R.layout.fragment_podcast_detail) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        @Suppress("DEPRECATION")
        val podcast = arguments?.getSerializable("podcast") as? Podcast
        view.findViewById<TextView>(R.id.podcast_detail_name).text = podcast?.name
        view.findViewById<TextView>(R.id.podcast_detail_description).text = podcast?.description
    }
}
