/*
 * Declares the HTTP endpoints the app calls on its server as a Retrofit service interface with no
 * code of its own. Each method maps to one request. Objects passed as @Body are serialized by
 * whatever converter the Retrofit instance has, while @FormUrlEncoded methods send their @Field
 * parameters as form name/value pairs. Methods returning Single<ApiResult<T>> need an RxJava call
 * adapter, send nothing until subscribed, and emit the parsed reply or an error. Methods returning
 * Call<ResponseBody> leave the caller to execute or enqueue the call and parse the raw body.
 */
package com.belnerel.bk.net

import com.belnerel.bk.bean.net.AccountAddModifyResult
import com.belnerel.bk.bean.net.AddJoinResult
import com.belnerel.bk.bean.net.BookAddModifyResult
import com.belnerel.bk.bean.net.BookSetAddModifyResult
import com.belnerel.bk.bean.net.CommodityData
import com.belnerel.bk.bean.net.InventoryRecordResult
import com.belnerel.bk.bean.net.LoanData
import com.belnerel.bk.bean.net.LoanDeleteData
import com.belnerel.bk.bean.net.LoanSettleData
import com.belnerel.bk.bean.net.LoginResult
import com.belnerel.bk.bean.net.MergeBookData
import com.belnerel.bk.bean.net.MultiRpTradeSettleData
import com.belnerel.bk.bean.net.ProjectAddModifyResult
import com.belnerel.bk.bean.net.RestoreTradeResult
import com.belnerel.bk.bean.net.StartConfig
import com.belnerel.bk.bean.net.TradeAddModifyResult
import com.belnerel.bk.bean.net.TradeData
import com.belnerel.bk.bean.net.TradeDeleteResult
import com.belnerel.bk.bean.net.TradeVerifyData
import com.belnerel.bk.bean.net.TradeVerifyResult
import com.belnerel.bk.bean.net.TransferData
import com.belnerel.bk.bean.net.UpdateSameCommodityIdVO
import com.belnerel.bk.bean.net.UserGroupResult
import com.belnerel.bk.db.table.Account
import com.belnerel.bk.db.table.BillType
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.Commodity
import com.belnerel.bk.db.table.CommodityType
import com.belnerel.bk.db.table.CommodityUnit
import com.belnerel.bk.db.table.Group
import com.belnerel.bk.db.table.GroupMemberNew
import com.belnerel.bk.db.table.Loan
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.RecycleBin
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.Trader
import com.belnerel.bk.db.table.UserExtra
import com.belnerel.bk.db.table.UserVip
import com.belnerel.bk.db.table.Warehouse

import java.util.HashMap

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

import okhttp3.ResponseBody

import retrofit2.Call

interface ApiService {

    /**
     * 同步
     */
    @FormUrlEncoded
    @POST("/sync/syncData")
    fun syncData(@Field("userId") userId: String, @Field("groupId") groupId: String, @Field("lastVersion") lastVersion: Long): Call<ResponseBody>

    /**
     * 配置相关
     */
    @GET("/user/getConfig")
    fun getConfig(): Single<ApiResult<StartConfig>>

    /**
     * 账户相关
     */
    @POST("/account/addAccount")
    fun addAccount(@Body account: Account): Single<ApiResult<AccountAddModifyResult>>

    /**
     * Shares AccountAddModifyResult with addAccount, so add and modify replies have one shape.
     */
    @POST("/account/modifyAccount")
    fun modifyAccount(@Body account: Account): Single<ApiResult<AccountAddModifyResult>>

    /**
     * The whole Account is sent as the body, not only its id, and the reply is typed as the
     * Account itself.
     */
    @POST("/account/deleteAccount")
    fun deleteAccount(@Body account: Account): Single<ApiResult<Account>>

    /**
     * The list is serialized as one body in its iteration order, so the order of the elements is
     * what the server receives. An empty list still makes a request.
     */
    @POST("/account/saveOrder")
    fun saveAccountOrder(@Body accountList: List<Account>): Single<ApiResult<List<Account>>>

