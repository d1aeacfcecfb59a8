package com.belnerel.bk.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.belnerel.bk.utils.AutoDisposeHelper
import com.uber.autodispose.AutoDisposeConverter

/**
 * Shared base of the app's fragments: reads the arguments, inflates the layout the subclass names,
 * then hands the root view to onRootViewCreated, initViews, initListeners and initData in turn.
 */
abstract class BaseFragment : Fragment() {

    private lateinit var layoutView: View

    protected abstract fun getLayoutRes(): Int

    protected open fun onArgumentsRead(bundle: Bundle) {}

    protected open fun onRootViewCreated(view: View) {}

    protected open fun initViews() {}

    protected open fun initListeners() {}

    protected open fun initData() {}

    /** Tells a page of a pager that it is now the one shown. */
    open fun setPageVisible(visible: Boolean) {}

    fun getLayoutView(): View = layoutView

    /** Ends a subscription when this fragment is destroyed. */
    fun <T> createScope(): AutoDisposeConverter<T> = AutoDisposeHelper.autoDispose(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        arguments?.let { onArgumentsRead(it) }
        layoutView = inflater.inflate(getLayoutRes(), container, false)
        return layoutView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onRootViewCreated(view)
        initViews()
        initListeners()
        initData()
    }
}
