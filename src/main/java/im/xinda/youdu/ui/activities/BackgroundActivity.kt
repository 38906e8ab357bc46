/*
 * Lets the user pick a chat background, either for one session when a "sessionId" extra is given,
 * or for all sessions when it is absent. setupContent builds a list of three choices (default
 * wallpaper, album and camera), plus an apply-to-all row in the global case. The click listener
 * maps each row's group and child position to a launcher call. Album and camera results come back
 * through onActivityResult under request codes 1 and 2, and both feed applyWallpaper, which opens
 * a photo preview under request code 3. The screen closes itself when the
 * kSessionBackgroundChanged notification names its own session.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.navigation.PermissionUtils
import im.xinda.youdu.utils.LanguageUtil
import java.io.File

class BackgroundActivity : BaseActivity() {
    /**
     * Null means the screen edits the background of all sessions; it is set only from the intent
     * in readIntent.
     */
    var sessionId: String? = null
        private set
    private var isGlobalSetting: Boolean = false
    private var recyclerView: RecyclerView? = null
    private var adapter: ContactsAdapter? = null

    override fun readIntent(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        // A missing "sessionId" extra switches to global mode, which adds the apply-to-all row and
        // its confirm dialog.
        isGlobalSetting = sessionId == null
        return false
    }

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun configure(setting: BaseActivity.ToolbarConfig) {
        setting.visible = true
        setting.title = LanguageUtil.getString(R.string.all_session_background)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun findViews() {
        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    override fun setupContent() {
        val list = ArrayList<ItemList>()
        var groupItem = ItemList()
        // The chained calls fill group 0 with three rows in the order the click handler's
        // childPosition cases 0, 1 and 2 expect: default wallpaper, album, camera.
        val use_default = groupItem.addTextItem(LanguageUtil.getString(R.string.select_wallpaper))
        val album = use_default.addTextItem(LanguageUtil.getString(R.string.select_from_album))
        val take_pic = album.addTextItem(LanguageUtil.getString(R.string.take_pic))
        list.add(take_pic)
        // Group 1 exists only in global mode, so groupPosition 1 can only be clicked there.
        if (isGlobalSetting) {
            groupItem = ItemList()
            val apply_all = groupItem.addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.apply_all_session))
                    .setHintColor(Color.WHITE)
                    .build())
            list.add(apply_all)
        }
        adapter = ContactsAdapter(this, list)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.addItemDecoration(DividerItemDecoration(this))
        recyclerView!!.adapter = adapter
        adapter!!.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupPosition: Int, childPosition: Int) {
                when (groupPosition) {
                    0 -> when (childPosition) {
                        0 -> {
                            ActivityLauncher.openDefaultBackground(this@BackgroundActivity, sessionId)
                        }
                        1 -> {
                            // The trailing 1 matches case 1 of onActivityResult, which reads the
                            // picked image path.
                            ActivityLauncher.openAlbumWithText(this@BackgroundActivity, true, 1, false, LanguageUtil.getString(R.string.determine), 1)
                        }
                        2 -> {
                            PermissionUtils.requestPermissions(object : PermissionUtils.PermissionCallback() {
                                override fun getActivity(): BaseActivity = YouduApp.getCurrentActivity() as BaseActivity

                                override fun onRequestResult(request: Int, granted: Boolean) {
                                    when (request) {
                                        // 3 is the request code passed along with
                                        // CAMERA_PERMISSIONS below.
                                        3 -> {
                                            // The name is kept in ChatActivity2's shared field so
                                            // that case 2 of onActivityResult can rebuild the file
                                            // under FileUtils.cameraDir: "IMG_" followed by the
                                            // current millisecond count and ".jpg".
                                            ChatActivity2.photoFileName = "IMG_" + System.currentTimeMillis() + ".jpg"
                                            ActivityLauncher.takePhoto(this@BackgroundActivity, ChatActivity2.photoFileName, 2)
                                        }
                                    }
                                }
                            }, PermissionUtils.CAMERA_PERMISSIONS, 3)
                        }
                        else -> {

                        }
                    }
                    1 -> {
                        // ConfirmClickListener resets the stored background only when the confirm
                        // button is the one pressed.
                        showConfirmDialog(LanguageUtil.getString(R.string.set_global_chat_background_tip), ConfirmClickListener(), LanguageUtil.getString(R.string.confirm), LanguageUtil.getString(R.string.cancel))
                    }

                }
            }
        })
    }

    override fun playEnterAnimation() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                1 -> {
                    // size is null when data is null; null is not 0, so that case passes the check
                    // and then returns at the null path. A size of 0 means nothing was picked, and
                    // only the first image, "path0", is used.
                    val size = data?.getIntExtra("size", 0)
                    if (size != 0) {
                        val path = data?.getStringExtra("path0")
                        if (path == null) {
                            return
                        }
                        applyWallpaper(path)
                    }
                }
                2 -> {
                    // The file is missing when the camera saved no photo, and then nothing is
                    // applied.
                    val photoFile = File(FileUtils.cameraDir + "/" + ChatActivity2.photoFileName)
                    if (!photoFile.exists()) {
                        return
                    }
                    applyWallpaper(photoFile.path)
                }
                else -> {
                }
            }
        } else if (resultCode == 1) {
            // A result code of 1 for the preview opened under request 3 shows the failure toast.
            when (requestCode) {
                3 -> {
                    showToast(LanguageUtil.getString(R.string.fail_to_set_chat_background))
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun applyWallpaper(path: String) {
        // Opens a preview of the chosen image with a confirm button, passing sessionId along; its
        // outcome returns under request code 3.
        ActivityLauncher.openSinglePhotoWithType(this, path, LanguageUtil.getString(R.string.determine), 0, sessionId, 3)
    }

    @NotificationHandler(name = "kSessionBackgroundChanged")
    private fun setBackground(sessionId: String?) {
        // A null id returns before the comparison, so the global screen, whose sessionId is also
        // null, is never closed by this handler.
        if (sessionId == null) return
        // Only a change to the session this screen edits closes it; changes to other sessions are
        // ignored.
        if (sessionId == this.sessionId) {
            finish()
        }
    }


    companion object {


    }
}
