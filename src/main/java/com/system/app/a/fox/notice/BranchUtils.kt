/*
 * Holds the cached MIUI detection result; null means detection has not run yet.
 */
package com.system.app.a.fox.notice

object BranchUtils {
    @JvmField
    var isMiUi: Boolean? = null
}
