/*
 * Extension functions switch MainActivity's screen between connected and not-connected states and
 * measure ping time to a host. Both state functions cancel the connecting animations and call
 * setEnable(true). They also share VpnCore's timer: changeToConnected starts it when it is not
 * running, and changeToNormal cancels it and zeroes connectedTime.
 */
package com.system.app.a.fox.activity.main

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieDrawable
import com.qulik.fox.app.R
import com.system.app.a.fox.vpn.VpnCore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.Charsets.UTF_8

fun MainActivity.changeToConnected() {
    setEnable(true)
    binding.clickMeView.visibility = View.GONE
    binding.vpnImageView.setImageResource(R.mipmap.icon_connected)
    with(binding.connectingView) {
        disConnectAnimation.cancel()
        preAnimation.cancel()
        connectAnimation.cancel()
    }

    binding.connectingView.setProgress(100)
    binding.stateTextView.text = "Connected"

    // Starts the timer only when timeJob is null, finished or cancelled, so calling this again
    // while connected doesn't start a second timer.
    if (VpnCore.timeJob?.isActive != true)
        VpnCore.startTimer()
}

fun MainActivity.setEnable(enable: Boolean) {
    if (enable) {
        VpnCore.clickJob = lifecycleScope.launch {
            // Views re-enable only after 600 ms; if setEnable(false) runs in that window, it
            // cancels clickJob and so stops the re-enable.
            delay(600)
            kotlin.runCatching {
                binding.serverContainer.isEnabled = true
                binding.vpnImageView.isEnabled = true
                binding.clickMeView.isEnabled = true
            }.onFailure {
                binding.serverContainer.isEnabled = false
                binding.vpnImageView.isEnabled = false
                binding.clickMeView.isEnabled = false
            }
        }
    } else {
        binding.serverContainer.isEnabled = false
        binding.vpnImageView.isEnabled = false
        binding.clickMeView.isEnabled = false
        VpnCore.clickJob?.cancel()
    }
}

fun MainActivity.changeToNormal() {
    setEnable(true)
    with(binding.connectingView) {
        disConnectAnimation.cancel()
        preAnimation.cancel()
        connectAnimation.cancel()
    }
    binding.connectingView.setProgress(0)

    with(VpnCore) {
        timeJob?.cancel()
        connectedTime = 0L
    }


    binding.stateTextView.text = "Not Connected"

    binding.clickMeView.run {
        visibility = View.VISIBLE
        setAnimation("click_me.json")
        repeatCount = LottieDrawable.INFINITE
        playAnimation()
    }

    binding.vpnImageView.setImageResource(R.mipmap.icon_normal)

    binding.uploadSpeed.text = "0.00"
    binding.uploadSpeedUnitView.text = "Mb/s"
    binding.downSpeed.text = "0.00"
    binding.downSpeedUnitView.text = "Mb/s"
    binding.connectedTimeView.text = "00:00:00"
}

fun getPingTime(host: String, timeOut: Double): Double {
    val process = Runtime.getRuntime()
        .exec(arrayOf("ping", "-c", "4", "-w", timeOut.toInt().toString(), host))
    val string = process.inputStream.bufferedReader(UTF_8).use {
        it.readText()
    }
    process.destroy()
    val time = "0.0"
    // From "rtt min/avg/max/mdev = 30.603/30.603/30.603/0.000 ms", the text after "=" splits on
    // "/" and index 1 gives 30.603. Output without "avg" yields 0.0, and so does any parse
    // exception, such as a missing "rtt" making indexOf return -1.
    val avg = runCatching {
        if (string.contains("avg")) {
            val search = "rtt"
            val avgStr = string.subSequence(string.indexOf(search), string.length)
                .run {
                    subSequence(indexOf("=") + 1, length)
                }.toString().split("/")[1]
            // the format: rtt min/avg/max/mdev = 30.603/30.603/30.603/0.000 ms

            avgStr
        } else time
    }.getOrDefault(time)

    return avg.toDouble()
}
