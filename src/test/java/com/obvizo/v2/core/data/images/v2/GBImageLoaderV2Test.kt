/*
 * Each test starts a local HTTP server whose path prefixes choose slow, failing or non-picture
 * answers, loads through helpers that set a loader up like a screen, and polls until the server's
 * request counts, the manager's stack and the view's drawable agree. The request counts are what
 * tell a cache hit or a joined download apart from a new fetch.
 */
package com.obvizo.v2.core.data.images.v2

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView

import com.obvizo.v2.core.data.images.cache.ImageCacheManager
import com.obvizo.v2.core.data.images.plugins.FadeDisplayImagePlugin
import com.sun.net.httpserver.HttpServer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Loads 40x20 pictures from a local server as an app screen does; paths differ per test, as the cache is process-wide. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class GBImageLoaderV2Test {
    /**
     * Request count per path, written from the server's pool threads while the test thread reads
     * it.
     */
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Port 0 lets the system pick a free port, which url() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * A 1x1 bitmap whose identity, not size, tells the default apart from a 40x20 download in
     * assertSame and !== checks.
     */
    private val defaultBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /** Counts the fades set on it: Robolectric runs an animation to its end and then clears it. */
    class FadeCountingImageView : ImageView(RuntimeEnvironment.getApplication()) {
        var fades = 0

        // Counts only non-null animations, as Robolectric clears a finished one, so the view can't
        // be asked later.
        override fun setAnimation(animation: Animation?) {
            if (animation != null) fades++
            super.setAnimation(animation)
        }
    }

    @Before
    fun startServer() {
        // /slow sleeps 300 ms so a second request can arrive while the first is in flight, /text
        // sends bytes that don't decode, and /missing sends a 404 with a picture body.
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Counted before the sleep, so hits(path) == 1 means a download has started, not
            // finished.
            hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            if (path.startsWith("/slow")) Thread.sleep(300)
            val picture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }
            val body = if (path.startsWith("/text")) "not a picture".toByteArray() else picture.toByteArray()
            // On a 404 the connection's getInputStream throws, so the downloader returns null even
            // though a picture is sent.
            exchange.sendResponseHeaders(if (path.startsWith("/missing")) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A pool, so a sleeping /slow request doesn't hold up requests to other paths.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun hits(path: String) = hits[path]?.get() ?: 0

    private fun shown(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap

    /**
     * Done means exactly `requests` fetches reached the server and the manager no longer reports
     * the URL as in its stack.
     */
    private fun finished(path: String, requests: Int = 1) = hits(path) == requests && !GBImageDownloadManagerV2.isImageInStack(url(path))

    private fun load(view: ImageView, path: String, configure: GBImageLoaderV2.() -> Unit = {}) {
        GBImageLoaderV2.init().apply {
            mImageView = WeakReference(view)
            // An empty path stays empty instead of becoming the server's root URL.
            mFileUrl.value = if (path.isEmpty()) path else url(path)
            mImageLoaderParams.mDefaultBitmap = defaultBitmap
            mPlugins = listOf(FadeDisplayImagePlugin())
            // Runs after the defaults, so a test can override any of them before loadImageV2.
            configure()
            loadImageV2()
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Posted main-thread work only runs when the test idles the looper, so each poll does
            // so first.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    @Test
    fun showsTheUrlAfterTheDefaultBitmapWithAFade() {
        // Starts GONE to check that the load makes the view visible.
        val view = FadeCountingImageView().apply { visibility = View.GONE }
        load(view, "/shown.png")
        assertSame(defaultBitmap, shown(view))
        waitFor { shown(view) !== defaultBitmap }
        assertEquals(40, shown(view)!!.width)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1, view.fades)

        val empty = FadeCountingImageView()
        load(empty, "/slow-replaced.png")
        // The empty URL is loaded while /slow-replaced is still downloading, so the view must keep
        // the default after that older download ends.
        load(empty, "")
        waitFor { finished("/slow-replaced.png") }
        assertSame(defaultBitmap, shown(empty))
    }

    @Test
    fun resizesToTheLaidOutViewOnDownloadAndFromTheCache() {
        val view = FadeCountingImageView().apply { layout(0, 0, 10, 10) }
        load(view, "/resized.png") { mImageLoaderParams.mDoResize = true }
        waitFor { finished("/resized.png") && shown(view) !== defaultBitmap }
        // 40x20 into 10x10: scale = min(10/40, 10/20) = 0.25, giving 10x5.
        assertEquals(10 to 5, shown(view)!!.let { it.width to it.height })

        val smaller = FadeCountingImageView().apply { layout(0, 0, 4, 4) }
        load(smaller, "/resized.png") { mImageLoaderParams.mDoResize = true }
        waitFor { shown(smaller) !== defaultBitmap }
        // Served from the cache and resized there: min(4/40, 4/20) = 0.1 gives 4x2, and hits stays
        // 1.
        assertEquals(4 to 2, shown(smaller)!!.let { it.width to it.height })
        assertEquals(1, hits("/resized.png"))
    }

    @Test
    fun aSecondLoadComesFromTheCacheWithoutAFadeUnlessCachingIsOff() {
        val first = FadeCountingImageView()
        load(first, "/cached.png")
        waitFor { finished("/cached.png") && shown(first) !== defaultBitmap }
        val second = FadeCountingImageView()
        load(second, "/cached.png")
        waitFor { shown(second) !== defaultBitmap }
        assertEquals(1, hits("/cached.png"))
        // A picture from the cache is set without a fade.
        assertEquals(0, second.fades)

        for (requests in 1..2) {
            load(FadeCountingImageView(), "/uncached.png") { mImageLoaderParams.mUseCache = false }
            // With caching off each load fetches again, so the count goes 1, then 2.
            waitFor { finished("/uncached.png", requests) }
        }
    }

    @Test
    fun preloadFillsTheCache() {
        GBImageLoaderV2.init().preloadImage(url("/preloaded.png"))
        waitFor { finished("/preloaded.png") }
        val view = FadeCountingImageView()
        load(view, "/preloaded.png")
        waitFor { shown(view) !== defaultBitmap }
        assertEquals(1, hits("/preloaded.png"))

        // Holding the manager's lock keeps both preloads from starting until both URLs are set
        GBImageLoaderV2.init().apply { synchronized(GBImageDownloadManagerV2) { preloadImage(url("/first.png")); preloadImage(url("/second.png")) } }
        waitFor { finished("/first.png") && finished("/second.png") }
    }

    @Test
    fun aNewerLoadOnTheSameViewWinsOverAnOlderSlowerOne() {
        val view = FadeCountingImageView()
        load(view, "/slow-old.png")
        waitFor { hits("/slow-old.png") == 1 }
        load(view, "/new.png")
        waitFor { finished("/slow-old.png") && finished("/new.png") }
        // With doResize false the cache returns its stored bitmap unchanged, so the view must show
        // that same instance and not the slower old one.
        assertSame(ImageCacheManager.getImageDataFromCache(url("/new.png"), -1, -1, false)!!.mBitmap, shown(view))
    }

    @Test
    fun aMissingOrBrokenPictureLeavesTheDefaultAndIsTriedAgain() {
        for (path in listOf("/missing.png", "/text.png")) {
            for (requests in 1..2) {
                val view = FadeCountingImageView()
                load(view, path)
                // A failed download leaves nothing cached, so the second pass fetches again.
                waitFor { finished(path, requests) }
                assertSame(defaultBitmap, shown(view))
            }
        }
    }

    @Test
    fun requestsWaitingOnADownloadOfTheirUrlGetItsPicture() {
        val first = FadeCountingImageView()
        val second = FadeCountingImageView()
        load(first, "/slow-shared.png")
        waitFor { hits("/slow-shared.png") == 1 }
        load(second, "/slow-shared.png")
        // The second load joins the first's download, so both views get a picture from one
        // request.
        waitFor { shown(first) !== defaultBitmap && shown(second) !== defaultBitmap }
        assertEquals(1, hits("/slow-shared.png"))

        GBImageLoaderV2.init().preloadImage(url("/slow-preloaded.png"))
        waitFor { hits("/slow-preloaded.png") == 1 }
        val third = FadeCountingImageView()
        // A load may also join a preload that is still in flight.
        load(third, "/slow-preloaded.png")
        waitFor { shown(third) !== defaultBitmap }
    }
}
