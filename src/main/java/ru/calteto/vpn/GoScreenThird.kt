/*
 * Wraps both screen states as a navigation callback that forwards every target screen to
 * indraAppGo.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState

private class GoScreenThird(
    private val screen: MutableState<Screen>,
    private val previousScreen: MutableState<Screen>
) : (Screen) -> Unit {
    override fun invoke(newScreen: Screen) = indraAppGo(screen, previousScreen, newScreen)
}
