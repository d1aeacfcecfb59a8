/*
 * Sets up the app's shared singletons when the main process starts, and supplies the signed-in
 * user, current group and current member record to the rest of the app. onCreate fills the
 * companion's lateinit fields in order: the JSON mapper, then the HTTP client and Retrofit API
 * that use it, the RxJava error hook, the image-store clients when the stored userProtocol flag is
 * set, the night mode and the refresh header. The user, group and member properties load
 * themselves from the local database on read. The group and member lookups take the group ID from
 * currUser, so they need a stored user row.
 */
package com.belnerel.bk

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import androidx.appcompat.app.AppCompatDelegate

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ProcessUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.GroupMemberNew
import com.belnerel.bk.db.table.User
import com.belnerel.bk.net.ApiHeader
import com.belnerel.bk.net.ApiService
import com.belnerel.bk.utils.EventBus
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.OSSLog
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import oss.ImageOssTransfer
import oss.OssImageService
import oss.StsTokenFetcher

import io.reactivex.plugins.RxJavaPlugins

import okhttp3.OkHttpClient

import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout

class BkApp: Application() {
    companion object {
        /**
         * Assigned only by onCreate in the main process; in other processes reading one throws
         * UninitializedPropertyAccessException. ossService and ossImageService stay unset until
         * initOss runs.
         */
        lateinit var appContext: BkApp
        lateinit var eventBus: EventBus
        lateinit var mainHandler: Handler
        lateinit var bkJackson: ObjectMapper
        lateinit var okHttpClient: OkHttpClient
        lateinit var apiService: ApiService
        lateinit var ossService: ImageOssTransfer
        lateinit var ossImageService: OssImageService

        /**
         * The default argument reads currGroup at each call, loading it from the database if its
         * ID is empty.
         */
        fun isAdmin(group: Group = currGroup): Boolean {
            return currUser.userId == group.adminId
        }
        /**
         * 查询其它群组成员的交易
         */
        fun canQueryOtherMemberTrade(): Boolean {
            // Always returns true; no member flag is consulted.
            return true
        }

        /**
         * 是否可以操作其它群组成员的创建的交易
         */
        fun canUpdateOtherMemberTrade(): Boolean {
            // Reading the property runs its loading getter, and the result is assigned back
            // through the setter. The answer is true only when a member row exists and its flag is
            // 1, so a missing row means no permission.
            if (currUserGroupMemberInfo == null) {
                currUserGroupMemberInfo = BkDb.getInstance().groupMemberNewDao().getCurrGroupMember(currGroupId(), currUserId())
            }
            val memberInfo = currUserGroupMemberInfo
            return memberInfo != null && memberInfo.updateOtherMemberTrade == 1
        }

        /**
         * 当前群组成员是否不可记账
         */
        fun currGroupMemberCantBk(): Boolean {
            // With no member row this returns false, so the user is treated as allowed to record.
            if (currUserGroupMemberInfo == null) {
                currUserGroupMemberInfo = BkDb.getInstance().groupMemberNewDao().getCurrGroupMember(currGroupId(), currUserId())
            }
            val memberInfo = currUserGroupMemberInfo
            return memberInfo != null && memberInfo.hasBkAuthority == 0
        }

        /**
         * 当前群组成员记账是否需要管理员审核
         */
        fun currGroupMemberBkNeedVerify(): Boolean {
            if (currUserGroupMemberInfo == null) {
                currUserGroupMemberInfo = BkDb.getInstance().groupMemberNewDao().getCurrGroupMember(currGroupId(), currUserId())
            }
            val memberInfo = currUserGroupMemberInfo
            return memberInfo != null && memberInfo.bkVerify == 1
        }

        /**
         * The getter reloads from the database whenever the cached record is null or has an empty
         * groupId, checking again under the class lock so concurrent readers run one query. A null
         * result from the DAO stays null, and the next read queries again.
         */
        var currUserGroupMemberInfo: GroupMemberNew? = null
            get() {
                if (TextUtils.isEmpty(field?.groupId)) {
                    synchronized(BkApp::class.java) {
                        if (TextUtils.isEmpty(field?.groupId)) {
                            field = BkDb.getInstance().groupMemberNewDao().getCurrGroupMember(currGroupId(), currUserId())
                        }
                    }
                }
                return field
            }

        /**
         * Starts empty so the first read loads the stored user. Assigning a User with an empty
         * userId forces a reload on the next read.
         */
        var currUser: User = User()
            get() {
                if (TextUtils.isEmpty(field.userId)) {
                    synchronized(BkApp::class.java) {
                        if (TextUtils.isEmpty(field.userId)) {
                            field = BkDb.getInstance().userDao().currUser
                        }
                    }
                }
                return field
            }

        /**
         * The lookup calls currGroupId(), which reads currUser, so the first read may load the
         * user as well. Both loads take the same class lock, which is reentrant, so this nesting
         * does not deadlock.
         */
        var currGroup: Group = Group()
            get() {
                if (TextUtils.isEmpty(field.groupId)) {
                    synchronized(BkApp::class.java) {
                        if (TextUtils.isEmpty(field.groupId)) {
                            field = BkDb.getInstance().groupDao().getCurrGroup(currGroupId())
                        }
                    }
                }
                return field
            }

        fun currUserId(): String {
            return currUser.userId
        }

        /**
         * Taken from the cached user's extra data, not from currGroup, so it follows whichever
         * user is cached.
         */
        fun currGroupId(): String {
            return currUser.userExtra.currGroupId
        }

        /**
         * Receives errors RxJava cannot deliver to a subscriber; logging them stops the default
         * behaviour of throwing them to the thread, which would end the process.
         */
        private fun onRxError(throwable: Throwable?) {
            LogUtils.e("BkApp", "get rx UncaughtException ->", throwable)
        }

        /**
         * Called for each SmartRefreshLayout that has no header. The ClassicsHeader label fields
         * are static, so each call resets the labels for every header.
         */
        private fun createRefreshHeader(context: Context, layout: RefreshLayout): RefreshHeader {
            layout.setEnableHeaderTranslationContent(true)
            layout.setHeaderHeightPx(SizeUtils.dp2px(100f))
            ClassicsHeader.REFRESH_HEADER_PULLING = "下拉同步数据"
            ClassicsHeader.REFRESH_HEADER_REFRESHING = "正在同步数据..."
            ClassicsHeader.REFRESH_HEADER_RELEASE = "释放立即同步"
            ClassicsHeader.REFRESH_HEADER_FINISH = "同步数据完成"
            ClassicsHeader.REFRESH_HEADER_FAILED = "同步数据失败"
            val header = ClassicsHeader(context)
            header.setEnableLastTime(false)
            return header
        }
    }

