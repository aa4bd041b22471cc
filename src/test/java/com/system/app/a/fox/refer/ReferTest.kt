/*
 * playStore installs a Play Store package with the referrer service and its bind action, then
 * binds that service to a stub that answers with a chosen referrer, so the real library runs
 * unchanged. Each test first cancels any referJob, resets referModel and sets up a test
 * WorkManager. refer runs getRefer on the main scope and then idles the looper.
 */
package com.system.app.a.fox.refer

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.tba.databse.TBAEventDatabaseV2
import com.system.app.a.fox.utils.Store
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

/** The install referrer read through the real library, from a Play Store service played by the test host. */
@RunWith(RobolectricTestRunner::class)
class ReferTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun unclassified() {
        ReferHelper.referJob?.cancel()
        // 0 is the unclassified value every test starts from.
        Store.userStore.encode("referModel", 0)
        WorkManagerTestInitHelper.initializeTestWorkManager(FoxApplication.instance)
    }

    private fun playStore(referrer: String) {
        val app = FoxApplication.instance
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = component.packageName
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
        })
        packages.addServiceIfNotPresent(component)
        packages.addIntentFilterForService(component, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // With this set, unbinding does not call onServiceDisconnected on the library's
        // connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        shadowOf(app).setComponentNameAndServiceForBindService(component, object : IGetInstallReferrerService.Stub() {
            // Every request gets the chosen referrer under install_referrer.
            override fun c(request: Bundle?) = Bundle().apply { putString("install_referrer", referrer) }
        })
    }

    private fun refer() {
        MainScope().launch { ReferHelper.getRefer(this) }
        looper.idle()
    }

    @Test
    fun referrerIsClassifiedAndSentAsInstall() {
        // A gclid makes the install paid: referModel 1 and cvv gg.
        playStore("utm_source=google-play&gclid=abc7")
        refer()
        assertEquals(1, Store.userStore.decodeInt("referModel"))
        assertEquals("gg", Firebase.analytics.userProperties["cvv"])
        // tunnelPlace is the default locale's country.
        assertEquals(Locale.getDefault().country, Firebase.analytics.userProperties["tunnelPlace"])
        val dao = TBAEventDatabaseV2.database.getDao()
        // Polls in real time, up to 100 times at 100 ms, until the install body carrying the gclid
        // is saved in Room.
        repeat(100) { if (dao.getParamsDataList().none { it.data.contains("gclid=abc7") }) Thread.sleep(100) }
        assertTrue(dao.getParamsDataList().any { it.data.contains("gclid=abc7") })

        playStore("utm_source=google-play&utm_medium=organic")
        refer()
        // An organic medium gives referModel 2 and cvv orgnic, and referResult is false.
        assertEquals(2, Store.userStore.decodeInt("referModel"))
        assertEquals("orgnic", Firebase.analytics.userProperties["cvv"])
        assertTrue(!ReferHelper.referResult())
    }

    @Test
    fun missingPlayStoreLeavesTheInstallUnclassified() {
        refer()
        // Without the Play Store, 61 s of looper time pass and referModel stays 0.
        looper.idleFor(Duration.ofSeconds(61))
        assertEquals(0, Store.userStore.decodeInt("referModel"))
        assertTrue(!ReferHelper.referResult())
    }
}
