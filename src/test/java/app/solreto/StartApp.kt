package app.solreto

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): serves a feeds folder through the web
 * stand-in, starts SolretoApp and MainActivity under Robolectric as Android would, lets the first
 * refresh finish, prints the texts the home screen shows and saves it as target/home.png.
 *   mvn -q test -Dtest=StartApp -Dfeeds=stubs/sample
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val web = Web()
    @get:Rule val ui = createEmptyComposeRule()

    @Test
    fun start() {
        web.copy(System.getProperty("feeds", "stubs/sample"))
        web.start()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val news = ApplicationProvider.getApplicationContext<SolretoApp>().repository.state
        ui.waitUntil(60_000) { news.value.run { !loading && (updatedAt > 0 || error != null) } }
        ui.waitForIdle()
        fun print(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            n.children.forEach(::print)
        }
        print(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bitmap))
            File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
