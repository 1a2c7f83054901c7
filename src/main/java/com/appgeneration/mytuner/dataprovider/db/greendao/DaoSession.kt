/*
 * Holds one DAO per table over one shared database. Each DAO is built from a DaoConfig made from
 * the DAO class and gets this session back, so all DAOs work through the same session.
 */
package com.appgeneration.mytuner.dataprovider.db.greendao

import org.greenrobot.greendao.AbstractDaoSession
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.internal.DaoConfig

class DaoSession(db: Database) : AbstractDaoSession(db) {
    val countryDao = CountryDao(DaoConfig(db, CountryDao::class.java), this)
    val radioDao = RadioDao(DaoConfig(db, RadioDao::class.java), this)
    val podcastDao = PodcastDao(DaoConfig(db, PodcastDao::class.java), this)
    val userSelectedEntityDao = UserSelectedEntityDao(DaoConfig(db, UserSelectedEntityDao::class.java), this)
}
