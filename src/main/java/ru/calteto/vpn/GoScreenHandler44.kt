/*
 * Function object forwarding each requested Screen to indraAppGo with its current and previous
 * states.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState

class GoScreenHandler44(
    private val screen: MutableState<Screen>,
    private val previousScreen: MutableState<Screen>
) : (Screen) -> Unit {
    override fun invoke(next: Screen) {
        indraAppGo(screen, previousScreen, next)
    }
}
