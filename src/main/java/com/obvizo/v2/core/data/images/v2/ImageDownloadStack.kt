package com.obvizo.v2.core.data.images.v2

import android.graphics.Bitmap

/** One URL being downloaded, with the requests waiting for its bitmap. */
class ImageDownloadStack(val imageUrl: String) {
    var bitmap: Bitmap? = null
    /**
     * Callbacks of the waiting requests, each to be given the decoded bitmap.
     */
    val observers = ArrayList<(Bitmap) -> Unit>()
}
