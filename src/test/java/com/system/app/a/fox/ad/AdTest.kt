/*
 * Before each test, ads fill, adStore is empty, every position's job and cache are reset, and a
 * config goes in as the remote_d default (Base64 of JSON), which CfgReader.getAd reads. The first
 * test follows the main screen from the home native ad through the connect interstitial to
 * ResultActivity, counting shows and a click. The second covers parsing, the cache, expiry and the
 * daily limits.
 */
package com.system.app.a.fox.ad

import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.system.app.a.fox.activity.ResultActivity
import com.system.app.a.fox.activity.main.MainActivity
import com.system.app.a.fox.ad.bean.AdItem
import com.system.app.a.fox.ad.bean.ResultInterAd
import com.system.app.a.fox.ad.bean.ResultNativeAd
import com.system.app.a.fox.ad.bean.back
import com.system.app.a.fox.ad.bean.connect
import com.system.app.a.fox.ad.bean.home
import com.system.app.a.fox.ad.bean.loading
import com.system.app.a.fox.ad.bean.result
import com.system.app.a.fox.utils.MathUtils
import com.system.app.a.fox.utils.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Ad config, loading by priority, cache, expiry, daily limits, and showing on the main screen. */
@RunWith(RobolectricTestRunner::class)
class AdTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun config() {
        MobileAds.fill = true
        Store.adStore.clearAll()
        // Nothing started or cached by an earlier test carries over.
        listOf(loading, connect, back, result, home).forEach { it.job = null; it.adPosition.cacheList.clear() }
        AdPosition.home.lastAdShowTime = 0
        // The config allows one click and three shows. c_i has one good item and a bare string;
        // h_n has three items with priorities 0, 2 and 1.
        val json = """{"clickTimes":1,"showTimes":3,"c_i":[{"id":"connect-1","priority":1,"type":1},"x"],
            "h_n":[{"id":"home-9","priority":0,"type":9},{"id":"home-2","priority":2,"type":2},{"id":"home-1","priority":1,"type":2}]}"""
        Firebase.remoteConfig.setDefaultsAsync(mapOf("remote_d" to Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)))
        CfgReader.getAd()
    }

    @After
    fun noFill() { MobileAds.fill = false }

    @Test
    fun mainScreenShowsHomeNativeThenConnectInterstitial() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        looper.idleFor(Duration.ofMillis(1000))
        // Within one second of looper time, the home native ad is the container's first child and
        // that show is counted.
        assertTrue(main.binding.nativeAdContainer.getChildAt(0) is NativeAdView)
        assertEquals(1, MathUtils.getShowTimes())

        main.viewModel.showConnectAd(true, main)
        looper.idleFor(Duration.ofMillis(300))
        // The interstitial shows by starting AdActivity, which the test then builds from the
        // recorded intent.
        val adIntent = shadowOf(main).nextStartedActivity
        assertEquals(AdActivity::class.java.name, adIntent.component?.className)
        val ad = Robolectric.buildActivity(AdActivity::class.java, adIntent).setup()
        // Two shows so far, still under the config's three.
        assertEquals(2, MathUtils.getShowTimes())
        ad.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertEquals(1, MathUtils.getClickTimes())
        // Closing the ad lets main go on to ResultActivity.
        ad.pause().stop().destroy()
        assertEquals(ResultActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun configLoadOrderCacheExpiryAndLimits() {
        // The bare string in c_i is dropped. back has no key in the config, so its list is empty.
        assertEquals(listOf("connect-1"), AdPosition.connect.list.map { it.id })
        assertTrue(AdPosition.back.list.isEmpty())
        var called = 0
        AdManagers.send(home) { called++ }
        looper.idle()
        assertEquals(1, called)
        // Reading cache hands out the ad and empties it, so the next read is null. The ad loaded
        // here is home-1.
        assertEquals("home-1", AdPosition.home.cache!!.adItem.id)
        assertNull(AdPosition.home.cache)

        // An ad 3,000,001 ms old is too old, so cache returns null even though cacheList still
        // holds it.
        AdPosition.home.cacheList.add(ResultNativeAd(AdItem("old", 0, 2)).apply { createTime = System.currentTimeMillis() - 3000001 })
        assertNull(AdPosition.home.cache)
        AdManagers.send(connect, null)
        looper.idle()
        assertTrue(AdPosition.connect.cacheList.single() is ResultInterAd)

        // With the config's one-click limit, a single update with true makes connect limited, and
        // a limited position gives no cache.
        AdPosition.connect.update(true, AdPosition.connect.list[0])
        assertTrue(AdPosition.connect.isLimited())
        assertNull(AdPosition.connect.cache)
        // The click count is one shared value in adStore, so home is limited too. send calls back
        // at once, with no looper idle, and loads nothing, leaving only old in the list.
        AdManagers.send(home) { called++ }
        assertEquals(2, called)
        assertEquals(listOf("old"), AdPosition.home.cacheList.map { it.adItem.id })
    }
}