    /**
     * Both values go as form fields. They are non-null Kotlin Strings, so neither field can be
     * left out of the request.
     */
    @FormUrlEncoded
    @POST("/account/generateDefAccount")
    fun generateDefAccount(@Field("groupId") groupId: String, @Field("userId") userId: String): Single<ApiResult<List<Account>>>

    /**
     * Unlike the other paths, this one has no leading slash. Retrofit therefore resolves it
     * against the base URL's path instead of the host root, and the two give the same URL only
     * when the base URL has no path segment.
     */
    @POST("userExtra/updateUserExtra")
    fun updateUserExtra(@Body userExtra: UserExtra): Single<ApiResult<UserExtra>>

    /**
     * 项目相关
     */
    @POST("/project/addProject")
    fun addProject(@Body project: Project): Single<ApiResult<ProjectAddModifyResult>>

    /**
     * Project endpoints use "update" where accounts use "modify". Each path string must match the
     * server's route exactly.
     */
    @POST("/project/updateProject")
    fun updateProject(@Body project: Project): Single<ApiResult<ProjectAddModifyResult>>


    /**
     * As with account ordering, the server receives the list in its iteration order.
     */
    @POST("/project/updateProjectOrder")
    fun updateProjectOrder(@Body projectList: List<Project>): Single<ApiResult<List<Project>>>

    /**
     * Returns a raw Call instead of a Single. The caller must execute or enqueue it once, clone it
     * to retry, and close the ResponseBody it gets.
     */
    @POST("/project/deleteProject")
    fun deleteProject(@Body project: Project): Call<ResponseBody>


    /**
     * 往来单位相关
     */
    @POST("/trader/addTrader")
    fun addTrader(@Body trader: Trader): Single<ApiResult<Trader>>

    /**
     * Add, update and delete for traders all reply with a plain Trader, not a separate result
     * type.
     */
    @POST("/trader/updateTrader")
    fun updateTrader(@Body trader: Trader): Single<ApiResult<Trader>>

    @POST("/trader/deleteTrader")
    fun deleteTrader(@Body trader: Trader): Single<ApiResult<Trader>>

    /**
     * 单据类型相关
     */
    @POST("/billType/addBillType")
    fun addBillType(@Body billType: BillType): Single<ApiResult<BillType>>

    /**
     * Bill types use "modify" paths, like accounts.
     */
    @POST("/billType/modifyBillType")
    fun modifyBillType(@Body billType: BillType): Single<ApiResult<BillType>>


    @POST("/billType/deleteBillType")
    fun deleteBillType(@Body billType: BillType): Single<ApiResult<BillType>>

    /**
     * Same ordering endpoint shape as saveAccountOrder, under the billType route.
     */
    @POST("/billType/saveOrder")
    fun saveBillTypeOrder(@Body billTypeList: List<BillType>): Single<ApiResult<List<BillType>>>

    /**
     * 商品相关
     */
    @POST("/commodity/addCommodity")
    fun addCommodity(@Body commodityData: CommodityData): Single<ApiResult<CommodityData>>

    /**
     * Add and modify send the CommodityData wrapper, while restart, stop and delete below send a
     * bare Commodity.
     */
    @POST("/commodity/modifyCommodity")
    fun modifyCommodity(@Body commodityData: CommodityData): Single<ApiResult<CommodityData>>

    @POST("/commodity/restartCommodity")
    fun restartCommodity(@Body commodity: Commodity): Single<ApiResult<Commodity>>

    /**
     * Raw Call like deleteProject, so parsing and closing the body are left to the caller.
     */
    @POST("/commodity/deleteCommodity")
    fun deleteCommodity(@Body commodity: Commodity): Call<ResponseBody>

    @POST("/commodity/stopCommodity")
    fun stopCommodity(@Body commodity: Commodity): Single<ApiResult<Commodity>>

    /**
     * Sends a batch of commodities in one request and expects the list back.
     */
    @POST("/commodity/modifyCommodityList")
    fun modifyCommodityList(@Body commodityList: List<Commodity>): Single<ApiResult<List<Commodity>>>

