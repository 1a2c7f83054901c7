/*
 * Joins the two repositories: it first resolves the country code, then fetches that country's top
 * radios as Playables.
 */
package com.appgeneration.ituner.usecases.playables

import com.appgeneration.ituner.MyApplication
import com.appgeneration.ituner.repositories.CountryContentRepository
import com.appgeneration.ituner.repositories.HomeTabsRepository
import com.appgeneration.mytuner.dataprovider.db.objects.Playable

class GetRemoteTopStationsUseCase(
    private val homeTabsRepository: HomeTabsRepository,
    private val countryContentRepository: CountryContentRepository,
) {
    suspend operator fun invoke(limit: Int): List<Playable> {
        val countryCode = countryContentRepository.getCountryCode(MyApplication.instance)
        // The country lookup must finish first, because its result is part of the top-stations
        // request.
        return homeTabsRepository.getTopStations(countryCode, limit)
    }
}
