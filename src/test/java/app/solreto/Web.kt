package app.solreto

import WebStandIn
import app.solreto.data.Http
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import org.junit.rules.ExternalResource

/**
 * The web stand-in (stubs/WebStandIn.java) for one test, serving the files the test writes under
 * host/path, on the port that surefire's proxy settings point the app at.
 */
class Web : ExternalResource() {
    val dir: File = Files.createTempDirectory("web").toFile()
    private var handle: WebStandIn.Handle? = null
    private val released = CountDownLatch(1)
    /** Counted down when the request that [hold] keeps has arrived. */
    val held = CountDownLatch(1)

    /** Writes [text] at host/path, e.g. "news.google.com/rss/index.xml". */
    fun put(path: String, text: String) = File(dir, path).run { parentFile.mkdirs(); writeText(text) }

    /** Copies a feeds folder (by default the README's sample) into the served folder. */
    fun copy(from: String = "stubs/sample") = File(from).copyRecursively(dir, overwrite = true)

    /** Serves the folder; the hosts present now get a certificate, so write their files first. */
    fun start() = apply { handle = WebStandIn.start(dir.toPath(), PORT, Path.of("target/stub-keys")) }

    fun stop() { handle?.close(); handle = null }

    /** Makes the app's first request for [url] wait in Http until [release]. */
    fun hold(url: String) {
        val first = AtomicBoolean(true)
        Http::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().url.toString() == url && first.getAndSet(false)) { held.countDown(); released.await() }
            chain.proceed(chain.request())
        }.build())
    }

    fun release() = released.countDown()

    override fun after() { release(); stop(); dir.deleteRecursively() }

    companion object {
        val PORT: Int = Integer.getInteger("https.proxyPort", 18443)
    }
}
