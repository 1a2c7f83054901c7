/*
 * Reads and writes favourites and recents in the user-selection table. Reads filter by media type
 * and drop rows whose catalogue item is gone. Writes go through save(), which loads or creates the
 * single row for a type and id, applies one change, stores it, and broadcasts an update event
 * inside the app.
 */
package com.appgeneration.mytuner.dataprovider.db.objects.userdata

import android.content.Context
import com.appgeneration.mytuner.dataprovider.db.greendao.DaoSession
import com.appgeneration.mytuner.dataprovider.db.greendao.UserSelectedEntityDao.Properties
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity.MediaType
import com.appgeneration.mytuner.dataprovider.helpers.EventsHelper
import org.greenrobot.greendao.query.QueryBuilder

object UserSelectedEntityQueries {
    private const val USER_SELECTED_UPDATE = "com.appgeneration.mytuner.events.USER_SELECTED_UPDATE"

    // Entries whose radio or podcast is no longer in the catalogue are left out.
    fun getAllFavorites(daoSession: DaoSession, types: List<MediaType>): List<UserSelectedEntity> =
        ofTypes(daoSession, types).where(Properties.IsFavorite.eq(true)).orderAsc(Properties.Id).list()
            .filter { it.find(daoSession) != null }

    fun getAllRecent(daoSession: DaoSession, types: List<MediaType>): List<UserSelectedEntity> =
        ofTypes(daoSession, types).where(Properties.LastPlayed.gt(0L)).orderDesc(Properties.LastPlayed).list()
            .filter { it.find(daoSession) != null }

    fun isFavorite(daoSession: DaoSession, type: MediaType, objectId: Long): Boolean =
        find(daoSession, type, objectId)?.isFavorite == true

    /**
     * Keeps any existing lastPlayed value.
     */
    fun addFavorite(context: Context, daoSession: DaoSession, type: MediaType, objectId: Long) =
        save(context, daoSession, type, objectId) { it.isFavorite = true }

    fun addRecent(context: Context, daoSession: DaoSession, type: MediaType, objectId: Long) =
        save(context, daoSession, type, objectId) { it.lastPlayed = System.currentTimeMillis() }

    private fun ofTypes(daoSession: DaoSession, types: List<MediaType>): QueryBuilder<UserSelectedEntity> =
        daoSession.userSelectedEntityDao.queryBuilder().where(Properties.Type.`in`(types.map { it.name }))

    private fun find(daoSession: DaoSession, type: MediaType, objectId: Long): UserSelectedEntity? =
        daoSession.userSelectedEntityDao.queryBuilder()
            .where(Properties.Type.eq(type.name), Properties.ObjectId.eq(objectId)).unique()

    private fun save(
        context: Context,
        daoSession: DaoSession,
        type: MediaType,
        objectId: Long,
        change: (UserSelectedEntity) -> Unit
    ) {
        // A new row starts as not a favourite and never played, with a null id for the table to
        // assign.
        val entity = find(daoSession, type, objectId) ?: UserSelectedEntity(null, type, objectId, false, 0)
        change(entity)
        // insertOrReplace updates the found row through its id, or inserts the new row and stores
        // its generated id.
        daoSession.userSelectedEntityDao.insertOrReplace(entity)
        // The event is sent after every save, even if the change left the values as they were.
        EventsHelper.sendEvent(context, USER_SELECTED_UPDATE)
    }
}
