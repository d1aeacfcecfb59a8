package com.belnerel.bk.page

/**
 * A pager page that loads its data the first time it is shown.
 */
abstract class LazyFragment : BaseFragment() {

    private var dataLoaded = false

    protected abstract fun loadData()

    override fun onResume() {
        super.onResume()
        loadDataOnce()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) loadDataOnce()
    }

    override fun setPageVisible(visible: Boolean) {
        if (visible) loadDataOnce()
    }

    private fun loadDataOnce() {
        if (!dataLoaded && view != null) {
            dataLoaded = true
            loadData()
        }
    }
}
