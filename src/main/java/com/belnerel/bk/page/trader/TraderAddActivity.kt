/*
 * Screen for creating or editing one trader record. The launcher intents choose add or edit mode,
 * and onCreate either fills the views from the passed Trader or builds a fresh one. mTrader is the
 * shared state: the contact import, type, gender, birthday and avatar pickers each write their
 * choice into both a view and mTrader. Saving copies the text fields in, then either writes
 * locally for visitor users or calls the API and mirrors the result into the local DB; it then
 * posts a TraderEvent and finishes. Deletion follows the same API, DB, event and finish path.
 */
package com.belnerel.bk.page.trader

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.PermissionUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.ContactInfo
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.AvatarUtil
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import de.hdodenhof.circleimageview.CircleImageView
import app.dialog.AvatarSelectDialog
import app.dialog.DatePickerDialogFragment
import app.event.TraderEvent
import java.util.Calendar

/**
 * Also serves as the click listener for every tappable row registered in initViews, dispatching by
 * view id in onClick.
 */
class TraderAddActivity : BaseActivity(), View.OnClickListener {
    /**
     * Assigned in readIntent for edit mode or in initNewTrader for add mode; being lateinit, any
     * read before onCreate reaches one of those throws.
     */
    private lateinit var mTrader: Trader
    /**
     * Decided only by the PARAM_OP_TYPE extra; it selects the title, the delete action, update
     * versus add on the API, and the event op code.
     */
    private var editMode = false
    /**
     * This dialog and the two below are built on first use and reused on later taps, so their
     * listeners are wired only once.
     */
    private var genderDialog: Dialog? = null
    private var birthdayPicker: DatePickerDialogFragment? = null
    private var traderTypeDialog: Dialog? = null
    private val contactPermissions = arrayOf(Manifest.permission.READ_CONTACTS)

    /**
     * readIntent must run before initViews, because the title and the delete action depend on
     * editMode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trader_add)
        readIntent(intent)
        initViews()
        if (editMode) {
            bindTraderToViews()
        } else {
            initNewTrader()
        }
    }

    /**
     * Request code 0 is the contact picker, started both directly and from
     * ContactPermissionCallback; a cancelled picker or a missing extra leaves the form untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 0) {
            val contactInfo = data?.getParcelableExtra<ContactInfo>("PARAM_CONTACT") ?: return
            // Writes into mTrader as well as the views, although saveTrader later re-reads both
            // fields from the views anyway.
            mTrader.name = contactInfo.userName
            mTrader.phone = contactInfo.mobilePhone
            findViewById<ClearEditText>(R.id.name).apply {
                setText(contactInfo.userName)
                // Places the cursor after the imported text, e.g. a 3-character name gives
                // selection index 3.
                setSelection(contactInfo.userName.length)
            }
            findViewById<ClearEditText>(R.id.phone).apply {
                setText(contactInfo.mobilePhone)
                setSelection(contactInfo.mobilePhone.length)
            }
        }
    }

    /**
     * Each id handled here matches a listener registered in initViews; unknown ids are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.trader_type_layout -> showTraderTypeDialog()
            R.id.gender_layout -> showGenderDialog()
            R.id.birthday_layout -> showBirthdayPicker()
            R.id.save -> saveTrader()
            R.id.sel_contact_layout -> checkPermissionAndSelContact()
            R.id.trader_img_layout -> {
                // The keyboard is hidden first and the avatar dialog delayed 500 ms, so the dialog
                // does not open while the soft input is still closing.
                if (KeyboardUtils.isSoftInputVisible(this)) {
                    KeyboardUtils.hideSoftInput(this)
                    BkApp.mainHandler.postDelayed({ showAvatarDialog() }, 500L)
                } else {
                    showAvatarDialog()
                }
            }
        }
    }

    /**
     * Edit mode only when the extra equals 1; createNewIntent passes 0 and a missing extra reads
     * as -1, both meaning add mode.
     */
    private fun readIntent(intent: Intent) {
        val editOperation = 1 == intent.getIntExtra("PARAM_OP_TYPE", -1)
        editMode = editOperation
        if (editOperation) {
            // If the parcelable is absent, an empty Trader is edited rather than crashing on the
            // lateinit field.
            mTrader = intent.getParcelableExtra<Trader>("PARAM_TRADER") ?: Trader()
        }
    }

