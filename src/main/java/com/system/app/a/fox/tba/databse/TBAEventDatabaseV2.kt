package com.system.app.a.fox.tba.databse

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.http.bean.ParamsData

@Database(
    entities = [ParamsData::class], version = 1, exportSchema = false
)
abstract class TBAEventDatabaseV2 : RoomDatabase() {
    abstract fun getDao(): TBAEventDao

    companion object {
        @Volatile
        private var INSTANCE: TBAEventDatabaseV2? = null
        /**
         * Builds on first call and caches it in INSTANCE. Main-thread queries are allowed, so DAO
         * calls may run on the UI thread without throwing.
         */
        val database: TBAEventDatabaseV2 get() {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return@synchronized it }
                val instance = Room.databaseBuilder(
                    FoxApplication.instance.applicationContext,
                    TBAEventDatabaseV2::class.java,
                    "tba_event_database_v2"
                ).allowMainThreadQueries().build()
                INSTANCE = instance
                return@synchronized instance
            }
        }
    }
}
