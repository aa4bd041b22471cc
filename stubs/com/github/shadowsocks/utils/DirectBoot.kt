// Stand-in for the Shadowsocks core's direct-boot helper (see stubs/com/github/shadowsocks/Core.kt):
// this stand-in keeps no traffic statistics to flush.
package com.github.shadowsocks.utils

object DirectBoot {
    fun flushTrafficStats() {}
}
