/*
 * Small shared helpers: a no-op log, JSON conversion, a foreground check, a mipmap icon lookup by
 * key and random ids.
 */
package com.system.app.a.fox.utils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.system.app.a.fox.app.FoxApplication
import java.util.UUID

fun String.log(msg: String) {
    // No-op: nothing is logged.
}

@JvmName("logTag")
fun log(tag: String, msg: String) = tag.log(msg)

/**
 * Round-trips through a JSON string so a bean becomes a JSONObject view of its serialized fields.
 */
fun toJSONObject(any: Any?): JSONObject {
    return JSON.parseObject(JSON.toJSONString(any))
}

fun isInFront(): Boolean {
    return FoxApplication.instance.isInFront
}

val iconMap = mapOf(
    "au" to com.qulik.fox.app.R.mipmap.au,
    "ca" to com.qulik.fox.app.R.mipmap.ca,
    "fr" to com.qulik.fox.app.R.mipmap.fr,
    "ge" to com.qulik.fox.app.R.mipmap.ge,
    "jp" to com.qulik.fox.app.R.mipmap.jp,
    "sg" to com.qulik.fox.app.R.mipmap.sg,
    "smart" to com.qulik.fox.app.R.mipmap.smart,
    "uk" to com.qulik.fox.app.R.mipmap.uk,
    "us" to com.qulik.fox.app.R.mipmap.us,
    "unkonwn" to com.qulik.fox.app.R.mipmap.unkonwn,
)

/**
 * Computed on each read, so every access yields a new 32-character hex string.
 */
val logId: String get() {
    return UUID.randomUUID().toString().replace("-", "")
}
