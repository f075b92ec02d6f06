/*
 * Defines the two routing mode strings and folds any other input into one.
 */
package ru.calteto.vpn.data

object AppRouteModes {
    const val SelectedProxy = "selected_proxy"
    const val AllExceptSelected = "all_except_selected"
    /**
     * Null or unknown input, for example "foo", becomes SelectedProxy.
     */
    fun normalize(mode: String?): String =
        when (mode) {
            AllExceptSelected -> AllExceptSelected
            else -> SelectedProxy
        }
}
