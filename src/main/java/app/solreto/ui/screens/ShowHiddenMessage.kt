/*
 * Shows hiddenMsg in the snackbar, suspending until the snackbar is dismissed or acted on.
 */
package app.solreto.ui.screens

import androidx.compose.material3.SnackbarHostState

internal class ShowHiddenMessage(private val snackbar: SnackbarHostState, private val hiddenMsg: String) {
    suspend operator fun invoke() {
        snackbar.showSnackbar(hiddenMsg)
    }
}
