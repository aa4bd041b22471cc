/*
 * Counts connection time for VpnCore: after each one-second delay it adds 1000 ms to connectedTime
 * and reports it, and on any failure or cancellation it resets the value to zero and reports that.
 */
package com.system.app.a.fox.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.startTimerLoop() {
    runCatching {
        if (!isActive) {
            return
        }
        delay(1000)
        while (true) {
            VpnCore.connectedTime += 1000
            VpnCore.connectTimerAction?.invoke(VpnCore.connectedTime)
            if (!isActive) {
                return
            }
            delay(1000)
        }
    }.onFailure {
        VpnCore.connectedTime = 0L
        VpnCore.connectTimerAction?.invoke(VpnCore.connectedTime)
        return
    }
}
