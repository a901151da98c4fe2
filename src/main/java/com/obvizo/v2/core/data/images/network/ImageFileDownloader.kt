package com.obvizo.v2.core.data.images.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.obvizo.v2.core.data.images.GBImageLoader
import com.obvizo.v2.core.data.images.models.GBImageData

import java.net.URL

class ImageFileDownloader(
    private val mFileUrl: String,
    private val mImageData: GBImageData,
    private val mImageLoader: GBImageLoader,
    private val mUseCache: Boolean,
    private val mDoResize: Boolean
) {
    /**
     * Reads and decodes the URL into the image data, resized to the loader's view when asked.
     * Returns null, never throws, when the URL can't be read or isn't a picture.
     */
    fun downloadBitmap(): GBImageData? {
        val bitmap = try {
            val connection = URL(mFileUrl).openConnection()
            connection.useCaches = mUseCache
            // A 404 makes getInputStream throw, caught below. decodeStream returns null for a body
            // that isn't a picture. use closes the stream in both cases.
            connection.getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return null
        val imageView = mImageLoader.mImageView?.get()
        // The view's current size is used. An unlaid-out view is 0x0, which leaves the bitmap
        // unscaled.
        mImageData.mBitmap = if (mDoResize && imageView != null) scaleDownToFit(bitmap, imageView.width, imageView.height) else bitmap
        return mImageData
    }
}

/** Scales the bitmap down, aspect kept, to fit width x height when both are known (> 0). */
fun scaleDownToFit(bitmap: Bitmap, width: Int, height: Int): Bitmap {
    // Only scales down. A picture already within bounds is returned as is.
    if (width <= 0 || height <= 0 || (bitmap.width <= width && bitmap.height <= height)) return bitmap
    val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
    // For example, 40x20 into 10x10 gives scale 0.25 and 10x5. maxOf keeps each side at least one
    // pixel.
    return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
}
