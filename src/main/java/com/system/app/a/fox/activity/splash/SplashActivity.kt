/*
 * Runs the splash screen as a 15-second linear animation that fills a progress bar and a percent
 * label. Each start of the animation resets the ad store daily, requests ads and logs launch
 * events. A coroutine waits for the loading ad and a minimum delay, then jumps the animation to
 * its last second. The end listener shows a cached interstitial, if any, before going to the main
 * screen. onStop cancels both the animation and the job, and onRestart plays the animation again
 * from the start.
 */
package com.system.app.a.fox.activity.splash

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.view.animation.LinearInterpolator
import androidx.core.animation.addListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.system.app.a.fox.ad.AdManagers
import com.system.app.a.fox.ad.AdPosition
import com.system.app.a.fox.ad.bean.ResultInterAd
import com.system.app.a.fox.ad.bean.connect
import com.system.app.a.fox.ad.bean.home
import com.system.app.a.fox.ad.bean.loading
import com.system.app.a.fox.ad.bean.result
import com.system.app.a.fox.base.BaseActivity
import com.system.app.a.fox.databinding.ActivitySplashBinding
import com.system.app.a.fox.firebase.FireBaseHelper
import com.system.app.a.fox.notice.NoticeHelper
import com.system.app.a.fox.utils.Store
import com.system.app.a.fox.utils.isInFront
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil

@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity<ActivitySplashBinding>() {
    /**
     * Duration in milliseconds, also used as the progress maximum, so the progress value equals
     * the elapsed milliseconds.
     */
    val animationDuration = 15000
    val loadingAnimation: ValueAnimator by lazy { ObjectAnimator.ofInt(0, animationDuration).apply {
        interpolator = LinearInterpolator()
        duration = animationDuration.toLong()
        addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            binding.progressBar.setProgress(value)
            // For example, a value of 7500 gives 50%. Because of ceil, any value above zero shows
            // at least 1%.
            val percent = ceil(value / animationDuration.toDouble() * 100).toInt()
            binding.text.text = "$percent%"
        }
        addListener(
            onStart = {
                val current = System.currentTimeMillis()
                val lastOpen = Store.adStore.decodeLong("appOpenTime", 0L)
                if (lastOpen == 0L) {  // 第一次使用 App
                    Store.adStore.encode("appOpenTime", current)
                } else if (current - lastOpen >= 24 * 60 * 60 * 1000) {
                    // Once 24 hours have passed since the stored time, every key in the ad store
                    // is cleared, not only the timestamp. The time is then written again so the
                    // next window starts now.
                    Store.adStore.clearAll()
                    Store.adStore.encode("appOpenTime", current)
                }
                AdManagers.send(home, null)
                AdManagers.send(connect, null)
                AdManagers.send(result, null)
                loadingJob = lifecycleScope.launch {
                    // Cancelling this job from onStop throws inside the block, so the catch resets
                    // the animation to zero.
                    try {
                        // coroutineScope returns only after both children finish, so the wait
                        // lasts as long as the longer of the ad load and the 2300 ms delay. If
                        // send returns null, the join is skipped and only the delay counts.
                        coroutineScope {
                            launch {
                                AdManagers.send(loading, null)?.join()
                            }
                            // 最小等待时间
                            launch { delay(2300L) }
                        }
                        if (isInFront()) {
                            // Skips ahead to 14000 ms so only the final second plays. If the
                            // animation is already past that point, it is left unchanged.
                            if (loadingAnimation.currentPlayTime < animationDuration - 1000) {
                                loadingAnimation.currentPlayTime =
                                    (animationDuration - 1000).toLong()
                            }
                        }
                        // 加载完成，可以继续动画并进入下一页
                    } catch (err: Throwable) {
                        // 失败或取消时重置进度
                        loadingAnimation.currentPlayTime = 0
                    }

                }
                FireBaseHelper.logEvent("start_b", null)
                if (FireBaseHelper.isColdLaunch) {
                    // Clearing the flag makes only the first animation start in the process log
                    // the cold-launch events.
                    FireBaseHelper.isColdLaunch = false
                    FireBaseHelper.logEvent("start_c", null)
                    FireBaseHelper.logEvent("smartLauB", null)
                } else {
                    FireBaseHelper.logEvent("start_d", null)
                    FireBaseHelper.logEvent("smartLauC", null)
                }
            }
        )
        addListener(
            onEnd = {
                lifecycleScope.launch {
                    delay(200)
                    // cancel() in onStop also fires onEnd. This check, run after the short delay,
                    // keeps a stopped screen from navigating.
                    if (lifecycle.currentState >= Lifecycle.State.RESUMED) {
                        val current = loading.adPosition.cache
                        // Only a cached ResultInterAd is shown, and navigation runs in its
                        // callback. Any other cache value navigates at once.
                        if (current is ResultInterAd) {
                            current.show(this@SplashActivity, AdPosition.loading) {
                                startToMainActivity()
                            }
                        } else {
                            startToMainActivity()
                        }
                    }
                }
            }
        )
    } }

    override fun initViews() {
        // Setting the maximum to the duration must happen before start so the first progress
        // update is scaled correctly.
        binding.progressBar.setProgressMax(animationDuration)
        loadingAnimation.start()
        val from = intent.getStringExtra("from")
        if (from == "notification") {
            NoticeHelper.autoConnect = true
            NoticeHelper.openAppWithNoti = true
            // A missing extra defaults to type 1.
            val type = intent.getIntExtra("type", 1)
            when (type) {
                1 -> {
                    FireBaseHelper.logEvent("s_1", null)
                }

                2 -> {
                    FireBaseHelper.logEvent("s_2", null)
                }

                3 -> {
                    FireBaseHelper.logEvent("s_3", null)
                }

                else -> FireBaseHelper.logEvent("s_4", null)
            }
        }
        // The flag may already be true from an earlier notification launch in the same process.
        if (NoticeHelper.openAppWithNoti) {
            FireBaseHelper.setUserProperty("come", "1")
        } else {
            FireBaseHelper.setUserProperty("come", "2")
        }

    }

    override fun onRestart() {
        super.onRestart()
        // start() replays from zero and runs the start listener again, so ads are requested and a
        // new loading job is launched.
        loadingAnimation.start()
    }

    override fun onStop() {
        super.onStop()
        loadingAnimation.cancel()
        loadingJob?.cancel()
    }

    /**
     * Replaced on every animation start. It is kept so onStop can cancel the latest job.
     */
    var loadingJob: Job? = null

    override fun getViews(): ActivitySplashBinding {
        return ActivitySplashBinding.inflate(layoutInflater)
    }
}
