package app.solreto

import WebStandIn
import app.solreto.data.Http
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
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
    /** How many requests [hold] is keeping waiting, or has kept. */
    val held = AtomicInteger()

    /** Writes [text] at host/path, e.g. "news.google.com/rss/index.xml". */
    fun put(path: String, text: String) = File(dir, path).run { parentFile.mkdirs(); writeText(text) }

    /** Copies a feeds folder (by default the README's sample) into the served folder. */
    fun copy(from: String = "stubs/sample") = File(from).copyRecursively(dir, overwrite = true)

    /** Serves the folder; the hosts present now get a certificate, so write their files first. */
    fun start() = apply { handle = WebStandIn.start(dir.toPath(), PORT, Path.of("target/stub-keys")) }

    fun stop() { handle?.close(); handle = null }

    /** Makes the app's first [n] requests for [url] wait in Http until [release]. */
    fun hold(url: String, n: Int = Int.MAX_VALUE) {
        val left = AtomicInteger(n)
        Http::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().url.toString() == url && left.getAndDecrement() > 0) { held.incrementAndGet(); released.await() }
            chain.proceed(chain.request())
        }.build())
    }

    fun release() = released.countDown()

    override fun after() { release(); stop(); dir.deleteRecursively() }

    companion object {
        val PORT: Int = Integer.getInteger("https.proxyPort", 18443)
    }
}
