package com.system.app.a.fox.http.bean

 /**
  * id stays 0 until the caller assigns it after construction.
  */
 class ParamsData(val data: String) {
     var id: Long=0L
}
