/*
 * Sets a loader up the way a screen does, for the URL passed as the url system property, runs the
 * main looper until the view gets a drawable or five seconds pass, and prints the size it shows.
 */
package com.obvizo.v2.core.data.images.v2

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView

import com.obvizo.v2.core.data.images.plugins.FadeDisplayImagePlugin

import java.lang.ref.WeakReference

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Example, left out of the test run: mvn -B test -Dtest=LoadImageExample -Durl=URL */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class LoadImageExample {
    @Test
    fun loadImage() {
        val imageView = ImageView(RuntimeEnvironment.getApplication())
        val imageLoader = GBImageLoaderV2.init()
        imageLoader.mImageView = WeakReference(imageView)
        // Null when -Durl isn't given.
        imageLoader.mFileUrl.value = System.getProperty("url")
        imageLoader.mPlugins = listOf(FadeDisplayImagePlugin())
        imageLoader.loadImageV2()

        val end = System.currentTimeMillis() + 5000
        // Idling lets the loader's main-thread work run; the loop also ends on timeout.
        while (imageView.drawable == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Null when nothing was shown or the drawable isn't a BitmapDrawable.
        val bitmap = (imageView.drawable as? BitmapDrawable)?.bitmap
        println(if (bitmap != null) "Picture shown: ${bitmap.width}x${bitmap.height}" else "No picture showed")
    }
}
