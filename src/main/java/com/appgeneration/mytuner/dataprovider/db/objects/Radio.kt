/*
 * Holds an immutable radio row that is both selectable and playable. Its mediaID comes from
 * MediaServiceMediaId for the radio's id, and this is the string AlarmReceiver passes to
 * MediaService2.play. The companion queries load one radio, list all radios, or list one country's
 * radios, each sorted by name.
 */
package com.appgeneration.mytuner.dataprovider.db.objects

import com.appgeneration.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.appgeneration.mytuner.dataprovider.db.greendao.DaoSession
import com.appgeneration.mytuner.dataprovider.db.greendao.RadioDao

class Radio(
    val id: Long,
    val name: String,
    override val imageURL: String?,
    val streamURL: String?,
    val countryCode: String?,
) : Playable {
    override val title: String get() = name
    override val objectId: Long get() = id
    override val mediaID: String get() = MediaServiceMediaId.RadioId(id).toMediaSessionId()

    companion object {
        fun get(daoSession: DaoSession, id: Long): Radio? = daoSession.radioDao.load(id)

        fun getAll(daoSession: DaoSession): List<Radio> =
            daoSession.radioDao.queryBuilder().orderAsc(RadioDao.Properties.Name).list()

        fun getByCountry(daoSession: DaoSession, code: String): List<Radio> =
            daoSession.radioDao.queryBuilder().where(RadioDao.Properties.CountryCode.eq(code))
                .orderAsc(RadioDao.Properties.Name).list()
    }
}
