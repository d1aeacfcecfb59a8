package com.belnerel.bk

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import androidx.appcompat.app.AppCompatDelegate

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.r_2
import com.blankj.utilcode.util.u_2
import com.blankj.utilcode.util.h_2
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
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import oss.ImageOssTransfer
import oss.OssImageService
import oss.StsTokenFetcher

import okhttp3.OkHttpClient

import r1.a_2

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import v5.d_2
import v5.f_2

class BkApp: Application() {
    companion object {
        lateinit var appContext: BkApp
        lateinit var eventBus: EventBus
        lateinit var mainHandler: Handler
        lateinit var bkJackson: ObjectMapper
        lateinit var okHttpClient: OkHttpClient
        lateinit var apiService: ApiService
        lateinit var ossService: ImageOssTransfer
        lateinit var ossImageService: OssImageService

        fun isAdmin(group: Group = currGroup): Boolean {
            return currUser.userId == group.adminId
        }
        /**
         * 查询其它群组成员的交易
         */
        fun canQueryOtherMemberTrade(): Boolean {
            return true
        }

        /**
         * 是否可以操作其它群组成员的创建的交易
         */
        fun canUpdateOtherMemberTrade(): Boolean {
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

        fun currUserId(): String? {
            return currUser.userId
        }

        fun currGroupId(): String? {
            return currUser.userExtra.currGroupId
        }

        private fun onRxError(throwable: Throwable?) {
            LogUtils.k("BkApp", "get rx UncaughtException ->", throwable)
        }

        private fun createRefreshHeader(context: Context, layout: f_2): d_2 {
            layout.a(true)
            layout.b(h_2.a(100f))
            ClassicsHeader.M = "下拉同步数据"
            ClassicsHeader.N = "正在同步数据..."
            ClassicsHeader.P = "释放立即同步"
            ClassicsHeader.Q = "同步数据完成"
            ClassicsHeader.R = "同步数据失败"
            val header = ClassicsHeader(context)
            header.v(false)
            return header
        }
    }

    override fun onCreate() {
        super.onCreate()

        if (!r_2.e()) return //忽略初始化行为

        appContext = this
        eventBus = EventBus()
        mainHandler = Handler(Looper.getMainLooper())
        initJackson()
        initNetwork()
        initRxErrorHandler() //初始化rx错误处理
        if (u_2.a("userProtocol")) {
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
        val mode = u_2.g("SP_KEY_THEME_TYPE", -1)
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    private fun initJackson() {
        bkJackson = ObjectMapper()
        bkJackson.configure(SerializationFeature.INDENT_OUTPUT, false) //关闭格式的美化功能
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonInclude.Include.NON_EMPTY) //通过该方法对mapper对象进行设置，所有序列化的对象都不包含属性值为空或者为null的属性
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }

    private fun initNetwork() {
        okHttpClient = a_2.a_3(this)
                .k(ApiHeader())
                .d(true) //开启debug缓存策略
                .j(10) //debug策略缓存时长（单位：秒）
                .n(3600) //release策略缓存时长
                .o(10) //设置网络请求连接超时时间（单位：秒）
                .r(10) //设置网络请求读取数据超时时间（单位：秒）
                .f(10) //设置网络请求写入数据超时时间（单位：秒）
                .h(false) //是否支持rx错误
                .c()
        q1.a_2.e().f(this)
                .b()
                .f(RxJava2CallAdapterFactory.d())
                .g(j8.a_2.f(bkJackson))
                .e("http://www.app-server.example:80")
                .h(okHttpClient)
        apiService = q1.a_2.c(ApiService::class.java)
    }

    private fun initRxErrorHandler() {
        s6.a_2.y { throwable ->
            onRxError(throwable)
        }
    }

    private fun initRefreshHeader() {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout -> createRefreshHeader(context, layout) }
    }

    fun initOss() {
        //oss client
        val stsTokenFetcher = StsTokenFetcher("http://www.app-server.example:80/sts/getsts")
        val clientConfiguration = i1.a_2()
        clientConfiguration.m(15 * 1000)
        clientConfiguration.p(15 * 1000)
        clientConfiguration.n(5)
        clientConfiguration.o(2)
        val ossClient = i1.c_2(applicationContext, "http://oss-cn-shanghai.aliyuncs.com", stsTokenFetcher, clientConfiguration)
        k1.c_2.a()

        ossService = ImageOssTransfer(ossClient, "example-image-bucket")

        //oss image client
        val ossImageClient = i1.c_2(applicationContext, "http://img-cn-shanghai.aliyuncs.com", stsTokenFetcher, clientConfiguration)
        ossImageService = OssImageService(ImageOssTransfer(ossImageClient, "example-image-bucket"))
    }
}
