/*
 * Room database for the ParamsData table at schema version 1; it declares no DAO accessor.
 */
package com.system.app.a.fox.tba.databse

import androidx.room.Database
import androidx.room.RoomDatabase
import com.system.app.a.fox.http.bean.ParamsData

@Database(
    entities = [ParamsData::class], version = 1, exportSchema = false
)
abstract class TBAEventDatabase : RoomDatabase() {

}
