package app.solreto

import WebStandIn
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.rules.ExternalResource

/**
 * The web stand-in (stubs/WebStandIn.java) for one test, serving the files the test writes under
 * host/path, on the port that surefire's proxy settings point the app at.
 */
class Web : ExternalResource() {
    val dir: File = Files.createTempDirectory("web").toFile()
    private var handle: WebStandIn.Handle? = null

    /** Writes [text] at host/path, e.g. "news.google.com/rss/index.xml". */
    fun put(path: String, text: String) = File(dir, path).run { parentFile.mkdirs(); writeText(text) }

    /** Copies a feeds folder (by default the README's sample) into the served folder. */
    fun copy(from: String = "stubs/sample") = File(from).copyRecursively(dir, overwrite = true)

    /** Serves the folder; the hosts present now get a certificate, so write their files first. */
    fun start() = apply { handle = WebStandIn.start(dir.toPath(), PORT, Path.of("target/stub-keys")) }

    fun stop() { handle?.close(); handle = null }

    override fun after() { stop(); dir.deleteRecursively() }

    companion object {
        val PORT: Int = Integer.getInteger("https.proxyPort", 18443)
    }
}
