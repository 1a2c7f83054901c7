/*
 * Holds a region's id and display name, with data-class equality and copy.
 */
package com.appgeneration.ituner.repositories.model

data class RegionData(val id: Long, val name: String)
