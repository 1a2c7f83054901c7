/*
 * The common view of radios and podcasts used by favourite and recent lists: a title, an image URL
 * and an object id.
 */
package com.appgeneration.mytuner.dataprovider.db.objects

interface UserSelectable {
    val title: String?
    val objectId: Long
    val imageURL: String?
}
