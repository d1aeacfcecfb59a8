/*
 * Shows either a BookFragment or a ProjectFragment inside contentMain, chosen by the current
 * user's record type: 1 loads a book and 2 loads a project. When a stored id exists, that record
 * is loaded; otherwise all records of the group are queried and the first is shown. At most one
 * fragment of each kind is created and cached under "BOOK" or "PROJECT", and switching hides the
 * current one and then shows the cached one or adds the new one. Bus events for an opened book or
 * a selected project switch the content without a new query.
 */
package com.belnerel.bk.page.main

import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.blankj.utilcode.util.LogUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Book
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.page.BaseFragment
import com.belnerel.bk.page.LazyFragment
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.utils.applyObservableSchedulers
import app.event.BookOpenedEvent
import app.event.ProjectSelectedEvent

/**
 * 根据当前记账类型加载账本或项目页面
 */
class MainPageFragment : LazyFragment() {

    private var fragmentManager: FragmentManager? = null
    private var currentFragment: Fragment? = null
    /**
     * Holds at most two entries, keyed "BOOK" and "PROJECT".
     */
    private val fragmentCache = HashMap<String, BaseFragment>()
    /**
     * Set by getOrCreateFragment and read by showFragment right after that call, so the two calls
     * must stay in this order.
     */
    private var fragmentCached = false

    override fun getLayoutRes(): Int = R.layout.activity_main_pro

