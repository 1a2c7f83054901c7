/*
 * The two listing layouts; LIST is the one GetListingTypeUseCase falls back to.
 */
package com.tordato.countryradios.screens.common.usecases.listingtype

enum class ListingType { LIST, GRID }
