/*
 * Shares one download per image URL among callers: setImageInStack creates the entry,
 * registerObserverForImage queues callbacks on it, and notifyObservers stores the bitmap and runs
 * them. Entries must exist before observers register, since callbacks for an unknown URL are
 * dropped.
 */
package com.obvizo.v2.core.data.images.v2

import android.graphics.Bitmap
import com.obvizo.v2.core.common.utils.Utils

/**
 * Process-wide registry of in-flight or finished image downloads, one entry per URL;
 * synchronized on this object, so callers on any thread can use it.
 */
object GBImageDownloadManagerV2 {
    private val mImageStack = ArrayList<ImageDownloadStack>()

    @Synchronized
    fun isImageInStack(imageUrl: String): Boolean {
        return getImageFromStack(imageUrl) != null
    }

    private fun getImageFromStack(imageUrl: String): ImageDownloadStack? {
        for (stack in mImageStack) {
            if (stack.imageUrl.contentEquals(imageUrl)) {
                return stack
            }
        }
        return null
    }

    @Synchronized
    fun registerObserverForImage(imageUrl: String, onImageRetreived: (Bitmap) -> Unit) {
        val imageFromStack = getImageFromStack(imageUrl)
        // A stored bitmap is delivered at once; with no entry for the URL the callback is
        // discarded.
        if (imageFromStack?.bitmap != null) {
            onImageRetreived(imageFromStack.bitmap!!)
        } else {
            imageFromStack?.observers?.add(onImageRetreived)
        }
    }

    @Synchronized
    fun notifyObservers(imageUrl: String, bitmap: Bitmap) {
        val imageFromStack = getImageFromStack(imageUrl)
        // Observers stay in the list after this, so a second notify calls each of them again.
        imageFromStack?.bitmap = bitmap
        imageFromStack?.observers?.forEach { function ->
            function(bitmap)
        }
    }

    @Synchronized
    fun setImageInStack(imageUrl: String) {
        // Repeat calls for the same URL leave the single existing entry untouched.
        if (!isImageInStack(imageUrl)) {
            mImageStack.add(ImageDownloadStack(imageUrl))
        }
    }

    @Synchronized
    fun removeImageFromStack(imageUrl: String?) {
        if (Utils.isStringValid(imageUrl)) {
            val imageDownloadStackIterator = mImageStack.iterator()
            while (imageDownloadStackIterator.hasNext()) {
                val imageDownloadStack = imageDownloadStackIterator.next()
                if (imageDownloadStack.imageUrl.contentEquals(imageUrl)) {
                    // Returning right away means the iterator is never advanced after the list
                    // changed.
                    mImageStack.remove(imageDownloadStack)
                    return
                }
            }
        }
    }
}
