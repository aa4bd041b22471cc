/*
 * Each test starts with a test WorkManager, no notices, both time stamps at zero and the rotation
 * index at 1. Notices are read back by applying their content views. Ids 100, 200 and 300 are the
 * rotating ones, and 400 is the network-changed one.
 */
package com.system.app.a.fox.notice

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.qulik.fox.app.R
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.notice.receiver.NoticeActionReceiver
import com.system.app.a.fox.utils.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The rotating notices from the start, the timer and the worker, and the network-changed notice. */
@RunWith(RobolectricTestRunner::class)
class NoticeTest {
    private val app get() = FoxApplication.instance
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun fresh() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        NoticeHelper.mManager.cancelAll()
        listOf("noticeTime", "changedNoticeTime").forEach { Store.userStore.encode(it, 0L) }
        NoticeHelper.currentTypeIndex = 1
    }

    /**
     * Returns null when no notice with that id is posted.
     */
    private fun text(id: Int) = notices.getNotification(id)?.contentView?.let {
        (it.apply(app, null).findViewById<android.widget.TextView>(R.id.content)).text.toString()
    }

    @Test
    fun rotatingNoticesTakeTurnsAtMostEveryFortyMinutes() {
        // The start posts notice 100 and logs t_1.
        looper.idle()
        assertEquals(app.getString(R.string.network_protection), text(100))
        assertTrue(Firebase.analytics.events.any { it.first == "t_1" })
        // noticeTime was just stamped, so an immediate second call posts nothing.
        NoticeHelper.showNotification()
        looper.idle()
        assertNull(notices.getNotification(200))

        Store.userStore.encode("noticeTime", 0L)
        // With the stamp cleared, 61 s of looper time are enough for the next notice, 200.
        looper.idleFor(Duration.ofSeconds(61))
        assertEquals(app.getString(R.string.network_acceleration), text(200))
        Store.userStore.encode("noticeTime", 0L)
        // After clearing the stamp again, ten more seconds bring 300, the next in turn.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(app.getString(R.string.hide_ip), text(300))
    }

    @Test
    fun wifiChangeShowsTheChangedNoticeOnceAndItsCloseCancels() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        // The active network now reports Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // Starting from wifiEnable false, the first broadcast counts as a change to Wi-Fi.
        NoticeHelper.wifiEnable = false
        val receiver = NoticeActionReceiver()
        receiver.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        looper.idle()
        assertEquals(app.getString(R.string.network_changed), text(400))

        NoticeHelper.mManager.cancelAll()
        Store.userStore.encode("changedNoticeTime", 0L)
        // A second broadcast on the same network posts nothing, even with changedNoticeTime
        // cleared.
        receiver.onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        looper.idle()
        assertNull(notices.getNotification(400))

        // After retry with type 2 and then cancel with id 200, no notice 200 may remain.
        receiver.onReceive(app, Intent("retry_action").putExtra("type", 2))
        looper.idle()
        receiver.onReceive(app, Intent("cancel_action").putExtra("id", 200))
        assertNull(notices.getNotification(200))
    }
}
