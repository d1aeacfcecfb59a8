package callback

import com.alibaba.sdk.android.oss.model.GetObjectResult

/**
 * The result of one image download from the image store.
 */
interface ImageLoadCallback {
    fun onSuccess(result: GetObjectResult)

    fun onFailure()
}
