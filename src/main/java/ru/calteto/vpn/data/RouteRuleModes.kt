/*
 * Defines the two route rule mode strings and maps any input onto one of them.
 */
package ru.calteto.vpn.data

object RouteRuleModes {
    const val Direct = "direct"
    const val Proxy = "proxy"

    /**
     * Only an exact "direct" stays Direct, so null, unknown or differently cased input such as
     * "Direct" becomes Proxy.
     */
    fun normalize(mode: String?): String =
        if (mode == Direct) Direct else Proxy
}
