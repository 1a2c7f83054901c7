/*
 * Holds a read-only country row, with a companion query that returns every country sorted by name
 * through greenDAO's query builder.
 */
package com.appgeneration.mytuner.dataprovider.db.objects

import com.appgeneration.mytuner.dataprovider.db.greendao.CountryDao
import com.appgeneration.mytuner.dataprovider.db.greendao.DaoSession

class Country(val id: Long, val name: String, val code: String, val localFlagUrl: String?) {
    companion object {
        fun getAll(daoSession: DaoSession): List<Country>? =
            daoSession.countryDao.queryBuilder().orderAsc(CountryDao.Properties.Name).list()
    }
}
