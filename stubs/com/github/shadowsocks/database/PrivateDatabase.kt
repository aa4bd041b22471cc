// Stand-in for the Shadowsocks core's profile store (see stubs/com/github/shadowsocks/Core.kt):
// profiles are kept for the process, numbered from 1.
package com.github.shadowsocks.database

class Profile {
    var id = 0L
    var name: String? = null
    var host = ""
    var remotePort = 0
    var password = ""
    var method = ""
    var userOrder = 0L
}

object PrivateDatabase {
    object profileDao {
        private val profiles = linkedMapOf<Long, Profile>()
        operator fun get(id: Long) = profiles[id]
        fun nextOrder(): Long? = profiles.values.maxOfOrNull { it.userOrder }?.plus(1)
        fun create(profile: Profile): Long {
            profile.id = (profiles.keys.maxOrNull() ?: 0L) + 1
            profiles[profile.id] = profile
            return profile.id
        }
    }
}
