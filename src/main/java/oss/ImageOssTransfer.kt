/*
 * Moves image files between local storage and an OSS bucket using one client and one bucket name.
 * Uploads run asynchronously through uploadImages and uploadImage, or synchronously through
 * putImage. Either way a successful put calls markUploaded, which sets the matching database row's
 * uploadState to 1. downloadImage fetches an object asynchronously and passes the result, or a
 * bare failure, to the caller's ImageLoadCallback. Upload failures are only logged, so the row
 * keeps its previous state.
 */
package oss

import android.util.Log
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.OSSRequest
import com.belnerel.bk.BkApp
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.utils.ImageUtils
import callback.ImageLoadCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import io.reactivex.Completable

class ImageOssTransfer(private val mOss: OSS, private val mBucket: String) {


    /**
     * When non-null, each upload request carries a server callback whose body names the uploaded
     * object.
     */
    private var callbackUrl: String? = null

    /**
     * Returns early, without sending a request, for an empty key, a null file from ImageUtils, or
     * a file missing on disk; startTime is taken before these checks.
     */
    private fun uploadImage(objectKey: String) {
        val startTime = System.currentTimeMillis()
        OSSLog.logDebug("upload start")
        if (objectKey == "") {
            Log.w("AsyncPutImage", "ObjectNull")
            return
        }
        val imageFile = ImageUtils.getImageFile(BkApp.appContext, objectKey)
        // A null file means there is nothing to upload, and this exit returns without logging a
        // warning.
        imageFile?:return
        if (!imageFile.exists()) {
            Log.w("AsyncPutImage", "FileNotExist")
            Log.w("LocalFile", imageFile.absolutePath)
            return
        }

        OSSLog.logDebug("create PutObjectRequest ")
        val put = PutObjectRequest(mBucket, objectKey, imageFile.absolutePath)
        // Asks the SDK to verify a CRC64 checksum for the transfer.
        put.setCRC64(OSSRequest.CRC64Config.YES)
        // The callback map is built only when callbackUrl is set, and its body is filename= plus
        // the key, e.g. filename=a.jpg.
        val map = callbackUrl?.let {
            mapOf(
                "callbackUrl" to it,
                "callbackBody" to ("filename=" + objectKey)
            )
        }
        map?.let {
            put.setCallbackParam(it)
        }
        OSSLog.logDebug(" asyncPutObject ")
        // This call returns without waiting for the upload, so callers of uploadImage cannot tell
        // when or whether it finished.
        mOss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest, result: PutObjectResult) {
                Log.d("PutObject", "UploadSuccess")
                Log.d("ETag", result.eTag)
                Log.d("RequestId", result.requestId)
                val endTime = System.currentTimeMillis()
                // Elapsed milliseconds divided by 1000f give seconds, so 2500 ms logs as 2.5.
                val costTime = (endTime - startTime) / 1000f
                OSSLog.logDebug("upload cost: $costTime")
                // Only a reported success marks the database row.
                markUploaded(objectKey)
            }

            // Either exception may be null; each one present is logged, and nothing is retried or
            // recorded in the database.
            override fun onFailure(
                request: PutObjectRequest,
                clientExcepion: ClientException?,
                serviceException: ServiceException?
            ) {
                // 请求异常
                clientExcepion?.let {
                    // 本地异常如网络异常等
                    it.printStackTrace()
                    Log.e("putImageFailureInfo", it.toString())
                }

                serviceException?.let {
                    // 服务异常
                    Log.e("ErrorCode", it.errorCode)
                    Log.e("RequestId", it.requestId)
                    Log.e("HostId", it.hostId)
                    Log.e("RawMessage", it.rawMessage)
                    Log.e("putImageFailureInfo", it.toString())
                }
            }
        })
    }

    /**
     * Looks up the image row by its name, which is the object key, and sets uploadState to 1; if
     * no row matches, nothing changes.
     */
    private fun markUploaded(objectKey: String) {
        // With no scheduler given, subscribe runs this block synchronously, so the database work
        // happens on whichever thread reported the success.
        Completable.create {
            val image = BkDb.instance.imageDao().queryImageByName(objectKey)
            image?.apply {
                uploadState = 1
                BkDb.instance.imageDao().update(this)
            }
            it.onComplete()
        }.subscribe()
    }

    /**
     * For a null or empty key the method returns before any request, so callBack receives neither
     * onSuccess nor onFailure.
     */
    fun downloadImage(objectKey: String?, callBack: ImageLoadCallback) {
        val startTime = System.currentTimeMillis()
        OSSLog.logDebug("get start")
        if (objectKey == null || objectKey == "") {
            Log.w("AsyncGetImage", "ObjectNull")
            return
        }

        OSSLog.logDebug("create GetObjectRequest")
        val get = GetObjectRequest(mBucket, objectKey)
        // 设置crc64校验
        get.setCRC64(OSSRequest.CRC64Config.YES)
        OSSLog.logDebug("asyncGetObject")
        mOss.asyncGetObject(get, object : OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
            override fun onSuccess(request: GetObjectRequest, result: GetObjectResult) {
                // The result is handed over before endTime is taken, so the time spent in
                // callBack.onSuccess counts toward the logged cost.
                callBack.onSuccess(result)
                val endTime = System.currentTimeMillis()
                val costTime = (endTime - startTime) / 1000f
                OSSLog.logDebug("get cost: $costTime")
            }

            override fun onFailure(
                request: GetObjectRequest, clientExcepion: ClientException?,
                serviceException: ServiceException?
            ) {
                // The caller is told first and gets no details; the exceptions are only logged.
                callBack.onFailure()
                // 请求异常
                clientExcepion?.let {
                    // 本地异常如网络异常等
                    it.printStackTrace()
                    Log.e("getImageFailureInfo", it.toString())
                }
                serviceException?.let {
                    Log.e("ErrorCode", it.errorCode)
                    Log.e("RequestId", it.requestId)
                    Log.e("HostId", it.hostId)
                    Log.e("RawMessage", it.rawMessage)
                    Log.e("getImageFailureInfo", it.toString())
                }
            }
        })
    }

    /**
     * A null list does nothing; images with operatorType 2 are skipped, and every other image
     * starts its own asynchronous upload.
     */
    fun uploadImages(images: List<Image>?) {
        images?.filter { image->image.operatorType != 2}
            ?.forEach { uploadImage(it.imageName) }
    }

    /**
     * Blocks the calling thread until the put returns; unlike uploadImage, it checks neither the
     * key nor the file and sets no CRC or callback options.
     */
    fun putImage(imageName: String, localFile: String) {
        val put = PutObjectRequest(mBucket, imageName, localFile)
        try {
            val result = mOss.putObject(put)
            Log.d("PutObject", "UploadSuccess")
            Log.d("ETag", result.eTag)
            Log.d("RequestId", result.requestId)
            markUploaded(imageName)
        } catch (e: ClientException) {
            // 本地异常如网络异常等
            e.printStackTrace()
            Log.e("putImageFailureInfo", e.toString())
        } catch (e: ServiceException) {
            // 服务异常
            Log.e("RequestId", e.requestId)
            Log.e("ErrorCode", e.errorCode)
            Log.e("HostId", e.hostId)
            Log.e("RawMessage", e.rawMessage)
            Log.e("putImageFailureInfo", e.toString())
        }
    }
}
