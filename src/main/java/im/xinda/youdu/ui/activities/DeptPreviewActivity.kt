/*
 * Browses an organisation's department tree inside an OrgTreeFragment, starting from the
 * department whose entId and deptId arrive in the intent. The current department is held in
 * orgDeptInfo. A sub-department click or a result from request code 3 replaces it and calls
 * loadDept, which refreshes the toolbar title, the up row and the fragment's selection. Back, from
 * the key or the home icon, climbs toward the root through loadParentDept and closes the screen
 * only once the current id is 0 or below. The companion flag active is set in onCreate and cleared
 * in onDestroy or on a matching close notification.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.OrgDeptInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.ui.adapter.DepartmentAdapter
import im.xinda.youdu.ui.fragment.OrgTreeFragment
import im.xinda.youdu.ui.navigation.ActivityLauncher

class DeptPreviewActivity : BaseActivity() {

    private lateinit var upLayout: LinearLayout
    /**
     * Current department, replaced on every navigation step; configureToolbar, updateUpButton and
     * handleBack all read it.
     */
    lateinit var orgDeptInfo: OrgDeptInfo

    private var deptId: Long = 0

    private var entId: Int = 0

    private lateinit var orgFragment: OrgTreeFragment



    override fun readIntent(intent: Intent): Boolean {
        entId = intent.getIntExtra("entId", 0)
        deptId = intent.getLongExtra("deptId", 0)

        orgDeptInfo = AppContext.instance.getModelManager().orgModel.getOrgDept(entId, deptId)
        return false
    }

    override fun getLayoutId(): Int = R.layout.activity_dept_perview

    override fun configureToolbar(setting: ToolbarConfig) {
        setting.enableToolbar = true
        setting.title = orgDeptInfo.deptName
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViews() {
        upLayout = findViewById(R.id.dept_preview_up_ll)
    }

    override fun setupViews() {
        orgFragment = OrgTreeFragment()
        // The listener takes over the fragment's clicks. A second-level department becomes the
        // current one here. A user opens the preview with request code 3, whose result is handled
        // in onActivityResult.
        orgFragment.setInterruptListener(object : DepartmentAdapter.OnUserSelectListener {
            override fun onSecondLevelClick(entId: Int, deptId: Long) {
                orgDeptInfo = AppContext.instance.getModelManager().orgModel.getOrgDept(entId, deptId)
                loadDept()
            }

            override fun onUserClick(userId: Long) {
                ActivityLauncher.openUserPreview(this@DeptPreviewActivity, userId, 3)
            }
        })
        val args = Bundle()
        // The fragment reads its starting enterprise and department from these argument keys.
        args.putInt("kEntId", entId)
        args.putLong("kDeptId", deptId)
        orgFragment.setArguments(args)
        /**
         * 加载fragment布局
         */
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.add(R.id.dept_preview_rl, orgFragment).commit()
        // The up row stays hidden, yet updateUpButton still sets its clickable state and alpha
        // from the current department.
        upLayout.visibility = View.GONE
        updateUpButton()

    }

    override fun onAfterCreate() {
        overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
    }

    private fun loadParentDept() {
        // At the root (id 0) nothing happens. Otherwise the target is the current id when the
        // parent is 0, else the parent id. orgDeptInfo then moves to the parent and, unless that
        // is the root, one level further. Example: dept 5 under 2 under 1 gives target 2,
        // orgDeptInfo ends at 1, and the fragment shows 1 with 2 as target.
        if (orgDeptInfo.deptId != 0L) {
            val targetDeptId = if (orgDeptInfo.parentId == 0L)
                orgDeptInfo.deptId
            else orgDeptInfo.parentId
            orgDeptInfo = AppContext.instance.getModelManager().orgModel.getOrgDept(entId, orgDeptInfo.parentId)
            if (orgDeptInfo.deptId != 0L)
                orgDeptInfo = AppContext.instance.getModelManager().orgModel.getOrgDept(entId, orgDeptInfo.parentId)
            loadDept(targetDeptId)
        }
    }

    private fun updateUpButton() {
        // A positive id makes the up row clickable and fully opaque; id 0 leaves it unclickable at
        // half alpha.
        upLayout.isClickable = orgDeptInfo.deptId > 0
        upLayout.alpha = if (orgDeptInfo.deptId > 0) 1.0f else 0.5f
    }

    private fun loadDept(targetDeptId: Long = 0) {
        updateUpButton()
        val bar = supportActionBar
        if (bar != null) {
            bar.title = orgDeptInfo.deptName
        }
        // With a non-zero target the fragment shows the current department together with that
        // target; the default 0 only selects the current department.
        if (targetDeptId != 0L) {
            orgFragment.selectDeptWithTarget(entId, orgDeptInfo.deptId, targetDeptId)
        } else {
            orgFragment.selectDept(entId, orgDeptInfo.deptId)
        }
    }

    override fun onCreate(save: Bundle?) {
        super.onCreate(save)
        active = true
    }

    override fun onDestroy() {
        super.onDestroy()
        active = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // data is asserted non-null, so an OK result without an intent throws here.
            val entId = data!!.getIntExtra("entId", 0)
            val deptId = data.getLongExtra("deptId", 0)
            orgDeptInfo = AppContext.instance.getModelManager().orgModel.getOrgDept(entId, deptId)
            loadDept()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is always consumed here so that it walks up the tree instead of closing at
        // once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun handleBack() {
        // Positive ids step up one level; at the root the screen closes with a slide-out that
        // mirrors the slide-in from onAfterCreate.
        if (orgDeptInfo.deptId > 0) {
            loadParentDept()
        } else {
            finish()
            overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                handleBack()
                return true
            }
            R.id.menu_close_item -> {
                finish()
                overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
                // The close item finishes the screen and still passes the item to the base class.
                return super.onOptionsItemSelected(item)
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs for the close-activity notification; only the instance whose tag equals the uuid clears
     * active and finishes.
     */
    @NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
    private fun onClose(uuid: String) {
        if (uuid == getActivityTag()) {
            active = false
            finish()
        }
    }

    companion object {

        /**
         * One flag shared by all instances; each onCreate sets it and each onDestroy or matching
         * onClose clears it.
         */
        var active = false
    }

}
