/*
 * STAND-IN for the tunnel engine that consumes SingBoxConfig's JSON (a native library on a real
 * build). Not rebuilt here: it takes the JSON as it is, keeps it while running and moves no packets.
 */
package ru.calteto.vpn.vpn

import android.os.ParcelFileDescriptor
import org.json.JSONObject

object TunnelEngine {
    /** The configuration of the running tunnel, or null when it is stopped. */
    @Volatile
    var config: JSONObject? = null
        private set

    fun start(configJson: String, tun: ParcelFileDescriptor) {
        check(tun.fileDescriptor.valid()) { "VPN не запустился: нет TUN" }
        config = JSONObject(configJson)
    }

    fun stop() {
        config = null
    }
}