    /**
     * Commodity types and units below follow the add/modify/delete pattern under the same
     * /commodity route.
     */
    @POST("/commodity/addCommodityType")
    fun addCommodityType(@Body commodityType: CommodityType): Single<ApiResult<CommodityType>>

    @POST("/commodity/modifyCommodityType")
    fun modifyCommodityType(@Body commodityType: CommodityType): Single<ApiResult<CommodityType>>

    @POST("/commodity/deleteCommodityType")
    fun deleteCommodityType(@Body commodityType: CommodityType): Single<ApiResult<CommodityType>>

    @POST("/commodity/addCommodityUnit")
    fun addCommodityUnit(@Body commodityUnit: CommodityUnit): Single<ApiResult<CommodityUnit>>

    @POST("/commodity/modifyCommodityUnit")
    fun modifyCommodityUnit(@Body commodityUnit: CommodityUnit): Single<ApiResult<CommodityUnit>>

    @POST("/commodity/deleteCommodityUnit")
    fun deleteCommodityUnit(@Body commodityUnit: CommodityUnit): Single<ApiResult<CommodityUnit>>

    /**
     * Form-encoded like generateDefAccount. It takes the same two ids and expects a list of units
     * back.
     */
    @FormUrlEncoded
    @POST("/commodity/generateDefCommodityUnit")
    fun generateDefCommodityUnit(@Field("groupId") groupId: String, @Field("userId") userId: String): Single<ApiResult<List<CommodityUnit>>>


    /**
     * 库存记录相关
     */
    @POST("/inventoryRecord/addInventoryRecord")
    fun addInventoryRecord(@Body inventoryRecord: InventoryRecordResult): Single<ApiResult<InventoryRecordResult>>

    /**
     * InventoryRecordResult serves as both the request body and the reply type for add, modify and
     * delete.
     */
    @POST("/inventoryRecord/modifyInventoryRecord")
    fun modifyInventoryRecord(@Body inventoryRecord: InventoryRecordResult): Single<ApiResult<InventoryRecordResult>>

    @POST("/inventoryRecord/deleteInventoryRecord")
    fun deleteInventoryRecord(@Body inventoryRecord: InventoryRecordResult): Single<ApiResult<InventoryRecordResult>>


    /**
     * 调账相关
     */
    @POST("/transfer/addTransfer")
    fun addTransfer(@Body transferData: TransferData): Single<ApiResult<TransferData>>

    /**
     * TransferData is likewise used as both request and reply for every transfer call.
     */
    @POST("/transfer/modifyTransfer")
    fun modifyTransfer(@Body transferData: TransferData): Single<ApiResult<TransferData>>

    @POST("/transfer/deleteTransfer")
    fun deleteTransfer(@Body transferData: TransferData):Single<ApiResult<TransferData>>

    /**
     * 群详情相关
     */
    @POST("/group/addGroup")
    @FormUrlEncoded
    fun addGroup(@Field("groupId") groupId: String, @Field("groupName") groupName: String, @Field("userId") userId: String,
                 @Field("nickName") nickName: String, @Field("icon") icon: String): Single<ApiResult<AddJoinResult>>

    /**
     * Modify and delete send a Group body, whereas addGroup sends separate form fields.
     */
    @POST("/group/modifyGroup")
    fun modifyGroup(@Body group: Group): Single<ApiResult<Group>>

    @POST("/group/deleteGroup")
    fun deleteGroup(@Body group: Group): Single<ApiResult<Group>>

    @POST("/group/joinGroup")
    @FormUrlEncoded
    fun joinGroup(@Field("groupId") groupId: String, @Field("userId") userId: String,
                  @Field("nickName") nickName: String, @Field("icon") icon: String): Single<ApiResult<AddJoinResult>>

    /**
     * Form-encoded with a single userId field.
     */
    @FormUrlEncoded
    @POST("/group/getUserGroupInfo")
    fun getUserGroupInfo(@Field("userId") userId: String): Single<ApiResult<UserGroupResult>>

    /**
     * 成员相关
     */
    @POST("/groupMember/addGroupMember")
    fun addGroupMember(@Body groupMember: GroupMemberNew): Single<ApiResult<GroupMemberNew>>