    /**
     * The trader type defaults to 1 when the extra is missing; gender -1 marks it as unset, which
     * bindTraderToViews renders as an empty label.
     */
    private fun initNewTrader() {
        val traderType = intent.getIntExtra("PARAM_TRADER_TYPE", 1)
        mTrader = Trader(
            traderId = UuidUtil.generateUuid(),
            groupId = BkApp.currGroupId(),
            userId = BkApp.currUserId(),
            traderType = traderType,
            gender = -1,
            userAvatar = AvatarUtil.getRandomAvatar()
        )
        // Code-to-label mapping: 0 customer, 1 supplier, 3 personnel, 4 contact units; 2 and any
        // unknown code fall to the "other" label.
        findViewById<TextView>(R.id.trader_type).text = getString(
            when (traderType) {
                1 -> R.string.trader_type_supplier
                0 -> R.string.trader_type_customer
                3 -> R.string.trader_type_personnel
                4 -> R.string.trader_type_contact_units
                else -> R.string.trader_type_other
            }
        )
        val avatar = findViewById<CircleImageView>(R.id.user_avatar)
        avatar.setImageDrawable(DrawableUtils.getDrawableByName(mTrader.userAvatar))
    }

    /**
     * Edit-mode only: copies each stored field into its view; the type mapping repeats the one in
     * initNewTrader and must stay in step with it.
     */
    private fun bindTraderToViews() {
        findViewById<ClearEditText>(R.id.name).apply {
            setText(mTrader.name)
            // length() here is the edit text's own length, so the cursor lands after the loaded
            // name.
            setSelection(length())
        }
        findViewById<TextView>(R.id.trader_type).text = getString(
            when (mTrader.traderType) {
                1 -> R.string.trader_type_supplier
                0 -> R.string.trader_type_customer
                3 -> R.string.trader_type_personnel
                4 -> R.string.trader_type_contact_units
                else -> R.string.trader_type_other
            }
        )
        // -1 shows nothing, 0 shows the male label, and every other value, including 1, shows the
        // female label.
        findViewById<TextView>(R.id.gender).text =
            when (mTrader.gender) {
                -1 -> ""
                0 -> "男"
                else -> "女"
            }
        findViewById<ClearEditText>(R.id.phone).setText(mTrader.phone)
        findViewById<ClearEditText>(R.id.weixin).setText(mTrader.weiXin)
        findViewById<ClearEditText>(R.id.memo).setText(mTrader.memo)
        findViewById<TextView>(R.id.birthday).setText(mTrader.birthday)
        // The default avatar is stored back into mTrader, so a later save persists it, not just
        // displays it.
        if (TextUtils.isEmpty(mTrader.userAvatar)) {
            mTrader.userAvatar = AvatarUtil.getDefaultAvatar()
        }
        findViewById<CircleImageView>(R.id.user_avatar).setImageDrawable(DrawableUtils.getDrawableByName(mTrader.userAvatar))
    }

