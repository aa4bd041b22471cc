/*
 * Before each test, VpnCore and the shadowsocks service are idle, connectedList is empty, VPN
 * permission counts as granted, vpnStore is empty and three servers come from the remote_s
 * default. Connecting runs real pings to 127.0.0.x on their own threads, so waitFor sleeps in real
 * time between looper steps. The tests cover weight choice, the elapsed timer, disconnect, both
 * failure toasts, the server list, how the config becomes servers, the result screen and speed
 * units.
 */
package com.system.app.a.fox.vpn

import android.net.ConnectivityManager
import android.os.Looper
import android.util.Base64
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.preference.DataStore
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.qulik.fox.app.R
import com.system.app.a.fox.activity.ResultActivity
import com.system.app.a.fox.activity.main.MainActivity
import com.system.app.a.fox.activity.server.ServersActivity
import com.system.app.a.fox.app.FoxApplication
import com.system.app.a.fox.bean.ServerItem
import com.system.app.a.fox.utils.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/** Connect, disconnect, the server list and the result screen, on servers at 127.0.0.x. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun servers() {
        VpnCore.currentState = BaseService.State.Idle
        Core.service.state = 0
        VpnCore.connectedList.clear()
        // A null prepare result means VpnService.prepare reports permission already given, so no
        // consent screen starts.
        ShadowVpnService.setPrepareResult(null)
        Store.vpnStore.clearAll()
        // There are two Japan entries, each with one Tokyo server, with weights 1 and 0. Mars has
        // code MA and its weight given as the string "0".
        remoteServers("""[{"name":"Japan","code":"jp","servers":[{"ip":"127.0.0.2","name":"Tokyo","weight":1}]},
            {"name":"Japan","code":"jp","servers":[{"ip":"127.0.0.3","name":"Tokyo","weight":0}]},
            {"name":"Mars","code":"MA","servers":[{"ip":"127.0.0.4","name":"Base","weight":"0"}]}]""")
    }

    private fun remoteServers(json: String) =
        Firebase.remoteConfig.setDefaultsAsync(mapOf("remote_s" to Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)))

    /** Lets the real pings run on their threads while the main looper's clock moves half as fast. */
    private fun waitFor(done: () -> Boolean) {
        // Runs 400 rounds of 100 ms real time and 50 ms looper time, about 40 s real and 20 s on
        // the looper.
        repeat(400) {
            if (done()) return
            Thread.sleep(100)
            looper.idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("timed out")
    }

    private fun connected(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.vpnImageView.performClick()
        waitFor { main.binding.stateTextView.text == "Connected" }
        return main
    }

    @Test
    fun connectPingsAndPicksByWeight() {
        val main = connected()
        // Of the two Japan servers, the one with weight 1 is chosen.
        assertEquals("127.0.0.2", PrivateDatabase.profileDao[DataStore.profileId]!!.host)
        // Duplicate country and city names get suffixes 1 and 2 in list order.
        assertEquals("Japan - Tokyo - 1", VpnCore.currentConnectedServer.name)
        looper.idleFor(Duration.ofMillis(2100))
        // 2.1 s of looper time shows as 00:00:02, whole seconds in hh:mm:ss.
        assertEquals("00:00:02", main.binding.connectedTimeView.text.toString())
        assertEquals(ResultActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun disconnectStopsTheService() {
        val main = connected()
        // Takes out the result start from the connect, so the last check sees the one from the
        // disconnect.
        shadowOf(main).nextStartedActivity
        main.binding.vpnImageView.performClick()
        assertEquals("Disconnecting", main.binding.stateTextView.text.toString())
        // Disconnecting shows at once; 3 s of looper time bring Not Connected and the Stopped
        // state.
        looper.idleFor(Duration.ofMillis(3000))
        assertEquals("Not Connected", main.binding.stateTextView.text.toString())
        assertEquals(BaseService.State.Stopped, VpnCore.currentState)
        assertEquals(ResultActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun connectFailsWhenNoServerAnswersOrNoNetwork() {
        VpnCore.selectedServer = ServerItem("127.0.0.256", "Japan - Nowhere", "jp", R.mipmap.jp, 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.vpnImageView.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Connection failed,Try again.", ShadowToast.getTextOfLatestToast())
        assertEquals("Not Connected", main.binding.stateTextView.text.toString())

        // With no default or active network, the connect fails at once with its own toast after
        // only a plain idle.
        shadowOf(FoxApplication.instance.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        shadowOf(FoxApplication.instance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        main.binding.vpnImageView.performClick()
        looper.idle()
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun serverListSelectsAndReturns() {
        val activity = Robolectric.buildActivity(ServersActivity::class.java).setup().get()
        val list = activity.binding.recyclerView
        // Measuring and laying out makes the RecyclerView create its holders.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // There are four rows for three servers. Row 2 selects the second server, so the rows
        // after the first follow VpnCore.servers in order.
        assertEquals(4, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals("Japan - Tokyo - 2", VpnCore.selectedServer.name)
        // Picking a row sets RESULT_OK and finishes the list.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteServersNumberDuplicatesAndStopAtABadEntry() {
        val servers = VpnCore.servers
        // Only the duplicated Japan - Tokyo is numbered. The unknown code MA gets
        // R.mipmap.unkonwn, and the string weight "0" reads as 0.
        assertEquals(listOf("Japan - Tokyo - 1", "Japan - Tokyo - 2", "Mars - Base"), servers.map { it.name })
        assertEquals(R.mipmap.jp, servers[0].icon)
        assertEquals(R.mipmap.unkonwn, servers[2].icon)
        assertEquals(0, servers[2].weight)
        remoteServers("""[{"name":"Japan","code":"jp","servers":[{"ip":"127.0.0.2","name":"Tokyo","weight":1}]},{"code":"us","servers":[]},
            {"name":"Japan","code":"jp","servers":[{"ip":"127.0.0.3","name":"Tokyo","weight":1}]}]""")
        // The new default shows on the next read of servers. The entry with no name stops parsing,
        // so the later Japan server is left out.
        assertEquals(listOf("127.0.0.2"), VpnCore.servers.map { it.ip })
    }

    @Test
    fun resultScreenShowsTheConnection() {
        // State and server are set directly, as if a connect had finished.
        VpnCore.currentState = BaseService.State.Connected
        VpnCore.currentConnectedServer = VpnCore.servers[1]
        val result = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        assertEquals("Connected", result.binding.stateTextView.text.toString())
        assertEquals("Japan - Tokyo - 2", result.binding.serverName.text.toString())
        result.binding.back.performClick()
        assertTrue(result.isFinishing)
    }

    @Test
    fun flowRateScalesToUnits() {
        assertEquals("0" to "b/s", VpnCore.flowRate(0))
        assertEquals("900" to "b/s", VpnCore.flowRate(900))
        // Values are shown as whole numbers: 900 stays in b/s, 901 moves to Kb/s as 1, and
        // 1,500,000 gives 2 Mb/s.
        assertEquals("1" to "Kb/s", VpnCore.flowRate(901))
        assertEquals("2" to "Mb/s", VpnCore.flowRate(1_500_000))
    }
}
