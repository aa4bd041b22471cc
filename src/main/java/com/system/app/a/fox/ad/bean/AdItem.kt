/*
 * AdItem is one configured ad unit; className is filled in when the ad is shown.
 */
package com.system.app.a.fox.ad.bean

data class AdItem(val id: String, val priority: Int, val type: Int) {
    var className = ""
}
