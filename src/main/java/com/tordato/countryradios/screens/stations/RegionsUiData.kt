/*
 * Carries a list of regions, a flag for whether they have states, and a selected position.
 */
package com.tordato.countryradios.screens.stations

import com.appgeneration.ituner.repositories.model.RegionData

data class RegionsUiData (
    val hasStates: Boolean,
    val regions: List<RegionData>,
    val selectedPosition: Int
)
