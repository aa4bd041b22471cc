package com.system.app.a.fox.ad.bean

import com.system.app.a.fox.ad.AdPosition
import kotlinx.coroutines.Job

/**
 * One slot per position. The running job and the pending callback both start as null.
 */
data class Ad(
    val adPosition: AdPosition,
    var job: Job? = null,
    var method: (() -> Unit)? = null
)
