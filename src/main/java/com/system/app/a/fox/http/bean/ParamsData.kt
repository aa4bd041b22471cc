/*
 * Room entity that stores one string payload per row.
 */
package com.system.app.a.fox.http.bean

import androidx.room.Entity
import androidx.room.PrimaryKey

 @Entity
 class ParamsData(val data: String) {
     /**
      * Zero marks the id as unset, so Room assigns one on insert.
      */
     @PrimaryKey(autoGenerate = true)
     var id: Long=0L
}
