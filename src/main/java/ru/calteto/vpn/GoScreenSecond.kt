package ru.calteto.vpn

import androidx.compose.runtime.MutableState

private class GoScreenSecond(
    private val screen: MutableState<Screen>,
    private val previousScreen: MutableState<Screen>
) : (Screen) -> Unit {
    /**
     * Same forwarding as GoScreenFirst, so navigation through either goes to indraAppGo.
     */
    override fun invoke(newScreen: Screen) = indraAppGo(screen, previousScreen, newScreen)
}
