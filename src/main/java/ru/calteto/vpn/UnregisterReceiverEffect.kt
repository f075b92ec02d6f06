/*
 * Acts as a DisposableEffect's cleanup result, unregistering the given receiver from the given
 * context.
 */
package ru.calteto.vpn

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class UnregisterReceiverEffect(
    private val disposableEffectScope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts because its keys changed.
     */
    override fun dispose() {
        // Failures (e.g. receiver not registered) are ignored
        runCatching { context.unregisterReceiver(receiver) }
    }
}
