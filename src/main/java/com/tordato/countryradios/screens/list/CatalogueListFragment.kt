/*
 * Lists catalogue items for one tab or for search. load picks a query from the listType argument,
 * or from the favourites section on home, runs it on the IO dispatcher, and hands the result to
 * show, which filters by title and rebuilds the adapter. While the fragment is started, a receiver
 * reloads on database updates; on home the fragment also acts on tab and tooltip requests from the
 * shared MainActivityViewModel.
 */
package com.tordato.countryradios.screens.list

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.data.APISyncService
import com.appgeneration.ituner.repositories.CountryContentRepository
import com.appgeneration.ituner.usecases.location.GetLastLocationAny
import com.appgeneration.mytuner.dataprovider.db.objects.Podcast
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.appgeneration.mytuner.dataprovider.db.objects.UserSelectable
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity.MediaType
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries
import com.appgeneration.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.screens.common.tooltips.TooltipUtils
import com.tordato.countryradios.screens.main.MainActivityViewModel
import com.tordato.radios.pl.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// One list screen for every tab and the search: argument "listType" names what it lists.
class CatalogueListFragment : Fragment(R.layout.fragment_catalogue_list) {

    private val viewModel: MainActivityViewModel by activityViewModels()
    /**
     * A missing argument means home.
     */
    private val listType by lazy { arguments?.getString("listType") ?: "home" }
    /**
     * items is the full query result and shown is the filtered part; clicks index into shown,
     * which show always rebuilds together with the adapter.
     */
    private var items: List<UserSelectable> = emptyList()
    private var shown: List<UserSelectable> = emptyList()
    private lateinit var list: ListView
    private lateinit var filter: EditText
    private lateinit var sections: RadioGroup

    private val receiver = object : BroadcastReceiver() {
        // Any database or favourites update broadcast runs the query again.
        override fun onReceive(context: Context?, intent: Intent?) = load()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list = view.findViewById(R.id.catalogue_list)
        filter = view.findViewById(R.id.catalogue_filter)
        // Only search filters; elsewhere the box stays hidden and empty, so show passes items
        // through unchanged.
        filter.visibility = if (listType == "search") View.VISIBLE else View.GONE
        filter.doAfterTextChanged { show() }
        val bar = view.findViewById<View>(R.id.catalogue_search_bar).apply {
            visibility = if (listType == "home") View.VISIBLE else View.GONE
            setOnClickListener { viewModel.clickedSearchBar() }
        }
        sections = view.findViewById(R.id.catalogue_sections)
        // The sections follow the search bar, so only home shows them.
        sections.visibility = bar.visibility
        // Switching section runs a new query rather than filtering the current list.
        sections.setOnCheckedChangeListener { _, _ -> load() }
        if (listType == "home") {
            viewModel.userActions.observe(viewLifecycleOwner, ::takeHomeAction)
            // An action stored before this view existed is handled now; the observer handles later
            // ones.
            viewModel.homeAction?.let(::takeHomeAction)
        }
        list.setOnItemClickListener { _, _, position, _ -> viewModel.clickedItem(shown[position], listType) }
    }

    override fun onStart() {
        super.onStart()
        EventsHelper.registerReceiver(
            requireContext(), receiver,
            APISyncService.DATABASE_UPDATED,
            "com.appgeneration.mytuner.events.USER_SELECTED_UPDATE"
        )
        // Reloading on every start picks up changes broadcast while the fragment was stopped,
        // because the receiver is off then.
        load()
    }

    override fun onStop() {
        super.onStop()
        EventsHelper.unregisterReceiver(requireContext(), receiver)
    }

    // Home's sections: its own list first, then "FAVORITES"; an unknown key names the first.
    private fun takeHomeAction(action: MainActivityViewModel.UserAction) {
        // "FAVORITES" selects the favourites section; any other key, or null, selects the radios
        // section.
        fun section(key: String?) = if (key == "FAVORITES") R.id.catalogue_section_favorites else R.id.catalogue_section_radios
        when (action) {
            is MainActivityViewModel.UserAction.DeeplinkSelectHomeTab -> sections.check(section(action.tabKey))
            is MainActivityViewModel.UserAction.TooltipHighlightHomeTab -> TooltipUtils.showTooltip(
                requireActivity(), action.message, R.drawable.icon_stations_alternative_daynight,
                sections.findViewById(section(action.type.key)), action.preferenceName
            ) {}
            else -> return
        }
        // Cleared only after a handled action, so that action is not taken again when the view is
        // recreated; other actions return earlier and leave it set.
        viewModel.homeAction = null
    }

    private fun load() {
        // The application context is taken before the coroutine starts, so the query never touches
        // the fragment.
        val context = requireContext().applicationContext
        val type = if (sections.checkedRadioButtonId == R.id.catalogue_section_favorites) "favorites" else listType
        // Runs in the view's lifecycle scope, so a query still running when the view is destroyed
        // is cancelled and never calls show.
        viewLifecycleOwner.lifecycleScope.launch {
            items = withContext(Dispatchers.IO) { query(context, type) }
            show()
        }
    }

    private suspend fun query(context: Context, type: String): List<UserSelectable> {
        val session = MyApplication.instance.daoSession
        // search returns radios followed by podcasts, regions sorts all radios by country code,
        // and any unknown type gets all radios.
        return when (type) {
            "home" -> {
                // Radios of the last known location's country; an empty result falls back to every
                // radio.
                val code = CountryContentRepository(GetLastLocationAny).getCountryCode(context)
                Radio.getByCountry(session, code).ifEmpty { Radio.getAll(session) }
            }
            "regions" -> Radio.getAll(session).sortedBy { it.countryCode }
            "favorites" -> UserSelectedEntityQueries.getAllFavorites(session, listOf(MediaType.RADIO, MediaType.PODCAST))
                .map { it.selectable }
            "podcasts" -> Podcast.getAll(session)
            "search" -> Radio.getAll(session) + Podcast.getAll(session)
            else -> Radio.getAll(session)
        }
    }

    private fun show() {
        val text = filter.text.toString().trim()
        // Trimmed substring match on the title in any letter case, so " rock " matches "Rock FM";
        // a null title counts as empty and matches no non-empty filter.
        shown = if (text.isEmpty()) items else items.filter { it.title.orEmpty().contains(text, ignoreCase = true) }
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, shown.map { it.title.orEmpty() })
    }
}
