/*
 * Holds one row of user data per radio or podcast, pointing at the catalogue item through its type
 * and object id.
 */
package com.appgeneration.mytuner.dataprovider.db.objects.userdata

import com.appgeneration.ituner.MyApplication
import com.appgeneration.mytuner.dataprovider.db.greendao.DaoSession
import com.appgeneration.mytuner.dataprovider.db.objects.Podcast
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.appgeneration.mytuner.dataprovider.db.objects.UserSelectable

// A favourite and/or recently played radio or podcast; lastPlayed is 0 when never played.
class UserSelectedEntity(
    var id: Long?,
    val type: MediaType,
    val objectId: Long,
    var isFavorite: Boolean,
    var lastPlayed: Long,
) {
    enum class MediaType { RADIO, PODCAST }

    /**
     * Throws IllegalStateException when the item is missing. Entries returned by
     * UserSelectedEntityQueries have already passed find(), so they resolve here.
     */
    val selectable: UserSelectable
        get() = find(MyApplication.instance.daoSession) ?: error("No $type with id $objectId")

    /**
     * The when is exhaustive over MediaType, so a new type must add a branch here.
     */
    internal fun find(daoSession: DaoSession): UserSelectable? = when (type) {
        MediaType.RADIO -> Radio.get(daoSession, objectId)
        MediaType.PODCAST -> Podcast.get(daoSession, objectId)
    }
}
