/*
 * Lets the user pick one of six built-in chat wallpapers for a session and saves the choice.
 * setupViews reads the session's stored background. If its key is one of the default backgrounds,
 * that position becomes the current one; if nothing is stored, position 0 is used. It then fills a
 * three-column grid. Tapping a tile moves the adapter's selection and refreshes the confirm
 * button, which is built in the options menu. Confirming writes the position and its matching
 * colour back to the session model and closes the screen.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.View
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.BackgroundPickerAdapter
import im.xinda.youdu.ui.adapter.OnStringSelectListener
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils

class DefaultBackgroundActivity : BaseActivity() {

    private var recyclerView: RecyclerView? = null
    private var sendButton: ColorGradButton? = null
    private var wallpaperAdapter: BackgroundPickerAdapter? = null

    private var sessionId: String? = null

    /**
     * Grid position of the wallpaper the session already uses. It stays -1 when a stored
     * background's key is not among the defaults.
     */
    private var selectedIndex = -1

    fun getSessionId(): String? = sessionId
    fun getWallpaperAdapter(): BackgroundPickerAdapter? = wallpaperAdapter

    // One colour per wallpaper, in the same order as the drawables in setupViews
    private val meanColors = arrayListOf(0xF0, 0xE6, 0x38, 0xAD, 0xA1, 0xC8)

    /**
     * Only the session id is read here; it may be null when the extra is missing and is passed on
     * to the session model as is.
     */
    override fun readIntent(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        return false
    }

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun configureToolbar(setting: ToolbarConfig) {
        setting.enableToolbar = true
        setting.navigationIcon = NavigationIcon.BACK
        setting.title = ResourceUtils.getString(R.string.select_wallpaper)
    }

    override fun findViews() {
        recyclerView =  findViewById(R.id.setting_recyclerview)

    }

    override fun setupViews() {

        recyclerView!!.setBackgroundColor(Color.WHITE)
        recyclerView!!.layoutManager = GridLayoutManager(this, 3)

        val pendding = AppCommonUtils.dpToPx(this, 3f)
        recyclerView!!.setPadding(pendding, pendding, pendding, pendding)

        // The first element of the stored background is looked up in
        // ChatActivity2.defaultBackgrounds and, when found, parsed as the grid position, so a
        // stored key "3" selects the fourth tile.
        val ownSession = AppContext.instance.getModelManager().sessionModel.getSessionBackground(sessionId)
        if (ownSession != null){
            if (ChatActivity2.defaultBackgrounds.containsKey(ownSession.first)){
                selectedIndex = ownSession.first.toInt()
            }
        }else{
            selectedIndex = 0
        }

        // Positions in this list also index meanColors in the confirm handler, so both lists must
        // keep the same length and order.
        val list = listOf(R.drawable.a_background_0, R.drawable.cloud_s, R.drawable.dark_s, R.drawable.desert_s, R.drawable.purple_s, R.drawable.pink_s)

        wallpaperAdapter = BackgroundPickerAdapter(this, list, selectedIndex)
        wallpaperAdapter!!.setItemClickListener(object : OnStringSelectListener {
            override fun onSelected(positionStr: String) {
                // The listener delivers the position as text and it is parsed back to an int;
                // non-numeric text would make parseInt throw.
                wallpaperAdapter!!.selectedPosition = Integer.parseInt(positionStr)
                wallpaperAdapter!!.notifyDataSetChanged()
                updateSendButton()


            }
        })
        recyclerView!!.adapter = wallpaperAdapter

    }

    override fun onAfterCreate() {

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_album, menu)
        val menuItemSend = menu.findItem(R.id.album_send)
        sendButton = menuItemSend.actionView.findViewById(R.id.toolbar_text_button)
        sendButton!!.isEnabled = false
        sendButton!!.text = ResourceUtils.getString(R.string.determine)

        sendButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Stores the selected position as a string key together with the colour at the
                // same index in meanColors, then closes the screen.
                AppContext.instance.getModelManager().sessionModel.setSessionBackground(sessionId, wallpaperAdapter!!.selectedPosition.toString(), meanColors[wallpaperAdapter!!.selectedPosition])
                finish()
            }
        })


        // The button's enabled state is computed again here because updateSendButton returns early
        // while either the button or the adapter is still null.
        updateSendButton()

        return super.onCreateOptionsMenu(menu)
    }

    // The confirm button is only enabled when the selection differs from the current wallpaper
    private fun updateSendButton() {
        if (sendButton == null || wallpaperAdapter == null) {
            return
        }

        sendButton!!.isEnabled = wallpaperAdapter!!.selectedPosition != selectedIndex
    }



}
