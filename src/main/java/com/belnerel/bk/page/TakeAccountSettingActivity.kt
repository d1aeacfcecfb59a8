/*
 * A settings screen for recording entries: it loads stored choices into switches and labels, and
 * writes the user's changes back. The commodity and commodity-type switches go through
 * updateUserExtra. That method saves the local database and the in-memory user only when the
 * server accepts the change; on refusal or error it runs a revert that restores the flag and the
 * switch. Every other choice is stored only under an SPStaticUtils key, and its label is updated
 * at the same moment. The account and project pickers are built once, kept in fields and reused,
 * so their listeners are attached only on the first show.
 */
package com.belnerel.bk.page

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.ThemeChangedFragmentManager
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.UserExtra
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.applySingleSchedulers
import app.event.SyncDataEvent
import app.dialog.AccountSelectDialog
import app.dialog.ProjectPickerDialog
import io.reactivex.Single

class TakeAccountSettingActivity : BaseActivity() {

    /**
     * Created on the first tap of the project row and reused afterwards; null until then.
     */
    private var projectSelDialog: ProjectPickerDialog? = null
    /**
     * Created on the first tap of the account row and reused afterwards; null until then.
     */
    private var accountSelDialog: AccountSelectDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_billing)

        initView()
    }

    private fun initView(){

        //标题栏
        val mToolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(mToolbar)
        ToolbarHelper.setTitleText("记账设置")


        ////////////////   商品   ////////////////
        //商品开关
        //设置初始值
        findViewById<SwitchCompat>(R.id.warehouse_switch).isChecked = BkApp.currUser.userExtra.useCommodity == 1
        // The initial state is set on the line above before this listener is attached, so loading
        // the stored value sends no request.
        findViewById<SwitchCompat>(R.id.warehouse_switch).setOnCheckedChangeListener { buttonView, isChecked ->
            // A switch turned back to the stored value (a revert below) sends nothing.
            if ((BkApp.currUser.userExtra.useCommodity == 1) == isChecked) return@setOnCheckedChangeListener

            // When offline, the switch is flipped back at once. That flip fires this listener
            // again with the stored value, and the guard above returns before anything is sent.
            if(!NetworkUtils.isConnected()){
                showActivityToast("请检查网络连接")
                buttonView.isChecked = !isChecked
                return@setOnCheckedChangeListener
            }

            // The flag is written on the extra held by the current user before the request.
            // updateUserExtra persists it locally only on a successful response, and reverts it
            // and the switch otherwise.
            val user = BkApp.currUser
            val extra = user.userExtra
            extra.useCommodity = if(isChecked) 1 else 0

            //修改用户扩展数据到服务器
            updateUserExtra(extra) { extra.useCommodity = if (isChecked) 0 else 1; buttonView.isChecked = !isChecked }
        }


        ////////////////   商品二级分类   ////////////////
        //商品二级分类 开关
        findViewById<SwitchCompat>(R.id.use_commodity_type_switch).setOnCheckedChangeListener { buttonView, isChecked ->

            if(isChecked && !BkApp.currUser.isUserVip()){
                // Unchecking here fires this listener again with isChecked false. That call passes
                // the VIP check and, when online, sends useCommodityType 0 unless that is stored.
                findViewById<SwitchCompat>(R.id.use_commodity_type_switch).isChecked = false
                // The tip is shown after the switch is forced off, so the re-entrant call with
                // false has already run by the time the tip appears.
                BkUtil.showOpenVipTip(this, "开通会员才能使用产品二级分类功能哦！")
                return@setOnCheckedChangeListener
            }
            // The same guard as for the commodity switch. It stops both the revert flips and the
            // initial assignment below from sending a request when nothing differs from the stored
            // flag.
            if ((BkApp.currUser.userExtra.useCommodityType == 1) == isChecked) return@setOnCheckedChangeListener

            // Offline handling mirrors the commodity switch: the state is restored, and the guard
            // swallows the resulting callback.
            if(!NetworkUtils.isConnected()){
                showActivityToast("请检查网络连接")
                buttonView.isChecked = !isChecked
                return@setOnCheckedChangeListener
            }

            val user = BkApp.currUser
            val extra = user.userExtra
            extra.useCommodityType = if(isChecked) 1 else 0

            //修改用户扩展数据到服务器
            updateUserExtra(extra) { extra.useCommodityType = if (isChecked) 0 else 1; buttonView.isChecked = !isChecked }
        }
        //设置初始值
        findViewById<SwitchCompat>(R.id.use_commodity_type_switch).isChecked = BkApp.currUser.userExtra.useCommodityType == 1


        ////////////////   账户   ////////////////
        findViewById<SwitchCompat>(R.id.use_received_prepayment_switch).setOnCheckedChangeListener { buttonView, isChecked ->

            //保存到偏好
            SPStaticUtils.put("SP_KEY_USE_PREPAYMENT", isChecked)
        }
        //设置初始值
        findViewById<SwitchCompat>(R.id.use_received_prepayment_switch).isChecked = SPStaticUtils.getBoolean("SP_KEY_USE_PREPAYMENT")

        //交易类型 支出、收入、应付款、应收款
        val tpView = findViewById<TextView>(R.id.trade_type_select)
        // Codes 0 to 3 are the ones showTradeTypeDialog writes. With no stored value, the default
        // 0 shows 支出, and any unknown code falls into the last branch and shows 应收款.
        when(SPStaticUtils.getInt("SP_KEY_TRADE_TYPE_TAKE_ACCOUNT", 0)){
            0 -> tpView.text = "支出"
            1 -> tpView.text = "收入"
            2 -> tpView.text = "应付款"
            else -> tpView.text = "应收款"
        }
        // The label is rewritten by the dialog itself, so this screen does not re-read the
        // preference after a choice.
        findViewById<RelativeLayout>(R.id.trade_type_select_layout).setOnClickListener {
            showTradeTypeDialog()
        }

        //支出账户
        initAccount()
        // The label for this row is filled asynchronously by initAccount above. It stays blank if
        // nothing is stored or the lookup finds nothing usable.
        findViewById<RelativeLayout>(R.id.pay_type_layout).setOnClickListener {
            showAccountSelector()
        }

        //默认项目
        initDefaultProject()
        // Filled the same way by initDefaultProject, which also leaves the label blank when no id
        // is stored.
        findViewById<RelativeLayout>(R.id.project_layout).setOnClickListener {
            showProjectSelector()
        }

        ////////////////   金额文字颜色   ////////////////
        //金额字体颜色
        findViewById<TextView>(R.id.money_text_color).text = if(1 == SPStaticUtils.getInt("SP_KEY_MONEY_TEXT_COLOR_TYPE", 2)){
            "收入(绿色),支出(红色)"
        }else{
            "收入(红色),支出(绿色)"
        }
        // With nothing stored, the default 2 shows the second wording. That is the same value the
        // dialog's cancel button writes, so only 1 selects the green-income scheme.
        findViewById<RelativeLayout>(R.id.money_text_color_layout).setOnClickListener {
            showMoneyTextColorDialog()
        }

        ////////////////   Theme主题样式   ////////////////
        val tvTheme = findViewById<TextView>(R.id.tv_theme)
        // Only the label is set here; the night mode itself is applied only when the user picks an
        // option in showThemeDialog. Codes 1, 2 and -1 match what that dialog stores, and both -1
        // and any unknown value read as 跟随系统.
        val themeType = SPStaticUtils.getInt("SP_KEY_THEME_TYPE", -1)
        tvTheme.text = when (themeType) {
            -1 -> "跟随系统"
            1 -> "浅色主题"
            2 -> "深色主题"
            else -> "跟随系统"
        }
        findViewById<RelativeLayout>(R.id.theme_layout).setOnClickListener {
            showThemeDialog()
        }
    }

    /**
     * 根据模式动态设置应用的深浅色状态
     */
    private fun applyNightMode(mode: Int) {
        // The call is skipped when the requested mode is already the default, so picking the
        // current theme again leaves AppCompat untouched.
        val currentMode: Int = AppCompatDelegate.getDefaultNightMode()
        if (currentMode != mode) {
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }

    //初始化支出账户
    private fun initAccount(){
        // A missing key reads back as empty, and so does the empty string stored after a cancel in
        // showAccountSelector. In both cases no lookup runs and the label stays as the layout set
        // it.
        val accountId = SPStaticUtils.getString("SP_KEY_ACCOUNT_ID_TAKE_ACCOUNT")
        if(TextUtils.isEmpty(accountId)){
            return
        }
        // The result is wrapped in OptionalValue because an RxJava Single cannot emit null, so "no
        // account" must be its own value.
        val source = Single
                .create<OptionalValue<Account>> {
                    val accountDao = BkDb.getInstance().accountDao()
                    // The account is looked up within the current group, so an id saved while
                    // another group was active finds nothing here.
                    val groupId = BkApp.currGroupId()

                    val account = accountDao.getAccountById(groupId, accountId)
                    // Both a missing row and an account with operatorType 2 yield the empty value.
                    // The subscriber then leaves the label unchanged, which is not an error.
                    if(null == account || account.operatorType == 2){
                        it.onSuccess(OptionalValue.empty())
                    }else {
                        it.onSuccess(OptionalValue.of(account))
                    }
                }

        // The subscription is bound to autoDisposeScope, so a result arriving after the screen is
        // gone does not touch its views.
        source.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    if(it.isPresent){
                        val account = it.get()
                        findViewById<TextView>(R.id.pay_type).text = account.name
                    }
                }, {
                    showActivityToast("读取失败")
                    LogUtils.e("initAccount failed->", it)
                })
    }

    private fun initDefaultProject(){
        val projectId = SPStaticUtils.getString("SP_KEY_PROJECT_ID_TAKE_ACCOUNT")
        if(TextUtils.isEmpty(projectId)){
            return
        }

        // Unlike initAccount, this lookup takes only the project id, with no group id.
        BkDb.getInstance().projectDao().queryForProjectId(projectId).applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    // A null result is skipped, leaving the project label blank.
                    if(null != it){
                        findViewById<TextView>(R.id.project).text = it.projectName
                    }
                }, {
                    showActivityToast("读取失败")
                    LogUtils.e("initDefProjectInfo failed->", it)
                })
    }

    /**
     * 显示金额字体颜色弹框
     */
    private fun showMoneyTextColorDialog(){
        // The dialog's two buttons are the two colour schemes, not an accept and a dismiss. Both
        // store a value, update the label and notify other screens.
        val dlgMoneyTextColor = Dialog(this, R.style.TransparentDialog)
        dlgMoneyTextColor.setContentView(R.layout.dialog_money_text_color)
        val display = this.windowManager.defaultDisplay
        val window = dlgMoneyTextColor.window
        if (window != null) {
            // 获取对话框当前的参数值
            val p = window.attributes
            // The dialog is 80% of the display width; for example, a 1080 px wide display gives
            // 864 px.
            p.width = (display.width * 0.8).toInt()
            window.attributes = p
        }

        val confirm = dlgMoneyTextColor.findViewById<View>(R.id.confirm)
        confirm.setOnClickListener {
            // Value 1 means green income and red spending. This is the only value that makes
            // initView show the first wording.
            SPStaticUtils.put("SP_KEY_MONEY_TEXT_COLOR_TYPE", 1)
            findViewById<TextView>(R.id.money_text_color).text = "收入(绿色),支出(红色)"
            dlgMoneyTextColor.dismiss()

            //发送事件通知其他界面刷新数据
            BkApp.eventBus.post(SyncDataEvent(1))
        }
        // Cancel is not a no-op: it stores 2 and posts the same refresh event as confirm.
        val cancel = dlgMoneyTextColor.findViewById<View>(R.id.cancel)
        cancel.setOnClickListener {
            SPStaticUtils.put("SP_KEY_MONEY_TEXT_COLOR_TYPE", 2)
            findViewById<TextView>(R.id.money_text_color).text = "收入(红色),支出(绿色)"
            dlgMoneyTextColor.dismiss()

            //发送事件通知其他界面刷新数据
            BkApp.eventBus.post(SyncDataEvent(1))
        }
        dlgMoneyTextColor.show()
    }

    /**
     * 显示支出账户选择界面
     */
    private fun showAccountSelector(){
        // The dialog is built once and reused. On first show the stored id reaches it through the
        // SEL_ACCOUNT_ID argument. Later shows pass it through setSelectedAccountId and replace
        // the arguments with an empty Bundle.
        if(null == accountSelDialog){
            // Because the instance is kept, the listener below is attached once and serves every
            // later show.
            accountSelDialog = AccountSelectDialog(true)

            val bundle = Bundle()
            bundle.putString("SEL_ACCOUNT_ID", SPStaticUtils.getString("SP_KEY_ACCOUNT_ID_TAKE_ACCOUNT"))
            accountSelDialog?.arguments = bundle

            accountSelDialog?.setOnAccountSelectListener(object : AccountSelectDialog.AccountSelectListener {
                override fun onAccountSelected(account: Account) {
                    // The sentinel id "account_cancel" clears the choice. Storing an empty string
                    // makes initAccount skip the lookup on the next open.
                    if("account_cancel" == account.accountId){
                        SPStaticUtils.put("SP_KEY_ACCOUNT_ID_TAKE_ACCOUNT", "")
                        findViewById<TextView>(R.id.pay_type).text = null
                    }else {
                        SPStaticUtils.put("SP_KEY_ACCOUNT_ID_TAKE_ACCOUNT", account.accountId)
                        findViewById<TextView>(R.id.pay_type).text = account.name
                    }
                }
            })
        }else{
            val preselectedAccountId = SPStaticUtils.getString("SP_KEY_ACCOUNT_ID_TAKE_ACCOUNT")
            accountSelDialog?.setSelectedAccountId(preselectedAccountId)
            accountSelDialog?.arguments = Bundle()
        }

        // The same tag is used on every show of the reused instance.
        accountSelDialog?.show(this.supportFragmentManager, "AccountSelDialog")
    }

    /**
     * 显示项目账户选择界面
     */
    private fun showProjectSelector(){
        // Follows the same pattern as showAccountSelector: the first show passes the stored id as
        // SEL_PROJECT_ID, and later shows use setPreselectedProjectId with an empty Bundle.
        if(null == projectSelDialog){
            projectSelDialog = ProjectPickerDialog(true)

            val bundle = Bundle()
            bundle.putString("SEL_PROJECT_ID", SPStaticUtils.getString("SP_KEY_PROJECT_ID_TAKE_ACCOUNT"))
            projectSelDialog?.arguments = bundle

            projectSelDialog?.setOnProjectSelectedListener(object : ProjectPickerDialog.OnProjectSelectedListener {
                override fun onProjectSelected(project: Project) {
                    // The sentinel id "project_cancel" clears the stored project, and
                    // initDefaultProject then skips its query.
                    if("project_cancel" == project.projectId){
                        SPStaticUtils.put("SP_KEY_PROJECT_ID_TAKE_ACCOUNT", "")
                        findViewById<TextView>(R.id.project).text = null

                    }else{
                        SPStaticUtils.put("SP_KEY_PROJECT_ID_TAKE_ACCOUNT", project.projectId)
                        findViewById<TextView>(R.id.project).text = project.projectName
                    }
                }
            })
        }else{
            val preselectedProjectId = SPStaticUtils.getString("SP_KEY_PROJECT_ID_TAKE_ACCOUNT")
            projectSelDialog?.setPreselectedProjectId(preselectedProjectId)
            projectSelDialog?.arguments = Bundle()
        }

        projectSelDialog?.show(this.supportFragmentManager, "ProjectSelDialog")
    }

    /**
     * 显示主题选择弹框
     */
    private fun showThemeDialog(){
        // Each of the three options applies its night mode, stores the code that initView reads
        // back (1 light, 2 dark, -1 follow system), updates the label, dismisses the dialog and
        // marks fragments for refresh.
        val dialog = Dialog(this, R.style.TransparentDialog)
        dialog.setContentView(R.layout.dialog_theme)
        val display = this.windowManager.defaultDisplay
        val window = dialog.window
        if (window != null) {
            val params = window.attributes
            params.width = (display.width * 0.8).toInt()
            window.attributes = params
        }

        dialog.findViewById<View>(R.id.theme_light).setOnClickListener {
            //主题设置
            applyNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            //将主题选择存到sp文件
            SPStaticUtils.put("SP_KEY_THEME_TYPE", 1)
            findViewById<TextView>(R.id.tv_theme).text = "浅色主题"
            dialog.dismiss()
            //标记Fragment需要刷新
            ThemeChangedFragmentManager.markFragmentsChanged()
        }

        dialog.findViewById<View>(R.id.theme_dark).setOnClickListener {
            //主题设置
            applyNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            //将主题选择存到sp文件
            SPStaticUtils.put("SP_KEY_THEME_TYPE", 2)
            findViewById<TextView>(R.id.tv_theme).text = "深色主题"
            dialog.dismiss()
            //标记Fragment需要刷新
            ThemeChangedFragmentManager.markFragmentsChanged()
        }

        dialog.findViewById<View>(R.id.theme_follow).setOnClickListener {
            //主题设置
            applyNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            //将主题选择存到sp文件
            SPStaticUtils.put("SP_KEY_THEME_TYPE", -1)
            findViewById<TextView>(R.id.tv_theme).text = "跟随系统"
            dialog.dismiss()
            //标记Fragment需要刷新
            ThemeChangedFragmentManager.markFragmentsChanged()
        }

        dialog.show()
    }

    /**
     * 记一笔交易类型
     */
    private fun showTradeTypeDialog(){
        // Each option stores the code that initView maps back to the same text: 0 支出, 1 收入, 2 应付款,
        // 3 应收款.
        val dialog = Dialog(this, R.style.TransparentDialog)
        dialog.setContentView(R.layout.dialog_trade_type)
        val display = this.windowManager.defaultDisplay
        val window = dialog.window
        if (window != null) {
            val params = window.attributes
            params.width = (display.width * 0.8).toInt()
            window.attributes = params
        }

        dialog.findViewById<View>(R.id.payout).setOnClickListener {
            SPStaticUtils.put("SP_KEY_TRADE_TYPE_TAKE_ACCOUNT", 0)
            findViewById<TextView>(R.id.trade_type_select).text = "支出"
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.income).setOnClickListener {
            SPStaticUtils.put("SP_KEY_TRADE_TYPE_TAKE_ACCOUNT", 1)
            findViewById<TextView>(R.id.trade_type_select).text = "收入"
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.payable).setOnClickListener {
            SPStaticUtils.put("SP_KEY_TRADE_TYPE_TAKE_ACCOUNT", 2)
            findViewById<TextView>(R.id.trade_type_select).text = "应付款"
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.receivable).setOnClickListener {
            SPStaticUtils.put("SP_KEY_TRADE_TYPE_TAKE_ACCOUNT", 3)
            findViewById<TextView>(R.id.trade_type_select).text = "应收款"
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * A refusal or an error shows a toast and runs revert. The subscription is not tied to
     * autoDisposeScope.
     */
    @SuppressLint("AutoDispose", "CheckResult")
    private fun updateUserExtra(extra: UserExtra, revert: () -> Unit) {
        // The map step saves the extra to the local database and the current user only when
        // isResultOk is true. It then passes that flag on, so refusal and success reach the
        // subscriber as false and true.
        val source = BkApp.apiService.updateUserExtra(extra)
                .map {
                    if (it.isResultOk) {
                        //更新本地数据库
                        BkDb.getInstance().userExtraDao().update(extra)
                        //更新本地内存用户
                        BkApp.currUser.userExtra = extra
                    }
                    it.isResultOk
                }

        source.applySingleSchedulers()
                .subscribe({
                    // Revert first restores the flag and then flips the switch. The flip fires the
                    // switch listener, which sees the stored flag matching the switch again and
                    // returns without another request.
                    if (!it) { showActivityToast("设置失败"); revert() }
                }, {
                    // A network or parsing error takes the same path as a refused result. The
                    // local database is untouched in both cases, because the save happens only in
                    // the map step.
                    showActivityToast("设置失败"); revert()
                })
    }
}
