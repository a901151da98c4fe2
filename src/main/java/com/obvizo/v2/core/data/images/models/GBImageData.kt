/*
 * A URL with its bitmap, null until a download decodes it.
 */
package com.obvizo.v2.core.data.images.models

import android.graphics.Bitmap

class GBImageData(val mFileUrl: String?) {
    var mBitmap: Bitmap? = null
}
