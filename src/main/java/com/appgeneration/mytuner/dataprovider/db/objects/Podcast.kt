/*
 * Holds an immutable podcast row, seen as a UserSelectable, with companion lookups by id and a
 * list sorted by name. It is Serializable so it can go into a Bundle as a navigation argument.
 */
package com.appgeneration.mytuner.dataprovider.db.objects

import com.appgeneration.mytuner.dataprovider.db.greendao.DaoSession
import com.appgeneration.mytuner.dataprovider.db.greendao.PodcastDao
import java.io.Serializable

class Podcast(
    val id: Long,
    val name: String,
    override val imageURL: String?,
    val description: String?,
) : UserSelectable, Serializable {
    override val title: String get() = name
    override val objectId: Long get() = id

    companion object {
        /**
         * load() returns null when no row has this id.
         */
        fun get(daoSession: DaoSession, id: Long): Podcast? = daoSession.podcastDao.load(id)

        fun getAll(daoSession: DaoSession): List<Podcast> =
            daoSession.podcastDao.queryBuilder().orderAsc(PodcastDao.Properties.Name).list()
    }
}
