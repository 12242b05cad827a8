/*
 * Immutable WeChat profile values, Serializable so Bundles and Intents can carry them.
 */
package com.tornevel.rescue.wxapi

import java.io.Serializable

data class WxInfo(val unionId: String, val nickName: String, val avatar: String) : Serializable
