/*
 * Shows one project's detail screen: it reads a Project from the launching intent, fills the
 * toolbar, and then runs three separate local-database queries through loadData. Those queries
 * cover overall totals, per-type totals and a paged trade list. The per-type totals build a tab
 * strip inside a list header, and the selected tab drives a circular progress view and the
 * remaining, total and entered amounts. Menus let non-visitor users edit, delete, terminate or
 * restore the project; the last three call the API, update the local project table, post a
 * ProjectEvent and close the screen. An event-bus subscription reloads everything on a TradeEvent
 * and rebinds the name and cover on a ProjectEvent.
 */
package com.belnerel.bk.page.project

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.BarUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.TradeListAdapter
import com.belnerel.bk.bean.db.TotalTypeMoney
import com.belnerel.bk.bean.db.TradeItemData
import com.belnerel.bk.bean.db.TradeListData
import com.belnerel.bk.bean.net.ProjectAddModifyResult
import com.belnerel.bk.bean.net.ProjectDeleteResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.RPTradeUnFinishActivity
import com.belnerel.bk.page.TradeMoreOneTimeDetailActivity
import com.belnerel.bk.page.TradeOneTimeDetailActivity
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.CircleProgressBar
import com.bossbk.tablayout.QMUITabSegment
import com.bossbk.tablayout.SimpleTabSelectedListener
import app.event.ProjectEvent
import app.event.TradeEvent
import app.dialog.VerifyCodeDialog
import com.jaeger.library.StatusBarUtil
import java.util.ArrayList
import java.util.Calendar
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import kotlin.Pair

class ProjectDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned by readProjectFromIntent before initViews runs. Every loader reads projectId and
     * bookSetId from it, and onEvent may replace it with the project carried by a ProjectEvent.
     */
    private lateinit var project: Project
    /**
     * Created in initViews; loadData and the item decoration depend on it, so initViews must run
     * first.
     */
    private lateinit var adapter: TradeListAdapter
    /**
     * Project menu dialog, built once by showProjectMenu and reused on later opens.
     */
    private var dialog: Dialog? = null
    /**
     * Kept so setupItemDecoration can remove the previous decoration before adding a new one;
     * without this, every trade-list page would stack another decoration and add to the offsets.
     */
    private var itemDecoration: androidx.recyclerview.widget.RecyclerView.ItemDecoration? = null

    /**
     * Inflated in initViews without a parent. It is attached to the adapter only while at least
     * one type has positive money.
     */
    private var headerView: View? = null

    /**
     * Type codes passed to the per-type money query; showTypeMoneyHeader handles exactly these
     * four.
     */
    private val tradeTypes = listOf(1, 2, 4, 5)
    /**
     * Latest per-type totals, refilled on each showTypeMoneyHeader call. The tab listener reads
     * this list when a tab is selected, so a listener registered once still sees fresh numbers
     * after a reload.
     */
    private val _totalTypeMoney = ArrayList<TotalTypeMoney>()
    /**
     * showTypeMoneyHeader runs on every reload against the same tab segment. This flag keeps the
     * selection listener from being added more than once, which would otherwise repeat each header
     * update per selection.
     */
    private var tabListenerAdded = false

    @SuppressLint("AutoDispose", "CheckResult")
    private fun loadTotalTypeMoney() {
        // Per-type totals for the current group, project and book set, with -1 and tradeTypes as
        // further filters. Results go to showTypeMoneyHeader, and errors are toasted and logged;
        // autoDisposeScope ends the subscription with the screen's lifecycle.
        BkDb.getInstance().tradeDao()
                .getTotalTypeMoneyInProject(BkApp.currGroupId(), project.projectId, project.bookSetId, -1, tradeTypes).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(
                { showTypeMoneyHeader(it) },
                { showLoadTotalTypeMoneyError(it) })
    }

    /**
     * Stores the totals, decides which tabs exist, attaches or removes the header and rebuilds the
     * tab strip.
     */
    private fun showTypeMoneyHeader(list: List<TotalTypeMoney>) {
        _totalTypeMoney.clear()
        _totalTypeMoney.addAll(list)
        // 判断哪些header需要显示
        var hasRecMoney = false
        var hasRecBackMoney = false
        var hasPayMoney = false
        var hasPayBackMoney = false
        // A type counts only when its money is above zero. Zero or negative money leaves its flag
        // false, and codes outside 1, 2, 4 and 5 are ignored.
        _totalTypeMoney.forEach {
            when (it.type) {
                1 -> {
                    if (it.money > 0) {
                        hasRecMoney = true
                    }
                }
                2 -> {
                    if (it.money > 0) {
                        hasRecBackMoney = true
                    }
                }
                4 -> {
                    if (it.money > 0) {
                        hasPayMoney = true
                    }
                }
                5 -> {
                    if (it.money > 0) {
                        hasPayBackMoney = true
                    }
                }
            }
        }
        // When no type has positive money, the whole header is removed and the tab strip is left
        // as it was.
        if (!hasRecMoney && !hasRecBackMoney && !hasPayMoney && !hasPayBackMoney) {
            adapter.removeAllHeaderView()
            return
        }
        // Removing before adding keeps exactly one header however many times the totals reload.
        headerView?.let { headerView ->
            adapter.removeAllHeaderView()
            adapter.addHeaderView(headerView)
        }
        val tabSegment = headerView?.findViewById<QMUITabSegment>(R.id.tab_segment)
        headerView?.findViewById<View?>(R.id.view_detail)?.setOnClickListener {
            // Converts the selected tab back to a type code by its title, because tab positions
            // change with which types are present.
            val index = tabIndexToType(tabSegment!!, tabSegment.selectedIndex)
            startActivity(RPTradeUnFinishActivity.createProjectIntent(project.projectId, index))
        }

        // 根据有什么显示排列tabLayout
        if (tabSegment != null) {
            // The strip is cleared and rebuilt in this fixed order: 1, 4, 2, then 5 by title. For
            // example, if only types 4 and 5 are positive, the 4 tab sits at index 0 and the 5 tab
            // at index 1.
            tabSegment.reset()
            if (hasRecMoney) {
                tabSegment.addTab(QMUITabSegment.Tab("应收款"))
            }
            if (hasPayMoney) {
                tabSegment.addTab(QMUITabSegment.Tab("应付款"))
            }
            if (hasRecBackMoney) {
                tabSegment.addTab(QMUITabSegment.Tab("预收款"))
            }
            if (hasPayBackMoney) {
                tabSegment.addTab(QMUITabSegment.Tab("预付款"))
            }
            // Selected and normal tab text colours switch between the yellow and blue resources
            // depending on dark mode.
            val selectedTypeColor =
                ColorUtils.getColor(if (!BkUtil.isDarkMode()) R.color.tabSegmentTextYellow else R.color.tabSegmentTextBlue)
            val defaultTypeColor =
                ColorUtils.getColor(if (!BkUtil.isDarkMode()) R.color.tabSegmentTextYellowNormal else R.color.tabSegmentTextBlueNormal)
            tabSegment.setDefaultSelectedColor(selectedTypeColor)
            tabSegment.setDefaultNormalColor(defaultTypeColor)
            tabSegment.setTabTextSize(tabSegment.resources.getDimension(R.dimen.font_smaller).toInt())
            tabSegment.setIndicatorDrawable(tabSegment.context.resources.getDrawable(R.drawable.bk_top_tab_indicator))
            if (!tabListenerAdded) {
            tabListenerAdded = true
            // Registered only once. Every value it shows is looked up from _totalTypeMoney at
            // selection time.
            tabSegment.addOnTabSelectedListener(object : SimpleTabSelectedListener() {
                @SuppressLint("SetTextI18n")
                override fun onTabSelected(index: Int) {
                    val tabTitle = tabSegment.getTab(index).getText()
                    // The type is resolved from the tab's title with the same mapping as
                    // tabIndexToType; any title other than the first three falls through to 5.
                    val type =
                        when (tabTitle) {
                            "应收款" -> 1
                            "应付款" -> 4
                            "预收款" -> 2
                            else -> 5
                        }
                    // findTypeMoney returns null when the type is missing from the list, and in
                    // that case nothing in the header changes. Because tabs exist only for types
                    // with money above zero, pair.first is positive here.
                    findTypeMoney(_totalTypeMoney, type)?.let { pair ->
                        // 总额
                        val rec = BkUtil.formatMoney(pair.first)
                        // 已收
                        val back = BkUtil.formatMoney(pair.second)
                        // 剩余
                        val sub = BkUtil.formatMoney(pair.first - (pair.second))
                        // Types 1 and 2 pass tag 0 and types 4 and 5 pass tag 1;
                        // updateProgressView gives the tag to BkUtil.getTradeTypeColor to choose
                        // the progress colour.
                        when (type) {
                            1 -> {
                                updateProgressView(pair, 0)
                            }
                            2 -> {
                                updateProgressView(pair, 0)
                            }
                            4 -> {
                                updateProgressView(pair, 1)
                            }
                            5 -> {
                                updateProgressView(pair, 1)
                            }
                        }
                        // The remaining label is chosen by type with the same grouping as the tab
                        // titles.
                        val remainStr = when (type) {
                            1 -> {
                                "剩余应收款："
                            }
                            4 -> {
                                "剩余应付款："
                            }
                            2 -> {
                                "剩余预收款："
                            }
                            else -> {
                                "剩余预付款："
                            }
                        }
                        headerView?.findViewById<TextView?>(R.id.view_remain_rec_money)?.text =
                            "$remainStr$sub"
                        headerView?.findViewById<TextView?>(R.id.view_total_money)?.text =
                            "总款：$rec"
                        headerView?.findViewById<TextView?>(R.id.view_back_money)?.text =
                            "已入账：$back"
                    }
                }
            })
            }
            // Selects the first tab after each rebuild, then tells the segment its tabs changed.
            tabSegment.selectTab(0)
            tabSegment.notifyDataChanged()
        }
    }

    /**
     * Failure path for the per-type query: a short toast plus an error log.
     */
    private fun showLoadTotalTypeMoneyError(it: Throwable) {
        ToastUtils.showShort("读取失败")
        LogUtils.e("loadTotalMoneyData failed->", it)
    }

    /**
     * Returns early with a toast when offline. The state is set to 0 on the in-memory project
     * before the request, so the update call sends that state.
     */
    private fun restoreProject() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        project.projectState = 0
        val updateProject = BkApp.apiService.updateProject(project)
        // On a successful result, the returned project is written to the local project table and
        // emitted. Otherwise the server's description is toasted and an empty value is emitted,
        // which the subscriber below ignores without a second toast.
        updateProject.map {
            when {
                it.isResultOk -> {
                    val projectDao = BkDb.getInstance().projectDao()
                    projectDao.addModifyProject((it.data as? ProjectAddModifyResult)?.project, true)
                    return@map OptionalValue.ofNullable((it.data as? ProjectAddModifyResult)?.project)
                }

                else -> {
                    // 失败
                    showActivityToast(it.desc)
                    return@map OptionalValue.empty<Project>()
                }
            }
        }.applySingleSchedulers().`as`(autoDisposeScope()).subscribe(
            Consumer<OptionalValue<Project>> {
                if (it.isPresent) {
                    showActivityToast("恢复项目成功")
                    // Posts the restored project with code 3, the same code finishProject uses,
                    // then closes the screen.
                    BkApp.eventBus.post(ProjectEvent(it.get(), 3))
                    finish()
                }
            },
            Consumer<Throwable> {
                showActivityToast("恢复项目失败")
                LogUtils.e("recoverProject failed->", it)
            }
        )
    }

    /**
     * Rebinds only the name and cover; onEvent calls it after a ProjectEvent replaces the project.
     */
    private fun bindProjectInfo() {
        val projectName = findViewById<TextView>(R.id.project_name)
        projectName.text = project.projectName

        val cover = findViewById<ImageView>(R.id.cover)
        cover.setImageDrawable(DrawableUtils.getDrawableByName(project.cover))
    }

    /**
     * The percentage is back / total × 100, kept to one decimal by keepDecimalPlaces; for example,
     * total 800 and back 200 give 25.0. The text is then read back from the bar, and 0 is used if
     * there is no bar.
     */
    @SuppressLint("SetTextI18n")
    private fun updateProgressView(pair: Pair<Double, Double>, tag: Int) {
        // 总额
        val total = pair.first
        // 已还
        val back = pair.second
        val progressBar = headerView?.findViewById<CircleProgressBar?>(R.id.progress)
        progressBar?.setColor(BkUtil.getTradeTypeColor(tag))
        progressBar?.progress = BkUtil.keepDecimalPlaces(1, back / total * 100).toFloat()
        headerView?.findViewById<TextView?>(R.id.progress_text)?.let {
            it.text = "${progressBar?.progress ?: 0}%"
        }
    }

    // 删除项目
    private fun confirmDeleteProject() {
        // Deletion runs only after the verify-code dialog's delete action fires.
        VerifyCodeDialog(this).setDeleteAction(listener = { onDeleteConfirmed(it) }).show()
    }

    private val onDeleteConfirmed = fun(_: View) {
        deleteProject()
    }

    /**
     * Positive-button handler for the terminate confirmation: it dismisses the alert, then sends
     * the state change.
     */
    private val onFinishConfirmed = fun(dialog: DialogInterface, _: Int) {
        dialog.dismiss()
        finishProject()
    }

    /**
     * Visitors get the login dialog and the menu stays open; otherwise the menu closes after the
     * delete confirmation is opened.
     */
    private val onDeletedMenuDeleteClicked = fun(dialog: Dialog, _: View) {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(this)
            return
        }
        confirmDeleteProject()
        dialog.dismiss()
    }

    /**
     * Same visitor guard as delete, then the restore request, then the menu closes.
     */
    private val onDeletedMenuRestoreClicked = fun(dialog: Dialog, _: View) {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(this)
            return
        }
        restoreProject()
        dialog.dismiss()
    }

    /**
     * Menu shown for projects whose state is not 0. Unlike showProjectMenu, it builds a new dialog
     * on each call.
     */
    private fun showDeletedProjectMenu() {
        val dialog = BkUtil.createDialog(this, layoutId = R.layout.popup_deleted_project_menu, isBottom = false)
        dialog.findViewById<View>(R.id.del).setOnClickListener { //
            onDeletedMenuDeleteClicked(dialog, it)
        }
        dialog.findViewById<View>(R.id.recover).setOnClickListener { //
            onDeletedMenuRestoreClicked(dialog, it)
        }
        dialog.show()
    }

    /**
     * Opens the edit screen with the current project; visitors are sent to login instead.
     */
    private val onEditMenuClicked = fun(dialog: Dialog, _: View) {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(this)
            return
        }
        startActivity(ProjectActivity.createEditIntent(project))
        dialog.dismiss()
    }

    /**
     * Blocks deletion while the user extra's currType is 2 and its currProjectId equals this
     * project. The menu stays open in that case.
     */
    private val onDeleteMenuClicked = fun(dialog: Dialog, _: View) {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(this)
            return
        }
        val currExtra = BkApp.currUser.userExtra
        if (currExtra.currType == 2 && currExtra.currProjectId == project.projectId) {
            showActivityToast("项目正在使用中，不可删除")
            return
        }
        confirmDeleteProject()
        dialog.dismiss()
    }

    /**
     * Same block as delete, applied to termination before the confirmation alert is shown.
     */
    private val onFinishMenuClicked = fun(dialog: Dialog, _: View) {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(this)
            return
        }
        val currExtra = BkApp.currUser.userExtra
        if (currExtra.currType == 2 && currExtra.currProjectId == project.projectId) {
            showActivityToast("项目正在使用中，不可终止")
            return
        }
        confirmFinishProject()
        dialog.dismiss()
    }

    /**
     * Negative button has no listener, so cancelling only closes the alert.
     */
    private fun confirmFinishProject() {
        AlertDialog.Builder(this) //
            .setTitle("温馨提示") //
            .setMessage("项目终止后，将不能再添加新的记录，确定终止吗？") //
            .setPositiveButton("终止", onFinishConfirmed) //
            .setNegativeButton(
                "取消",
                null
            ).show()
    }

    /**
     * Built once, with copy and share hidden. The click handlers read the dialog field, which is
     * non-null after creation.
     */
    private fun showProjectMenu() {
        if (dialog == null) {
            dialog = BkUtil.createDialog(this, layoutId = R.layout.topbar_project_menu, isBottom = false)
            dialog?.findViewById<View>(R.id.copy)?.visibility = View.GONE
            dialog?.findViewById<View>(R.id.share)?.visibility = View.GONE
            dialog?.findViewById<View>(R.id.edit)?.setOnClickListener { //
                onEditMenuClicked(dialog!!, it)
            }
            dialog?.findViewById<View>(R.id.del)?.setOnClickListener { //
                onDeleteMenuClicked(dialog!!, it)
            }
            dialog?.findViewById<View>(R.id.stop)?.setOnClickListener { //
                onFinishMenuClicked(dialog!!, it)
            }
        }
        dialog?.show()
    }

    private fun subscribeEvents() {
        // Subscribes to every bus event for the screen's lifetime and leaves the type filtering to
        // onEvent.
        BkApp.eventBus.observeEvents() //
            .`as`(autoDisposeScope()) //
            .subscribe(
                Consumer<Any> {
                    onEvent(it)
                }
            )
    }

    private fun onEvent(it: Any) {
        when (it) {
            is TradeEvent -> {
                // The list is cleared first so loadTradeList restarts from tomorrow's date instead
                // of paging after the last loaded item. The header totals reload too.
                adapter.clearAll()
                loadData()
            }

            is ProjectEvent -> {
                // A ProjectEvent with no project leaves the current one unchanged.
                project = it.project ?: return
                bindProjectInfo()
            }
        }
    }

    /**
     * Defaults to 5, so any title other than the three listed maps to type 5.
     */
    private fun tabIndexToType(tabSegment: QMUITabSegment, selectedIndex: Int): Int {
        var index = 5
        val tabTitle = tabSegment.getTab(selectedIndex).getText()
        when (tabTitle) {
            "应收款" -> index = 1
            "应付款" -> index = 4
            "预收款" -> index = 2
        }
        return index
    }

    private fun findTypeMoney(totalTypeMoney: List<TotalTypeMoney>, type: Int): Pair<Double, Double>? {
        // Returns the money and backMoney of the first entry with a matching type; later
        // duplicates are ignored and an absent type gives null.
        totalTypeMoney.forEach {
            if (it.type == type) {
                return Pair(it.money, it.backMoney)
            }
        }
        return null
    }

    /**
     * Rebuilt after every trade-list page so the captured data reference and offsets match the
     * adapter.
     */
    private fun setupItemDecoration() {
        itemDecoration?.let {
            val tradeList = findViewById<RecyclerView>(R.id.trade_list)
            tradeList.removeItemDecoration(it)
        }
        itemDecoration = object : RecyclerView.ItemDecoration() {
            private val dividerColor = Color.TRANSPARENT
            private val decorationDrawable: Drawable = ColorDrawable(dividerColor)
            private val dividerHeight = SizeUtils.dp2px(12f)
            // Holds the adapter's data list as it was when this decoration was created.
            private val list = adapter.data
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val lp = view.layoutParams
                val position = (lp as RecyclerView.LayoutParams).viewAdapterPosition
                // Adapter positions include header rows, so the header count is subtracted;
                // negative indexes are header views and get no offset. With one header, position 3
                // gives index 2, and that row checks list[1].
                val index = position - adapter.headerLayoutCount
                if (index > -1) {
                    if (index == 0) {
                        outRect.set(0, 0, 0, 0)
                    } else {
                        // A row gets a 12dp top gap when the item before it has itemType 2, which
                        // puts a gap after each type-2 item. The first data row never gets one.
                        val tradeItemData = list[index - 1]
                        when (tradeItemData.itemType) {
                            2 -> {
                                outRect.set(0, dividerHeight, 0, 0)
                            }
                            else -> {
                                outRect.set(0, 0, 0, 0)
                            }
                        }
                    }
                }
            }

            // Paints the divider drawable, transparent here, into the gap under each type-2 item.
            // The child is fetched by list index, and the first index with no child stops the
            // whole loop through return.
            override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                val dividerLeft = parent.paddingLeft
                val dividerRight = parent.width - parent.paddingRight

                list.indices.forEach { index ->
                    val tradeItemData = list[index]
                    when (tradeItemData.itemType) {
                        2 -> {
                            val child = parent.getChildAt(index) ?: return
                            val lp = child.layoutParams as RecyclerView.LayoutParams
                            val dividerTop = child.bottom + lp.bottomMargin
                            val dividerBottom = dividerTop + dividerHeight
                            decorationDrawable.setBounds(
                                dividerLeft,
                                dividerTop,
                                dividerRight,
                                dividerBottom
                            )
                            decorationDrawable.draw(canvas)
                        }
                    }
                }
            }
        }
        val tradeList = findViewById<RecyclerView>(R.id.trade_list)
        tradeList.addItemDecoration(itemDecoration as RecyclerView.ItemDecoration)
    }

    /**
     * 删除
     */
    private fun deleteProject() {
        // Returns early with a toast when offline.
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        // The API call runs synchronously inside Single.create. An unsuccessful HTTP response
        // emits an empty value, which the subscriber ignores without a toast; exceptions thrown by
        // the call or by parsing reach the error consumer.
        Single.create<OptionalValue<Project>> {
                val deleteBook =
                    BkApp.apiService
                        .deleteProject(project)
                        .execute()
                // When deleteBook.isSuccessful is true, the body is written to a file named "deleteProject"
                // and parsed as ProjectDeleteResult. The local rows are removed before success is
                // reported.
                if (deleteBook.isSuccessful) {
                    val file = BkUtil.saveBytesToFile(deleteBook.body()!!.bytes(), "deleteProject")
                    val deleteResult = BkApp.bkJackson.readValue(file, ProjectDeleteResult::class.java)
                    BkDb.getInstance().projectDao().deleteProject(deleteResult)
                    it.onSuccess(OptionalValue.ofNullable(deleteResult.project))
                } else {
                    it.onSuccess(OptionalValue.empty<Project>())
                }
            }.applySingleSchedulers().`as`(autoDisposeScope()).subscribe(
            Consumer<OptionalValue<Project>> {
                if (it.isPresent) {
                    // 删除成功
                    showActivityToast("项目删除成功")
                    // Deletion posts code 2, which sets it apart from the code 3 posted after
                    // restore and terminate.
                    BkApp.eventBus.post(ProjectEvent(it.get(), 2))
                    finish()
                }
            },
            Consumer<Throwable> {
                showActivityToast("项目删除失败")
                LogUtils.e("deleteProject failed->", it)
            }
        )
    }

    /**
     * Same flow as restoreProject, but it sets state 1 before sending, which stops new records
     * according to the confirmation text.
     */
    private fun finishProject() {
        if (!NetworkUtils.isConnected()) {
            showActivityToast("请检查网络连接")
            return
        }
        project.projectState = 1
        val finishProject = BkApp.apiService.updateProject(project)
        finishProject.map {
            when {
                it.isResultOk -> {
                    val projectDao = BkDb.getInstance().projectDao()
                    projectDao.addModifyProject((it.data as? ProjectAddModifyResult)?.project, true)
                    return@map OptionalValue.ofNullable((it.data as? ProjectAddModifyResult)?.project)
                }

                else -> {
                    // 失败
                    showActivityToast(it.desc)
                    return@map OptionalValue.empty<Project>()
                }
            }
        }.applySingleSchedulers().`as`(autoDisposeScope()).subscribe(
            Consumer<OptionalValue<Project>> {
                if (it.isPresent) {
                    showActivityToast("终止项目成功")
                    BkApp.eventBus.post(ProjectEvent(it.get(), 3))
                    finish()
                }
            },
            Consumer<Throwable> {
                showActivityToast("终止项目失败")
                LogUtils.e("finishProject failed->", it)
            }
        )
    }

    /**
     * Must run after readProjectFromIntent and before loadData, since it reads project and creates
     * adapter and headerView.
     */
    private fun initViews() {
        setToolbarColor(R.color.colorBg)
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        // Top padding equal to the status bar height keeps the toolbar content below the status
        // bar. Status bar icons follow dark mode.
        toolbar.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)

        if (!BkUtil.isDarkMode()) {
            StatusBarUtil.setLightMode(this)
        } else {
            StatusBarUtil.setDarkMode(this)
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }

        val projectName = findViewById<TextView>(R.id.project_name)
        projectName.text = project.projectName

        // Both branches show the same label. State 0 opens the full project menu and any other
        // state opens the delete or restore menu; group members who cannot record get a tip
        // instead.
        if (project.projectState == 0) {
            findViewById<TextView>(R.id.sub_title).text = "编辑"
            findViewById<TextView>(R.id.sub_title).setOnClickListener { //
                if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(this)
                    return@setOnClickListener
                }
                showProjectMenu()
            }
        } else {
            findViewById<TextView>(R.id.sub_title).text = "编辑"
            findViewById<TextView>(R.id.sub_title).setOnClickListener { //
                if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(this)
                    return@setOnClickListener
                }
                showDeletedProjectMenu()
            }
        }

        adapter = TradeListAdapter()
        val tradeList = findViewById<RecyclerView>(R.id.trade_list)
        tradeList.adapter = adapter
        adapter.disableLoadMoreIfNotFullPage(findViewById<RecyclerView>(R.id.trade_list))
        adapter.setEmptyView(R.layout.empty_trade_list, findViewById<RecyclerView>(R.id.trade_list))
        // Rows whose data is not a TradeItemData are ignored. Type 0 opens the one-time detail
        // screen and any other type opens the multi-time detail screen.
        adapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as? TradeListData<*> ?: return@setOnItemClickListener
            val data = item.data as TradeItemData? ?: return@setOnItemClickListener
            when {
                data.type == 0 -> {
                    startActivity(TradeOneTimeDetailActivity.createProjectIntent(data))
                }

                else -> {
                    // 多次交易
                    startActivity(TradeMoreOneTimeDetailActivity.newDetailIntent(data))
                }
            }
        }

        // Inflated after the adapter exists; showTypeMoneyHeader decides later whether it is
        // attached.
        headerView = LayoutInflater.from(this).inflate(R.layout.project_detail_trade_list_top, null)
    }

    /**
     * The three queries run independently, and their results may arrive in any order.
     */
    private fun loadData() {
        loadTotalMoney()
        loadTotalTypeMoney()
        loadTradeList()
    }

    /**
     * Overall totals for the project, with -1 as a further filter; the result pair is total and
     * used.
     */
    private fun loadTotalMoney() {
        BkDb.getInstance()
                .tradeDao()
                .getTotalMoneyInProject(BkApp.currGroupId(), project.projectId, project.bookSetId, -1).applySingleSchedulers()
            .`as`(autoDisposeScope()) //
            .subscribe(
                Consumer<Pair<Double, Double>> {
                    showTotalMoney(it)
                },
                Consumer<Throwable> {
                    onTotalMoneyError(it)
                }
            )
    }

    /**
     * Left is total minus used, and the out field shows used negated; for example, total 500 and
     * used 120 show 380, 500 and -120 after formatMoney.
     */
    private fun showTotalMoney(it: Pair<Double, Double>) {
        val leftMoneyView = findViewById<TextView>(R.id.total_left_money)
        val total = it.first
        val used = it.second
        leftMoneyView.text = BkUtil.formatMoney(total - used)

        val inMoneyView = findViewById<TextView>(R.id.total_in_money)
        inMoneyView.text = BkUtil.formatMoney(total)

        val outMoneyView = findViewById<TextView>(R.id.total_out_money)
        outMoneyView.text = BkUtil.formatMoney(-used)
    }

    private fun onTotalMoneyError(it: Throwable?) {
        showActivityToast("读取失败")
        LogUtils.e("loadTotalMoneyData failed->", it)
    }

    private fun loadTradeList() {
        // Re-registers itself as the load-more callback, so each scroll to the end fetches the
        // next page.
        adapter.setOnLoadMoreListener({ loadTradeList() }, findViewById<RecyclerView>(R.id.trade_list))
        val groupId = BkApp.currGroupId()
        var lastDate: String? = null
        val tradeData = adapter.data
        if (tradeData.isNotEmpty()) {
            // The paging cursor is the date of the last loaded item. An empty list starts from
            // tomorrow's date, so today's trades are on the first page.
            lastDate = ((tradeData[tradeData.size - 1] as TradeListData<*>).data!! as TradeItemData).date
        }
        if (lastDate == null) {
            // 没有数据时从明天的日期开始读取
            val cal = Calendar.getInstance()
            cal.add(Calendar.DATE, 1)
            lastDate = DateUtils.formatDate(cal.time)
        }
        // Queries with the group, project, cursor date and 7, then flattens the result to single
        // items.
        BkDb.getInstance()
                .tradeDao()
                .getProjectTradeData(groupId, project.projectId, lastDate, 7)
                .toFlowable()
                .flatMap {
                    Flowable.fromIterable(it)
                }
                .filter {
                    // Admins and members allowed to query others see every trade; everyone else
                    // sees only trades whose userId is their own.
                    if (BkApp.isAdmin() || BkApp.canQueryOtherMemberTrade()) {
                        true
                    } else {
                        it.userId == BkApp.currUserId()
                    }
                }
                .map {
                    it.imageList = BkDb.getInstance()
                        .imageDao()
                        .getImageByForeignId(it.tradeId)
                        .blockingGet()
                    if (it.type in listOf(1, 2, 5, 4)) {
                        val tradeDao = BkDb.getInstance()
                            .tradeDao()
                        val backMoney = tradeDao.getTradeTotalBackMoney(groupId, it.tradeId,
                            it.type, it.typeId ?: "")
                        it.backMoney = backMoney
                    }
                    val inventoryRecordDao =
                        BkDb.getInstance()
                            .inventoryRecordDao()
                    val inventoryList =
                        inventoryRecordDao.queryInventoryRecordByTradeId(
                            groupId,
                            it.tradeId
                        ).blockingGet()
                    if (inventoryList.isNotEmpty()) {
                        val datas = ArrayList<Pair<String, String>>()
                        // Each inventory line is the commodity name paired with the formatted
                        // amount followed by the unit name; records whose commodity is not found
                        // are skipped.
                        inventoryList.forEach { r ->
                            // 取对应的Commodity名字
                            BkDb.getInstance().commodityDao()
                                .queryForId(r.groupId, r.commodityId)?.let { c ->
                                    val unit = BkDb.getInstance().commodityUnitDao()
                                        .queryUnitNameById(c.unitId)
                                    datas += Pair(c.name, BkUtil.formatAmount(r.amount) + unit)
                                }
                        }
                        it.inventoryRecordData = datas
                    }
                    if (!TextUtils.isEmpty(it.traderId)) {
                        it.traderName = BkDb.getInstance().traderDao().queryTraderNameById(it.traderId!!)
                    }
                    return@map it
                }
                .toList().applySingleSchedulers().`as`(autoDisposeScope()).subscribe(
            Consumer<List<TradeItemData>> {
                // After the page is added, the decoration is rebuilt. An empty page ends
                // load-more, and any other page marks the load as complete so the next one can be
                // requested.
                adapter.setGroupedData(it)
                setupItemDecoration()
                when {
                    it.isEmpty() -> {
                        adapter.loadMoreEnd(true)
                    }

                    else -> {
                        adapter.loadMoreComplete()
                    }
                }
            },
            Consumer<Throwable> {
                ToastUtils.showShort("读取失败")
                LogUtils.e("loadTradeList failed->", it)
            }
        )
    }

    /**
     * Order matters: the project is needed by initViews, the adapter and header are needed by
     * loadData, and events are subscribed last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_detail)
        val intent = getIntent()
        readProjectFromIntent(intent)
        initViews()
        loadData()
        // 订阅事件通知
        subscribeEvents()
    }


    private fun readProjectFromIntent(intent: Intent) {
        // A missing extra falls back to a new Project().
        project = intent.getParcelableExtra<Project?>(PARAM_PROJECT)
            ?: Project()
    }

    override fun onClick(v: View) {
    }

    companion object {
        const val PARAM_PROJECT = "PARAM_PROJECT"

        /**
         * Uses the application context and the same PARAM_PROJECT key that readProjectFromIntent
         * reads.
         */
        fun createIntent(project: Project): Intent {
            val intent = Intent(BkApp.appContext, ProjectDetailActivity::class.java)
            intent.putExtra(PARAM_PROJECT, project)
            return intent
        }
    }
}
