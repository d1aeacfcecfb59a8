/*
 * Uploads the images that queryUploadImage returns for the current user and group through
 * BkApp.ossService, as a WorkManager job. An image is kept only if its trade exists, even when
 * deleted, and has an operatorType other than 2. Images with no local file are skipped, and the
 * job reports success regardless.
 */
package com.belnerel.bk.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.belnerel.bk.BkApp
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.utils.ImageUtils

/**
 * 图片上传同步
 */
class ImageUploadWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        BkDb.getInstance().imageDao().queryUploadImage(BkApp.currUserId(), BkApp.currGroupId())
            .filter {
                val trade = BkDb.getInstance().tradeDao().getTradeByTradeIdIgnoreDelete(it.foreignId)
                trade != null && trade.operatorType != 2
            }
            .map { image ->
                ImageUtils.getImageFile(BkApp.appContext, image.imageName)?.apply {
                    BkApp.ossService.putImage(image.imageName, absolutePath)
                }
            }
        return Result.success()
    }
}
