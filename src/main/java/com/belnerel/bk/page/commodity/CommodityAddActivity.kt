/*
 * Runs a form that either adds a new commodity or modifies an existing one, then saves it locally
 * for visitors or through the API for everyone else. onCreate reads the intent, builds the views,
 * then either fills the form from the passed commodity or creates a fresh one, and only after that
 * subscribes to type events. The shared commodity object collects picker results, switch changes
 * and typed fields, and validateAndSave checks it against duplicates before saving. Picked images
 * go through an Rx chain into imageList and the grid adapter together. After a successful save the
 * screen either finishes or clears itself for another entry.
 */
package com.belnerel.bk.page.commodity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.ImageSelectAdapter
import com.belnerel.bk.bean.net.CommodityData
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.dao.CommodityUnitDao
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.db.table.CommodityUnit
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.net.ApiResult
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.ImageActivity
import com.belnerel.bk.showToast
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ImageUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import app.event.CommodityEvent
import app.event.CommodityTypeEvent
import io.reactivex.Flowable
import java.io.File
import com.blankj.utilcode.util.NetworkUtils

/**
 * Also serves as the click listener for the save, add-again, unit and type rows, which initViews
 * registers.
 */
class CommodityAddActivity : BaseActivity(), View.OnClickListener {

    private var imageAdapter: ImageSelectAdapter? = null
    /**
     * Stays in step with imageAdapter on every add, delete and reset path; onImagesLoaded replaces
     * it with the list loaded for a modified commodity. The add button refuses once it holds one
     * image.
     */
    private var imageList: MutableList<Image> = ArrayList(1)

