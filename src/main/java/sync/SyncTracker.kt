package sync

import com.blankj.utilcode.util.LogUtils

/**
 * Records that the user asked for a sync by hand (the cloud and verify buttons of the book and
 * project pages). The app reports no analytics, so the request goes to the log.
 */
object SyncTracker {
    fun track() {
        LogUtils.d("sync requested by the user")
    }
}
