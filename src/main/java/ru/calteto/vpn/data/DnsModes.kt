/*
 * Lists the accepted DNS mode strings; normalize maps null or any unrecognised value to "proxy".
 */
package ru.calteto.vpn.data

object DnsModes {
    const val Proxy = "proxy"
    const val FakeIp = "fakeip"
    const val Direct = "direct"

    fun normalize(value: String?): String {
        return when (value) {
            Proxy, FakeIp, Direct -> value
            else -> Proxy
        }
    }
}
