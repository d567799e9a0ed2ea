/*
 * Reads the stored config name, which serves as the active profile.
 */
package app.state

import app.proxy.getPref

object AppState {
    // The config that turnOnProxy stored; empty when there is none.
    fun getActiveProfile(): String = getPref("PREF_KEY_CONFIG_NAME")
}
