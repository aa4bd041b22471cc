/*
 * Prepares the app process: it points the shadowsocks Core at this application, migrates older
 * config and rule files, refreshes the bundled ACL assets after each package update and creates
 * the VPN notification channels. It then works out whether it is running in the package's main
 * process, and only there does it start MMKV, Firebase and ads, fire a series of network reports,
 * start an hourly event loop, register a sync account and a broadcast receiver, and hook
 * foreground/background callbacks. The activity stack and flags on the instance are reachable
 * through the companion `instance`.
 */
package com.system.app.a.fox.app

import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.github.shadowsocks.Core
import com.github.shadowsocks.acl.Acl
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.DirectBoot
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.qulik.fox.app.R
import com.system.app.a.fox.activity.main.MainActivity
import com.system.app.a.fox.activity.splash.SplashActivity
import com.system.app.a.fox.alive.account.AccountHelper
import com.system.app.a.fox.firebase.FireBaseHelper
import com.system.app.a.fox.firebase.RemoteHelper
import com.system.app.a.fox.http.FirstOpenService
import com.system.app.a.fox.http.IpService
import com.system.app.a.fox.http.SendFromDatabase
import com.system.app.a.fox.http.SessionService
import com.system.app.a.fox.notice.NoticeHelper
import com.system.app.a.fox.notice.receiver.NoticeActionReceiver
import com.system.app.a.fox.refer.ReferHelper
import com.system.app.a.fox.tba.GoogleAdId
import com.system.app.a.fox.utils.Store
import com.system.app.a.fox.utils.log
import com.system.app.a.fox.vpn.VpnCore
import com.tencent.mmkv.MMKV
import java.io.File
import java.io.IOException
import java.util.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class FoxApplication() : Application() {

    /**
     * isAlive searches this stack, so only activities placed in it count as alive.
     */
    val stack = Stack<Activity>()
    /**
     * Kept so the hourly event loop is launched only when no active job exists.
     */
    var processJob : Job? = null
    /**
     * Finished and cleared whenever the app goes to the background.
     */
    var adActivity : AdActivity? = null
    var isInFront = false
    var isRequestPermission = false
    var isSkipSplashActivity = false

    /**
     * Compares exact runtime classes, so a subclass of `c` does not match; an empty stack gives
     * false.
     */
    fun isAlive(c :Class<out Activity>):Boolean{
        stack.forEach {
            if(it.javaClass == c){
                return true
            }
        }
        return false
    }
    override fun onCreate() {
        super.onCreate()
        // Assigned first so the foreground callback registered at the end can reach this object.
        instance = this

        val sdkInt = Build.VERSION.SDK_INT
        Core.app = this
        // Tapping a service notification opens MainActivity through an immutable PendingIntent
        // with request code 0.
        Core.configureIntent = {
            PendingIntent.getActivity(it, 0, Intent(it, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        }

        // The old `custom-rules-user` file is copied and deleted only when it is readable, so a
        // missing file is skipped.
        if (sdkInt >= 24) {  // migrate old files
            Core.deviceStorage.moveDatabaseFrom(this, "config.db")
            val old = Acl.getFile("custom-rules-user", this)
            if (old.canRead()) {
                Acl.getFile("custom-rules-user").writeText(old.readText())
                old.delete()
            }
        }

        System.setProperty("kotlinx.coroutines.debug", "on")

        Timber.plant(object : Timber.DebugTree() {})

        // handle data restored/crash
        if (sdkInt >= 24 && DataStore.directBootAware && Core.user.isUserUnlocked) DirectBoot.flushTrafficStats()
        // A missing key reads as -1, so the first run always copies; afterwards a new install or
        // update changes lastUpdateTime and triggers one more copy.
        if ((DataStore.publicStore.getLong("assetUpdateTime") ?: -1L) != Core.packageInfo.lastUpdateTime) {
            val assetManager = assets
            try {
                for (file in assetManager.list("acl")!!) assetManager.open("acl/$file").use { input ->
                    File(Core.deviceStorage.noBackupFilesDir, file).outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (e: IOException) {
                Timber.w(e)
            }
            // Written even when copying raised IOException, so the copy is not retried until the
            // next package update.
            DataStore.publicStore.putLong("assetUpdateTime", Core.packageInfo.lastUpdateTime)
        }

        if (sdkInt >= 26) {
            // The VPN channel uses minimum importance on API 28 and up, low importance below that.
            Core.notification.createNotificationChannels(listOf(
                NotificationChannel("service-vpn", Core.app.getText(R.string.service_vpn),
                    if (sdkInt >= 28) NotificationManager.IMPORTANCE_MIN else NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("service-proxy", Core.app.getText(R.string.service_proxy), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("service-transproxy", Core.app.getText(R.string.service_transproxy), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("service-subscription", Core.app.getText(R.string.service_subscription), NotificationManager.IMPORTANCE_LOW)))
            // The old NAT channel is removed so it no longer appears in system settings.
            Core.notification.deleteNotificationChannel("service-nat")
        }

        // Stays true if the lookup below throws, so a failed check is treated as the main process.
        var isUI = true
        try{
            val pid = android.os.Process.myPid()
            var processName = ""
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (process in manager.runningAppProcesses) {
                if (process.pid == pid) {
                    processName = process.processName
                    break
                }
            }
            // An empty name (pid not found) counts as main; a name such as `<package>:remote`
            // differs from packageName and gives false.
            isUI = TextUtils.isEmpty(processName) || packageName == processName
        }catch (e :Throwable){}

        /*process name匹配时才初始化 可避免异常调用*/
        if(isUI){
            //初始化MMKV
            MMKV.initialize(this)

            //初始化FireBase
            FirebaseApp.initializeApp(this)

            //发送GoogleAdId
            GoogleAdId.send()

            //发送IpService
            IpService.send()

            //发送SessionService
            SessionService.run { MainScope().launch(Dispatchers.IO) { send() } }

            //发送本地数据库SendFromDatabase
            MainScope().launch {
                SendFromDatabase.send()
            }

            //初始化MobileAds
            MobileAds.initialize(this)

            //获取firebase remote config
            RemoteHelper.getConfig()

            //check refer
            if(ReferHelper.referJob == null || !ReferHelper.referJob!!.isActive){
                if(Store.userStore.decodeInt("referModel") == 0){
                    // A new refer job starts only when none is active and the stored `referModel`
                    // is 0.
                    ReferHelper.referJob = MainScope().launch { ReferHelper.getRefer(this) }
                }
            }

            //开始监听事件
            if(processJob == null || !processJob!!.isActive){
                // Logs `start_a` at once, then every 1000*60*60 = 3,600,000 ms, one hour, for as
                // long as the scope lives.
                processJob = MainScope().launch(Dispatchers.IO) {
                    while(true){
                        FireBaseHelper.logEvent("start_a", null)
                        delay(1000*60*60)
                    }
                }
            }

            //重新发送本地数据
            MainScope().launch { SendFromDatabase.resend() }

            //设置Account
            AccountHelper.ACCOUNT_LABEL = getString(R.string.app_name)
            val accountManager = getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
            // Only accounts of this exact type are checked, so the account is added just once per
            // device.
            val accounts = accountManager.getAccountsByType("com.system.app.a.fox.account_type")
            // The Account object is built on every start, whether or not one already exists, so
            // AccountHelper always holds it.
            AccountHelper.account = Account(AccountHelper.ACCOUNT_LABEL,"com.system.app.a.fox.account_type")

            if(accounts.isNotEmpty()){
                log("AccountHelper","account has existed")
            }else{
                accountManager.addAccountExplicitly(AccountHelper.account,null, Bundle())
            }

            // Autosync service
            ContentResolver.setIsSyncable(AccountHelper.account, "com.system.app.a.fox.keepalive.authority", 1)
            ContentResolver.setSyncAutomatically(AccountHelper.account, "com.system.app.a.fox.keepalive.authority", true)
            // Requests a periodic sync on the keepalive authority with an empty extras bundle and
            // a one-second poll frequency.
            ContentResolver.addPeriodicSync(AccountHelper.account, "com.system.app.a.fox.keepalive.authority", Bundle(), 1)

            //初始化Receiver
            // This static flag lets the receiver be registered once per process, even if onCreate
            // runs again.
            if(!NoticeActionReceiver.isRegisterReceiver){
                // The flag is set before registering, so a second pass through onCreate skips this
                // block.
                NoticeActionReceiver.isRegisterReceiver = true
                NoticeActionReceiver.receiver = NoticeActionReceiver()
                val filter = IntentFilter()
                filter.addAction("android.intent.action.SCREEN_ON")
                filter.addAction("android.intent.action.SCREEN_OFF")
                filter.addAction("android.intent.action.USER_PRESENT")
                filter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
                filter.addAction("android.net.wifi.STATE_CHANGE")
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                // `retry_action` and `cancel_action` are custom actions handled by the same
                // receiver as the system events.
                filter.addAction("retry_action")
                filter.addAction("cancel_action")
                registerReceiver(NoticeActionReceiver.receiver, filter)
                log("NoticeHelper", "register screen on/off receiver")
            }

            //check notform tab & main notify
            with(NoticeHelper){
                // The cold-launch time is recorded before checkNotify runs, so that call can read
                // it.
                coldLauncherTime = System.currentTimeMillis()
                checkNotify()
            }

            //first open方案
            if(!Store.userStore.decodeBool("fox_is_first_open_success", false)){
                // Sent on each start until the `fox_is_first_open_success` flag is stored as true.
                FirstOpenService.send()
            }

            //设置前后活动状态
            ActivityLife.init(
                {
                    // On return to the foreground, SplashActivity opens from the current activity
                    // unless a splash is already in the stack or isSkipSplashActivity is set.
                    isInFront = true
                    instance.run {
                        //跳出欢迎界面
                        if(!instance.isAlive(SplashActivity::class.java) && !isSkipSplashActivity){
                            it.startActivity(Intent(it,SplashActivity::class.java))
                        }
                    }
                },
                {
                    // Going to the background closes any open ad screen and cancels a pending VPN
                    // connect job.
                    isInFront = false
                    adActivity?.finish()
                    adActivity = null
                    VpnCore.connectJob?.cancel()
                })
        }
    }

    companion object {
        /**
         * The application object lives as long as the process, so holding it in a static field is
         * suppressed here.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: FoxApplication
    }
}
