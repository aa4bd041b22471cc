/*
 * Posts the app's status notifications: three rotating types plus a network-changed type. Each is
 * sent only while the screen is interactive, unlocked and in portrait, and the app is not in
 * front. checkNotify starts the schedule. It makes one attempt, after a 20-minute wait when
 * ReferHelper.referResult() is true, then starts a worker loop and a one-minute timer that keeps
 * calling showNotification(). The gate methods read the last send times from Store.userStore, and
 * showNotification(type, retry) writes them after each post. requestCode and currentTypeIndex are
 * plain fields updated outside the mutex.
 */
package com.system.app.a.fox.notice

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.qulik.fox.app.R
import com.system.app.a.fox.activity.splash.SplashActivity
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.firebase.FireBaseHelper
import com.system.app.a.fox.notice.work.MyWork
import com.system.app.a.fox.refer.ReferHelper
import com.system.app.a.fox.utils.Store
import com.system.app.a.fox.utils.log
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NoticeHelper {

    /**
     * Makes each notify call and its matching timestamp write run as one unit, so two launched
     * posts do not interleave their bookkeeping.
     */
    @JvmField
    val mutex = Mutex()
    /**
     * Incremented three times per post, so each PendingIntent gets its own request code and does
     * not replace an earlier one's extras.
     */
    @JvmField
    var requestCode = 0
    /**
     * Only its size is read: types 1 to size rotate on the timer, and size + 1 (4) is the
     * network-changed type.
     */
    @JvmField
    val typeList = intArrayOf(1, 2, 3)
    /**
     * The 1-based next rotating type; showNotification() resets it to 1 once it passes
     * typeList.size.
     */
    @JvmField
    var currentTypeIndex = 1
    @JvmField
    val context = FoxApplication.instance
    @JvmField
    val mManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    @JvmField
    var coldLauncherTime = 0L
    @JvmField
    var wifiEnable = false
    @JvmField
    var openAppWithNoti = false
    @JvmField
    var autoConnect = false

    val isScreenPortrait: Boolean
        get() {
            val orientation = context.resources.configuration.orientation
            return orientation == Configuration.ORIENTATION_PORTRAIT
        }

    fun flag(): Int {
        // API 31 and above need a mutability flag, so they get FLAG_IMMUTABLE in place of
        // FLAG_UPDATE_CURRENT.
        return if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
    }

    val isScreenUnLock: Boolean
        get() {
            // isKeyguardLocked is true whenever a keyguard is showing, whether or not it is
            // secure, so any lock screen counts as locked.
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            val flag = keyguardManager.isKeyguardLocked
            return !flag
        }

    /**
     * Posts type 4 at most once per minute after the last type-4 post, using the same device-state
     * gate as showNotification().
     */
    fun showNetworkChangedNotification() {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val flag = powerManager.isInteractive && isScreenUnLock && isScreenPortrait && !FoxApplication.instance.isInFront
        var can = false
        if (flag) {
            val time = System.currentTimeMillis()
            // Example: a last post at 1,000,000 ms and a current time of 1,059,000 give 59,000,
            // which is not over 60,000, so nothing is sent; at 1,061,000 the post goes out.
            if (time - Store.userStore.decodeLong("changedNoticeTime") > 60000L) {
                can = true
            }
        }
        log("NoticeHelper", "type=4 can send notification:" + can)
        if (can) {
            // typeList.size + 1 is 4, which takes the else branch of showNotification(type, retry)
            // and stamps changedNoticeTime instead of noticeTime.
            showNotification(typeList.size + 1, false)
        }
    }

    /**
     * A rotating post is allowed once more than 40 minutes (2,400,000 ms) have passed since
     * noticeTime.
     */
    fun showNotification() {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val flag = powerManager.isInteractive && isScreenUnLock && isScreenPortrait && !FoxApplication.instance.isInFront
        var can = false
        if (flag) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - Store.userStore.decodeLong("noticeTime") > 40L * 60 * 1000) {
                can = true
            }
        }
        log("NoticeHelper", "can send notification:" + can)
        if (can) {
            // The index wraps before use. After type 3 is sent the index becomes 4, so the next
            // allowed call resets it to 1 and the order cycles 1, 2, 3, 1.
            if (currentTypeIndex > typeList.size) {
                currentTypeIndex = 1
            }
            showNotification(currentTypeIndex, false)
            ++currentTypeIndex
        }
    }

    /**
     * Builds and posts notification type with id type * 100 (100 to 400), so a repeat of a type
     * replaces its earlier one. A tap opens SplashActivity, the full-screen intent broadcasts
     * retry_action with type and retry, and close broadcasts cancel_action with the id. Any type
     * other than 1 to 3 gets the network-changed icon and text.
     */
    @SuppressLint("RemoteViewLayout")
    fun showNotification(type: Int, retry: Boolean) {
        val notificationId = type * 100
        var notificationIcon: Int
        var notificationText: String
        when (type) {
            1 -> {
                notificationIcon = R.mipmap.icon_network_protection
                notificationText = FoxApplication.instance.getString(R.string.network_protection)
            }

            2 -> {
                notificationIcon = R.mipmap.icon_network_acceleration
                notificationText = FoxApplication.instance.getString(R.string.network_acceleration)
            }

            3 -> {
                notificationIcon = R.mipmap.icon_hide_ip
                notificationText = FoxApplication.instance.getString(R.string.hide_ip)
            }

            else -> {
                notificationIcon = R.mipmap.icon_network_changed
                notificationText = FoxApplication.instance.getString(R.string.network_changed)
            }
        }

        val channelId = "fox_channel_id"
        // Creating a channel that already exists leaves its importance as is and only updates its
        // name and description, so this runs on every post.
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(
                channelId,
                "fox_channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "normal message"
            channel.setShowBadge(false)
            mManager.createNotificationChannel(channel)
        }

        log("NoticeHelper", "channel created")
        val intent = Intent(context, SplashActivity::class.java)
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK also
        // drops any existing task, so the splash screen starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("from", "notification")
        intent.putExtra("type", type)
        val contentIntent = PendingIntent.getActivity(
            context,
            requestCode++,
            intent,
            this.flag()
        )
        val retryIntent = Intent("retry_action")
        retryIntent.putExtra("type", type)
        retryIntent.putExtra("isRetry", retry)
        val fullIntent = PendingIntent.getBroadcast(
            context,
            requestCode++,
            retryIntent,
            this.flag()
        )
        val cancelIntent = PendingIntent.getBroadcast(context, requestCode++, Intent("cancel_action").apply { putExtra("id", notificationId) }, this.flag())
        val mBuilder = NotificationCompat.Builder(context, channelId).setAutoCancel(true)
            .setSmallIcon(notificationIcon).setContentIntent(contentIntent)
            .setOngoing(true).setFullScreenIntent(fullIntent, true)

        // MIUI is detected once through its version system property and the result is cached
        val isMiUi = BranchUtils.isMiUi ?: run {
            // readLine returns null when the property prints nothing. Assigning that to a non-null
            // String throws, and the catch turns it into null, so a missing property reads as not
            // MIUI.
            val version: String? = try {
                val process = Runtime.getRuntime().exec("getprop " + "ro.miui.ui.version.name")
                val reader = BufferedReader(InputStreamReader(process.inputStream), 1024)
                val line: String = reader.readLine()
                reader.close()
                line
            } catch (e: Exception) {
                null
            }
            // Both null and an empty value mean not MIUI; any non-empty version name means MIUI.
            val result = !(version == null || version.length == 0)
            BranchUtils.isMiUi = result
            result
        }

        if (isMiUi) {
            var bitmap = BitmapFactory.decodeResource(context.getResources(), notificationIcon)
            // The bitmap is shrunk to the compat large-icon limits only below API 27.
            // decodeResource may return null, and then the builder gets no large icon.
            if (bitmap != null && Build.VERSION.SDK_INT < 27) {
                val res = mBuilder.mContext.resources
                val width =
                    res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width)
                val height =
                    res.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height)
                if (bitmap.width > width || bitmap.height > height) {
                    // Taking the tighter of the two ratios keeps the aspect ratio, and max(1, …)
                    // avoids division by zero. Example: a 256x128 bitmap with a 64x64 limit gives
                    // min(0.25, 0.5) = 0.25, so it is scaled to 64x32.
                    val scale = Math.min(
                        width.toDouble() / Math.max(
                            1,
                            bitmap.width
                        ), height.toDouble() / Math.max(1, bitmap.height)
                    )
                    bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.ceil((bitmap.width.toDouble() * scale)).toInt(),
                        Math.ceil((bitmap.height.toDouble() * scale)).toInt(),
                        true
                    )
                }
            }
            mBuilder.setLargeIcon(bitmap).setContentText(notificationText)
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        notificationText
                    )
                )
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        } else {
            // Without MIUI, a custom layout shows the icon and text and wires its close button to
            // the cancel_action broadcast; the same view serves as both the collapsed and expanded
            // content.
            val contentView = RemoteViews(context.packageName, R.layout.layout_notice_custom_view)
            contentView.setImageViewResource(R.id.icon, notificationIcon)
            contentView.setTextViewText(R.id.content, notificationText)
            contentView.setOnClickPendingIntent(R.id.close, cancelIntent)
            mBuilder.setCustomContentView(contentView)
                .setCustomBigContentView(contentView)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
        }

        // Posting, analytics and the timestamp write run in a coroutine on the main dispatcher, so
        // this method returns before the notification appears.
        MainScope().launch {
            mutex.withLock {
                mManager.notify(notificationId, mBuilder.build())
                when (type) {
                    1 -> FireBaseHelper.logEvent("t_1", null)
                    2 -> FireBaseHelper.logEvent("t_2", null)
                    3 -> FireBaseHelper.logEvent("t_3", null)
                    else -> FireBaseHelper.logEvent("t_4", null)
                }

                // Types 1 to 3 stamp noticeTime, which gates showNotification(); any other type
                // stamps changedNoticeTime, which gates showNetworkChangedNotification().
                if (type <= typeList.size) {
                    Store.userStore.encode("noticeTime", System.currentTimeMillis())
                } else {
                    Store.userStore.encode("changedNoticeTime", System.currentTimeMillis())
                }

                log("NoticeHelper", "type:" + type + "  send success")
            }
        }


    }

    /**
     * Every call launches another timer loop and another worker loop, and none of them ever ends,
     * so repeated calls stack their posting attempts.
     */
    fun checkNotify() {
        MainScope().launch {
            if (ReferHelper.referResult()) {
                delay(20L * 60 * 1000)
            }
            showNotification()
            launch {
                startWorker()
            }
            delay(10000L)
            // The one-minute timer starts 10 seconds after the first attempt.
            startTiming()
        }
    }

    /**
     * Calls showNotification() every minute in its own MainScope, which is never cancelled; the
     * 40-minute gate decides whether anything is actually posted.
     */
    private fun startTiming() {
        MainScope().launch {
            while (true) {
                delay(60000)
                showNotification()
            }
        }
    }

    /**
     * After one minute, enqueues a new one-time MyWork request every minute for as long as the
     * process lives. The requests are not unique, so each one is a separate job.
     */
    private fun startWorker() {
        MainScope().launch {
            delay(60000)
            while (true) {
                WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(MyWork::class.java).build())
                delay(60000)
            }
        }
    }
}
