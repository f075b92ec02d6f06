/*
 * STAND-IN for the device's TUN interface. Under Robolectric VpnService.Builder.establish() returns
 * null (there is no TUN device), so this hands the service a plain file descriptor instead.
 */
package ru.calteto.vpn.vpn

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File

object TunDevice {
    fun establish(context: Context, builder: VpnService.Builder): ParcelFileDescriptor? =
        builder.establish() ?: ParcelFileDescriptor.open(
            File(context.cacheDir, "tun0"),
            ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE
        )
}