    companion object {

        private fun onBooksLoaded(fragment: MainPageFragment, books: List<Book>) {
            // Shows the first book. An empty list shows nothing.
            if (books.isEmpty()) return
            fragment.showFragment(books[0], null, 0)
        }

        private fun onBooksLoadError(fragment: MainPageFragment, th: Throwable) {
            fragment.showFragmentToast("读取失败")
            LogUtils.e("loadData failed->", th)
        }

        /**
         * A single loaded book is shown the same way as the first book of a full list, as type 0.
         */
        private fun onBookLoaded(fragment: MainPageFragment, book: Book) {
            fragment.showFragment(book, null, 0)
        }

        private fun onBookLoadError(fragment: MainPageFragment, th: Throwable) {
            fragment.showFragmentToast("读取失败")
            LogUtils.e("loadData failed->", th)
        }

        private fun onProjectsLoaded(fragment: MainPageFragment, projects: List<Project>) {
            // Shows the first project. An empty list shows nothing.
            if (projects.isEmpty()) return
            fragment.showFragment(null, projects[0], 1)
        }

        private fun onProjectsLoadError(fragment: MainPageFragment, th: Throwable) {
            fragment.showFragmentToast("读取失败")
            LogUtils.e("loadData failed->", th)
        }

        private fun onProjectLoaded(fragment: MainPageFragment, project: Project) {
            fragment.showFragment(null, project, 1)
        }

        private fun onProjectLoadError(fragment: MainPageFragment, th: Throwable) {
            fragment.showFragmentToast("读取失败")
            LogUtils.e("loadData failed->", th)
        }

        /**
         * The two checks are independent, so an object matching neither is ignored.
         */
        private fun onBusEvent(fragment: MainPageFragment, any: Any?) {
            if (any is BookOpenedEvent) {
                fragment.showFragment(any.book, null, 0)
            }
            if (any is ProjectSelectedEvent) {
                fragment.showFragment(null, any.project, 1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned once, so later onCreate calls keep the first child manager.
        if (fragmentManager == null) {
            fragmentManager = childFragmentManager
        }
    }

    /**
     * Type 0 shows a book and type 1 a project; any other type makes getOrCreateFragment throw.
     */
    private fun showFragment(book: Book?, project: Project?, fragmentType: Int) {
        // When a fragment is already shown, it is hidden first. For example, two BookOpenedEvents
        // in a row hide the cached BookFragment and then show it again.
        if (currentFragment != null) {
            fragmentManager?.beginTransaction()?.hide(currentFragment!!)?.commit()
            currentFragment = getOrCreateFragment(book, project, fragmentType)
            // A cached fragment has been added before, so it only needs showing; a new one must be
            // added to the container.
            if (fragmentCached) {
                fragmentManager?.beginTransaction()?.show(currentFragment!!)?.commit()
            } else {
                fragmentManager?.beginTransaction()?.add(R.id.contentMain, currentFragment!!)?.commit()
            }
        } else {
            currentFragment = getOrCreateFragment(book, project, fragmentType)
            // On the first display there is nothing to hide, so the fragment is added directly.
            fragmentManager?.beginTransaction()?.add(R.id.contentMain, currentFragment!!)?.commit()
        }
    }

    /**
     * Looks up the cache first and creates a fragment only on a miss. The new fragment gets the
     * book or project as a parcelable argument under the same key string used in the cache, and is
     * cached before it is returned.
     */
    private fun getOrCreateFragment(book: Book?, project: Project?, fragmentType: Int): BaseFragment {
        var cacheKey: String
        // The when expression is evaluated only for its cache lookup; an unknown type throws
        // before any fragment is created.
        val fragment = when (fragmentType) {
            0 -> {
                cacheKey = "BOOK"
                fragmentCache[cacheKey]
            }
            1 -> {
                cacheKey = "PROJECT"
                fragmentCache[cacheKey]
            }
            else -> throw RuntimeException("unKnown fragmentType")
        }
        if (fragment != null) {
            fragmentCached = true
            return fragment
        }
        // Reset on a miss, so a flag left over from an earlier hit cannot make showFragment skip
        // the add.
        fragmentCached = false
        val newFragment = when (fragmentType) {
            0 -> {
                cacheKey = "BOOK"
                val bf = BookFragment()
                val args = Bundle()
                args.putParcelable("BOOK", book)
                bf.arguments = args
                bf
            }
            1 -> {
                cacheKey = "PROJECT"
                val pf = ProjectFragment()
                val args = Bundle()
                args.putParcelable("PROJECT", project)
                pf.arguments = args
                pf
            }
            else -> throw RuntimeException("unKnown fragmentType")
        }
        // From here on every request of this type is a cache hit, so the fragment is created once
        // per MainPageFragment instance.
        fragmentCache[cacheKey] = newFragment
        return newFragment
    }

    /**
     * Any record type other than 1 or 2 loads nothing and leaves the content empty.
     */
    private fun loadByType() {
        when (BkApp.currUser.userExtra.currType) {
            1 -> {
                loadBook()
            }
            2 -> {
                loadProject()
            }
        }
    }

    private fun loadBook() {
        val currBookId = BkApp.currUser.userExtra.currBookId
        val bookDao = BkDb.instance.bookDao()
        // An id that is null or empty falls back to loading every book of the current group and
        // showing the first.
        if (TextUtils.isEmpty(currBookId)) {
            bookDao.queryAllBook(BkApp.currGroupId()).applySingleSchedulers().`as`(createScope())
                    .subscribe({ books ->
                        onBooksLoaded(this@MainPageFragment, books)
                    }, { th -> onBooksLoadError(this@MainPageFragment, th) })
        } else {
            // A failed lookup for a stored id shows the read-failure toast and logs the error
            // instead of falling back to the full list.
            bookDao.queryForBookId(currBookId).applySingleSchedulers().`as`(createScope())
                    .subscribe({ book ->
                        onBookLoaded(this@MainPageFragment, book)
                    }, { th -> onBookLoadError(this@MainPageFragment, th) })
        }
    }

    /**
     * Mirrors loadBook for projects, with the same fallback to the first project of the group when
     * no project id is stored.
     */
    private fun loadProject() {
        val currProjectId = BkApp.currUser.userExtra.currProjectId
        val projectDao = BkDb.instance.projectDao()
        if (TextUtils.isEmpty(currProjectId)) {
            projectDao.queryAllProject(BkApp.currGroupId()).applySingleSchedulers().`as`(createScope())
                    .subscribe({ projects ->
                        onProjectsLoaded(this@MainPageFragment, projects)
                    }, { th -> onProjectsLoadError(this@MainPageFragment, th) })
        } else {
            // The !! is reached only after TextUtils.isEmpty has returned false, which rules out
            // null.
            projectDao.queryForProjectId(currProjectId!!).applySingleSchedulers().`as`(createScope())
                    .subscribe({ project ->
                        onProjectLoaded(this@MainPageFragment, project)
                    }, { th -> onProjectLoadError(this@MainPageFragment, th) })
        }
    }

    /**
     * Unlike FilterFragment, this override does not call super.initListeners, so only this bus
     * subscription is set up here.
     */
    override fun initListeners() {
        BkApp.eventBus.observeEvents().`as`(createScope())
                .subscribe({ any ->
                    onBusEvent(this@MainPageFragment, any)
                })
    }

    /**
     * Each call queries the database again according to the current record type.
     */
    override fun loadData() {
        loadByType()
    }
}
