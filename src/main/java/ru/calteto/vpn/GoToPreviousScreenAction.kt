package ru.calteto.vpn

class GoToPreviousScreenAction(
    private val screen: androidx.compose.runtime.MutableState<Screen>,
    private val previousScreen: androidx.compose.runtime.MutableState<Screen>,
) : (Screen) -> Unit {
    /**
     * Forwards the given screen to indraAppGo with both screen holders.
     */
    override fun invoke(next: Screen) {
        indraAppGo(screen, previousScreen, next)
    }

}
