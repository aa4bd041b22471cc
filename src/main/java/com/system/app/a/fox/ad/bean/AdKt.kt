package com.system.app.a.fox.ad.bean

import com.system.app.a.fox.ad.AdPosition

/**
 * These are shared single instances, so their job and method act as global state.
 */
val loading = Ad(AdPosition.loading)

val connect = Ad(AdPosition.connect)

val result = Ad(AdPosition.result)

val home = Ad(AdPosition.home)

val back = Ad(AdPosition.back)
