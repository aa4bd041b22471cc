package com.system.app.a.fox.notice.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.system.app.a.fox.notice.NoticeHelper

/** Enqueued every minute by NoticeHelper: posts the next rotating notice when its gates allow. */
class MyWork(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        NoticeHelper.showNotification()
        return Result.success()
    }
}
