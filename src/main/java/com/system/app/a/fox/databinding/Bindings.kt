/*
 * Each class finds its views once, in its constructor, and the !! turns a missing id into an
 * immediate NullPointerException rather than a later one. Activities call inflate and hand root to
 * setContentView, as BaseActivity does. The list item's inflate instead takes a parent and an
 * attach flag.
 */
package com.system.app.a.fox.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.airbnb.lottie.LottieAnimationView
import com.qulik.fox.app.R
import com.system.app.a.fox.view.ConnectingView
import com.system.app.a.fox.view.ProgressView

// View bindings for the app's layouts, one class per layout, as the view binding build step makes them.

class ActivitySplashBinding(private val rootView: View) : ViewBinding {
    /**
     * ProgressView is the app's ProgressBar subclass, whose max is set through setProgressMax.
     */
    val progressBar: ProgressView = rootView.findViewById(R.id.progressBar)!!
    val text: TextView = rootView.findViewById(R.id.text)!!
    override fun getRoot() = rootView

    companion object {
        /**
         * The layout is inflated without a parent, so its root's own layout_ attributes are
         * dropped. setContentView then gives the root full size.
         */
        fun inflate(inflater: LayoutInflater) = ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false))
    }
}

/**
 * Each speed has a number view and a separate unit view, so the value and its unit are set apart.
 */
class ActivityMainBinding(private val rootView: View) : ViewBinding {
    val serverContainer: LinearLayout = rootView.findViewById(R.id.serverContainer)!!
    val serverIcon: ImageView = rootView.findViewById(R.id.serverIcon)!!
    val serverName: TextView = rootView.findViewById(R.id.serverName)!!
    val connectingView: ConnectingView = rootView.findViewById(R.id.connectingView)!!
    val vpnImageView: ImageView = rootView.findViewById(R.id.vpnImageView)!!
    val clickMeView: LottieAnimationView = rootView.findViewById(R.id.clickMeView)!!
    val stateTextView: TextView = rootView.findViewById(R.id.stateTextView)!!
    val connectedTimeView: TextView = rootView.findViewById(R.id.connectedTimeView)!!
    val uploadSpeed: TextView = rootView.findViewById(R.id.uploadSpeed)!!
    val uploadSpeedUnitView: TextView = rootView.findViewById(R.id.uploadSpeedUnitView)!!
    val downSpeed: TextView = rootView.findViewById(R.id.downSpeed)!!
    val downSpeedUnitView: TextView = rootView.findViewById(R.id.downSpeedUnitView)!!
    val nativeAdContainer: FrameLayout = rootView.findViewById(R.id.nativeAdContainer)!!
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}

class ActivityServersBinding(private val rootView: View) : ViewBinding {
    val toolBar: LinearLayout = rootView.findViewById(R.id.toolBar)!!
    val back: TextView = rootView.findViewById(R.id.back)!!
    /**
     * VpnTest expects this list to hold one row more than there are servers.
     */
    val recyclerView: RecyclerView = rootView.findViewById(R.id.recyclerView)!!
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityServersBinding(inflater.inflate(R.layout.activity_servers, null, false))
    }
}

/**
 * Unlike the other bindings, rootView is public here; getRoot returns the same view.
 */
class ItemServersBinding(val rootView: View) : ViewBinding {
    val serverIcon: ImageView = rootView.findViewById(R.id.serverIcon)!!
    val serverName: TextView = rootView.findViewById(R.id.serverName)!!
    val mark: ImageView = rootView.findViewById(R.id.mark)!!
    override fun getRoot() = rootView

    companion object {
        /**
         * attach must be false when a RecyclerView adapter makes the holder, because the
         * RecyclerView adds the item view itself.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            ItemServersBinding(inflater.inflate(R.layout.item_servers, parent, attach))
    }
}

/**
 * Ids such as back, serverIcon and serverName repeat across layouts. Each binding searches only
 * its own root, so they never clash.
 */
class ActivityResultBinding(private val rootView: View) : ViewBinding {
    val back: TextView = rootView.findViewById(R.id.back)!!
    val serverIcon: ImageView = rootView.findViewById(R.id.serverIcon)!!
    val serverName: TextView = rootView.findViewById(R.id.serverName)!!
    val stateTextView: TextView = rootView.findViewById(R.id.stateTextView)!!
    val nativeAdContainer: FrameLayout = rootView.findViewById(R.id.nativeAdContainer)!!
    override fun getRoot() = rootView

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityResultBinding(inflater.inflate(R.layout.activity_result, null, false))
    }
}
