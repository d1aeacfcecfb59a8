/*
 * Shows a bottom-anchored dialog that lists the current book set's projects, reports a tapped
 * project to a listener and offers an add-project button that checks the user's visitor and VIP
 * status first. onCreateView builds the list, adapter and click handling, then calls loadProjects.
 * loadProjects queries the project DAO off the main thread and fills the adapter, and
 * setSelectedProject then marks the row whose id matches the preselected one. That id comes from
 * setPreselectedProjectId and falls back to the EXTRA_SEL_PROJECT_ID argument. It only takes
 * effect if it is set before onCreateView runs.
 */
package app.dialog

import android.annotation.SuppressLint
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.page.project.ProjectActivity
import com.belnerel.bk.showFragmentToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.applyObservableSchedulers
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.TextIcon
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import decoration.SpacingItemDecoration

/**
 * Bottom dialog for picking a project of the current book set.
 */
class ProjectPickerDialog(val showCancelOption: Boolean = false) : DialogFragment() {
    private var listener: OnProjectSelectedListener? = null
    private var adapter: ProjectPickerAdapter? = null
    /**
     * When non-empty, this takes priority over the EXTRA_SEL_PROJECT_ID argument.
     */
    private var preselectedProjectId: String? = null
    private val animateWindow = true

    interface OnProjectSelectedListener {
        fun onProjectSelected(project: Project)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.dialog_project_picker, container)
        
        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_view_project_picker)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        val itemDecoration = SpacingItemDecoration()
        itemDecoration.setDefaults()
        // Gives every row a 16dp left margin.
        itemDecoration.setMargin(SizeUtils.dp2px(16f), 0, 0, 0)
        recyclerView.addItemDecoration(itemDecoration)

        adapter = ProjectPickerAdapter(R.layout.item_project_picker).apply {
            setEmptyView(R.layout.empty_simple, recyclerView)
            // This view stays visible whenever the adapter has no data, which includes the case
            // where loadProjects gets an empty result.
            emptyView?.findViewById<TextView>(R.id.tv_message)?.text = "暂无项目"
        }
        recyclerView.setAdapter(adapter)
        
        // A tap does nothing unless a listener is set: the selection is neither reported nor
        // followed by dismiss().
        adapter?.setOnItemClickListener { _, _, position ->
            val project = adapter?.getItem(position) ?: return@setOnItemClickListener
            listener?.let {
                it.onProjectSelected(project)
                dismiss()
            }
        }

        // TextUtils.isEmpty treats null and "" alike, so both fall back to the fragment arguments.
        val selectedId = if (!TextUtils.isEmpty(preselectedProjectId)) {
            preselectedProjectId
        } else {
            arguments?.getString(EXTRA_SEL_PROJECT_ID)
        }
        loadProjects(selectedId)

        root.findViewById<View>(R.id.iv_close).setOnClickListener { dismiss() }
        root.findViewById<View>(R.id.btn_add_project).setOnClickListener { checkAndAddProject() }

        return root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.ModernBottomSheetDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_project_picker)
        dialog.setCanceledOnTouchOutside(true)

        val window = dialog.window
        window?.run {
            if (animateWindow) {
                attributes.windowAnimations = R.style.ModernWindowAnimation
            }
            // The attributes getter returns the window's params. Assigning them back below applies
            // the gravity, width and dim changes together.
            val layoutParams = attributes
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            // The dim amount only has an effect because FLAG_DIM_BEHIND is added below.
            layoutParams.dimAmount = .35f
            
            attributes = layoutParams
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        return dialog
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Committing the show transaction after onSaveInstanceState would throw, so in that state
        // the call is silently dropped.
        if (isStateSaved) return
        super.show(manager, tag)
    }

    @SuppressLint("AutoDispose", "CheckResult")
    fun loadProjects(selectedId: String?) {
        // The DAO filters by group, book set and a status value of 0.
        val bookSetId = BkApp.currUser.userExtra.currBookSetId
        val status = 0
        BkDb.getInstance().projectDao().getProjectsWithStatusInBookSet(
                BkApp.currGroupId(), bookSetId, status).applySingleSchedulers().subscribe({ projects ->
            run {
                // An empty result leaves the adapter untouched, so the cancel row is only offered
                // when at least one project exists.
                if (projects.isNotEmpty()) {
                    val list = projects as MutableList<Project>
                    // The placeholder is inserted at index 0 so it appears first, and its id
                    // "project_cancel" can be preselected like any real project id.
                    if (showCancelOption) {
                        list.add(0, Project("project_cancel", "不选择项目"))
                    }
                    adapter?.setNewData(list)
                    // This must run after setNewData because it searches the adapter's current
                    // data for the id.
                    adapter?.setSelectedProject(selectedId)
                }
            }
        }, {
            run {
                this.showFragmentToast("读取失败")
                LogUtils.e("loadProjectData failed->", it)
            }
        })
    }

    fun setOnProjectSelectedListener(listener: OnProjectSelectedListener) {
        this.listener = listener
    }

    fun setPreselectedProjectId(projectId: String?) {
        this.preselectedProjectId = projectId
    }

    @SuppressLint("AutoDispose", "CheckResult")
    private fun checkAndAddProject() {
        // Visitors are checked first, and VIP users skip the count query entirely.
        if (BkApp.currUser.userIsVisitor()) {
            BkUtil.showVisitorLoginDialog(requireActivity())
        } else if (BkApp.currUser.isUserVip()) {
            startActivity(ProjectActivity.createAddIntent())
        } else {
            // Non-VIP users may add at most 5 projects per book set
            BkDb.getInstance().projectDao().getProjectsInBookSet(
                    BkApp.currGroupId(), BkApp.currUser.userExtra.currBookSetId).applySingleSchedulers().subscribe({
                // Unlike loadProjects, this query takes no status argument. With 5 or more results
                // the VIP prompt is shown instead of the add screen.
                if (it.size >= 5) {
                    BkUtil.showOpenVipTip(requireActivity(), "普通用户一个账套下最多可以添加5个项目，开通会员一个账套下可以添加任意多个项目")
                } else {
                    startActivity(ProjectActivity.createAddIntent())
                }
            }, {
                this.showFragmentToast("读取数据失败")
                LogUtils.e("checkAndAddProject failed->$it")
            })
        }
    }

    private class ProjectPickerAdapter(layoutResId: Int) :
        BaseQuickAdapter<Project, BaseViewHolder>(layoutResId) {
        /**
         * -1 means no row shows the chosen mark.
         */
        private var selectedPosition = -1
        /**
         * Logo colors cycle by position, e.g. with 5 colors row 7 uses colors[2].
         */
        private var colors: IntArray

        init {
            val context = BkApp.appContext
            colors = context.resources.getIntArray(R.array.color_array)
        }

        override fun convert(helper: BaseViewHolder, item: Project) {
            helper.getView<TextIcon>(R.id.tv_logo)
                .setTextAndColor(item.projectName.trim(), colors[helper.adapterPosition % colors.size])
            helper.setText(R.id.tv_name, item.projectName)
                .getView<View>(R.id.iv_chosen).visibility =
                    if (selectedPosition == helper.adapterPosition) View.VISIBLE else View.GONE
        }

        /**
         * Each non-matching row resets selectedPosition to -1 and a match stops the loop, so the
         * result is the first matching index or -1. For ids [a, b, c] and "b": i=0 gives -1, then
         * i=1 gives 1. If the data is empty, the previous value is kept. Every row is redrawn
         * either way.
         */
        fun setSelectedProject(projectId: String?) {
            val count = data.size
            if (count > 0) {
                for (i in 0 until count) {
                    if (TextUtils.equals(data[i].projectId, projectId)) {
                        selectedPosition = i
                        break
                    } else {
                        selectedPosition = -1
                    }
                }
            }
            notifyDataSetChanged()
        }
    }

    companion object {
        const val EXTRA_SEL_PROJECT_ID = "SEL_PROJECT_ID"
    }
}
