package com.obvizo.v2.core.data.images.cache

import com.obvizo.v2.core.data.images.models.GBImageData
import com.obvizo.v2.core.data.images.network.scaleDownToFit

import java.util.concurrent.ConcurrentHashMap

/** Process-wide in-memory cache of image data by URL, safe from several threads. */
object ImageCacheManager {
    private val mImageCache = ConcurrentHashMap<String, GBImageData>()

    /** What was saved for the URL, scaled down to width x height when doResize asks and both are known. */
    fun getImageDataFromCache(fileUrl: String, width: Int, height: Int, doResize: Boolean): GBImageData? {
        val data = mImageCache[fileUrl] ?: return null
        val bitmap = data.mBitmap
        // Without resizing, the cached object itself is returned, not a copy.
        if (!doResize || bitmap == null) return data
        // A new data object leaves the full-size cached bitmap intact for other sizes. For
        // example, 40x20 into 4x4 gives 4x2.
        return GBImageData(fileUrl).apply { mBitmap = scaleDownToFit(bitmap, width, height) }
    }

    /** Keeps the data only when useCache is set and it has a bitmap. */
    fun saveImageDataInCache(fileUrl: String, data: GBImageData?, useCache: Boolean, doResize: Boolean) {
        // A null or bitmap-less result is never stored, so a failed URL leaves no cache entry.
        if (useCache && data?.mBitmap != null) {
            mImageCache[fileUrl] = data
        }
    }
}