    /**
     * resetForm sets this to false, so every save after add-again goes through addCommodity even
     * if the screen opened in modify mode.
     */
    private var isModify: Boolean = false
    /**
     * Reading this before readIntentExtras or initNewCommodity assigns it throws
     * UninitializedPropertyAccessException, hence the order of calls in onCreate.
     */
    private lateinit var commodity: Commodity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_commodity_add)
        val intent = intent
        readIntentExtras(intent)

        initViews()

        if (isModify) {
            fillForm()
        } else {
            initNewCommodity()
        }

        subscribeEvents()
    }

    private fun subscribeEvents() {
        // Only an event whose type id matches the commodity's current type updates the label, so a
        // rename made elsewhere shows here; events carrying a null type are skipped.
        BkApp.eventBus.observeEvents()
                .`as`(autoDisposeScope())
                .subscribe { event ->
                    if (event is CommodityTypeEvent) {
                        val commodityType = event.commodityType ?: return@subscribe
                        if (commodity.commodityTypeId == commodityType.commodityTypeId) {
                            findViewById<TextView>(R.id.commodity_type).text = commodityType.name
                        }
                    }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled pickers leave the commodity's unit, type and images as they were.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            // 拍照
            528 -> {
                // A null path ends this branch, and an empty path is skipped too.
                val path: String = ImageUtils.getPhotoPath() ?: return
                if (!TextUtils.isEmpty(path)) {
                    onImagesPicked(listOf(ImageUtils.getFileUri(File(path))))
                }
            }
            // 相册选图
            529 -> {
                // A missing extra gives null, which onImagesPicked ignores.
                val images = data?.getParcelableArrayListExtra<Uri>("selector_results_uri")
                onImagesPicked(images)
            }
            RESULT_CODE_SELECT_COMMODITY_UNIT -> {
                val commodityUnit: CommodityUnit = data?.getParcelableExtra("PARAM_UNIT") ?: return
                // The id goes onto commodity, where validateAndSave checks it; the name is only
                // shown.
                commodity.unitId = commodityUnit.commodityUnitId
                findViewById<TextView>(R.id.unit).text = commodityUnit.name
            }
            RESULT_CODE_SELECT_COMMODITY_TYPE -> {
                val commodityType: CommodityType = data?.getParcelableExtra("PARAM_COMMODITY_TYPE")?:return
                commodity.commodityTypeId = commodityType.commodityTypeId
                findViewById<TextView>(R.id.commodity_type).text = commodityType.name
            }
        }
    }

    @SuppressLint("CheckResult", "AutoDispose")
    private fun onImagesPicked(uriList: List<Uri>?) {
        // Nothing happens for a null or empty selection, not even the waiting toast.
        if (uriList == null || uriList.isEmpty()) {
            return
        }
        showToast("图片存储中，请稍后...")
        // Each URI is compressed into its own file under a fresh UUID name. The whole batch
        // reaches the adapter only after every URI has been processed. imageList is appended with
        // the batch on the main thread, together with the adapter.
        Flowable.fromIterable(uriList)
                .map { uri -> copyImageFromUri(this@CommodityAddActivity, uri) }
                .toList().applySingleSchedulers()
                .subscribe({ images ->
                    saveSelectedImagesOnNext(this@CommodityAddActivity, images)
                }, { error ->
                    onImagesSaveError(this@CommodityAddActivity, error)
                })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.save -> {
                validateAndSave(false)

            }
            R.id.add_again -> {
                validateAndSave(true)
            }
            R.id.unit_layout -> {
                val intent = Intent(this, CommodityUnitActivity::class.java)
                startActivityForResult(intent, RESULT_CODE_SELECT_COMMODITY_UNIT)
            }
            R.id.commodity_type_layout -> {
                // Visitors get the login dialog first. Of the rest, only VIP users whose
                // useCommodityType is not 0 can open the type picker.
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(this)
                    return
                }
                if (BkApp.currUser.isUserVip) {
                    if (BkApp.currUser.userExtra.useCommodityType==0) {
                        showToast("请先在我的页面启用产品分类功能")
                        return
                    }
                    startActivityForResult(Intent(this, CommodityTypeActivity::class.java), RESULT_CODE_SELECT_COMMODITY_TYPE)
                } else {
                    BkUtil.showOpenVipTip(this, "开通会员才能选择产品分类哦！")
                }
            }
            else -> {
            }
        }
    }

    private fun validateAndSave(addAgain: Boolean) {
        // The predicate trims every character up to and including a space, so control characters
        // are stripped as well.
        val name = findViewById<ClearEditText>(R.id.name).text.toString().trim { it <= ' ' }
        // A blank name is refused here.
        if (TextUtils.isEmpty(name)) {
            showToast("请输入名称")
            return
        }
        commodity.name = name
        val priceInValue = findViewById<AppCompatEditText>(R.id.price_in).text.toString().trim { it <= ' ' }
        // An empty field leaves whatever priceIn the commodity already holds.
        if (!TextUtils.isEmpty(priceInValue)) {
            commodity.priceIn = BkUtil.keepDecimalPlaces(2, java.lang.Double.valueOf(priceInValue))
        }
        // Name and priceIn are already written onto commodity when this check fails, so they stay
        // there for the next attempt.
        if (TextUtils.isEmpty(commodity.unitId)) {
            showToast("请输入单位")
            return
        }
        val priceOutValue = findViewById<AppCompatEditText>(R.id.price_out).text.toString().trim()
        if (!TextUtils.isEmpty(priceOutValue)) {
            commodity.priceOut = BkUtil.keepDecimalPlaces(2, java.lang.Double.valueOf(priceOutValue))
        }
        val specification = findViewById<ClearEditText>(R.id.specification).text.toString().trim()
        if (!TextUtils.isEmpty(specification)) {
            commodity.specification = specification
        }
        val memo = findViewById<ClearEditText>(R.id.memo).text.toString().trim()
        // Unlike specification, memo is always assigned, so an empty field saves an empty memo.
        commodity.memo = memo

        // The query gets the group, this commodity's own id, name, priceIn, unitId and
        // warehouseId. A match is refused when both specifications are empty or both are equal: an
        // existing "500g" blocks a new "500g" but allows "1kg", and an existing empty one allows
        // any non-empty one.
        val sameCommodityInWarehouse = findSameCommodityInWarehouse()
        if (sameCommodityInWarehouse != null) {
            if (TextUtils.isEmpty(sameCommodityInWarehouse.specification)) {
                if (TextUtils.isEmpty(commodity.specification)) {
                    showToast("该产品已经存在,请勿重复添加")
                    return
                }
            } else {
                if (TextUtils.equals(sameCommodityInWarehouse.specification, commodity.specification)) {
                    showToast("该产品已经存在,请勿重复添加")
                    return
                }
            }
        }

        // Specifications compare the same way as above. When they match, the commodity takes the
        // other warehouse's sameCommodityId. When they differ, it keeps the one from
        // initNewCommodity.
        val sameCommodityInOtherWarehouse = findSameCommodityInOtherWarehouse()
        if (sameCommodityInOtherWarehouse != null) {
            //判断规格是否相同
            var commoditySpecificationIsSame = true
            if (TextUtils.isEmpty(sameCommodityInOtherWarehouse.specification)) {
                if (TextUtils.isEmpty(commodity.specification)) {
                } else {
                    commoditySpecificationIsSame = false
                }
            } else {
                if (!TextUtils.equals(sameCommodityInOtherWarehouse.specification, commodity.specification)) {
                    commoditySpecificationIsSame = false
                }
            }

            if (commoditySpecificationIsSame) {
                commodity.sameCommodityId = sameCommodityInOtherWarehouse.sameCommodityId
                //图片改为关联到其他仓库中的同款产品
                for (image in imageList) {
                    image.foreignId = commodity.sameCommodityId
                }
            }
        }
        // Visitors save only to the local database. Other users go through the API, which also
        // writes locally on success.
        if (BkApp.currUser.userIsVisitor()) {
            saveVisitorCommodity(addAgain)
        } else {
            submitToServer(addAgain)
        }
    }

    private fun saveVisitorCommodity(addAgain: Boolean) {
        BkDb.getInstance().commodityDao().addVisitorUserCommodity(commodity)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ success ->
                    onVisitorSaveSuccess(addAgain, this@CommodityAddActivity, success)
                }, { error -> onVisitorSaveError(this@CommodityAddActivity, error) })
    }

    private fun onVisitorSaveError(activity: CommodityAddActivity, error: Throwable) {
        activity.showActivityToast("添加失败")
        LogUtils.e("addVisitorUserCommodity failed->", error)
    }

    /**
     * A false result from the DAO produces neither a toast nor an event.
     */
    private fun onVisitorSaveSuccess(addAgain: Boolean, activity: CommodityAddActivity, success: Boolean) {
        if (success) {
            if (addAgain) {
                activity.showSuccessDialog()
                // A copy is posted, since resetForm clears the commodity before the event arrives.
                BkApp.eventBus.post(CommodityEvent(commodity.copy()))
                activity.resetForm()

            } else {
                activity.showActivityToast(if (activity.isModify) "修改成功" else "添加成功")
                // The commodity itself is posted without a copy, since finish follows and nothing
                // resets it.
                BkApp.eventBus.post(CommodityEvent(commodity))
                activity.finish()
            }
        }
    }

    private fun submitToServer(addAgain: Boolean) {
        // Without a connection nothing is sent, but the fields already written onto commodity
        // remain.
        if (!NetworkUtils.isConnected()) {
            showToast("请检查网络连接")
            return
        }

        val commodityData = CommodityData(commodity, imageList)
        // isModify picks the endpoint, so it must be correct at the moment of saving.
        val obs = when {
            isModify -> BkApp.apiService.modifyCommodity(commodityData)
            else -> BkApp.apiService.addCommodity(commodityData)
        }

        // handleSaveResult runs inside the chain, so the local database write comes before
        // onSaveSuccess. A non-OK result turns into an empty OptionalValue rather than an error.
        obs.map { apiResult -> handleSaveResult(this@CommodityAddActivity, apiResult) }
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ result -> onSaveSuccess(addAgain, this@CommodityAddActivity, result) }, { error -> onSaveError(this@CommodityAddActivity, error) })
    }


    private fun findSameCommodityInOtherWarehouse(): Commodity? {
        return BkDb.getInstance().commodityDao().getSameCommodityInOtherWarehouse(BkApp.currGroupId(), commodity.commodityId, commodity.name, commodity.priceIn, commodity.unitId, commodity.warehouseId)
    }

    private fun findSameCommodityInWarehouse(): Commodity? {
        return BkDb.getInstance().commodityDao().getSameCommodityInWarehouse(BkApp.currGroupId(), commodity.commodityId, commodity.name, commodity.priceIn, commodity.unitId, commodity.warehouseId)
    }

    private fun readIntentExtras(intent: Intent) {
        // commodity is assigned here only when modifying. Otherwise initNewCommodity assigns it,
        // and it must be set before subscribeEvents or onActivityResult read it.
        isModify = intent.getBooleanExtra("PARAM_IS_MODIFY", false)
        if (isModify) {
            commodity = intent.getParcelableExtra(PARAM_COMMODITY) ?: Commodity()
        }
    }

    private fun initCommodityType() {
        // Type id "-1" shows the fixed label without a database lookup.
        if (commodity.commodityTypeId=="-1"){
            findViewById<TextView>(R.id.commodity_type).text = "未分类"
            return
        }
        BkDb.getInstance().commodityTypeDao().queryForId(this.commodity.commodityTypeId)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ commodityType: CommodityType? ->
                    onCommodityTypeLoaded(this@CommodityAddActivity, commodityType)
                }, { error ->
                    onCommodityTypeLoadError(this@CommodityAddActivity, error)
                })
    }

    private fun initNewCommodity() {
        // commodityId identifies this record alone. sameCommodityId groups the same product across
        // warehouses and serves as the foreign id of its images. A missing warehouse extra becomes
        // an empty string.
        val commodityId: String = UuidUtil.generateUuid()
        val sameCommodityId: String = UuidUtil.generateUuid()
        val warehouseId: String = intent.getStringExtra(PARAM_WAREHOUSE_ID)?:""

        commodity = Commodity(
                commodityId = commodityId
                , warehouseId = warehouseId
                , sameCommodityId = sameCommodityId
                , state = 1
                , commonUse = 0
                , userId = BkApp.currUserId()
                , groupId = BkApp.currGroupId())
    }

    private fun initImages() {
        // Images are looked up by sameCommodityId, the same key createImage writes into foreignId.
        BkDb.getInstance().imageDao()
                .getImageByForeignId(commodity.sameCommodityId)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ images: List<Image> ->
                    onImagesLoaded(this@CommodityAddActivity, images)
                }, { error -> onImagesLoadError(error) })
    }

    private fun fillForm() {
        findViewById<ClearEditText>(R.id.name).setText(commodity.name)
        findViewById<ClearEditText>(R.id.name).setSelection(findViewById<ClearEditText>(R.id.name).length())
        findViewById<ClearEditText>(R.id.name).requestFocus()

        // A priceIn of 0 leaves the field empty. priceOut is nullable and is shown whenever set,
        // even when it is 0.
        if (commodity.priceIn > 0) {
            findViewById<ClearEditText>(R.id.price_in).setText(BkUtil.formatMoney(commodity.priceIn))
        }
        if (commodity.priceOut != null) {
            findViewById<ClearEditText>(R.id.price_out).setText(BkUtil.formatMoney(commodity.priceOut!!))
        }
        findViewById<ClearEditText>(R.id.specification).setText(commodity.specification)
        findViewById<ClearEditText>(R.id.memo).setText(commodity.memo)

        // These three loads run independently, and each fills its own label or list when it
        // completes.
        initUnit()
        initImages()
        initCommodityType()
    }

    private fun initUnit() {
        val commodityUnitDao: CommodityUnitDao = BkDb.getInstance().commodityUnitDao()

        commodityUnitDao.queryForId(this.commodity.unitId)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ commodityUnit: CommodityUnit ->
                    onUnitLoaded(this@CommodityAddActivity,
                            commodityUnit)
                }, { error -> onUnitLoadError(this@CommodityAddActivity, error) })
    }

    private fun initViews() {
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        setupToolbar(toolbar)
        ToolbarHelper.setTitleText(if (isModify) "修改产品" else "添加产品")

        val nameEditText = findViewById<ClearEditText>(R.id.name)
        BkUtil.setMaxInputLength(nameEditText, 15)

        val priceInEditText = findViewById<ClearEditText>(R.id.price_in)
        BkUtil.setMoneyInputFilter(priceInEditText)

        val priceOutEditText = findViewById<ClearEditText>(R.id.price_out)
        BkUtil.setMoneyInputFilter(priceOutEditText)
        val specificationEditText = findViewById<ClearEditText>(R.id.specification)
        BkUtil.setMaxInputLength(specificationEditText, 15)
        val memoEditText = findViewById<ClearEditText>(R.id.memo)
        BkUtil.setMaxInputLength(memoEditText, 30)

        val imageListView = findViewById<RecyclerView>(R.id.img_list)
        // The 5 dp spacing goes to both the decoration and the adapter, so both use the same gap.
        val spanCount = 5
        imageListView.layoutManager = GridLayoutManager(this@CommodityAddActivity, spanCount)
        val space = SizeUtils.dp2px(5f)
        imageListView.addItemDecoration(SpacingDecoration(space))

        imageAdapter = ImageSelectAdapter(this@CommodityAddActivity, space, spanCount)

        imageAdapter!!.setListener(object : ImageSelectAdapter.OnImageActionListener<Image> {
            override fun onAddClick() {
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(this@CommodityAddActivity)
                    return
                }
                // At most one image is allowed; selectImages receives the current count.
                if (imageList.size > 0) {
                    showToast("最多只能添加一张图片")
                    return
                }
                BkUtil.selectImages(this@CommodityAddActivity, imageList.size)
            }

            override fun onDeleteImage(image: Image) {
                // The list and the adapter are removed from together so that they stay in step.
                imageList.remove(image)
                imageAdapter?.removeImage(image)
            }

            override fun onImageClick(clickImage: Image) {
                // The viewer gets every image name plus the position of the clicked one, matched
                // by imageName. With names a, b and c, clicking b opens at index 1; with no match
                // the index stays 0.
                val imageRecycledList = imageAdapter?.getImages() as ArrayList<Image>

                val images = ArrayList<String>()
                var index = 0
                for ((i, image) in imageRecycledList.withIndex()) {
                    images.add(image.imageName)
                    if (clickImage.imageName == image.imageName) {
                        index = i
                    }
                }
                this@CommodityAddActivity.startActivity(ImageActivity.newIntent(images, index))
            }
        })
        imageListView.adapter = imageAdapter

        // The switch writes commonUse straight onto commodity as 1 or 0.
        findViewById<Switch>(R.id.common_use_state).setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean -> onCommonUseChanged(this@CommodityAddActivity, button, isChecked) }

        findViewById<RelativeLayout>(R.id.unit_layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.commodity_type_layout).setOnClickListener(this)
        findViewById<TextView>(R.id.save).setOnClickListener(this)
        findViewById<TextView>(R.id.add_again).setOnClickListener(this)
    }

    /**
     * uploadState starts at 0. foreignId is the sameCommodityId at pick time, and validateAndSave
     * relinks the image if a match in another warehouse replaces it.
     */
    private fun createImage(imageName: String): Image {
        return Image(
                imageName = imageName
                , foreignId = commodity.sameCommodityId
                , uploadState = 0
                , userId = BkApp.currUserId()
                , groupId = BkApp.currGroupId())
    }

    /**
     * New commodityId and sameCommodityId values keep the next entry from overwriting this one.
     * commodityTypeId, warehouseId and the type label stay, so further entries go to the same
     * warehouse and type.
     */
    private fun resetForm() {
        commodity.commodityId = UuidUtil.generateUuid()
        isModify = false
        commodity.name = ""
        commodity.priceIn = 0.0
        commodity.priceOut = null
        commodity.specification = ""
        commodity.unitId = ""
        commodity.commonUse = 0
        commodity.sameCommodityId = UuidUtil.generateUuid()
        findViewById<ClearEditText>(R.id.name).setText("")
        findViewById<ClearEditText>(R.id.name).requestFocus()
        findViewById<ClearEditText>(R.id.price_in).setText("")
        findViewById<ClearEditText>(R.id.price_out).setText("")
        findViewById<ClearEditText>(R.id.specification).setText("")
        findViewById<ClearEditText>(R.id.memo).setText("")
        findViewById<Switch>(R.id.common_use_state).isChecked = false
        findViewById<TextView>(R.id.unit).text = ""
        imageList.clear()
        imageAdapter?.clearImages()
    }

    /**
     * The dialog closes itself after 1000 ms. If the keyboard is still visible then, it is hidden
     * 200 ms later.
     */
    private fun showSuccessDialog() {
        val saveDialog = Dialog(this@CommodityAddActivity, R.style.OptionDialog)
        saveDialog.setContentView(R.layout.dialog_commodity_save_hint)
        val text = saveDialog.findViewById<TextView>(R.id.text_hint)
        text.text = "保存成功，继续添加吧"
        saveDialog.show()
        BkApp.mainHandler.postDelayed({ dismissDialogAndHideKeyboard(saveDialog, this@CommodityAddActivity) }, 1000)
    }

    private fun dismissDialogAndHideKeyboard(dialog: Dialog, activity: CommodityAddActivity) {
        dialog.dismiss()
        if (KeyboardUtils.isSoftInputVisible(activity)) {
            BkApp.mainHandler.postDelayed({ hideKeyboard(activity) }, 200)
        }
    }

    private fun hideKeyboard(activity: CommodityAddActivity) {
        KeyboardUtils.hideSoftInput(activity)
    }

    companion object {

        /**
         * These request codes are passed to startActivityForResult and matched in
         * onActivityResult, so they must differ from 528 and 529.
         */
        private const val RESULT_CODE_SELECT_COMMODITY_UNIT = 16

        private const val RESULT_CODE_SELECT_COMMODITY_TYPE = 17


        /**
         * The modify flag key is written as a literal in readIntentExtras and both intent
         * builders, so all three must match.
         */
        private const val PARAM_COMMODITY = "PARAM_COMMODITY"
        private const val PARAM_WAREHOUSE_ID = "PARAM_WAREHOUSE_ID"

        /**
         * warehouseId becomes the warehouse of the new commodity built in initNewCommodity.
         */
        fun getAddIntent(warehouseId: String): Intent {
            val intent = Intent(BkApp.appContext, CommodityAddActivity::class.java)
            intent.putExtra(PARAM_WAREHOUSE_ID, warehouseId)
            intent.putExtra("PARAM_IS_MODIFY", false)
            return intent
        }

        /**
         * The commodity comes back through getParcelableExtra in readIntentExtras, falling back to
         * an empty Commodity if the extra is missing.
         */
        fun getModifyIntent(commodity: Commodity): Intent {
            val intent = Intent(BkApp.appContext, CommodityAddActivity::class.java)
            intent.putExtra(PARAM_COMMODITY, commodity)
            intent.putExtra("PARAM_IS_MODIFY", true)
            return intent
        }

        /**
         * On an OK result the returned commodity and images are written locally, with isModify
         * choosing add or modify. Otherwise the server's desc is shown and an empty value is
         * returned.
         */
        private fun handleSaveResult(activity: CommodityAddActivity, apiResult: ApiResult<CommodityData>): OptionalValue<CommodityData> {
            return if (apiResult.isResultOk) {
                BkDb.getInstance().commodityDao().addModifyCommodity(apiResult.data!!.commodity, apiResult.data!!.imageList, activity.isModify)
                OptionalValue.of(apiResult.data)
            } else {
                activity.showActivityToast(apiResult.desc)
                OptionalValue.empty()
            }
        }

        /**
         * An empty value stops here, because handleSaveResult has already shown the message.
         * Images are uploaded from the server's returned list. With add-again the server's own
         * commodity object is posted, so resetForm does not affect it.
         */
        private fun onSaveSuccess(addAgain: Boolean, activity: CommodityAddActivity, optional: OptionalValue<CommodityData>) {
            if (optional.isPresent) {
                val commodity = optional.get().commodity
                BkApp.ossService.uploadImages(optional.get().imageList)
                if (!addAgain) {
                    activity.showActivityToast(if (activity.isModify) "修改成功" else "添加成功")
                    BkApp.eventBus.post(CommodityEvent(commodity))
                    activity.finish()
                } else {
                    activity.showSuccessDialog()
                    activity.resetForm()
                    BkApp.eventBus.post(CommodityEvent(commodity))
                }
            }
        }

        /**
         * The message depends on isModify as it stands when the error arrives.
         */
        private fun onSaveError(activity: CommodityAddActivity, error: Throwable) {
            activity.showActivityToast(if (activity.isModify) "修改失败" else "添加失败")
            LogUtils.e("addModifyCommodity failed->", error)
        }

        /**
         * A null type leaves the label unchanged.
         */
        private fun onCommodityTypeLoaded(activity: CommodityAddActivity, commodityType: CommodityType?) {
            if (commodityType != null) {
                activity.findViewById<TextView>(R.id.commodity_type).text = commodityType.name
            }
        }

        private fun onCommodityTypeLoadError(activity: CommodityAddActivity, error: Throwable) {
            activity.showActivityToast("读取失败")
            LogUtils.e("initCommodityType failed->", error)
        }

        /**
         * Both the list and the adapter are appended with the same batch.
         */
        private fun saveSelectedImagesOnNext(activity: CommodityAddActivity, images: List<Image>) {
            activity.imageList.addAll(images)
            activity.imageAdapter?.addImages(images, true)
        }

        private fun onImagesSaveError(activity: CommodityAddActivity, error: Throwable) {
            activity.showActivityToast("保存图片出错")
            LogUtils.e("addImages failed!", error)
        }

        /**
         * The image name and the compressed file share one fresh UUID, so imageName identifies the
         * stored file.
         */
        private fun copyImageFromUri(activity: CommodityAddActivity, uri: Uri): Image {
            val imageName = UuidUtil.generateUuid()
            ImageUtils.compressImage(activity.application, uri, imageName)
            val image = activity.createImage(imageName)
            // imageList and the adapter are updated only on full success.
            return image
        }


        private fun onImagesLoaded(activity: CommodityAddActivity, images: List<Image>) {
            // The loaded list replaces imageList instead of being appended to it.
            activity.imageList = images as MutableList<Image>
            activity.imageAdapter?.addImages(images, true)
        }

        private fun onImagesLoadError(error: Throwable) {
            LogUtils.e("initImages failed->", error)
        }

        private fun onUnitLoaded(activity: CommodityAddActivity, unit: CommodityUnit) {
            activity.findViewById<TextView>(R.id.unit).text = unit.name
        }

        private fun onUnitLoadError(activity: CommodityAddActivity, error: Throwable) {
            activity.showActivityToast("读取失败")
            LogUtils.e("initUnit failed->", error)
        }

        private fun onCommonUseChanged(activity: CommodityAddActivity, compoundButton: CompoundButton, isChecked: Boolean) {
            // Only commodity changes here. fillForm does not set the switch.
            activity.commodity.commonUse = if (isChecked) 1 else 0
        }

    }
}
