package oss

import callback.ImageLoadCallback

/**
 * Loads images shown at a given size from the image store.
 */
class OssImageService(private val transfer: ImageOssTransfer) {

    fun loadImage(imageName: String, width: Int, height: Int, callback: ImageLoadCallback) {
        transfer.downloadImage(imageName, callback)
    }

    fun load(imageName: String, width: Int, height: Int, callback: ImageLoadCallback) {
        loadImage(imageName, width, height, callback)
    }
}
