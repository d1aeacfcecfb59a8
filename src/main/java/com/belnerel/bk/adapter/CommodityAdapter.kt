/*
 * Shows a warehouse's products in a RecyclerView as collapsible groups: one header row per product
 * type, followed by that type's product rows while it is expanded. setData groups the products
 * inside a Single, sorts the headers by total stock value and passes the flat row list to
 * setItems. setItems fills the adapter only while it is empty, so reset must run before a new list
 * can be laid out. Header clicks call updateExpansion, which splices a type's rows into items or
 * removes them, and DiffUtil animates the change against the oldItems snapshot. expandedItems,
 * expandedTypeIds and groupedData are shared by these steps and by binding, which sets the toggle
 * arrow.
 */
package com.belnerel.bk.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.bean.db.CommodityData
import com.belnerel.bk.bean.db.CommodityListItem
import com.belnerel.bk.bean.db.CommodityTypeData
import com.belnerel.bk.bean.db.ItemType
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.page.commodity.CommodityDetailActivity
import com.belnerel.bk.page.commodity.CommodityTypeManageActivity
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.ImageUtils
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.BkImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import callback.ImageLoadCallback
import io.reactivex.Single
import com.alibaba.sdk.android.oss.common.utils.IOUtils
import com.alibaba.sdk.android.oss.model.GetObjectResult
import java.util.LinkedList

/**
 * Takes the Activity used to start screens and load images, and the warehouseId passed on to type
 * management.
 */
