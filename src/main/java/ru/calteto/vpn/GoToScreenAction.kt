package ru.calteto.vpn

/**
 * Callback form of indraAppGo, with both screen holders bound.
 */
class GoToScreenAction(
    private val screen: androidx.compose.runtime.MutableState<Screen>,
    private val previousScreen: androidx.compose.runtime.MutableState<Screen>,
) : (Screen) -> Unit {
    override fun invoke(next: Screen) {
        indraAppGo(screen, previousScreen, next)
    }

}
