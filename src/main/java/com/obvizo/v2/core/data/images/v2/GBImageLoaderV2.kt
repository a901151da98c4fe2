package com.obvizo.v2.core.data.images.v2

import android.graphics.Bitmap
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView

import com.gglot.Transcribe.R
import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.core.data.images.GBImageLoader
import com.obvizo.v2.core.data.images.cache.ImageCacheManager
import com.obvizo.v2.core.data.images.models.GBImageData
import com.obvizo.v2.core.data.images.models.GBImageRequestTag
import com.obvizo.v2.core.data.images.network.ImageFileDownloader
import com.obvizo.v2.core.data.images.plugins.FadeDisplayImagePlugin

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GBImageLoaderV2: GBImageLoader() {

    companion object {
        fun init(): GBImageLoaderV2 {
            return GBImageLoaderV2()
        }
    }

    //region //====== V2 ======
    fun loadImageV2() {
        // Get the image view reference and check if we can use it
        if (mImageView?.get() == null) return

        // Check if the given file url is "valid", if not, reset the image view tag and apply the default bitmap
        if (!Utils.isStringNonNull(mFileUrl.value)) {
            // With an empty or null URL the view shows the default bitmap, or nothing, and no
            // download starts.
            mImageView?.get()?.setTag(R.id.GBImageRequestTag, null)
            if (mImageLoaderParams.mDefaultBitmap != null) {
                mImageView?.get()?.setImageBitmap(mImageLoaderParams.mDefaultBitmap)
            } else {
                mImageView?.get()?.setImageBitmap(null)
            }
            return
        }

        // Display the default bitmap if there is one, or cleanup the image view otherwise
        if (mImageLoaderParams.mDefaultBitmap != null && mImageView?.get() != null) {
            mImageView?.get()?.setImageBitmap(mImageLoaderParams.mDefaultBitmap)
        } else {
            mImageView!!.get()!!.setImageDrawable(null)
        }

        // Create an image job and a tag string to manage the job via an image view
        mImageJob = Job()
        mImageStringTag = UUID.randomUUID().toString()
        // A later load on the same view replaces this tag with a new job and UUID, so each view
        // carries only its most recent request.
        mImageView!!.get()!!.setTag(R.id.GBImageRequestTag, GBImageRequestTag(mImageJob!!, mImageStringTag))

        // Check if the fade plugin is a part of this image loader object, this will be needed to
        // determine if we can apply a fade animation over the image
        val containsFade = (mPlugins?.firstOrNull { it is FadeDisplayImagePlugin } != null)

        // Initialize the image downloading job in background
        val scope = CoroutineScope(Dispatchers.IO)
        scope.async {
            // Check if this image file is in the download stack, if it is the case, add an observer and don't process if further
            val imageDownloadManager = GBImageDownloadManagerV2
            var isCache = true
            // While the URL is in the download stack, another request is already fetching it, so
            // this one only waits for that bitmap instead of downloading twice.
            // Checked and registered under the manager's lock, so the URL can't leave the stack in between
            synchronized(imageDownloadManager) {
                if (imageDownloadManager.isImageInStack(mFileUrl.value!!)) {
                    imageDownloadManager.registerObserverForImage(mFileUrl.value!!, { bitmap ->
                        if (mImageView?.get() != null && shouldDisplayImage(mImageView!!.get()!!, mFileUrl.value)) {
                            // The observer is not known to run on the main thread, so the view update
                            // is posted to Main; images shown this way never fade.
                            CoroutineScope(Dispatchers.Main).launch {
                                displayImage(bitmap, false)
                            }
                        }
                    })
                    return@async
                }
            }

            // Retrieve the image from cache
            var data: GBImageData? = if (mImageView?.get() != null) {
                // The lookup uses the view's current size; before layout this may be 0 by 0.
                ImageCacheManager.getImageDataFromCache(mFileUrl.value!!, mImageView!!.get()!!.width, mImageView!!.get()!!.height, mImageLoaderParams.mDoResize)
            } else {
                // The view is gone, so -1 by -1 is passed as the size.
                ImageCacheManager.getImageDataFromCache(mFileUrl.value!!, -1, -1, mImageLoaderParams.mDoResize)
            }

            // If there is no cache available, let's download the image
            if (data == null) {
                isCache = false
                // The URL is marked before downloading so concurrent loads and preloads of the
                // same URL see it in the stack.
                imageDownloadManager.setImageInStack(mFileUrl.value!!)
                data = ImageFileDownloader(mFileUrl.value!!, initImageData(mFileUrl.value), this@GBImageLoaderV2, mImageLoaderParams.mUseCache, mImageLoaderParams.mDoResize).downloadBitmap()
            }

            // Display the image if we got a bitmap
            // & the resource is correct and handled by the current object
            val bitmap = data?.mBitmap
            if (bitmap != null && mImageView?.get() != null && shouldDisplayImage(mImageView!!.get()!!, mFileUrl.value)) {
                withContext(Dispatchers.Main) {
                    // Fade only applies to freshly downloaded images; cache hits appear
                    // immediately even with the fade plugin installed.
                    displayImage(bitmap, containsFade && !isCache)
                }
            }

            // Save image in cache
            if (!isCache) {
                ImageCacheManager.saveImageDataInCache(mFileUrl.value!!, data, mImageLoaderParams.mUseCache, mImageLoaderParams.mDoResize)
                // Requests that waited on this download get its bitmap before the URL leaves the stack
                bitmap?.let { imageDownloadManager.notifyObservers(mFileUrl.value!!, it) }
                // The URL leaves the stack only after the data is saved, so a load arriving in
                // between still waits rather than missing the cache.
                imageDownloadManager.removeImageFromStack(mFileUrl.value!!)
            }
        }
    }

    /**
     * Displays an image on an image view, should be called on the main thread
     *
     * @param bitmap The bitmap to display
     * @param displayFade Whether a fade-in animation is applied
     */
    private fun displayImage(bitmap: Bitmap, displayFade: Boolean) {
        mImageView!!.get()!!.setImageBitmap(bitmap)
        if (displayFade) {
            val animation = AlphaAnimation(0.0f, 1.0f)
            // Fades from fully transparent to opaque over 300 ms.
            animation.duration = 300
            mImageView!!.get()!!.animation = animation
            mImageView!!.get()!!.animation.start()
        }
        // The view is made visible even if it was hidden before the load.
        mImageView!!.get()!!.visibility = View.VISIBLE
    }

    /**
     * Pre-loads the given image file url if it's not already in cache
     *
     * @param fileUrl Image file url to be displayed
     */
    fun preloadImage(fileUrl: String?) {
        // A null or empty URL returns before mFileUrl is changed.
        if (fileUrl == null || fileUrl.isEmpty()) return
        // Preloading replaces this loader's current URL, so one instance should not also be
        // loading into a view.
        mFileUrl.value = fileUrl

        val scope = CoroutineScope(Dispatchers.IO)
        scope.async {
            // Check if this image file is in the download stack
            val imageDownloadManager = GBImageDownloadManagerV2
            if (imageDownloadManager.isImageInStack(fileUrl)) {
                return@async
            }

            // Push this image to the download stack
            imageDownloadManager.setImageInStack(fileUrl)

            // Check if we already have a cache version
            val data: GBImageData? = ImageCacheManager.getImageDataFromCache(fileUrl, -1, -1, false)
            // A cache hit wakes up any requests waiting on this URL instead of downloading again.
            if (data != null) {
                if (data.mBitmap != null) {
                    // Notify download observers for this file url
                    imageDownloadManager.notifyObservers(fileUrl, data.mBitmap!!)
                }

                // Remove this file url from the download stack
                imageDownloadManager.removeImageFromStack(fileUrl)

                // Nothing more to do, keep the control flow pretty
                return@async
            }

            // Download the image data with the network
            val imageData: GBImageData? = ImageFileDownloader(fileUrl, initImageData(fileUrl), this@GBImageLoaderV2, false, false).downloadBitmap()

            // Save the image data in cache
            ImageCacheManager.saveImageDataInCache(fileUrl, imageData, true, false)

            // Notify download observers for this file url
            imageData?.mBitmap?.let { imageDownloadManager.notifyObservers(fileUrl, it) }

            // Remove this file url from the download stack
            imageDownloadManager.removeImageFromStack(fileUrl)
        }
    }
    //endregion
}