class CommodityAdapter(
    val mContext: Activity,
    val warehouseId: String
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Flat row list the RecyclerView shows: each type header, directly followed by its product
     * rows while that type is expanded.
     */
    private val items: MutableList<CommodityListItem> = LinkedList()

    /**
     * Copy of items taken just before each change, read by the DiffUtil callback as the old list.
     */
    private val oldItems: MutableList<CommodityListItem> = LinkedList()

    /**
     * Product rows per type id, built the first time a type is expanded and reused on later
     * expansions; only reset clears it.
     */
    private val expandedItems = HashMap<String, MutableList<CommodityListItem>>()

    /**
     * Type ids currently expanded; bindTypeItem and the click handler read it to turn the arrow to
     * 180 degrees when expanded, 0 otherwise.
     */
    private val expandedTypeIds = HashSet<String>()

    /**
     * Products grouped by type id from the last successful setData; getDataItemsForType builds
     * rows from it.
     */
    private var groupedData = HashMap<String, MutableList<CommodityData>>()

    /**
     * Example: type A has products 10×3 and 0×5 and totals 30, because the zero price is skipped;
     * type B has 2.5×4 and totals 10. Headers sort as A, B, and the rows become [A header, A's two
     * products, B header]. A failure shows a toast and is logged. An empty list returns without
     * touching the adapter.
     */
    @SuppressLint("CheckResult")
    fun setData(cdList: List<CommodityData>) {
        if (cdList.isEmpty()) {
            return
        }
        // Written inside the Single body and read only in its success callback, so the field
        // changes only when building the rows succeeded.
        var pendingGroupedData: HashMap<String, MutableList<CommodityData>>? = null
        val observable: Single<List<CommodityListItem>> = Single.create { emitter ->
            val groupedData: MutableMap<String, MutableList<CommodityData>> = LinkedHashMap()
            for (cd in cdList) {
                val key = cd.commodityTypeId
                groupedData.getOrPut(key) { ArrayList() }.add(cd)
            }
            pendingGroupedData = groupedData as HashMap<String, MutableList<CommodityData>>
            val typeItems: MutableList<CommodityListItem> = ArrayList()
            for ((key, value) in groupedData) {
                // Header data takes the type name from the group's first product and the product
                // count from the group size.
                val commodityTypeData = CommodityTypeData(key, value[0].commodityTypeName, value.size)
                var total = 0.0
                for (it in value) {
                    // Products without a positive purchase price add nothing to the type total;
                    // each product's priceIn*amount goes through BkUtil.keepDecimalPlaces(2, ...)
                    // before being summed.
                    if (it.priceIn > 0) {
                        total += BkUtil.keepDecimalPlaces(2, it.priceIn * it.amount)
                    }
                }
                commodityTypeData.commodityTotalAmount = total
                val commodityTypeListItem =
                    CommodityListItem.newCommodityTypeListItem(key, commodityTypeData)
                typeItems.add(commodityTypeListItem)
            }
            if (typeItems.size > 1) {
                // Descending by total, so the most valuable type comes first and is the one shown
                // expanded.
                typeItems.sortWith { item1, item2 -> item2.commodityTypeData!!.commodityTotalAmount.compareTo(item1.commodityTypeData!!.commodityTotalAmount) }
            }

            // The first type is shown expanded, the other types collapsed
            val newData: MutableList<CommodityListItem> = ArrayList()
            // typeItems holds at least one entry because cdList was checked to be non-empty.
            val firstType = typeItems[0]
            newData.add(firstType)
            groupedData[firstType.commodityTypeId]?.forEach {
                val dataItem =
                    CommodityListItem.newCommodityListItem(it.commodityTypeId, it)
                newData.add(dataItem)
            }

            // Remaining headers are added collapsed, without product rows.
            for ((index, item) in typeItems.withIndex()) {
                if (index > 0) {
                    newData.add(item)
                }
            }

            emitter.onSuccess(newData)
        }
        observable.applySingleSchedulers().subscribe({ newData: List<CommodityListItem> ->
            pendingGroupedData?.let { groupedData = it }
            setItems(
                newData
            )
        }, { e: Throwable ->
            ToastUtils.showShort("读取失败")
            LogUtils.e("setData failed->", e)
        })
    }

    /**
     * Renames the matching type header in place and redraws only that row; nothing happens when
     * the type is not in items.
     */
    fun updateTypeName(commodityType: CommodityType) {
        var index = -1
        for ((i, item) in items.withIndex()) {
            if (item.itemType == ItemType.TYPE_TOTAL && item.commodityTypeId == commodityType.commodityTypeId) {
                item.commodityTypeData?.commodityTypeName = commodityType.name
                index = i
                break
            }
        }
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    /**
     * On the first fill, the first type's rows (every row after index 0 that shares its id) are
     * cached and marked expanded, matching the layout setData builds. When items already holds
     * rows, only oldItems is refreshed and the list stays as shown. Null or empty input is
     * ignored.
     */
    fun setItems(newItems: List<CommodityListItem>?) {
        if (newItems == null || newItems.isEmpty()) {
            return
        }
        oldItems.clear()
        oldItems.addAll(items)
        if (items.isEmpty()) {
            items.addAll(newItems)
            // notifyDataSetChanged is used here because there is no earlier list to diff against.
            notifyDataSetChanged()
            var firstTypeId = items[0].commodityTypeId
            var expandedData =
                ArrayList<CommodityListItem>(items.size)
            for (i in 1 until newItems.size) {
                val item = newItems[i]
                if (firstTypeId.equals(item.commodityTypeId)) {
                    expandedData.add(item)
                }
            }
            expandedTypeIds.add(firstTypeId)
            expandedItems[firstTypeId] = ArrayList(expandedData)
        }
    }

    // action 17 inserts the type's items after its header, any other value removes them
    private fun updateExpansion(newItems: List<CommodityListItem>?, action: Int, sameTypeId: String) {
        if (newItems != null && newItems.isNotEmpty()) {
            oldItems.clear()
            oldItems.addAll(items)

            // index counts the items already returned by next(), so when the header sits at
            // position 2, index is 3 and the rows go in at 3, just below it.
            val iterator = items.listIterator()
            var index = 0
            while (iterator.hasNext()) {
                val item = iterator.next()
                index++
                if (TextUtils.equals(item.commodityTypeId, sameTypeId)) {
                    if (item.itemType == ItemType.TYPE_TOTAL) {
                        if (action == 17) {
                            // Inserting through items rather than through the iterator invalidates
                            // the iterator, so the loop must break right away.
                            items.addAll(index, newItems)
                            break
                        }
                    } else {
                        // Collapsing removes through the iterator, which keeps the walk valid; the
                        // matching header itself is kept.
                        iterator.remove()
                    }
                }
            }
        }

        // Rows are matched by id, and contents are always reported equal, so DiffUtil dispatches
        // only inserts, removals and moves to this adapter, never change rebinds.
        val result: DiffUtil.Callback = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return oldItems.size
            }

            override fun getNewListSize(): Int {
                return items.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition].id == items[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return true
            }
        }
        DiffUtil.calculateDiff(result).dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].itemType.type
    }

    /**
     * Clears rows and expansion state without notifying the RecyclerView, letting the next
     * setItems do a full fill; groupedData is kept.
     */
    fun reset() {
        items.clear()
        oldItems.clear()
        expandedTypeIds.clear()
        expandedItems.clear()
    }

    /**
     * Rows of any other view type are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val viewType = getItemViewType(position)
        if (viewType == ItemType.TYPE_TOTAL.type) {
            bindTypeItem(holder as TypeViewHolder, item.commodityTypeData!!)
        } else if (viewType == ItemType.TYPE_DATA.type) {
            bindDataItem(holder as DataViewHolder, item.commodityData!!)
        }
    }

    /**
     * Every view type other than the header inflates the product layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        if (viewType == ItemType.TYPE_TOTAL.type) {
            var view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_commodity_type, parent, false)
            holder = TypeViewHolder(view)
        } else {
            var view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_commodity_item, parent, false)
            holder = DataViewHolder(view)
        }
        // The listener reads adapterPosition at click time because the holder is reused for other
        // rows; a negative value means the holder has no current position.
        holder.itemView.setOnClickListener {
            val position = holder.adapterPosition
            if (position < 0 || position > items.size) {
                return@setOnClickListener
            }
            val item = items[position]
            // There are three header cases. A type never expanded (no cache) builds rows from
            // groupedData, inserts them and caches them. A cached, expanded type has its rows
            // removed. A cached, collapsed type gets the cached list inserted again. Each case
            // ends by turning the arrow to 180 or 0 degrees over 50 ms.
            if (viewType == ItemType.TYPE_TOTAL.type) {
                val commodityTypeId = item.commodityTypeId
                val existingItems = expandedItems[commodityTypeId]
                if (existingItems == null) {
                    val newItems = getDataItemsForType(commodityTypeId)
                    updateExpansion(newItems, 17, commodityTypeId)
                    expandedItems[commodityTypeId] = newItems
                    expandedTypeIds.add(commodityTypeId)
                    val rotation = if (expandedTypeIds.contains(commodityTypeId)) 180f else 0f
                    val itemViewHolder = holder as TypeViewHolder
                    itemViewHolder.toggleView.animate().rotation(rotation)
                        .setDuration(50).start()
                } else if (expandedTypeIds.contains(commodityTypeId)) {
                    updateExpansion(existingItems, 18, commodityTypeId)
                    expandedTypeIds.remove(commodityTypeId)
                    val rotation = if (expandedTypeIds.contains(commodityTypeId)) 180f else 0f
                    val itemViewHolder = holder as TypeViewHolder
                    itemViewHolder.toggleView.animate().rotation(rotation)
                        .setDuration(50).start()
                } else {
                    updateExpansion(existingItems, 17, commodityTypeId)
                    expandedTypeIds.add(commodityTypeId)
                    val rotation = if (expandedTypeIds.contains(commodityTypeId)) 180f else 0f
                    val itemViewHolder = holder as TypeViewHolder
                    itemViewHolder.toggleView.animate().rotation(rotation)
                        .setDuration(50).start()
                }
            }
            // Product rows open the detail screen for their CommodityData.
            if (viewType == ItemType.TYPE_DATA.type) {
                val dataItem = item.commodityData
                if (dataItem == null) {
                    return@setOnClickListener
                }
                mContext.startActivity(
                    CommodityDetailActivity.newIntent(
                        dataItem
                    )
                )
            }
        }
        return holder
    }

    /**
     * Recycled holders keep the arrow angle and manage-button state of their last row, so both are
     * set on every bind.
     */
    private fun bindTypeItem(holder: TypeViewHolder, item: CommodityTypeData) {
        holder.nameView.text = item.commodityTypeName
        holder.amountView.text = BkUtil.formatMoney(item.commodityTotalAmount)
        holder.countView.text = item.commodityCount.toString() + "种产品"
        holder.toggleView.rotation = if (expandedTypeIds.contains(item.commodityTypeId)) 180f else 0f
        // Only the header whose type id is "-1" shows the manage button. Its click shows a login
        // dialog for visitors and a tip when BkApp.currGroupMemberCantBk() is true; otherwise it
        // opens type management for warehouseId.
        if (item.commodityTypeId == "-1") {
            holder.manageView.visibility = View.VISIBLE
            holder.manageView.setOnClickListener {
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(mContext)
                    return@setOnClickListener
                }
                if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(mContext)
                    return@setOnClickListener
                }
                mContext.startActivity(
                    CommodityTypeManageActivity.createIntent(warehouseId)
                )
            }
        } else {
            holder.manageView.visibility = View.GONE
        }
    }

    private fun bindDataItem(holder: DataViewHolder, item: CommodityData) {
        loadCover(holder.coverView, item)
        holder.nameView.text = item.name
        holder.specificationView.text = item.specification
        // Price and line total appear only for a positive purchase price; otherwise a fixed
        // placeholder text shows and the total is left blank.
        if (item.priceIn > 0) {
            holder.priceInView.text = BkUtil.formatMoney(item.priceIn)
            holder.totalMoneyView.text =
                BkUtil.formatMoney(item.priceIn * item.amount)
        } else {
            holder.priceInView.text = "暂无价格信息"
            holder.totalMoneyView.text = ""
        }
        holder.amountView.text = BkUtil.formatAmount(item.amount) + item.unitName
        holder.specificationView.visibility =
            if (!TextUtils.isEmpty(item.specification)) View.VISIBLE else View.GONE
        // The state icon is hidden only when state equals 1.
        holder.stateView.visibility =
            if (item.state==1) View.GONE else View.VISIBLE
    }

    /**
     * Builds fresh rows on each call; returns an empty list when groupedData has no entry for
     * typeId.
     */
    private fun getDataItemsForType(typeId: String): ArrayList<CommodityListItem> {
        val expandedData =
            ArrayList<CommodityListItem>()
        groupedData[typeId]?.forEach {
            val dataItem =
                CommodityListItem.newCommodityListItem(it.commodityTypeId, it)
            expandedData.add(dataItem)
        }
        return expandedData
    }

    private fun loadCover(img: ImageView, item: CommodityData) {
        // The tag records which cover this view currently shows, so a late async result for a
        // holder since rebound to another product is dropped.
        img.setTag(R.id.cover, item.cover)
        if (TextUtils.isEmpty(item.cover)) {
            BkUtil.setPlaceholderImage(img)
        } else {
            // A file returned by ImageUtils.getImageFile is loaded directly; otherwise the
            // placeholder shows while the image is fetched through BkApp.ossImageService at the
            // view's layout size.
            val imgFile = ImageUtils.getImageFile(mContext, item.cover)
            if (imgFile == null) {
                BkUtil.setPlaceholderImage(img)
                val params = img.layoutParams
                BkApp.ossImageService.loadImage(
                    item.cover!!,
                    params.width,
                    params.height,
                    object : ImageLoadCallback {
                        override fun onSuccess(ir: GetObjectResult) {
                            // The stream is read on the callback's thread; only the Glide call is
                            // posted to the main thread.
                            val data = IOUtils.readStreamAsBytesArray(ir.objectContent)
                            BkApp.mainHandler.post {
                                // Comparing the tag with this product's cover skips views that
                                // were reused in the meantime.
                                if (img.getTag(R.id.cover) == item.cover) {
                                    Glide.with(mContext)
                                        .load(data)
                                        .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f))).into(img)
                                }
                            }
                        }

                        override fun onFailure() {
                            ToastUtils.showShort("图片加载失败")
                        }
                    })
            } else {
                Glide.with(mContext).load(imgFile)
                    .transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(4f))).into(img)
            }
        }
    }

    /**
     * Looks up the header row's views once per holder.
     */
    private class TypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.commodity_type_name)
        val amountView: TextView = itemView.findViewById(R.id.commodity_type_amount)
        val countView: TextView = itemView.findViewById(R.id.commodity_type_count)
        val toggleView: BkImageView = itemView.findViewById(R.id.toggle)
        val view: View = itemView.findViewById(R.id.divider)
        val manageView: View = itemView.findViewById(R.id.manage_commodity_type)
    }

    /**
     * Looks up the product row's views once per holder.
     */
    private class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverView: ImageView = itemView.findViewById(R.id.cover)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val specificationView: TextView = itemView.findViewById(R.id.specification)
        val priceInView: TextView = itemView.findViewById(R.id.price_in)
        val totalMoneyView: TextView = itemView.findViewById(R.id.total_money)
        val view: TextView = itemView.findViewById(R.id.total_money_desc)
        val amountView: TextView = itemView.findViewById(R.id.amount)
        val stateView: ImageView = itemView.findViewById(R.id.state)
    }

}
