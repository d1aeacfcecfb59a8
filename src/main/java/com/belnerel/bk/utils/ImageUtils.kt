/*
 * Handles camera capture and image upload files. openCamera creates a timestamped JPEG in the
 * external cache's camera folder and records its path in shared state, which getPhotoPath later
 * returns. It then starts the capture activity with request code 528, writing to that file's URI.
 * compressImage re-encodes an image as WEBP at quality 75 into the imageUpload pictures folder,
 * where getImageFile looks files up by name.
 */
package com.belnerel.bk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import androidx.core.content.FileProvider
import com.belnerel.bk.BkApp
import com.blankj.utilcode.util.UriUtils
import id.zelory.compressor.Compressor
import java.io.File
import java.io.IOException

object ImageUtils {

    /**
     * Holds the path of the latest file from createImageFile; it is null until openCamera first
     * runs, and each new capture replaces it.
     */
    private var photoPath: String? = null

    private fun createImageFile(context: Context): File {
        val file =
            File(context.externalCacheDir, "/camera/tmp" + System.currentTimeMillis() + ".jpg")
        // Creates the camera folder on first use so that the camera app has somewhere to write the
        // file.
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        photoPath = file.path
        return file
    }

    fun getPhotoPath(): String? {
        return photoPath
    }

    /**
     * 获取一个本地文件的Uri
     *
     * @param file 本地文件File
     * @return 该文件File的Uri
     */
    @JvmStatic
    fun getFileUri(file: File): Uri {
        var imageUri: Uri
        // Above API 23 a FileProvider content URI is used, since exposing file URIs to other apps
        // throws there. If the provider rejects the file, the plain file URI is used instead.
        if (Build.VERSION.SDK_INT > 23) {
            imageUri = try {
                FileProvider.getUriForFile(
                    BkApp.appContext,
                    "com.belnerel.bk.fileprovider", file
                )
            } catch (e: Throwable) {
                Uri.fromFile(file)
            }
        } else {
            imageUri = Uri.fromFile(file)
        }
        return imageUri
    }


    private fun getImageUploadDir(context: Context): File {
        val dir = File(
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
            "imageUpload"
        )
        if (!dir.exists() || !dir.isDirectory) {
            dir.mkdirs()
        }
        return dir
    }

    private fun getCameraOutputUri(context: Context): Uri {
        val imageFile = createImageFile(context)
        var imageUri: Uri
        if (Build.VERSION.SDK_INT > 23) {
            imageUri = try {
                FileProvider.getUriForFile(
                    context,
                    "com.belnerel.bk.fileprovider", imageFile
                )
            } catch (e: Throwable) {
                Uri.fromFile(imageFile)
            }
        } else {
            imageUri = Uri.fromFile(imageFile)
        }
        return imageUri
    }

    fun getImageFile(context: Context, imageName: String?): File? {
        // Returns null for an empty name, or when no regular file of that name exists in the
        // upload folder.
        if (TextUtils.isEmpty(imageName)) return null
        val imageUploadDir = getImageUploadDir(context)
        val file = File(imageUploadDir, imageName)
        return if (file.exists() && file.isFile) file else null
    }

    fun openCamera(activity: Activity) {
        val photoCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        photoCaptureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            getCameraOutputUri(activity)
        )
        activity.startActivityForResult(photoCaptureIntent, 528)
    }

    /**
     * An IOException is only printed, so the caller gets no signal; getImageFile returns null if
     * no output was written.
     */
    fun compressImage(context: Context, originalImageUri: Uri, saveName: String) {
        try {
            Compressor(context)
                .setQuality(75)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .setDestinationDirectoryPath(getImageUploadDir(context).absolutePath)
                .compressToFile(UriUtils.uri2File(originalImageUri), saveName)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

}
