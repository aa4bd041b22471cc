// Stand-in for the Shadowsocks core's service states (see stubs/com/github/shadowsocks/Core.kt).
package com.github.shadowsocks.bg

object BaseService {
    enum class State { Idle, Connecting, Connected, Stopping, Stopped }
}
