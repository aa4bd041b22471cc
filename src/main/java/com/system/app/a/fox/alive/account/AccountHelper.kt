/*
 * Holds a shared account label, empty by default, and an Account that must be assigned before it
 * is first read.
 */
package com.system.app.a.fox.alive.account

import android.accounts.Account

object AccountHelper {
    var ACCOUNT_LABEL = ""
    lateinit var account: Account
}
