// Stand-in for UltimateBarX (not served here): pads a view by the status bar's height.
package com.zackratos.ultimatebarx.ultimatebarx

import android.view.View

fun View.addStatusBarTopPadding() {
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    val height = if (id > 0) resources.getDimensionPixelSize(id) else 0
    setPadding(paddingLeft, paddingTop + height, paddingRight, paddingBottom)
}