    /**
     * Group member calls send and receive GroupMemberNew.
     */
    @POST("/groupMember/modifyGroupMember")
    fun modifyGroupMember(@Body groupMember: GroupMemberNew): Single<ApiResult<GroupMemberNew>>

    @POST("/groupMember/deleteGroupMember")
    fun deleteGroupMember(@Body groupMember: GroupMemberNew): Single<ApiResult<GroupMemberNew>>

    /**
     * Returns one GroupMemberNew, where generateDefAccount returns a list.
     */
    @FormUrlEncoded
    @POST("/groupMember/generateDefGroupMemberNew")
    fun generateDefGroupMemberNew(@Field("groupId") groupId: String, @Field("userId") userId: String,
                                  @Field("nickName") nickName: String, @Field("icon") icon: String): Single<ApiResult<GroupMemberNew>>



    /**
     * 仓库相关
     */
    @POST("/warehouse/addWarehouse")
    fun addWarehouse(@Body warehouse: Warehouse): Single<ApiResult<Warehouse>>

    @POST("/warehouse/modifyWarehouse")
    fun modifyWarehouse(@Body warehouse: Warehouse): Single<ApiResult<Warehouse>>

    /**
     * Raw Call. The caller handles execution, parsing and closing the body.
     */
    @POST("/warehouse/deleteWarehouse")
    fun deleteWarehouse(@Body warehouse: Warehouse): Call<ResponseBody>

    /**
     * Returns a single Warehouse, unlike the list returned by generateDefAccount.
     */
    @FormUrlEncoded
    @POST("/warehouse/generateDefWarehouse")
    fun generateDefWarehouse(@Field("groupId") groupId: String, @Field("userId") userId: String): Single<ApiResult<Warehouse>>

    /**
     * Ordering is taken from the list's iteration order, as with the other saveOrder calls.
     */
    @POST("/warehouse/saveOrder")
    fun saveWarehouseOrder(@Body warehouseList: List<Warehouse>): Single<ApiResult<List<Warehouse>>>

    /**
     * 往来帐相关
     */
    @POST("/trade/addTrade")
    fun addTrade(@Body tradeData: TradeData): Single<ApiResult<TradeAddModifyResult>>

    /**
     * Add and update both send TradeData and share TradeAddModifyResult.
     */
    @POST("/trade/updateTrade")
    fun updateTrade(@Body tradeData: TradeData): Single<ApiResult<TradeAddModifyResult>>

    /**
     * Delete sends a bare Trade rather than TradeData and replies with TradeDeleteResult.
     */
    @POST("/trade/deleteTrade")
    fun deleteTrade(@Body trade: Trade): Single<ApiResult<TradeDeleteResult>>

    /**
     * MultiRpTradeSettleData is used as both request and reply.
     */
    @POST("/trade/multiRpTradeSettle")
    fun multiRpTradeSettle(@Body multiRpTradeSettleData: MultiRpTradeSettleData): Single<ApiResult<MultiRpTradeSettleData>>


    /**
     * 账本详情相关
     */
    @POST("/book/addBook")
    fun addBook(@Body book: Book): Single<ApiResult<BookAddModifyResult>>

    /**
     * Book ordering uses an update path, not saveOrder, but takes the same list shape.
     */
    @POST("/book/updateBookOrder")
    fun updateBookOrder(@Body bookList: List<Book>): Single<ApiResult<List<Book>>>

    @POST("/book/updateBook")
    fun updateBook(@Body book: Book): Single<ApiResult<BookAddModifyResult>>

    /**
     * Raw Call, like the other delete endpoints that return Call<ResponseBody>.
     */
    @POST("/book/deleteBook")
    fun deleteBook(@Body book: Book): Call<ResponseBody>

    /**
     * MergeBookData is both the request and the reply.
     */
    @POST("/book/mergeBook")
    fun mergeBook(@Body mergeBookData: MergeBookData): Single<ApiResult<MergeBookData>>


    /**
     * 账簿详情相关
     */
    @POST("/bookSet/addBookSet")
    fun addBookSet(@Body bookSet: BookSet): Single<ApiResult<BookSetAddModifyResult>>

