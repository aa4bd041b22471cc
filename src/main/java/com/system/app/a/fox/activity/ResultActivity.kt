/*
 * Fills the result screen from VpnCore when the activity is created and asks AdManagers for the
 * result ad. The ad goes into nativeAdContainer only from the callback, after the request has run.
 */
package com.system.app.a.fox.activity

import com.qulik.fox.app.R
import com.system.app.a.fox.ad.AdManagers
import com.system.app.a.fox.ad.AdPosition
import com.system.app.a.fox.ad.bean.ResultNativeAd
import com.system.app.a.fox.ad.bean.result
import com.system.app.a.fox.base.BaseActivity
import com.system.app.a.fox.databinding.ActivityResultBinding
import com.system.app.a.fox.vpn.VpnCore

/** Shows how the last connect or disconnect ended, with the result-position native ad. */
class ResultActivity : BaseActivity<ActivityResultBinding>() {
    override fun getViews(): ActivityResultBinding {
        return ActivityResultBinding.inflate(layoutInflater)
    }

    override fun initViews() {
        binding.back.setOnClickListener { finish() }
        // Any state other than connected reads Disconnected, including a connect still in
        // progress.
        binding.stateTextView.text = if (VpnCore.isConnected()) "Connected" else "Disconnected"
        binding.serverIcon.setImageResource(VpnCore.currentConnectedServer.icon)
        binding.serverName.text = VpnCore.currentConnectedServer.name
        // Because of the safe cast, an empty cache or a cached ad of another kind shows nothing.
        AdManagers.send(result) {
            (AdPosition.result.cache as? ResultNativeAd)?.show(this, AdPosition.result, binding.nativeAdContainer, -1)
        }
    }
}
