/*
 * Shows the app's Compose interface: on creation the activity turns on edge-to-edge drawing, then
 * gives SolretoRoot the process's SolretoApp, which holds the shared stores and repository.
 */
package app.solreto

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.solreto.ui.SolretoRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so content is laid out behind the system bars from the first
        // frame.
        enableEdgeToEdge()
        setContent {
            // The cast throws ClassCastException unless this process's Application is SolretoApp.
            SolretoRoot(app = application as SolretoApp)
        }
    }
}
