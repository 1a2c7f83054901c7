/*
 * Opens the app database file at schema version 1 and wraps it in a DaoSession. When the file is
 * first created, the four tables are made from the DAOs' CREATE statements.
 */
package com.appgeneration.mytuner.dataprovider.db.greendao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.greenrobot.greendao.database.StandardDatabase

object DaoOpener {
    fun open(context: Context): DaoSession =
        DaoSession(StandardDatabase(Helper(context.applicationContext).writableDatabase))

    private class Helper(context: Context) : SQLiteOpenHelper(context, "mytuner.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            listOf(CountryDao.CREATE, RadioDao.CREATE, PodcastDao.CREATE, UserSelectedEntityDao.CREATE)
                .forEach { db.execSQL(it) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
