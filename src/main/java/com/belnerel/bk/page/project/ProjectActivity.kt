/*
 * Adds or edits one project. The mode is fixed in onCreate by whether the intent carries
 * PARAM_PROJECT. A new project starts with a fresh UUID, a random cover and the current book set,
 * group and user. The cover dialog and saveProject both change the same project object.
 * saveProject builds a Single that yields an OptionalValue: a visitor's project is stamped and
 * written through the DAO, while a signed-in user's goes to the add or update API and the server's
 * returned copy is stored. An empty value means the server refused, and the screen stays open.
 */
package com.belnerel.bk.page.project

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.belnerel.bk.BkApp
import com.belnerel.bk.R
import com.belnerel.bk.db.BkDb
import com.belnerel.bk.db.table.Project
import com.belnerel.bk.page.BaseActivity
import com.belnerel.bk.showToast
import com.belnerel.bk.utils.BkUtil
import com.belnerel.bk.utils.CoverNameProvider
import com.belnerel.bk.utils.DateUtils
import com.belnerel.bk.utils.DrawableUtils
import com.belnerel.bk.utils.OptionalValue
import com.belnerel.bk.utils.ToolbarHelper
import com.belnerel.bk.utils.UuidUtil
import com.belnerel.bk.utils.applySingleSchedulers
import com.belnerel.bk.view.ClearEditText
import app.dialog.CoverSelectDialog
import app.event.ProjectEvent
import io.reactivex.Single

/**
 * 添加/修改项目界面. A signed-in user's project is saved by the server first and then stored
 * locally; a visitor's is stored locally only. Posts ProjectEvent(project, 0) after an add and
 * ProjectEvent(project, 1) after an edit.
 */
class ProjectActivity : BaseActivity(), View.OnClickListener {

    companion object {

        fun createAddIntent(): Intent {
            return Intent(BkApp.appContext, ProjectActivity::class.java)
        }

        fun createEditIntent(project: Project): Intent {
            return Intent(BkApp.appContext, ProjectActivity::class.java).putExtra("PARAM_PROJECT", project)
        }
    }

    /**
     * In edit mode this is the copy parceled in the intent. Cover picks and saveProject change it
     * in place.
     */
    private lateinit var project: Project
    /**
     * This flag selects the title, the API call, operatorType, the DAO flag and the event code.
     */
    private var isEdit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book)
        val editProject = intent.getParcelableExtra<Project>("PARAM_PROJECT")
        isEdit = editProject != null
        project = editProject ?: Project(UuidUtil.generateUuid(), cover = CoverNameProvider.randomCoverName(),
            bookSetId = BkApp.currUser.userExtra.currBookSetId, groupId = BkApp.currGroupId(), userId = BkApp.currUserId())
        setupToolbar(findViewById<RelativeLayout>(R.id.toolbar))
        ToolbarHelper.setTitleText(if (isEdit) "修改项目" else "添加项目")
        ToolbarHelper.showRightText("保存")
        ToolbarHelper.setRightActionListener { saveProject() }
        val name = findViewById<EditText>(R.id.name)
        // Each setMaxInputLength call replaces all filters on that field, capping the name at 10
        // characters and the memo at 15.
        BkUtil.setMaxInputLength(name, 10)
        BkUtil.setMaxInputLength(findViewById<ClearEditText>(R.id.memo), 15)
        name.setText(project.projectName)
        // This puts the cursor after the existing name when editing.
        name.setSelection(name.length())
        name.requestFocus()
        findViewById<ClearEditText>(R.id.memo).setText(project.memo)
        findViewById<ImageView>(R.id.cover).setImageDrawable(DrawableUtils.getDrawableByName(project.cover))
        findViewById<View>(R.id.cover).setOnClickListener(this)
        findViewById<View>(R.id.save).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.save -> saveProject()
            R.id.cover -> {
                // The dialog opens on the current cover. A pick updates the image and
                // project.cover at once, but nothing is stored until saveProject.
                val dialog = CoverSelectDialog(project.cover)
                dialog.setSelectListener(object : CoverSelectDialog.CoverSelectListener {
                    override fun onCoverSelected(coverName: String) {
                        findViewById<ImageView>(R.id.cover).setImageDrawable(DrawableUtils.getDrawableByName(coverName))
                        project.cover = coverName
                    }
                })
                dialog.show(supportFragmentManager, "CoverSelDialog")
            }
        }
    }

    private fun saveProject() {
        // The name is trimmed, so a name of only spaces is refused. The memo is taken untrimmed.
        val projectName = findViewById<EditText>(R.id.name).text.toString().trim()
        if (TextUtils.isEmpty(projectName)) {
            showToast("请输入项目名称")
            return
        }
        project.projectName = projectName
        project.memo = findViewById<ClearEditText>(R.id.memo).text.toString()
        val save: Single<OptionalValue<Project>>
        if (BkApp.currUser.userIsVisitor()) {
            save = Single.fromCallable {
                val now = DateUtils.instance.formatCurrentTime()
                // addTime is set only on add, updateTime on every save, version to the current
                // milliseconds, and operatorType to 0 for add or 1 for edit.
                if (!isEdit) project.addTime = now
                project.updateTime = now
                project.version = System.currentTimeMillis()
                project.operatorType = if (isEdit) 1 else 0
                BkDb.instance.projectDao().addModifyProject(project, isEdit)
                OptionalValue.of(project)
            }
        } else {
            // The offline check comes before the dialog is shown, so this return needs no dismiss.
            if (!NetworkUtils.isConnected()) {
                showToast("请检查网络连接")
                return
            }
            val api = if (isEdit) BkApp.apiService.updateProject(project) else BkApp.apiService.addProject(project)
            save = api.map { result ->
                val saved = result.data?.project
                // The server's returned project is what gets stored and posted, not the local
                // object.
                if (result.isResultOk && saved != null) {
                    BkDb.instance.projectDao().addModifyProject(saved, isEdit)
                    OptionalValue.of(saved)
                } else {
                    showToast(result.desc)
                    OptionalValue.empty()
                }
            }
        }
        // The dialog is shown only after every early return, so each path after it must dismiss
        // it.
        showDialog("数据存储中，请稍后...")
        save.applySingleSchedulers().`as`(autoDisposeScope()).subscribe({
            dismissLoadingDialog()
            // An empty value has already shown the server's desc, so the screen stays open for
            // another try.
            if (it.isPresent) {
                showToast(if (isEdit) "修改成功" else "添加成功")
                // The event code is 0 after an add and 1 after an edit.
                BkApp.eventBus.post(ProjectEvent(it.get(), if (isEdit) 1 else 0))
                finish()
            }
        }, { t ->
            dismissLoadingDialog()
            showToast(if (isEdit) "修改失败" else "添加失败")
            LogUtils.e("addModify project failed->", t)
        })
    }
}
