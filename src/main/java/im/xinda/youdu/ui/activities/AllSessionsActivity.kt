/*
 * Shows the user's selectable chat sessions in a list and hands the chosen session back to the
 * calling screen. initViews binds the list view, then initData sets up its layout and dividers and
 * asks the app model for the sessions. The adapter is built only when that asynchronous result
 * arrives. Its selection listener sends the chosen id back as an OK result under the "sessionId"
 * extra and closes the screen.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.SelectionItem
import im.xinda.youdu.ui.adapter.ChatSessionAdapter
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback

class AllSessionsActivity : BaseActivity() {

    private val self = this
    lateinit var recyclerView: RecyclerView
    var adapter: ChatSessionAdapter? = null


    /**
     * No extras are read from the incoming intent, and false is returned whatever it holds.
     */
    override fun parseIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        // The settings layout is reused, so initViews depends on it containing
        // setting_recyclerview.
        return R.layout.activity_setting
    }

    override fun configureToolbar(setting: BaseActivity.ToolbarConfig) {
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
        setting.title = ResourceUtils.getString(R.string.all_groups)
        setting.showToolbar = true
    }

    override fun initViews() {
        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    override fun initData() {
        recyclerView.layoutManager = LinearLayoutManager(self)
        recyclerView.setHasFixedSize(true)

        recyclerView.addItemDecoration(DividerItemDecoration(self))
        // The adapter stays null and the list stays empty until this callback fires.
        AppContext.instance.getModelManager().appModel.loadSelectableSessions(object : ResultCallback<MutableList<SelectionItem>> {
            override fun onResult(selectionItems: MutableList<SelectionItem>) {
                adapter = ChatSessionAdapter(self, selectionItems)
                adapter!!.selectable = true
                // Picking a session returns its id to the caller
                adapter!!.setListener {
                    val data = Intent()
                    data.putExtra("sessionId", it)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
                // Attached only after selectable mode and the listener are set, so every visible
                // row can already be picked.
                recyclerView.setAdapter(adapter)

            }

        })

    }

    override fun onReady() {
    }


}
