/*
 * No-argument callback that calls indraAppOpenTelegram with the captured context and error state
 * holder.
 */
package ru.calteto.vpn

import android.content.Context

import androidx.compose.runtime.MutableState

class OpenTelegramHandler(
    private val context: Context,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        indraAppOpenTelegram(context, error)
    }
}
