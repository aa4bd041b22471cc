/*
 * Holds one selectable server entry: its address, display name, code, icon resource and weight,
 * plus a mutable measured delay. Equality, hashing and text form use only the five constructor
 * values.
 */
package com.system.app.a.fox.bean

import com.system.app.a.fox.vpn.VpnCore

class ServerItem(
    val ip: String, var name: String,
    val code: String, val icon: Int,
    val weight: Int
) {

    /**
     * Computed on every read from VpnCore, so it is true only while connected and the selected
     * server carries this same name.
     */
    val isChecked: Boolean get() {
        return VpnCore.isConnected() && VpnCore.selectedServer.name == name
    }

    var delayTime: Double = 0.0

    /**
     * Compares the five constructor fields; delayTime and isChecked are ignored, so two entries
     * with different delays are still equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServerItem) return false

        if (ip != other.ip) return false
        if (name != other.name) return false
        if (code != other.code) return false
        if (icon != other.icon) return false
        if (weight != other.weight) return false

        return true
    }

    /**
     * Uses the same five fields as equals, so equal items always hash alike.
     */
    override fun hashCode(): Int {
        var result = ip.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + code.hashCode()
        result = 31 * result + icon
        result = 31 * result + weight
        return result
    }

    override fun toString(): String {
        return "ServerItem(ip=$ip, name=$name, code=$code, icon=$icon, weight=$weight)"
    }

}
