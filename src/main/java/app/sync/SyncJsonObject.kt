package app.sync

import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.db.table.CommodityUnit
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.GroupMember
import com.belnerel.bk.db.table.GroupMemberNew
import com.belnerel.bk.db.table.Image
import com.belnerel.bk.db.table.InventoryRecord
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.RecycleBin
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.db.table.Transfer
import com.belnerel.bk.db.table.User
import com.belnerel.bk.db.table.UserExtra
import com.belnerel.bk.db.table.UserVip
import com.belnerel.bk.db.table.Warehouse
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * 服务器返回的同步信息数据
 */
data class SyncJsonObject(
	@JsonProperty("code")
	val code: Int = 1,
	@JsonProperty("desc")
	val desc: String? = null,
	@JsonProperty("syncVersion")
	val syncVersion: Long = 0L,
	@JsonProperty("syncData")
	val syncData: SyncData? = null
) {
    /**
	 * 下载的需要同步的数据
	 */
	data class SyncData(
		@JsonProperty("bk_user")
		val userList: List<User>? = null,
		@JsonProperty("bk_user_extra")
		val userExtraList: List<UserExtra>? = null,
		@JsonProperty("bk_user_vip")
		val userVipList: List<UserVip>? = null,
		@JsonProperty("bk_group")
		val groupList: List<Group>? = null,
		@JsonProperty("bk_group_member")
		val groupMemberList: List<GroupMember>? = null,
		@JsonProperty("bk_book_set")
		val bookSetList: List<BookSet>? = null,
		@JsonProperty("bk_book")
		val bookList: List<Book>? = null,
		@JsonProperty("bk_project")
		val projectList: List<Project>? = null,
		@JsonProperty("bk_trade")
		val tradeList: List<Trade>? = null,
		@JsonProperty("bk_bill_type")
		val billTypeList: List<BillType>? = null,
		@JsonProperty("bk_trader")
		val traderList: List<Trader>? = null,
		@JsonProperty("bk_image")
		val imageList: List<Image>? = null,
		@JsonProperty("bk_recycle_bin")
		val recycleBinList: List<RecycleBin>? = null,
		@JsonProperty("bk_account")
		val accountList: List<Account>? = null,
		@JsonProperty("bk_transfer")
		val transferList: List<Transfer>? = null,
		@JsonProperty("bk_loan")
		val loanList: List<Loan>? = null,
		@JsonProperty("bk_warehouse")
		val warehouseList: List<Warehouse>? = null,
		@JsonProperty("bk_commodity")
		val commodityList: List<Commodity>? = null,
		@JsonProperty("bk_commodity_type")
		val commodityTypeList: List<CommodityType>? = null,
		@JsonProperty("bk_commodity_unit")
		val commodityUnitList: List<CommodityUnit>? = null,
		@JsonProperty("bk_inventory_record")
		val inventoryRecordList: List<InventoryRecord>? = null,
		@JsonProperty("bk_group_member_new")
		val groupMemberNewList: List<GroupMemberNew>? = null
	)
}
