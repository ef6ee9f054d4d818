/*
 * Suspending callable that runs the app's ad blocker update when invoked.
 */
package app.solreto.ui.screens

import app.solreto.SolretoApp

internal class AdBlockUpdate(private val app: SolretoApp) {
    suspend operator fun invoke() {
        app.adBlocker.update()
    }
}
