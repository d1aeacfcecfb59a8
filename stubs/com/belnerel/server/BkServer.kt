package com.belnerel.server

import com.alibaba.sdk.android.oss.common.utils.CRC64
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.BufferedInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Stands in for the app's server (the host in BkApp is a placeholder that no run may call). It runs
 * in this JVM on the loopback interface at a free port and does the work behind each endpoint of
 * com.belnerel.bk.net.ApiService: it keeps the rows the app posts (per table, keyed by id, tagged
 * with their group), stamps every write with a version and an update time (operatorType 2 marks a
 * deleted row), answers with the ApiResult and bean each method declares, refuses what the app
 * expects it to refuse (a non-admin changing the group, a member removed from it), keeps trade
 * verification state and answers sync with the rows changed since the client's last version.
 * It also plays the image store (StsTokenFetcher's /sts/getsts and the OSS object calls) and the
 * WeChat web API's sign-in calls for the codes WeChatApp hands out.
 */
object BkServer {
    private val json = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    private var http: HttpServer? = null

    /** The base URL the app is pointed at (the system property bk.server.url). */
    lateinit var url: String
        private set
    private lateinit var imageUrl: String

    /** Starts the server once per JVM, points the app's server and image store settings at it. */
    @JvmStatic
    @Synchronized
    fun start(): String {
        if (http == null) {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { serve(it) }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "bk-server").apply { isDaemon = true } }
            server.start()
            http = server
            url = "http://127.0.0.1:${server.address.port}"
            imageUrl = "http://127.0.0.1:${startImageStore()}"
        }
        System.setProperty("bk.server.url", url)
        System.setProperty("bk.oss.url", imageUrl)
        System.setProperty("bk.wx.url", url)
        return url
    }

    /** The stored images (the image store's objects), by their path. */
    @Synchronized
    fun imagePaths(): Set<String> = images.keys.toSet()

    /** Runs the server alone (the app on another JVM points bk.server.url at the printed URL). */
    @JvmStatic
    fun main(args: Array<String>) {
        println("server at " + start())
        Thread.currentThread().join()
    }

    // ---- the store ----------------------------------------------------------------------

    /** Each table's id field. */
    private val ids = mapOf("bk_user" to "userId", "bk_user_extra" to "userId", "bk_user_vip" to "userId",
            "bk_group" to "groupId", "bk_group_member_new" to "groupMemberId", "bk_book_set" to "bookSetId",
            "bk_book" to "bookId", "bk_project" to "projectId", "bk_trade" to "tradeId", "bk_bill_type" to "billId",
            "bk_trader" to "traderId", "bk_image" to "imageName", "bk_recycle_bin" to "recycleBinId",
            "bk_account" to "id", "bk_transfer" to "transferId", "bk_loan" to "loanId", "bk_warehouse" to "warehouseId",
            "bk_commodity" to "commodityId", "bk_commodity_type" to "commodityTypeId",
            "bk_commodity_unit" to "commodityUnitId", "bk_inventory_record" to "inventoryRecordId")

    /** The fields of the app's composite beans (TradeData, LoanData, TransferData...) and their tables. */
    private val beanFields = HashMap<String, String>().apply {
        listOf("trade", "earnestTrade", "settlementTrade", "rpTrade", "relatedTradeList", "tradeList",
                "settleTradeList", "settlementTradeList", "loanTrade", "loanTrades", "moneyTrade", "interestTrade",
                "tradeOut", "tradeIn", "tradeFee").forEach { put(it, "bk_trade") }
        listOf("imageList", "images").forEach { put(it, "bk_image") }
        listOf("inventoryRecordList", "inventoryRecords").forEach { put(it, "bk_inventory_record") }
        listOf("commodity", "commoditys").forEach { put(it, "bk_commodity") }
        put("loan", "bk_loan"); put("transfer", "bk_transfer"); put("bookList", "bk_book")
        put("billTypeList", "bk_bill_type"); put("userExtra", "bk_user_extra"); put("recycleBin", "bk_recycle_bin")
        ids.keys.forEach { put(it, it) }
    }

    private val tables = HashMap<String, LinkedHashMap<String, ObjectNode>>()
    private var version = 0L
    private val tokens = HashMap<String, String>()
    private val wxUsers = HashMap<String, String>()
    private val images = HashMap<String, ByteArray>()
    /** VIP orders by id: (user, VIP type, prepay id, paid). */
    private class Order(val userId: String, val vipType: Int, val prepayId: String, var paid: Boolean = false)
    private val orders = HashMap<String, Order>()

    /** The rows each recycle bin entry took away with it, (table, id), to bring back on restore. */
    private val binned = HashMap<String, List<Pair<String, String>>>()

    private fun rows(table: String) = tables.getOrPut(table) { LinkedHashMap() }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())

    private fun uuid() = UUID.randomUUID().toString().replace("-", "")

    /** A stored row, or null (deleted rows too). */
    @Synchronized
    fun row(table: String, id: String): ObjectNode? = rows(table)[id]?.deepCopy()

    /** The stored rows of a table that match a field's value, deleted ones left out. */
    @Synchronized
    fun find(table: String, field: String, value: String): List<ObjectNode> =
            rows(table).values.filter { it.path(field).asText() == value && it.path("operatorType").asInt() != 2 }.map { it.deepCopy() }

    /** Changes a stored row as another device of the group would (a new version and update time). */
    @Synchronized
    fun change(table: String, id: String, edit: (ObjectNode) -> Unit): ObjectNode {
        val row = rows(table)[id]!!.deepCopy()
        edit(row)
        return save(table, row, false).deepCopy()
    }

    /** Stores a row: a new id if it has none, the add time kept, a new version and update time. */
    @Synchronized
    private fun save(table: String, row: ObjectNode, deleted: Boolean): ObjectNode {
        val idKey = ids.getValue(table)
        if (row.path(idKey).asText().isEmpty()) row.put(idKey, uuid())
        val old = rows(table)[row.path(idKey).asText()]
        val time = now()
        row.put("addTime", old?.path("addTime")?.asText() ?: row.path("addTime").asText().ifEmpty { time })
        row.put("updateTime", time)
        row.put("version", ++version)
        row.put("operatorType", if (deleted || row.path("operatorType").asInt() == 2) 2 else if (old == null) 0 else 1)
        rows(table)[row.path(idKey).asText()] = row
        return row
    }

    /** Stores the rows a body carries: a row of [table], a list of them, or a bean of row fields. */
    private fun store(node: JsonNode, table: String?, deleted: Boolean, call: Call): JsonNode = when {
        node.isArray -> json.createArrayNode().apply { node.forEach { add(store(it, table, deleted, call)) } }
        table != null -> {
            call.mayWrite(node.path("groupId").asText())
            save(table, node as ObjectNode, deleted)
        }
        else -> json.createObjectNode().apply {
            node.fields().forEach { (key, value) ->
                val t = beanFields[key]
                set<JsonNode>(key, if (t == null || !value.isContainerNode) value else store(value, t, deleted, call))
            }
        }
    }

    private fun obj(vararg fields: Pair<String, Any?>): ObjectNode =
            json.createObjectNode().apply { fields.forEach { (k, v) -> set<JsonNode>(k, json.valueToTree(v)) } }

    private fun new(table: String, vararg fields: Pair<String, Any?>): ObjectNode = save(table, obj(*fields), false)

    // ---- deletes into the recycle bin, and back ----------------------------------------

    /** Marks the rows deleted and returns them. */
    private fun remove(table: String, rows: List<ObjectNode>): List<ObjectNode> = rows.map { save(table, it, true) }

    /** The rows a trade takes with it: its settlements (typeId = its id) and inventory records. */
    private fun tradeParts(tradeIds: Collection<String>): Pair<List<ObjectNode>, List<ObjectNode>> {
        val trades = rows("bk_trade").values.filter { it.path("typeId").asText() in tradeIds && it.path("operatorType").asInt() != 2 }
        val all = tradeIds + trades.map { it.path("tradeId").asText() }
        val records = rows("bk_inventory_record").values.filter { it.path("tradeId").asText() in all && it.path("operatorType").asInt() != 2 }
        return trades.map { it.deepCopy() } to records.map { it.deepCopy() }
    }

    /** Deletes [main] and the [taken] rows; a bin entry of [type] (none when negative) can bring them back. */
    private fun binDelete(call: Call, type: Int, table: String, main: ObjectNode, taken: Map<String, List<ObjectNode>>): ObjectNode {
        call.mayWrite(main.path("groupId").asText())
        val out = json.createObjectNode()
        val gone = ArrayList<Pair<String, String>>()
        val mainId = main.path(ids(table)).asText()
        out.set<JsonNode>(table, save(table, main, true))
        for ((t, rowsOfT) in taken) {
            out.set<JsonNode>(t, json.valueToTree(remove(t, rowsOfT)))
            rowsOfT.forEach { gone.add(t to it.path(ids(t)).asText()) }
        }
        if (type >= 0) {
            val bin = new("bk_recycle_bin", "type" to type, "typeId" to mainId, "groupId" to main.path("groupId").asText(), "userId" to (call.userId ?: ""))
            binned[bin.path("recycleBinId").asText()] = gone + (table to mainId)
            out.set<JsonNode>("bk_recycle_bin", bin)
        }
        return out
    }

    private fun ids(table: String) = ids.getValue(table)

    /** The trades of books or a project (and their inventory records) for a delete. */
    private fun tradesOf(field: String, values: Collection<String>): Map<String, List<ObjectNode>> {
        val trades = rows("bk_trade").values.filter { it.path(field).asText() in values && it.path("operatorType").asInt() != 2 }.map { it.deepCopy() }
        val records = tradeParts(trades.map { it.path("tradeId").asText() }).second
        return mapOf("bk_trade" to trades, "bk_inventory_record" to records)
    }

    /** Brings back what a bin entry took away; the entry itself is closed. Returns the rows by table. */
    private fun restore(call: Call): Map<String, List<ObjectNode>> {
        val bin = rows("bk_recycle_bin")[call.field("recycleBinId")]
        if (bin == null || bin.path("operatorType").asInt() == 2) throw Refused("该数据已不在回收站")
        call.mayWrite(bin.path("groupId").asText())
        val back = LinkedHashMap<String, MutableList<ObjectNode>>()
        for ((table, id) in binned[bin.path("recycleBinId").asText()].orEmpty()) {
            val row = rows(table)[id]!!.deepCopy().put("operatorType", 1)
            back.getOrPut(table) { ArrayList() }.add(save(table, row, false))
        }
        back["bk_recycle_bin"] = mutableListOf(save("bk_recycle_bin", bin.deepCopy(), true))
        return back
    }

    // ---- default data -------------------------------------------------------------------

    /** The app's default-data files (its res/raw); bk.server.templates names another folder. */
    private fun template(name: String): JsonNode {
        val dir = System.getProperty("bk.server.templates")
                ?: listOf("src/main/res/raw", "../src/main/res/raw").first { File(it).isDirectory }
        return json.readTree(File(dir, "$name.json"))
    }

    /** A book with the default bill types, returned as (book, bill types). */
    private fun newBook(groupId: String, userId: String, bookSetId: String, book: ObjectNode?): Pair<ObjectNode, ArrayNode> {
        val saved = save("bk_book", book ?: obj("name" to "默认账本", "cover" to "ic_cover2", "orderNum" to 1,
                "bookTypeId" to "-1", "bookSetId" to bookSetId, "userId" to userId, "groupId" to groupId), false)
        val types = json.createArrayNode()
        for (file in listOf("bill_type_in", "bill_type_out")) {
            template(file).forEachIndexed { i, t ->
                types.add(new("bk_bill_type", "name" to t.path("name").asText(), "icon" to t.path("icon").asText(),
                        "color" to t.path("color").asText(), "type" to t.path("type").asInt(), "orderNum" to i,
                        "groupId" to groupId, "userId" to userId, "bookId" to saved.path("bookId").asText()))
            }
        }
        return saved to types
    }

    /** Whether another stored row of the table in the row's [scope] (not deleted) has the row's name. */
    private fun sameName(table: String, row: JsonNode, scope: String) = find(table, scope, row.path(scope).asText())
            .any { it.path("name").asText() == row.path("name").asText() && it.path(ids.getValue(table)) != row.path(ids.getValue(table)) }

    /** A book set with its default book, bill types and project. */
    private fun newBookSet(groupId: String, userId: String, bookSet: ObjectNode?): ObjectNode {
        val set = save("bk_book_set", bookSet ?: obj("name" to "默认账套", "userId" to userId, "groupId" to groupId), false)
        val setId = set.path("bookSetId").asText()
        val (book, types) = newBook(groupId, userId, setId, null)
        val project = new("bk_project", "projectName" to "默认项目", "projectState" to 0, "cover" to "ic_cover2",
                "orderNum" to 1, "bookSetId" to setId, "groupId" to groupId, "userId" to userId)
        return obj("bk_book_set" to set, "bk_book" to listOf(book), "bk_bill_type" to types, "bk_project" to project,
                "hasSameNameBookSet" to false)
    }

    private fun newMember(groupId: String, userId: String, nickName: String, icon: String, admin: Boolean): ObjectNode =
            new("bk_group_member_new", "groupId" to groupId, "memberId" to userId, "memberIcon" to icon,
                    "memberName" to nickName, "hasBkAuthority" to 1, "queryOtherMemberTrade" to 1,
                    "updateOtherMemberTrade" to if (admin) 1 else 0, "bkVerify" to 0)

    /** A group with its admin as member and a default book set; returns the group. */
    private fun newGroup(groupId: String, name: String, userId: String, nickName: String, icon: String): ObjectNode {
        val group = new("bk_group", "groupId" to groupId, "groupName" to name, "adminId" to userId)
        newMember(group.path("groupId").asText(), userId, nickName, icon, true)
        newBookSet(group.path("groupId").asText(), userId, null)
        return group
    }

    /** The user's current group, book set and book. */
    private fun select(userId: String, groupId: String) {
        val set = find("bk_book_set", "groupId", groupId).first()
        val book = find("bk_book", "bookSetId", set.path("bookSetId").asText()).first()
        val extra = rows("bk_user_extra")[userId] ?: obj("userId" to userId, "currType" to 1, "useCommodity" to 1)
        extra.put("currGroupId", groupId).put("currBookSetId", set.path("bookSetId").asText())
                .put("currBookId", book.path("bookId").asText())
        save("bk_user_extra", extra, false)
    }

    private fun member(groupId: String, userId: String): ObjectNode? =
            find("bk_group_member_new", "groupId", groupId).firstOrNull { it.path("memberId").asText() == userId }

    private fun isAdmin(groupId: String, userId: String?) = rows("bk_group")[groupId]?.path("adminId")?.asText() == userId

    // ---- requests -----------------------------------------------------------------------

    private class Refused(val desc: String) : Exception(desc)

    /** One request: its form fields or JSON body, and the user its token names. */
    private class Call(val form: Map<String, String>, val body: JsonNode?, val userId: String?) {
        fun field(name: String) = form[name] ?: ""

        /** A write into a group needs a signed-in caller who is still a member of it. */
        fun mayWrite(groupId: String) {
            if (userId == null) throw Refused("登录已过期，请重新登录")
            if (rows("bk_group").containsKey(groupId) && member(groupId, userId) == null) throw Refused("您已被移出该群组")
        }
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val path = "/" + exchange.requestURI.path.trim('/')
            val bytes = exchange.requestBody.readBytes()
            val route = routes[path] ?: return reply(exchange, 404, obj("code" to 404, "desc" to "no such endpoint: $path"))
            val text = String(bytes, Charsets.UTF_8)
            val form = HashMap<String, String>()
            val query = exchange.requestURI.rawQuery
            val isForm = exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true
            for (pair in listOfNotNull(query, if (isForm) text else null).flatMap { it.split('&') }) {
                val kv = pair.split('=', limit = 2)
                if (kv[0].isNotEmpty()) form[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val body = if (!isForm && text.isNotBlank()) json.readTree(text) else null
            val call = Call(form, body, synchronized(this) { tokens[exchange.requestHeaders.getFirst("token") ?: ""] })
            val answer = try {
                synchronized(this) { route.handle(call) }
            } catch (e: Refused) {
                return reply(exchange, if (route.bare) 403 else 200, obj("code" to 403, "desc" to e.desc, "time" to now()))
            }
            reply(exchange, 200, if (route.bare) answer else obj("code" to 200, "desc" to "", "data" to answer, "time" to now()))
        } catch (e: Exception) {
            e.printStackTrace()
            reply(exchange, 500, obj("code" to 500, "desc" to e.toString()))
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, answer: Any?) {
        val out = json.writeValueAsBytes(answer)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (out.isEmpty()) -1 else out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    /** [bare]: the method reads a plain body (Call<ResponseBody>) rather than an ApiResult. */
    private class Route(val bare: Boolean, val handle: (Call) -> Any?)

    private val routes = HashMap<String, Route>()

    private fun on(path: String, bare: Boolean = false, handle: (Call) -> Any?) {
        routes[path] = Route(bare, handle)
    }

    /** An add, modify, delete or order endpoint of one table ([table] null: a bean of row fields). */
    private fun rowsOn(path: String, table: String?, deleted: Boolean = false, wrap: String? = null, bare: Boolean = false) =
            on(path, bare) { c -> store(c.body!!, table, deleted, c).let { if (wrap == null) it else obj(wrap to it) } }

    init {
        // sign-in and the user
        on("/login/wx") { c ->
            val key = c.field("unionId").ifEmpty { c.field("openId") }
            val userId = wxUsers.getOrPut(key) {
                val user = new("bk_user", "nickname" to c.field("nickName"), "gender" to c.field("gender"),
                        "icon" to c.field("icon"), "location" to c.field("location"), "registerType" to 1, "userIsVisitor" to 0)
                val id = user.path("userId").asText()
                new("bk_user_vip", "userId" to id, "vipType" to 0, "startTime" to "", "endTime" to "", "hasReceive" to 0)
                val group = newGroup("", "默认分组", id, c.field("nickName"), c.field("icon"))
                select(id, group.path("groupId").asText())
                id
            }
            val token = uuid()
            tokens[token] = userId
            obj("userId" to userId, "groupId" to rows("bk_user_extra")[userId]!!.path("currGroupId").asText(), "token" to token)
        }
        on("/login/logout") { c -> tokens.values.remove(c.field("userId")); true }
        on("/token/checkExpired") { c -> !tokens.containsKey(c.field("token")) }
        on("/login/toCheckCurrGroup") { c ->
            val extra = rows("bk_user_extra")[c.field("userId")]
            val current = extra?.path("currGroupId")?.asText() ?: ""
            if (member(current, c.field("userId")) != null) obj("groupId" to current) else {
                val other = rows("bk_group_member_new").values.first { it.path("memberId").asText() == c.field("userId") && it.path("operatorType").asInt() != 2 }
                select(c.field("userId"), other.path("groupId").asText())
                obj("groupId" to other.path("groupId").asText())
            }
        }
        on("/user/getConfig") { obj() }
        on("/user/dataClean") { c ->
            val userId = c.field("userId")
            for (group in rows("bk_group").values.filter { it.path("adminId").asText() == userId }) {
                for (table in ids.keys - listOf("bk_user", "bk_user_extra", "bk_user_vip", "bk_group", "bk_group_member_new")) {
                    rows(table).values.filter { it.path("groupId").asText() == group.path("groupId").asText() }.forEach { save(table, it, true) }
                }
                newBookSet(group.path("groupId").asText(), userId, null)
            }
            select(userId, rows("bk_user_extra")[userId]!!.path("currGroupId").asText())
            obj("userId" to userId, "groupId" to rows("bk_user_extra")[userId]!!.path("currGroupId").asText())
        }
        rowsOn("/userExtra/updateUserExtra", "bk_user_extra")

        // sync: the group's rows (and the user's own) changed since lastVersion
        on("/sync/syncData", bare = true) { c ->
            val since = c.field("lastVersion").toLongOrNull() ?: 0L
            val groupId = c.field("groupId")
            val userId = c.field("userId")
            val members = rows("bk_group_member_new").values.filter { it.path("groupId").asText() == groupId }
                    .map { it.path("memberId").asText() }.toSet() + userId
            val data = json.createObjectNode()
            for ((table, idKey) in ids) {
                val changed = rows(table).values.filter { row ->
                    row.path("version").asLong() > since && when (table) {
                        "bk_user", "bk_user_vip" -> row.path(idKey).asText() in members
                        "bk_user_extra" -> row.path(idKey).asText() == userId
                        else -> row.path("groupId").asText() == groupId
                    }
                }
                if (changed.isNotEmpty()) data.set<JsonNode>(table, json.valueToTree(changed))
            }
            obj("code" to 200, "desc" to "", "syncVersion" to version, "syncData" to data)
        }

        // the generic add / modify / delete / order endpoints
        rowsOn("/account/addAccount", "bk_account", wrap = "bk_account")
        rowsOn("/account/modifyAccount", "bk_account", wrap = "bk_account")
        rowsOn("/account/deleteAccount", "bk_account", deleted = true)
        rowsOn("/account/saveOrder", "bk_account")
        rowsOn("/project/addProject", "bk_project", wrap = "bk_project")
        rowsOn("/project/updateProject", "bk_project", wrap = "bk_project")
        rowsOn("/project/updateProjectOrder", "bk_project")
        rowsOn("/trader/addTrader", "bk_trader")
        rowsOn("/trader/updateTrader", "bk_trader")
        rowsOn("/trader/deleteTrader", "bk_trader", deleted = true)
        rowsOn("/billType/addBillType", "bk_bill_type")
        rowsOn("/billType/modifyBillType", "bk_bill_type")
        rowsOn("/billType/deleteBillType", "bk_bill_type", deleted = true)
        rowsOn("/billType/saveOrder", "bk_bill_type")
        rowsOn("/commodity/addCommodity", null)
        rowsOn("/commodity/modifyCommodity", null)
        // the app's states: 1 in use, 0 stopped
        on("/commodity/restartCommodity") { c -> store((c.body as ObjectNode).put("state", 1), "bk_commodity", false, c) }
        on("/commodity/stopCommodity") { c -> store((c.body as ObjectNode).put("state", 0), "bk_commodity", false, c) }
        rowsOn("/commodity/modifyCommodityList", "bk_commodity")
        rowsOn("/commodity/addCommodityType", "bk_commodity_type")
        rowsOn("/commodity/modifyCommodityType", "bk_commodity_type")
        rowsOn("/commodity/deleteCommodityType", "bk_commodity_type", deleted = true)
        rowsOn("/commodity/addCommodityUnit", "bk_commodity_unit")
        rowsOn("/commodity/modifyCommodityUnit", "bk_commodity_unit")
        rowsOn("/commodity/deleteCommodityUnit", "bk_commodity_unit", deleted = true)
        rowsOn("/inventoryRecord/addInventoryRecord", null)
        rowsOn("/inventoryRecord/modifyInventoryRecord", null)
        rowsOn("/inventoryRecord/deleteInventoryRecord", null, deleted = true)
        rowsOn("/transfer/addTransfer", null)
        rowsOn("/transfer/modifyTransfer", null)
        rowsOn("/transfer/deleteTransfer", null, deleted = true)
        rowsOn("/warehouse/addWarehouse", "bk_warehouse")
        rowsOn("/warehouse/modifyWarehouse", "bk_warehouse")
        rowsOn("/warehouse/saveOrder", "bk_warehouse")
        rowsOn("/trade/addTrade", null)
        rowsOn("/trade/updateTrade", null)
        rowsOn("/trade/settlementTrade", null)
        rowsOn("/trade/multiRpTradeSettle", null)
        rowsOn("/trade/updateTradeList", "bk_trade")
        rowsOn("/book/updateBookOrder", "bk_book")
        on("/book/updateBook") { c -> if (sameName("bk_book", c.body!!, "bookSetId")) obj("hasSameNameBook" to true) else obj("bk_book" to store(c.body!!, "bk_book", false, c)) }
        // a visitor's books (new ids: the phone keeps the visitor's) with their trades and bill types
        // become the signed-in user's rows in his current group and book set
        on("/book/mergeBook") { c ->
            val extra = c.body!!.path("userExtra")
            val groupId = extra.path("currGroupId").asText()
            c.mayWrite(groupId)
            val newIds = HashMap<String, String>()
            fun own(table: String, row: JsonNode) = save(table, (row.deepCopy() as ObjectNode).put("groupId", groupId).put("userId", c.userId)
                    .put("bookId", newIds.getOrPut(row.path("bookId").asText()) { uuid() }), false)
            val books = c.body.path("bookList").map { own("bk_book", (it as ObjectNode).put("bookSetId", extra.path("currBookSetId").asText())) }
            obj("bookList" to books, "tradeList" to c.body.path("tradeList").map { own("bk_trade", it) },
                    "billTypeList" to c.body.path("billTypeList").map { own("bk_bill_type", it) }, "userExtra" to extra)
        }
        on("/bookSet/updateBookSet") { c -> if (sameName("bk_book_set", c.body!!, "groupId")) obj("hasSameNameBookSet" to true) else obj("bk_book_set" to store(c.body!!, "bk_book_set", false, c)) }
        rowsOn("/loan/addLoan", null)
        rowsOn("/loan/updateLoan", null)
        rowsOn("/loan/addPartSettleLoan", null)
        rowsOn("/loan/updatePartSettleLoan", null)
        rowsOn("/loan/addFinalSettleLoan", null)

        // default data generation
        on("/account/generateDefAccount") { c ->
            val groupId = c.field("groupId")
            c.mayWrite(groupId)
            find("bk_account", "groupId", groupId).ifEmpty {
                template("account_def").map { t ->
                    save("bk_account", (t.deepCopy() as ObjectNode).put("userId", c.field("userId")).put("groupId", groupId), false)
                }
            }
        }
        on("/warehouse/generateDefWarehouse") { c ->
            val groupId = c.field("groupId")
            c.mayWrite(groupId)
            find("bk_warehouse", "groupId", groupId).firstOrNull()
                    ?: new("bk_warehouse", "name" to "默认仓库", "orderNum" to 0, "groupId" to groupId, "userId" to c.field("userId"))
        }
        on("/commodity/generateDefCommodityUnit") { c ->
            val groupId = c.field("groupId")
            c.mayWrite(groupId)
            find("bk_commodity_unit", "groupId", groupId).ifEmpty {
                template("unit_type").map { new("bk_commodity_unit", "name" to it.path("name").asText(), "groupId" to groupId, "userId" to c.field("userId")) }
            }
        }
        on("/groupMember/generateDefGroupMemberNew") { c ->
            val groupId = c.field("groupId")
            member(groupId, c.field("userId")) ?: run {
                if (!isAdmin(groupId, c.field("userId"))) throw Refused("您不在该群组中")
                newMember(groupId, c.field("userId"), c.field("nickName"), c.field("icon"), true)
            }
        }

        // book sets and books come with their default book, bill types and project
        on("/bookSet/addBookSet") { c ->
            val set = c.body as ObjectNode
            c.mayWrite(set.path("groupId").asText())
            if (sameName("bk_book_set", set, "groupId")) obj("hasSameNameBookSet" to true) else newBookSet(set.path("groupId").asText(), set.path("userId").asText(), set)
        }
        on("/book/addBook") { c ->
            val book = c.body as ObjectNode
            c.mayWrite(book.path("groupId").asText())
            if (sameName("bk_book", book, "bookSetId")) return@on obj("hasSameNameBook" to true)
            val (saved, types) = newBook(book.path("groupId").asText(), book.path("userId").asText(), book.path("bookSetId").asText(), book)
            obj("bk_book" to saved, "bk_bill_type" to types, "hasSameNameBook" to false)
        }

        // groups and members
        on("/group/addGroup") { c ->
            if (c.userId == null) throw Refused("登录已过期，请重新登录")
            val group = newGroup(c.field("groupId"), c.field("groupName"), c.field("userId"), c.field("nickName"), c.field("icon"))
            obj("groupId" to group.path("groupId").asText())
        }
        on("/group/joinGroup") { c ->
            val groupId = c.field("groupId")
            val group = rows("bk_group")[groupId]
            if (group == null || group.path("operatorType").asInt() == 2) throw Refused("群组不存在")
            if (member(groupId, c.field("userId")) == null) newMember(groupId, c.field("userId"), c.field("nickName"), c.field("icon"), false)
            obj("groupId" to groupId)
        }
        for (op in listOf("modifyGroup", "deleteGroup")) on("/group/$op") { c ->
            val groupId = c.body!!.path("groupId").asText()
            if (!isAdmin(groupId, c.userId)) throw Refused("只有管理员可以修改群组")
            save("bk_group", c.body as ObjectNode, op == "deleteGroup")
        }
        on("/group/getUserGroupInfo") { c ->
            val groups = find("bk_group_member_new", "memberId", c.field("userId")).map { it.path("groupId").asText() }
            obj("userGroupInfoList" to groups.mapNotNull { rows("bk_group")[it] }.filter { it.path("operatorType").asInt() != 2 }.map { g ->
                val id = g.path("groupId").asText()
                obj("bk_group" to g, "bk_group_member_new" to find("bk_group_member_new", "groupId", id),
                        "bk_book_set" to find("bk_book_set", "groupId", id), "bk_book" to find("bk_book", "groupId", id),
                        "bk_project" to find("bk_project", "groupId", id))
            })
        }
        on("/group/checkUserInGroupState") { c -> if (member(c.field("groupId"), c.field("userId")) != null) 1 else 0 }
        for (op in listOf("addGroupMember", "modifyGroupMember", "deleteGroupMember")) on("/groupMember/$op") { c ->
            val row = c.body as ObjectNode
            val groupId = row.path("groupId").asText()
            val self = op == "deleteGroupMember" && row.path("memberId").asText() == c.userId
            if (!isAdmin(groupId, c.userId) && !self) throw Refused("只有管理员可以管理成员")
            if (op == "deleteGroupMember" && isAdmin(groupId, row.path("memberId").asText())) throw Refused("管理员不能退出群组")
            save("bk_group_member_new", row, op == "deleteGroupMember")
        }

        // deletes that answer with what went along, and the recycle bin
        on("/trade/deleteTrade") { c -> deleteTrade(c, true) }
        on("/loan/deletePartSettleLoan") { c -> deleteTrade(c, false) }
        on("/loan/deleteLoan") { c ->
            val loan = c.body as ObjectNode
            c.mayWrite(loan.path("groupId").asText())
            val trades = rows("bk_trade").values.filter { it.path("typeId").asText() == loan.path("loanId").asText() && it.path("operatorType").asInt() != 2 }
            obj("loan" to save("bk_loan", loan, true), "loanTrades" to remove("bk_trade", trades.map { it.deepCopy() }))
        }
        on("/book/deleteBook", bare = true) { c ->
            val book = c.body as ObjectNode
            binDelete(c, 1, "bk_book", book, tradesOf("bookId", listOf(book.path("bookId").asText())))
        }
        on("/bookSet/deleteBookSet", bare = true) { c ->
            val set = c.body as ObjectNode
            val setId = set.path("bookSetId").asText()
            val books = find("bk_book", "bookSetId", setId)
            binDelete(c, 2, "bk_book_set", set, mapOf("bk_book" to books, "bk_project" to find("bk_project", "bookSetId", setId))
                    + tradesOf("bookId", books.map { it.path("bookId").asText() }))
        }
        on("/project/deleteProject", bare = true) { c ->
            val project = c.body as ObjectNode
            binDelete(c, 3, "bk_project", project, tradesOf("projectId", listOf(project.path("projectId").asText())))
        }
        on("/warehouse/deleteWarehouse", bare = true) { c ->
            val warehouse = c.body as ObjectNode
            val id = warehouse.path("warehouseId").asText()
            binDelete(c, -1, "bk_warehouse", warehouse, listOf("bk_inventory_record", "bk_commodity", "bk_commodity_type")
                    .associateWith { find(it, "warehouseId", id) })
        }
        on("/commodity/deleteCommodity", bare = true) { c ->
            val commodity = c.body as ObjectNode
            binDelete(c, -1, "bk_commodity", commodity, mapOf("bk_inventory_record" to find("bk_inventory_record", "commodityId", commodity.path("commodityId").asText())))
        }
        on("/recycleBin/restoreTrade") { c ->
            val back = restore(c)
            val trade = back["bk_trade"]!!.last()
            obj("trade" to trade, "settlementTradeList" to back["bk_trade"]!! - trade,
                    "inventoryRecordList" to back["bk_inventory_record"].orEmpty(), "recycleBin" to back["bk_recycle_bin"]!![0])
        }
        for (kind in listOf("Book", "BookSet", "Project")) on("/recycleBin/restore$kind", bare = true) { c ->
            json.createObjectNode().apply {
                restore(c).forEach { (table, list) ->
                    val single = table == "bk_recycle_bin" || table == "bk_" + kind.replace("Set", "_set").toLowerCase(Locale.ROOT)
                    set<JsonNode>(table, json.valueToTree(if (single) list.last() else list))
                }
            }
        }
        on("/recycleBin/deleteRecycleList") { c -> c.body!!.map { bin -> call(c) { save("bk_recycle_bin", bin as ObjectNode, true) } } }
        on("/recycleBin/deleteSpecialTradeRecyclerBin") { c ->
            // bin entries whose trade is no longer deleted (brought back by another way) are closed
            rows("bk_recycle_bin").values.filter { bin ->
                bin.path("groupId").asText() == c.field("groupId") && bin.path("operatorType").asInt() != 2 && bin.path("type").asInt() == 0 &&
                        rows("bk_trade")[bin.path("typeId").asText()]?.path("operatorType")?.asInt() != 2
            }.map { save("bk_recycle_bin", it.deepCopy(), true) }
        }

        // trade verification
        on("/trade/updateTradeVerifyState") { c ->
            val state = c.body!!.path("verifyState").asInt()
            val trade = rows("bk_trade")[c.body.path("trade").path("tradeId").asText()]
            if (trade == null || trade.path("operatorType").asInt() == 2 || trade.path("verifyState").asInt() != 1) {
                obj("trade" to (trade ?: c.body.path("trade")), "hasClosedOrVerified" to true)
            } else {
                val groupId = trade.path("groupId").asText()
                c.mayWrite(groupId)
                if (if (state == 4) trade.path("userId").asText() != c.userId else !isAdmin(groupId, c.userId)) throw Refused("只有管理员可以审批")
                val tradeId = trade.path("tradeId").asText()
                val earnest = rows("bk_trade").values.firstOrNull { it.path("typeId").asText() == tradeId && it.path("verifyState").asInt() == 1 }
                val records = rows("bk_inventory_record").values.filter { it.path("tradeId").asText() == tradeId }
                fun verify(table: String, row: ObjectNode) = save(table, row.deepCopy().put("verifyState", state), false)
                obj("trade" to verify("bk_trade", trade), "earnestTrade" to earnest?.let { verify("bk_trade", it) },
                        "hasClosedOrVerified" to false, "inventoryRecordList" to records.map { verify("bk_inventory_record", it) })
            }
        }
        on("/trade/checkHasNotVerifyTrade") { c ->
            rows("bk_trade").values.none {
                it.path("groupId").asText() == c.field("groupId") && it.path("typeId").asText() == c.field("typeId") &&
                        it.path("tradeId").asText() != c.field("tradeId") && it.path("verifyState").asInt() == 1 && it.path("operatorType").asInt() != 2
            }
        }
        // trades of a project that is gone are moved out of it
        on("/trade/checkTradeProjectId") { c ->
            rows("bk_trade").values.filter {
                val project = it.path("projectId").asText()
                it.path("groupId").asText() == c.field("groupId") && project.isNotEmpty() && it.path("operatorType").asInt() != 2 &&
                        rows("bk_project")[project].let { p -> p == null || p.path("operatorType").asInt() == 2 }
            }.map { save("bk_trade", it.deepCopy().put("projectId", ""), false) }
        }
        // commodities sharing one sameCommodityId across warehouses: each gets its own
        on("/commodity/checkSameCommodityId") { c ->
            val seen = HashSet<String>()
            val fixed = rows("bk_commodity").values.filter {
                it.path("groupId").asText() == c.field("groupId") && it.path("operatorType").asInt() != 2 &&
                        !seen.add(it.path("sameCommodityId").asText() + "/" + it.path("warehouseId").asText())
            }.map { save("bk_commodity", it.deepCopy().put("sameCommodityId", uuid()), false) }
            obj("commoditys" to fixed, "images" to emptyList<Any>())
        }

        // VIP
        on("/vip/buyVip") { c ->
            if (c.userId == null) throw Refused("登录已过期，请重新登录")
            val orderId = uuid()
            val prepayId = "prepay-" + orderId
            orders[orderId] = Order(c.field("userId"), c.field("vipType").toInt(), prepayId)
            mapOf("appid" to "YOUR_WECHAT_APP_ID", "partnerid" to "local", "prepayid" to prepayId, "noncestr" to uuid(),
                    "timestamp" to (System.currentTimeMillis() / 1000).toString(), "package" to "Sign=WXPay", "sign" to uuid(), "orderid" to orderId)
        }
        on("/vip/checkOrderSuccess") { c -> orders[c.field("orderId")]?.paid == true }
        on("/vip/sentVip") { c -> giveVip(c.field("userId"), c.field("vipType").toInt(), c.field("startTime"), c.field("endTime")) }
        on("/vip/sentVipByWatchAd") { c ->
            val vip = rows("bk_user_vip")[c.field("userId")]!!
            if (vip.path("hasReceive").asInt() == 1) throw Refused("今天已经领取过了")
            giveVip(c.field("userId"), if (vip.path("vipType").asInt() == 0) 1 else vip.path("vipType").asInt(), "", days(vip, 1), 1)
        }

        // the image store's token (StsTokenFetcher)
        on("/sts/getsts", bare = true) { c ->
            if (!tokens.containsKey(c.field("token"))) obj("StatusCode" to 403, "ErrorCode" to "InvalidToken", "ErrorMessage" to "not signed in")
            else obj("StatusCode" to 200, "AccessKeyId" to "local", "AccessKeySecret" to "local", "SecurityToken" to c.field("token"),
                    "Expiration" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(Date(System.currentTimeMillis() + 3600_000)))
        }

        // WeChat's web API, for the codes WeChatApp hands out
        on("/sns/oauth2/access_token", bare = true) { c ->
            val user = WeChatApp.userOf(c.field("code"))
            // Unlike WeChat's API, which checks the appid and secret, issues a fresh token and
            // accepts a code only once, this stub ignores appid and secret, hands back the code
            // itself as access_token, and accepts any code WeChatApp knows as often as it is sent.
            if (user == null) obj("errcode" to 40029, "errmsg" to "invalid code")
            else obj("access_token" to c.field("code"), "openid" to user.openId, "unionid" to user.unionId, "expires_in" to 7200)
        }
        on("/sns/userinfo", bare = true) { c ->
            val user = WeChatApp.userOf(c.field("access_token"))
            // The token checked here is the code returned above. The answer lacks the province,
            // country and privilege fields that WeChat's userinfo reply carries.
            if (user == null) obj("errcode" to 40014, "errmsg" to "invalid access_token")
            else obj("openid" to user.openId, "unionid" to user.unionId, "nickname" to user.nickName, "sex" to user.sex,
                    "headimgurl" to user.icon, "city" to user.city)
        }
    }

    private fun deleteTrade(call: Call, toBin: Boolean): ObjectNode {
        val trade = call.body as ObjectNode
        val tradeId = trade.path("tradeId").asText()
        val (related, records) = tradeParts(listOf(tradeId))
        val out = binDelete(call, if (toBin) 0 else -1, "bk_trade", trade, mapOf("bk_trade" to related, "bk_inventory_record" to records))
        // a settlement's receivable/payable is open again
        val rp = rows("bk_trade")[trade.path("typeId").asText()]
        val rpTrade = if (rp != null && rp.path("state").asInt() == 1) save("bk_trade", rp.deepCopy().put("state", 0), false) else rp
        return obj("trade" to rows("bk_trade")[tradeId], "rpTrade" to rpTrade, "relatedTradeList" to related.map { rows("bk_trade")[it.path("tradeId").asText()] },
                "inventoryRecordList" to records.map { rows("bk_inventory_record")[it.path("inventoryRecordId").asText()] },
                "recycleBin" to out["bk_recycle_bin"])
    }

    /** The end time [days] after the VIP's current end (or now). */
    private fun days(vip: ObjectNode, days: Int): String {
        val end = vip.path("endTime").asText()
        val from = if (end > now()) SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).parse(end)!!.time else System.currentTimeMillis()
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date(from + days * 86_400_000L))
    }

    private fun giveVip(userId: String, vipType: Int, start: String, end: String, hasReceive: Int? = null): ObjectNode {
        val vip = rows("bk_user_vip")[userId]!!.deepCopy()
        vip.put("vipType", vipType).put("startTime", start.ifEmpty { vip.path("startTime").asText().ifEmpty { now() } }).put("endTime", end)
        hasReceive?.let { vip.put("hasReceive", it) }
        return save("bk_user_vip", vip, false)
    }

    /**
     * WeChat Pay's notice that an order is paid (sent by WeChatApp): the user gets the VIP type
     * bought, type 1 for a month, 2 for a quarter, any other for a year; type 5 never ends.
     */
    @Synchronized
    fun paid(prepayId: String) {
        val order = orders.values.first { it.prepayId == prepayId }
        if (order.paid) return
        order.paid = true
        val vip = rows("bk_user_vip")[order.userId]!!
        giveVip(order.userId, order.vipType, "", if (order.vipType == 5) "" else days(vip, mapOf(1 to 31, 2 to 92).getOrElse(order.vipType) { 366 }))
    }

    private fun <T> call(c: Call, f: () -> T): T {
        c.mayWrite("")
        return f()
    }

    /**
     * The image store (the OSS objects the SDK puts and gets) on its own port: a plain socket
     * server, because the SDK reads its headers (x-oss-hash-crc64ecma) in lower case, which the
     * JDK's server doesn't send.
     */
    private fun startImageStore(): Int {
        // Unlike OSS, which rejects requests without a valid signature, this image store ignores
        // the Authorization header.
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        Thread({
            while (true) {
                val client = socket.accept()
                Thread({ client.use { serveImage(it) } }, "bk-images").apply { isDaemon = true }.start()
            }
        }, "bk-images").apply { isDaemon = true }.start()
        return socket.localPort
    }

    private fun serveImage(client: Socket) {
        val input = BufferedInputStream(client.getInputStream())
        fun line() = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }
                .map { it.toChar() }.joinToString("").trimEnd('\r')
        val (method, target) = line().split(' ')
        var length = 0
        while (true) {
            val header = line()
            if (header.isEmpty()) break
            if (header.startsWith("content-length:", true)) length = header.substringAfter(':').trim().toInt()
        }
        val body = ByteArray(length)
        var read = 0
        while (read < length) read += input.read(body, read, length - read)
        val name = target.substringBefore('?')
        val found = synchronized(this) {
            // Only PUT stores a body. A DELETE leaves the object in place and still answers 200,
            // whereas OSS removes it.
            if (method == "PUT") images[name] = body
            images[name]
        }
        val head = StringBuilder(if (found == null) "HTTP/1.1 404 Not Found\r\n" else "HTTP/1.1 200 OK\r\n")
        head.append("x-oss-request-id: ").append(uuid()).append("\r\nConnection: close\r\n")
        if (found != null) {
            head.append("ETag: \"").append(Integer.toHexString(found.contentHashCode())).append("\"\r\n")
            head.append("x-oss-hash-crc64ecma: ").append(java.lang.Long.toUnsignedString(CRC64().apply { update(found, found.size) }.value)).append("\r\n")
        }
        // A HEAD on a stored object answers Content-Length 0, whereas OSS gives the object's size.
        // Only a GET returns the bytes.
        val out = if (method == "GET" && found != null) found else ByteArray(0)
        head.append("Content-Type: application/octet-stream\r\nContent-Length: ").append(out.size).append("\r\n\r\n")
        client.getOutputStream().apply { write(head.toString().toByteArray()); write(out); flush() }
    }
}
