package ru.calteto.vpn

import androidx.compose.runtime.MutableState

private class GoScreenFirst(
    private val screen: MutableState<Screen>,
    private val previousScreen: MutableState<Screen>
) : (Screen) -> Unit {
    /**
     * Wraps the two screen states so navigation can be passed as a callback; every call forwards
     * to indraAppGo.
     */
    override fun invoke(newScreen: Screen) = indraAppGo(screen, previousScreen, newScreen)
}
