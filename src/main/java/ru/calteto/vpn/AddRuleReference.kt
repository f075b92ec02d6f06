/*
 * Bundles routing settings, their change callback and three text states into a no-argument
 * callback that forwards them to addRule.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState
import ru.calteto.vpn.data.RoutingSettings

class AddRuleReference(
    private val settings: RoutingSettings,
    private val onSettings: (RoutingSettings) -> Unit,
    private val domainDraft: MutableState<String>,
    private val notice: MutableState<String>,
    private val draftMode: MutableState<String>
) : () -> Unit {
    /**
     * Every call passes the same settings object captured at construction.
     */
    override fun invoke() = addRule(settings, onSettings, domainDraft, notice, draftMode)
}
