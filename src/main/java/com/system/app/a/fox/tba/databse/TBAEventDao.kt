/*
 * Room access for stored ParamsData rows: insert one, read all in ascending id order, and delete a
 * given batch by primary key.
 */
package com.system.app.a.fox.tba.databse

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.system.app.a.fox.http.bean.ParamsData

@Dao
interface TBAEventDao {

    @Insert
    fun insertParams(params: ParamsData)

    @Query("select * from paramsdata order by id asc")
    fun getParamsDataList(): List<ParamsData>

    @Delete
    fun deleteParamsData(params: List<ParamsData>)
}