    /**
     * Sets up the toolbar, listeners and input limits; it reads editMode, so it depends on
     * readIntent having run.
     */
    private fun initViews() {
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText(
            if (editMode) {
                "编辑交易方"
            } else {
                "添加交易方"
            }
        )
        if (editMode) {
            // The delete action exists only in edit mode, since a new trader has nothing to delete
            // yet.
            ToolbarHelper.showRightText("删除")
            ToolbarHelper.setRightActionListener(object : ToolbarHelper.ClickListener {
                override fun onClick() {
                    showDeleteConfirm()
                }
            })
        }

        findViewById<ClearEditText>(R.id.name).requestFocus()
        // The memo field accepts at most 15 characters of input.
        BkUtil.setMaxInputLength(findViewById<ClearEditText>(R.id.memo), 15)

        findViewById<RelativeLayout>(R.id.trader_type_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.gender_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.birthday_layout).setOnClickListener(this)
        findViewById<TextView>(R.id.save).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.sel_contact_layout).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.trader_img_layout).setOnClickListener(this)

        // Keyboard display is delayed 200 ms after focusing the name field, giving the window time
        // to attach before showing the soft input.
        BkApp.mainHandler.postDelayed({ KeyboardUtils.showSoftInput(findViewById<ClearEditText>(R.id.name)) }, 200L)
    }

    /**
     * The check marks are initialised from mTrader.traderType only when the dialog is first built;
     * afterwards each row's handler keeps exactly one mark visible, so reopening shows the last
     * choice.
     */
    private fun showTraderTypeDialog() {
        if (null == traderTypeDialog) {
            val dialog = Dialog(this, R.style.OptionDialog)
            dialog.setContentView(R.layout.dialog_trader_type)
            val display = windowManager.defaultDisplay
            val window = dialog.window
            window?.let {
                val rp = it.attributes
                // The dialog is sized to 80% of the display width, e.g. a 1080 px wide display
                // gives 864 px.
                rp.width = (display.width * 0.8).toInt()
                it.attributes = rp
            }
            // trader types: 0 customer, 1 supplier, 2 other, 3 personnel, 4 contact units
            val traderType = mTrader.traderType
            dialog.findViewById<ImageView>(R.id.supplier_sel).visibility =
                if (traderType == 1) View.VISIBLE else View.INVISIBLE
            dialog.findViewById<ImageView>(R.id.customer_sel).visibility =
                if (traderType == 0) View.VISIBLE else View.INVISIBLE
            dialog.findViewById<ImageView>(R.id.contact_units_sel).visibility =
                if (traderType == 4) View.VISIBLE else View.INVISIBLE

            dialog.findViewById<ImageView>(R.id.personnel_sel).visibility =
                if (traderType == 3) View.VISIBLE else View.INVISIBLE
            dialog.findViewById<ImageView>(R.id.other_sel).visibility =
                if (traderType == 2) View.VISIBLE else View.INVISIBLE

            // Each row handler below follows the same steps: update the label, set the numeric
            // code on mTrader, show only its own mark, then dismiss.
            dialog.findViewById<FrameLayout>(R.id.supplier_layout).setOnClickListener {
                findViewById<TextView>(R.id.trader_type).text = getString(R.string.trader_type_supplier)
                mTrader.traderType = 1
                dialog.findViewById<ImageView>(R.id.supplier_sel).visibility = View.VISIBLE
                dialog.findViewById<ImageView>(R.id.customer_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.personnel_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.other_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.contact_units_sel).visibility = View.INVISIBLE
                dialog.dismiss()
            }

            dialog.findViewById<FrameLayout>(R.id.customer_layout).setOnClickListener {
                findViewById<TextView>(R.id.trader_type).text = getString(R.string.trader_type_customer)
                mTrader.traderType = 0
                dialog.findViewById<ImageView>(R.id.supplier_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.customer_sel).visibility = View.VISIBLE
                dialog.findViewById<ImageView>(R.id.personnel_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.other_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.contact_units_sel).visibility = View.INVISIBLE
                dialog.dismiss()
            }

            dialog.findViewById<FrameLayout>(R.id.contact_units_layout).setOnClickListener {
                findViewById<TextView>(R.id.trader_type).text = getString(R.string.trader_type_contact_units)
                mTrader.traderType = 4
                dialog.findViewById<ImageView>(R.id.contact_units_sel).visibility = View.VISIBLE
                dialog.findViewById<ImageView>(R.id.supplier_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.customer_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.personnel_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.other_sel).visibility = View.INVISIBLE
                dialog.dismiss()
            }

            dialog.findViewById<FrameLayout>(R.id.personnel_layout).setOnClickListener {
                findViewById<TextView>(R.id.trader_type).text = getString(R.string.trader_type_personnel)
                mTrader.traderType = 3
                dialog.findViewById<ImageView>(R.id.supplier_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.customer_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.personnel_sel).visibility = View.VISIBLE
                dialog.findViewById<ImageView>(R.id.other_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.contact_units_sel).visibility = View.INVISIBLE
                dialog.dismiss()
            }

            dialog.findViewById<FrameLayout>(R.id.other_layout).setOnClickListener {
                findViewById<TextView>(R.id.trader_type).text = getString(R.string.trader_type_other)
                mTrader.traderType = 2
                dialog.findViewById<ImageView>(R.id.supplier_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.customer_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.personnel_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.other_sel).visibility = View.VISIBLE
                dialog.findViewById<ImageView>(R.id.contact_units_sel).visibility = View.INVISIBLE
                dialog.dismiss()
            }
            traderTypeDialog = dialog
        }
        traderTypeDialog?.show()
    }

    /**
     * Same caching and 80% width as the type dialog; choosing a row sets gender 0 or 1 and updates
     * the label and marks.
     */
    private fun showGenderDialog() {
        if (null == genderDialog) {
            val dialog = Dialog(this, R.style.OptionDialog)
            dialog.setContentView(R.layout.dialog_gender)
            val display = windowManager.defaultDisplay
            val window = dialog.window
            window?.let {
                val rp = it.attributes
                rp.width = (display.width * 0.8).toInt()
                it.attributes = rp
            }

            // The check marks are only set by these handlers, not from mTrader.gender when the
            // dialog is built.
            dialog.findViewById<FrameLayout>(R.id.man_layout).setOnClickListener {
                findViewById<TextView>(R.id.gender).text = "男"
                mTrader.gender = 0
                dialog.findViewById<ImageView>(R.id.man_sel).visibility = View.VISIBLE
                dialog.findViewById<ImageView>(R.id.women_sel).visibility = View.INVISIBLE
                dialog.dismiss()
            }
            dialog.findViewById<FrameLayout>(R.id.women_layout).setOnClickListener {
                findViewById<TextView>(R.id.gender).text = "女"
                mTrader.gender = 1
                dialog.findViewById<ImageView>(R.id.man_sel).visibility = View.INVISIBLE
                dialog.findViewById<ImageView>(R.id.women_sel).visibility = View.VISIBLE
                dialog.dismiss()
            }
            genderDialog = dialog
        }
        genderDialog?.show()
    }

    /**
     * The picker fragment is created once; before every show it is moved to the trader's stored
     * birthday, if any.
     */
    private fun showBirthdayPicker() {
        if (null == birthdayPicker) {
            birthdayPicker = DatePickerDialogFragment().apply {
                setShowAnimation(true)
                setOnDateSetListener(object : DatePickerDialogFragment.OnDateSetListener {
                    override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
                        val calendar = DateUtils.getZeroTimeCalendar()
                        // Sets year, month and day in one call on a midnight calendar; month is
                        // zero-based, so onDateSet(1990, 0, 1) gives 1 January 1990.
                        calendar[year, month] = dayOfMonth
                        val bir = calendar.time
                        val format = DateUtils.formatDate(bir)
                        findViewById<TextView>(R.id.birthday).setText(format)
                        // The formatted string, not a Date, is what the trader stores and what
                        // showBirthdayPicker later parses back.
                        mTrader.birthday = format
                    }
                })
                // Start date used while the trader has no birthday yet.
                setDate(1990, 0, 1)
            }
        }

        // A stored birthday overrides the start date each time, so the picker opens on the saved
        // value.
        if (!TextUtils.isEmpty(mTrader.birthday)) {
            val bir = DateUtils.parseDate(mTrader.birthday!!)
            val calendar = DateUtils.getZeroTimeCalendar()
            calendar.setTime(bir)
            birthdayPicker?.setDate(
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH]
            )
        }
        birthdayPicker?.show(supportFragmentManager, "DatePickerDialog")
    }

    /**
     * Unlike the other pickers, a new avatar dialog is created on every tap.
     */
    private fun showAvatarDialog() {
        val coverSelectDialog = AvatarSelectDialog().apply {
            setShowAnimation(true)
            setOnCoverSelectListener(object : AvatarSelectDialog.CoverSelectListener {
                override fun onCoverSelected(cover: String) {
                    findViewById<CircleImageView>(R.id.user_avatar).setImageDrawable(DrawableUtils.getDrawableByName(cover))
                    // Only the avatar name is stored; the drawable is resolved from it by name
                    // wherever it is shown.
                    mTrader.userAvatar = cover
                }
            })
        }
        coverSelectDialog.show(supportFragmentManager, "CoverSelDialog")
    }

    /**
     * Deletion needs explicit confirmation; the negative button just closes the dialog.
     */
    private fun showDeleteConfirm() {
        AlertDialog.Builder(this)
            .setTitle("温馨提示")
            .setMessage("该交易方信息将被删除，相关交易记录会保留，确定删除吗？")
            .setPositiveButton("删除") { dialog, _ ->
                dialog.dismiss()
                deleteTrader()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * If the permission is already held the picker opens at once; otherwise an in-app explanation
     * comes before the system request.
     */
    private fun checkPermissionAndSelContact() {
        if (PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) {
            startActivityForResult(
                Intent(this, ContactInfoActivity::class.java),
                0
            )
        } else {
            BkUtil.showConfirmDialog(
                this,
                "申请读取通讯权限",
                "为了快速从通讯录添加交易方，需要授予应用读取通讯录权限，是否授予",
                "授予",
                "不授予",
                { PermissionUtils.permission(*contactPermissions).callback(ContactPermissionCallback(this)).request() },
                { showActivityToast("请授予读取通讯录权限") }
            )
        }
    }

    /**
     * Validates the name, copies the text fields into mTrader, then picks local or remote saving
     * by user type.
     */
    private fun saveTrader() {
        // Trims characters up to and including space from both ends, e.g. "  Tom\n" becomes "Tom";
        // an all-blank name stops the save with a toast and changes nothing.
        val strName = findViewById<ClearEditText>(R.id.name).text.toString().trim { it <= ' ' }
        if (TextUtils.isEmpty(strName)) {
            showActivityToast("姓名不能为空哦")
            return
        }
        mTrader.name = strName
        // Phone and WeChat are stored exactly as typed, without trimming, and may be empty.
        mTrader.phone = findViewById<ClearEditText>(R.id.phone).text.toString()
        mTrader.weiXin = findViewById<ClearEditText>(R.id.weixin).text.toString()
        val memo = findViewById<ClearEditText>(R.id.memo).text
        // A blank memo clears mTrader.memo.
        mTrader.memo = memo?.toString()?.trim() ?: ""

        // Visitor users save only to the local DAO; all others go through the API.
        if (BkApp.currUser.userIsVisitor()) {
            saveVisitorTrader()
        } else {
            submitTrader()
        }
    }

    /**
     * The network is checked before building the call, so offline saves stop with a toast and
     * nothing is written.
     */
    private fun submitTrader() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }

        // editMode picks update versus add on the same API service, and later the DAO mode and the
        // event op code.
        val apiCall = if (editMode) {
            BkApp.apiService.updateTrader(mTrader)
        } else {
            BkApp.apiService.addTrader(mTrader)
        }
        // Each response maps to an OptionalValue: present only when the result is OK and carries
        // data, empty otherwise.
        apiCall.map {
            if (it.isResultOk) {
                if (it.data == null) {
                    OptionalValue.empty()
                } else {
                    // The record returned by the server, not the local mTrader, is what gets
                    // written to the local DB and posted in the event.
                    BkDb.instance.traderDao().addModifyTrader(it.data!!, editMode)
                    OptionalValue.of(it.data!!)
                }
            } else {
                // A failed result shows the server's description and yields empty, so the screen
                // stays open for another try.
                showActivityToast(it.desc)
                OptionalValue.empty()
            }
        }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ v ->
                if (v.isPresent) {
                    // Only a present value reaches this branch; an OK response without data closes
                    // nothing and shows nothing.
                    showActivityToast(if (editMode) "修改成功" else "添加成功")
                    // event op: 0 add, 1 modify, 2 delete
                    BkApp.eventBus.post(
                        TraderEvent(
                            v.get(),
                            if (editMode) 1 else 0
                        )
                    )
                    finish()
                }
            }, { e ->
                showActivityToast(if (editMode) "修改失败" else "添加失败")
                // Errors from the call or from the DB write in map end here; the form stays open.
                LogUtils.e("addModifyTrader failed->", e)
            })
    }

    /**
     * Writes through the DAO only, with no network check, and posts whatever trader the DAO emits.
     */
    private fun saveVisitorTrader() {
        BkDb.instance.traderDao().addVisitorUserTrader(mTrader).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ trader ->
                showActivityToast("添加成功")
                // The op code still follows editMode, so a visitor editing a trader posts a modify
                // event.
                BkApp.eventBus.post(
                    TraderEvent(
                        trader,
                        if (editMode) 1 else 0
                    )
                )
                finish()
            }, { e ->
                showActivityToast("添加失败")
                LogUtils.e("addVisitorUserTrader failed->", e)
            })
    }

    /**
     * Same flow as submitTrader: network check, API call, local DB mirror, event, finish.
     */
    private fun deleteTrader() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }

        BkApp.apiService.deleteTrader(mTrader).map {
            if (it.isResultOk) {
                if (it.data == null) {
                    OptionalValue.empty()
                } else {
                    // The local copy is removed only after the server confirms and returns the
                    // record.
                    BkDb.instance.traderDao().deleteTrader(it.data!!)
                    OptionalValue.of(it.data!!)
                }
            } else {
                showActivityToast(it.desc)
                OptionalValue.empty()
            }
        }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ v ->
                if (v.isPresent) {
                    showActivityToast("删除成功")
                    // Op 2 tells subscribers the trader was deleted.
                    BkApp.eventBus.post(TraderEvent(v.get(), 2))
                    finish()
                }
            }, { e ->
                showActivityToast("删除失败")
                LogUtils.e("deleteTrader failed->", e)
            })
    }

    /**
     * These factories are the intended way to start this screen, since onCreate relies on the
     * extras they set.
     */
    companion object Launcher {
        /**
         * Op 0 selects add mode; traderType preselects the type that initNewTrader shows.
         */
        fun createNewIntent(traderType: Int): Intent {
            return Intent(BkApp.appContext, TraderAddActivity::class.java).apply {
                putExtra("PARAM_TRADER_TYPE", traderType)
                putExtra("PARAM_OP_TYPE", 0)
            }
        }

        /**
         * Op 1 selects edit mode and carries the trader to edit as a parcelable.
         */
        fun createEditIntent(trader: Trader): Intent {
            return Intent(BkApp.appContext, TraderAddActivity::class.java).apply {
                putExtra("PARAM_TRADER", trader)
                putExtra("PARAM_OP_TYPE", 1)
            }
        }
    }
}
