/*
 * A selectable item that the media service can play, identified by its media id string.
 */
package com.appgeneration.mytuner.dataprovider.db.objects

interface Playable : UserSelectable {
    val mediaID: String
}
