package ru.calteto.vpn

class GoToPreviousScreenAction(
    private val screen: androidx.compose.runtime.MutableState<Screen>,
    private val previousScreen: androidx.compose.runtime.MutableState<Screen?>,
) : (Screen) -> Unit {
    /**
     * Forwards the given screen to go with both screen holders.
     */
    override fun invoke(p1: Screen) {
        go(screen, previousScreen, p1)
    }

}
