/*
 * Ad pairs an AdPosition with an optional coroutine Job and callback. One shared instance exists
 * per position.
 */
package com.system.app.a.fox.ad.bean

import com.system.app.a.fox.ad.AdPosition
import kotlinx.coroutines.Job

data class Ad(
    val adPosition: AdPosition,
    var job: Job? = null,
    var method: (() -> Unit)? = null
)

val loading = Ad(AdPosition.loading)

val connect = Ad(AdPosition.connect)

val result = Ad(AdPosition.result)

val home = Ad(AdPosition.home)

val back = Ad(AdPosition.back)
