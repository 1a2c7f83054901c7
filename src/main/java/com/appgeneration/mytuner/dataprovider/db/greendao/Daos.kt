/*
 * Maps the four entity classes to SQLite rows for greenDAO. EntityDao holds the shared statement
 * binding and key handling. Each subclass declares its column Properties, table name and CREATE
 * statement, lists an entity's values in column order for writes, and rebuilds an entity from a
 * cursor for reads. greenDAO's AbstractDao calls these hooks during load, query and insert.
 */
package com.appgeneration.mytuner.dataprovider.db.greendao

import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import com.appgeneration.mytuner.dataprovider.db.objects.Country
import com.appgeneration.mytuner.dataprovider.db.objects.Podcast
import com.appgeneration.mytuner.dataprovider.db.objects.Radio
import com.appgeneration.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.Property
import org.greenrobot.greendao.database.DatabaseStatement
import org.greenrobot.greendao.database.StandardDatabaseStatement
import org.greenrobot.greendao.internal.DaoConfig

// Hand-written greenDAO DAOs. DaoConfig reads each DAO's TABLENAME and its nested Properties by
// reflection; values() lists the columns in Properties order, the key first.
abstract class EntityDao<T : Any>(config: DaoConfig, session: DaoSession) : AbstractDao<T, Long>(config, session) {
    /**
     * Array index i is bound to SQL parameter i + 1, so the order must match the Properties
     * ordinals and the CREATE column order.
     */
    protected abstract fun values(entity: T): Array<Any?>

    /**
     * Reads a nullable TEXT column, turning SQL NULL into null.
     */
    protected fun Cursor.text(index: Int): String? = if (isNull(index)) null else getString(index)

    override fun bindValues(stmt: DatabaseStatement, entity: T) {
        // Clearing first leaves every parameter that is not bound below as SQL NULL, which is how
        // null values are written.
        stmt.clearBindings()
        values(entity).forEachIndexed { i, value ->
            when (value) {
                is String -> stmt.bindString(i + 1, value)
                is Long -> stmt.bindLong(i + 1, value)
                is Boolean -> stmt.bindLong(i + 1, if (value) 1 else 0)
            }
        }
    }

    /**
     * Wraps the platform SQLiteStatement so both statement kinds share one binding path.
     */
    override fun bindValues(stmt: SQLiteStatement, entity: T) = bindValues(StandardDatabaseStatement(stmt), entity)

    /**
     * The key is the first column at offset, and NULL gives null.
     */
    override fun readKey(cursor: Cursor, offset: Int): Long? = if (cursor.isNull(offset)) null else cursor.getLong(offset)

    // Entities are immutable, so refresh() is not supported.
    override fun readEntity(cursor: Cursor, entity: T, offset: Int): Unit = throw UnsupportedOperationException()

    /**
     * Returns the row id without storing it, because these entities' ids are read-only.
     * UserSelectedEntityDao overrides this to store it.
     */
    override fun updateKeyAfterInsert(entity: T, rowId: Long): Long = rowId

    /**
     * Depends on values() putting the key first. A null key gives null, which hasKey then reports
     * as false.
     */
    override fun getKey(entity: T): Long? = values(entity)[0] as Long?

    override fun hasKey(entity: T): Boolean = getKey(entity) != null

    override fun isEntityUpdateable(): Boolean = true
}

class CountryDao(config: DaoConfig, session: DaoSession) : EntityDao<Country>(config, session) {
    /**
     * Ordinals 0 to 3 follow the CREATE column order and the values() order, and ordinal 0 is the
     * primary key.
     */
    object Properties {
        @JvmField val Id = Property(0, Long::class.java, "id", true, "ID")
        @JvmField val Name = Property(1, String::class.java, "name", false, "NAME")
        @JvmField val Code = Property(2, String::class.java, "code", false, "CODE")
        @JvmField val LocalFlagUrl = Property(3, String::class.java, "localFlagUrl", false, "LOCAL_FLAG_URL")
    }

    companion object {
        const val TABLENAME = "COUNTRY"
        /**
         * IF NOT EXISTS makes the statement do nothing when the table already exists.
         */
        const val CREATE = "CREATE TABLE IF NOT EXISTS COUNTRY " +
            "(ID INTEGER PRIMARY KEY, NAME TEXT NOT NULL, CODE TEXT NOT NULL, LOCAL_FLAG_URL TEXT)"
    }

    override fun values(entity: Country) = arrayOf<Any?>(entity.id, entity.name, entity.code, entity.localFlagUrl)

    /**
     * NAME and CODE are NOT NULL, so they use getString directly. LOCAL_FLAG_URL may be NULL, so
     * it goes through text().
     */
    override fun readEntity(cursor: Cursor, offset: Int) =
        Country(cursor.getLong(offset), cursor.getString(offset + 1), cursor.getString(offset + 2), cursor.text(offset + 3))
}

