/*
 * Callback that hands the target Screen to indraAppGo, together with the captured screen holders.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState

class GoScreenHandler47(
    private val screen: MutableState<Screen>,
    private val previousScreen: MutableState<Screen>
) : (Screen) -> Unit {
    override fun invoke(next: Screen) {
        indraAppGo(screen, previousScreen, next)
    }
}
