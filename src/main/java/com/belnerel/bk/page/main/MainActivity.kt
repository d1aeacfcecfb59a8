/*
 * Runs the app's main screen: a four-tab ViewPager and a start-side drawer that lists the books
 * and projects of the current book set, with a popup for book sets and dialogs for adding,
 * editing, deleting and finishing items. Choosing a book, project or book set changes the shared
 * BkApp.currUser.userExtra in place. The change is saved locally for visitors or through
 * BkApp.apiService for other users, and is rolled back on failure; the adapters are then refreshed
 * and an event is posted on BkApp.eventBus. The activity also listens on that bus in
 * onEventBusEvent, where it patches or reloads its lists. onCreate must call initViews before the
 * load methods, because the adapters are lateinit fields created there. Maintenance tasks start
 * 500 ms after creation, and dispatchTouchEvent turns rightward swipes on the first tab into a
 * drawer open.
 */
package com.belnerel.bk.page.main

import androidx.viewpager.widget.ViewPager
import androidx.core.content.ContextCompat
import io.reactivex.SingleEmitter
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.BkAppStateObserver
import com.belnerel.bk.R
import com.belnerel.bk.adapter.BookAdapter
import com.belnerel.bk.adapter.BookSetListAdapter
import com.belnerel.bk.adapter.MainTabPagerAdapter
import com.belnerel.bk.adapter.ProjectAdapter
import com.belnerel.bk.bean.net.BookDeleteResult
import com.belnerel.bk.bean.net.BookSetDeleteResult
import com.belnerel.bk.bean.net.ProjectAddModifyResult
import com.belnerel.bk.bean.net.ProjectDeleteResult
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.BookSet
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.db.table.Trade
import com.belnerel.bk.db.table.UserExtra
import com.belnerel.bk.showToast
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.page.BaseFragment
import com.belnerel.bk.page.book.BookActivity
import com.belnerel.bk.page.book.BookSetActivity
import com.belnerel.bk.page.login.LoginByWX
import com.belnerel.bk.page.project.ProjectActivity
import com.belnerel.bk.page.project.ProjectListActivity
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.utils.applyObservableSchedulers
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.umeng.commonsdk.UMConfigure

import app.event.BookEvent
import app.event.BookOpenedEvent
import app.event.BookSetEvent
import app.event.ProjectEvent
import app.event.ProjectSelectedEvent
import app.event.TradeBatchEvent
import app.event.TradeDeleteEvent
import app.event.TradeEvent
import app.event.TradeUpdateEvent
import app.event.SyncDataEvent

import app.dialog.VerifyCodeDialog
import decoration.SpacingItemDecoration
import drawable.PopupBackgroundDrawable
import com.jaeger.library.StatusBarUtil

import io.reactivex.Single

import kotlinx.android.synthetic.main.bk_activity_main.*

import java.util.ArrayList
import java.util.Date

/**
 * Also acts as the click listener for the tab bar and drawer views that initViews registers;
 * onClick dispatches them by view id.
 */
class MainActivity : BaseActivity(), View.OnClickListener {
    /**
     * Reference point for the deltas in dispatchTouchEvent. It is reset on ACTION_DOWN and again
     * whenever a vertical move wins, so deltas are measured from the latest reset and not always
     * from the first touch.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    /**
     * Filled in setupBookRecycler from ViewConfiguration.scaledTouchSlop and stays 0 until then;
     * dispatchTouchEvent compares horizontal deltas against it.
     */
    private var touchSlop = 0
    private var swipingLeft = false
    private var swipingRight = false
    private var swipeDetected = false  // 是否触发了滑动(阈值2px)
    private var edgeWidth = 0          // 屏幕宽度的一半
    /**
     * One-shot flag for each gesture. ACTION_DOWN sets it and the first qualifying right swipe
     * clears it, so openDrawer is requested at most once per touch sequence.
     */
    private var pendingDrawerOpen = false
    /**
     * Created in setupBookRecycler and setupProjectRecycler. Any load or event handling that
     * reaches these before initViews throws UninitializedPropertyAccessException.
     */
    private lateinit var bookAdapter: BookAdapter
    private lateinit var projectAdapter: ProjectAdapter
    /**
     * Created only on the first call to showBookSetPopup. switchBookSet uses it, which works
     * because switchBookSet is reached only through that popup's options dialog.
     */
    private lateinit var bookSetListAdapter: BookSetListAdapter
    /**
     * Built lazily once and then reused. showBookSetOptions rebinds its listeners on every call,
     * so they always act on the last book set passed in.
     */
    private var bookSetDialog: Dialog? = null
    /**
     * Built once on first use, so its fixed or wrap-content height depends on how many book sets
     * existed at that moment.
     */
    private var bookSetPopup: PopupWindow? = null
    /**
     * Used only by showGoodPraiseDialog, so that its checks run at most once per activity
     * instance.
     */
    private var initialized = false
    /**
     * 上次点击返回键的时间戳
     */
    private var lastBackPressTime = 0L
    /**
     * In-memory list of the group's book sets. loadBookSetData replaces its contents and
     * showBookSetPopup hands it to the popup adapter on every show.
     */
    private val bookSets = ArrayList<BookSet>()

    /**
     * Builds the drawer's book list with drag-to-reorder and swipe disabled; tapping a row opens
     * showBookOptions. It also sets edgeWidth and touchSlop, so the gesture handling in
     * dispatchTouchEvent depends on this running first.
     */
    private fun setupBookRecycler() {
        val bookRv = findViewById<RecyclerView>(R.id.book_rv)
        bookRv.layoutManager = LinearLayoutManager(this)
        bookAdapter = BookAdapter(R.layout.item_book_design)
        bookRv.adapter = bookAdapter
        bookRv.isNestedScrollingEnabled = false
        // 支持拖拽排序，不支持侧滑
        val dragAndSwipeCallback = ItemDragAndSwipeCallback(bookAdapter)
        val itemTouchHelper = ItemTouchHelper(dragAndSwipeCallback)
        itemTouchHelper.attachToRecyclerView(bookRv)
        bookAdapter.enableDragItem(itemTouchHelper)
        bookAdapter.disableSwipeItem()
        bookAdapter.setOnItemClickListener { adapter, view, position ->
            val book = adapter.getItem(position) as Book? ?: return@setOnItemClickListener
            showBookOptions(book)
        }
        // Half the screen width in pixels, for example 540 on a 1080-pixel screen.
        // dispatchTouchEvent opens the drawer only while the finger is left of this line.
        edgeWidth = ScreenUtils.getScreenWidth() / 2
        touchSlop = ViewConfiguration.get(this).scaledTouchSlop
    }

