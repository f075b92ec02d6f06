/*
 * Runs the VPN as an Android VpnService. Each start command either tears the tunnel down, or
 * builds a TUN interface and hands the config string to TunnelEngine. Progress goes out as status
 * broadcasts limited to this app's package. The tun field holds the open interface. shutdown stops
 * the engine before closing it, and a start calls it first, so a restart replaces the old tunnel
 * instead of adding one.
 */
package ru.calteto.vpn.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress

/**
 * Establishes the TUN, hands the tunnel JSON to the engine and broadcasts its status
 * (starting, running, error, stopped) with the extras that VpnStatusReceiver reads.
 */
class IndraVpnService : VpnService() {
    /**
     * The interface from the last successful establish, or null. Only shutdown closes and clears
     * it.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        // A null intent, as Android sends when restarting a sticky service, has no config and also
        // ends up here.
        if (intent?.action == ACTION_STOP || config == null) {
            shutdown()
            broadcast("stopped")
            stopSelf()
            return START_NOT_STICKY
        }
        // intent is non-null at this point, because a null intent would have left config null.
        val routeKey = intent.getStringExtra(EXTRA_ROUTE_KEY)
        val routeEndpoint = intent.getStringExtra(EXTRA_ROUTE_ENDPOINT)
        broadcast("starting", routeKey, routeEndpoint)
        runCatching {
            shutdown()
            val builder = Builder()
                .setSession("VPN")
                .setMtu(1500)
                .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            val established = TunDevice.establish(this, builder) ?: error("VPN не запустился: нет разрешения")
            // tun is stored before the engine starts, so the onFailure shutdown still closes it if
            // TunnelEngine.start throws.
            tun = established
            TunnelEngine.start(config, established)
        }.onSuccess {
            broadcast("running", routeKey, routeEndpoint, System.currentTimeMillis())
        }.onFailure {
            // An error broadcast carries only the message; its route extras stay null.
            shutdown()
            broadcast("error", error = it.message)
            stopSelf()
        }
        return START_STICKY
    }

    override fun onRevoke() {
        shutdown()
        broadcast("stopped")
        stopSelf()
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    /**
     * Safe to call repeatedly, because tun is null after the first call.
     */
    private fun shutdown() {
        TunnelEngine.stop()
        tun?.close()
        tun = null
    }

    /**
     * Omitted values are still put as extras, as null or 0L, so the receiver always finds every
     * key.
     */
    private fun broadcast(status: String, routeKey: String? = null, routeEndpoint: String? = null, connectedAt: Long = 0L, error: String? = null) {
        sendBroadcast(
            Intent(ACTION_STATUS).setPackage(packageName)
                .putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_ROUTE_KEY, routeKey)
                .putExtra(EXTRA_ROUTE_ENDPOINT, routeEndpoint)
                .putExtra(EXTRA_CONNECTED_AT, connectedAt)
                .putExtra(EXTRA_ERROR, error)
        )
    }

    /**
     * Action and extra names shared by the intents sent here and by whoever reads the status
     * broadcasts.
     */
    companion object {
        const val ACTION_STATUS = "ru.calteto.vpn.vpn.STATUS"
        const val ACTION_STOP = "ru.calteto.vpn.vpn.STOP"
        const val EXTRA_CONFIG = "ru.calteto.vpn.vpn.CONFIG"
        const val EXTRA_STATUS = "ru.calteto.vpn.vpn.STATUS_VALUE"
        const val EXTRA_ROUTE_KEY = "ru.calteto.vpn.vpn.ROUTE_KEY"
        const val EXTRA_ROUTE_ENDPOINT = "ru.calteto.vpn.vpn.ROUTE_ENDPOINT"
        const val EXTRA_CONNECTED_AT = "ru.calteto.vpn.vpn.CONNECTED_AT"
        const val EXTRA_ERROR = "ru.calteto.vpn.vpn.ERROR"
    }
}
