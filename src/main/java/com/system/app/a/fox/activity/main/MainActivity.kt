/*
 * Runs the home screen of a VPN client. It shows the idle or connected state, starts a connection
 * after a permission and network check, and tears the connection down on tap. Callbacks placed on
 * VpnCore (stateAction, speedAction, connectTimerAction) push service state, traffic speeds and
 * elapsed time back into the views. A connect either opens the system VPN consent dialog, whose OK
 * result re-enters connect(), or picks a server through the view model and starts the Core
 * service, after which the state callback switches the UI. onResume re-reads the selected server,
 * requests ad slots and may auto-connect.
 */
package com.system.app.a.fox.activity.main

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.RemoteException
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.qulik.fox.app.R
import com.system.app.a.fox.ad.AdManagers
import com.system.app.a.fox.ad.AdPosition
import com.system.app.a.fox.ad.bean.ResultNativeAd
import com.system.app.a.fox.ad.bean.connect
import com.system.app.a.fox.ad.bean.home
import com.system.app.a.fox.ad.bean.result
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.base.BaseActivity
import com.system.app.a.fox.databinding.ActivityMainBinding
import com.system.app.a.fox.firebase.FireBaseHelper
import com.system.app.a.fox.notice.NoticeHelper
import com.system.app.a.fox.activity.server.ServersActivity
import com.system.app.a.fox.vpn.VpnCore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : BaseActivity<ActivityMainBinding>() {

    val viewModel: MainViewModel by viewModels()
    /**
     * The system VPN consent dialog returns here. Only an OK result retries connect(), where
     * VpnService.prepare then returns null and the connection proceeds.
     */
    private val vpnLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                connect()
            }
        }
    /**
     * Returning from the server list with OK reconnects. connect() stops any running session
     * first.
     */
    private val serverLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                connect()
            }
        }
    /**
     * Kept so onPause can cancel the delayed show event if the screen leaves before its 200 ms
     * delay ends.
     */
    private var isShowMainJob: Job? = null
    /**
     * Set when connect() stops a live session. It is consumed by the next Idle or Stopped state,
     * so the UI stays in connecting mode instead of dropping back to normal.
     */
    private var isReconnect = false
    override fun getViews(): ActivityMainBinding {
        return ActivityMainBinding.inflate(layoutInflater)
    }

    override fun initViews() {
        if (VpnCore.isConnected()) {
            changeToConnected()
        } else {
            changeToNormal()
        }
        binding.serverContainer.setOnClickListener {
            serverLauncher.launch(Intent(this, ServersActivity::class.java))
        }
        binding.vpnImageView.setOnClickListener {
            if (VpnCore.isConnected()) {
                // The first lambda locks the UI into a disconnecting state. The second restores
                // the connected view.
                viewModel.disConnect({
                    setEnable(false)
                    binding.clickMeView.isVisible = false
                    binding.vpnImageView.setImageResource(R.mipmap.icon_connecting)
                    binding.connectingView.disConnectAnimation.start()
                    binding.stateTextView.text = "Disconnecting"
                }, {
                    changeToConnected()
                })
            } else {
                connect()
            }

        }
        binding.clickMeView.setOnClickListener {
            // The hint view forwards to the main button, so both share one path.
            binding.vpnImageView.callOnClick()
        }
        VpnCore.stateAction = {
            when (it) {
                BaseService.State.Connected -> {
                    // Logs the IP of VpnCore.currentConnectedServer, which is read at the moment
                    // the Connected state arrives.
                    FireBaseHelper.logEvent("smartStartC", mutableMapOf("tunnel" to VpnCore.currentConnectedServer.ip))
                    changeToConnected()
                    viewModel.showConnectAd(true,this@MainActivity)
                }

                // Idle and Stopped are handled alike. A stop caused by a reconnect is swallowed
                // once, and any other stop resets the UI and shows the connect ad.
                BaseService.State.Idle, BaseService.State.Stopped -> if (isReconnect) {
                    isReconnect = false
                } else {
                    changeToNormal()
                    viewModel.showConnectAd(true,this@MainActivity)
                }

                else -> {}
            }
        }

        VpnCore.speedAction = { up, down ->
            binding.uploadSpeed.text = up.first
            binding.uploadSpeedUnitView.text = up.second
            binding.downSpeed.text = down.first
            binding.downSpeedUnitView.text = down.second
        }
        val connection = VpnCore.connection
        // Binds to the background service. service is null until bound, so the safe call skips the
        // bandwidth request in that case. A RemoteException is ignored, and the 500 ms interval is
        // also stored as bandwidthTimeout.
        connection.connect(FoxApplication.instance, VpnCore)
        try {
            connection.service?.startListeningForBandwidth(
                connection.serviceCallback,
                500L
            )
        } catch (_: RemoteException) {

        }
        connection.bandwidthTimeout = 500L

        // Formatting the elapsed milliseconds in GMT makes the value read as a duration. For
        // example, 3723000 ms shows 01:02:03. Because HH is hour-of-day, 24 hours or more wraps
        // back to 00.
        VpnCore.connectTimerAction = {
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            val time = sdf.format(Date(it))
            binding.connectedTimeView.text = time
        }
    }

    /**
     * Runs in lifecycleScope, so nothing continues after the activity is destroyed. A live session
     * is stopped first and isReconnect absorbs the resulting stop state.
     */
    fun connect() {
        lifecycleScope.launch {
            if (VpnCore.isConnected()) {
                isReconnect = true
                Core.stopService()
            }
            // prepare returns null when consent is already granted. Otherwise it returns the
            // Intent for the consent dialog.
            val permission = VpnService.prepare(this@MainActivity)
            if (permission == null) {
                // With no active network, the user gets a toast and the method returns before any
                // UI change, leaving the screen in its current state.
                if (FoxApplication.instance.getSystemService(ConnectivityManager::class.java).activeNetwork == null) {
                    Toast.makeText(
                        FoxApplication.instance,
                        "No network connection.",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    return@launch
                }
                FireBaseHelper.logEvent("smartStartA", null)
                AdManagers.send(result, null)
                setEnable(false)
                binding.clickMeView.isVisible = false
                binding.vpnImageView.setImageResource(R.mipmap.icon_connecting)
                binding.connectingView.preAnimation.start()
                binding.stateTextView.text = "Connecting"
                // The job is kept on VpnCore. runCatching also catches a cancellation, so if the
                // job is cancelled before the VPN is up, onFailure resets the UI to normal.
                VpnCore.connectJob = lifecycleScope.launch {
                    runCatching {
                        val ip = viewModel.getFastServer()
                        // A null result from getFastServer means no server was chosen. The user
                        // sees a failure toast, the UI is reset and the connect ad is requested
                        // with false.
                        if (ip != null) {
                            Core.startService()
                        } else {
                            Toast.makeText(
                                FoxApplication.instance,
                                "Connection failed,Try again.",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            changeToNormal()
                            viewModel.showConnectAd(false, this@MainActivity)
                        }
                    }.onFailure {
                        if (!VpnCore.isConnected()) {
                            changeToNormal()
                        }
                    }

                }
            } else {
                FireBaseHelper.logEvent("smartAthA", null)
                vpnLauncher.launch(permission)
                // These flags are set before leaving for the dialog. isRequestPermission
                // suppresses the next smartShow1 event in onResume, which then clears it.
                FoxApplication
                    .instance
                    .isSkipSplashActivity = true
                FoxApplication
                    .instance
                    .isRequestPermission = true
            }

        }
    }

    override fun onBackPressed() {
        // While serverContainer is disabled, back does nothing. Otherwise back moves the task to
        // the background instead of finishing.
        if (!binding.serverContainer.isEnabled) return
        moveTaskToBack(true)
    }

    override fun onPause() {
        super.onPause()
        isShowMainJob?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // The server row is re-read from VpnCore.selectedServer on every resume.
        binding.serverIcon.setImageResource(VpnCore.selectedServer.icon)
        binding.serverName.text = VpnCore.selectedServer.name
        AdManagers.send(home, null)
        AdManagers.send(connect, null)
        AdManagers.send(result, null)
        // Only refresh the home ad once enough time has passed since it was last shown
        if (System.currentTimeMillis() - AdPosition.home.lastAdShowTime >= 9900.0) {
            // With the 9900 ms threshold, an ad shown 5 s ago skips this refresh, while one shown
            // 12 s ago triggers it.
            AdManagers.send(home) {
                lifecycleScope.launch {
                    // The 600 ms wait and the RESUMED check keep the ad from being attached to a
                    // screen that has since paused. Without a cached ResultNativeAd, a placeholder
                    // image fills the container.
                    delay(600L)
                    if (lifecycle.currentState >= Lifecycle.State.RESUMED) {
                        when (val cache = AdPosition.home.cache) {
                            is ResultNativeAd -> {
                                cache.show(
                                    this@MainActivity,
                                    AdPosition.home,
                                    binding.nativeAdContainer,
                                    R.mipmap.icon_home_ad
                                )
                            }

                            else -> {
                                binding.nativeAdContainer.removeAllViews()
                                binding.nativeAdContainer.addView(ImageView(this@MainActivity).apply {
                                    setImageResource(R.mipmap.icon_home_ad)
                                })
                            }
                        }
                    }
                }
            }
        }
        isShowMainJob = lifecycleScope.launch {
            runCatching {
                delay(200L)
                if (isActive) {
                    if (!FoxApplication.instance.isRequestPermission){
                        FireBaseHelper.logEvent("smartShow1",null)
                    }

                }
                // This is cleared on every run that is not cancelled, so only the first resume
                // after a permission request skips the event.
                FoxApplication.instance.isRequestPermission = false
            }
        }
        if (NoticeHelper.autoConnect) {
            // The notification flag is cleared before connecting, so one request triggers one
            // connect.
            NoticeHelper.autoConnect = false
            connect()
        }
    }
}
