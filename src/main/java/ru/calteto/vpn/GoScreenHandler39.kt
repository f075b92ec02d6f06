/*
 * Callback that navigates to a given Screen via indraAppGo, using the captured screen states.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState

class GoScreenHandler39(
    private val screen: MutableState<Screen>,
    private val previousScreen: MutableState<Screen>
) : (Screen) -> Unit {
    override fun invoke(next: Screen) {
        indraAppGo(screen, previousScreen, next)
    }
}
