/*
 * Shared base for the export tabs. It gates export behind a VIP check and a storage permission,
 * keeps a start and end date picked through one reused date dialog, creates the output file in the
 * app cache, and hands the finished file to WeChat. Subclasses supply exportData and the two text
 * setters. showDatePicker writes startTime and endTime and calls those setters, and exportData
 * runs from checkVipAndExport once permission is granted. The usual order is to pick the dates,
 * call checkVipAndExport, write into a path from createExportFile, then pass that path to
 * shareFile.
 */
package com.belnerel.bk.page.dataexport

import android.app.Dialog
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.dialog.DatePickerDialogFragment
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.page.BaseFragment
import com.belnerel.bk.page.vip.VipActivity
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.DateUtils
import com.google.android.flexbox.FlexboxLayoutManager
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Calendar
import java.util.Date

abstract class BaseExportFragment : BaseFragment() {
    companion object {
        /**
         * Picker type codes for showDatePicker; any value other than DATE_PICK_TYPE_START is
         * handled as the end date.
         */
        const val DATE_PICK_TYPE_START = 16
        const val DATE_PICK_TYPE_END = 17
    }

    /**
     * Created on first use and then reused; each showDatePicker call replaces its listener, so the
     * listener always sees the type of the latest call.
     */
    private var datePickerDialog: DatePickerDialogFragment? = null
    protected var startDialog: Dialog? = null
    protected var endDialog: Dialog? = null

    /**
     * Midnight of the picked start day, null until chosen; showDatePicker only stores it when it
     * is not after endTime, and stores endTime only when it is not before this.
     */
    protected var startTime: Date? = null

    protected var endTime: Date? = null

    @Throws(IOException::class)
    private fun saveToDownloads(context: Context, file: File): Uri? {
        val values: ContentValues
        var outUri: Uri? = null
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT >= 29) {
            values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-excel")
            values.put(MediaStore.Downloads.SIZE, file.length())
            outUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        } else {
            val directory: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val newFile = File(directory, file.name)
            if (Build.VERSION.SDK_INT > 23) {
                outUri = FileProvider.getUriForFile(requireActivity(), "com.belnerel.bk.fileprovider", newFile)
            } else {
                outUri = Uri.fromFile(newFile)
            }
        }
        if (null != outUri) {
            resolver.openOutputStream(outUri).use { out ->
                val buffer = ByteArray(1024)
                var count: Int
                val input = BufferedInputStream(FileInputStream(file.absoluteFile))
                while (input.read(buffer, 0, buffer.size).also { count = it } != -1) {
                    out?.write(buffer, 0, count)
                }
                out?.flush()
                input.close()
            }
        }
        return outUri
    }

    protected fun checkVipAndExport() {
        // Non-VIP users only see a dialog offering VipActivity. VIP users reach exportData only
        // through the onGranted() callback below.
        if (BkApp.currUser.isUserVip) {
            PermissionUtils.permission("STORAGE")
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        exportData()
                    }

                    override fun onDenied() {
                        ToastUtils.showShort("请授予访问内存卡权限权限")
                    }
                }).request()
        } else {
            AlertDialog.Builder(requireActivity())
                .setTitle("温馨提示")
                .setMessage("开通会员才能导出数据哦")
                .setPositiveButton("立即开通") { dialog, _ ->
                    startActivity(Intent(requireActivity(), VipActivity::class.java))
                    dialog.dismiss()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Returns the path of fileName under the cache export directory, creating the directory and an
     * empty file when they are missing. An existing file is left as it is, so the writer must
     * overwrite its contents.
     */
    protected fun createExportFile(fileName: String): String {
        val dirPath = requireActivity().cacheDir.absolutePath + "/export/"
        val dirFile = File(dirPath)
        if (!dirFile.exists()) {
            dirFile.mkdirs()
        }
        val filePath = dirPath + fileName
        val file = File(filePath)
        if (!file.exists()) {
            file.createNewFile()
            file.setWritable(true)
        }
        return filePath
    }

    /**
     * Flexbox constants: row direction, wrapping onto new lines, and items packed to the start.
     */
    protected fun createLayoutManager(): FlexboxLayoutManager {
        val flexboxLayoutManager = FlexboxLayoutManager(requireActivity())
        flexboxLayoutManager.flexDirection = 0
        flexboxLayoutManager.flexWrap = 1
        flexboxLayoutManager.justifyContent = 0
        return flexboxLayoutManager
    }

    /**
     * Shares only when WeChat is installed: the file is first copied to Downloads, then an
     * ACTION_SEND intent aimed explicitly at WeChat's share component is wrapped in a chooser. An
     * IOException from saveToDownloads is not caught here, so it reaches the caller.
     */
    protected fun shareFile(filePath: String) {
        val wxApi = WXAPIFactory.createWXAPI(requireActivity(), "YOUR_WECHAT_APP_ID", false)
        val have = wxApi.isWXAppInstalled
        if (!have) {
            showFragmentToast("您还未安装微信客户端")
        } else {
            val uri = saveToDownloads(requireActivity(), File(filePath))
            val intent = Intent()
            val comp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            intent.component = comp
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = "application/octet-stream"
            startActivity(Intent.createChooser(intent, "分享文件"))
        }
    }

    /**
     * The chosen day goes onto a midnight calendar. A day later than today's midnight is rejected,
     * and so is a start after endTime or an end before startTime. Equal days pass, so start and
     * end both on the 5th give a one-day range.
     */
    protected fun showDatePicker(type: Int) {
        if (datePickerDialog == null) {
            datePickerDialog = DatePickerDialogFragment()
            datePickerDialog!!.setShowAnimation(true)
        }
        datePickerDialog?.setOnDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
            override fun onDateSet(year: Int, month: Int, day: Int) {
                val date = DateUtils.getZeroTimeCalendar()
                date.set(Calendar.YEAR, year)
                date.set(Calendar.MONTH, month)
                date.set(Calendar.DAY_OF_MONTH, day)
                if (date.after(DateUtils.getZeroTimeCalendar())) {
                    this@BaseExportFragment.showFragmentToast("时间不能大于当前时间哦")
                    return
                }
                if (type == DATE_PICK_TYPE_START) {
                    if (endTime != null && date.time.after(endTime)) {
                        this@BaseExportFragment.showFragmentToast("开始时间不能大于结束时间")
                        return
                    }
                    startTime = date.time
                    setStartTimeText(DateUtils.formatDate(date.time))
                } else {
                    if (startTime != null && date.time.before(startTime)) {
                        this@BaseExportFragment.showFragmentToast("开始时间不能大于结束时间")
                        return
                    }
                    endTime = date.time
                    setEndTimeText(DateUtils.formatDate(date.time))
                }
            }
        })
        // The dialog opens on the stored date for that side, or on today when none is set.
        val cal = DateUtils.getZeroTimeCalendar()
        if (type == DATE_PICK_TYPE_START) {
            if (startTime != null) {
                cal.time = startTime!!
            }
        } else {
            endTime?.let {
                cal.time = it
            }
        }
        datePickerDialog?.setDate(
            cal.get(Calendar.YEAR), cal.get(
                Calendar.MONTH
            ), cal.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog?.show(requireActivity().supportFragmentManager, "DatePickerDialog")
    }

    /**
     * Called with the formatted date once a start date is accepted; setEndTimeText is the same for
     * the end date.
     */
    abstract fun setStartTimeText(startTime: String)

    abstract fun setEndTimeText(endTime: String)

    abstract fun exportData()
}