    @POST("/bookSet/updateBookSet")
    fun updateBookSet(@Body bookSet: BookSet): Single<ApiResult<BookSetAddModifyResult>>

    /**
     * Raw Call. The caller must execute it and close the body.
     */
    @POST("/bookSet/deleteBookSet")
    fun deleteBookSet(@Body bookSet: BookSet): Call<ResponseBody>


    /**
     * Loan add and update send and receive LoanData.
     */
    @POST("/loan/addLoan")
    fun addLoan(@Body loanData: LoanData): Single<ApiResult<LoanData>>

    @POST("/loan/updateLoan")
    fun updateLoan(@Body loanData: LoanData): Single<ApiResult<LoanData>>

    /**
     * Sends a bare Loan and replies with LoanDeleteData.
     */
    @POST("/loan/deleteLoan")
    fun deleteLoan(@Body loan: Loan): Single<ApiResult<LoanDeleteData>>

    /**
     * Partial settlement reuses TradeData and TradeAddModifyResult, the same types as addTrade, on
     * a /loan route.
     */
    @POST("/loan/addPartSettleLoan")
    fun addPartSettleLoan(@Body tradeData: TradeData): Single<ApiResult<TradeAddModifyResult>>

    @POST("/loan/updatePartSettleLoan")
    fun updatePartSettleLoan(@Body tradeData: TradeData): Single<ApiResult<TradeAddModifyResult>>

    /**
     * Same types as deleteTrade on the loan route.
     */
    @POST("/loan/deletePartSettleLoan")
    fun deletePartSettleLoan(@Body trade: Trade): Single<ApiResult<TradeDeleteResult>>

    /**
     * LoanSettleData is both the request and the reply.
     */
    @POST("/loan/addFinalSettleLoan")
    fun addFinalSettleLoan (@Body loanSettleData: LoanSettleData): Single<ApiResult<LoanSettleData>>


    /**
     * 回收站相关
     */
    @FormUrlEncoded
    @POST("/recycleBin/restoreTrade")
    fun restoreTrade(@Field("recycleBinId") recycleBinId: String): Single<ApiResult<RestoreTradeResult>>

    /**
     * Restores by recycle-bin id only. Unlike restoreTrade, the reply is a raw Call for the caller
     * to parse.
     */
    @FormUrlEncoded
    @POST("/recycleBin/restoreBook")
    fun restoreBook(@Field("recycleBinId") recycleBinId: String): Call<ResponseBody>

    /**
     * Raw Call, form-encoded with the recycle-bin id.
     */
    @FormUrlEncoded
    @POST("/recycleBin/restoreBookSet")
    fun restoreBookSet(@Field("recycleBinId") recycleBinId: String): Call<ResponseBody>

    /**
     * Raw Call, form-encoded with the recycle-bin id.
     */
    @FormUrlEncoded
    @POST("/recycleBin/restoreProject")
    fun restoreProject(@Field("recycleBinId") recycleBinId: String): Call<ResponseBody>

    /**
     * Sends the recycle-bin entries as one list body and expects a list back.
     */
    @POST("/recycleBin/deleteRecycleList")
    fun deleteRecycleList(@Body recycleBinList: List<RecycleBin>): Single<ApiResult<List<RecycleBin>>>

    /**
     * 用户相关
     */
    @FormUrlEncoded
    @POST("/login/wx")
    fun loginByWx(@Field("openId") openId: String, @Field("unionId") unionId: String, @Field("nickName") nickName: String,
                  @Field("icon") icon: String, @Field("gender") gender: String, @Field("location") location: String): Single<ApiResult<LoginResult>>

    /**
     * The reply carries only a Boolean.
     */
    @FormUrlEncoded
    @POST("/login/logout")
    fun logout(@Field("userId") userId: String): Single<ApiResult<Boolean>>

    /**
     * Shares AddJoinResult with addGroup and joinGroup.
     */
    @FormUrlEncoded
    @POST("/login/toCheckCurrGroup")
    fun checkUserCurrGroup(@Field("userId") userId: String): Single<ApiResult<AddJoinResult>>

