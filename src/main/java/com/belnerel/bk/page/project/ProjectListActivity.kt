/*
 * Shows the current book set's projects in a draggable list, split by two tabs and ordered in one
 * of three ways. loadProjectData queries projects with tabIndex as the status argument and adds
 * income and cost totals from the trade table to each project. It sorts the items by sortMode and
 * hands them to the adapter. Tab switches, sort-popup choices and any ProjectEvent from the app
 * event bus change tabIndex or sortMode, then call loadProjectData again. Each reload reads both
 * fields when its query result arrives.
 */
package com.belnerel.bk.page.project

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.event.ProjectEvent
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.adapter.ProjectListAdapter
import com.belnerel.bk.bean.db.ProjectListItem
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.setInvisible
import com.belnerel.bk.setVisible
import com.belnerel.bk.showActivityToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.bossbk.tablayout.QMUITabSegment
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import decoration.SpacingItemDecoration
import drawable.PopupBackgroundDrawable
import com.jaeger.library.StatusBarUtil

class ProjectListActivity: BaseActivity() {

    private lateinit var mAdapter: ProjectListAdapter

    /**
     * Only the sort code inside loadProjectData reads this field. Any value other than 0 or 1
     * falls through to the orderNum ordering.
     */
    private var sortMode: Int = 0 //0:按创建时间；1:按剩余预算；2:按自定义排序
    private var sortPopup: PopupWindow? = null
    /**
     * This is passed straight to the DAO as the status filter. The tab listener only ever sets it
     * to 0 or 1.
     */
    private var tabIndex: Int = 0

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_list)

        // initViews must run first, because the load subscriber calls mAdapter.setNewData.
        // mAdapter is lateinit, so touching it before initViews assigns it throws
        // UninitializedPropertyAccessException.
        initViews()
        loadProjectData()
        registerEventBus()
    }

    private fun initViews() {
        val actionBar: RelativeLayout = findViewById(R.id.top_bar)
        StatusBarUtil.setColor(this, resources.getColor(R.color.project_list_status_bar), 0)

        actionBar.findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        actionBar.findViewById<FrameLayout>(R.id.sort).setOnClickListener {
            showSortPopup(it)
        }

        //bar_title
        val tabSegment: QMUITabSegment = findViewById(R.id.tab_title)
        tabSegment.addTab(QMUITabSegment.Tab("进行中"))
        tabSegment.addTab(QMUITabSegment.Tab("已终止"))
        val defaultSelectedColor = ColorUtils.getColor(if(BkUtil.isDarkMode()) R.color.project_list_tab_checked_color_dark else R.color.project_list_tab_checked_color)
        val defaultNormalColor = ColorUtils.getColor(if(BkUtil.isDarkMode()) R.color.project_list_tab_unchecked_color_dark else R.color.project_list_tab_unchecked_color)
        tabSegment.setDefaultSelectedColor(defaultSelectedColor)
        tabSegment.setDefaultNormalColor(defaultNormalColor)
        tabSegment.setTabTextSize(tabSegment.resources.getDimension(R.dimen.list_total_text_size).toInt())
        tabSegment.setItemSpaceInScrollMode(100)
        tabSegment.setIndicatorDrawable(tabSegment.context.resources.getDrawable(R.drawable.tab_segment_indicator))
        // Selecting the first tab matches tabIndex's starting value of 0, so the first load and
        // the highlighted tab agree.
        tabSegment.selectTab(0)
        tabSegment.addOnTabSelectedListener(object : com.bossbk.tablayout.OnTabSelectedListener {
            override fun onTabSelected(index: Int) {
                // Any index other than 0 maps to 1, so the status filter stays within 0..1 even if
                // more tabs are added.
                tabIndex = if(index == 0) 0 else 1
                loadProjectData()
            }
        })
        //end bar_title



        val rcyList = findViewById<RecyclerView>(R.id.project_list)
        rcyList.setHasFixedSize(true)

        mAdapter = ProjectListAdapter(R.layout.item_project)
        rcyList.adapter = mAdapter
        // The empty layout shows whenever setNewData receives an empty list, for example when a
        // tab has no projects.
        mAdapter.setEmptyView(R.layout.empty_view, rcyList)


        val itemDecoration = SpacingItemDecoration().apply {
            setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
            setDefaults()
        }
        rcyList.addItemDecoration(itemDecoration)


        //实现拖拽功能
        val callback = ItemDragAndSwipeCallback(mAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(rcyList)
        // Items can be reordered by long-press dragging, and swiping is turned off. The new order
        // lives only in the adapter's list; the next reload re-sorts the items by sortMode.
        mAdapter.enableDragItem(itemTouchHelper)
        mAdapter.disableSwipeItem()


        mAdapter.setOnItemClickListener { adapter, view, position ->
            val item = mAdapter.getItem(position) as ProjectListItem? ?: return@setOnItemClickListener
            // The Project is re-read by id and blockingGet waits for the query on the calling
            // thread. If the adapter item or the project is null, the click is ignored.
            val project = BkDb.instance.projectDao().queryForProjectId(item.projectId).blockingGet() as Project? ?: return@setOnItemClickListener
            startActivity(ProjectDetailActivity.createIntent(project))
        }
    }

    private fun loadProjectData() {
        val bookSetId = BkApp.currUser.userExtra.currBookSetId

        // The map runs on each emission of the project query. For every project it makes one more
        // blocking totals query, so the cost grows with the number of projects.
        val tProjects = BkDb.instance.projectDao().getProjectsWithStatusInBookSet(BkApp.currGroupId(), bookSetId, tabIndex).map{ projects ->
            @Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
            val projects = projects as List<Project>

            val tradeDao = BkDb.instance.tradeDao()
            val listData = ArrayList<ProjectListItem>()
            for (project in projects) {
                @Suppress("UNCHECKED_CAST")
                val pair = tradeDao.getTotalMoneyInProject(BkApp.currGroupId(),
                    project.projectId, project.bookSetId, -1).blockingGet() as Pair<Double, Double>
                
                // The DAO result is cast to Pair<Double, Double>. first is used as income and
                // second as cost.
                val totalIncome = pair.first
                val totalCost = pair.second

                val item = ProjectListItem(
                    project.projectId,
                    project.projectName,
                    project.cover,
                    project.projectState,
                    project.memo,
                    totalCost,
                    totalIncome,
                    totalIncome - totalCost,
                    project.addTime,
                    project.orderNum)

                listData.add(item)
            }

            // Sort mode 1 orders by remaining amount, highest first, so an item with 180.0 comes
            // before one with -20.0. The size > 1 checks only skip sorting lists with nothing to
            // reorder.
            if (sortMode == 1) {
                if(listData.size > 1) {
                    listData.sortWith(Comparator { o1, o2 ->
                        compareValues(o2.totalLeft, o1.totalLeft)
                    })
                }
            } else if (sortMode == 0) {
                // Sort mode 0 puts the newest addTime first.
                if (listData.size > 1) {
                    listData.sortWith(Comparator { o1, o2 ->
                        compareValues(o2.addTime, o1.addTime)
                    })
                }
            } else {//2
                // The fallback mode orders by orderNum, lowest first.
                if (listData.size > 1) {
                    listData.sortWith(Comparator { o1, o2 ->
                        compareValues(o1.orderNum, o2.orderNum)
                    })
                }
            }

            listData
        }

        // The subscription follows autoDisposeScope. On error, a toast is shown and the failure is
        // logged; setNewData is not called, so the list keeps its last data.
        tProjects.applySingleSchedulers().`as`(autoDisposeScope()).subscribe ({ projectsList ->
            mAdapter.setNewData(projectsList)
        }, { e ->
            showActivityToast("读取失败")
            LogUtils.e("loadProjectData failed->", e)
        })

    }

    private fun showSortPopup(v: View) {
        // The popup and its three click handlers are built only once and reused. The code after
        // this block runs on every show, so the check marks always reflect the current sortMode.
        if (null == sortPopup) {
            val view = LayoutInflater.from(this).inflate(R.layout.popup_sort_project, null)
            sortPopup = PopupWindow(view, SizeUtils.dp2px(180f),ViewGroup.LayoutParams.WRAP_CONTENT,true)
            val bgColor = resources.getColor(R.color.white)
            val cornerRadius = SizeUtils.dp2px(15f)
            val shadowRadius = SizeUtils.dp2px(9f)
            val drawable = PopupBackgroundDrawable(bgColor, cornerRadius, shadowRadius, 0.25f, Gravity.TOP, 5, 8f)
            drawable.setOffset(SizeUtils.dp2px(16f))
            view.background = drawable
            // Each option sets sortMode, dismisses the popup, then reloads. The dismiss triggers
            // the listener that restores the background alpha.
            view.findViewById<View>(R.id.createTime).setOnClickListener {
                sortMode = 0
                sortPopup?.dismiss()
                loadProjectData()
            }

            view.findViewById<View>(R.id.surplusBudget).setOnClickListener {
                sortMode = 1
                sortPopup?.dismiss()
                loadProjectData()
            }
            view.findViewById<View>(R.id.custom).setOnClickListener {
                sortMode = 2
                sortPopup?.dismiss()
                loadProjectData()
            }
            sortPopup?.isFocusable = true
            sortPopup?.isTouchable = true
            sortPopup?.isOutsideTouchable = true
            // A transparent background drawable is set together with isOutsideTouchable, so
            // tapping outside the popup dismisses it.
            sortPopup?.setBackgroundDrawable(ColorDrawable(0))
        }
        // The window is dimmed to 0.5 alpha while the popup is open. The dismiss listener below
        // sets it back to 1.
        BkUtil.setBackgroundAlpha(this, 0.5f)
        // The -10dp vertical offset draws the popup slightly over the bottom edge of the anchor.
        sortPopup?.showAsDropDown(v, 0, SizeUtils.dp2px(-10f))
        // Exactly one marker is visible, the one whose mode equals sortMode.
        sortPopup?.contentView?.findViewById<View>(R.id.createTime_select)?.let {
            if (sortMode == 0) it.setVisible() else it.setInvisible()
        }
        sortPopup?.contentView?.findViewById<View>(R.id.surplusBudget_select)?.let {
            if (sortMode == 1) it.setVisible() else it.setInvisible()
        }
        sortPopup?.contentView?.findViewById<View>(R.id.custom_select)?.let {
            if (sortMode == 2) it.setVisible() else it.setInvisible()
        }
        // This listener is set again on every show; it replaces the earlier one with the same
        // behaviour.
        sortPopup?.setOnDismissListener {
            BkUtil.setBackgroundAlpha(this, 1f)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    private fun registerEventBus() {
        BkApp.eventBus.observeEvents().`as`(autoDisposeScope()).subscribe {
            // Every ProjectEvent triggers a reload. One with position 4 also switches to the
            // orderNum ordering first, and other positions keep the current sortMode.
            if (it is ProjectEvent) {
                if (it.position == 4) {
                    sortMode = 2
                }
                loadProjectData()
            }
        }
    }
}
