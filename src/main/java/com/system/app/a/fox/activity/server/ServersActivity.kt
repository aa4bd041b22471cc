/*
 * Shows the server list for picking a VPN server and returns the choice through VpnCore.
 * VpnCore.fastServer is inserted first in the list from VpnCore.servers. Tapping a row stores that
 * server in VpnCore.selectedServer, sets RESULT_OK and finishes. Leaving by back shows a cached
 * ResultInterAd interstitial when one exists and finishes after it closes.
 */
package com.system.app.a.fox.activity.server

import androidx.recyclerview.widget.LinearLayoutManager
import com.system.app.a.fox.ad.AdManagers
import com.system.app.a.fox.ad.AdPosition
import com.system.app.a.fox.ad.bean.ResultInterAd
import com.system.app.a.fox.ad.bean.back
import com.system.app.a.fox.base.BaseActivity
import com.system.app.a.fox.databinding.ActivityServersBinding
import com.system.app.a.fox.firebase.FireBaseHelper
import com.system.app.a.fox.utils.isInFront
import com.system.app.a.fox.vpn.VpnCore
import com.zackratos.ultimatebarx.ultimatebarx.addStatusBarTopPadding

class ServersActivity : BaseActivity<ActivityServersBinding>() {
    private val servers by lazy { VpnCore.servers }
    override fun getViews(): ActivityServersBinding {
        return ActivityServersBinding.inflate(layoutInflater)
    }

    override fun initViews() {
        AdManagers.send(back, null)
        binding.toolBar.addStatusBarTopPadding()

        binding.back.setOnClickListener { onBackPressed() }
        servers.add(0, VpnCore.fastServer)
        val adapter = ServersAdapter(servers).apply {
            this.onItemClickListener = {
                 VpnCore.selectedServer=it
                setResult(RESULT_OK)
                finish()
            }
        }
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@ServersActivity, LinearLayoutManager.VERTICAL, false)
            this.adapter = adapter
        }
    }


    override fun onBackPressed() {

        (AdPosition.back.cache as? ResultInterAd)?.show(this, AdPosition.back, closeAction = {
            if (isInFront()) {
                FireBaseHelper.logEvent("smartShow2", null)
                finish()
            }
        }) ?: let {
            FireBaseHelper.logEvent("smartShow2", null)
            finish()
        }
    }
}
