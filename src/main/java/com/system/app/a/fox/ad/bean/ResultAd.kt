package com.system.app.a.fox.ad.bean

import com.system.app.a.fox.http.IpService
import com.system.app.a.fox.vpn.VpnCore

abstract class ResultAd(val adItem: AdItem) {

    var createTime: Long = 0L
    /**
     * Uses the selected server's ip while connected, otherwise the service ip. It is read once,
     * at construction.
     */
    var requestIp = if (VpnCore.isConnected()) VpnCore.selectedServer.ip else IpService.ip
    var showIp = requestIp

}