    /**
     * Makes a book current by setting currType to 1 (book mode; projects use 2) and currBookId on
     * the shared UserExtra before any save. Visitors save through the local userExtraDao only.
     * Other users need a network connection and a successful updateUserExtra whose returned
     * UserExtra is written to the database. On an empty result or an error, the previous type and
     * book id are put back on the same object.
     */
    private fun switchCurrentBook(book: Book) {
        val userExtra = BkApp.currUser.userExtra
        val oldType = userExtra.currType
        val oldBookId = userExtra.currBookId
        userExtra.currType = 1
        userExtra.currBookId = book.bookId
        // Visitors never reach the server here; the local DAO result alone decides whether the UI
        // switches.
        if (BkApp.currUser.userIsVisitor()) {
            BkDb.instance.userExtraDao().updateUserExtra(userExtra)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ b ->
                    if (b) {
                        bookAdapter.selectBook(book)
                        projectAdapter.clearSelection()
                        drawer_layout.closeDrawers()
                        // BookOpenedEvent is posted 200 ms later on the drawer's handler, after
                        // the drawer has been asked to close. This activity's own handler for that
                        // event selects the same book again.
                        drawer_layout.postDelayed({ postBookSelectedEvent(book) }, 200)
                    }
                }, { t ->
                    showToast("切换账本失败")
                    LogUtils.e("updateCurrSelBook failed->", t)
                })
        } else {
            if (!NetworkUtils.isConnected()) {
                showToast("请检查网络连接")
                return
            }
            // Maps the response to a present value only when isResultOk is true and data is not
            // null. A failed result shows its desc as a toast and maps to empty, which triggers
            // the rollback below.
            BkApp.apiService.updateUserExtra(userExtra).map { result ->
                if (result.isResultOk) {
                    if (result.data != null) {
                        BkDb.instance.userExtraDao().update(result.data as UserExtra)
                        OptionalValue.of(BookOpenedEvent(book))
                    } else {
                        OptionalValue.empty<BookOpenedEvent>()
                    }
                } else {
                    showToast(result.desc)
                    OptionalValue.empty<BookOpenedEvent>()
                }
            }.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(
                    { u ->
                        if (u.isPresent) {
                            bookAdapter.selectBook(book)
                            projectAdapter.clearSelection()
                            drawer_layout.closeDrawers()
                            drawer_layout.postDelayed({ postBookSelectedEvent(book) }, 200)
                        } else {
                            // Rollback only restores the two fields this method changed;
                            // currProjectId and currBookSetId were never touched.
                            userExtra.currType = oldType
                            userExtra.currBookId = oldBookId
                        }
                    },
                    { t ->
                        userExtra.currType = oldType
                        userExtra.currBookId = oldBookId
                        showToast("切换账本失败")
                        LogUtils.e("updateCurrSelBook failed->", t)
                    })
        }
    }

    /**
     * Same structure as setupBookRecycler, but for the project list: drag reorder only, and a tap
     * opens showProjectOptions.
     */
    private fun setupProjectRecycler() {
        val projectRv = findViewById<RecyclerView>(R.id.project_rv)
        projectRv.layoutManager = LinearLayoutManager(this)
        projectAdapter = ProjectAdapter(R.layout.item_project_design)
        projectRv.adapter = projectAdapter
        projectRv.isNestedScrollingEnabled = false
        // 支持拖拽排序，不支持侧滑
        val dragAndSwipeCallback = ItemDragAndSwipeCallback(projectAdapter)
        val itemTouchHelper = ItemTouchHelper(dragAndSwipeCallback)
        itemTouchHelper.attachToRecyclerView(projectRv)
        projectAdapter.enableDragItem(itemTouchHelper)
        projectAdapter.disableSwipeItem()
        projectAdapter.setOnItemClickListener { adapter, view, position ->
            val project = adapter.getItem(position) as Project? ?: return@setOnItemClickListener
            showProjectOptions(project)
        }
    }

    /**
     * Posted through the shared bus, so both this activity and other subscribers receive the new
     * current book.
     */
    private fun postBookSelectedEvent(book: Book) {
        BkApp.eventBus.post(BookOpenedEvent(book))
    }

    /**
     * Initializes the UMConfigure SDK for phone devices, using the app key and channel read from
     * the manifest meta-data, then turns its logging off. It is the last of the startup tasks.
     */
    private fun initUmeng() {
        UMConfigure.init(
            this,
            com.blankj.utilcode.util.MetaDataUtils.getMetaDataInApp("UMENG_APPKEY"),
            com.blankj.utilcode.util.MetaDataUtils.getMetaDataInApp("UMENG_CHANNEL"),
            UMConfigure.DEVICE_TYPE_PHONE,
            null
        )
        UMConfigure.setLogEnabled(false)
    }

    /**
     * Wires the pager, the drawer, the status-bar colors and the click listeners. It must run
     * before loadBookSetData, loadBookData and loadProjectData because it creates the adapters
     * they fill.
     */
    private fun initViews() {
        val pagerAdapter = MainTabPagerAdapter(supportFragmentManager)
        main_pager.setAdapter(pagerAdapter)
        main_pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                setPagerPosition(position)
                // The drawer can only be used on tab 0; the other tabs lock it closed. This
                // matches dispatchTouchEvent, which only handles gestures when currentItem is 0.
                if (position == 0) {
                    drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
                } else {
                    drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                }
                // Tells the fragment returned by getItem for the new position that its page is
                // visible.
                val fragment = pagerAdapter.getItem(position) as BaseFragment
                fragment.setPageVisible(true)
            }
        })
        // With four tabs, a limit of 3 keeps every other page alive next to the current one.
        main_pager.setOffscreenPageLimit(3)
        updateTabIcons(0)
        // Runs after the pager is laid out. It marks page 0 visible and picks a dark or light
        // status bar from BkUtil.isDarkMode, so the first page does not depend on onPageSelected.
        main_pager.post {
            setToolbarColor(R.color.c_ffffff)
            if (BkUtil.isDarkMode()) {
                StatusBarUtil.setDarkMode(this)
            } else {
                StatusBarUtil.setLightMode(this)
            }
            val fragment = pagerAdapter.getItem(0) as BaseFragment
            fragment.setPageVisible(true)
        }
        main_pager.setCurrentItem(0, false)
        drawer_layout.addDrawerListener(object : DrawerLayout.DrawerListener {
            private var slideCount = 0
            // An open drawer shows a c_ffffff fake status bar and a closed drawer restores
            // c_fafafa, so the bar matches whichever surface is on top.
            override fun onDrawerOpened(drawerView: View) {
                BarUtils.setStatusBarColor(
                    fake_status_bar,
                    resources.getColor(R.color.c_ffffff)
                )
            }

            override fun onDrawerClosed(drawerView: View) {
                BarUtils.setStatusBarColor(
                    fake_status_bar,
                    resources.getColor(R.color.c_fafafa)
                )
                // Resetting the counter here lets the next drawer drag hide the keyboard again.
                slideCount = 0
            }

            override fun onDrawerStateChanged(newState: Int) {

            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // KeyboardUtils.hideSoftInput runs only on the first slide call. onDrawerClosed resets slideCount, so the next drawer
                // movement runs it again.
                if (slideCount < 1) {
                    KeyboardUtils.hideSoftInput(this@MainActivity)
                    slideCount ++
                }
            }
        })
        // Top padding equal to the status bar height places toolbar content below the bar.
        toolbar.setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
        setupBookRecycler()
        setupProjectRecycler()
        book_set_layout.setOnClickListener(this)
        add.setOnClickListener(this)
        tab_book_layout.setOnClickListener(this)
        tab_fund_layout.setOnClickListener(this)
        tab_analysis_layout.setOnClickListener(this)
        tab_mine_layout.setOnClickListener(this)
        book_layout.setOnClickListener(this)
        project_layout.setOnClickListener(this)
        add_book.setOnClickListener(this)
        all_project_list.setOnClickListener(this)
    }

    /**
     * Delays the startup tasks by 500 ms on BkApp.mainHandler, so they start after onCreate has
     * finished its own loads.
     */
    private fun postDelayedInit() {
        BkApp.mainHandler.postDelayed({
            runStartupTasks()
        }, 500)
    }

    /**
     * Each task subscribes on its own and none waits for another. checkLoginState may start the
     * login screen on top of this activity.
     */
    private fun runStartupTasks() {
        checkSameCommodityId()
        deleteSpecialTradeRecycleBin()
        syncUseCommodity()
        checkLoginState()
        checkRpTrades()
        initUmeng()
    }

    /**
     * Loads the books of the current book set in the current group into bookAdapter through
     * refreshData(books, false). A failed query shows a toast and logs the error.
     */
    private fun loadBookData() {
        val bookSetId = BkApp.currUser.userExtra.currBookSetId
        BkDb.instance.bookDao().queryAllBookInBookSet(BkApp.currGroupId(), bookSetId)
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ books ->
                bookAdapter.refreshData(books, false)
            }, { t ->
                showToast("读取账本失败")
                LogUtils.e("loadBookData failed->", t)
            })
    }

    /**
     * Switches to another book set. It does nothing if the set is already current and needs a
     * network connection. It saves the old set id, book id and type for rollback, then in one map
     * reads the set's books, makes the first one the current book in book mode, and calls
     * updateUserExtra synchronously. On success it refreshes the popup list, the label and both
     * drawer lists, then posts BookSetEvent with index 1, which makes onEventBusEvent reload the
     * book sets.
     */
    private fun switchBookSet(bookSet: BookSet) {
        if (BkApp.currUser.userExtra.currBookSetId == bookSet.bookSetId) {
            return
        }
        if (!NetworkUtils.isConnected()) {
            showToast("请检查网络连接")
            return
        }
        // Keeps the UserExtra instance that is current now. syncUseCommodity can replace
        // BkApp.currUser.userExtra, and the rollback below writes to this saved reference.
        val savedExtra = BkApp.currUser.userExtra
        val oldBookSetId = savedExtra.currBookSetId
        val oldBookId = savedExtra.currBookId
        val oldType = savedExtra.currType
        BkDb.instance.bookDao()
            .queryAllBookInBookSet(BkApp.currGroupId(), bookSet.bookSetId)
            .map { books ->
                val userExtra = BkApp.currUser.userExtra
                userExtra.currBookSetId = bookSet.bookSetId
                // Assumes every book set holds at least one book, which deleteBook keeps by
                // refusing to delete the last one. An empty list makes books[0] throw, and the
                // failure toast is shown.
                userExtra.currBookId = books[0].bookId
                userExtra.currType = 1
                // blockingGet makes the network call run synchronously inside the map, on whatever
                // thread the map runs on.
                val result = BkApp.apiService.updateUserExtra(userExtra).blockingGet()
                if (result.isResultOk) {
                    if (result.data != null) {
                        // Writes the locally changed userExtra, not result.data, to the database.
                        // switchCurrentBook and switchProject store the server copy instead.
                        BkDb.instance.userExtraDao().update(userExtra)
                        OptionalValue.of(bookSet)
                    } else {
                        OptionalValue.empty<BookSet>()
                    }
                } else {
                    showToast(result.desc)
                    OptionalValue.empty<BookSet>()
                }
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                // Only a present value changes the UI. An empty value, from a failed result or
                // null data, restores the three saved fields.
                if (it.isPresent) {
                    bookSetListAdapter.notifyDataSetChanged()
                    book_set.text = bookSet.name
                    loadBookData()
                    loadProjectData()
                    BkApp.eventBus.post(BookSetEvent(bookSet, 1))
                } else {
                    savedExtra.currBookSetId = oldBookSetId
                    savedExtra.currBookId = oldBookId
                    savedExtra.currType = oldType
                }
            }, { t ->
                savedExtra.currBookSetId = oldBookSetId
                savedExtra.currBookId = oldBookId
                savedExtra.currType = oldType
                showToast("切换账套失败")
                LogUtils.e("updateCurrSelBookSet failed->", t)
            })
    }

    /**
     * Only refreshes the tab bar appearance for the selected page.
     */
    private fun setPagerPosition(position: Int) {
        updateTabIcons(position)
    }

    /**
     * Replaces bookSets with the group's current book sets and sets the header label to the name
     * of the set whose id equals currBookSetId. If no set matches, the label keeps its previous
     * text.
     */
    private fun loadBookSetData() {
        BkDb.instance.bookSetDao().queryAllBookSet(BkApp.currGroupId())
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ bookSets ->
                this.bookSets.clear()
                this.bookSets.addAll(bookSets)
                val bookSetId = BkApp.currUser.userExtra.currBookSetId
                for (inner in this.bookSets) {
                    if (TextUtils.equals(bookSetId, inner.bookSetId)) {
                        book_set.text = inner.name
                        break
                    }
                }
            }, { t ->
                showToast("读取账套失败")
                LogUtils.e("loadBookData failed->", t)
            })
    }

    /**
     * Sends every bus event to onEventBusEvent. autoDisposeScope ties the subscription to this
     * activity's scope. Registration is the last step of onCreate.
     */
    private fun registerEventBus() {
        BkApp.eventBus.observeEvents()
            .`as`(autoDisposeScope())
            .subscribe({
                onEventBusEvent(it)
            })
    }

    /**
     * Project counterpart of switchCurrentBook. It sets currType to 2 and currProjectId, saves
     * locally for visitors or through the API for others, and restores the two fields on an empty
     * result or an error. On success it selects the project, clears the book selection and posts
     * ProjectSelectedEvent after 200 ms.
     */
    private fun switchProject(project: Project) {
        val userExtra = BkApp.currUser.userExtra
        val oldType = userExtra.currType
        val oldProjectId = userExtra.currProjectId
        userExtra.currType = 2
        userExtra.currProjectId = project.projectId
        if (BkApp.currUser.userIsVisitor()) {
            BkDb.instance.userExtraDao().updateUserExtra(userExtra)
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({ b ->
                    if (b) {
                        projectAdapter.selectProject(project)
                        bookAdapter.clearSelection()
                        drawer_layout.closeDrawers()
                        drawer_layout.postDelayed({ postProjectEvent(project) }, 200)
                    }
                }, { t ->
                    showToast("切换项目失败")
                    LogUtils.e("updateCurrSelProject failed->", t)
                })
        } else {
            if (!NetworkUtils.isConnected()) {
                showToast("请检查网络连接")
                return
            }
            BkApp.apiService.updateUserExtra(userExtra).map { result ->
                if (result.isResultOk) {
                    if (result.data != null) {
                        BkDb.instance.userExtraDao().update(result.data as UserExtra)
                        OptionalValue.of(ProjectSelectedEvent(project))
                    } else {
                        OptionalValue.empty<ProjectSelectedEvent>()
                    }
                } else {
                    showToast(result.desc)
                    OptionalValue.empty<ProjectSelectedEvent>()
                }
            }.applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe(
                    { u ->
                        if (u.isPresent) {
                            projectAdapter.selectProject(project)
                            bookAdapter.clearSelection()
                            drawer_layout.closeDrawers()
                            drawer_layout.postDelayed({ postProjectEvent(project) }, 200)
                        } else {
                            userExtra.currType = oldType
                            userExtra.currProjectId = oldProjectId
                        }
                    },
                    { t ->
                        userExtra.currType = oldType
                        userExtra.currProjectId = oldProjectId
                        showToast("切换项目失败")
                        LogUtils.e("updateCurrSelProject failed->", t)
                    })
        }
    }

    /**
     * Routes bus events to list updates. BookEvent and ProjectEvent carry an index: 0 adds, 1
     * updates, and any other value removes, except that project positions 3 and 4 reload the list
     * instead. An event whose book or project is null is ignored. Selection events only move the
     * highlight, and TradeEvent may show the rating prompt.
     */
    private fun onEventBusEvent(event: Any?) {
        if (event is BookEvent) {
            val book = event.book ?: return
            // deleteBook posts index 2, which falls into the else branch and removes the row.
            when (event.index) {
                0 -> {
                    bookAdapter.addBook(book)
                }
                1 -> {
                    bookAdapter.updateBook(book)
                }
                else -> {
                    bookAdapter.removeBook(book)
                }
            }
        } else if (event is BookSetEvent) {
            loadBookSetData()
        } else if (event is ProjectEvent) {
            val project = event.project ?: return
            // finishProject posts position 3, so a finished project causes a full reload instead
            // of an in-place update.
            when (event.position) {
                0 -> {
                    projectAdapter.addProject(project)
                }
                1 -> {
                    projectAdapter.updateProject(project)
                }
                3, 4 -> {
                    loadProjectData()
                }
                else -> {
                    projectAdapter.removeProject(project)
                }
            }
        } else if (event is TradeDeleteEvent) {
            loadBookData()
        } else if (event is TradeBatchEvent) {
            loadProjectData()
        } else if (event is TradeUpdateEvent) {
            loadBookSetData()
        } else if (event is SyncDataEvent) {
            // Only syncState 1 triggers a reload of book sets, books and projects; other states
            // are ignored.
            if (event.syncState == 1) {
                loadBookSetData()
                loadBookData()
                loadProjectData()
            }
        } else if (event is BookOpenedEvent) {
            bookAdapter.selectBook(event.book)
            projectAdapter.clearSelection()
        } else if (event is ProjectSelectedEvent) {
            projectAdapter.selectProject(event.project)
            bookAdapter.clearSelection()
        } else if (event is TradeEvent) {
            showGoodPraiseDialog()
        }
    }

    /**
     * Gate order is visitor first, then group members who may not keep books; only users who pass
     * both reach the add-book screen.
     */
    private fun startAddBook() {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(this)
        } else if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(this)
        } else {
            startActivity(BookActivity.createAddIntent())
        }
    }

    /**
     * Reads projects of the current book set with status 0 and replaces the adapter's data through
     * addProjects(projects, false). finishProject sets projectState to 1 and then triggers this
     * reload through ProjectEvent position 3.
     */
    private fun loadProjectData() {
        val bookSetId = BkApp.currUser.userExtra.currBookSetId
        BkDb.instance.projectDao().getProjectsWithStatusInBookSet(
            BkApp.currGroupId(),
            bookSetId,
            0
        ).applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ projects ->
                projectAdapter.addProjects(projects, false)
            }, { t ->
                showToast("读取失败")
                LogUtils.e("loadProjectData failed->", t)
            })
    }

    private fun postProjectEvent(project: Project) {
        BkApp.eventBus.post(ProjectSelectedEvent(project))
    }

    /**
     * VIP users can always add a book set. Others are counted against the group's existing sets:
     * with 2 sets already present, a third is refused with a VIP prompt, while 0 or 1 opens the
     * add screen.
     */
    private fun startAddBookSet() {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(this)
        } else if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(this)
        } else if (BkApp.currUser.isUserVip()) {
            startActivity(BookSetActivity.createAddIntent())
        } else {
            BkDb.instance.bookSetDao().queryAllBookSet(BkApp.currGroupId())
                .applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    if (it.size >= 2) {
                        BkUtil.showOpenVipTip(this, "普通用户最多可以添加2个账套，开通会员可以添加任意多个账套")
                    } else {
                        startActivity(BookSetActivity.createAddIntent())
                    }
                }, { t ->
                    showToast("读取数据失败")
                    LogUtils.e("queryAllBookSet failed->$t")
                })
        }
    }

    /**
     * Same gating as startAddBookSet, but the limit is 3 projects in the current book set. The
     * count comes from getProjectsInBookSet, which takes no status argument, unlike
     * loadProjectData.
     */
    private fun startAddProject() {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(this)
        } else if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(this)
        } else if (BkApp.currUser.isUserVip()) {
            startActivity(ProjectActivity.createAddIntent())
        } else {
            BkDb.instance.projectDao().getProjectsInBookSet(
                BkApp.currGroupId(),
                BkApp.currUser.userExtra.currBookSetId
            ).applySingleSchedulers()
                .`as`(autoDisposeScope())
                .subscribe({
                    if (it.size >= 3) {
                        BkUtil.showOpenVipTip(this, "普通用户一个账套下最多可以添加3个项目，开通会员一个账套下可以添加任意多个项目")
                    } else {
                        startActivity(ProjectActivity.createAddIntent())
                    }
                }, { t ->
                    showToast("读取数据失败")
                    LogUtils.e("checkAndAddProject failed->$t")
                })
        }
    }

    /**
     * Positions 0 to 3 map to the book, fund, analysis and mine tabs. The matching tab gets its
     * selected icon and c_333333 text, and the others get unselected icons and c_808080. A value
     * outside 0..3 leaves every tab unselected.
     */
    private fun updateTabIcons(position: Int) {
        tab_book_icon.setImageResource(
            if (position == 0) R.drawable.bk_ic_book_tab_selected else R.drawable
                .bk_ic_book_tab_unselect
        )
        tab_fund_icon.setImageResource(
            if (position == 1) R.drawable.bk_ic_fund_tab_selected else R.drawable
                .bk_ic_fund_tab_unselect
        )
        tab_analysis_icon.setImageResource(
            if (position == 2) R.drawable.bk_ic_analysis_tab_selected else R.drawable
                .bk_ic_analysis_tab_unselect
        )
        tab_mine_icon.setImageResource(
            if (position == 3) R.drawable.bk_ic_mine_tab_selected else R.drawable
                .bk_ic_mine_tab_unselect
        )
        tab_book_tv.setTextColor(
            ContextCompat.getColor(
                this,
                if (position == 0) R.color.c_333333 else R.color.c_808080
            )
        )
        tab_fund_tv.setTextColor(
            ContextCompat.getColor(
                this,
                if (position == 1) R.color.c_333333 else R.color.c_808080
            )
        )
        tab_analysis_tv.setTextColor(
            ContextCompat.getColor(
                this,
                if (position == 2) R.color.c_333333 else R.color.c_808080
            )
        )
        tab_mine_tv.setTextColor(
            ContextCompat.getColor(
                this,
                if (position == 3) R.color.c_333333 else R.color.c_808080
            )
        )
    }

    /**
     * Builds a new add dialog on each call. Each entry runs its starter and then dismisses the
     * dialog, even when the starter only showed a blocking tip.
     */
    private fun showAddDialog(view: View) {
        val dialog = BkUtil.createDialog(
            this,
            layoutId = R.layout.bk_dialog_add
        )
        dialog.findViewById<TextView>(R.id.add_book_set).setOnClickListener {
            onAddBookSetClicked(dialog, it)
        }
        dialog.findViewById<TextView>(R.id.add_book).setOnClickListener {
            onAddBookClicked(dialog, it)
        }
        dialog.findViewById<TextView>(R.id.add_project).setOnClickListener {
            onAddProjectClicked(dialog, it)
        }
        dialog.show()
    }

    /**
     * One-time migration guarded by a preference flag. If the flag is set it reports success at
     * once. Otherwise it sets useCommodity to 0 on the stored UserExtra and pushes it with a
     * blocking API call. Only a successful result with data sets the flag, saves the returned
     * UserExtra and replaces BkApp.currUser.userExtra. A missing local record, a failed result or
     * null data leaves the flag unset, so the migration is tried again on a later start.
     */
    private fun syncUseCommodity() {
        Single.create<Boolean> { v ->
            val hasUpdateUseCommodity =
                SPStaticUtils.getBoolean("SP_KEY_HAS_UPDATE_USE_COMMODITY")
            if (hasUpdateUseCommodity) {
                v.onSuccess(true)
                return@create
            }
            val userExtra = BkDb.instance.userExtraDao().getUserExtra(BkApp.currUserId())
            if (userExtra == null) {
                v.onSuccess(false)
                return@create
            }
            userExtra.useCommodity = 0
            val result = BkApp.apiService.updateUserExtra(userExtra).blockingGet()
            if (result.isResultOk) {
                val updateExtra = result.data
                if (updateExtra == null) {
                    v.onSuccess(false)
                    return@create
                }
                SPStaticUtils.put("SP_KEY_HAS_UPDATE_USE_COMMODITY", true)
                BkDb.instance.userExtraDao().update(updateExtra)
                // Replaces the shared object; code still holding the earlier UserExtra reference
                // keeps the old instance.
                BkApp.currUser.userExtra = updateExtra
                v.onSuccess(true)
            } else {
                v.onSuccess(false)
            }
        }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ ignoreResult(it) }, { t ->
                LogUtils.e("updateUseCommodity", t.message)
            })
    }

    /**
     * Asks the server to check commodity ids for the current group and passes result.data to
     * commodityDao().checkSameCommodityId when the result is ok. The outcome is only logged.
     */
    private fun checkSameCommodityId() {
        BkApp.apiService.checkSameCommodityId(BkApp.currGroupId())
            .applySingleSchedulers()
            .map { result ->
                if (result.isResultOk) {
                    val vo = result.data
                    BkDb.instance.commodityDao().checkSameCommodityId(vo)
                    true
                } else {
                    false
                }
            }
            .`as`(autoDisposeScope())
            .subscribe({ logCommoditySuccess(it) },
                { logCommodityError(it) })
    }

    /**
     * The add dialog closes after startAddBook whichever branch that call took.
     */
    private fun onAddBookClicked(dialog: Dialog, view: View) {
        startAddBook()
        dialog.dismiss()
    }

    /**
     * No-op consumer for the result of syncUseCommodity.
     */
    private fun ignoreResult(b: Boolean) {

    }

    private fun onAddProjectClicked(dialog: Dialog, view: View) {
        startAddProject()
        dialog.dismiss()
    }

    /**
     * Logs the same line whether the result was true or false.
     */
    private fun logCommoditySuccess(b: Boolean) {
        LogUtils.d("checkCommoditySameGroupId success")
    }

    private fun onAddBookSetClicked(dialog: Dialog, view: View) {
        startAddBookSet()
        dialog.dismiss()
    }

    private fun logCommodityError(t: Throwable) {
        LogUtils.d("checkCommoditySameGroupId failed->", t.message)
    }

    /**
     * Builds a new options dialog for each tap. Safe calls on findViewById skip any option missing
     * from the layout. Modify and delete close the dialog only when their checks pass.
     */
    private fun showBookOptions(book: Book) {
        val dialog = BkUtil.createDialog(
            this,
            layoutId = R.layout.bk_dialog_book_options
        )
        dialog.findViewById<TextView>(R.id.select_book)?.setOnClickListener {
            onSelectBookClicked(book, this@MainActivity, dialog, it)
        }
        dialog.findViewById<TextView>(R.id.modify_book)?.setOnClickListener {
            onModifyBookClicked(this@MainActivity, book, dialog, it)
        }
        dialog.findViewById<TextView>(R.id.delete_book)?.setOnClickListener {
            onDeleteBookClicked(this@MainActivity, book, dialog, it)
        }
        dialog.show()
    }

    /**
     * Delegates to BkAppStateObserver.run at creation.
     */
    private fun checkAppState() {
        BkAppStateObserver.run()
    }

    /**
     * If the tapped book is already current in book mode (currType 1), it only closes the drawer.
     * Otherwise it starts switchCurrentBook. The dialog closes either way, before the switch
     * finishes.
     */
    private fun onSelectBookClicked(book: Book, activity: MainActivity, dialog: Dialog, it: View) {
        val userExtra = BkApp.currUser.userExtra
        val bookId = userExtra.currBookId
        if (userExtra.currType == 1 && TextUtils.equals(bookId, book.bookId)) {
            drawer_layout.closeDrawers()
        } else {
            activity.switchCurrentBook(book)
        }
        dialog.dismiss()
    }

    /**
     * Wraps checkRpTradeFinish in a Single so its blocking DAO and network calls go through
     * applySingleSchedulers; the result is only logged.
     */
    private fun checkRpTrades() {
        Single.create<Boolean> { v ->
            checkRpTradeFinish(v)
        }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({ logRpTradeSuccess(it) },
                { logRpTradeError(it) })
    }

    /**
     * Blocked users get a tip and the options dialog stays open; allowed users go to the edit
     * screen and the dialog closes.
     */
    private fun onModifyBookClicked(activity: MainActivity, book: Book, dialog: Dialog, it: View) {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(activity)
        } else if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(activity)
        } else {
            activity.startActivity(BookActivity.createEditIntent(book))
            dialog.dismiss()
        }
    }

    /**
     * Checks trades returned by getRPTradeFinish for the types 1, 2, 4 and 5. For each one it sums
     * the money of its related trades and marks the trade unfinished (state 0) when its own amount
     * is larger than that sum. Changed trades are sent in one blocking updateTradeList call, and
     * the list the server returns is written back through tradeDao.update.
     */
    private fun checkRpTradeFinish(v: SingleEmitter<Boolean>) {
        val tradeDao = BkDb.instance.tradeDao()
        val finishTrades = tradeDao.getRPTradeFinish(
            BkApp.currGroupId(),
            listOf(1, 2, 4, 5)
        )
        val unFinishCrades = ArrayList<Trade>()
        if (finishTrades.isNotEmpty()) {
            finishTrades.forEach { trade ->
                val relatedTrades =
                    tradeDao.getRelatedTradeList(
                        trade.type,
                        trade.typeId ?: "",
                        trade.tradeId
                    ).blockingGet()
                var money = 0.0
                relatedTrades.forEach {
                    money += it.money
                }
                val tradeMoney = BkUtil.keepDecimalPlaces(2, trade.money)
                // Both sides are rounded by BkUtil.keepDecimalPlaces before the compare, so float sums are
                // matched at money precision. Example: trade money 100.00 with related 30.00 and
                // 50.00 gives 100 > 80, so the state is set back to 0.
                money = BkUtil.keepDecimalPlaces(2, money)
                // 关联流水金额不足，重新标记为未完成
                if (tradeMoney > money) {
                    trade.state = 0
                    unFinishCrades.add(trade)
                }
            }
        }
        // The server is only called when at least one trade was re-marked.
        if (unFinishCrades.size > 0) {
            val result = BkApp.apiService.updateTradeList(unFinishCrades).blockingGet()
            if (result.isResultOk) {
                val updateTrades = result.data
                if (updateTrades == null) {
                    v.onSuccess(false)
                    return
                }
                tradeDao.update(updateTrades)
                v.onSuccess(true)
            } else {
                v.onSuccess(false)
            }
        }
    }

    /**
     * Refuses for visitors and restricted members, and refuses the book that is current in book
     * mode. Otherwise it asks for confirmation through VerifyCodeDialog and closes the options
     * dialog.
     */
    private fun onDeleteBookClicked(activity: MainActivity, book: Book, dialog: Dialog, it: View) {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(activity)
            return
        } else if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(activity)
            return
        }
        val userExtra = BkApp.currUser.userExtra
        if (userExtra.currType == 1 && userExtra.currBookId == book.bookId) {
            showToast("账本正在使用中，不可删除")
            return
        }
        confirmDeleteBook(book)
        dialog.dismiss()
    }

    /**
     * Logs only when the update ran and succeeded; a false result is not logged.
     */
    private fun logRpTradeSuccess(b: Boolean) {
        if (b) {
            LogUtils.d("checkRpTrade success")
        }
    }

    /**
     * Reuses the lazily built dialog but rebinds all three listeners, so modify, delete and select
     * act on the book set given here and not on an earlier one.
     */
    private fun showBookSetOptions(bookSet: BookSet) {
        if (bookSetDialog == null) {
            bookSetDialog = BkUtil.createDialog(
                this,
                layoutId = R.layout.bk_dialog_book_set_options
            )
        }
        bookSetDialog?.findViewById<TextView>(R.id.modify_book_set)?.setOnClickListener {
            onModifyBookSetClicked(this@MainActivity, bookSet, it)
        }
        bookSetDialog?.findViewById<TextView>(R.id.delete_book_set)?.setOnClickListener {
            onDeleteBookSetClicked(this@MainActivity, bookSet, it)
        }
        bookSetDialog?.findViewById<TextView>(R.id.sel_book_set)?.setOnClickListener {
            onSelectBookSetClicked(this@MainActivity, bookSet, it)
        }
        bookSetDialog?.show()
    }

    private fun logRpTradeError(t: Throwable) {
        LogUtils.e("checkRpTrade failed->", t.message)
    }

    /**
     * Checks only group membership rights. Visitors do not get here, because the popup's item
     * click just dismisses for them.
     */
    private fun onModifyBookSetClicked(activity: MainActivity, bookSet: BookSet, it: View) {
        if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(activity)
        } else {
            activity.startActivity(BookSetActivity.createModifyIntent(bookSet))
            bookSetDialog?.dismiss()
        }
    }

    /**
     * A non-visitor with an empty stored access token is sent to LoginByWX.createIntent(0);
     * visitors are never redirected.
     */
    private fun checkLoginState() {
        val accessToken = SPStaticUtils.getString("SP_KEY_ACCESS_TOKEN")
        if (TextUtils.isEmpty(accessToken) && !BkApp.currUser.userIsVisitor()) {
            startActivity(LoginByWX.createIntent(0))
        }
    }

    /**
     * Refuses restricted members and the book set that is current, then asks for confirmation and
     * closes the options dialog.
     */
    private fun onDeleteBookSetClicked(activity: MainActivity, bookSet: BookSet, it: View) {
        if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(activity)
            return
        }
        if (BkApp.currUser.userExtra.currBookSetId == bookSet.bookSetId) {
            showToast("账套正在使用中，不可删除")
            return
        }
        confirmDeleteBookSet(bookSet)
        bookSetDialog?.dismiss()
    }

    /**
     * Closes the dialog right away while switchBookSet runs asynchronously; any failure appears as
     * a toast.
     */
    private fun onSelectBookSetClicked(activity: MainActivity, bookSet: BookSet, it: View) {
        activity.switchBookSet(bookSet)
        bookSetDialog?.dismiss()
    }

    /**
     * Needs a network connection and shows a loading dialog. It counts the books in the book's own
     * set and refuses to delete the last one, which keeps the non-empty rule that switchBookSet
     * relies on. Otherwise a synchronous Retrofit call returns a body that is saved to a file,
     * parsed into BookDeleteResult with bkJackson and applied through bookDao().deleteBook.
     * Success posts BookEvent index 2 so the row is removed, and the loading dialog closes on
     * every outcome.
     */
    private fun deleteBook(book: Book) {
        if (!NetworkUtils.isConnected()) {
            showToast("请检查网络连接")
            return
        }
        showDialog("账本删除中，请稍后...")
        BkDb.instance.bookDao().queryAllBookInBookSet(BkApp.currGroupId(), book.bookSetId)
            .map { books ->
                if (books.size == 1) {
                    showToast("至少保留一个账本哦")
                    OptionalValue.empty<Book>()
                } else {
                    val response = BkApp.apiService.deleteBook(book).execute()
                    if (response.isSuccessful) {
                        // If the body is null, the !! throws, and the error callback shows the
                        // failure toast and closes the loading dialog.
                        val path = response.body()!!.bytes()
                        val resultFile = BkUtil.saveBytesToFile(path, "deleteBook")
                        val result = BkApp.bkJackson.readValue(resultFile, BookDeleteResult
                        ::class.java)
                        BkDb.instance.bookDao().deleteBook(result)
                        OptionalValue.ofNullable(result.book)
                    } else {
                        OptionalValue.empty<Book>()
                    }
                }
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(
                { u ->
                    if (u.isPresent) {
                        showToast("删除成功")
                        BkApp.eventBus.post(BookEvent(u.get(), 2))
                    }
                    dismissLoadingDialog()
                },
                { t ->
                    showToast("删除失败")
                    LogUtils.e("deleteBook failed->", t)
                    dismissLoadingDialog()
                })
    }

    /**
     * Builds the popup on first use: 180 dp wide, fixed at 255 dp tall when more than 6 book sets
     * exist, otherwise wrap-content. On every call it loads the current bookSets, dims the window
     * to alpha 0.5 and anchors the popup 5 px right and 10 dp up from the header. Dismissing
     * restores alpha 1 and clears FLAG_DIM_BEHIND.
     */
    private fun showBookSetPopup(anchorView: View) {
        if (bookSetPopup == null) {
            val popupView =
                LayoutInflater.from(this).inflate(R.layout.bk_popup_book_set_list, null)
            val bookSetRecycler = popupView.findViewById<RecyclerView>(R.id.book_set_recycler)
            bookSetRecycler.layoutManager = LinearLayoutManager(this)
            bookSetListAdapter = BookSetListAdapter(R.layout.bk_item_book_set_popup)
            bookSetRecycler.adapter = bookSetListAdapter
            val spacingItemDecoration = SpacingItemDecoration()
            spacingItemDecoration.hideLastDivider()
            bookSetRecycler.addItemDecoration(spacingItemDecoration)
            if (bookSets.size > 6) {
                bookSetPopup = PopupWindow(
                    popupView, SizeUtils.dp2px(180f),
                    SizeUtils.dp2px(255f), true
                )
            } else {
                bookSetPopup = PopupWindow(
                    popupView, SizeUtils.dp2px(180f), ViewGroup.LayoutParams.WRAP_CONTENT, true
                )
            }

            // Visitors can only close the list; for other users a tap closes the popup and opens
            // the options dialog for that set.
            bookSetListAdapter.setOnItemClickListener { adapter, view, position ->
                if (BkApp.currUser.userIsVisitor()) {
                    bookSetPopup?.dismiss()
                } else {
                    val bookSet = adapter.getItem(position) as BookSet? ?: return@setOnItemClickListener
                    bookSetPopup?.dismiss()
                    showBookSetOptions(bookSet)
                }
            }
            // Builds a rounded background with an arrow at the top, moved 16 dp by setOffset, in
            // place of the popup's own transparent background.
            val bgDrawable = PopupBackgroundDrawable(
                resources.getColor(R.color.c_ffffff),
                SizeUtils.dp2px(15f),
                SizeUtils.dp2px(9f),
                0.25f, Gravity.TOP, 3, 8f
            )
            bgDrawable.setOffset(SizeUtils.dp2px(16f))
            popupView.background = bgDrawable
            bookSetPopup?.isFocusable = true
            bookSetPopup?.isTouchable = true
            bookSetPopup?.isOutsideTouchable = true
            bookSetPopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        bookSetListAdapter.setNewData(bookSets)
        BkUtil.setBackgroundAlpha(this, 0.5f)
        bookSetPopup?.showAsDropDown(
            anchorView, 5, SizeUtils.dp2px(-10f)
        )
        bookSetPopup?.setOnDismissListener {
            BkUtil.setBackgroundAlpha(this, 1f)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
    }

    /**
     * Same flow as deleteBook, applied to book sets. The count covers every set in the group, so
     * the last one cannot be deleted. Success posts BookSetEvent index 2, and onEventBusEvent
     * reloads the set list on any BookSetEvent. The loading dialog closes before any toast.
     */
    private fun deleteBookSet(bookSet: BookSet) {
        if (!NetworkUtils.isConnected()) {
            showToast("请检查网络连接")
            return
        }
        showDialog("账套删除中，请稍后...")
        BkDb.instance.bookSetDao().queryAllBookSet(BkApp.currGroupId())
            .map {
                if (it.size == 1) {
                    showToast("至少保留一个账套哦")
                    OptionalValue.empty<BookSet>()
                } else {
                    val response = BkApp.apiService.deleteBookSet(bookSet).execute()
                    if (response.isSuccessful) {
                        val path = response.body()!!.bytes()
                        val resultFile = BkUtil.saveBytesToFile(path, "deleteBookSet")
                        val result = BkApp.bkJackson.readValue(resultFile, BookSetDeleteResult
                        ::class.java)
                        BkDb.instance.bookSetDao().deleteBookSet(result)
                        OptionalValue.of(result.bookSet)
                    } else {
                        OptionalValue.empty<BookSet>()
                    }
                }
            }
            .applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(
                {
                    dismissLoadingDialog()
                    if (it.isPresent) {
                        showToast("删除成功")
                        BkApp.eventBus.post(BookSetEvent(it.get(), 2))
                    }
                },
                { t ->
                    dismissLoadingDialog()
                    showToast("删除失败")
                    LogUtils.e("deleteBookSet failed->", t)
                })
    }

    /**
     * A book set is deleted only through the VerifyCodeDialog delete action; closing that dialog
     * does nothing.
     */
    private fun confirmDeleteBookSet(bookSet: BookSet) {
        VerifyCodeDialog(this).setDeleteAction(
            listener = { view ->
                deleteBookSet(bookSet)
            }).show()
    }

    /**
     * Same confirmation gate as confirmDeleteBookSet, here for a book.
     */
    private fun confirmDeleteBook(book: Book) {
        VerifyCodeDialog(this).setDeleteAction(
            listener = { view ->
                deleteBook(book)
            }).show()
    }

    /**
     * Same download, parse and apply flow as deleteBook, without a minimum count, so a book set
     * can be left with no projects. Success posts ProjectEvent position 2, which removes the row.
     */
    private fun deleteProject(project: Project) {
        if (!NetworkUtils.isConnected()) {
            showToast("请检查网络连接")
            return
        }
        showDialog("项目删除中，请稍后...")
        Single.create<OptionalValue<Project>> { v ->
            val response = BkApp.apiService.deleteProject(project).execute()
            if (response.isSuccessful) {
                val path = response.body()!!.bytes()
                val resultFile = BkUtil.saveBytesToFile(path, "deleteProject")
                val result =
                    BkApp.bkJackson.readValue(resultFile, ProjectDeleteResult::class.java)
                BkDb.instance.projectDao().deleteProject(result)
                v.onSuccess(OptionalValue.of(result.project))
            } else {
                v.onSuccess(OptionalValue.empty<Project>())
            }
        }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe(
                {
                    dismissLoadingDialog()
                    if (it.isPresent) {
                        showToast("项目删除成功")
                        BkApp.eventBus.post(ProjectEvent(it.get(), 2))
                    }
                },
                { t ->
                    dismissLoadingDialog()
                    showToast("项目删除失败")
                    LogUtils.e("deleteProject failed->", t)
                })
    }

    /**
     * Deletion runs only from the VerifyCodeDialog delete action, through onConfirmDeleteProject.
     */
    private fun confirmDeleteProject(project: Project) {
        VerifyCodeDialog(this).setDeleteAction(
            listener = { view ->
                onConfirmDeleteProject(this@MainActivity, project, view)
            }).show()
    }

    private fun onConfirmDeleteProject(activity: MainActivity, project: Project, v: View) {
        activity.deleteProject(project)
    }

    /**
     * A standard confirm dialog: the positive button closes it and calls finishProject, the
     * negative button only closes it.
     */
    private fun confirmFinishProject(project: Project) {
        AlertDialog.Builder(this)
            .setTitle("温馨提示")
            .setMessage("项目终止后，将不能再添加新的记录，确定终止吗？")
            .setPositiveButton("终止") { di, which ->
                di.dismiss()
                finishProject(project)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Asks the server to clear special trade entries from the group's recycle bin and writes any
     * returned recycle-bin rows locally. An ok result counts as success even when data is null.
     */
    private fun deleteSpecialTradeRecycleBin() {
        BkApp.apiService.deleteSpecialTradeRecyclerBin(BkApp.currGroupId())
            .applySingleSchedulers()
            .map { result ->
                if (result.isResultOk) {
                    val recycleBins = result.data
                    if (recycleBins != null) {
                        BkDb.instance.recycleBinDao().update(recycleBins)
                    }
                    true
                } else {
                    false
                }
            }
            .`as`(autoDisposeScope())
            .subscribe({ logDeleteSpecialTradeSuccess(it) },
                { logDeleteSpecialTradeError(it) })
    }

    /**
     * Rating prompt triggered by TradeEvent. initialized is set before any check, so each activity
     * instance evaluates the prompt once, even if that first check decides not to show it. It is
     * skipped for good after a praise tap or 3 "later" taps. It appears only when there is no
     * previous show date or the last one is more than 7 days ago, and the account is more than 7
     * days old. Example: registered 10 days ago, shown once 8 days ago, showTime 1 gives a prompt.
     */
    private fun showGoodPraiseDialog() {
        if (initialized) {
            return
        }
        initialized = true
        val hasGoodPraise = SPStaticUtils.getBoolean("SP_KEY_HAS_GOOD_PRAISE")
        val showTime = SPStaticUtils.getInt("SP_KEY_DIALOG_SHOW_TIME")
        val lastDate = SPStaticUtils.getString("SP_KEY_DIALOG_SHOW_LAST_DATE")
        val userDate = DateUtils.parseTime(BkApp.currUser.addTime)
        val today = DateUtils.getDayZeroDate()
        if (hasGoodPraise || showTime >= 3) {
            return
        }
        // 距上次弹出和注册时间都超过7天才弹出
        if ((TextUtils.isEmpty(lastDate) || (DateUtils.daysBetween(
                DateUtils.parseDate
                    (lastDate), today
            ) > 7))
            && (DateUtils.daysBetween(
                userDate,
                today
            ) > 7)
        ) {
            val dialog = BkUtil.createDialog(
                this,
                layoutId = R.layout.bk_dialog_good_praise,
                isBottom = false
            )
            dialog.findViewById<View>(R.id.good_praise_layout).setOnClickListener {
                onGoodPraiseClicked(this@MainActivity, dialog, it)
            }
            dialog.findViewById<View>(R.id.good_praise_iv).setOnClickListener {
                onGoodPraiseLaterClicked(this@MainActivity, dialog, it)
            }
            dialog.findViewById<View>(R.id.later_tv).setOnClickListener {
                onLaterClicked(dialog, showTime, today, it)
            }
            // Not cancelable by back press or outside tap, so only one of the three views can
            // close it and record the choice.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    /**
     * Opens the app store and sets the praise flag, which stops all later prompts.
     */
    private fun onGoodPraiseClicked(activity: MainActivity, dialog: Dialog, it: View) {
        BkUtil.openAppStore(activity)
        SPStaticUtils.put("SP_KEY_HAS_GOOD_PRAISE", true)
        dialog.dismiss()
    }

    private fun logDeleteSpecialTradeSuccess(b: Boolean) {
        LogUtils.d("deleteSpecialTradeRecyclerBin success")
    }

    private fun onGoodPraiseLaterClicked(activity: MainActivity, dialog: Dialog, it: View) {
        BkUtil.openAppStore(activity)
        SPStaticUtils.put("SP_KEY_HAS_GOOD_PRAISE", true)
        dialog.dismiss()
    }

    private fun logDeleteSpecialTradeError(t: Throwable) {
        LogUtils.d("deleteSpecialTradeRecyclerBin failed->", t.message)
    }

    /**
     * Stores showTime + 1, using the count read when the dialog was built, and today's formatted
     * date. After the third tap the count reaches 3 and the prompt stops.
     */
    private fun onLaterClicked(dialog: Dialog, showTime: Int, today: Date, it: View) {
        dialog.dismiss()
        SPStaticUtils.put("SP_KEY_DIALOG_SHOW_TIME", showTime + 1)
        SPStaticUtils.put("SP_KEY_DIALOG_SHOW_LAST_DATE", DateUtils.formatDate
            (today))
    }

    /**
     * Sets projectState to 1 before calling updateProject and restores the previous value on an
     * empty result or an error. On an ok result the returned project is saved through
     * addModifyProject(..., true). ProjectEvent position 3 is then posted, which reloads the list
     * so the project moves out of the status-0 query.
     */
    private fun finishProject(project: Project) {
        showDialog()
        val oldState = project.projectState
        project.projectState = 1
        BkApp.apiService.updateProject(project)
            .map { result ->
                if (result.isResultOk) {
                    BkDb.instance.projectDao().addModifyProject((result
                        .data as ProjectAddModifyResult?)?.project, true)
                    OptionalValue.of((result.data as ProjectAddModifyResult?)?.project)
                } else {
                    showToast(result.desc)
                    OptionalValue.empty<Project>()
                }
            }.applySingleSchedulers()
            .`as`(autoDisposeScope())
            .subscribe({
                dismissLoadingDialog()
                if (it.isPresent) {
                    showToast("终止项目成功")
                    BkApp.eventBus.post(ProjectEvent(it.get(), 3))
                } else {
                    project.projectState = oldState
                }
            },
                {
                    project.projectState = oldState
                    dismissLoadingDialog()
                    showToast("终止项目失败")
                    LogUtils.e("finishProject failed->", it)
                })
    }

    /**
     * Builds the options dialog for one project. The finish option is hidden for a project whose
     * projectState is already 1. Finishing is refused for visitors, restricted members and the
     * project that is current in project mode (currType 2).
     */
    private fun showProjectOptions(project: Project) {
        val dialog = BkUtil.createDialog(
            this,
            layoutId = R.layout.bk_dialog_project_options
        )

        if (project.projectState == 1) {
            dialog.findViewById<TextView>(R.id.finish_project)?.visibility = View.GONE
        } else {
            dialog.findViewById<TextView>(R.id.finish_project)?.visibility = View.VISIBLE
        }

        dialog.findViewById<TextView>(R.id.select_project)
            ?.setOnClickListener {
                onSelectProjectClicked(
                    project,
                    this@MainActivity,
                    dialog,
                    it
                )
            }
        dialog.findViewById<TextView>(R.id.modify_project)
            ?.setOnClickListener {
                onModifyProjectClicked(this@MainActivity, project, dialog, it)
            }
        dialog.findViewById<TextView>(R.id.delete_project)
            ?.setOnClickListener {
                onDeleteProjectClicked(this@MainActivity, project, dialog, it)
            }
        dialog.findViewById<View>(R.id.finish_project)
            .setOnClickListener {
                if (BkApp.currUser.userIsVisitor()) {
                    BkUtil.showVisitorLoginDialog(this)
                } else if (BkApp.currGroupMemberCantBk()) {
                    BkUtil.showMemberCantBkTip(this)
                } else {
                    val userExtra = BkApp.currUser.userExtra
                    // In the current-project case the dialog stays open and only a toast is shown.
                    if (userExtra.currType == 2 && userExtra.currProjectId == project.projectId) {
                        showToast("项目正在使用中，不可终止")
                        return@setOnClickListener
                    }

                    confirmFinishProject(project)
                    dialog.dismiss()
                }

            }
        dialog.show()
    }

    /**
     * If the project is already current in project mode, it only closes the drawer; otherwise it
     * starts switchProject. The dialog closes either way.
     */
    private fun onSelectProjectClicked(
        project: Project,
        activity: MainActivity,
        dialog: Dialog,
        it: View
    ) {
        val userExtra = BkApp.currUser.userExtra
        val projectId = userExtra.currProjectId
        if (userExtra.currType == 2 && TextUtils.equals(projectId, project.projectId)) {
            drawer_layout.closeDrawers()
        } else {
            activity.switchProject(project)
        }
        dialog.dismiss()
    }

    /**
     * Blocked users see a tip and the dialog stays open; others go to the edit screen.
     */
    private fun onModifyProjectClicked(
        activity: MainActivity,
        project: Project,
        dialog: Dialog,
        it: View
    ) {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(activity)
        } else if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(activity)
        } else {
            activity.startActivity(ProjectActivity.createEditIntent(project))
            dialog.dismiss()
        }
    }

    /**
     * Refuses the project that is current in project mode (currType 2); otherwise it asks for
     * confirmation through VerifyCodeDialog and closes the dialog.
     */
    private fun onDeleteProjectClicked(
        activity: MainActivity,
        project: Project,
        dialog: Dialog,
        it: View
    ) {
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(activity)
        } else if (BkApp.currGroupMemberCantBk()) {
            BkUtil.showMemberCantBkTip(activity)
        } else {
            val userExtra = BkApp.currUser.userExtra
            if (userExtra.currType == 2 && userExtra.currProjectId == project.projectId) {
                showToast("项目正在使用中，不可删除")
                return
            }
            confirmDeleteProject(project)
            dialog.dismiss()
        }
    }

    /**
     * Public way to open the start drawer from outside this activity.
     */
    fun openDrawer() {
        drawer_layout.openDrawer(Gravity.START)
    }

    /**
     * On tab 0, decides whether a gesture opens the drawer or goes to the views. Example with
     * touchSlop 24 and edgeWidth 540: DOWN at x 100, then MOVE to x 140 with little vertical
     * change, gives deltaX 40. That sets swipingRight while x is below 540, so the drawer opens
     * once and the move is consumed. A move of deltaX 10 only sets swipeDetected and is also
     * consumed. Returning false stops these events from reaching the ViewPager and child views.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (main_pager.currentItem == 0) {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = ev.x
                    touchDownY = ev.y
                    swipingLeft = false
                    swipingRight = false
                    swipeDetected = false
                    pendingDrawerOpen = true  // 标记待打开抽屉
                }
                // UP reaches the views only if the gesture never counted as a right swipe or a
                // detected swipe; otherwise it is consumed here.
                MotionEvent.ACTION_UP -> {
                    touchDownX = ev.x
                    touchDownY = ev.y
                    if (!swipingRight && !swipeDetected) {
                        return super.dispatchTouchEvent(ev)
                    }
                    return false
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = ev.x - touchDownX
                    val deltaY = ev.y - touchDownY
                    // 垂直移动量大于水平移动量，直接放行
                    if (Math.abs(deltaY) > Math.abs(deltaX) && Math.abs(deltaY) > 2) {
                        touchDownX = ev.x
                        touchDownY = ev.y
                        swipingLeft = false
                        swipingRight = false
                        swipeDetected = false
                        return super.dispatchTouchEvent(ev)
                    }
                    // The flags are recomputed from the reference point on every MOVE, so a finger
                    // that drifts back can clear them again.
                    swipingLeft = deltaX < 0 && Math.abs(deltaX) > touchSlop
                    swipingRight = deltaX > touchSlop
                    swipeDetected = deltaX > 2
                    if (swipingRight && ev.x < edgeWidth) {
                        if (pendingDrawerOpen) {
                            pendingDrawerOpen = false
                            if (!drawer_layout.isDrawerOpen(Gravity.START)) {
                                drawer_layout.openDrawer(Gravity.START)
                            }
                        }
                        return false  // 不再分发给 ViewPager 和子 View
                    }
                    if (swipeDetected) {
                        return false
                    }
                    // A leftward move past the slop goes to the views; smaller moves reach the
                    // same super call at the end.
                    if (swipingLeft) {
                        return super.dispatchTouchEvent(ev)
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Closes an open drawer first. Otherwise exiting needs two presses within 1500 ms: a second
     * press 1200 ms after the first exits, while one after 2000 ms only shows the toast again and
     * restarts the window.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawers()
        } else {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastBackPressTime < 1500) {
                super.onBackPressed()
            } else {
                lastBackPressTime = currentTime
                showToast("再按一次退出")
            }
        }
    }

    /**
     * Tab taps change pages without animation; the page listener then updates the icons and the
     * drawer lock. The project list entry opens ProjectListActivity and closes the drawer 500 ms
     * later.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tab_book_layout -> {
                main_pager.setCurrentItem(0, false)
            }
            R.id.tab_fund_layout -> {
                main_pager.setCurrentItem(1, false)
            }
            R.id.tab_analysis_layout -> {
                main_pager.setCurrentItem(2, false)
            }
            R.id.tab_mine_layout -> {
                main_pager.setCurrentItem(3, false)
            }
            R.id.book_set_layout -> {
                showBookSetPopup(view)
            }
            R.id.add -> {
                showAddDialog(view)
            }
            R.id.add_book -> {
                startAddBook()
            }
            R.id.add_book_set -> {
                startAddBookSet()
            }
            R.id.all_project_list -> {
                val intent = Intent(this, ProjectListActivity::class.java)
                startActivity(intent)
                drawer_layout.postDelayed({ closeDrawer() }, 500)
            }
            R.id.setting -> {
                val intent = Intent(this, LoginByWX::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Order matters: initViews creates the adapters, the three loads fill them, checkAppState
     * runs, the startup tasks are scheduled 500 ms out, and bus events are handled from the last
     * step on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bk_activity_main)

        initViews()
        loadBookSetData()
        loadBookData()
        loadProjectData()
        checkAppState()
        postDelayedInit()
        registerEventBus()
    }

    /**
     * Used by the delayed close after opening the project list.
     */
    private fun closeDrawer() {
        drawer_layout.closeDrawers()
    }
}