    /**
     * Replies with a UserVip, like sentVip and unlike buyVip.
     */
    @FormUrlEncoded
    @POST("/vip/sentVipByWatchAd")
    fun sentVipByWatchAd(@Field("userId") userId: String): Single<ApiResult<UserVip>>

    /**
     * Sends the token itself as a form field and gets back a Boolean.
     */
    @FormUrlEncoded
    @POST("/token/checkExpired")
    fun checkTokenExpired(@Field("token") token: String): Single<ApiResult<Boolean>>


    /**
     * Same request and reply types as addTrade and updateTrade, on a separate route.
     */
    @POST("/trade/settlementTrade")
    fun settlementTrade(@Body tradeData: TradeData): Single<ApiResult<TradeAddModifyResult>>

    /**
     * Replies with LoginResult, the same type as loginByWx.
     */
    @FormUrlEncoded
    @POST("/user/dataClean")
    fun dataClean(@Field("userId") userId: String): Single<ApiResult<LoginResult>>

    /**
     * vipType is an Int, and Retrofit sends it as its decimal string. The start and end times are
     * sent exactly as the caller formats them, since this interface applies no formatting.
     */
    @FormUrlEncoded
    @POST("/vip/sentVip")
    fun sentVip(@Field("userId") userId: String, @Field("vipType") vipType: Int,
                @Field("startTime") startTime: String, @Field("endTime") endTime: String): Single<ApiResult<UserVip>>

    /**
     * The reply carries a bare Int.
     */
    @FormUrlEncoded
    @POST("/group/checkUserInGroupState")
    fun checkUserInGroupState(@Field("groupId") groupId: String, @Field("userId") userId: String): Single<ApiResult<Int>>

    /**
     * The reply is a HashMap<String, String> (java.util.HashMap, imported above), not a typed
     * class, so callers look values up by key.
     */
    @FormUrlEncoded
    @POST("/vip/buyVip")
    fun buyVip(@Field("userId") userId: String, @Field("vipType") vipType: Int): Single<ApiResult<HashMap<String, String>>>

    /**
     * Takes an orderId and replies with a Boolean.
     */
    @FormUrlEncoded
    @POST("/vip/checkOrderSuccess")
    fun checkOrderSuccess(@Field("orderId") orderId: String): Single<ApiResult<Boolean>>

    /**
     * Sends TradeVerifyData and replies with TradeVerifyResult.
     */
    @POST("/trade/updateTradeVerifyState")
    fun updateTradeVerifyState(@Body tradeVerifyData: TradeVerifyData): Single<ApiResult<TradeVerifyResult>>


    /**
     * All three ids go as form fields, and the reply is a Boolean.
     */
    @FormUrlEncoded
    @POST("/trade/checkHasNotVerifyTrade")
    fun checkHasNotVerifyTrade(@Field("groupId") groupId: String, @Field("tradeId") tradeId: String,
                               @Field("typeId") typeId: String): Single<ApiResult<Boolean>>

    /**
     * Sends a batch of trades and expects the list back.
     */
    @POST("/trade/updateTradeList")
    fun updateTradeList(@Body tradeList: List<Trade>): Single<ApiResult<List<Trade>>>

    /**
     * Takes only a groupId and returns the affected recycle-bin entries as a list.
     */
    @FormUrlEncoded
    @POST("/recycleBin/deleteSpecialTradeRecyclerBin")
    fun deleteSpecialTradeRecyclerBin(@Field("groupId") groupId: String): Single<ApiResult<List<RecycleBin>>>

    /**
     * Takes only a groupId and replies with UpdateSameCommodityIdVO.
     */
    @FormUrlEncoded
    @POST("/commodity/checkSameCommodityId")
    fun checkSameCommodityId(@Field("groupId") groupId: String): Single<ApiResult<UpdateSameCommodityIdVO>>

    /**
     * Takes only a groupId and replies with a list of trades.
     */
    @FormUrlEncoded
    @POST("/trade/checkTradeProjectId")
    fun checkTradeProjectId(@Field("groupId") groupId: String): Single<ApiResult<List<Trade>>>

}