    /** The app's server; the system property bk.server.url points it at another machine. */
    private val serverUrl: String
        get() = System.getProperty("bk.server.url", "http://www.app-server.example:80")

    /** The image store's two endpoints; the system property bk.oss.url points both at another machine. */
    private fun ossUrl(endpoint: String): String = System.getProperty("bk.oss.url", endpoint)

    override fun onCreate() {
        super.onCreate()

        // Other processes stop here, so none of the singletons exist in them.
        if (!ProcessUtils.isMainProcess()) return //忽略初始化行为

        appContext = this
        eventBus = EventBus()
        mainHandler = Handler(Looper.getMainLooper())
        // Must come before initNetwork, which passes bkJackson to the Retrofit converter.
        initJackson()
        initNetwork()
        initRxErrorHandler() //初始化rx错误处理
        // When the flag is false or was never stored, ossService and ossImageService stay unset
        // until initOss is called later.
        if (SPStaticUtils.getBoolean("userProtocol")) {
            initOss() //初始化阿里云对象存储服务
        }
        initTheme()
        initRefreshHeader()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeChangedFragmentManager.markFragmentsChanged()
    }

    private fun initTheme() {
        // With no stored theme, the default -1 is MODE_NIGHT_FOLLOW_SYSTEM, so the app follows the
        // system setting.
        val mode = SPStaticUtils.getInt("SP_KEY_THEME_TYPE", -1)
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    private fun initJackson() {
        bkJackson = ObjectMapper()
        // Unknown JSON fields are ignored when reading. The second setSerializationInclusion call
        // replaces the first, so NON_NULL is in effect: nulls are left out, but empty strings and
        // collections are written.
        bkJackson.configure(SerializationFeature.INDENT_OUTPUT, false) //关闭格式的美化功能
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonInclude.Include.NON_EMPTY) //通过该方法对mapper对象进行设置，所有序列化的对象都不包含属性值为空或者为null的属性
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }

    fun initNetwork() {
        val apiHeader = ApiHeader()
        okHttpClient = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder()
                    // Headers are rebuilt for every request, and header() replaces any existing
                    // value with the same name.
                    apiHeader.buildHeaders().forEach { (name, value) -> request.header(name, value) }
                    chain.proceed(request.build())
                }
                .connectTimeout(10, TimeUnit.SECONDS) //设置网络请求连接超时时间（单位：秒）
                .readTimeout(10, TimeUnit.SECONDS) //设置网络请求读取数据超时时间（单位：秒）
                .writeTimeout(10, TimeUnit.SECONDS) //设置网络请求写入数据超时时间（单位：秒）
                .build()
        apiService = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(bkJackson))
                .baseUrl(serverUrl)
                .client(okHttpClient)
                .build()
                .create(ApiService::class.java)
    }

    private fun initRxErrorHandler() {
        RxJavaPlugins.setErrorHandler { throwable ->
            onRxError(throwable)
        }
    }

    private fun initRefreshHeader() {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout -> createRefreshHeader(context, layout) }
    }

    fun initOss() {
        //oss client
        val stsTokenFetcher = StsTokenFetcher("$serverUrl/sts/getsts")
        val clientConfiguration = ClientConfiguration()
        // Values are milliseconds, so 15 * 1000 is 15 seconds. At most five requests run at once,
        // and a failed one is retried up to twice.
        clientConfiguration.connectionTimeout = 15 * 1000
        clientConfiguration.socketTimeout = 15 * 1000
        clientConfiguration.maxConcurrentRequest = 5
        clientConfiguration.maxErrorRetry = 2
        val ossClient = OSSClient(applicationContext, ossUrl("http://oss-cn-shanghai.aliyuncs.com"), stsTokenFetcher, clientConfiguration)
        OSSLog.enableLog()

        // Both clients share the token fetcher, the settings and the bucket name, but they use
        // different endpoints.
        ossService = ImageOssTransfer(ossClient, "example-image-bucket")

        //oss image client
        val ossImageClient = OSSClient(applicationContext, ossUrl("http://img-cn-shanghai.aliyuncs.com"), stsTokenFetcher, clientConfiguration)
        ossImageService = OssImageService(ImageOssTransfer(ossImageClient, "example-image-bucket"))
    }
}