class RadioDao(config: DaoConfig, session: DaoSession) : EntityDao<Radio>(config, session) {
    object Properties {
        @JvmField val Id = Property(0, Long::class.java, "id", true, "ID")
        @JvmField val Name = Property(1, String::class.java, "name", false, "NAME")
        @JvmField val ImageURL = Property(2, String::class.java, "imageURL", false, "IMAGE_URL")
        @JvmField val StreamURL = Property(3, String::class.java, "streamURL", false, "STREAM_URL")
        @JvmField val CountryCode = Property(4, String::class.java, "countryCode", false, "COUNTRY_CODE")
    }

    companion object {
        const val TABLENAME = "RADIO"
        const val CREATE = "CREATE TABLE IF NOT EXISTS RADIO " +
            "(ID INTEGER PRIMARY KEY, NAME TEXT NOT NULL, IMAGE_URL TEXT, STREAM_URL TEXT, COUNTRY_CODE TEXT)"
    }

    override fun values(entity: Radio) =
        arrayOf<Any?>(entity.id, entity.name, entity.imageURL, entity.streamURL, entity.countryCode)

    /**
     * offset is this entity's first column in the cursor row. Only NAME is NOT NULL; the other
     * text columns go through text().
     */
    override fun readEntity(cursor: Cursor, offset: Int) = Radio(
        cursor.getLong(offset), cursor.getString(offset + 1), cursor.text(offset + 2),
        cursor.text(offset + 3), cursor.text(offset + 4)
    )
}

class PodcastDao(config: DaoConfig, session: DaoSession) : EntityDao<Podcast>(config, session) {
    object Properties {
        @JvmField val Id = Property(0, Long::class.java, "id", true, "ID")
        @JvmField val Name = Property(1, String::class.java, "name", false, "NAME")
        @JvmField val ImageURL = Property(2, String::class.java, "imageURL", false, "IMAGE_URL")
        @JvmField val Description = Property(3, String::class.java, "description", false, "DESCRIPTION")
    }

    companion object {
        const val TABLENAME = "PODCAST"
        const val CREATE = "CREATE TABLE IF NOT EXISTS PODCAST " +
            "(ID INTEGER PRIMARY KEY, NAME TEXT NOT NULL, IMAGE_URL TEXT, DESCRIPTION TEXT)"
    }

    override fun values(entity: Podcast) = arrayOf<Any?>(entity.id, entity.name, entity.imageURL, entity.description)

    override fun readEntity(cursor: Cursor, offset: Int) =
        Podcast(cursor.getLong(offset), cursor.getString(offset + 1), cursor.text(offset + 2), cursor.text(offset + 3))
}

class UserSelectedEntityDao(config: DaoConfig, session: DaoSession) : EntityDao<UserSelectedEntity>(config, session) {
    object Properties {
        /**
         * The key is the boxed Long, because the id stays null until the row is inserted.
         */
        @JvmField val Id = Property(0, Long::class.javaObjectType, "id", true, "ID")
        @JvmField val Type = Property(1, String::class.java, "type", false, "TYPE")
        @JvmField val ObjectId = Property(2, Long::class.java, "objectId", false, "OBJECT_ID")
        @JvmField val IsFavorite = Property(3, Boolean::class.java, "isFavorite", false, "IS_FAVORITE")
        @JvmField val LastPlayed = Property(4, Long::class.java, "lastPlayed", false, "LAST_PLAYED")
    }

    companion object {
        const val TABLENAME = "USER_SELECTED_ENTITY"
        /**
         * AUTOINCREMENT assigns ids on insert. UNIQUE (TYPE, OBJECT_ID) allows one row per radio
         * or podcast, and that row holds both its favourite flag and its last-played time.
         */
        const val CREATE = "CREATE TABLE IF NOT EXISTS USER_SELECTED_ENTITY (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "TYPE TEXT NOT NULL, OBJECT_ID INTEGER NOT NULL, IS_FAVORITE INTEGER NOT NULL, " +
            "LAST_PLAYED INTEGER NOT NULL, UNIQUE (TYPE, OBJECT_ID))"
    }

    override fun values(entity: UserSelectedEntity) =
        arrayOf<Any?>(entity.id, entity.type.name, entity.objectId, entity.isFavorite, entity.lastPlayed)

    /**
     * Reverses values(): TYPE goes back through MediaType.valueOf, and any non-zero IS_FAVORITE
     * means true.
     */
    override fun readEntity(cursor: Cursor, offset: Int) = UserSelectedEntity(
        cursor.getLong(offset), UserSelectedEntity.MediaType.valueOf(cursor.getString(offset + 1)),
        cursor.getLong(offset + 2), cursor.getInt(offset + 3) != 0, cursor.getLong(offset + 4)
    )

    override fun updateKeyAfterInsert(entity: UserSelectedEntity, rowId: Long): Long {
        // The id is mutable here, so a newly inserted entity keeps its row id and a later
        // insertOrReplace updates that same row.
        entity.id = rowId
        return rowId
    }
}
