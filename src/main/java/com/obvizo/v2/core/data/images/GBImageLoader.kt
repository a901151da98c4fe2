package com.obvizo.v2.core.data.images

import android.graphics.Bitmap
import android.widget.ImageView

import com.gglot.Transcribe.R
import com.obvizo.v2.core.data.images.models.GBImageData
import com.obvizo.v2.core.data.images.models.GBImageRequestTag

import java.lang.ref.WeakReference

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/** What a screen sets on a loader before it loads or preloads an image. */
open class GBImageLoader {
    var mImageView: WeakReference<ImageView>? = null
    // Read on IO threads, written on the caller's
    val mFileUrl = MutableStateFlow<String?>(null)
    var mImageLoaderParams = ImageLoaderParams()
    var mPlugins: List<Any>? = null
    var mImageJob: Job? = null
    /**
     * Two null tags compare equal, so a loader without a string tag matches a request tag whose
     * mTag is null.
     */
    var mImageStringTag: String? = null

    /** True while the view still carries this loader's latest request for its current URL. */
    fun shouldDisplayImage(imageView: ImageView, fileUrl: String?): Boolean {
        val tag = imageView.getTag(R.id.GBImageRequestTag) as? GBImageRequestTag
        // A changed URL fails the check even while the tag still matches, so a result for an older
        // URL is not shown.
        return tag != null && tag.mTag == mImageStringTag && fileUrl == mFileUrl.value
    }

    fun initImageData(fileUrl: String?): GBImageData {
        return GBImageData(fileUrl)
    }
}

class ImageLoaderParams {
    var mDefaultBitmap: Bitmap? = null
    var mDoResize = false
    var mUseCache = true
}
